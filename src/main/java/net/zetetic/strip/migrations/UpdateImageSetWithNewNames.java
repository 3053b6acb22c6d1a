/*
 * Renames image references in entries and categories from old icon names to new ones, using a
 * fixed table of old-to-new pairs. Each pair runs one UPDATE per table, 56 statements for the 28
 * pairs. Rows whose image is not a key in the table keep their value.
 */
package net.zetetic.strip.migrations;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class UpdateImageSetWithNewNames implements Migration {
    @Override
    public void apply(SQLiteDatabase db) {
        // Double-brace initialization makes an anonymous HashMap subclass, so iteration order is
        // unspecified. This does not matter because no new name is also an old name, so one
        // replacement can never feed another. For the same reason, a second run finds no old names
        // and changes nothing.
        Map<String, String> replacements = Collections.unmodifiableMap(
            new HashMap<String, String>() {{
                put("icon_building.png", "icon_finance_bank.png");
                put("icon_car.png", "icon_travel_car_blue.png");
                put("icon_card.png", "icon_gaming_card.png");
                put("icon_charts.png", "icon_finance_charts.png");
                put("icon_chat.png", "icon_social_chat_blueorange.png");
                put("icon_computer.png", "icon_computer_imac.png");
                put("icon_disk.png", "icon_locks_combosafe.png");
                put("icon_dogtag.png", "icon_id_dogtag.png");
                put("icon_dollar.png", "icon_finance_moneybag.png");
                put("icon_house.png", "icon_building_house.png");
                put("icon_laptop.png", "icon_computer_laptop.png");
                put("icon_lock.png", "icon_locks_keylock.png");
                put("icon_man.png", "icon_people_labman.png");
                put("icon_map.png", "icon_travel_mapapp.png");
                put("icon_medical.png", "icon_medical_bluecross.png");
                put("icon_network.png", "icon_computer_network.png");
                put("icon_package.png", "icon_delivery_package.png");
                put("icon_plane.png", "icon_travel_plane.png");
                put("icon_servers.png", "icon_computer_servers.png");
                put("icon_shopping.png", "icon_shopping_cart.png");
                put("icon_sport.png", "icon_sports_soccerball.png");
                put("icon_tie.png", "icon_id_tie.png");
                put("icon_tweet.png", "icon_social_twitter.png");
                put("icon_wallet.png", "icon_finance_wallet.png");
                put("icon_widget.png", "icon_settings_gears.png");
                put("icon_woman.png", "icon_people_labwoman.png");
                put("icon_badge.png", "icon_id_badge.png");
                put("icon_football.png", "icon_sports_americanfootball.png");
            }}
        );

        // For example, a row stored with icon_car.png becomes icon_travel_car_blue.png in
        // whichever of the two tables holds it.
        for(String oldImage : replacements.keySet()) {
            String newImage = replacements.get(oldImage);
            String updateEntrySQL = "UPDATE entries SET image = ? WHERE image = ?;";
            db.execSQL(updateEntrySQL, new Object[] { newImage, oldImage });

            String updateCategorySQL = "UPDATE categories SET image = ? WHERE image = ?;";
            db.execSQL(updateCategorySQL, new Object[] { newImage, oldImage });
        }
    }
}
