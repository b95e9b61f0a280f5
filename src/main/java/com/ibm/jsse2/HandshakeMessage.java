/*
 * Defines the SSL 3.0 and TLS handshake messages. Each nested class either builds a message from
 * local state for sending or parses one from a ByteSource, and each reports its body length and
 * writes its body. writeMessage frames any of them as a type byte, a 24-bit length taken from
 * getBodyLength, and the body from writeBody, so those two must agree. Key exchange and
 * CertificateVerify messages sign or verify through HandshakeSignature over the hello randoms, key
 * parameters or handshake digests. Finished derives its verify data from the HandshakeHash digests
 * and the master secret. The print methods share one debug logger that gates detailed output.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

// also contains subclasses for individual messages

abstract class HandshakeMessage implements CipherSuiteConstants {

    /**
     * Handshake message type codes. getType returns one of them, and writeMessage emits it as the
     * first byte of every message, ahead of the 24-bit body length.
     */
    static final byte TYPE_HELLO_REQUEST = 0;
    static final byte TYPE_CLIENT_HELLO = 1;
  static final byte TYPE_SERVER_HELLO = 2;
  static final byte TYPE_CERTIFICATE = 11;
  static final byte TYPE_SERVER_KEY_EXCHANGE = 12;
  static final byte TYPE_CERTIFICATE_REQUEST = 13;
  static final byte TYPE_SERVER_HELLO_DONE = 14;
  static final byte TYPE_CERTIFICATE_VERIFY = 15;
  static final byte TYPE_CLIENT_KEY_EXCHANGE = 16;
  static final byte TYPE_FINISHED = 20;

  /**
   * Subclass contract: getBodyLength must equal exactly the number of bytes writeBody emits,
   * because writeMessage writes that length before the body and a mismatch would throw the reader
   * out of step. print writes a summary and adds field detail only when debug logging is enabled.
   */
  abstract int getType();
  abstract int getBodyLength();
  abstract void writeBody(ByteSink sink) throws IOException;
  abstract void print(PrintStream out) throws IOException;

  /**
   * Frames a message as one type byte, a three-byte body length, then the body. Example:
   * ServerHelloDone yields its type byte, three zero length bytes and no body.
   */
  public final void writeMessage(ByteSink sink) throws IOException {
    int length = getBodyLength();
    // 16777215 is 2^24 - 1, the largest length a uint24 field can carry. A longer body is rejected
    // before anything is written, so the sink never receives a partial header.
    if (length > 16777215) {
      throw new SSLException(decodeString("") + getType()
        +     decodeString("") + length);
    }
    sink.write(getType());
    sink.writeUint24(getBodyLength());
    writeBody(sink);
  }

   /**
    * Shared logger. Each print method checks that it is non-null and that its category is enabled
    * before printing field detail.
    */
   static final DebugLog debug
       = DebugLog.getInstance(decodeString(""));

  /**
   * Converts a BigInteger to big-endian magnitude bytes, dropping the leading zero sign byte that
   * toByteArray adds when the top bit is set. Example: 255 gives {0x00, 0xFF} from toByteArray and
   * {0xFF} here, while 127 stays {0x7F}. A lone {0x00} for zero is kept because the length must
   * exceed one. Readers rebuild values with new BigInteger(1, bytes), which treats them as
   * positive.
   */
  static byte[] toUnsignedBytes(BigInteger b) {
    byte[] bytes = b.toByteArray();
    if ((bytes.length > 1) && (bytes[0] == 0)) {
      int extraSignBit = 1;
      byte[] mod = new byte[bytes.length - extraSignBit];
      System.arraycopy(bytes, extraSignBit, mod, 0, mod.length);
      bytes = mod;
    }
    return bytes;
  }

  // xors each character with a five-value repeating key
  private static String decodeString(String s) {
    char[] chars = s.toCharArray();
    int length = chars.length;
    int index = 0;
    do {
      int key;
      switch (index % 5) {
      case 0:
        key = 43;
        break;
      case 1:
        key = 92;
        break;
      case 2:
        key = 114;
        break;
      case 3:
        key = 18;
        break;
      default:
        key = 101;
        break;
      }
      chars[index] = (char)(chars[index] ^ key);
      index++;
    } while (index < length);
    return new String(chars);
  }


  /**
   * Message with an empty body in both directions. The parsing constructor consumes nothing from
   * the source.
   */
  final static class HelloRequest extends HandshakeMessage {
    int getType() {
      return TYPE_HELLO_REQUEST;
    }
    HelloRequest() { }

    HelloRequest(ByteSource source) throws IOException {
    }

    int getBodyLength() {
      return 0;
    }

    void writeBody(ByteSink sink) throws IOException {
    }

    void print(PrintStream out) throws IOException {
      out.println(decodeString(""));
    }

    /**
     * This private static helper hides the outer decodeString inside this class, so calls here use
     * this class's five key values. Every nested message class repeats the pattern with its own
     * keys.
     */
    private static String decodeString(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;
      int index = 0;
      do {
        int key;
        switch (index % 5) {
        case 0:
          key = 47;
          break;
        case 1:
          key = 107;
          break;
        case 2:
          key = 4;
          break;
        case 3:
          key = 108;
          break;
        default:
          key = 72;
          break;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
      } while (index < length);
      return new String(chars);
    }
  }


  /**
   * Built either from a SecureRandom and a version for sending, or parsed field by field from a
   * source.
   */
  final static class ClientHello extends HandshakeMessage {
    int getType() {
      return TYPE_CLIENT_HELLO;
    }

    ProtocolVersion version;
    HandshakeRandom random;
    SessionId sessionId;
    CipherSuiteList cipherSuites;
    byte[] compressionMethods;

    /**
     * Single compression method code 0, offered by every outgoing ClientHello and shared across
     * instances.
     */
    private final static byte[] NULL_COMPRESSION
    = new byte[] {
    0 };

    /**
     * Leaves sessionId and cipherSuites unassigned. Callers must set both before calling
     * getBodyLength, writeBody or print, which dereference them.
     */
    ClientHello(SecureRandom generator, ProtocolVersion version) {
      this.version = version;
      random = new HandshakeRandom(generator);
      compressionMethods = NULL_COMPRESSION;
    }

    /**
     * The length is the sum of 2 version bytes, 32 random bytes, a 1-byte session id length plus
     * the id, a 2-byte cipher suite list length plus 2 bytes per suite, and a 1-byte compression
     * length plus the methods. Example: an empty id, three suites and one method give
     * 2+32+1+0+2+6+1+1 = 45.
     */
    int getBodyLength() {
      return 2 + 32 + 1 + sessionId.length() + 2 + 2 * cipherSuites.size()
     + 1 + compressionMethods.length;
    }

    ClientHello(ByteSource source) throws IOException {
      // Java evaluates arguments left to right, so the first byte read becomes the major version
      // and the second the minor.
      version = ProtocolVersion.valueOf(source.readUint8(), source.readUint8());
      random = new HandshakeRandom(source);
      sessionId = new SessionId(source.readVector8());
      cipherSuites = new CipherSuiteList(source);
      compressionMethods = source.readVector8();
    }

    /**
     * Writes fields in the same order the parsing constructor reads them, keeping the two
     * symmetric.
     */
    void writeBody(ByteSink sink) throws IOException {
      sink.writeUint8(version.major);
      sink.writeUint8(version.minor);
      random.writeTo(sink);
      sink.writeVector8(sessionId.getBytes());
      cipherSuites.writeTo(sink);
      sink.writeVector8(compressionMethods);
    }

    /**
     * Only the version is always printed; the remaining fields need an enabled debug category.
     */
    void print(PrintStream out) throws IOException {
      out.println(decodeString("") + version);
      if ((debug != null) && DebugLog.isEnabled(decodeString(""))) {
        out.print(decodeString(""));
        random.print(out);
        out.print(decodeString(""));
        out.println(sessionId);
        out.println(decodeString("") + cipherSuites);
        DebugLog.printBytes(out, decodeString(""), compressionMethods);
        out.println(decodeString(""));
      }
    }

    private static String decodeString(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;
      int index = 0;
      do {
        int key;
        switch (index % 5) {
        case 0:
          key = 119;
          break;
        case 1:
          key = 16;
          break;
        case 2:
          key = 66;
          break;
        case 3:
          key = 106;
          break;
        default:
          key = 27;
          break;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
      } while (index < length);
      return new String(chars);
    }
  }


  /**
   * Carries a single chosen cipher suite and a single compression byte, unlike the lists in
   * ClientHello. The no-argument constructor leaves every field unset for the caller to fill
   * before sending.
   */
  final static class ServerHello extends HandshakeMessage {

    int getType() {
      return TYPE_SERVER_HELLO;
    }

    ProtocolVersion version;
    HandshakeRandom random;
    SessionId sessionId;
    CipherSuite cipherSuite;
    byte compressionMethod;

    ServerHello() { }

    ServerHello(ByteSource source) throws IOException {
      version = ProtocolVersion.valueOf(source.readUint8(),
       source.readUint8());
      random = new HandshakeRandom(source);
      sessionId = new SessionId(source.readVector8());
      // The suite is identified by two bytes, high byte first.
      cipherSuite = CipherSuite.forCode(source.readUint8(), source.readUint8());
      compressionMethod = (byte)source.readUint8();
    }

    /**
     * 2 version + 32 random + 1 id length + id + 2 suite + 1 compression. Example: a 32-byte
     * session id gives 70.
     */
    int getBodyLength() {
      return 2 + 32 + 1 + sessionId.length() + 2 + 1;
    }

    void writeBody(ByteSink sink) throws IOException {
      sink.writeUint8(version.major);
      sink.writeUint8(version.minor);
      random.writeTo(sink);
      sink.writeVector8(sessionId.getBytes());
      // Splits the 16-bit suite code into high and low bytes, the reverse of forCode in the
      // parser. For code 0x1234 this writes 0x12, then 0x34.
      sink.writeUint8(cipherSuite.code >> 8);
      sink.writeUint8(cipherSuite.code & 0xFF);
      sink.writeUint8(compressionMethod);
    }

    void print(PrintStream out) throws IOException {
      out.println(decodeString("") + version);
      if ((debug != null) && DebugLog.isEnabled(decodeString(""))) {
        out.print(decodeString(""));
        random.print(out);
        out.print(decodeString(""));
        out.println(sessionId);
        out.println(decodeString("")
         + cipherSuite);
        out.println(decodeString("")
         + compressionMethod);
        out.println(decodeString(""));
      }
    }

    private static String decodeString(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;
      int index = 0;
      do {
        int key;
        switch (index % 5) {
        case 0:
          key = 48;
          break;
        case 1:
          key = 16;
          break;
        case 2:
          key = 56;
          break;
        case 3:
          key = 118;
          break;
        default:
          key = 99;
          break;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
      } while (index < length);
      return new String(chars);
    }
  }


  /**
   * Holds the certificate chain as parsed or as given. On the wire it is a uint24 total length
   * followed by uint24-prefixed encodings.
   */
  final static class Certificate2 extends HandshakeMessage {

    int getType() {
      return TYPE_CERTIFICATE;
    }

    private X509Certificate[] certificates;

    Certificate2(X509Certificate[] certificates) {
      this.certificates = certificates;
    }

    Certificate2(ByteSource source)
    throws IOException {
      // totalLength counts down by 3 plus each certificate's length, and the loop stops once it
      // reaches zero or below.
      int totalLength = source.readUint24();
      Vector<Certificate> certVector = new Vector<Certificate>(3);
      while (totalLength > 0) {
        int len = source.readUint24();
        byte[] encodedCert = new byte[len];
        int offset = 0;
        totalLength -= 3 + len;
        // read may return fewer bytes than requested, so reading continues until the certificate
        // is complete. A negative count means the source ended mid-certificate.
        while (offset != len) {
          int rlen = source.read(encodedCert, offset, len - offset);
          if (rlen < 0) {
            throw new SSLProtocolException(decodeString(""));
          }
          offset += rlen;
        }
        // A factory is obtained for each certificate. A parse failure is rethrown as
        // SSLProtocolException with the original exception as its cause.
        try {
          CertificateFactory cf
           = CertificateFactory.getInstance(decodeString(""));
          certVector.addElement(cf.generateCertificate(
           new ByteArrayInputStream(encodedCert)));
        } catch (CertificateException e) {
          throw (SSLProtocolException)new SSLProtocolException(e.getMessage())
           .initCause(e);
        }
      }
      // Copies the parsed certificates into an array in arrival order. The cast expects the
      // factory to have produced X509Certificate objects.
      certificates
       = new X509Certificate[certVector.size()];
      for (int i = 0; i < certificates.length; ++i) {
        certificates[i] = (X509Certificate)certVector.elementAt(i);
      }
    }

    /**
     * 3 bytes for the outer length, plus 3 and the encoded size for each certificate. Example:
     * certificates of 500 and 700 bytes give 3 + 503 + 703 = 1209.
     */
    int getBodyLength() {
      int count = 3;
      try {
        for (int i = certificates.length - 1; i >= 0; --i) {
          count += 3 + certificates[i].getEncoded().length;
        }
      } catch (CertificateException e) { }
      return count;
    }

    void writeBody(ByteSink sink) throws IOException {
      try {
        // Subtracts the outer 3-byte header so the written total covers only the entries; for the
        // example above that is 1206. Certificates are written in array order.
        int certificatesLength = getBodyLength() - 3;
        sink.writeUint24(certificatesLength);
        for (int i = 0; i < certificates.length; i++) {
          byte[] encoded = certificates[i].getEncoded();
          sink.writeVector24(encoded);
        }
      } catch (CertificateException e) {
        throw (SSLProtocolException)new SSLProtocolException(e.getMessage())
         .initCause(e);
      }
    }

    void print(PrintStream out) throws IOException {
      out.println(decodeString(""));
      if ((debug != null)
       && DebugLog.isEnabled(decodeString(""))) {
        for (int i = 0; i < certificates.length; i++) {
          out.println(decodeString("") + i
           + decodeString("") + certificates[i]);
        }
        out.println(decodeString(""));
      }
    }

    /**
     * Returns the internal array itself, so changes made by the caller are visible in this
     * message.
     */
    public X509Certificate[] getCertificates() {
      return certificates;
    }

    private static String decodeString(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;
      int index = 0;
      do {
        int key;
        switch (index % 5) {
        case 0:
          key = 8;
          break;
        case 1:
          key = 42;
          break;
        case 2:
          key = 59;
          break;
        case 3:
          key = 101;
          break;
        default:
          key = 57;
          break;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
      } while (index < length);
      return new String(chars);
    }
  }


  /**
   * Lists the client certificate types and authority names the sender will accept.
   */
  final static class CertificateRequest extends HandshakeMessage {

    int getType() {
      return TYPE_CERTIFICATE_REQUEST;
    }

    /**
     * Certificate type codes carried in the types vector. print maps each to a label and prints
     * unknown codes numerically.
     */
    final static int RSA_SIGN = 0x01;
    final static int DSS_SIGN = 0x02;
    final static int RSA_FIXED_DH = 0x03;
      final static int DSS_FIXED_DH = 0x04;
    final static int RSA_EPHEMERAL_DH = 0x05;
    final static int DSS_EPHEMERAL_DH = 0x06;

    private final static byte[] RSA_AND_DSS_TYPES
     = { RSA_SIGN, DSS_SIGN };

    private final static byte[] DSS_TYPES
     = { DSS_SIGN };

      private final static byte[] RSA_TYPES
       = { RSA_SIGN };

    byte[] certificateTypes;
    DistinguishedName[] authorities;

    /**
     * Each trusted certificate contributes its subject name as an authority. The type list depends
     * on the key exchange: plain or export RSA accepts both RSA and DSS signing certificates, DHE
     * with RSA accepts RSA only, and any other exchange accepts DSS only.
     */
    CertificateRequest(X509Certificate[] trustedCerts,
     CipherSuite.KeyExchange keyExchange)
    throws IOException {
      authorities = new DistinguishedName[trustedCerts.length];
      for (int i = 0; i < trustedCerts.length; i++) {

        X500Principal name = trustedCerts[i].getSubjectX500Principal();
        authorities[i] = new DistinguishedName(name);
      }
      if ((keyExchange == K_RSA) || (keyExchange == K_RSA_EXPORT)) {
          certificateTypes = RSA_AND_DSS_TYPES;
        } else if (keyExchange == K_DHE_RSA) {
          certificateTypes = RSA_TYPES;
        } else {
          certificateTypes = DSS_TYPES;
        }
    }

    CertificateRequest(ByteSource source) throws IOException {
      certificateTypes = source.readVector8();

      // authLen is the byte count of the authority list; each name consumes its 2-byte length
      // prefix plus its encoding.
      int authLen = source.readUint16();
      ArrayList<DistinguishedName> v = new ArrayList<DistinguishedName>();
      // A name needs its 2-byte length and at least one byte, so fewer than 3 remaining bytes
      // cannot start another. Example: authLen 100 with two 48-byte names ends at exactly 0. A
      // leftover of 1 or 2, or an overrun below 0, fails the check that follows.
      while (authLen >= 3) {
        DistinguishedName dn = new DistinguishedName(source);
        v.add(dn);
        authLen -= dn.getEncodedLength();
      }
      if (authLen != 0) {
        throw new SSLProtocolException(decodeString(""));
      }
      authorities = v.toArray(new DistinguishedName[v.size()]);
    }

    /**
     * Converts each stored encoding to an X500Principal, so a malformed name surfaces here rather
     * than during parsing.
     */
    X500Principal[] getAuthorities() throws IOException {
      X500Principal[] principals = new X500Principal[authorities.length];
      for (int i = 0; i < authorities.length; i++) {
        principals[i] = authorities[i].toPrincipal();
      }
      return principals;
    }

    /**
     * 1-byte type count + types + 2-byte list length + (2 + encoding) per name. Example: two types
     * and one 40-byte name give 1+2+2+42 = 47.
     */
    int getBodyLength() {
      int len = 1 + certificateTypes.length + 2;
      for (int i = 0; i < authorities.length; i++) {
        len += authorities[i].getEncodedLength();
      }
      return len;
    }

    /**
     * The list length is summed first because it precedes the names on the wire. It equals
     * getBodyLength minus the type vector and the 2-byte field itself.
     */
    void writeBody(ByteSink sink) throws IOException {

      int authLen = 0;
      for (int i = 0; i < authorities.length; i++) {
        authLen += authorities[i].getEncodedLength();
      }
      sink.writeVector8(certificateTypes);
      sink.writeUint16(authLen);
      for (int i = 0; i < authorities.length; i++) {
        authorities[i].writeTo(sink);
      }
    }

    void print(PrintStream out) throws IOException {
      out.println(decodeString(""));
      if ((debug != null)
       && DebugLog.isEnabled(decodeString(""))) {
          out.print(decodeString(""));
        for (int i = 0; i < certificateTypes.length; i++) {
          switch (certificateTypes[i]) {
          case RSA_SIGN:
            out.print(decodeString(""));
            break;
          case DSS_SIGN:
            out.print(decodeString(""));
            break;
          case RSA_FIXED_DH:
            out.print(decodeString(""));
            break;
          case DSS_FIXED_DH:
            out.print(decodeString(""));
            break;
          case RSA_EPHEMERAL_DH:
            out.print(decodeString(""));
            break;
          case DSS_EPHEMERAL_DH:
            out.print(decodeString(""));
            break;
          default:
            out.print(decodeString("") + certificateTypes[i]);
          }
          // Prints a separator between entries but not after the last one.
          if (i != certificateTypes.length - 1) {
            out.print(decodeString(""));
          }
        }
        out.println();
        out.println(decodeString(""));
        for (int i = 0; i < authorities.length; i++) {
          authorities[i].print(out);
        }
      }
    }

    private static String decodeString(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;
      int index = 0;
      do {
        int key;
        switch (index % 5) {
        case 0:
          key = 32;
          break;
        case 1:
          key = 92;
          break;
        case 2:
          key = 97;
          break;
        case 3:
          key = 92;
          break;
        default:
          key = 32;
          break;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
      } while (index < length);
      return new String(chars);
    }
  }


  /**
   * Keeps a distinguished name as its encoded bytes, read and written with a 2-byte length prefix;
   * getEncodedLength counts those 2 bytes as well.
   */
  final static class DistinguishedName {
    byte[] encoded;

    DistinguishedName(ByteSource source) throws IOException {
      encoded = source.readVector16();
    }

    DistinguishedName(X500Principal name) {
      encoded = name.getEncoded();
    }

    /**
     * Turns the IllegalArgumentException that X500Principal throws on a bad encoding into an
     * SSLProtocolException, keeping the original as its cause.
     */
    X500Principal toPrincipal() throws IOException {
      try {
        return new X500Principal(encoded);
      } catch (IllegalArgumentException e) {
            throw (SSLProtocolException)new SSLProtocolException(e.getMessage())
             .initCause(e);
          }
    }

    int getEncodedLength() {
      return 2 + encoded.length;
    }

    void writeTo(ByteSink sink) throws IOException {
      sink.writeVector16(encoded);
    }

    void print(PrintStream out) throws IOException {

      X500Principal name = new X500Principal(encoded);
      out.println("" + name.toString() + "");
    }
  }


  /**
   * Marker message with an empty body; both constructors and writeBody do nothing.
   */
  final static class ServerHelloDone extends HandshakeMessage {

    int getType() {
      return TYPE_SERVER_HELLO_DONE;
    }

    ServerHelloDone() { }

    ServerHelloDone(ByteSource source) {
          // empty
    }

    int getBodyLength() {
      return 0;
    }

    void writeBody(ByteSink sink) throws IOException {
          // empty
    }

    void print(PrintStream out) throws IOException {
      out.println(decodeString(""));
    }

    private static String decodeString(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;
      int index = 0;
      do {
        int key;
        switch (index % 5) {
        case 0:
          key = 61;
          break;
        case 1:
          key = 104;
          break;
        case 2:
          key = 36;
          break;
        case 3:
          key = 9;
          break;
        default:
          key = 74;
          break;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
      } while (index < length);
      return new String(chars);
    }
  }


  /**
   * Fixes the message type for both key exchange variants, which differ only in body layout.
   */
  static abstract class ServerKeyExchange extends HandshakeMessage {
    int getType() {
      return TYPE_SERVER_KEY_EXCHANGE;
    }
  }


  /**
   * Carries an RSA modulus and exponent signed together with both hello randoms. The signing
   * constructor computes the signature at once. The parsing constructor only prepares a verifier,
   * and the check happens later in verifySignature.
   */
  final static class ServerRSAKeyExchange extends ServerKeyExchange {
    private byte[] modulus;
    private byte[] exponent;
    private byte[] signature;
    private HandshakeSignature signer;

    /**
     * Feeds the signer the client random, the server random, then the modulus and exponent, each
     * preceded by a 2-byte big-endian length, which are the same bytes writeBody emits for them.
     * Example: a 256-byte modulus is prefixed by 0x01 0x00. Signing and verifying both pass
     * through here, so the two sides hash identical input.
     */
    private void hashParams(byte[] clientRandom, byte[] serverRandom)
    throws SignatureException {
      signer.update(clientRandom);
      signer.update(serverRandom);
      int modulusLen = modulus.length;
      signer.updateByte((byte)(modulusLen >> 8));
      signer.updateByte((byte)(modulusLen & 0xff));
      signer.update(modulus);
      int exponentLen = exponent.length;
      signer.updateByte((byte)(exponentLen >> 8));
      signer.updateByte((byte)(exponentLen & 0xff));
      signer.update(exponent);
      }

    ServerRSAKeyExchange(PublicKey publicKey, PrivateKey privateKey,
     HandshakeRandom client, HandshakeRandom server, SecureRandom generator)
    throws GeneralSecurityException {
      RSAPublicKey rsaKey = (RSAPublicKey)publicKey;
      modulus = toUnsignedBytes(rsaKey.getModulus());
      exponent = toUnsignedBytes(rsaKey.getPublicExponent());
      // The signature algorithm is chosen from the private key's algorithm name, compared without
      // regard to case.
      if (privateKey.getAlgorithm().equalsIgnoreCase(decodeString(""))) {
        signer = new HandshakeSignature(privateKey, decodeString(""));
      } else {
        signer = new HandshakeSignature(privateKey, decodeString(""));
      }
      // Order: initialize for signing with the generator, feed the parameters, then sign.
      signer.initSignWithRandom(privateKey, generator);
      hashParams(client.randomBytes, server.randomBytes);
      signature = signer.sign();
    }

    /**
     * The verifier kind is chosen from the peer key's type, DSA or otherwise. The three vectors
     * are read in write order, and the signature is kept for verifySignature.
     */
    ServerRSAKeyExchange(ByteSource source, PublicKey publicKey, int messageLength)
    throws IOException, NoSuchAlgorithmException {
      if (publicKey instanceof DSAPublicKey) {
        signer = new HandshakeSignature(decodeString(""));
      } else {
        signer = new HandshakeSignature(decodeString(""));
      }
      modulus = source.readVector16();
      exponent = source.readVector16();
      signature = source.readVector16();
    }

    /**
     * Rebuilds the RSA public key from the received bytes, reading both as positive, using the
     * provider from FipsSupport. Any failure is wrapped in an unchecked RuntimeException.
     */
    PublicKey getPublicKey() {
      try {
        KeyFactory keyFactory
          = KeyFactory.getInstance(decodeString(""),
            FipsSupport.getProvider());
        return keyFactory.generatePublic(new RSAPublicKeySpec(
          new BigInteger(1, modulus),
          new BigInteger(1, exponent)
          ));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Reinitializes the stored signer for verification, re-hashes the same randoms and parameters,
     * and reports whether the stored signature matches.
     */
    boolean verifySignature(PublicKey publicKey, HandshakeRandom client,
     HandshakeRandom server)
    throws GeneralSecurityException {
      signer.initVerify(publicKey);
      hashParams(client.randomBytes, server.randomBytes);
      return signer.verify(signature);
    }

    /**
     * Three 2-byte length prefixes plus the modulus, exponent and signature bytes. Example: 256, 3
     * and 256 bytes give 6 + 515 = 521.
     */
    int getBodyLength() {
      return 2 + modulus.length + 2 + exponent.length
       + 2 + signature.length;
    }

    void writeBody(ByteSink sink) throws IOException {
      sink.writeVector16(modulus);
      sink.writeVector16(exponent);
      sink.writeVector16(signature);
    }

    /**
     * Prints only the modulus and exponent; the signature is not shown.
     */
    void print(PrintStream out) throws IOException {
      out.println(decodeString(""));
      if ((debug != null)
       && DebugLog.isEnabled(decodeString(""))) {
        DebugLog.printBytes(out, decodeString(""), modulus);
        DebugLog.printBytes(out, decodeString(""), exponent);
      }
    }

    private static String decodeString(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;
      int index = 0;
      do {
        int key;
        switch (index % 5) {
        case 0:
          key = 3;
          break;
        case 1:
          key = 8;
          break;
        case 2:
          key = 106;
          break;
        case 3:
          key = 31;
          break;
        default:
          key = 66;
          break;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
      } while (index < length);
      return new String(chars);
    }
  }


  /**
   * Carries the Diffie-Hellman prime, generator and server public value, with a signature unless
   * anonymous. A null signature field marks the anonymous form and leaves it out of both the
   * length and the output.
   */
  final static class ServerDHKeyExchange extends ServerKeyExchange {

    private byte[] dhP;
    private byte[] dhG;
    private byte[] dhYs;
    private byte[] signature;
    private boolean exportable;

    /**
     * Each getter builds a new positive BigInteger from the stored bytes on every call.
     */
    public BigInteger getP() {
      return new BigInteger(1, dhP);
    }

    public BigInteger getG() {
      return new BigInteger(1, dhG);
    }

    public BigInteger getYs() {
      return new BigInteger(1, dhYs);
    }

    public boolean isExportable() {
      return exportable;
    }

    /**
     * Same layout as the RSA variant: both randoms, then p, g and Ys, each with a 2-byte
     * big-endian length prefix. This matches writeBody's vector16 encoding, so the peer hashes
     * exactly the bytes it received.
     */
    private void hashParams(HandshakeSignature signer,
     byte[] clientRandom, byte[] serverRandom)

    throws SignatureException {

      signer.update(clientRandom);
      signer.update(serverRandom);
      int plen = dhP.length;
      signer.updateByte((byte)(plen >> 8));
      signer.updateByte((byte)(plen & 0xff));
      signer.update(dhP);
      int glen = dhG.length;
      signer.updateByte((byte)(glen >> 8));
      signer.updateByte((byte)(glen & 0xff));
      signer.update(dhG);
      int yslen = dhYs.length;
      signer.updateByte((byte)(yslen >> 8));
      signer.updateByte((byte)(yslen & 0xff));
      signer.update(dhYs);
    }

    /**
     * Anonymous form: parameters only, no signature.
     */
    ServerDHKeyExchange(DhKeyAgreement agreement) {
      setParams(agreement);
          signature = null; // indicate anonymous
    }

    /**
     * Signed form. The parameters are taken from the agreement first because hashParams reads
     * them. The signer is chosen by the private key's algorithm name, compared without regard to
     * case.
     */
    ServerDHKeyExchange(DhKeyAgreement agreement,
     PrivateKey privateKey, byte[] clientRandom, byte[] serverRandom,
     SecureRandom rng)
    throws GeneralSecurityException {
      setParams(agreement);
      HandshakeSignature signer;
      if (privateKey.getAlgorithm().equalsIgnoreCase(decodeString("")))
      {
        signer = new HandshakeSignature(privateKey, decodeString(""));
      } else {
        signer = new HandshakeSignature(privateKey, decodeString(""));
      }
      signer.initSignWithRandom(privateKey, rng);
      hashParams(signer, clientRandom, serverRandom);
      signature = signer.sign();
    }

    /**
     * Stores the prime, base and public value as unsigned big-endian bytes, with any sign byte
     * stripped.
     */
    private void setParams(DhKeyAgreement agreement) {
      dhP = toUnsignedBytes(agreement.getPrime());
      dhG = toUnsignedBytes(agreement.getBase());
      dhYs = toUnsignedBytes(agreement.getPublicValue());
    }

    /**
     * Parses the anonymous form; the export flag is stored for isExportable.
     */
    ServerDHKeyExchange(ByteSource source, boolean export)
    throws IOException {
      dhP = source.readVector16();
      dhG = source.readVector16();
      dhYs = source.readVector16();
          signature = null; // indicate anonymous
            this.exportable = export;
    }

    /**
     * Parses and verifies in one step. The signature is read after the three parameters, and the
     * verifier is chosen by key type. A key that is neither DSA nor RSA, or a signature that does
     * not match, raises SSLKeyException, so any object this constructor returns has passed
     * verification.
     */
    ServerDHKeyExchange(ByteSource source,
     PublicKey publicKey, byte[] clientRandom, byte[] serverRandom,
     int messageLength, boolean export)
    throws IOException, GeneralSecurityException {

      dhP = source.readVector16();
      dhG = source.readVector16();
      dhYs = source.readVector16();
          this.exportable = export;
      byte[] signature = source.readVector16();

      HandshakeSignature sig;

      if (publicKey instanceof DSAPublicKey) {
        sig = new HandshakeSignature(decodeString(""));
      } else if (publicKey instanceof RSAPublicKey) {
        sig = new HandshakeSignature(decodeString(""));
      } else {
      throw new SSLKeyException(decodeString(""));
      }
      sig.initVerify(publicKey);
      hashParams(sig, clientRandom, serverRandom);
      if (sig.verify(signature) == false) {
        throw new SSLKeyException(decodeString(""));
      }
    }

    /**
     * Example: a 128-byte p, 1-byte g and 128-byte Ys take 2+128+2+1+2+128 = 263 bytes; a 128-byte
     * signature adds 130, for 393.
     */
    int getBodyLength() {
      int len = 2 + dhP.length + 2 + dhG.length
           + 2 + dhYs.length;
      if (signature != null) {
        len += 2 + signature.length;
      }
      return len;
    }

    void writeBody(ByteSink sink) throws IOException {
      sink.writeVector16(dhP);
      sink.writeVector16(dhG);
      sink.writeVector16(dhYs);
      if (signature != null) {
        sink.writeVector16(signature);
      }
    }

    void print(PrintStream out) throws IOException {
      out.println(decodeString(""));
      if ((debug != null) && DebugLog.isEnabled(decodeString("")))
      {
        DebugLog.printBytes(out, decodeString(""), dhP);
        DebugLog.printBytes(out, decodeString(""), dhG);
        DebugLog.printBytes(out, decodeString(""), dhYs);
        if (signature == null) {
          out.println(decodeString(""));
        } else {
          out.println(decodeString(""));
        }
      }

    }

    private static String decodeString(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;
      int index = 0;
      do {
        int key;
        switch (index % 5) {
        case 0:
          key = 35;
          break;
        case 1:
          key = 17;
          break;
        case 2:
          key = 13;
          break;
        case 3:
          key = 110;
          break;
        default:
          key = 107;
          break;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
      } while (index < length);
      return new String(chars);
    }
  }


  /**
   * Signature over the handshake digests, made with the sender's private key and checked with its
   * public key.
   */
  final static class CertificateVerify extends HandshakeMessage {

    int getType() {
      return TYPE_CERTIFICATE_VERIFY;
    }

    private byte[] signature;

    /**
     * Picks a signer by key algorithm and version, initializes it, feeds the digests, then signs.
     * verify goes through the same feedSignature path, so both sides process identical input.
     */
    CertificateVerify(ProtocolVersion protocolVersion,
     HandshakeHash hash, PrivateKey privateKey, byte[] masterSecret,
     SecureRandom sr)
    throws GeneralSecurityException {

      String algorithm = privateKey.getAlgorithm();
      HandshakeSignature ds
       = getSigner(protocolVersion, algorithm, privateKey);
      ds.initSignWithRandom(privateKey, sr);
      feedSignature(ds, protocolVersion, hash, algorithm, masterSecret);
      signature = ds.sign();
    }

    CertificateVerify(ByteSource source) throws IOException {
      signature = source.readVector16();
    }

    /**
     * Verification counterpart of the signing constructor, taking its digests from the
     * HandshakeHash.
     */
    boolean verify(ProtocolVersion protocolVersion, HandshakeHash hash,
     PublicKey publicKey, byte[] masterSecret)
    throws GeneralSecurityException {

      String algorithm = publicKey.getAlgorithm();
      HandshakeSignature ds = getVerifier(protocolVersion, algorithm);
      ds.initVerify(publicKey);
      feedSignature(ds, protocolVersion, hash, algorithm, masterSecret);
      return ds.verify(signature);
    }

    /**
     * Same as the other verify, but works on MD5 and SHA-1 digest objects passed in directly.
     */
    boolean verify(ProtocolVersion protocolVersion, MessageDigest md5,
     MessageDigest sha, PublicKey publicKey, byte[] masterSecret)
    throws GeneralSecurityException {

      String algorithm = publicKey.getAlgorithm();
      HandshakeSignature ds = getVerifier(protocolVersion, algorithm);
      ds.initVerify(publicKey);
      feedSignature(ds, protocolVersion, md5, sha, algorithm, masterSecret);
      return ds.verify(signature);
    }

    /**
     * Two algorithm names are recognized, matched exactly. For the second, the signature kind
     * depends on whether the version is at least TLS 1.0. Any other name raises SignatureException
     * naming the algorithm. getSigner makes the same choice for signing.
     */
    private static HandshakeSignature getVerifier(
     ProtocolVersion protocolVersion, String algorithm)
    throws GeneralSecurityException {
      if (algorithm.equals(decodeString(""))) {
        return new HandshakeSignature(decodeString(""));
      } else if (algorithm.equals(decodeString(""))) {
        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
          return new HandshakeSignature(decodeString(""));
        } else {
          return new HandshakeSignature(decodeString(""));
        }
      } else {
        throw new SignatureException(decodeString("") + algorithm);
      }
    }

    private static HandshakeSignature getSigner(
     ProtocolVersion protocolVersion, String algorithm,
     PrivateKey privateKey)

    throws GeneralSecurityException {

      if (algorithm.equals(decodeString(""))) {
        return new HandshakeSignature(privateKey, decodeString(""));
      } else if (algorithm.equals(decodeString(""))) {
        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
          return new HandshakeSignature(privateKey, decodeString(""));
        } else {
          return new HandshakeSignature(privateKey, decodeString(""));
        }
      } else {
        throw new SignatureException(decodeString("") + algorithm);
      }
    }

    /**
     * For the first recognized algorithm, both digests go to the signer, first completed with the
     * SSL 3.0 master-secret construction when the version is below TLS 1.0. For other algorithms,
     * TLS feeds only the finished SHA-1 digest. SSL 3.0 computes the inner SHA-1 over the master
     * secret and pad1, then feeds the master secret, pad2 and that inner value to the signer to
     * hash itself.
     */
    private static void feedSignature(HandshakeSignature ds,
     ProtocolVersion protocolVersion, HandshakeHash hash, String algorithm,

     byte[] masterSecret)
     throws SignatureException {
      MessageDigest md5 = hash.getMd5Digest();
      MessageDigest sha = hash.getSha1Digest();
      boolean tls
       = protocolVersion.value >= ProtocolVersion.TLS10.value;
      if (algorithm.equals(decodeString(""))) {
        if (tls == false) {
          updateSsl3Digest(md5, Ssl3Padding.MD5_PAD1, Ssl3Padding.MD5_PAD2, masterSecret);
          updateSsl3Digest(sha, Ssl3Padding.SHA_PAD1, Ssl3Padding.SHA_PAD2, masterSecret);
        }
        ds.setDigests(md5, sha);
      } else {
        if (tls) {
              // digest completes the SHA-1 hash and, per the MessageDigest contract, resets the
              // object.
              ds.update(sha.digest());
            } else {
              sha.update(masterSecret);
              sha.update(Ssl3Padding.SHA_PAD1);
              byte[] inner = sha.digest();
              ds.update(masterSecret);
              ds.update(Ssl3Padding.SHA_PAD2);
              ds.update(inner);
        }
      }
    }

    /**
     * Overload with the same logic as the HandshakeHash version, applied to the digests passed in.
     */
    private static void feedSignature(HandshakeSignature ds,
     ProtocolVersion protocolVersion,
    MessageDigest md5, MessageDigest sha,
     String algorithm, byte[] masterSecret)
    throws SignatureException {

      boolean tls
       = protocolVersion.value >= ProtocolVersion.TLS10.value;
      if (algorithm.equals(decodeString(""))) {
        if (tls == false) {
          updateSsl3Digest(md5, Ssl3Padding.MD5_PAD1, Ssl3Padding.MD5_PAD2, masterSecret);
          updateSsl3Digest(sha, Ssl3Padding.SHA_PAD1, Ssl3Padding.SHA_PAD2, masterSecret);
        }
        ds.setDigests(md5, sha);
      } else {
        if (tls) {
              ds.update(sha.digest());
            } else {
              sha.update(masterSecret);
              sha.update(Ssl3Padding.SHA_PAD1);
              byte[] inner = sha.digest();
              ds.update(masterSecret);
              ds.update(Ssl3Padding.SHA_PAD2);
              ds.update(inner);
        }
      }
    }

    /**
     * Applies the SSL 3.0 pad construction to a digest already holding the handshake messages. It
     * finishes the hash of (messages, master, pad1) as inner, which also resets md, then loads
     * master, pad2 and inner. The caller's later digest call yields the outer hash. Finished
     * reuses this method.
     */
    static void updateSsl3Digest(MessageDigest md, byte[] pad1,
     byte[] pad2, byte[] masterSecret) {
      md.update(masterSecret);
      md.update(pad1);
      byte[] inner = md.digest();
      md.update(masterSecret);
      md.update(pad2);
      md.update(inner);
    }

    /**
     * 2-byte length prefix plus the signature bytes.
     */
    int getBodyLength() {
      return 2 + signature.length;
    }

    void writeBody(ByteSink sink) throws IOException {
      sink.writeVector16(signature);
    }

    void print(PrintStream out) throws IOException {
      out.println(decodeString(""));
    }

    private static String decodeString(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;
      int index = 0;
      do {
        int key;
        switch (index % 5) {
        case 0:
          key = 5;
          break;
        case 1:
          key = 9;
          break;
        case 2:
          key = 75;
          break;
        case 3:
          key = 87;
          break;
        default:
          key = 126;
          break;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
      } while (index < length);
      return new String(chars);
    }
  }


  /**
   * Verify data over the whole handshake: computed by the sender from the running hash and master
   * secret, then recomputed and compared by the receiver.
   */
  final static class Finished extends HandshakeMessage {

    int getType() {
      return TYPE_FINISHED;
    }

    /**
     * Identify whose Finished is being computed; any other value makes computeVerifyData throw.
     */
    final static int CLIENT = 1;

    final static int SERVER = 2;

    private final static byte[] clientPad
     = new byte[] { };

    private final static byte[] serverPad
     = new byte[] { };

    private byte[] verifyData;

    Finished(ProtocolVersion protocolVersion, HandshakeHash handshakeHash,
     int sender, byte[] masterSecret) {
      verifyData = computeVerifyData(protocolVersion, handshakeHash, sender,
       masterSecret);
    }

    /**
     * The length is implied by the version rather than sent: 12 bytes from the PRF for TLS 1.0 and
     * later, or 36 for SSL 3.0 (16 bytes of MD5 followed by 20 of SHA-1).
     */
    Finished(ProtocolVersion protocolVersion, ByteSource source)
    throws IOException {
      int verifyDataLength
       = (protocolVersion.value >= ProtocolVersion.TLS10.value) ? 12 : 36;
      verifyData = new byte[verifyDataLength];
      source.read(verifyData);
    }

    /**
     * Recomputes the expected data for the named sender and compares. Arrays.equals also requires
     * equal lengths, so data parsed for a different version fails.
     */
    boolean verify(ProtocolVersion protocolVersion, HandshakeHash handshakeHash,
     int sender, byte[] masterSecret) {

      byte[] myVerifyData = computeVerifyData(protocolVersion, handshakeHash,
       sender,
      masterSecret);
      return Arrays.equals(myVerifyData, verifyData);
    }

    private static byte[] computeVerifyData(ProtocolVersion protocolVersion,
     HandshakeHash handshakeHash,
     int sender, byte[] masterSecret) {
      byte[] pad;
      byte[] label;
      // The pad and PRF label depend on which side sent the message.
      if (sender == CLIENT) {
        pad = clientPad;
        label = PrfConstants.CLIENT_FINISHED_LABEL;
      } else if (sender == SERVER) {
        pad = serverPad;
        label = PrfConstants.SERVER_FINISHED_LABEL;
      } else {
        throw new RuntimeException(decodeString("") + sender);
      }
      MessageDigest md5 = handshakeHash.getMd5Digest();
      MessageDigest sha = handshakeHash.getSha1Digest();
      // TLS: both digests are finished and passed, with the master secret and label, to the PRF,
      // which fills 12 bytes.
      if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
        byte[] md5Hash = md5.digest();
        byte[] shaHash = sha.digest();
        byte[] verifyData = new byte[12];
        PrfConstants.computePrf(md5, sha, masterSecret, label, md5Hash, shaHash, verifyData);
        return verifyData;
      } else {
          // SSL 3.0: each digest gets the sender pad and the master-secret construction. MD5 then
          // fills bytes 0-15 and SHA-1 fills bytes 16-35 of the 36-byte result.
          updateDigest(md5, pad, Ssl3Padding.MD5_PAD1, Ssl3Padding.MD5_PAD2, masterSecret);
        updateDigest(sha, pad, Ssl3Padding.SHA_PAD1, Ssl3Padding.SHA_PAD2, masterSecret);
        byte[] verifyData = new byte[36];
        try {
          md5.digest(verifyData, 0, 16);
          sha.digest(verifyData, 16, 20);
        } catch (DigestException e) {

          throw new RuntimeException(decodeString(""), e);
        }
        return verifyData;
      }
    }

    /**
     * Feeds the sender pad before running the shared SSL 3.0 construction from CertificateVerify.
     */
    private static void updateDigest(MessageDigest digest, byte[] pad, byte[] pad1,
     byte[] pad2, byte[] masterSecret) {
      digest.update(pad);
      CertificateVerify.updateSsl3Digest(digest, pad1, pad2, masterSecret);
    }

    /**
     * No length prefix: the body is just the verify data, since the parser infers its length from
     * the version.
     */
    int getBodyLength() {
      return verifyData.length;
    }

    void writeBody(ByteSink sink) throws IOException {
      sink.write(verifyData);
    }

    void print(PrintStream out) throws IOException {
      out.println(decodeString(""));
      if ((debug != null)
       && DebugLog.isEnabled(decodeString(""))) {
        DebugLog.printBytes(out, decodeString(""),
         verifyData);
        out.println(decodeString(""));
      }
    }

    private static String decodeString(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;
      int index = 0;
      do {
        int key;
        switch (index % 5) {
        case 0:
          key = 42;
          break;
        case 1:
          key = 117;
          break;
        case 2:
          key = 116;
          break;
        case 3:
          key = 75;
          break;
        default:
          key = 44;
          break;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
      } while (index < length);
      return new String(chars);
    }
  }

}
