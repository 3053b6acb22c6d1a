/*
 * Shared string keys for values stored in argument Bundles, plus integer menu group IDs for the
 * list screens.
 */
package net.zetetic.strip.helpers;

public class ArgumentKeys {

    public static final String CategoryId = "categoryId";
    public static final String Display = "display";
    public static final String Edit = "edit";
    public static final String EntryId = "entryId";
    public static final String EntryName = "entryName";
    public static final String FieldTypeId = "fieldTypeId";
    /**
     * The stored key is "fieldTypeValue", so readers must use this constant rather than a literal
     * built from the field name.
     */
    public static final String FieldValue = "fieldTypeValue";
    public static final String LabelName = "labelName";
    public static final String InitialState = "initialState";
    public static final String PopDepth = "popDepth";
    public static final String SelectedMode = "selectedMode";
    public static final String SelectedImageName = "selectedImageName";
    public static final String PasswordFormatType = "PasswordType";
    public static final String PasswordGeneratorScope = "Strip.PasswordGenerator";
    public static final String PasswordLength = "PasswordLength";
    public static final String PasswordOmitCharacters = "PasswordOmitCharacters";
    public static final String PasswordChangeRequired = "PasswordChangeRequired";
    public static final String EntryType = "EntryType";
    public static final String TransientId = "transientId";

    // Menu group IDs for the different lists
    public static final int CategoriesListGroupId = 0;
    /**
     * The group IDs 0, 1 and 2 are distinct, so a selected menu item's group shows which list it
     * came from.
     */
    public static final int EntriesListGroupId = 1;
    public static final int FieldListDisplayGroupId = 2;
}
