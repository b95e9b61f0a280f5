package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLProtocolException;

/**
 * The incoming handshake bytes of a handshaker. Records are appended as
 * they arrive; messages read from here. Consumed bytes are hashed into the
 * handshake hash lazily, each byte once, when a message is done or the
 * handshaker asks for it.
 */
final class ByteSource extends InputStream {

    // buffers the bytes and knows which of them are already hashed
    private final SSLInputRecord buffer;

    // available() when mark was called
    private int markAvailable;

    // the length given to mark: the length of the message that starts there
    private int markLength;

    ByteSource(HandshakeHash handshakeHash) {
        this.buffer = new SSLInputRecord();
        this.buffer.setHandshakeHash(handshakeHash);
    }

    /**
     * Appends the unread bytes of a record. Bytes that were consumed
     * before are hashed first.
     */
    void append(SSLInputRecord record) throws IOException {
        this.buffer.append(record);
    }

    public int available() {
        return this.buffer.available();
    }

    public void mark(int readLimit) {
        this.buffer.mark(readLimit);
        this.markAvailable = this.buffer.available();
        this.markLength = readLimit;
    }

    public void reset() {
        this.buffer.reset();
    }

    /**
     * Consumes n bytes; they are hashed with the other consumed bytes.
     */
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        this.need(n);
        return this.buffer.skip(n);
    }

    public int read() {
        return this.buffer.read();
    }

    /**
     * Fills the array or throws.
     */
    public int read(byte[] bytes) throws IOException {
        this.need(bytes.length);
        return this.buffer.read(bytes, 0, bytes.length);
    }

    /**
     * Returns -1 at the end of the buffered bytes.
     */
    public int read(byte[] bytes, int offset, int length) {
        return this.buffer.read(bytes, offset, length);
    }

    int readUint8() throws IOException {
        this.need(1);
        return this.buffer.read();
    }

    int readUint16() throws IOException {
        this.need(2);
        return (this.buffer.read() << 8) | this.buffer.read();
    }

    int readUint24() throws IOException {
        this.need(3);
        return (this.buffer.read() << 16) | (this.buffer.read() << 8) | this.buffer.read();
    }

    byte[] readVector8() throws IOException {
        byte[] bytes = new byte[this.readUint8()];
        this.read(bytes);
        return bytes;
    }

    byte[] readVector16() throws IOException {
        byte[] bytes = new byte[this.readUint16()];
        this.read(bytes);
        return bytes;
    }

    /**
     * Consumes n bytes without hashing them (HelloRequest).
     */
    void ignore(int n) throws IOException {
        this.need(n);
        this.buffer.advance(n);
    }

    /**
     * Ends the message that starts at the last mark: the unread rest of
     * it is consumed, and every consumed byte not hashed yet (its header
     * included) is hashed.
     */
    void messageDone() throws IOException {
        int unread = this.buffer.available() - (this.markAvailable - this.markLength);
        if (unread > 0) {
            this.buffer.skip(unread);
        }
        this.buffer.hashUnprocessed();
    }

    /**
     * Hashes every consumed byte not hashed yet. Calling it again does
     * nothing until more bytes are consumed.
     */
    void updateDigest() {
        this.buffer.hashUnprocessed();
    }

    // throws when fewer than n bytes are buffered
    private void need(long n) throws SSLProtocolException {
        if (n > this.buffer.available()) {
            throw new SSLProtocolException("Handshake message too short: " + n
                + " bytes needed, " + this.buffer.available() + " available");
        }
    }
}
