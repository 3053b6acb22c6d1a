/*
 * Collects usage events in memory and posts them in batches to a statistics endpoint over TLS
 * pinned to a key from app resources. queueEvent adds an event only when both the build and the
 * user setting allow collection. Once the queue reaches a randomly drawn threshold, flushQueue
 * sends each event in its own request on the caller's thread and then draws a new threshold.
 * Events whose send failed are put back unless they exceed the in-memory cap, and the queue is
 * guarded by the service's own lock.
 */
package net.zetetic.strip.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.Collections;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.EventData;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.security.PinnedPublicKeyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class StatisticsReportingService extends Service {

    private final String STATS_URL = "https://stats.vendor.example/data";
    private final String STATS_USERNAME = "STATS_USERNAME_PLACEHOLDER";
    private final String STATS_PASSWORD = "STATS_PASSWORD_PLACEHOLDER";
    private final String TAG = getClass().getSimpleName();

    private final IBinder binder;

    // queues up events for transmission
    private final ArrayList<EventData> events = new ArrayList<>();
    // total number of events to queue before sending. 1 through 20 is randomly chosen at start
    int sendThreshold = 0;
    // max number of events to queue up when error occurs. When the total is exceeded, the queue is cleared.
    private final int MAX_EVENTS_STORED_IN_MEMORY = 1000;

    /**
     * Passed to the Collections helper on each threshold draw and then read by index, so the order
     * one draw leaves behind is the starting order for the next.
     */
    private final Integer[] thresholdOptions = new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

    private final LocalSettingsRepository localSettingsRepository;

    /**
     * Returned from onBind; a bound client casts the IBinder to this type and calls getService to
     * reach this same service object.
     */
    public class StatisticsReportingServiceBinder extends Binder {
        public StatisticsReportingService getService() {
            return StatisticsReportingService.this;
        }

    }

    public StatisticsReportingService() {
        binder = new StatisticsReportingServiceBinder();
        localSettingsRepository = new LocalSettingsRepository();
        sendThreshold = computeNewSendThreshold();
        Timber.tag(TAG).i("Service started with initial send events threshold of %d", sendThreshold);
    }

    private String GetCredentials() {
        // Builds an HTTP Basic header value: the name and password joined by a colon and Base64
        // encoded with NO_WRAP, which keeps line breaks out of the header.
        String auth = String.format("%s:%s", STATS_USERNAME, STATS_PASSWORD);
        return String.format("Basic %s", new String(Base64.encode(auth.getBytes(), Base64.NO_WRAP)));
    }

    /**
     * Synchronized because every call reorders the shared thresholdOptions array.
     */
    private synchronized int computeNewSendThreshold() {
        // nextInt(19) yields an index from 0 to 18; the threshold is the value found at that index
        // after the helper call below, so it comes from the array's order rather than from the
        // index itself.
        int index = new SecureRandom().nextInt(thresholdOptions.length - 1);
        Collections.shuffle(thresholdOptions);
        return thresholdOptions[index];
    }

    private synchronized void sendAllEvents() {
        Timber.tag(TAG).i("Sending all queued events");
        if (events.isEmpty()) {
            Timber.tag(TAG).i("No events to send, exiting");
            return;
        }

        // The queue is copied and emptied before any network call, and the method holds the
        // service lock throughout, so queueEvent waits until the whole batch is sent.
        List<EventData> eventDataToSend = new ArrayList<>(events);
        events.clear();
        List<EventData> unPublishedEvents = new ArrayList<>();
        for (EventData eventData : eventDataToSend) {
            boolean sent = sendEvent(eventData);
            if (!sent) {
                unPublishedEvents.add(eventData);
            }
        }

        // No add can happen while this lock is held, so events is still empty past this point and
        // the size test compares the failures alone with the cap: 1001 failures are dropped, while
        // 3 are put back for the next flush.
        if (unPublishedEvents.isEmpty()) {
            Timber.tag(TAG).i("Sent %d events", eventDataToSend.size());
        } else if (events.size() + unPublishedEvents.size() > MAX_EVENTS_STORED_IN_MEMORY) {
            Timber.tag(TAG).i("Queued events exceeds max, clearing");
            events.clear();
        } else {
            events.addAll(unPublishedEvents);
            Timber.tag(TAG).i("Restored %d unpublished events into stats queue", unPublishedEvents.size());
        }
    }

    /**
     * Posts one event as a single-element JSON array. Returns true once a response code is read,
     * whatever the status. Returns true when required fields are missing, so the event is dropped,
     * and false when an exception is thrown.
     */
    private boolean sendEvent(EventData eventData) {
        boolean success = false;
        // An event missing any of these fields can never be sent, so it is reported as handled and
        // sendAllEvents does not put it back in the queue.
        if (StringHelper.isNullOrEmpty(eventData.uid) || StringHelper.isNullOrEmpty(eventData.occurredAt) || StringHelper.isNullOrEmpty(eventData.product) || StringHelper.isNullOrEmpty(eventData.eventType)) {
            Timber.tag(TAG).i("No event data was provided - nothing to send");
            return true;
        }

        HttpsURLConnection urlConnection = null;
        OutputStreamWriter out = null;
        // The pinned key is read from string resources on every send, and the trust manager built
        // from it is the only one this context uses.
        String certPEM = CodebookApplication.getInstance().getString(R.string.stats_public_key);
        SSLContext sslContext = null;

        TrustManager[] certificates = new TrustManager[]{new PinnedPublicKeyManager(certPEM)};
        // If either step fails only a debug line is logged; sslContext is then null or
        // uninitialized, the request below ends in the catch-all branch, and sendEvent returns
        // false so the event is queued again.
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, certificates, null);
        } catch (NoSuchAlgorithmException e) {
            Timber.tag(TAG).d(e, "Failed to get SSLContext");
        } catch (KeyManagementException e) {
            Timber.tag(TAG).d(e, "Failed to initialize SSLContext");
        }

        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject payload = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            URL url = new URL(System.getProperty("strip.statistics.url", STATS_URL));
            urlConnection = (HttpsURLConnection) url.openConnection();
            Objects.requireNonNull(sslContext);
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Authorization", GetCredentials());
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // Opening the output stream starts the POST; the body must be fully written and closed
            // before getResponseCode reads the reply.
            out = new OutputStreamWriter(urlConnection.getOutputStream());

            // The raw uid is never sent; it goes out as a 40-digit hex SHA-1 digest.
            jsonObject.put("uid", sha1Digest(eventData.uid));
            jsonObject.put("database_id", eventData.databaseId);
            jsonObject.put("occurred_at", eventData.occurredAt);
            jsonObject.put("product", eventData.product);
            jsonObject.put("event_type", eventData.eventType);
            jsonObject.put("publisher", eventData.publisher);

            // Every payload value is put as a string, and the payload object is then serialized
            // into one string field rather than nested as an object.
            for (Map.Entry<String, String> entry : eventData.payload.entrySet()) {
                payload.put(entry.getKey(), entry.getValue());
            }

            jsonObject.put("payload", payload.toString());
            jsonArray.put(jsonObject);
            out.write(jsonArray.toString());
            out.flush();
            out.close();
            int status = urlConnection.getResponseCode();
            String statusMessage = urlConnection.getResponseMessage();
            Timber.tag(TAG).i("Anonymous statistics reporting status:%d message:%s", status, statusMessage);
            success = true;
        } catch (MalformedURLException e) {
            Timber.tag(TAG).i(e, "Unable to initialize URL");
        } catch (JSONException e) {
            Timber.tag(TAG).i(e, "Failed to prepare JSON object for stats collection");
        } catch (IOException e) {
            Timber.tag(TAG).i(e, "Unable to open connection");
            // On an I/O failure the status code is read only for the log; success stays false, so
            // the event goes back in the queue.
            if (urlConnection != null) {
                try {
                    int status = urlConnection.getResponseCode();
                    Timber.tag(TAG).i("Anonymous statistics reporting status:%d", status);
                } catch (IOException ex) {
                    Timber.tag(TAG).i(e, "Unable to retrieve response status code");
                }
            }
        } catch (Exception ex) {
            Timber.tag(TAG).i(ex, "Failure to send event");
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Timber.tag(TAG).i(e, "Unable to close output stream");
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return success;
    }

    private String sha1Digest(String data) {
        // Null or empty input gives an empty string, the same result as a missing SHA-1 algorithm.
        if (StringHelper.isNullOrEmpty(data)) {
            return "";
        }

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(data.getBytes());
            byte[] digestData = md.digest();
            // Signum 1 treats the 20 digest bytes as an unsigned number, and %040x pads it to 40
            // hex digits, so a digest starting with byte 00 keeps its leading zeros instead of
            // shrinking to 38 digits.
            BigInteger bigInt = new BigInteger(1, digestData);
            return String.format("%040x", bigInt);
        } catch (NoSuchAlgorithmException e) {
            Timber.tag(TAG).i(e, "Failed to get SHA-1 digest");
            return "";
        }
    }

    private synchronized boolean shouldSendEvents() {
        // With a threshold of 3, the third queued event returns true and triggers a flush.
        return events.size() >= sendThreshold;
    }

    /**
     * Sends everything queued whatever the threshold, then draws the threshold again at random for
     * the next batch.
     */
    public void flushQueue() {
        sendAllEvents();
        int previousThreshold = sendThreshold;
        sendThreshold = computeNewSendThreshold();
        Timber.tag(TAG).i("Set new send events threshold:%d previous threshold:%d", sendThreshold, previousThreshold);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void queueEvent(EventData eventData) {
        if (eventData == null) {
            return;
        }
        // Both the build flag and the stored user setting must allow collection; otherwise the
        // event is discarded, not held for later.
        if (CodebookApplication.getInstance().isAllowStatisticsCollectionSupported() && localSettingsRepository.getAllowStatisticsCollection()) {
            Timber.tag(TAG).i("Received new event");
            // Only the add is locked here; the threshold check and the flush take the lock again
            // separately, and a flush blocks the caller through every network request.
            synchronized (this) {
                events.add(eventData);
            }
            if (shouldSendEvents()) {
                flushQueue();
            }
        } else
            Timber.tag(TAG).i("Received new event - not tracking per user request or build configuration");
    }
}
