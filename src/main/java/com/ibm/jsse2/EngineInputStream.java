package com.ibm.jsse2;

/**
 * The inbound side of a connection: holds the input record that every
 * unwrap reads into.
 */
final class EngineInputStream {

    final ConnectionContext connection;

    // the reusable input record
    final SSLInputRecord record = new SSLInputRecord();

    EngineInputStream(ConnectionContext connection) {
        this.connection = connection;
    }
}
