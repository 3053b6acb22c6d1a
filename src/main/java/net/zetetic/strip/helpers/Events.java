/*
 * String names for app events such as category changes, selections, password changes and QR scans.
 * Code compares them by value.
 */
package net.zetetic.strip.helpers;

public class Events {
    public static final String CategoryChanged = "categoryChanged";
    public static final String EntryCategoryChanged = "entryCategoryChanged";
    public static final String FieldLabelSelected = "fieldLabelSelected";
    public static final String FieldTypeModeSelected = "fieldTypeModeSelected";
    public static final String ImageSelected = "imageSelected";
    public static final String PasswordChanged = "passwordChanged";
    public static final String PasswordCreated = "passwordCreated";
    public static String QRCodeScanned = "QRCodeScanned";
    public static String WifiServiceSelected = "wifiServiceSelected";
    public static final String SelectListItemSelected = "SelectListItemSelected";
}
