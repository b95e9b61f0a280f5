package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The outgoing handshake bytes of a handshaker. Messages are written into
 * one handshake record, which is sent through the connection when it is
 * full or flushed. The record hashes its bytes into the handshake hash.
 */
final class ByteSink extends OutputStream {

    // the pending handshake record
    final SSLOutputRecord record;

    private final ConnectionContext connection;

    ByteSink(ProtocolVersion writeVersion, ProtocolVersion helloRecordVersion,
             HandshakeHash handshakeHash, ConnectionContext connection) {
        this.connection = connection;
        this.record = new SSLOutputRecord((byte)22);
        this.record.setWriteVersion(writeVersion);
        this.record.setHelloVersion(helloRecordVersion);
        this.record.setHandshakeHash(handshakeHash);
    }

    public void write(int b) throws IOException {
        if (this.record.remainingCapacity() <= 0) {
            this.flush();
        }
        this.record.write(b);
    }

    public void write(byte[] bytes) throws IOException {
        this.write(bytes, 0, bytes.length);
    }

    public void write(byte[] bytes, int offset, int length) throws IOException {
        while (length > 0) {
            int room = this.record.remainingCapacity();
            if (room <= 0) {
                this.flush();
                continue;
            }
            int n = Math.min(room, length);
            this.record.write(bytes, offset, n);
            offset += n;
            length -= n;
        }
    }

    void writeUint8(int value) throws IOException {
        this.write(value);
    }

    void writeUint16(int value) throws IOException {
        this.write(value >> 8);
        this.write(value);
    }

    void writeUint24(int value) throws IOException {
        this.write(value >> 16);
        this.write(value >> 8);
        this.write(value);
    }

    void writeVector8(byte[] bytes) throws IOException {
        this.writeUint8(bytes.length);
        this.write(bytes);
    }

    void writeVector16(byte[] bytes) throws IOException {
        this.writeUint16(bytes.length);
        this.write(bytes);
    }

    void writeVector24(byte[] bytes) throws IOException {
        this.writeUint24(bytes.length);
        this.write(bytes);
    }

    /**
     * Sends the pending record, if any, through the connection.
     */
    public void flush() throws IOException {
        this.connection.sendRecord(this.record);
    }

    /**
     * Hashes the pending bytes now, before a CertificateVerify or Finished
     * is computed from the hash.
     */
    void doHashes() {
        this.record.flushHandshake();
    }
}
