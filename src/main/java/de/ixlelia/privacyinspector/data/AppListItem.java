package de.ixlelia.privacyinspector.data;

import android.graphics.drawable.Drawable;

/**
 * Plain holder for one list entry. Fields are public and not validated.
 */
public class AppListItem {
    public Drawable icon;
    public int iconRes;
    public int colorRes;
    public String label;
}
