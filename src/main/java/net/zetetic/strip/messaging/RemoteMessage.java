/*
 * Gson data holder for one remote message. Each public field is filled from the JSON key named in
 * its annotation, and RemoteMessageService reads date as epoch milliseconds.
 */
package net.zetetic.strip.messaging;

import com.google.gson.annotations.SerializedName;

public class RemoteMessage {
    @SerializedName("date")
    public long date;
    @SerializedName("message")
    public RemoteMessageTranslation message;
    @SerializedName("platforms")
    public String[] platforms;
    @SerializedName("title")
    public RemoteMessageTranslation title;
    @SerializedName("url")
    public String url;
}
