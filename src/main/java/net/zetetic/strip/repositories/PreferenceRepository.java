/*
 * Stores named preference rows in the preferences table. It offers lookups by name and a flag that
 * records whether the android-crypto-fix preference has been set. getPreference never returns
 * null, so callers can read or edit the result directly and hand it back to save.
 */
package net.zetetic.strip.repositories;

import net.zetetic.strip.models.Preference;
import net.zetetic.strip.repositories.mappers.PreferenceRowMapper;
import net.zetetic.strip.repositories.mappers.RowMapper;

/**
 * Strip preferences ({@link Preference}) repository.
 *
 */
public class PreferenceRepository extends BaseModelRepository<Preference>
{


    public boolean getAppliedAndroidCryptoFix() {
        // When no row matches, getPreference returns a fresh Preference. If its value is null,
        // Boolean.valueOf turns it into false. Only the value "true", in any letter case, gives
        // true.
        return Boolean.valueOf(getPreference("android-crypto-fix").value).equals(true);
    }

    @Override
    protected RowMapper<Preference> getFindAllRowMapper() {
        return new PreferenceRowMapper();
    }

    @Override
    protected RowMapper<Preference> getFindByIdRowMapper() {
        return new PreferenceRowMapper();
    }

    /**
     * Gets preference.
     *
     * @param name the name
     * @return the preference
     */
    public Preference getPreference(String name) {
        // Only the first row with a matching name is used. With no match, an empty Preference is
        // returned instead of null.
        return first(find("select * from preferences where name = ?", new Object[] {name}))
                .or(new Preference());
    }

    @Override
    protected String getTableName()
    {
        return "preferences";
    }

    /**
     * Sets applied android crypto fix.
     */
    public void setAppliedAndroidCryptoFix()
    {
        // A new object is built on every call instead of fetching the stored row, and no scope is
        // set on it.
        Preference preference = new Preference();
        preference.name = "android-crypto-fix";
        preference.value = String.valueOf(true);
        save(preference);
    }

    @Override
    protected void onDelete(Preference item) {
        dataStore.executeNonQuery("delete from preferences where id = ?;", new Object[] {item.id});
    }

    @Override
    protected void onInsert(Preference item) {
        dataStore.executeNonQuery(
                "insert into preferences (id, scope, name, value, created_at, updated_at) values (?, ?, ?, ?, ?, ?)",
                new Object[] {
                        item.id, item.scope, item.name, item.value, item.createdAt, item.updatedAt
                });
    }

    @Override
    protected void onUpdate(Preference item) {
        dataStore.executeNonQuery(
                "update preferences set scope = ?, name = ?, value = ?, updated_at = ? where id = ?",
                new Object[] {
                        item.scope, item.name, item.value, item.updatedAt, item.id
                });
    }
}
