/*
 * Holds one text in several languages, filled by Gson from two-letter JSON keys, and returns the
 * text for a requested code with English as the fallback.
 */
package net.zetetic.strip.messaging;

import com.google.gson.annotations.SerializedName;

import net.zetetic.strip.helpers.StringHelper;

public class RemoteMessageTranslation {
    @SerializedName("en")
    public String en;

    @SerializedName("fr")
    public String fr;

    @SerializedName("de")
    public String de;

    @SerializedName("es")
    public String es;

    @SerializedName("it")
    public String it;

    @SerializedName("ja")
    public String ja;

    @SerializedName("zh")
    public String zh;

    /**
     * Returns en when translated is null or empty; en may itself be null or empty, and is then
     * returned as it is.
     */
    private String getMessage(String translated, String en) {
        return StringHelper.isNullOrEmpty(translated) ? en : translated;
    }

    /**
     * Unknown codes such as "pt" fall back to English, and a known code with an empty value, such
     * as "fr" with fr = "", also yields en. A null country throws NullPointerException from the
     * string switch.
     */
    public String getTranslationFrom(String country) {
        String result = "";
        switch (country){
            case "en":
                result = getMessage(this.en, this.en);
                break;
            case "fr":
                result = getMessage(this.fr, this.en);
                break;
            case "de":
                result = getMessage(this.de, this.en);
                break;
            case "es":
                result = getMessage(this.es, this.en);
                break;
            case "it":
                result = getMessage(this.it, this.en);
                break;
            case "ja":
                result = getMessage(this.ja, this.en);
                break;
            case "zh":
                result = getMessage(this.zh, this.en);
                break;
            default:
                result = getMessage(this.en, this.en);
                break;
        }
        return result;
    }
}
