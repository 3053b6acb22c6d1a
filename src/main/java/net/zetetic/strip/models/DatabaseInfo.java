/*
 * Plain holder for database details: version strings that default to empty, a UserVersion number,
 * and row counts for categories, entries, fields and attachments.
 */
package net.zetetic.strip.models;

public class DatabaseInfo {
    public static final String Memory = "memory";
    public static final String Records = "records";
    public static final String Sqlcipher = "sqlcipher";

    public String InMemory = "";
    public String OnDisk = "";
    public String SQLCipherVersion = "";
    public int UserVersion;
    public int Categories;
    public int Entries;
    public int Fields;
    public int Attachments;
}
