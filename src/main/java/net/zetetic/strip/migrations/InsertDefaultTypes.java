/*
 * Seeds the types table with eleven built-in field types. Each row pairs a mode keyword, a
 * localized display name and a fixed identifier. Only the password and pin modes are stored as
 * masked.
 */
package net.zetetic.strip.migrations;

import net.sqlcipher.database.SQLiteDatabase;
import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

public class InsertDefaultTypes implements Migration {
    @Override
    public void apply(SQLiteDatabase db) {

        // The modes, names and identifiers arrays are parallel, and the loop reads the same index
        // from all three. A new type therefore needs an entry in each array at the same position.
        // Otherwise rows get mismatched values, or the loop, bounded by modes.length, runs past
        // the end of a shorter array.
        String[] modes = {
                "password",
                "pin",
                "field",
                "note",
                "url",
                "number",
                "email",
                "phone",
                "totp",
                "date",
                "saaction"
        };

        // Names come from string resources, so the stored name follows the app's language when
        // this runs. InsertSampleData later finds types by reading these same resource ids.
        String[] names = {
                CodebookApplication.getInstance().getString(R.string.field_type_password),
                CodebookApplication.getInstance().getString(R.string.field_type_pin),
                CodebookApplication.getInstance().getString(R.string.field_type_text),
                CodebookApplication.getInstance().getString(R.string.field_type_note),
                CodebookApplication.getInstance().getString(R.string.field_type_website),
                CodebookApplication.getInstance().getString(R.string.field_type_number),
                CodebookApplication.getInstance().getString(R.string.field_type_mail),
                CodebookApplication.getInstance().getString(R.string.field_type_phone),
                CodebookApplication.getInstance().getString(R.string.field_type_topt),
                CodebookApplication.getInstance().getString(R.string.field_type_date),
                CodebookApplication.getInstance().getString(R.string.field_type_sa_action)
        };

        String[] identifiers = {
                "zt-d3a4b5521d7faec63d78c8a11bd5f627",
                "zt-db87575fba30f6a21f292008b3a9a077",
                "zt-f0e277f3841e4ff37df60365f53ad824",
                "zt-001341109f6d68218a403b92f1d093ca",
                "zt-0199a1bbd808da83f4a9d3d56a824cea",
                "zt-234e04c2d82b71160a7c4ece406ce03b",
                "zt-62cae33cc152990234f5e960eaef6568",
                "zt-44504da7cac106d7fb66710c83fae59e",
                "zt-1f615877c0129d84764b53b24302b03d",
                "zt-7341fa997e7710f8cc14811bc15a2adb",
                "zt-2e8cef13dde8d42a7c6a5777426e702d"
        };

        for (int index = 0; index < modes.length; ++index) {
            String insertTypeSQL = String.format("INSERT INTO types (%s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, DATETIME('now'), DATETIME('now'), ?)", "id", "mode", "name", "created_at", "updated_at", "is_masked");

            String mode = modes[index];
            // For example, mode "pin" binds is_masked as "1" and mode "url" binds "0". Values are
            // bound as strings because the argument array is a String[]; the two timestamps come
            // from DATETIME('now') in the SQL itself.
            boolean isMasked = mode.equals("password") || mode.equals("pin");
            db.execSQL(insertTypeSQL, new String[] {
                identifiers[index],
                mode,
                names[index],
                String.valueOf(isMasked ? 1 : 0) });
        }
    }
}
