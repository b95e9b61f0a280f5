/*
 * Runs the side-independent half of an SSL/TLS handshake that client and server subclasses extend.
 * Incoming records are buffered, split into handshake messages and passed one by one to the
 * subclass's processHandshakeMessage, while outgoing messages go through a ByteSink that shares
 * one HandshakeHash with the input side. Once the randoms and cipher suite are known,
 * setPreMasterSecret turns the pre-master secret into a master secret and a key block, whose parts
 * the create*Cipher and create*Mac methods consume once each. Delegated work such as key
 * derivation is queued in pendingTasks and polled through getPendingTask and checkPendingTask.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.LinkedHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * Subclasses supply the first message, per-message handling and alert handling, and read or change
 * the package-visible fields directly.
 */
abstract class HandshakeEngineBase implements CipherSuiteConstants {
    static final DebugLog debugHelper = DebugLog.getInstance(decodeString(""));
    CipherSuite cipherSuite;
    CipherSuiteList cipherFilter;
    boolean resumingSession;
    RecordLayer recordLayer;
    ProtocolSpec protocolSpec;
    HandshakeHash handshakeHash;
    SessionState enabledProtocols;
    CipherSuite.KeyExchange keyExchange;
    ConnectionContext connection;
    /**
     * The SHA-1 and MD5 digests are reused by every derivation step, which relies on
     * MessageDigest.digest() resetting the digest after each call, so one derivation must not
     * interleave with another.
     */
    private MessageDigest sha1Digest;
    private MessageDigest md5Digest;
    ProtocolVersion protocolVersion;
    /**
     * -1 means no handshake message has been sent yet, and otherwise it holds the type of the last
     * message. startHandshake and isHandshakeStarted depend on that sentinel.
     */
    int handshakeState;
    /**
     * Checked against 20 by isFinished only when tasks are delegated. It starts at -1 so a fresh
     * engine never counts as finished.
     */
    int pendingType = -1;
    HandshakeRandom serverRandom;
    HandshakeRandom clientRandom;
    /**
     * The six key and IV arrays are filled by deriveKeyBlock and cleared by the create* method
     * that uses them, so each holds a value only between those two calls.
     */
    private byte[] clientWriteKey;
    private byte[] serverWriteKey;
    private byte[] clientIv;
    private byte[] serverIv;
    private byte[] clientMacKey;
    private byte[] serverMacKey;
    ByteSource inputBuffer;
    ByteSink outputStream;
    final boolean isClient;
    boolean delegateTasks;
    /**
     * Insertion-ordered map from task name to PendingTask. Because of that order, getPendingTask
     * returns the oldest task that has not yet run.
     */
    LinkedHashMap pendingTasks = new LinkedHashMap();
    boolean enableSessionCreation;
    /**
     * Set by processRecords when the buffer ends partway through a message, and cleared at the
     * start of its next call.
     */
    private boolean incomplete;

    HandshakeEngineBase(ConnectionContext connection, ProtocolSpec protocolSpec, SessionState enabledProtocols, boolean shouldRecord, boolean isClient) {
        this.protocolSpec = protocolSpec;
        this.connection = connection;
        this.isClient = isClient;
        this.enableSessionCreation = true;
        // The hash must exist before setEnabledProtocols runs, because the ByteSink and ByteSource
        // built there receive it.
        this.handshakeHash = new HandshakeHash(shouldRecord);
        // Must come before setProtocolVersion, which writes through outputStream.record and would
        // find outputStream still null otherwise.
        this.setEnabledProtocols(enabledProtocols);
        this.setProtocolVersion(CipherSuiteConstants.DEFAULT_VERSION);
        // Restores the field to the highest enabled version after setProtocolVersion set it to
        // DEFAULT_VERSION. The connection and the write record keep DEFAULT_VERSION until a
        // subclass negotiates a version.
        this.protocolVersion = enabledProtocols.maxVersion;
        this.md5Digest = CryptoProviderFactory.createMd5Digest();
        this.sha1Digest = CryptoProviderFactory.createSha1Digest();
        // Gives the connection's output record the same hash so that outgoing records are hashed
        // as well.
        connection.getRecordOutput().record.setHandshakeHash(this.handshakeHash);
        this.handshakeState = -1;
    }

    /**
     * Keeps the field, the connection and the write record on one version. It requires
     * outputStream to be set already.
     */
    void setProtocolVersion(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
        this.connection.setProtocolVersion(protocolVersion);
        this.outputStream.record.setWriteVersion(protocolVersion);
    }

