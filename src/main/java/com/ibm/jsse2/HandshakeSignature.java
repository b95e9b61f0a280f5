/*
 * Wraps a java.security.Signature for handshake signing and verification, with an optional mode
 * that sends the data into two message digests instead of into the signature. In that mode every
 * update goes to both digests. sign and verify then write the 16-byte first digest and the 20-byte
 * second digest into one 36-byte block, pass the block to the signature, and finish. The
 * digestsReset flag records whether the digests are empty, so the init calls reset them only after
 * data has been fed. Call an init method before updating and finish with sign or verify.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

final class HandshakeSignature
{
  private Signature signature;
  private MessageDigest firstDigest;
  private MessageDigest secondDigest;
  
  /**
   * Set only by the constructors; when true, updates bypass the signature and reach it only as the
   * combined digest block.
   */
  boolean useDigests = false;
  /**
   * True while the digests hold no data since their last reset or digest, so resetDigests can skip
   * redundant resets.
   */
  private boolean digestsReset;
  
  HandshakeSignature(String algorithm) throws NoSuchAlgorithmException
  { 
    signature = CryptoProviderFactory.createSignature(algorithm);
    // Digest mode is turned on only when the requested algorithm name equals a fixed decoded name;
    // the signature is still created from that same name.
    if (algorithm.equals(decodeString(""))) 
    {
      this.useDigests = true;
      this.firstDigest = CryptoProviderFactory.createMd5Digest();
      this.secondDigest = CryptoProviderFactory.createSha1Digest();
      this.digestsReset = true;
    }
    return;
  }
  
  HandshakeSignature(PrivateKey key, String algorithm) throws NoSuchAlgorithmException
  { 
    this.signature = CryptoProviderFactory.getSignature(key, algorithm);
    // This constructor decides digest mode from the key's own algorithm, compared
    // case-insensitively, not from the requested signature algorithm.
    if (key.getAlgorithm().equalsIgnoreCase(decodeString(""))) 
    {
      this.useDigests = true;
      this.firstDigest = CryptoProviderFactory.createMd5Digest();
      this.secondDigest = CryptoProviderFactory.createSha1Digest();
      this.digestsReset = true;
    }
    return;
  }
  
  /**
   * Leaves useDigests and digestsReset unchanged, so the new digests take part only if digest mode
   * was set at construction, and a later initSign resets them only if data was fed since the last
   * digest.
   */
  void setDigests(MessageDigest firstDigest, MessageDigest secondDigest)
  {
    this.firstDigest = firstDigest;
    this.secondDigest = secondDigest;
  }
  
  private void resetDigests()
  {
    if (!this.digestsReset)
    {
      this.firstDigest.reset();
      this.secondDigest.reset();
      this.digestsReset = true;
    }
    return;
  }
  
  void initVerify(PublicKey key)
    throws InvalidKeyException
  {
    // Unlike initSign, the digests are not reset here.
    this.signature.initVerify(key);
  }
  
  void initSign(PrivateKey key)
    throws InvalidKeyException
  {
    if (this.useDigests) 
    {
      resetDigests();
    }
    this.signature.initSign(key);
  }
  
  void initSignWithRandom(PrivateKey key, SecureRandom random)
    throws InvalidKeyException
  {
    if (this.useDigests) 
    {
      resetDigests();
    }
    this.signature.initSign(key, random);
  }
  
  void updateByte(byte update)
    throws SignatureException
  {
    if (this.useDigests) 
    {
      // Clearing the flag before feeding marks the digests as holding data, so the next initSign
      // resets them.
      this.digestsReset = false;
      this.firstDigest.update(update);
      this.secondDigest.update(update);
    } 
    else 
    {
      this.signature.update(update);
    }
    return;
  }
  
  void update(byte[] data)
    throws SignatureException
  {
    // A null array throws NullPointerException at data.length.
    update(data, 0, data.length);
  }
  
  void update(byte[] data, int offset, int len)
    throws SignatureException
  {
    if (this.useDigests) {
      this.digestsReset = false;
      this.firstDigest.update(data, offset, len);
      this.secondDigest.update(data, offset, len);
    } else {
      this.signature.update(data, offset, len);
    }
  }
  
  // Writes the first digest (16 bytes) followed by the second digest (20 bytes)
  private byte[] digestCombined()
    throws DigestException
  {
    // Returns null outside digest mode; sign and verify call this only when useDigests is true.
    if (this.useDigests)
    {
      byte[] block = new byte[36];
      // Each digest call finishes its hash and resets that digest; a length shorter than the
      // digest output throws DigestException. Bytes 0 to 15 take the first digest and bytes 16 to
      // 35 the second.
      this.firstDigest.digest(block, 0, 16);
      this.secondDigest.digest(block, 16, 20);
      // The digest calls already reset both digests, so no explicit reset is needed before marking
      // them clean.
      this.digestsReset = true;
      return block;
    }
    return null;
  }
  
  byte[] sign()
    throws SignatureException
  {
    if (this.useDigests) {
      try
      {
        this.signature.update(digestCombined());
      }
      catch (GeneralSecurityException e)
      {
        // Wraps digest failures so callers only have to handle SignatureException.
        throw ((SignatureException)new SignatureException().initCause(e));
      }
    }
    return this.signature.sign();
  }
  
  boolean verify(byte[] signatureValue)
    throws SignatureException
  {
    if (this.useDigests) {
      try
      {
        this.signature.update(digestCombined());
      }
      catch (GeneralSecurityException e)
      {
        throw ((SignatureException)new SignatureException().initCause(e));
      }
    }
    return this.signature.verify(signatureValue, 0, signatureValue.length);
  }
  
  boolean verify(byte[] data, int offset, int length)
    throws SignatureException
  {
    // Never adds the digest block, even in digest mode, so only data given to the signature
    // directly is checked; offset and length select the signature bytes within data.
    return this.signature.verify(data, offset, length);
  }
  
  // Decodes an obfuscated string literal
  private static String decodeString(String encoded)
  {
    // XORs each character with a key taken from a fixed cycle by its index modulo 5; applying it
    // twice gives back the input.
    char[] chars = encoded.toCharArray();
    int len = chars.length;
    int i = 0;
    do
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 106;
        break;
      case 1:
        key = 88;
        break;
      case 2:
        key = 38;
        break;
      case 3:
        key = 63;
        break;
      default:
        key = 37;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    } while (i < len);
    return new String(chars);
  }
}
