/*
 * Persists a single object of type T as a JSON string under one key in a private SharedPreferences
 * file, converting with Gson. The key, type and fallback JSON are fixed at construction;
 * subclasses supply them and can override transformValue.
 */
package net.zetetic.strip.repositories;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.zetetic.strip.helpers.CodebookApplication;

public abstract class LocalJsonStore<T> {
    private final String storageKey;
    private final String defaultValue;
    private final Class<T> clazz;
    protected SharedPreferences preferences;
    protected Gson gson;

    public LocalJsonStore(String preferencesKey, String key, Class<T> clazz, String defaultValue) {
        this.storageKey = key;
        this.clazz = clazz;
        this.defaultValue = defaultValue;
        // The constructor needs the application instance to exist, because it opens the
        // preferences through it.
        this.preferences = CodebookApplication.getInstance().getSharedPreferences(
                preferencesKey, Context.MODE_PRIVATE);
        this.gson = new GsonBuilder().create();
    }

    public void delete() {
        SharedPreferences.Editor editor = getEditor();
        editor.remove(storageKey);
        // apply writes the change in the background, and later reads in this process already see
        // it.
        editor.apply();
    }

    public T get() {
        String json = getString(storageKey, defaultValue);
        // A missing key parses defaultValue instead; when that is null, Gson returns null.
        return transformValue(json);
    }

    protected SharedPreferences.Editor getEditor() {
        return this.preferences.edit();
    }

    protected String getString(String key, String defaultValue) {
        return this.preferences.getString(key, defaultValue);
    }

    public void save(T value) {
        SharedPreferences.Editor editor = getEditor();
        String json = this.gson.toJson(value);
        editor.putString(storageKey, json);
        editor.apply();
    }

    protected T transformValue(String json) {
        return gson.fromJson(json, clazz);
    }
}
