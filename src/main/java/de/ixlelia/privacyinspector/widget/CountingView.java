/*
 * Shows a long number as text and can count it from the last shown value to a new one over an
 * animation time. setValue cancels any queued steps, then either sets the text at once or has
 * startCounting queue delayed handler messages, each carrying an eased progress fraction.
 * handleMessage turns each fraction into a value between startValue and endValue, formats it with
 * optional commas and notifies the listener. Those fields are read only when a message is handled,
 * so setValue and the queued steps share them.
 */
package de.ixlelia.privacyinspector.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import de.ixlelia.privacyinspector.R;

public class CountingView extends TextView {

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 123 && msg.obj instanceof Double) {
                long difference = endValue - startValue;
                // Example: start 0, end 10 and fraction 0.25 give ceil(2.5) + 0 = 3, and ceil
                // rounds each step up toward positive infinity.
                long val = (long) Math.ceil((double) msg.obj * difference) + startValue;
                setNumberText(val);
                if (listener != null) {
                    listener.onUpdate(startValue, difference, (double) msg.obj);
                }
            }
        }
    };

    private int animationTime = 1000;
    private boolean thousandsComma = true;
    private long currentValue;
    private long startValue;
    private long endValue;
    private Easing easing = new Easing() {
        @Override
        public double ease(double d) {
            return d;
        }
    };

    private OnUpdateNumberListener listener;
    /**
     * This constructor reads no attributes, so the field defaults apply.
     */
    public CountingView(Context context) {
        super(context);
    }

    public CountingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public CountingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    // queues one update per 1/60 s until the progress reaches 1, then a final one at the end time
    private void startCounting() {
        double e = 0;
        double t = 1;
        // With the default 1000 ms, e is t/60, so steps are queued for t = 1 to 60, about 16.7 ms
        // apart. With 500 ms, e grows twice as fast per t, so 30 steps cover 500 ms.
        while (e < 1) {
            e = 1000.0 / animationTime * (t / 60);
            Message message = new Message();
            message.what = 123;
            message.obj = easing.ease(e);
            handler.sendMessageDelayed(message, (long) ((t / 60) * 1000));
            t++;
        }
        Message message = new Message();
        message.what = 123;
        message.obj = 1d;
        handler.sendMessageDelayed(message, animationTime);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray styled = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CountingView, 0 ,0);
        try {
            // Missing attributes keep the field defaults.
            thousandsComma = styled.getBoolean(R.styleable.CountingView_thousandsComma, true);
            animationTime = styled.getInt(R.styleable.CountingView_animationTime, 1000);
        } finally {
            styled.recycle();
        }
    }

    private void setNumberText(long val) {
        this.currentValue = val;
        String output = Long.toString(val);
        if (thousandsComma) {
            // Commas are inserted from the right, which keeps the earlier indices valid, and a
            // leading minus sign is never split off. Example: -1234567 has length 8, so commas go
            // at index 5 and then 2, giving -1,234,567.
            int start = val < 0 ? 1 : 0;
            for (int i = output.length() - 3; i > start; i -= 3) {
                output = output.substring(0, i) + "," + output.substring(i);
            }
        }
        super.setText(output);
    }

    public void setValue(long val, boolean animate) {
        // Pending steps are dropped first, so the new count starts from the value last shown and
        // the old steps cannot keep overwriting it.
        handler.removeMessages(123);
        startValue = currentValue;
        this.endValue = val;
        if (!animate) {
            currentValue = endValue;
            setNumberText(endValue);
        } else {
            startCounting();
        }
    }

    public int getAnimationTime() {
        return animationTime;
    }

    public void setAnimationTime(int animationTime) {
        this.animationTime = animationTime;
    }

    public void setOnUpdateNumberListener(OnUpdateNumberListener listener) {
        this.listener = listener;
    }

    public void setThousandsComma(boolean thousandsComma) {
        this.thousandsComma = thousandsComma;
    }

    public void setTransition(Easing easing) {
        this.easing = easing;
    }

    public interface Easing {
        double ease(double d);
    }

    public interface OnUpdateNumberListener {
        void onUpdate(long startVal, long difference, double percent);
    }
}
