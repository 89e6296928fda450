package de.ixlelia.privacyinspector.data;

import android.graphics.drawable.Drawable;

/**
 * One progress step of the analysis, posted over EventBus. Fields are public and not validated.
 */
public class AppListItem {
    public Drawable icon;
    public int current;
    public int total;
    public String label;
}
