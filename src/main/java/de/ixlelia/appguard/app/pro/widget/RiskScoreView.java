/*
 * Draws a 0 to 10 risk score as a square gauge. A thick arc starts at the top and sweeps clockwise
 * 36 degrees per point between two thin rings, with the score printed in the middle. The arc
 * colour comes from two thresholds, while the text and ring colours come from a light or dark
 * style attribute read at inflation. setRiskScore clamps the value and requests a redraw, and
 * onDraw recomputes all geometry from the current size. The score and style are saved and restored
 * through a Bundle.
 */
package de.ixlelia.appguard.app.pro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import de.ixlelia.privacyinspector.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class RiskScoreView extends View {

    private final float lowThreshold = 3.5F;
    private final float highThreshold = 7F;

    private Typeface typeface;
    /**
     * 0 is the light style and 1 the dark style, matching the integer read from the style
     * attribute.
     */
    private final int styleLight = 0;
    @SuppressWarnings("FieldCanBeLocal")
    private final int styleDark = 1;
    private int style;

    /**
     * Field initialisers run after the View constructor, so resources are already available for
     * this conversion.
     */
    private final float strokeWidth = dpToPx(1);
    /**
     * setRiskScore keeps this within 0 to 10.
     */
    private float riskScore = 0F;
    private int textColor;
    private int circleColor;

    private Paint ringPaint;
    private Paint progressPaint;
    private Paint circlePaint;
    private Paint textPaint;

    private Rect textBounds;
    private RectF outerBounds;
    private RectF progressBounds;
    private RectF innerBounds;

    private DecimalFormat formatter;

    public RiskScoreView(Context context) {
        super(context);
        this.initPaints();
    }

    public RiskScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readStyleAttributes(attrs);
        // Attributes are read before initPaints because the paints take their colours from style,
        // textColor and circleColor.
        this.initPaints();
    }

    public RiskScoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.readStyleAttributes(attrs);
        this.initPaints();
    }

    private float dpToPx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
    }

    /**
     * Below 3.5 is green, from 3.5 up to but not including 7 is yellow, and 7 or above is red.
     */
    private int colorForScore(float score) {

        // In the layout editor the arc is WhiteSmoke whatever the score.
        if (this.isInEditMode()) return this.getResources().getColor(R.color.WhiteSmoke);

        if (score < this.lowThreshold) {
            return this.getResources().getColor(R.color.green);
        } else if (score >= this.lowThreshold && score < this.highThreshold) {
            return this.getResources().getColor(R.color.yellow);
        } else {
            return this.getResources().getColor(R.color.red);
        }
    }

    private void initPaints() {

        // init measurement objects
        this.textBounds = new Rect();
        this.outerBounds = new RectF();
        this.progressBounds = new RectF();
        this.innerBounds = new RectF();

        // init the decimal format
        char decimalSeparator = '.';
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        symbols.setDecimalSeparator(decimalSeparator);
        // Forcing '.' as the separator makes the score read the same in every locale, and onDraw
        // switches the pattern per score.
        this.formatter = new DecimalFormat("#", symbols);

        // init paint objects
        this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.progressPaint.setStyle(Paint.Style.STROKE);

        this.ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.ringPaint.setStyle(Paint.Style.STROKE);
        this.ringPaint.setStrokeWidth(this.strokeWidth);
        // The thin rings are light grey in the dark style and grey in the light one.
        if (this.style == this.styleDark) this.ringPaint.setColor(Color.LTGRAY);
        else if (this.style == this.styleLight) this.ringPaint.setColor(Color.GRAY);

        this.circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.circlePaint.setColor(this.circleColor);
        this.circlePaint.setStyle(Paint.Style.FILL);

        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setColor(this.textColor);
        this.textPaint.setStyle(Paint.Style.FILL);
    }

    private void readStyleAttributes(AttributeSet attrs) {

        // The finally block recycles the TypedArray even if a colour lookup throws.
        TypedArray attributes = this.getContext().obtainStyledAttributes(attrs, R.styleable.riskscoreview);

        try {
            this.style = attributes.getInteger(R.styleable.riskscoreview_style, this.styleLight);
            switch (this.style) {
                // light
                case styleLight:
                    this.textColor = this.getResources().getColor(R.color.WhiteSmoke);
                    this.circleColor = this.getResources().getColor(R.color.background_dark);
                    break;
                // dark
                case styleDark:
                    this.textColor = this.getResources().getColor(R.color.background_dark);
                    this.circleColor = this.getResources().getColor(R.color.WhiteSmoke);
                    break;
            }
        } finally {
            attributes.recycle();
        }
    }

    private int sweepAngle() {
        // At 36 degrees per point, a score of 10 maps to a full 360; 4.44, for example, gives
        // 159.84, which rounds to 160.
        return Math.round(this.riskScore * 36);
    }

    public float getRiskScore() {
        return this.riskScore;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // Returning the width here makes the minimum size a 40 dp square.
        return this.getSuggestedMinimumWidth();
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, this.getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // correct a bit the offset
        canvas.translate(1F, 1F);

        // All sizes come from the shorter side, so the gauge is a square centred in the view. For
        // a 100 by 80 px view: radius 40, diameter 78, ring 10, and text size 40 / 5 * 4 = 32. The
        // offsets below then shift x by 10 and y by 0.
        int minSize = Math.min(this.getWidth(), this.getHeight());
        int radius = minSize / 2;
        int diameter = radius * 2 - 2;
        int ringSize = radius / 4;
        int textSize = radius / 5 * 4;

        // progress paint
        this.progressPaint.setColor(this.colorForScore(this.riskScore));
        this.progressPaint.setStrokeWidth(ringSize);

        // outer circle
        this.outerBounds.set(0, 0, diameter, diameter);

        // progress arc
        int offset = ringSize / 2;
        // The stroke is centred on its path, so insetting by half the ring width fills exactly the
        // band between the outer and inner circles. The arc starts at 270 degrees, which is the
        // top.
        this.progressBounds.set(offset, offset, diameter - offset, diameter - offset);

        // inner circle
        this.innerBounds.set(ringSize, ringSize, diameter - ringSize, diameter - ringSize);

        // position paths correctly
        this.outerBounds.offset(this.getWidth() / 2 - radius, this.getHeight() / 2 - radius);
        // All three rectangles get the same shift, so the circles stay concentric.
        this.progressBounds.offset(this.getWidth() / 2 - radius, this.getHeight() / 2 - radius);
        this.innerBounds.offset(this.getWidth() / 2 - radius, this.getHeight() / 2 - radius);

        // draw progress arc
        canvas.drawArc(this.progressBounds, 270, this.sweepAngle(), false, this.progressPaint);

        // outer circle
        canvas.drawArc(this.outerBounds, 0, 360, true, this.ringPaint);

        // inner circle
        canvas.drawArc(this.innerBounds, 0, 360, true, this.ringPaint);

        // draw text
        String text;
        // A whole score prints without decimals, so 7 shows as "7". Any other score shows one
        // decimal, so 4.44 shows as "4.4".
        if (this.riskScore % 1 != 0) {
            this.formatter.applyPattern("#.#");
        } else {
            this.formatter.applyPattern("#");
        }
        text = this.formatter.format(this.riskScore);
        this.textPaint.setTextSize(textSize);
        this.textPaint.setTypeface(this.typeface);
        this.innerBounds.round(this.textBounds);
        // getTextBounds overwrites textBounds with the measured text size. drawText then uses it
        // to shift the text left by 55% of its width and down by 40% of its height from the inner
        // centre.
        this.textPaint.getTextBounds(text, 0, text.length(), this.textBounds);

        canvas.drawText(text, this.innerBounds.centerX() - this.textBounds.width() * 0.55F, this.innerBounds.centerY() +  this.textBounds.height() * 0.4F, this.textPaint);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {

        int widthMode = MeasureSpec.getMode(widthSpec);
        int widthSize = MeasureSpec.getSize(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        int heightSize = MeasureSpec.getSize(heightSpec);
        int width;
        int height;

        // both axes must fit
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            width = widthSize;
            height = heightSize;
            // width can fit
        } else if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.AT_MOST) {
            // The width is fixed and the height takes the smaller of the two bounds, so EXACTLY
            // 200 wide with AT_MOST 150 high gives 200 by 150.
            height = Math.min(widthSize, heightSize);
            width = widthSize;
            // height can fit
        } else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.EXACTLY) {
            width = Math.min(heightSize, widthSize);
            height = heightSize;
            // both at most
        } else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            // With both axes bounded, the view takes a square of the smaller bound, so 300 by 120
            // gives 120 by 120.
            height = Math.min(widthSize, heightSize);
            width = height;
            // otherwise use the suggested minimum
        } else {
            // Any axis left UNSPECIFIED, alone or mixed with another mode, falls back to the 40 dp
            // square.
            width = this.getSuggestedMinimumWidth();
            height = this.getSuggestedMinimumHeight();
        }

        this.setMeasuredDimension(width, height);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Reads back the keys written by onSaveInstanceState; setRiskScore clamps the value
            // again and schedules a redraw. The nested View state is then unwrapped so the
            // superclass gets back what it saved.
            this.setRiskScore(bundle.getFloat("riskScore"));
            this.style = bundle.getInt("style");
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The superclass state is nested in the Bundle so onRestoreInstanceState can hand it back
        // unchanged.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putFloat("riskScore", this.riskScore);
        bundle.putInt("style", this.style);
        return bundle;
    }

    public void setRiskScore(float score) {
        // Out-of-range scores are clamped: 12.3 becomes 10 and -1 becomes 0, which keeps the sweep
        // between 0 and 360 degrees.
        if (score > 10F) {
            score = 10F;
        } else if (score < 0F) {
            score = 0F;
        }
        this.riskScore = score;
        this.invalidate();
    }

    public void setTypeface(Typeface typeface) {
        // The new typeface takes effect at the next onDraw.
        this.typeface = typeface;
    }

}
