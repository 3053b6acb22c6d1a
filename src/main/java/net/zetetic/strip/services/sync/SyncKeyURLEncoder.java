/*
 * Turns sync key bytes into a password-protected rescue code URI and back again. Both directions
 * stretch the password with PBKDF2-HMAC-SHA512 into 64 bytes and split them into an AES key and an
 * HMAC key. The sync key is encrypted with AES-CBC without padding, and the ciphertext is
 * authenticated with HMAC-SHA512. QueryParamNames supplies the long version 1 or one-letter
 * version 2 parameter names, and when decoding, getVersionFromUri reads the version that selects
 * them. Version 2 output is two URIs, q and r, on separate lines; SyncKeyURLCombinator can merge
 * them into one URI that decode reads. The optional listener is told when encoding and decoding
 * begin and end.
 */
package net.zetetic.strip.services.sync;

import android.database.Cursor;
import android.net.Uri;

import com.google.common.base.Optional;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.sqlcipher.database.SQLiteDatabase;
import net.zetetic.strip.R;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.DefaultRandomSource;
import net.zetetic.strip.helpers.RandomGenerator;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.security.CryptoService;
import net.zetetic.strip.text.Base64URLSafe;

import timber.log.Timber;

/**
 * Service for encoding and decoding of sync key material
 */
public class SyncKeyURLEncoder implements CryptoService {

    /**
     * Optional; every call on it in this class is guarded by a null check.
     */
    private final SyncKeyEncodingListener listener;
    private final int version = 1;
    /**
     * decode rejects any URI whose version is above this value.
     */
    private final int latestSupportedVersion = 2;

    /**
     * One AES block; encode draws a random IV of this length.
     */
    private final int ivSize = 16;
    /**
     * Used by both encode and decode; changing it derives different keys, so existing rescue codes
     * would then fail the HMAC check.
     */
    private final int iterationLength = 4000000;
    /**
     * computeDerivedKey requests 64 bytes on its own, independent of this field, and the two
     * halves below index into that array, so the values must agree.
     */
    private final int derivedKeySize = 64;
    /**
     * Bytes 0 to 31 of the derived key become the AES-256 key, and bytes 32 to 63 become the HMAC
     * key.
     */
    private final int encryptionKeySize = derivedKeySize / 2;
    private final int hmacKeySize = derivedKeySize / 2;
    private final String TAG = getClass().getSimpleName();
    private final String encoding = "UTF-8";
    /**
     * With NoPadding, every input to doFinal must be a whole number of 16-byte blocks; otherwise
     * doFinal throws IllegalBlockSizeException.
     */
    private final String CipherInstanceName = "AES/CBC/NoPadding";
    /**
     * These are the counts of '=' restored on each version 2 field before base64 decoding. A
     * 16-byte IV is five 3-byte groups plus one byte, so it encodes to 22 characters plus two '='.
     */
    private final int base64PaddingSalt = 2;
    private final int base64PaddingIv = 2;
    private final int base64PaddingHmac = 2;
    /**
     * The code is 32 bytes, ten 3-byte groups plus two bytes, so it encodes to 43 characters plus
     * one '='.
     */
    private final int base64PaddingCode = 1;
    private final String base64PaddingChar = "=";

    public SyncKeyURLEncoder(SyncKeyEncodingListener listener) {
        this.listener = listener;
    }

    /**
     * Wrap an error string into an Either
     * @param error
     */
    private <T> Either<Error, T> error(String error){
        return Either.error(new Error(error));
    }

