/*
 * Base for Codebook Cloud values kept as JSON through LocalJsonStore, all under one shared store
 * name. Subclasses give only a value key, element class and element name. The constructor then
 * swaps in a Gson that can write and read Joda DateTime values.
 */
package net.zetetic.strip.services.sync.codebookcloud;

import org.joda.time.format.ISODateTimeFormat;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import net.zetetic.strip.repositories.LocalJsonStore;

import org.joda.time.DateTime;

public abstract class CodebookCloudLocalJsonStore<T> extends LocalJsonStore<T> {
    /**
     * Every subclass passes this same name to the parent, so only valueKey tells their values
     * apart.
     */
    private static final String SharedPreferenceName = "codebook-cloud-preferences";
    public CodebookCloudLocalJsonStore(String valueKey, Class<T> elementType, String elementName) {
        super(SharedPreferenceName, valueKey, elementType, elementName);
        // Replaces the parent's gson so DateTime values are written as JSON strings and read back
        // through ISODateTimeFormat.dateTime() in both directions.
        gson = new GsonBuilder()
                .registerTypeAdapter(DateTime.class, (JsonSerializer<DateTime>) (dateTime, type, jsonSerializationContext) -> new JsonPrimitive(ISODateTimeFormat.dateTime().print(dateTime)))
                .registerTypeAdapter(DateTime.class, (JsonDeserializer<DateTime>) (dateTime, type, jsonDeserializationContext) -> ISODateTimeFormat.dateTime().parseDateTime(dateTime.getAsString()))
                .create();
    }
}
