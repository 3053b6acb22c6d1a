/*
 * Fetches the latest remote message as JSON over HTTPS and decides whether the app should show it.
 * getRemoteMessage wraps the download and the Gson parse in a Result. isDisplayable filters
 * messages by host platform and keeps only those dated after the date stored in
 * LocalSettingsRepository. trackDisplayed writes a message's date back to that store. The stored
 * date is the state these methods share: on a first-time run, isDisplayable records the message as
 * shown instead of showing it, so only later messages appear.
 */
package net.zetetic.strip.messaging;

import android.net.Uri;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.Result;
import net.zetetic.strip.helpers.Collections;
import net.zetetic.strip.repositories.LocalSettingsRepository;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.Instant;

import filter.predicate.StringEqualsPredicate;

public class RemoteMessageService {
    private final String hostname;
    private final String hostPlatform;
    private final LocalSettingsRepository localSettingsRepository;
    private final boolean isFirstTimeRun;
    private final OkHttpClient client;
    /**
     * Scheme and authority are set once in the constructor; urlFromPath replaces only the path on
     * each call.
     */
    private final Uri.Builder uriBuilder;
    private final Gson gson;

    public RemoteMessageService(LocalSettingsRepository localSettingsRepository, boolean isFirstTimeRun) {
        this.hostname = "www.vendor.example";
        this.hostPlatform = "android";
        this.localSettingsRepository = localSettingsRepository;
        this.isFirstTimeRun = isFirstTimeRun;

        // 30 second timeouts
        this.client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        this.uriBuilder = new Uri.Builder();
        this.uriBuilder.scheme("https").authority(this.hostname);

        this.gson = new Gson();
    }

    /**
     * False for a null message or a null platforms array; otherwise the result comes from
     * Collections.any with an equality predicate on hostPlatform.
     */
    private boolean isForPlatform(RemoteMessage message) {
        return (message != null) && message.platforms != null && Collections.any(message.platforms, new StringEqualsPredicate(this.hostPlatform));
    }

    /**
     * Both dates are epoch milliseconds, and the message date must be strictly later than the
     * stored one. For example, a stored 1000 with a message date of 1000 gives false, and 1001
     * gives true.
     */
    private boolean isNewMessage(RemoteMessage message) {
        if (null == message) {
            return false;
        } else {
            long lastDisplayedMessageLong = this.localSettingsRepository.getLastRemoteMessageDate();
            Instant lastDisplayedMessageInstant = Instant.ofEpochMilli(lastDisplayedMessageLong);
            DateTime lastDisplayedMessage = new DateTime(lastDisplayedMessageInstant);
            DateTime checkedMessageDate = new DateTime(message.date);
            return checkedMessageDate.isAfter(lastDisplayedMessage);
        }
    }

    private String urlFromPath(String path) {
        this.uriBuilder.path(path);
        Uri uri = uriBuilder.build();
        return uri.toString();
    }

    /**
     * The result is a failure for any status other than 200 and for a missing body. Every
     * exception from the call, the body read or the JSON parse also becomes a failure that carries
     * the exception's message. try-with-resources closes the response on every path.
     */
    public Result<RemoteMessage> getRemoteMessage() {
        // The system property strip.remoteMessage.url points the app at another message file.
        String messageUrl = System.getProperty("strip.remoteMessage.url", urlFromPath("/codebook/messages/v1/latest.json"));
        Request request = new Request.Builder()
                .url(messageUrl)
                .get()
                .build();
        try (Response response = this.client.newCall(request).execute()) {
            if (response.code() == 200 && response.body() != null) {
                RemoteMessage remoteMessage = gson.fromJson(response.body().string(), RemoteMessage.class);
                return Result.Success(remoteMessage);
            } else {
                return Result.Failure(new Error("No remote message"));
            }
        } catch (Exception ex) {
            return Result.Failure(new Error(ex.getMessage()));
        }
    }

    /**
     * On a first-time run the message must be non-null, because trackDisplayed reads its date
     * directly.
     */
    public boolean isDisplayable(RemoteMessage checkedRemoteMessage) {
        if (this.isFirstTimeRun) {
            this.trackDisplayed(checkedRemoteMessage);
            return false;
        } else {
            return isForPlatform(checkedRemoteMessage) && isNewMessage(checkedRemoteMessage);
        }
    }

    /**
     * Overwrites the stored date, so isNewMessage then rejects this message and any message not
     * dated after it.
     */
    public void trackDisplayed(RemoteMessage remoteMessage) {
        this.localSettingsRepository.setLastRemoteMessageDate(remoteMessage.date);
    }
}
