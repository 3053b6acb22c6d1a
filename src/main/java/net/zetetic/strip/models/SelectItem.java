/*
 * A selectable row with a fixed title and subtitle and a mutable selected flag.
 */
package net.zetetic.strip.models;

public class SelectItem {
    public final String Title;
    public final String Subtitle;
    public boolean Selected;

    public SelectItem(String title, String subtitle) {
        // Items start unselected unless the three-argument constructor says otherwise.
        this(title, subtitle, false);
    }

    public SelectItem(String title, String subtitle, boolean selected) {
        this.Title = title;
        this.Subtitle = subtitle;
        this.Selected = selected;
    }
}
