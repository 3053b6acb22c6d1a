/*
 * Populates a new database with demonstration content: two categories, a favorite note entry with
 * one text field, and a login entry with eight typed fields. Rows are linked by name rather than
 * by remembered ids. Each entry finds its category through a subquery on categories.name. Each
 * field finds its entry through a subquery on entries.name and its type through one on types.name.
 * The statements must therefore run in the written order, and the types rows from
 * InsertDefaultTypes must already exist, or type_id is stored as NULL.
 */
package net.zetetic.strip.migrations;

import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;
import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

public class InsertSampleData implements Migration {
    @Override
    public void apply(SQLiteDatabase db) {
        // appName is substituted both into the first entry's title and into that entry's note
        // text.
        String appName = CodebookApplication.getInstance()
                .getString(R.string.app_name_short);
        CodebookApplication.getInstance()
                .getString(R.string.category_default);
        String catNotes = CodebookApplication.getInstance()
                .getString(R.string.category_notes);
        String catLogins = CodebookApplication.getInstance()
                .getString(R.string.category_logins);

        // entry1 and desc1 serve only as format arguments for the note text; the first entry's own
        // name is title, not entry1.
        String entry1 = CodebookApplication.getInstance()
                .getString(R.string.sample_data_entry_1);
        String desc1 = CodebookApplication.getInstance()
                .getString(R.string.sample_data_desc_1);
        // title is the resource format string with appName filled in. The same value names the
        // first entry and is later used to look that entry up when its field is inserted.
        String title = String.format(CodebookApplication.getInstance()
                .getString(R.string.sample_data_entry_1_field_1_label), appName);
        String entry2 = CodebookApplication.getInstance()
                .getString(R.string.sample_data_entry_2);

        // These are display names, not mode keywords. Types are matched on their name column,
        // which InsertDefaultTypes fills from the same resource ids. So field_type_text finds the
        // type whose mode is "field", field_type_password the "password" type, and likewise for
        // the rest.
        String field1mode = CodebookApplication.getInstance()
                .getString(R.string.field_type_text);
        String field2mode = CodebookApplication.getInstance()
                .getString(R.string.field_type_password);
        String field3mode = CodebookApplication.getInstance()
                .getString(R.string.field_type_website);
        String field4mode = CodebookApplication.getInstance()
                .getString(R.string.field_type_topt);
        String field5mode = CodebookApplication.getInstance()
                .getString(R.string.field_type_note);
        String field6mode = CodebookApplication.getInstance()
                .getString(R.string.field_type_phone);
        String field7mode = CodebookApplication.getInstance()
                .getString(R.string.field_type_mail);
        String field8mode = CodebookApplication.getInstance()
                .getString(R.string.field_type_pin);

        // Category ids are fixed strings, and image and both timestamps are literals in the SQL,
        // so only id and name are bound.
        db.execSQL("INSERT INTO categories(" +
                "id, " +
                "name, " +
                "image, " +
                "created_at, " +
                "updated_at)" +
                " " +
            "VALUES (?, " +
                "?," +
                "'icon_notepad.png'," +
                "DATETIME('now')," +
                "DATETIME('now'));", new Object[] {
                    "zt-6f68bffe0f6a749a82922e3c99e69f0e",
                    catNotes
        });

        db.execSQL("INSERT INTO categories(" +
                "id, " +
                "name, " +
                "image, " +
                "created_at, " +
                "updated_at)" +
                " " +
            "VALUES (?, " +
                "?," +
                "'icon_computer_terminal.png'," +
                "DATETIME('now')," +
                "DATETIME('now'));", new Object[] {
                    "zt-ffafb216b50d006c4d6d7c4a00314c24",
                    catLogins
        });

        // The subquery resolves to the id of the notes category inserted just above; if no
        // category had that name, SQLite would store NULL as category_id. Literals set type to 1,
        // is_favorite to 1 and is_template to 0, and a random UUID becomes the entry id.
        db.execSQL("INSERT INTO entries(" +
                "id, " +
                "category_id, " +
                "name, " +
                "image, " +
                "created_at, " +
                "updated_at, " +
                "touched_at, " +
                "type, " +
                "is_favorite, " +
                "is_template)" +
            " " +
            "VALUES (?," +
                "(SELECT id FROM categories WHERE name=?), " +
                "?," +
                "'icon_notepad.png'," +
                "DATETIME('now')," +
                "DATETIME('now')," +
                "DATETIME('now')," +
                "1, " +
                "1, " +
                "0);", new Object[] {
                    UUID.randomUUID().toString(),
                    catNotes,
                    title
        });

        // The single note field sits at idx 0 with type_id NULL. Its value is the note resource
        // formatted with four arguments in this order: appName, catLogins, entry1, desc1.
        db.execSQL("INSERT INTO fields(" +
                "id, " +
                "entry_id, " +
                "idx, " +
                "type_id, " +
                "value, " +
                "created_at, " +
                "updated_at)" +
            "VALUES (?, " +
                "(SELECT id FROM entries WHERE name=?)," +
                "0, " +
                "null, " +
                "?, " +
                "DATETIME('now'), " +
                "DATETIME('now'));", new Object[] {
                    UUID.randomUUID().toString(),
                    title,
                    String.format(CodebookApplication.getInstance().getString(
                            R.string.sample_data_note_text),
                            appName,
                            catLogins,
                            entry1,
                            desc1
                    )
        });

        // The second entry goes into the logins category with type 0 and is neither favorite nor
        // template. Its name, entry2, is the key every following field uses to find it. If two
        // entries shared that name, each scalar subquery would take the first row SQLite returns.
        db.execSQL("INSERT INTO entries(" +
                    "id, " +
                    "category_id, " +
                    "name, " +
                    "image, " +
                    "created_at, " +
                    "updated_at, " +
                    "touched_at, " +
                    "type, " +
                    "is_favorite, " +
                    "is_template)" +
                "VALUES (?," +
                    "(SELECT id FROM categories WHERE name=?),?, " +
                    "'icon_culinary_coffee.png'," +
                    "DATETIME('now')," +
                    "DATETIME('now')," +
                    "DATETIME('now'),0,0,0);", new Object[] {
                    UUID.randomUUID().toString(),
                    catLogins,
                    entry2
        });

        // The second entry's eight fields take idx 0 through 7, which fixes their order. Each
        // binds a fresh UUID, entry2 for the entry lookup and one display name for the type
        // lookup.
        db.execSQL("INSERT INTO fields(" +
                    "id, " +
                    "entry_id, " +
                    "idx, " +
                    "type_id, " +
                    "value, " +
                    "created_at, " +
                    "updated_at)" +
                "VALUES (?, " +
                "(SELECT id FROM entries WHERE name=?)," +
                "0,(SELECT id FROM types WHERE name=?)," +
                "\"\"," +
                "DATETIME('now')," +
                "DATETIME('now'));", new Object[] {
                    UUID.randomUUID().toString(),
                    entry2,
                    field1mode
        });

        db.execSQL("INSERT INTO fields(" +
                    "id, " +
                    "entry_id, " +
                    "idx, " +
                    "type_id, " +
                    "value, " +
                    "created_at, " +
                    "updated_at)" +
                "VALUES (?, " +
                    "(SELECT id FROM entries WHERE name=?),1," +
                    "(SELECT id FROM types WHERE name=?),\"\"," +
                    "DATETIME('now')," +
                    "DATETIME('now'));", new Object[] {
                    UUID.randomUUID().toString(),
                    entry2,
                    field2mode
        });

        db.execSQL("INSERT INTO fields(" +
                    "id, " +
                    "entry_id, " +
                    "idx, " +
                    "type_id, " +
                    "value, " +
                    "created_at, " +
                    "updated_at)" +
                "VALUES (?," +
                    "(SELECT id FROM entries WHERE name=?),2," +
                    "(SELECT id FROM types WHERE name=?),\"https://community.example/c/support\"," +
                    "DATETIME('now')," +
                    "DATETIME('now'));", new Object[] {
                    UUID.randomUUID().toString(),
                    entry2,
                    field3mode
        });

        // field4mode is the field_type_topt string, which InsertDefaultTypes stored as the name of
        // the type with mode "totp".
        db.execSQL("INSERT INTO fields(" +
                    "id, " +
                    "entry_id, " +
                    "idx, " +
                    "type_id, " +
                    "value, " +
                    "created_at, " +
                    "updated_at)" +
                "VALUES (?," +
                    "(SELECT id FROM entries WHERE name=?),3," +
                    "(SELECT id FROM types WHERE name=?),\"ofmq jnnw nfso h3z5 bpfh b7jz 6e\"," +
                    "DATETIME('now')," +
                    "DATETIME('now'));", new Object[] {
                    UUID.randomUUID().toString(),
                    entry2,
                    field4mode
        });

        // Unlike its siblings, this field binds its value as a fourth parameter, read from a
        // resource string, instead of writing it into the SQL.
        db.execSQL("INSERT INTO fields(" +
                    "id, " +
                    "entry_id, " +
                    "idx, " +
                    "type_id, " +
                    "value, " +
                    "created_at, " +
                    "updated_at)" +
                "VALUES (?, " +
                    "(SELECT id FROM entries WHERE name=?),4," +
                    "(SELECT id FROM types WHERE name=?),?," +
                    "DATETIME('now')," +
                    "DATETIME('now'));", new Object[] {
                    UUID.randomUUID().toString(),
                    entry2,
                    field5mode,
                    CodebookApplication.getInstance().getString(
                            R.string.sample_data_note_entry_2)
        });

        // idx 5 and 6 use the phone and email types and start with empty values.
        db.execSQL("INSERT INTO fields(" +
                    "id, " +
                    "entry_id, " +
                    "idx, " +
                    "type_id, " +
                    "value, " +
                    "created_at, " +
                    "updated_at)" +
                "VALUES (?," +
                    "(SELECT id FROM entries WHERE name=?),5," +
                    "(SELECT id FROM types WHERE name=?),\"\"," +
                    "DATETIME('now')," +
                    "DATETIME('now'));", new Object[] {
                    UUID.randomUUID().toString(),
                    entry2,
                    field6mode
        });

        db.execSQL("INSERT INTO fields(" +
                    "id, " +
                    "entry_id, " +
                    "idx, " +
                    "type_id, " +
                    "value, " +
                    "created_at, " +
                    "updated_at)" +
                "VALUES (?," +
                    "(SELECT id FROM entries WHERE name=?),6," +
                    "(SELECT id FROM types WHERE name=?),\"\"," +
                    "DATETIME('now')," +
                    "DATETIME('now'));", new Object[] {
                    UUID.randomUUID().toString(),
                    entry2,
                    field7mode
        });

        // The last field, at idx 7, uses the pin type, which InsertDefaultTypes marks as masked.
        db.execSQL("INSERT INTO fields(" +
                    "id, " +
                    "entry_id, " +
                    "idx, " +
                    "type_id, " +
                    "value, " +
                    "created_at, " +
                    "updated_at)" +
                "VALUES (?," +
                    "(SELECT id FROM entries WHERE name=?),7," +
                    "(SELECT id FROM types WHERE name=?),\"1234\"," +
                    "DATETIME('now')," +
                    "DATETIME('now'));", new Object[] {
                    UUID.randomUUID().toString(),
                    entry2,
                    field8mode
        });
    }
}