    /**
     * Generate random bytes
     * @param size Generates {@code size} number of random bytes
     * @return Random bytes
     */
    private byte[] generateRandomBytes(int size){
        // Fills the array one byte at a time from a new RandomGenerator over DefaultRandomSource;
        // encode calls this once per run, so every code gets a fresh IV.
        byte[] bytes = new byte[size];
        RandomGenerator generator = new RandomGenerator(new DefaultRandomSource());
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = generator.randomByte(127);
        }
        return bytes;
    }

    /**
     * Abstraction of accessing string resources
     * @param resourceId The resource identifier
     * @return The string for the resource identifier
     */
    private String getString(int resourceId){
        // decode's error messages come from the app's string resources through the
        // CodebookApplication instance.
        return CodebookApplication.getInstance().getString(resourceId);
    }

    /**
     * Retrieve the version from the URI given
     * @param syncKeyURI Sync key URI to retrieve version from
     * @return The version of the sync key URI
     */
    public static Optional<Integer> getVersionFromUri(String syncKeyURI) {
        Uri uri = Uri.parse(syncKeyURI);

        // -1 marks "not found"; the short v parameter is tried first, and version only as a
        // fallback. Example: ?v=abc&version=1 fails to parse v, leaves -1 and yields 1. An
        // explicit v=-1 is also treated as missing.
        int version = -1;
        String versionParamV = uri.getQueryParameter("v");
        String versionParam = uri.getQueryParameter("version");
        if (versionParamV != null) {
            try {
                version = Integer.parseInt(versionParamV);
            } catch (NumberFormatException e) {
                //nada
            }
        }
        if (version == -1) {
            if (versionParam != null) {
                try {
                    version = Integer.parseInt(versionParam);
                } catch (NumberFormatException e) {
                    // nada
                }
            }
        }
        // Absent when neither parameter parses to an integer other than -1.
        if (version == -1) return Optional.absent();

        return Optional.of(version);
    }

    /**
     * Wrap a value into an either
     * @param value Value to wrap as the either value
     */
    private <T> Either<Error, T> result(T value){
        return Either.value(value);
    }

    /**
     * {@link CryptoService}
     * @param password   The user's password.
     * @param salt       A randomly-generated nonce for the derived key.
     * @param iterations The number of iterations use during key derivation.
     * @return Byte array representation of the derived key
     */
    @Override
    public byte[] computeDerivedKey(byte[] password, byte[] salt, int iterations) {
        // Opens a throwaway in-memory SQLCipher database only to run sqlcipher_vle_pbkdf2, passing
        // the password, the salt, 'PBKDF2_HMAC_SHA512', the iteration count and 64. The connection
        // is closed in finally even if the query throws.
        SQLiteDatabase conn = null;
        byte[] key = null;

        try {
            conn = SQLiteDatabase.openOrCreateDatabase(":memory:", "", null);
            Cursor cursor = conn.rawQuery("SELECT sqlcipher_vle_pbkdf2(?, ?, 'PBKDF2_HMAC_SHA512', ?, ?);",
                    new Object[]{password, salt, iterations, 64});
            // If rawQuery returns null, the method returns null; otherwise only the first column
            // of the first row is read as the key.
            if (cursor != null) {
                cursor.moveToFirst();
                key = cursor.getBlob(0);
                cursor.close();
            }
        } finally {
            if (conn != null)
                conn.close();
        }
        return key;
    }

    /**
     * {@link CryptoService}
     * @param messageKey The key to use when generating the HMAC.
     * @param message    The message to authenticate.
     * @return Byte array of an HMAC of the {@code message} using {@code messageKey} as the key
     */
    @Override
    public byte[] computeHMAC(byte[] messageKey, byte[] message) {
        Mac hmacFunction = null;
        byte[] hmac = null;
        // Returns the 64-byte HMAC-SHA512 of message, or null after logging if the algorithm is
        // unavailable or the key is rejected.
        try {
            hmacFunction = Mac.getInstance("HmacSHA512");
            SecretKeySpec sk = new SecretKeySpec(messageKey, "HmacSHA512");
            hmacFunction.init(sk);
            hmac = hmacFunction.doFinal(message);

        } catch (NoSuchAlgorithmException e) {
            Timber.tag(TAG).e(e, "Unable to compute HMAC with HmacSHA512");
        } catch (InvalidKeyException e) {
            Timber.tag(TAG).e(e, "Invalid key material for computing HMAC");
        }
        return hmac;
    }

    /**
     * Maps a URL format version to its query parameter names: long names for 1 and one-letter
     * names for 2. Any other version leaves every name null.
     */
    private class QueryParamNames {
        public String versionParam;
        public String saltParam;
        public String ivParam;
        public String hmacParam;
        public String codeParam;
        public String authorizationParam;

        public QueryParamNames(int version) {
            switch(version) {
                case 1:
                    versionParam = "version";
                    saltParam = "salt";
                    ivParam = "iv";
                    hmacParam = "hmac";
                    codeParam = "code";
                    // decode reads refresh_token from a version 1 URI when present, but encode
                    // writes an authorization only in version 2.
                    authorizationParam = "refresh_token";
                    break;
                case 2:
                    versionParam = "v";
                    saltParam = "s";
                    ivParam = "i";
                    hmacParam = "h";
                    codeParam = "c";
                    authorizationParam = "a";
                    break;
            }
        }
    }

    /**
     * Decode a sync key URL
     * @param request Given request info for decoding the sync key URL
     * @return Either of the result or error of attempting to decrypting the given sync key URL
     */
    public Either<Error, SyncKeyDecodingResponse> decode(SyncKeyDecodingRequest request) {
        try {
            if (listener != null) {
                listener.decodingBeginning();
            }

            final Uri uri = Uri.parse(request.getSourceUri());
            final Optional<Integer> version = getVersionFromUri(request.getSourceUri());
            // Rejects a missing version or one above 2; the message appends the version found, or
            // -1 when it is absent.
            if (!version.isPresent() || version.get() > latestSupportedVersion) {
                return error(getString(R.string.sync_key_uri_invalid_version) + " " + (version.isPresent() ? version.get() : -1));
            }
            final int finalVersion = version.get();

            Timber.tag(TAG).i("Decoding Sync Key URL version %s", finalVersion);

            // The version decides which names are read: a version 1 URI must use salt, iv, hmac
            // and code, while a version 2 URI must use s, i, h and c.
            QueryParamNames paramNames = new QueryParamNames(finalVersion);

            String stringSalt = uri.getQueryParameter(paramNames.saltParam);
            String stringIv = uri.getQueryParameter(paramNames.ivParam);
            String stringHmac = uri.getQueryParameter(paramNames.hmacParam);
            String stringCode = uri.getQueryParameter(paramNames.codeParam);
            String stringAuthorization = uri.getQueryParameter(paramNames.authorizationParam);


            Either<Error, SyncKeyDecodingResponse> error = null;

            // Checks run in the order salt, IV, HMAC, code, and only the first missing one is
            // reported; authorization is optional and not checked. Example: the q line of version
            // 2 output alone lacks c, so it fails with the missing-code message.
            if (StringHelper.isNullOrEmpty(stringSalt))
                error = error(getString(R.string.sync_key_uri_parameter_missing_salt));
            else if (StringHelper.isNullOrEmpty(stringIv))
                error = error(getString(R.string.sync_key_uri_parameter_missing_iv));
            else if (StringHelper.isNullOrEmpty(stringHmac))
                error = error(getString(R.string.sync_key_uri_parameter_missing_hmac));
            else if (StringHelper.isNullOrEmpty(stringCode))
                error = error(getString(R.string.sync_key_uri_parameter_missing_code));

            if (error != null) return error;

            if (finalVersion == 2) {
                // version 2 URLs omit the trailing base64 padding, so restore it before decoding
                for (int i = 0; i < base64PaddingSalt; i++)
                    stringSalt += base64PaddingChar;
                for (int i = 0; i < base64PaddingIv; i++)
                    stringIv += base64PaddingChar;
                for (int i = 0; i < base64PaddingHmac; i++)
                    stringHmac += base64PaddingChar;
                for (int i = 0; i < base64PaddingCode; i++)
                    stringCode += base64PaddingChar;
            }

            Base64URLSafe safe = new Base64URLSafe();

            final byte[] salt = safe.decode(stringSalt);
            final byte[] iv = safe.decode(stringIv);
            final byte[] hmac = safe.decode(stringHmac);
            final byte[] code = safe.decode(stringCode);
            // Authorization is decoded only when its parameter is present and non-empty; null
            // marks it as absent further down.
            final byte[] authorizationBytes = !StringHelper.isNullOrEmpty(stringAuthorization) ? safe.decode(stringAuthorization) : null;

            // verify that the decoded code is the right size
            if (code.length != 32) {
                // 32 bytes is two AES blocks. The check runs before the slow key derivation, so a
                // wrongly sized code fails early; the message reports the expected 32 and the
                // actual length.
                error = error(String.format(getString(R.string.sync_key_uri_decryption_error), 32, code.length));
            }
            if (error != null) return error;

            // Derives the key from the salt carried in the URI and the same iteration count encode
            // used, then splits it exactly as encode does.
            byte[] derivedKey = computeDerivedKey(request.getPassword().getBytes(encoding), salt, iterationLength);
            byte[] encryptionKey = new byte[encryptionKeySize];
            byte[] hmacKey = new byte[hmacKeySize];

            System.arraycopy(derivedKey, 0, encryptionKey, 0, encryptionKeySize);
            System.arraycopy(derivedKey, encryptionKeySize, hmacKey, 0, hmacKeySize);

            // The HMAC covers the ciphertext, not the plaintext. Version 2 URIs carry only the
            // first 32 bytes, so the computed value is cut to match, while version 1 compares all
            // 64; Arrays.equals requires equal length and equal content.
            byte[] computedHmac = computeHMAC(hmacKey, code);
            if (finalVersion == 2) {
                computedHmac = Arrays.copyOf(computedHmac, 32);
            }

            // hmac check is the first line of defense in determining if we've been given a good password
            if (!Arrays.equals(computedHmac, hmac)) error = error("Password may be invalid, message verification failed");

            // Decryption with NoPadding under a wrong key still succeeds and yields garbage, so
            // this mismatch is the only sign of a wrong password.
            if (error != null) return error;

            // IvParameterSpec accepts any length, but cipher.init throws for an IV that is not 16
            // bytes, and the catch below returns that as an error.
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec aesKey = new SecretKeySpec(encryptionKey, "AES");

            Cipher cipher = Cipher.getInstance(CipherInstanceName);
            cipher.init(Cipher.DECRYPT_MODE, aesKey, ivSpec);

            // Decrypting the 32-byte code gives 32 bytes of sync key, with no padding to strip.
            byte[] decrypted = cipher.doFinal(code);
            Optional<String> authorization = Optional.absent();
            if (authorizationBytes != null) {
                // A new cipher is set up with the same key and IV used for the code, mirroring how
                // encode encrypted the authorization; the authorization's byte length must be a
                // multiple of 16.
                cipher = Cipher.getInstance(CipherInstanceName);
                cipher.init(Cipher.DECRYPT_MODE, aesKey, ivSpec);
                byte[] raw = cipher.doFinal(authorizationBytes);
                // The decrypted bytes are read as UTF-8 exactly as they are, with nothing trimmed.
                authorization = Optional.of(new String(raw, encoding));
            }
            SyncKeyDecodingResponse decodeResponse = new SyncKeyDecodingResponse(decrypted, authorization);
            if (this.listener != null) {
                // This is reached only on the success path; an early error return or an exception
                // skips decodingEnded.
                this.listener.decodingEnded();
            }

            return result(decodeResponse);
        } catch (Exception e) {
            // Any exception thrown above, such as a cipher failure, is returned as an error
            // carrying its message instead of being thrown.
            return error(e.getMessage());
        }
    }

    /**
     * Given an encoding request, encode the sync key material into a rescue code
     * @param request Encoding request to construct a sync key URL from
     * @return The generated sync key URL from the given encoding request
     */
    public String encode(SyncKeyEncodingRequest request) {
        // Stays empty after any caught failure or for an unknown version, so callers receive an
        // empty string rather than an exception in these cases.
        String encodedURI = "";
        try {
            if (listener != null) {
                this.listener.encodingBeginning();
            }

            Base64URLSafe safe = new Base64URLSafe();

            // generate random iv
            final byte[] iv = generateRandomBytes(ivSize);

            // 1 pbkdf2(password, salt, 4000000, 64 bytes)
            final byte[] derivedKey = computeDerivedKey(request.getPassword().getBytes(encoding), request.getSalt(), iterationLength);
            // Uses the same 32/32 split as decode, so both sides derive identical keys from the
            // same password and salt.
            final byte[] encryptionKey = new byte[encryptionKeySize];
            final byte[] hmacKey = new byte[hmacKeySize];

            System.arraycopy(derivedKey, 0, encryptionKey, 0, encryptionKeySize);
            System.arraycopy(derivedKey, encryptionKeySize, hmacKey, 0, hmacKeySize);

            // 2 aes-cbc-nopad-encdec(secretkey, random-iv, code)
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec aesKey = new SecretKeySpec(encryptionKey, "AES");

            Cipher cipher = Cipher.getInstance(CipherInstanceName);
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);
            // A sync key that is not a multiple of 16 bytes throws IllegalBlockSizeException,
            // which is caught below and gives an empty result; decode accepts only a 32-byte code.
            byte[] encryptedCode = cipher.doFinal(request.getSyncKey());

            // 3 hmac-sha512(hmac_key, encrypted code(from step 2))
            final byte[] hmac = computeHMAC(hmacKey, encryptedCode);

            // Fires once encryption and the HMAC are done, before the URI is assembled; a failure
            // before this point skips it.
            if (listener != null) {
                this.listener.encodingEnded();
            }

            // 4 combine into codebook URI
            switch (request.getVersion()) {
                case 1:
                    // Version 1 is a single URI built with String.format, so the base64 values are
                    // inserted as given, without URI escaping.
                    encodedURI = String.format("codebook://rescuecode?version=%s&salt=%s&iv=%s&hmac=%s&code=%s",
                            request.getVersion(),
                            safe.encode(request.getSalt()),
                            safe.encode(iv),
                            // version 1 carries the full 64 byte hmac
                            safe.encode(hmac),
                            safe.encode(encryptedCode));
                    break;
                case 2:
                    // Version 2 spreads the fields over two URIs: q carries the version, salt, IV
                    // and the first 32 bytes of the HMAC, and r carries the version, the code and,
                    // when present, the authorization.
                    QueryParamNames paramNames = new QueryParamNames(request.getVersion());
                    Uri.Builder qBuilder = new Uri.Builder()
                            .scheme("codebook")
                            .authority("q")
                            .appendQueryParameter(paramNames.versionParam, String.valueOf(request.getVersion()))
                            .appendQueryParameter(paramNames.saltParam, safe.encode(request.getSalt()))
                            .appendQueryParameter(paramNames.ivParam, safe.encode(iv))
                            .appendQueryParameter(paramNames.hmacParam,  safe.encode(Arrays.copyOf(hmac, 32)));

                    Uri.Builder rBuilder = new Uri.Builder()
                            .scheme("codebook")
                            .authority("r")
                            .appendQueryParameter(paramNames.versionParam, String.valueOf(request.getVersion()))
                            .appendQueryParameter(paramNames.codeParam, safe.encode(encryptedCode));

                    // Authorization is added only when it is non-null and non-empty. Its UTF-8
                    // bytes must be a multiple of 16, or the IllegalBlockSizeException caught
                    // below leaves the whole result empty.
                    if(request.getAuthorization() != null && request.getAuthorization().length() > 0) {
                        // 2b encrypt authorization with aes-cbc-nopad-encdec(secretkey, random-iv, authorization-token)
                        cipher = Cipher.getInstance(CipherInstanceName);
                        cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);
                        byte[] encryptedAuthorization = cipher.doFinal(request.getAuthorization().getBytes(encoding));
                        // the authorization goes into the r URL
                        rBuilder.appendQueryParameter(paramNames.authorizationParam, safe.encode(encryptedAuthorization));
                    }

                    String q = qBuilder.toString();
                    String r = rBuilder.toString();

                    encodedURI = String.format("%s\n%s", q, r);

                    break;
                // Any version other than 1 or 2 produces no URI, even though the listener has
                // already been told encoding ended.
                default:
                    break;
            }

        } catch (UnsupportedEncodingException e) {
            // Both handlers only log. encodedURI is assigned last in each branch, so a caught
            // failure always returns the empty string.
            Timber.tag(TAG).e(e, "Failed to get bytes for %s encoding", encoding);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            Timber.tag(TAG).e(e, "Failed to encrypt sync key", e);
        }

        return encodedURI;
    }

}