    /**
     * Rebuilds both message buffers, so any bytes still buffered in the old ones are discarded.
     * The new buffers are tied to the current handshakeHash.
     */
    void setEnabledProtocols(SessionState enabledProtocols) {
        this.enabledProtocols = enabledProtocols;
        this.protocolVersion = enabledProtocols.maxVersion;
        ProtocolVersion helloVersion = enabledProtocols.recordVersion;
        // The sink gets both the maximum version and the record version used for hello messages.
        this.outputStream = new ByteSink(this.protocolVersion, helloVersion, this.handshakeHash, this.connection);
        this.inputBuffer = new ByteSource(this.handshakeHash);
        this.connection.getRecordOutput().record.setHelloVersion(helloVersion);
    }

    void setCipherSuite(CipherSuite cipherSuite) {
        this.cipherSuite = cipherSuite;
        this.keyExchange = cipherSuite.keyExchange;
    }

    /**
     * A suite must pass both the configured filter and its own usability check. cipherFilter must
     * be set before this is called.
     */
    boolean isUsable(CipherSuite cipherSuite) {
        return this.cipherFilter.contains(cipherSuite) && cipherSuite.isUsable();
    }

    /**
     * Adds a per-version check, so a suite usable in general may still be rejected for one
     * protocol version.
     */
    boolean isUsableFor(CipherSuite cipherSuite, ProtocolVersion protocolVersion) {
        return this.isUsable(cipherSuite) && cipherSuite.isAllowedFor(protocolVersion);
    }

    void setEnableSessionCreation(boolean enableSessionCreation) {
        this.enableSessionCreation = enableSessionCreation;
    }

    /**
     * The peer's write key and IV decrypt incoming data: the server's on a client and the client's
     * on a server. The used arrays are then nulled, so a second call needs another deriveKeyBlock
     * first.
     */
    CipherEngine2 createReadCipher() throws NoSuchAlgorithmException {
        CipherSuite.BulkCipher cipher = this.cipherSuite.bulkCipher;
        CipherEngine2 cipherEngine2 = this.isClient ? cipher.createCipher(this.protocolVersion, this.serverWriteKey, this.serverIv, false) : cipher.createCipher(this.protocolVersion, this.clientWriteKey, this.clientIv, false);
        if (this.isClient) {
            this.serverWriteKey = null;
            this.serverIv = null;
        } else {
            this.clientWriteKey = null;
            this.clientIv = null;
        }
        return cipherEngine2;
    }

    /**
     * Mirror of createReadCipher. It encrypts with this side's own write key and IV, then drops
     * them.
     */
    CipherEngine2 createWriteCipher() throws NoSuchAlgorithmException {
        CipherSuite.BulkCipher cipher = this.cipherSuite.bulkCipher;
        CipherEngine2 cipherEngine2 = this.isClient ? cipher.createCipher(this.protocolVersion, this.clientWriteKey, this.clientIv, true) : cipher.createCipher(this.protocolVersion, this.serverWriteKey, this.serverIv, true);
        if (this.isClient) {
            this.clientWriteKey = null;
            this.clientIv = null;
        } else {
            this.serverWriteKey = null;
            this.serverIv = null;
        }
        return cipherEngine2;
    }

    /**
     * Builds the MAC engine that checks incoming records from the peer's MAC key, then nulls that
     * key as the cipher methods do.
     */
    CipherEngine createReadMac() throws NoSuchAlgorithmException {
        CipherSuite.KeyAgreement2 ka2 = this.cipherSuite.macHash;
        CipherEngine cipherEngine = this.isClient ? ka2.createEngine(this.protocolVersion, this.serverMacKey) : ka2.createEngine(this.protocolVersion, this.clientMacKey);
        if (this.isClient) {
            this.serverMacKey = null;
        } else {
            this.clientMacKey = null;
        }
        return cipherEngine;
    }

    /**
     * Builds the MAC engine for outgoing records from this side's own MAC key and then discards
     * that key.
     */
    CipherEngine createWriteMac() throws NoSuchAlgorithmException {
        CipherSuite.KeyAgreement2 ka2 = this.cipherSuite.macHash;
        CipherEngine cipherEngine = this.isClient ? ka2.createEngine(this.protocolVersion, this.clientMacKey) : ka2.createEngine(this.protocolVersion, this.serverMacKey);
        if (this.isClient) {
            this.clientMacKey = null;
        } else {
            this.serverMacKey = null;
        }
        return cipherEngine;
    }

