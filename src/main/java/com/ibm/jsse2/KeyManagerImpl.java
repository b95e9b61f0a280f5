/*
 * Implements X509KeyManager over a copy of a KeyStore made at construction. It keeps every entry
 * that has a private key and a non-empty chain whose first certificate is X.509, in a map from
 * alias to KeyEntry. Client and server lookups both go through findAliases. That method filters
 * entries by the public-key algorithm of the chain's first certificate and, when issuers are
 * given, by whether any certificate in the chain was issued by one of them. The choose methods
 * return the first match, and chooseServerAlias caches its results per key type for queries with
 * no issuers.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

final class KeyManagerImpl
  implements X509KeyManager
{
  private static final DebugLog debugLog = DebugLog.getInstance(decodeString(""));
  private static final String[] NO_ALIASES = new String[0];
  
  /**
   * Alias to KeyEntry; filled only by the constructor, so later changes to the KeyStore are not
   * seen.
   */
  private Map keyEntries = new HashMap();
  /**
   * Key type to the aliases found for queries without issuers; it is never cleared, which matches
   * keyEntries being fixed after construction.
   */
  private Map serverAliasCache = new HashMap();
  
  KeyManagerImpl(KeyStore keyStore, char[] keyPassword)
    throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
  {
    // A null keystore gives a manager with no entries, so every lookup returns null.
    if (keyStore == null) {
      return;
    }
    for (Enumeration e = keyStore.aliases(); e.hasMoreElements();)
    {
      String alias = (String)e.nextElement();
      if (!keyStore.isKeyEntry(alias)) {
        continue;
      }
      // Every key is recovered with the same password; a key that cannot be recovered throws
      // UnrecoverableKeyException and aborts the whole constructor.
      Key key = keyStore.getKey(alias, keyPassword);
      // Secret-key entries are skipped, as are entries with no chain or a non-X.509 first
      // certificate, all without logging.
      if (!(key instanceof PrivateKey)) {
        continue;
      }
      Certificate[] certs = keyStore.getCertificateChain(alias);
      if ((certs != null) && (certs.length != 0))
      {
        if (!(certs[0] instanceof X509Certificate)) {
          continue;
        }
        // Copies into an X509Certificate[] so the cast below succeeds; only the first element was
        // type-checked, and arraycopy throws ArrayStoreException if a later element is not X.509.
        if (!(certs instanceof X509Certificate[]))
        {
          X509Certificate[] x509CertChain = new X509Certificate[certs.length];
          System.arraycopy(certs, 0, x509CertChain, 0, certs.length);
          certs = x509CertChain;
        }
        KeyEntry entry = new KeyEntry((PrivateKey)key, (X509Certificate[])certs);
        this.keyEntries.put(alias, entry);
        if ((debugLog != null) && (DebugLog.isEnabled(decodeString(""))))
        {
          System.out.println(decodeString(""));
          System.out
            .println(new StringBuffer().append(decodeString("")).append(alias).toString());
          for (int i = 0; i < certs.length; i++) {
            System.out.println(new StringBuffer().append(decodeString("")).append(i).append(decodeString("")).append(certs[i]).toString());
          }
          System.out.println(decodeString(""));
        }
      }
    }
  }
  
  public X509Certificate[] getCertificateChain(String alias)
  {
    if (alias == null) {
      return null;
    }
    KeyEntry ke = (KeyEntry)this.keyEntries.get(alias);
    if (ke == null) {
      return null;
    }
    // Returns a copy of the array so callers cannot reorder the stored chain; the certificate
    // objects themselves are shared.
    return ke.certChain.clone();
  }
  
  public PrivateKey getPrivateKey(String alias)
  {
    if (alias == null) {
      return null;
    }
    KeyEntry ke = (KeyEntry)this.keyEntries.get(alias);
    if (ke == null) {
      return null;
    }
    return ke.privateKey;
  }

  
  public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
  {
    if (keyTypes == null) {
      return null;
    }
    // Key types are tried in the given order and the first type with any match wins; for example
    // {"EC", "RSA"} with only RSA entries returns an RSA alias.
    for (int i = 0; i < keyTypes.length; i++)
    {
      String[] aliases = getClientAliases(keyTypes[i], issuers);
      if ((aliases != null) && (aliases.length > 0)) {
        return aliases[0];
      }
    }
    return null;
  }
  

  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
  {
    if (keyType == null) {
      return null;
    }
    String[] aliases;
    // Only queries without issuers are cached, because issuer lists can differ from one handshake
    // to the next.
    if ((issuers == null) || (issuers.length == 0))
    {
      aliases = (String[])this.serverAliasCache.get(keyType);
      if (aliases == null)
      {
        aliases = getServerAliases(keyType, issuers);
        if (aliases == null) {
          // Caching an empty array records a miss as well, so it is not searched again; the check
          // below turns it back into null.
          aliases = NO_ALIASES;
        }
        this.serverAliasCache.put(keyType, aliases);
      }
    }
    else
    {
      aliases = getServerAliases(keyType, issuers);
    }
    if ((aliases != null) && (aliases.length > 0)) {
      // Which alias comes first depends on HashMap iteration order over keyEntries.
      return aliases[0];
    }
    return null;
  }
  

  public String[] getClientAliases(String keyType, Principal[] issuers)
  {
    return findAliases(keyType, issuers);
  }
  
  public String[] getServerAliases(String keyType, Principal[] issuers)
  {
    return findAliases(keyType, issuers);
  }
  
  private String[] findAliases(String algorithm, Principal[] issuers)
  {
    if (algorithm == null) {
      return null;
    }
    // Null issuers are treated like an empty list, so entries match by key algorithm alone.
    if (issuers == null) {
      issuers = new X500Principal[0];
    }
    if (!(issuers instanceof X500Principal[])) {
      // Principals that cannot be converted are dropped; if all are dropped the array becomes
      // empty and the algorithm-only branch applies.
      issuers = toX500Principals(issuers);
    }
    X500Principal[] x500Issuers = (X500Principal[])issuers;
    List aliases = new ArrayList();
    for (Iterator t = this.keyEntries.entrySet().iterator(); t.hasNext();)
    {
      Map.Entry entry = (Map.Entry)t.next();
      
      String alias = (String)entry.getKey();
      KeyEntry keyEntry = (KeyEntry)entry.getValue();
      // Exact, case-sensitive comparison with the algorithm of the first certificate's public key.
      if (algorithm.equals(keyEntry.certChain[0].getPublicKey().getAlgorithm()))
      {
        if (issuers.length == 0)
        {
          aliases.add(alias);
          if ((debugLog != null) && (DebugLog.isEnabled(decodeString(""))))
          {
            System.out
              .println(
              new StringBuffer().append(decodeString("")).append(alias).toString());
          }
        }
        else
        {
          // The issuer set covers every certificate in the chain, so a match on an intermediate's
          // issuer also selects the alias.
          Set certIssuers = keyEntry.getIssuers();
          for (int i = 0; i < x500Issuers.length; i++) {
            if (certIssuers.contains(issuers[i]))
            {
              aliases.add(alias);
              if ((debugLog != null) && (DebugLog.isEnabled(decodeString(""))))
              {
                System.out
                  .println(
                  new StringBuffer().append(decodeString("")).append(alias).toString());
              }
              // Stops at the first matching issuer so each alias is added at most once.
              break;
            }
          }
        }
      }
    }
    String[] aliasesArray = (String[])aliases.toArray(NO_ALIASES);
    // An empty result is reported as null, never as an empty array.
    return aliasesArray.length == 0 ? null : aliasesArray;
  }
  
  private static X500Principal[] toX500Principals(Principal[] principals)
  {
    List x500Principals = new ArrayList(principals.length);
    for (int i = 0; i < principals.length; i++)
    {
      Principal principal = principals[i];
      if ((principal instanceof X500Principal))
      {
        x500Principals.add(principal);
      }
      else {
        try
        {
          // Re-parses the principal's name; names that X500Principal rejects are silently skipped.
          x500Principals.add(new X500Principal(principal.getName()));
        }
        catch (IllegalArgumentException e) {}
      }
    }
    return (X500Principal[])x500Principals.toArray(new X500Principal[x500Principals.size()]);
  }
  
  // Decodes an obfuscated string literal
  private static String decodeString(String encoded)
  {
    // Same character-wise XOR cycle as the other helpers in this package, with its own key values.
    char[] chars = encoded.toCharArray();
    int len = chars.length;
    int i = 0;
    do
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 61;
        break;
      case 1:
        key = 81;
        break;
      case 2:
        key = 73;
        break;
      case 3:
        key = 102;
        break;
      default:
        key = 18;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    } while (i < len);
    return new String(chars);
  }
  
  /**
   * Pairs a private key with its certificate chain and builds the chain's issuer set the first
   * time it is requested.
   */
  private static class KeyEntry
  {
    PrivateKey privateKey;
    X509Certificate[] certChain;
    private Set issuers;
    
    KeyEntry(PrivateKey privateKey, X509Certificate[] certChain)
    {
      this.privateKey = privateKey;
      this.certChain = certChain;
    }
    
    /**
     * Synchronized so that concurrent first calls build the issuer set only once.
     */
    synchronized Set getIssuers()
    {
      if (this.issuers == null)
      {
        this.issuers = new HashSet();
        for (int i = 0; i < this.certChain.length; i++) {
          this.issuers.add(this.certChain[i].getIssuerX500Principal());
        }
      }
      return this.issuers;
    }
  }
}
