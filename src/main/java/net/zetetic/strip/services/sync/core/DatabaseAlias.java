/*
 * Schema names for attaching and addressing databases in sync SQL; the evaluator puts Metadata and
 * Changeset into its ATTACH, SELECT, session_apply and DETACH statements.
 */
package net.zetetic.strip.services.sync.core;

/**
 * Commonly-used database aliases
 */
public class DatabaseAlias {
    public static final String Local = "local";
    public static final String Remote = "remote";
    public static final String Metadata = "metadata";
    public static final String Changeset = "changeset";
    public static final String Temporary = "temporary";
    public static final String TempDiff = "temp_diff";
    public static final String Migrate = "migrate";

    /**
     * The alias of the main database
     */
    public static final String Main = "main";
}
