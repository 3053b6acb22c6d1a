/*
 * Wraps a 32-byte sync key, built from Base32 text, from raw bytes or from fresh random bytes. It
 * renders the key as Base32, as a SQL blob literal, as a URL or as QR code bitmaps. Input that is
 * not exactly 32 bytes leaves rawKey null, which is what isValid reports. generateURL reads the
 * first 16 bytes of the file at the given path as an IV and combines them with the cached
 * password, the key and a version into an encoding request. The QR methods draw that URL, or for
 * version 2 each newline-separated segment, as 300 by 300 images.
 */
package net.zetetic.strip.models;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.NonNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zetetic.strip.R;
import net.zetetic.strip.core.BitConverter;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.DefaultRandomSource;
import net.zetetic.strip.helpers.RandomSource;
import net.zetetic.strip.services.sync.SyncKeyEncodingRequest;
import net.zetetic.strip.services.sync.SyncKeyURLEncoder;

import timber.log.Timber;

public class SyncKey {
    public final static String DefaultSyncKeyName = "DefaultSyncKey";
    public final static int SyncKeyByteLength = 32;

    private byte[] rawKey;

    /**
     * Read from resources for every instance, so constructing a SyncKey needs the application
     * instance.
     */
    public final String InvalidSyncKeyString = CodebookApplication.getInstance().getString(R.string.sync_key_invalid_display);
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Decodes twice, once in isValid and again here. Bad Base32 or a wrong length leaves rawKey
     * null instead of throwing.
     */
    public SyncKey(String key) {
        try {
            if(isValid(key)) {
                byte[] rawKey = Base32.decode(key);
                if(rawKey.length == SyncKeyByteLength) {
                    this.rawKey = rawKey;
                }
            }
        } catch (Base32.DecodingException ignored) {}
    }

    /**
     * Keeps the caller's array without copying, so later writes to it change the key. A null array
     * throws NullPointerException in isValid.
     */
    public SyncKey(@NonNull byte[] rawKey) {
        if(isValid(rawKey)) {
            this.rawKey = rawKey;
        }
    }

    @NonNull
    public static SyncKey generateNew() {
        return generateNew(new DefaultRandomSource());
    }

    @NonNull
    public static SyncKey generateNew(@NonNull RandomSource randomSource) {
        // Requests exactly 32 bytes. A source that returns any other length yields an invalid key
        // rather than an error.
        byte[] rawKey = randomSource.getRandomBytes(SyncKeyByteLength);
        return new SyncKey(rawKey);
    }

    private boolean isValid(String key) {
        boolean isValid = false;
        try {
            isValid = Base32.decode(key).length == SyncKeyByteLength;
        } catch (Base32.DecodingException ignored) {}
        return isValid;
    }

    private boolean isValid(byte[] key) {
        return key.length == SyncKeyByteLength;
    }

    @NonNull
    @Override
    public String toString() {
        // An invalid key shows the localized invalid text instead of throwing.
        return isValid() ? Base32.encode(rawKey) : InvalidSyncKeyString;
    }

    /**
     * Encodes at a requested 300 by 300 with a quiet margin of 3 modules, then copies each module
     * into an RGB_565 bitmap as a black or white pixel. On WriterException it logs and returns
     * null, so callers can receive null bitmaps.
     */
    private Bitmap generateQRCodeBitmap(String input) {
        Bitmap bmp = null;
        QRCodeWriter writer = new QRCodeWriter();
        try {

            Map<EncodeHintType, Integer> hintMap = new HashMap<>();
            hintMap.put(EncodeHintType.MARGIN, 3);

            BitMatrix bitMatrix = writer.encode(input, BarcodeFormat.QR_CODE, 300, 300, hintMap);

            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();

            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            // Every cell is written, white unless set, so no area is left undrawn. For a 300 by
            // 300 matrix that is 90,000 setPixel calls.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {

                    int color = Color.WHITE;

                    if (bitMatrix.get(x, y)) {
                        color = Color.BLACK;
                    }

                    bmp.setPixel(x, y, color);
                }
            }
        } catch (WriterException e) {
            Timber.tag(TAG).e(e, "Failed to generate QR code");
        }
        return bmp;
    }

    public byte[] getRawKey() {
        return rawKey;
    }

    public boolean isValid() {
        return this.rawKey != null;
    }

    @NonNull
    public String getBlobLiteralSyncKey() {
        // Wraps the hex text in x'...' after removing any dashes from BitConverter's output,
        // giving a SQL blob literal of the key.
        return String.format("x'%s'",BitConverter.toString(this.rawKey).replace("-", ""));
    }

    public Either<Error, String> generateURL(int version, @NonNull String syncResourcePath) {
        return generateURL(version, syncResourcePath, null);
    }

    public Either<Error, String> generateURL(int version, @NonNull String syncResourcePath, String authorization) {

        // Checked first, so an invalid key never triggers the file read.
        if(!this.isValid()) {
            return error(new Error("Invalid Sync Key"));
        }

        SyncKeyURLEncoder encoder = new SyncKeyURLEncoder(null);

        // the first 16 bytes of the database file are used in the encoded request
        Either<Error, ByteBuffer> readResult = CodebookApplication.getInstance().getFileSystem().readFilePartial(syncResourcePath, 0L, 16);
        if(readResult.errorExists()) {
            return error(readResult.getError());
        } else {
            // Copies exactly 16 bytes. A buffer with fewer than 16 bytes remaining would throw
            // BufferUnderflowException here.
            byte[] iv = new byte[16];
            readResult.getValue().get(iv);

            SyncKeyEncodingRequest request = new SyncKeyEncodingRequest(CodebookApplication.getInstance().getCachedPassword(), iv, this.getRawKey(), version);
            // Authorization is set only when given, so version 1 requests carry none.
            if(authorization != null) {
                request.setAuthorization(authorization);
            }
            String url = encoder.encode(request);

            return result(url);
        }
    }

    public Either<Error, Bitmap> generateQRCodeV1(@NonNull String syncResourcePath) {
        // Uses version 1 and draws the whole URL as a single bitmap.
        return result(generateQRCodeBitmap(generateURL(1, syncResourcePath).getValue()));
    }

    public Either<Error, List<Bitmap>> generateQRCodeV2(@NonNull String syncResourcePath, @NonNull String authorization) {

        Either<Error, String> urlResult = generateURL(2, syncResourcePath, authorization);
        if(urlResult.errorExists()) {
            return error(urlResult.getError());
        }
        String url = urlResult.getValue();
        List<Bitmap> qrcodes = new ArrayList<>();
        // Splits the version 2 URL on newlines and draws one QR image per segment. A URL with no
        // newline yields a single image.
        String[] segments = url.split("\n");

        for(String segment : segments) {
            qrcodes.add(generateQRCodeBitmap(segment));
        }

        return result(qrcodes);
    }

    /**
     * These generic helpers let each return site infer the value type of the Either.
     */
    private <T> Either<Error, T> error(Error error) {
        return Either.error(error);
    }

    private <T> Either<Error, T> result(T result) {
        return Either.value(result);
    }

}