    /**
     * With delegated tasks, reaching state 20 is not enough and pendingType must also be 20.
     * Otherwise the last message type alone decides.
     */
    boolean isFinished() {
        if (this.delegateTasks) {
            return this.handshakeState == 20 && this.pendingType == 20;
        }
        return this.handshakeState == 20;
    }

    RecordLayer getRecordLayer() {
        return this.recordLayer;
    }

    /**
     * Appends the record and drains every complete handshake message it can, so one record may
     * hold several messages, or only part of one.
     */
    void processRecords(SSLInputRecord inputRecord) throws IOException {
        this.incomplete = false;
        this.inputBuffer.append(inputRecord);
        while (this.inputBuffer.available() > 0) {
            // 4-byte header: 1 byte type, 3 bytes length
            this.inputBuffer.mark(4);
            // The length is a 24-bit big-endian value, so one message can be up to 16 MiB.
            byte messageType = (byte)this.inputBuffer.readUint8();
            int messageLength = this.inputBuffer.readUint24();
            // A partial message rewinds to its header and stays buffered. The next record
            // completes it and the header is read again.
            if (this.inputBuffer.available() < messageLength) {
                this.inputBuffer.reset();
                this.incomplete = true;
                return;
            }
            // A hello request is processed with the buffer rewound to its header, then its header
            // and body are skipped explicitly rather than through messageDone.
            if (messageType == HandshakeMessage.TYPE_HELLO_REQUEST) {
                this.inputBuffer.reset();
                this.processHandshakeMessage(messageType, messageLength);
                this.inputBuffer.ignore(4 + messageLength);
            } else {
                // Marks the body so processHandshakeMessage reads from its start, after which
                // messageDone closes that message.
                this.inputBuffer.mark(messageLength);
                this.processHandshakeMessage(messageType, messageLength);
                this.inputBuffer.messageDone();
            }
        }
    }

    boolean isHandshakeStarted() {
        return this.handshakeState >= 0;
    }

    /**
     * Sends the subclass's first message only once, since any state of 0 or above means the
     * handshake has already begun.
     */
    void startHandshake() throws IOException {
        if (this.handshakeState >= 0) {
            return;
        }
        HandshakeMessage handshakeMessage = this.createHandshakeMessage();
        if (debugHelper != null && DebugLog.isEnabled(decodeString(""))) {
            handshakeMessage.print(System.out);
        }
        handshakeMessage.writeMessage(this.outputStream);
        this.outputStream.flush();
        // The sent message's type becomes the state, which also makes isHandshakeStarted return
        // true from now on.
        this.handshakeState = handshakeMessage.getType();
    }

    abstract HandshakeMessage createHandshakeMessage() throws SSLException;

    abstract void processHandshakeMessage(byte type, int length) throws IOException;

    abstract void processWarningAlert(byte type) throws SSLProtocolException, IOException;

    /**
     * Buffered handshake bytes are flushed before the change-cipher record so they still go out
     * under the old write cipher. The lock keeps the record, the cipher switch and Finished
     * together.
     */
    void sendChangeCipher(HandshakeMessage.Finished finished) throws IOException {
        this.outputStream.flush();
        synchronized (this.connection.getLock()) {
            // Content type 20 with the single byte 1 forms a TLS change_cipher_spec record.
            SSLOutputRecord outputRecord = new SSLOutputRecord((byte)20);
            outputRecord.setWriteVersion(this.protocolVersion);
            outputRecord.write(1);
            this.connection.sendRecord(outputRecord);
            // Switching the write cipher here means the Finished message written below is the
            // first message protected by the new keys.
            this.connection.installWriteCipher();
            boolean debugEnabled = debugHelper != null && DebugLog.isEnabled(decodeString(""));
            if (debugEnabled) {
                finished.print(System.out);
            }
            finished.writeMessage(this.outputStream);
            this.outputStream.flush();
        }
    }

    /**
     * Needs cipherSuite, clientRandom, serverRandom and recordLayer set first. The master secret
     * goes to the record layer, and the key block is then derived from it.
     */
    void setPreMasterSecret(byte[] preMasterSecret) {
        byte[] masterSecret = this.computeMasterSecret(preMasterSecret);
        this.recordLayer.setMasterSecret(masterSecret);
        this.deriveKeyBlock(masterSecret);
    }

