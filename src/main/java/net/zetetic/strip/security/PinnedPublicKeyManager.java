/*
 * Trust manager that accepts a server only when the first certificate in its chain carries an RSA
 * public key whose modulus, written as hex, matches the pinned string given to the constructor,
 * ignoring case. Client certificates are accepted without any check, and no accepted issuers are
 * offered.
 */
package net.zetetic.strip.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.X509TrustManager;

import timber.log.Timber;

public final class PinnedPublicKeyManager implements X509TrustManager {

  private final String TAG = PinnedPublicKeyManager.class.getSimpleName();
  /**
   * Hex text of the expected modulus; it must have no leading zeros, because
   * BigInteger.toString(16) drops them from the received value.
   */
  private final String publicKeyModulus;

  public PinnedPublicKeyManager(final String publicKey) {
    publicKeyModulus = publicKey;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
    // client certificates are not checked
  }

  @Override
  public void checkServerTrusted(X509Certificate[] x509Certificates, String s)
      throws CertificateException {
    if (x509Certificates == null) {
      throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
    }

    if (x509Certificates.length <= 0) {
      throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
    }

    // The auth type only has to contain rsa in any letter case, so a name such as ECDHE_RSA
    // passes; any other type is rejected before the key is read.
    if (s == null || !s.toLowerCase().contains("rsa")) {
      throw new CertificateException("checkServerTrusted: AuthType is not RSA");
    }

    // Only the leaf certificate at index 0 is compared; the rest of the chain is not examined
    // here.
    final String modulus =
        ((RSAPublicKey) x509Certificates[0].getPublicKey()).getModulus().toString(16);

    if (!publicKeyModulus.equalsIgnoreCase(modulus)) {
      throw new CertificateException(
          String.format(
              "checkServerTrusted: Expected public key modulus:%s, "
                  + "received public key modulus:%s",
              publicKeyModulus, modulus));
    }

    Timber.tag(TAG).d("Public key matches");
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return new X509Certificate[0];
  }
}
