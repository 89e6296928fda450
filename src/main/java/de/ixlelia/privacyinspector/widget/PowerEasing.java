/*
 * Supplies a power-curve easing for CountingView.
 */
package de.ixlelia.privacyinspector.widget;

public class PowerEasing implements CountingView.Easing {
    private final int exponent;
    public PowerEasing(int exponent) {
        this.exponent = exponent;
    }

    // power ease-out: 0 at d = 0, 1 at d = 1
    @Override
    public double ease(double d) {
        // Exponent 2 gives 1 - (d-1)^2, so d = 0.5 yields 0.75, while exponent 3 gives 0.875.
        return (exponent % 2 == 0 ? -1 : 1) * (Math.pow((d-1), exponent) + (exponent % 2 != 0 ? 1 : -1));
    }
}