    /**
     * The result is always 48 bytes, from either three 16-byte MD5 outputs or the PRF. When debug
     * logging is on, the pre-master secret is hex-dumped to standard output and encoder
     * IOExceptions are ignored.
     */
    private byte[] computeMasterSecret(byte[] preMasterSecret) {
        byte[] secret = new byte[48];
        if (debugHelper != null && DebugLog.isEnabled(decodeString(""))) {
            try {
                HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                System.out.println(decodeString(""));
                System.out.println(decodeString(""));
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                hexDumpEncoder.encodeBuffer(preMasterSecret, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(decodeString("")));
            }
            catch (IOException ignored) {
            }
        }
        // Older protocol versions derive the secret with nested SHA-1/MD5 digests, newer ones use the PRF
        if (this.protocolVersion.value < ProtocolVersion.TLS10.value && !this.cipherSuite.toString().equals(decodeString("")) && !this.cipherSuite.toString().equals(decodeString(""))) {
            // Each round feeds SHA-1 with a pad, the pre-master secret and both randoms, then MD5
            // with the pre-master secret and that SHA-1 output. Round 2, for example, uses pad
            // bytes 67 67 67 and fills bytes 32 to 47.
            for (int round = 0; round < 3; ++round) {
                // Round r repeats the byte 65+r exactly r+1 times: 65 once, 66 twice, 67 three
                // times.
                byte pad = (byte)(65 + round);
                for (int i = 0; i <= round; ++i) {
                    this.sha1Digest.update(pad);
                }
                this.sha1Digest.update(preMasterSecret);
                this.sha1Digest.update(this.clientRandom.randomBytes);
                this.sha1Digest.update(this.serverRandom.randomBytes);
                this.md5Digest.update(preMasterSecret);
                this.md5Digest.update(this.sha1Digest.digest());
                System.arraycopy(this.md5Digest.digest(), 0, secret, round * 16, 16);
            }
        } else {
            // Here the PRF inputs are the client random followed by the server random.
            this.computeHash(preMasterSecret, PrfConstants.MASTER_SECRET_LABEL, secret);
        }
        return secret;
    }

    /**
     * Feeds the PRF with the client random first, the order used for the master secret and the
     * export keys.
     */
    private void computeHash(byte[] secret, byte[] label, byte[] output) {
        PrfConstants.computePrf(this.md5Digest, this.sha1Digest, secret, label, this.clientRandom.randomBytes, this.serverRandom.randomBytes, output);
    }

    /**
     * Same PRF but with the server random first, the order that key expansion needs.
     */
    private void computeHashReversed(byte[] secret, byte[] label, byte[] output) {
        PrfConstants.computePrf(this.md5Digest, this.sha1Digest, secret, label, this.serverRandom.randomBytes, this.clientRandom.randomBytes, output);
    }

