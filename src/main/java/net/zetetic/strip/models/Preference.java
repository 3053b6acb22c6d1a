/*
 * Scope, name and value preference model on BaseModel, with the column names of its storage and
 * known preference names.
 */
package net.zetetic.strip.models;

public class Preference extends BaseModel {

    public static class Columns {
        public static final String CREATED_AT = "created_at";
        public static final String ID = "id";
        public static final String NAME  = "name";
        public static final String UPDATED_AT = "updated_at";
        public static final String VALUE = "value";
        public static final String SCOPE = "scope";
    }

    public static class Names {
        public static final String AndroidCryptoFix = "android-crypto-fix";
    }

    /**
     * The fields default to empty strings rather than null.
     */
    public String        scope = "";
    public String        name  = "";
    public String        value = "";
}
