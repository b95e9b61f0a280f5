package com.ibm.jsse2;

/**
 * The outbound side of a connection: holds the application data record
 * that wrap fills and protects.
 */
final class EngineOutputStream {

    final ConnectionContext connection;

    // the reusable output record; wrap never sets a type, so it is
    // created as application data (23)
    final SSLOutputRecord record = new SSLOutputRecord((byte)23);

    EngineOutputStream(ConnectionContext connection) {
        this.connection = connection;
    }
}
