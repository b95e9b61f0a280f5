package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLException;

/**
 * What a handshaker needs of the connection it runs on. SSLEngineImpl
 * implements it and hands itself to its handshakers.
 */
interface ConnectionContext {

    EngineOutputStream getRecordOutput();

    void setProtocolVersion(ProtocolVersion version);

    Object getLock();

    void sendRecord(SSLOutputRecord record) throws IOException;

    void installWriteCipher() throws SSLException;

    void fatalAlert(byte description, String message) throws SSLException;

    void fatalAlertCause(byte description, Throwable cause) throws SSLException;

    void fatalAlertWithCause(byte description, String message, Throwable cause) throws SSLException;

    void sendWarning(byte description) throws IOException;

    String getPeerHost();

    int getPort();

    SessionId getSessionId();
}
