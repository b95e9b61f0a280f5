package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLException;

/**
 * What a handshaker needs of the connection it runs on. SSLEngineImpl
 * implements it and hands itself to its handshakers.
 */
interface ConnectionContext {

    EngineOutputStream getRecordOutput();

    void setHandshakeParams(ProtocolVersion version);

    Object getLock();

    void sendRecord(SSLOutputRecord record) throws IOException;

    void installWriteCipher() throws SSLException;

    void fatalAlert(byte type, String description) throws SSLException;

    void fatalAlertCause(byte type, Throwable cause) throws SSLException;

    void fatalAlertWithCause(byte type, String description, Throwable cause) throws SSLException;

    void sendWarning(byte type) throws IOException;

    String getPeerHost();

    int getPort();

    SessionId getSessionKeys();
}
