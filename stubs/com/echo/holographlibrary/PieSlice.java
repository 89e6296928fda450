/*
 * Stand-in written for this project for the HoloGraphLibrary (com.echo.holographlibrary),
 * which no registry serves. Written from this app's callers only: one slice of a PieGraph.
 */
package com.echo.holographlibrary;

/**
 * Holds one pie slice's colour and value; setters only store them.
 */
public class PieSlice {
    int color;
    float value;

    /** Sets the colour of this slice. */
    public void setColor(int color) {
        this.color = color;
    }

    /** Sets the value (weight) of this slice. */
    public void setValue(float value) {
        this.value = value;
    }
}