    /**
     * Cuts the key block into the client MAC key, server MAC key, client key, server key, client
     * IV and server IV, in that order. Exportable suites take no IVs from the block and expand
     * their keys afterwards.
     */
    void deriveKeyBlock(byte[] masterSecret) {
        int macSize = this.cipherSuite.macHash.macSize;
        boolean exportable = this.cipherSuite.exportable;
        CipherSuite.BulkCipher bulkCipher = this.cipherSuite.bulkCipher;
        int keySize = bulkCipher.keySize;
        int ivLength = bulkCipher.ivSize;
        // For example, a 20-byte MAC, a 16-byte key and a 16-byte IV give (20+16+16)*2 = 104
        // bytes. An exportable suite with the same sizes would need only (20+16)*2 = 72.
        int keyBlockLength = (macSize + keySize + (exportable ? 0 : ivLength)) * 2;
        byte[] keyBlockBuf = new byte[keyBlockLength];
        int offset = 0;
        if (this.protocolVersion.value < ProtocolVersion.TLS10.value && !this.cipherSuite.toString().equals(decodeString("")) && !this.cipherSuite.toString().equals(decodeString(""))) {
            // Each 16-byte step uses pad byte 65+pos/16 repeated pos/16+1 times and puts the
            // server random before the client random.
            for (int pos = 0; pos < keyBlockLength; pos += 16) {
                byte pad = (byte)(65 + pos / 16);
                for (int i = 0; i <= pos / 16; ++i) {
                    this.sha1Digest.update(pad);
                }
                this.sha1Digest.update(masterSecret);
                this.sha1Digest.update(this.serverRandom.randomBytes);
                this.sha1Digest.update(this.clientRandom.randomBytes);
                this.md5Digest.update(masterSecret);
                this.md5Digest.update(this.sha1Digest.digest());
                // Only the last step is truncated. For 104 bytes, steps run at 0, 16, …, 96, and
                // the one at 96 copies min(112,104)-96 = 8 bytes.
                System.arraycopy(this.md5Digest.digest(), 0, keyBlockBuf, pos, Math.min(pos + 16, keyBlockLength) - pos);
            }
        } else {
            // Key expansion puts the server random first, so it goes through computeHashReversed.
            this.computeHashReversed(masterSecret, PrfConstants.KEY_EXPANSION_LABEL, keyBlockBuf);
        }
        // offset advances past each piece just copied. The server key copy leaves it at the start
        // of the server key, so the IV branch below adds keySize once more.
        this.clientMacKey = new byte[macSize];
        this.serverMacKey = new byte[macSize];
        System.arraycopy(keyBlockBuf, offset, this.clientMacKey, 0, macSize);
        offset += macSize;
        System.arraycopy(keyBlockBuf, offset, this.serverMacKey, 0, macSize);
        offset += macSize;
        this.clientWriteKey = new byte[keySize];
        this.serverWriteKey = new byte[keySize];
        System.arraycopy(keyBlockBuf, offset, this.clientWriteKey, 0, keySize);
        offset += keySize;
        System.arraycopy(keyBlockBuf, offset, this.serverWriteKey, 0, keySize);
        // A suite with no IV leaves both IV fields null, and the debug dump checks for that.
        if (ivLength != 0) {
            this.clientIv = new byte[ivLength];
            this.serverIv = new byte[ivLength];
            // Exportable suites only allocate the IV arrays here. The export branch below fills
            // them.
            if (!exportable) {
                offset += keySize;
                System.arraycopy(keyBlockBuf, offset, this.clientIv, 0, ivLength);
                offset += ivLength;
                System.arraycopy(keyBlockBuf, offset, this.serverIv, 0, ivLength);
            }
        } else {
            this.clientIv = null;
            this.serverIv = null;
        }
        // Exportable suites expand the write keys and compute the IVs separately
        if (exportable) {
            // In the older branch each export key is a truncated MD5 output, so expandedKeySize
            // can be at most 16.
            int exportKeyLength = bulkCipher.expandedKeySize;
            if (this.protocolVersion.value < ProtocolVersion.TLS10.value && !this.cipherSuite.toString().equals(decodeString("")) && !this.cipherSuite.toString().equals(decodeString(""))) {
                // Each final export key is MD5 over that side's short key, its own random and then
                // the other random.
                this.md5Digest.update(this.clientWriteKey);
                this.md5Digest.update(this.clientRandom.randomBytes);
                this.md5Digest.update(this.serverRandom.randomBytes);
                this.clientWriteKey = new byte[exportKeyLength];
                System.arraycopy(this.md5Digest.digest(), 0, this.clientWriteKey, 0, exportKeyLength);
                this.md5Digest.update(this.serverWriteKey);
                this.md5Digest.update(this.serverRandom.randomBytes);
                this.md5Digest.update(this.clientRandom.randomBytes);
                this.serverWriteKey = new byte[exportKeyLength];
                System.arraycopy(this.md5Digest.digest(), 0, this.serverWriteKey, 0, exportKeyLength);
                // The IVs come only from the randoms, MD5(client||server) for the client and
                // MD5(server||client) for the server, each cut to ivLength.
                if (ivLength != 0) {
                    this.md5Digest.update(this.clientRandom.randomBytes);
                    this.md5Digest.update(this.serverRandom.randomBytes);
                    System.arraycopy(this.md5Digest.digest(), 0, this.clientIv, 0, ivLength);
                    this.md5Digest.update(this.serverRandom.randomBytes);
                    this.md5Digest.update(this.clientRandom.randomBytes);
                    System.arraycopy(this.md5Digest.digest(), 0, this.serverIv, 0, ivLength);
                }
            } else {
                // In the PRF branch the short key is the PRF secret. Fresh arrays of the expanded
                // length replace the short keys.
                byte[] keyBlock2 = new byte[exportKeyLength];
                this.computeHash(this.clientWriteKey, PrfConstants.CLIENT_WRITE_KEY_LABEL, keyBlock2);
                this.clientWriteKey = keyBlock2;
                byte[] keyBlock3 = new byte[exportKeyLength];
                this.computeHash(this.serverWriteKey, PrfConstants.SERVER_WRITE_KEY_LABEL, keyBlock3);
                this.serverWriteKey = keyBlock3;
                if (ivLength != 0) {
                    // One PRF run yields 2*ivLength bytes for both IVs. The first half becomes the
                    // client IV and the second half the server IV.
                    byte[] keyBlock = new byte[2 * ivLength];
                    this.computeHash(null, PrfConstants.IV_BLOCK_LABEL, keyBlock);
                    System.arraycopy(keyBlock, 0, this.clientIv, 0, ivLength);
                    System.arraycopy(keyBlock, ivLength, this.serverIv, 0, ivLength);
                }
            }
        }
        // When debug logging is on, the randoms, master secret and every derived key and IV are
        // hex-dumped to standard output. IOExceptions from the encoder are ignored.
        if (debugHelper != null && DebugLog.isEnabled(decodeString(""))) {
            try {
                HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                System.out.println(decodeString(""));
                System.out.println(decodeString(""));
                hexDumpEncoder.encodeBuffer(this.clientRandom.randomBytes, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(decodeString("")));
                byteArrayOutputStream.reset();
                System.out.println(decodeString(""));
                hexDumpEncoder.encodeBuffer(this.serverRandom.randomBytes, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(decodeString("")));
                byteArrayOutputStream.reset();
                System.out.println(decodeString(""));
                hexDumpEncoder.encodeBuffer(masterSecret, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(decodeString("")));
                byteArrayOutputStream.reset();
                System.out.println(decodeString(""));
                hexDumpEncoder.encodeBuffer(this.clientMacKey, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(decodeString("")));
                byteArrayOutputStream.reset();
                System.out.println(decodeString(""));
                hexDumpEncoder.encodeBuffer(this.serverMacKey, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(decodeString("")));
                byteArrayOutputStream.reset();
                System.out.println(decodeString(""));
                hexDumpEncoder.encodeBuffer(this.clientWriteKey, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(decodeString("")));
                byteArrayOutputStream.reset();
                System.out.println(decodeString(""));
                hexDumpEncoder.encodeBuffer(this.serverWriteKey, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(decodeString("")));
                byteArrayOutputStream.reset();
                if (this.clientIv != null) {
                    System.out.println(decodeString(""));
                    hexDumpEncoder.encodeBuffer(this.clientIv, byteArrayOutputStream);
                    System.out.println(byteArrayOutputStream.toString(decodeString("")));
                    byteArrayOutputStream.reset();
                    System.out.println(decodeString(""));
                    hexDumpEncoder.encodeBuffer(this.serverIv, byteArrayOutputStream);
                    System.out.println(byteArrayOutputStream.toString(decodeString("")));
                    byteArrayOutputStream.reset();
                } else {
                    System.out.println(decodeString(""));
                }
            }
            catch (IOException ignored) {}
        }
    }

