/*
 * Implements X509TrustManager over the trusted certificates taken from a KeyStore. Peer chains are
 * checked with PathValidator instances built on first use, one for client chains and one for
 * server chains, both sharing the variant and trusted set given at construction. Revocation
 * checking follows a system property read once at class load and is applied only to PKIX
 * validators. A null keystore gives an empty trust set.
 */
package com.ibm.jsse2;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.util.CertificateUtil;
import com.ibm.jsse2.util.PKIXPathValidator;
import com.ibm.jsse2.util.PathValidator;

final class TrustManagerImpl
  implements X509TrustManager
{
  /**
   * Read once when the class loads, defaulting to false; later changes to the property have no
   * effect.
   */
  private static final boolean revocationEnabled = DebugLog.getBooleanProperty(decodeString(""), false);
  private final String variant;
  /**
   * Fixed at construction, so later changes to the KeyStore are not seen.
   */
  private final Set trustedCerts;
  private static final DebugLog debugLog = DebugLog.getInstance(decodeString(""));
  
  /**
   * Volatile so a validator stored by one thread is seen fully built by the others.
   */
  private volatile PathValidator clientValidator;
  
  private volatile PathValidator serverValidator;
  
  TrustManagerImpl(String variant, KeyStore keyStore)
    throws KeyStoreException
  {
    this.variant = variant;
    if (keyStore == null) {
      this.trustedCerts = Collections.EMPTY_SET;
    } else {
      this.trustedCerts = CertificateUtil.getTrustedCertificates(keyStore);
    }
    // When debugging is enabled, prints each trusted certificate's subject, issuer, key algorithm,
    // hexadecimal serial number and validity dates.
    if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) {
      for (Iterator it = this.trustedCerts.iterator(); it.hasNext();)
      {
        System.out.println(decodeString(""));
        X509Certificate cert = (X509Certificate)it.next();
        System.out
          .println(
          new StringBuffer().append(decodeString("")).append(cert.getSubjectX500Principal()).toString());
        System.out
          .println(
          new StringBuffer().append(decodeString("")).append(cert.getIssuerX500Principal()).toString());
        System.out.println(new StringBuffer()
          .append(decodeString(""))
          .append(cert.getPublicKey().getAlgorithm()).append(decodeString(""))
          .append(cert.getSerialNumber().toString(16)).toString());
        System.out
          .println(
          new StringBuffer().append(decodeString("")).append(cert.getNotBefore()).append(decodeString(""))
          .append(cert.getNotAfter()).toString());
        System.out.println();
      }
    }
  }
  
  private void setRevocation(PathValidator validator)
  {
    // Validators of other types keep their own revocation setting.
    if ((validator instanceof PKIXPathValidator)) {
      ((PKIXPathValidator)validator).getParameters().setRevocationEnabled(revocationEnabled);
    }
  }
  
  public void checkClientTrusted(X509Certificate[] certs, String authType)
    throws CertificateException
  {
    PathValidator v = this.clientValidator;
    if (v == null) {
      synchronized (this)
      {
        if (v == null)
        {
          v = PathValidator.getInstance(this.variant, decodeString(""), this.trustedCerts);
          setRevocation(v);
          this.clientValidator = v;
        }
      }
    }
    // The client path passes only the chain, so authType is not used here.
    v.validate(certs);
  }
  
  public void checkServerTrusted(X509Certificate[] certs, String authType)
    throws CertificateException
  {
    PathValidator v = this.serverValidator;
    if (v == null) {
      synchronized (this)
      {
        if (v == null)
        {
          v = PathValidator.getInstance(this.variant, decodeString(""), this.trustedCerts);
          setRevocation(v);
          this.serverValidator = v;
        }
      }
    }
    // The server path passes authType through to the validator, with null as the second argument.
    v.validateChain(certs, null, authType);
  }
  
  public X509Certificate[] getAcceptedIssuers()
  {
    // Builds a new array on each call, ordered by the set's iteration order.
    X509Certificate[] certs = new X509Certificate[this.trustedCerts.size()];
    this.trustedCerts.toArray(certs);
    return certs;
  }
  
  // Decodes an obfuscated string literal
  private static String decodeString(String encoded)
  {
    // Same character-wise XOR cycle as the other helpers, with this class's key values.
    char[] chars = encoded.toCharArray();
    int len = chars.length;
    int i = 0;
    do
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 126;
        break;
      case 1:
        key = 107;
        break;
      case 2:
        key = 8;
        break;
      case 3:
        key = 58;
        break;
      default:
        key = 35;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    } while (i < len);
    return new String(chars);
  }
}
