/*
 * Keeps one AES-GCM key in the Android keystore under SECRET_KEY_NAME and hands out ciphers
 * initialized with it, for a biometric prompt to unlock. Preparing an encryption cipher creates
 * the key if it is absent and saves the fresh IV to settings. Preparing a decryption cipher reads
 * that IV back, so a ciphertext decrypts only with the IV of the encryption that produced it.
 * After authentication, encrypt stores the Base64 ciphertext under CIPHERTEXT_KEY_NAME, and
 * decrypt turns Base64 ciphertext back into text. A permanently invalidated key is deleted and the
 * exception is rethrown; other failures are logged and give null.
 */
package net.zetetic.strip.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import net.zetetic.strip.repositories.LocalSettingsRepository;

import timber.log.Timber;

public class BiometricCryptoManager {

    private final LocalSettingsRepository localSettingsRepository;

    private final String ANDROID_KEYSTORE = "AndroidKeyStore";
    public static final String CIPHERTEXT_KEY_NAME = "MASTER_PASS";
    public static final String SECRET_KEY_NAME = "codebook_master_key";
    /**
     * The settings key for the IV is derived from the ciphertext name, so the two entries stay
     * paired.
     */
    private final String IV_KEY_NAME = CIPHERTEXT_KEY_NAME + "_IV";

    private Cipher getCipher() {
        try {
            // AES in GCM mode with no padding, matching the block mode and padding the key is
            // generated with; GCM needs no padding.
            return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_GCM + "/"
                    + KeyProperties.ENCRYPTION_PADDING_NONE);
        }catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }
    };

    /**
     * Returns the existing key for keyName or generates one. On any keystore failure it logs and
     * returns null, which makes the caller's cipher.init throw and yield a null cipher.
     */
    private SecretKey getOrCreateSecretKey(String keyName) {
        try{
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null); // Keystore must be loaded before it can be accessed
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);

            if(key == null){
                // if you reach here, then a new SecretKey must be generated for that keyName
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec
                    .Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);

                // Because user authentication is required, every use of the key needs a fresh
                // authentication, which is why ciphers go through a BiometricPrompt CryptoObject.
                keyGenerator.init(builder.build());
                key = keyGenerator.generateKey();
            }

            return key;
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to get or create secret key");
        }

        return null;
    }

    public BiometricCryptoManager() {
        this(new LocalSettingsRepository());
    }

    public BiometricCryptoManager(LocalSettingsRepository localSettingsRepository){
        this.localSettingsRepository = localSettingsRepository;
    }

    private final String TAG = getClass().getSimpleName();

    public String decrypt(String ciphertext, Cipher cipher){
        String result = null;
        try {
            // Returns null when the Base64 is malformed or the GCM tag check fails, for example
            // with the wrong IV or an unauthenticated cipher; a null ciphertext also yields null.
            byte[] encryptedBytes = Base64.decode(ciphertext.getBytes(Charset.forName("UTF-8")),Base64.DEFAULT);
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            result = new String(decryptedBytes, Charset.forName("UTF-8"));
        } catch(Exception e){
            Timber.tag(TAG).e(e, "Failed to decrypt ciphertext");
        }
        return result;
    }

    public void encrypt(String plaintext, Cipher cipher){
        try {
            // Encrypt the text
            byte[] plaintextBytes = plaintext.getBytes(Charset.forName("UTF-8"));
            // doFinal works only with a cipher unlocked by a successful prompt; on any failure the
            // error is logged and nothing is stored.
            byte[] encryptedBytes = cipher.doFinal(plaintextBytes);
            String encryptedText = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
            localSettingsRepository.setEncryptedData(encryptedText, CIPHERTEXT_KEY_NAME);
        } catch(Exception e){
            Timber.tag(TAG).e(e, "Failed to encrypt plaintext");
        }
    }

    public Cipher getInitializedCipherForDecryption() throws KeyPermanentlyInvalidatedException {
        return getInitializedCipherForDecryption(SECRET_KEY_NAME);
    }

    public Cipher getInitializedCipherForEncryption() throws KeyPermanentlyInvalidatedException{
        return getInitializedCipherForEncryption(SECRET_KEY_NAME);
    }

    public Cipher getInitializedCipherForDecryption(String keyName) throws KeyPermanentlyInvalidatedException {
        Cipher cipher = null;
        try {
            cipher = getCipher();
            SecretKey secretKey = getOrCreateSecretKey(keyName);
            // Decryption needs the IV saved by the last encryption init, with a 128-bit tag
            // length. Any failure here, including no usable IV or key, is logged and gives null.
            byte[] iv = Base64.decode(localSettingsRepository.getIv(IV_KEY_NAME).getBytes(), Base64.DEFAULT);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
        } catch (KeyPermanentlyInvalidatedException keyError){
            removeKeyFromKeyStore(keyName);
            throw keyError; // alert the user by rethrowing exception
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to initialize cipher for decryption");
            cipher = null;
        }
        return cipher;
    }

    public Cipher getInitializedCipherForEncryption(String keyName) throws KeyPermanentlyInvalidatedException{
        Cipher cipher = null;
        try {
            cipher = getCipher();
            SecretKey secretKey = getOrCreateSecretKey(keyName);
            // Initializing without parameters lets the provider pick a random IV, which is read
            // back and written to settings. This replaces any earlier IV, even if this cipher is
            // never used.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            GCMParameterSpec spec = cipher.getParameters().getParameterSpec(GCMParameterSpec.class);
            byte[] ivBytes = spec.getIV(); // iv value can be known only after the Cipher is initialized
            localSettingsRepository.setIv(ivBytes, IV_KEY_NAME);
        } catch (KeyPermanentlyInvalidatedException keyError){
            removeKeyFromKeyStore(keyName);
            throw keyError; // alert the user by rethrowing exception
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to initialize cipher for encryption");
            cipher = null;
        }
        return cipher;
    }

    /**
     * Keystore errors are logged at info level and not rethrown.
     */
    public void removeKeyFromKeyStore(String keyName) {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null); // Keystore must be loaded before it can be accessed
            keyStore.deleteEntry(keyName);
        } catch (Exception e) {
            Timber.tag(TAG).i(e, "Failed to remove key from keystore");
        }
    }
}