    /**
     * Always throws, wrapping the cause so callers see one SSLException type with the original
     * failure attached.
     */
    static void throwSslException(String message, Throwable t) throws SSLException {
        SSLException sslException = new SSLException(message);
        sslException.initCause(t);
        throw sslException;
    }

    /**
     * Returns the oldest queued task still at status 0, meaning not yet run, or null when none is
     * waiting. Tasks that have finished or failed are skipped but stay in the map.
     */
    Runnable getPendingTask() {
        if (!this.pendingTasks.isEmpty()) {
            for (PendingTask pendingTask : (Collection<PendingTask>) this.pendingTasks.values()) {
                // Status 0 is the only state that counts as runnable.
                if (pendingTask.getStatus() != 0) continue;
                return (Runnable) pendingTask;
            }
        }
        return null;
    }

    abstract ProtoSSLEngineResult.Status continueDelegatedHandshake() throws IOException;

    abstract ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException;

    boolean isIncomplete() {
        return this.incomplete;
    }

    /**
     * Returns false while the named task waits at status 0, and true when it has succeeded, has an
     * unknown status, or does not exist. Status 2 rethrows the task's exception.
     */
    boolean checkPendingTask(String name) throws IOException {
        PendingTask pendingTask = (PendingTask)this.pendingTasks.get(name);
        if (pendingTask != null) {
            switch (pendingTask.getStatus()) {
                case 0: {
                    return false;
                }
                case 1: {
                    return true;
                }
                // A failed task without a stored exception gets a new IOException that starts with
                // the task name.
                case 2: {
                    IOException exception = pendingTask.getException();
                    if (exception == null) {
                        exception = new IOException(name + decodeString(""));
                    }
                    throw exception;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Turns a state or message type into a printable label. -1 is the not-started state, and any
     * code not listed returns the empty string.
     */
    String getHandshakeTypeName(int type) {
        String name = "";
        switch (type) {
            case -1: {
                name = decodeString("");
                break;
            }
            case 2: {
                name = decodeString("");
                break;
            }
            case 3: {
                name = decodeString("");
                break;
            }
            case 11: {
                name = decodeString("");
                break;
            }
            case 12: {
                name = decodeString("");
                break;
            }
            case 14: {
                name = decodeString("");
                break;
            }
            case 15: {
                name = decodeString("");
                break;
            }
            case 16: {
                name = decodeString("");
                break;
            }
            case 18: {
                name = decodeString("");
                break;
            }
            case 19: {
                name = decodeString("");
                break;
            }
            case 20: {
                name = decodeString("");
                break;
            }
        }
        return name;
    }

    // XOR-decodes an obfuscated string literal with a five-value key cycle
    private static String decodeString(String string) {
        char[] chars = string.toCharArray();
        int length = chars.length;
        int index = 0;
        int check;
        // Strings of length 0 or 1 go straight to the XOR step, while longer ones first check the
        // bound. Either way each character is XORed exactly once with one of five key values
        // chosen by its index modulo 5.
        if (length <= 1) {
            check = 0;
        } else {
            check = 1;
        }
        while (true) {
            if (check != 0) {
                if (index >= length) {
                    return new String(chars);
                }
                check = 0;
                continue;
            }
            char[] target = chars;
            int position = index;
            while (true) {
                char current = target[position];
                int key;
                switch (index % 5) {
                    case 0:
                        key = 66;
                        break;
                    case 1:
                        key = 34;
                        break;
                    case 2:
                        key = 5;
                        break;
                    case 3:
                        key = 87;
                        break;
                    default:
                        key = 86;
                        break;
                }
                // XOR works in place on the copy made by toCharArray, so the argument string is
                // left unchanged.
                target[position] = (char) (current ^ key);
                index++;
                if (length != 0) {
                    check = 1;
                    break;
                }
                target = chars;
                position = length;
            }
        }
    }

    /**
     * Inner task that runs deriveKeyBlock outside the handshake call, reading and writing the
     * enclosing engine's key fields.
     */
    class KeyDerivationTask
    extends PendingTask
    implements Runnable {
        static final String nameKey = "";
        private byte[] masterSecret;

        KeyDerivationTask(byte[] masterSecret) {
            this.masterSecret = masterSecret;
        }

        @Override
        public void run() {
            // The status check makes repeat runs no-ops. Only a first run at status 0 derives
            // keys, then marks the task done with status 1.
            if (this.status == 0) {
                HandshakeEngineBase.this.deriveKeyBlock(this.masterSecret);
                this.status = 1;
                if (DebugLog.isEnabled(decodeLabel(""))) {
                    DebugLog.printLabeledLine(DebugLog.label, decodeLabel(""));
                }
            }
        }

        // XOR-decodes an obfuscated string literal with a five-value key cycle
        private static String decodeLabel(String string) {
            char[] chars = string.toCharArray();
            int length = chars.length;
            int index = 0;
            int check;
            // Same control flow as the outer decodeString but with its own five key values, so
            // each character is again XORed once by index modulo 5.
            if (length <= 1) {
                check = 0;
            } else {
                check = 1;
            }
            while (true) {
                if (check != 0) {
                    if (index >= length) {
                        return new String(chars);
                    }
                    check = 0;
                    continue;
                }
                char[] target = chars;
                int position = index;
                while (true) {
                    char current = target[position];
                    int key;
                    switch (index % 5) {
                        case 0:
                            key = 5;
                            break;
                        case 1:
                            key = 62;
                            break;
                        case 2:
                            key = 53;
                            break;
                        case 3:
                            key = 38;
                            break;
                        default:
                            key = 86;
                            break;
                    }
                    target[position] = (char) (current ^ key);
                    index++;
                    if (length != 0) {
                        check = 1;
                        break;
                    }
                    target = chars;
                    position = length;
                }
            }
        }
    }
}
