/*
 * Names the two panes of the entry screen. Each label is read from the application's strings once,
 * when the enum class first loads.
 */
package net.zetetic.strip.controllers.fragments;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

public enum EntrySegmentView {
    FieldsView(CodebookApplication.getInstance().getString(R.string.field_view)),
    AttachmentsView(CodebookApplication.getInstance().getString(R.string.attachments_view));

    private final String name;

    EntrySegmentView(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
