/*
 * Runs the client's half of an SSL/TLS handshake. createHandshakeMessage builds the ClientHello
 * and picks a cached session. processHandshakeMessage then parses each server message in order and
 * fills shared fields: the server key, Diffie-Hellman state, the certificate request and
 * recordLayer. processServerHelloDone answers with Certificate, ClientKeyExchange,
 * CertificateVerify and Finished. When delegateTasks is set, the slow steps are queued in
 * pendingTasks as Runnable inner classes instead of run inline. continueDelegatedHandshake and
 * getHandshakeStatus then step through a small state machine held in pendingType.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Client side of the SSL/TLS handshake. Parses the server's handshake
 * messages and composes the client's answers, either directly or through
 * pending tasks that are run later.
 */
final class ClientHandshaker extends HandshakeEngineBase {

    /**
     * Key that the RSA premaster secret is encrypted to. It first holds the leaf certificate's
     * key. An RSA_EXPORT server key exchange replaces it with the signed temporary key the server
     * sent.
     */
    private PublicKey serverPublicKey;
    /**
     * Server's Diffie-Hellman public value from its key exchange message. After ServerHelloDone it
     * is combined with dhKeys to compute the premaster secret, either inline or in
     * KeyExchangeTask.
     */
    private BigInteger peerDhPublicValue;
    /**
     * Client Diffie-Hellman key pair, built by initDhKeys or by DhKeyGenTask. It must exist before
     * a DH ClientKeyExchange is built or the shared secret is computed.
     */
    private DhKeyAgreement dhKeys;
    /**
     * Non-null only after the server sent a certificate request. That alone makes both the inline
     * and the delegated reply include a Certificate message.
     */
    private HandshakeMessage.CertificateRequest certificateRequest;
    /**
     * Cleared on every ServerHello and set when a server key exchange arrives. For RSA_EXPORT it
     * decides whether the server chain is checked under the plain RSA auth type.
     */
    private boolean keyExchangeSeen;

    /**
    * Creates the client handshake machinery.
    */
    ClientHandshaker(ConnectionContext connection, ProtocolSpec protocolSpec,
                     SessionState enabledProtocols) {
        super(connection, protocolSpec, enabledProtocols, true, true);
    }


    /**
    * Processes a handshake message of the given type received from the
    * server.
    */
    void processHandshakeMessage(byte type, int messageLength) throws IOException {
        // Never process a message unless we expect it.
        if ((handshakeState > type) && (type != HandshakeMessage.TYPE_HELLO_REQUEST) && (handshakeState != HandshakeMessage.TYPE_CLIENT_HELLO)) {
            // Rejects any message whose type number is below the highest one handled so far, which
            // keeps the server's flight in order. Two exceptions apply: a hello request, and any
            // message while the state still equals the ClientHello type. Example: after resumption
            // sets the state to 19, any later message numbered below 19 fails here, except a hello
            // request.
            throw new SSLProtocolException(decodeString("") + type );
        }

        // Each case parses the message body from inputBuffer and hands it to its own handler. Any
        // type not listed falls to the default case, which throws a protocol exception carrying
        // the type number.
        switch( type ) {
            case HandshakeMessage.TYPE_HELLO_REQUEST:
                processHelloRequest(new HandshakeMessage.HelloRequest(inputBuffer));
                break;

            case HandshakeMessage.TYPE_SERVER_HELLO:
                processServerHello(new HandshakeMessage.ServerHello(inputBuffer));
                break;

            case HandshakeMessage.TYPE_CERTIFICATE:
                // Anonymous DH suites have no server certificate, so a Certificate message under
                // K_DH_ANON is answered with fatal alert 0x0A.
                if (keyExchange == K_DH_ANON)
                    connection.fatalAlert((byte)0x0A, decodeString(""));
                // Delegated path: the chain is stored and its key read now, but the trust decision
                // is put off to a CertificateValidationTask queued in pendingTasks.
                if (delegateTasks) {
                    HandshakeMessage.Certificate2 msg = new HandshakeMessage.Certificate2(inputBuffer);
                    X509Certificate[] chain = msg.getCertificates();
                    if ((debugHelper != null) &&
                        DebugLog.isEnabled(decodeString(""))) {
                        msg.print(System.out);
                    }
                    // An empty chain gets fatal alert 0x2A, the same code processServerCertificate
                    // uses for this case.
                    if (chain.length == 0)
                        connection.fatalAlert((byte)0x2A, decodeString(""));
                    CertificateValidationTask task =
                            new CertificateValidationTask(chain);
                    pendingTasks.put(decodeString(""), task);

                    // Remember the server's chain in the session.
                    recordLayer.setPeerCertificates(chain);
                    // The leaf at index 0 supplies the key used later. It either checks the
                    // signature on a server key exchange or encrypts the RSA premaster.
                    serverPublicKey =
                            chain[0].getPublicKey();
                    if (DebugLog.isEnabled(decodeString(""))) {
                        DebugLog.printLabeledLine(DebugLog.label, decodeString(""));
                    }
                } else {
                    // Inline path: processServerCertificate checks trust before it stores the
                    // chain, so the key is read back from recordLayer afterwards.
                    processServerCertificate(new HandshakeMessage.Certificate2(inputBuffer));
                    serverPublicKey =
                            recordLayer.getPeerCertificates()[0].getPublicKey();
                }
                break;

            case HandshakeMessage.TYPE_SERVER_KEY_EXCHANGE:
                // Set before parsing. A CertificateValidationTask that runs after this point reads
                // the flag and picks the RSA_EXPORT auth type instead of plain RSA.
                keyExchangeSeen = true;
                // Only RSA_EXPORT expects an RSA server key exchange. Its constructor gets the
                // certificate key and the message length, and any GeneralSecurityException becomes
                // an SSL exception.
                if (keyExchange == K_RSA_EXPORT) {
                    try {
                        processRsaKeyExchange(new HandshakeMessage.ServerRSAKeyExchange(inputBuffer, serverPublicKey, messageLength));
                    } catch (GeneralSecurityException e) {
                        throwSslException(decodeString(""), e);
                    }
                } else if (keyExchange == K_DH_ANON) {
                    // Anonymous DH parameters are unsigned, so neither the server key nor the
                    // hello randoms are passed.
                    processDhKeyExchange(new HandshakeMessage.ServerDHKeyExchange(inputBuffer, cipherSuite.exportable));
                } else if ((keyExchange == K_DHE_DSS)
                                 || (keyExchange == K_DHE_RSA)) {
                    try {
                        // Signed DHE parameters get the server certificate key, both hello randoms
                        // and the message length. A GeneralSecurityException from building or
                        // checking them ends the handshake.
                        processDhKeyExchange(new HandshakeMessage.ServerDHKeyExchange(inputBuffer, serverPublicKey, clientRandom.randomBytes, serverRandom.randomBytes, messageLength, cipherSuite.exportable));
                    } catch (GeneralSecurityException e) {
                        throwSslException(decodeString(""), e);
                    }
                } else {
                    // Any other key exchange, such as plain RSA or fixed DH, must not send this
                    // message, so its arrival is a protocol error naming the key exchange.
                    throw new SSLProtocolException(decodeString("") + keyExchange);
                }
                break;

            case HandshakeMessage.TYPE_CERTIFICATE_REQUEST:
                // An anonymous server may not ask for client authentication; the request fails the
                // handshake at once.
                if (keyExchange == K_DH_ANON) {
                    throw new SSLHandshakeException(decodeString(""));
                }
                // The request is only stored here. The certificate is chosen and sent after
                // ServerHelloDone.
                certificateRequest = new HandshakeMessage.CertificateRequest(inputBuffer);
                if ((debugHelper != null) &&
                    DebugLog.isEnabled(decodeString(""))) {
                    certificateRequest.print(System.out);
                }
                break;

            case HandshakeMessage.TYPE_SERVER_HELLO_DONE:
                // ServerHelloDone is what triggers the client's whole reply flight.
                processServerHelloDone(new HandshakeMessage.ServerHelloDone(inputBuffer));
                break;

            case HandshakeMessage.TYPE_FINISHED:
                processFinished(new HandshakeMessage.Finished(protocolVersion, inputBuffer));
                break;

            default:
                throw new SSLProtocolException(decodeString("") + type);
        }
        // The state only ever moves upward here. When a handler has already set a higher value
        // itself, that value stays: both resumption and sendFinished set 19.
        if (handshakeState < type)
            handshakeState = type;
    }

    private void processHelloRequest(HandshakeMessage.HelloRequest req)
            throws IOException {
        // Prints happen only when debugHelper exists and the debug category is enabled. The same
        // guard wraps every message print in this class.
        if ((debugHelper != null) &&
            DebugLog.isEnabled(decodeString(""))) {
            req.print(System.out);
        }

        // If we are already doing a handshake, we will ignore this message.
        if (handshakeState < 1)
            startHandshake();
    }

    /**
    * Checks the server's choices of cipher suite, protocol version,
    * compression and session, and either resumes the cached session or
    * starts a new one.
    */
    private void processServerHello(HandshakeMessage.ServerHello mesg) throws IOException {
        // Reset for each ServerHello so that a renegotiation does not inherit the key exchange
        // flag of the previous handshake.
        keyExchangeSeen = false;
        if ((debugHelper != null) &&
            DebugLog.isEnabled(decodeString(""))) {
            mesg.print(System.out);
        }

        // Anonymous key exchange: let the trust manager decide whether an
        // unauthenticated server is acceptable.
        if (mesg.cipherSuite.keyExchange == K_DH_ANON) {
            // The cast requires the configured trust manager to be a TrustManagerWrapper. Its
            // delegate decides which branch follows.
            X509TrustManager tm = protocolSpec.getX509TrustManager();
            X509TrustManager delegate = ((TrustManagerWrapper)tm).delegate;
            // When the delegate is TrustManagerImpl, anonymous suites are refused outright, with
            // the suite named in the exception.
            if (delegate instanceof TrustManagerImpl) {
                throw new SSLHandshakeException(decodeString("") + mesg.cipherSuite);
            }
            String authType = mesg.cipherSuite.keyExchange.name;
            if (!delegateTasks) {
                try {
                    // With a null chain, the trust manager alone decides whether an
                    // unauthenticated server with this auth type is acceptable. Both exception
                    // types end the handshake and name the delegate class and the suite.
                    tm.checkServerTrusted(null, authType);
                } catch (IllegalArgumentException e) {
                    throw new SSLHandshakeException(decodeString("") + delegate.getClass().getName() + decodeString("") + mesg.cipherSuite);
                } catch (CertificateException e) {
                    throw new SSLHandshakeException(decodeString("") + delegate.getClass().getName() + decodeString("") + mesg.cipherSuite);
                }
            } else {
                // Delegated form of the same check: a task with a null chain and a preset auth
                // type, run later through pendingTasks.
                CertificateValidationTask task =
                        new CertificateValidationTask(null);
                task.setAuthType(authType);
                pendingTasks.put(decodeString(""), task);
                if (DebugLog.isEnabled(decodeString(""))) {
                    DebugLog.printLabeledLine(DebugLog.label, decodeString(""));
                }
            }
        }

        // The protocol version chosen by the server must be enabled.
        ProtocolVersion serverVersion = mesg.version;

        if (!enabledProtocols.isProtocolEnabled(serverVersion)) {
            throw new SSLHandshakeException(
                decodeString("") + serverVersion
            );
        }
        // serverRandom must be set here. The signed key exchange checks and the finished
        // computation later use it together with clientRandom.
        setProtocolVersion(serverVersion);
        serverRandom = mesg.random;

        // check if ciphersuite was offered and it is allowed
        if (!isUsable(mesg.cipherSuite)) {
            // isUsable rejects a suite the client will not accept, and the server gets fatal alert
            // 47. setCipherSuite runs only after the check passes.
            connection.fatalAlert((byte)47, decodeString("") + cipherSuite);
        }
        setCipherSuite(mesg.cipherSuite);

        // verify compression algorithm was one of the offered ones
        if (mesg.compressionMethod != 0) {
            // Any compression method other than 0 is rejected with fatal alert 47.
            connection.fatalAlert((byte)47, decodeString("") + mesg.compressionMethod);
        }

        // If we're trying to resume a session, the server must keep its
        // cipher suite and protocol version.
        SessionId sessionId = mesg.sessionId;
        // At this point recordLayer holds the session that createHandshakeMessage offered, or null
        // if none was offered.
        if (recordLayer != null) {
            // A matching session ID means the server accepted resumption. No certificate or key
            // exchange follows, and the keys are rebuilt from the stored master secret.
            if (recordLayer.getSessionId().equals(sessionId)) {
                CipherSuite sessionSuite = recordLayer.getSuite();

                if (cipherSuite != sessionSuite)
                    throw new SSLProtocolException(decodeString(""));

                ProtocolVersion sessionVersion = recordLayer.getProtocolVersion();

                if (protocolVersion != sessionVersion)
                    throw new SSLProtocolException(decodeString(""));

                // Setting the state to 19 makes processHandshakeMessage reject every later message
                // numbered below 19, hello requests aside.
                resumingSession = true;
                handshakeState = 19;

                if (delegateTasks) {
                    // Delegated key derivation: pendingType 19 makes continueDelegatedHandshake
                    // report HS_NEED_TASK while this task is unfinished, and HS_NEED_UNWRAP after
                    // that.
                    KeyDerivationTask task =
                            new KeyDerivationTask(recordLayer.getMasterSecret());
                    pendingTasks.put(decodeString(""), task);
                    pendingType = 19;
                    if (DebugLog.isEnabled(decodeString(""))) {
                        DebugLog.printLabeledLine(DebugLog.label, decodeString(""));
                    }
                } else {
                    deriveKeyBlock(recordLayer.getMasterSecret());
                }
                if ((debugHelper != null) &&
                    DebugLog.isEnabled(decodeString(""))) {
                    System.out.println(decodeString("") + recordLayer);
                }
                return;

            } else {
                // detected attempt to rejoin a different session
                recordLayer = null;
                // A different ID means the server started a fresh session. When session creation
                // is disabled, the handshake stops here.
                if (!enableSessionCreation) {
                    throw new SSLException(decodeString(""));
                }
            }
        }

        // The new session records the negotiated version and suite plus the peer host and port.
        // Host and port are the keys findSessionByHost uses on later connections.
        recordLayer = new RecordLayer(protocolVersion, cipherSuite, sessionId, connection.getPeerHost(), connection.getPort());

        if ((debugHelper != null) &&
            DebugLog.isEnabled(decodeString(""))) {
            System.out.println(decodeString("") + cipherSuite);
        }
    }


    /**
    * Parse server's RSA key exchange message, check its signature and
    * take over the key it carries.
    */
    private void processRsaKeyExchange(HandshakeMessage.ServerRSAKeyExchange mesg)
            throws IOException, GeneralSecurityException {

        if ((debugHelper != null) &&
            DebugLog.isEnabled(decodeString(""))) {
            mesg.print(System.out);
        }

        // The signature is checked against both hello randoms using the certificate key.
        // serverPublicKey must therefore still hold the certificate key when this runs, and a
        // failure gives fatal alert 40.
        if (!mesg.verifySignature(serverPublicKey,
                        clientRandom, serverRandom)) {
            connection.fatalAlert((byte) 40, decodeString(""));
        }

        // From here on serverPublicKey is the temporary RSA key that RsaClientKeyExchange encrypts
        // the premaster to.
        serverPublicKey = mesg.getPublicKey();
    }


    /**
    * Set up the client's Diffie-Hellman key pair for the given group.
    */
    private void initDhKeys(BigInteger modulus, BigInteger base, boolean exportable) {
        // Builds the agreement over the server's modulus and base, replacing any earlier dhKeys.
        dhKeys = new DhKeyAgreement(modulus, base);

        // Exportable suites get a 512-bit secret and all others 1024. DhKeyGenTask repeats this
        // rule, so the inline and delegated paths must stay in step.
        int secretSize = (exportable ? 512 : 1024);

        dhKeys.generateKeyPair(
            protocolSpec.getSecureRandom(), secretSize);
    }


    /**
    * Diffie-Hellman key exchanges.
    */
    private void processDhKeyExchange(HandshakeMessage.ServerDHKeyExchange mesg)
    throws IOException {

        if ((debugHelper != null) &&
            DebugLog.isEnabled(decodeString(""))) {
            mesg.print(System.out);
        }

        // With delegateTasks, key generation is queued as a DhKeyGenTask. The server's value below
        // is stored on both paths because KeyExchangeTask reads it later.
        if (delegateTasks) {
            DhKeyGenTask task =
                    new DhKeyGenTask(mesg.getP(), mesg.getG(),
                                     mesg.isExportable());
            pendingTasks.put(decodeString(""), task);

            if (DebugLog.isEnabled(decodeString(""))) {
                DebugLog.printLabeledLine(DebugLog.label, decodeString(""));
            }
        } else {
            initDhKeys(mesg.getP(), mesg.getG(), mesg.isExportable());
        }

        // Only the server value is kept here. The shared secret is computed after ServerHelloDone,
        // once the client key pair exists.
        peerDhPublicValue = mesg.getYs();
    }


    private void processServerHelloDone(HandshakeMessage.ServerHelloDone mesg)
            throws IOException {

        if ((debugHelper != null) &&
            DebugLog.isEnabled(decodeString(""))) {
            mesg.print(System.out);
        }
        // Folds the received input into the handshake digest before any reply is written. The
        // client's messages are thus hashed after the server's.
        inputBuffer.updateDigest();

        // Stays null unless a client key is chosen inline. A non-null value below is the signal to
        // send CertificateVerify.
        PrivateKey clientPrivateKey = null;
        if (certificateRequest != null) {
            String[] keyTypes;
            X509KeyManager km = protocolSpec.getKeyManager();
            String alias = null;
            HandshakeMessage.Certificate2 certMsg = null;
            X509Certificate[] clientChain = null;
            // Initial capacity 4 matches the four certificate types that map to a key type.
            // Unknown type codes leave keyType null and are skipped.
            ArrayList list = new ArrayList(4);
            for (int i = 0; i < certificateRequest.certificateTypes.length; i++) {
                String keyType = null;
                switch (((int) certificateRequest.certificateTypes[i])) {
                    case HandshakeMessage.CertificateRequest.RSA_SIGN:
                        keyType = decodeString("");
                        break;
                    case HandshakeMessage.CertificateRequest.DSS_SIGN:
                        keyType = decodeString("");
                        break;
                    case HandshakeMessage.CertificateRequest.RSA_FIXED_DH:
                        keyType = decodeString("");
                        break;
                    case HandshakeMessage.CertificateRequest.DSS_FIXED_DH:
                        keyType = decodeString("");
                        break;
                }
                // Duplicates collapse: a request that lists RSA_SIGN twice yields one entry.
                // keyTypes therefore never has more than four elements.
                if (keyType != null && !list.contains(keyType)) {
                    list.add(keyType);
                }
            }
            int size = list.size();
            // With no recognised type, no alias is sought. alias stays null, which leads to an
            // empty certificate list or a warning below.
            if (size != 0) {
                keyTypes = (String[])list.toArray(new String[size]);
                if (delegateTasks) {
                    ClientAuthTask task = null;
                    try {
                        // getAuthorities may throw IOException while reading the issuer names. In
                        // that case no task is queued, and continueDelegatedHandshake later
                        // answers as if no key was found.
                        task = new ClientAuthTask(keyTypes, certificateRequest.getAuthorities());
                    } catch (IOException e) {
                        // If the authorities can't be read, don't do client auth.
                        if (DebugLog.isEnabled(decodeString(""))) {
                            DebugLog.printLabeled(DebugLog.label, e.toString());
                            e.printStackTrace();
                        }
                    }
                    if (task != null) {
                        pendingTasks.put(decodeString(""), task);

                        if (DebugLog.isEnabled(decodeString(""))) {
                            DebugLog.printLabeledLine(DebugLog.label, decodeString(""));
                        }
                    }
                } else {
                    // Inline choice: the key manager picks an alias from the key types and the
                    // accepted issuers. A null alias means no suitable key.
                    alias =
                        km.chooseClientAlias(
                            keyTypes, certificateRequest.getAuthorities(), null
                        );
                }
            }
            // With delegateTasks, the Certificate message is built later in case 14 of
            // continueDelegatedHandshake, not here.
            if (!delegateTasks) {
                if (alias != null) {
                    clientChain = km.getCertificateChain(alias);
                    certMsg = new HandshakeMessage.Certificate2(clientChain);
                    clientPrivateKey = km.getPrivateKey(alias);
                    // The session is marked as locally authenticated only when a key was actually
                    // found.
                    recordLayer.setLocalAuthenticated(true);
                } else {
                    // TLS 1.0 and later answer with an empty certificate list. Older versions send
                    // warning alert 41 instead and no Certificate message at all.
                    if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
                        // no appropriate alias: send an empty certificate list
                        certMsg = new HandshakeMessage.Certificate2(new X509Certificate[0]);
                    } else {
                        connection.sendWarning((byte)41);
                    }
                }
                if (certMsg != null) {
                    // For the empty list clientChain is still null, so the session records no
                    // local certificates.
                    recordLayer.setLocalCertificates(clientChain);
                    if ((debugHelper != null) &&
                        DebugLog.isEnabled(decodeString(""))) {
                        certMsg.print(System.out);
                    }
                    certMsg.writeMessage(outputStream);
                }
            }
        }

        // Kickoff the key exchange
        if (delegateTasks) {
            // KeyExchangeTask builds the RSA message in its constructor. pendingType 14 lets
            // continueDelegatedHandshake write Certificate and ClientKeyExchange once every
            // checked task has finished.
            KeyExchangeTask task = new KeyExchangeTask();
            pendingTasks.put(decodeString(""), task);
            pendingType = 14;

            if (DebugLog.isEnabled(decodeString(""))) {
                DebugLog.printLabeledLine(DebugLog.label, decodeString(""));
            }

            return;
        }
        HandshakeMessage keyExchangeMessage = null;
        // RSA suites create a fresh premaster encrypted to serverPublicKey. The negotiated
        // version, the highest enabled version and the secure random are also passed in.
        if (keyExchange == K_RSA
                || keyExchange == K_RSA_EXPORT) {
            keyExchangeMessage =
                new RsaClientKeyExchange(protocolVersion, enabledProtocols.maxVersion, protocolSpec.getSecureRandom(), serverPublicKey);
        } else if ((keyExchange == K_DH_RSA)
                         || (keyExchange == K_DH_DSS)) {
            // Fixed DH suites send a ClientKeyExchange that carries no public value.
            keyExchangeMessage = new DhClientKeyExchange();
        } else if ((keyExchange == K_DHE_RSA)
                       || (keyExchange == K_DHE_DSS)
                       || (keyExchange == K_DH_ANON)) {
            // Ephemeral and anonymous DH send the client public value from dhKeys, which
            // initDhKeys set during the server key exchange.
            keyExchangeMessage = new DhClientKeyExchange(dhKeys.getPublicValue());
        } else {
            throw new RuntimeException(decodeString("") + keyExchange);
        }
        if ((debugHelper != null) &&
            DebugLog.isEnabled(decodeString(""))) {
            keyExchangeMessage.print(System.out);
        }
        keyExchangeMessage.writeMessage(outputStream);
        // Each written message is followed by doHashes. CertificateVerify and Finished below are
        // then built from handshakeHash.
        outputStream.doHashes();
        outputStream.flush();

        // Set up the premaster secret from the key exchange.
        byte[] preMasterSecret = null;
        if (keyExchange == K_RSA
                || keyExchange == K_RSA_EXPORT) {
            // For RSA the premaster is the array inside the message. For DH it is the shared
            // secret of the client key pair and the server's value.
            preMasterSecret =
                ((RsaClientKeyExchange)keyExchangeMessage).preMaster;
        } else {
            preMasterSecret =
                dhKeys.computeSharedSecret(peerDhPublicValue);
        }
        setPreMasterSecret(preMasterSecret);
        // setPreMasterSecret runs before the bytes are zeroed in place. For RSA this also zeroes
        // the message's own preMaster array, because both names refer to the same array.
        Arrays.fill(preMasterSecret, (byte)0x00);

        // If client authentication is being done, send a Certificate
        // Verify message.
        if (clientPrivateKey != null) {
            HandshakeMessage.CertificateVerify certVerifyMsg = null;
            try {
                // Built after setPreMasterSecret. It signs handshakeHash with the client key and
                // reads the master secret from recordLayer.
                certVerifyMsg = new HandshakeMessage.CertificateVerify(protocolVersion,
                    handshakeHash,
                    clientPrivateKey,
                    recordLayer.getMasterSecret(),
                    protocolSpec.getSecureRandom());
            } catch (GeneralSecurityException e) {
                // If building the signature fails, fatal alert 40 is raised with the cause
                // attached.
                connection.fatalAlertWithCause((byte)40, decodeString(""), e);
            }
            if ((debugHelper != null) &&
                DebugLog.isEnabled(decodeString(""))) {
                certVerifyMsg.print(System.out);
            }
            certVerifyMsg.writeMessage(outputStream);
            outputStream.doHashes();
        }
        // Finished comes last, after CertificateVerify when one was sent, so its hash covers every
        // client message of this flight.
        sendFinished();

    }


    /**
    * Process final handshake message on client side and, when the
    * session may be rejoined, put it into the client session cache.
    */
    private void processFinished(HandshakeMessage.Finished mesg) throws IOException {

        if ((debugHelper != null) &&
            DebugLog.isEnabled(decodeString(""))) {
            mesg.print(System.out);
        }
        // Checks the server's Finished, using the SERVER side, against the handshake hash and the
        // master secret. A mismatch gives fatal alert 47.
        if (!mesg.verify(protocolVersion, handshakeHash, HandshakeMessage.Finished.SERVER, recordLayer.getMasterSecret())) {
            connection.fatalAlert((byte)47, decodeString(""));
        }
        // On resumption the server sends Finished first. The client hashes that message, answers
        // with its own Finished, and sets pendingType 20 to mark the handshake done.
        if (resumingSession) {
            inputBuffer.updateDigest();
            sendFinished();
            pendingType = 20;
        }

        // The session's access time is refreshed on every completed handshake, resumed or not.
        recordLayer.setLastAccessedTime(System.currentTimeMillis());

        // Resumed sessions are already in the cache. Only a new session that reports itself
        // resumable is added, keyed by the host and port given when it was created.
        if (!resumingSession) {
            if (recordLayer.isResumable()) {
                if ((debugHelper != null) &&
                    DebugLog.isEnabled(decodeString(""))) {
                    System.out.println(decodeString(""));
                }
                ((SessionCache)protocolSpec.engineGetClientSessionContext()).putSession(recordLayer);
            } else if ((debugHelper != null) &&
                       DebugLog.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + recordLayer);
            }
        }
    }


    // compute and send the finished message
    private void sendFinished() throws IOException {
        // Client-side Finished built from the current hash and master secret, then handed to
        // sendChangeCipher.
        HandshakeMessage.Finished finishedMessage = new HandshakeMessage.Finished(
            protocolVersion, handshakeHash, HandshakeMessage.Finished.CLIENT, recordLayer.getMasterSecret());

        sendChangeCipher(finishedMessage);
        // State 19 now means the client has sent its Finished; the order check then allows only
        // messages numbered 19 or above, plus hello requests.
        handshakeState = 19;
    }


    /**
    * Client calls this to start handshaking with the server.
    * This creates the first message in handshake protocol dialogs.
    */
    HandshakeMessage createHandshakeMessage()
            throws SSLException {

        // The ClientHello gets a fresh random, kept in clientRandom for later signature checks and
        // the finished computation.
        HandshakeMessage.ClientHello clientHelloMessage =
                new HandshakeMessage.ClientHello(protocolSpec.getSecureRandom(), protocolVersion);
        clientRandom = clientHelloMessage.random;

        // Looks up a cached session for the same peer host and port. The checks below may still
        // reject it.
        recordLayer =
                ((SessionCache)protocolSpec.engineGetClientSessionContext()).findSessionByHost(connection.getPeerHost(), connection.getPort());
        if ((debugHelper != null) &&
            DebugLog.isEnabled(decodeString(""))) {
            if (recordLayer != null) {
                System.out.println(decodeString("") + recordLayer +
                    (recordLayer.isResumable()
                        ? ""
                        : decodeString("")));
            } else {
                System.out.println(decodeString(""));
            }
        }
        if (recordLayer != null) {
            CipherSuite sessionSuite = recordLayer.getSuite();
            // The version checked and put on the hello is the handshaker's current
            // protocolVersion.
            ProtocolVersion sessionVersion = protocolVersion;

            // Must be enabled
            if (!isUsable(sessionSuite)) {
                // A cached session whose suite fails isUsable is dropped, and the handshake
                // continues as if none were cached.
                if ((debugHelper != null) &&
                    DebugLog.isEnabled(decodeString("")))
                    System.out.println(
                       decodeString("")
                    );
                recordLayer = null;
            }
            // Must be enabled in this protocol spec
            if (recordLayer != null && !enabledProtocols.isProtocolEnabled(sessionVersion)) {
                // A session is also dropped when the version is not enabled in this protocol spec.
                if ((debugHelper != null) &&
                    DebugLog.isEnabled(decodeString("")))
                    System.out.println(
                        decodeString("")
                    );
                recordLayer = null;
            }
            if (recordLayer != null) {
                if ((debugHelper != null) &&
                    (DebugLog.isEnabled(decodeString("")) ||
                     DebugLog.isEnabled(decodeString(""))))
                    System.out.println(decodeString("") +recordLayer);

                // restrict choices to this session
                clientHelloMessage.sessionId = recordLayer.getSessionId();
                clientHelloMessage.version = sessionVersion;
                setProtocolVersion(sessionVersion);
            }
            // With session creation off, a session is required. With none the call fails;
            // otherwise only its suite is offered and the return skips the full cipherFilter list.
            if (!enableSessionCreation) {
                if (recordLayer == null) {
                    throw new SSLException(decodeString(""));
                } else {
                    // must want same resumed session
                    clientHelloMessage.cipherSuites =
                            new CipherSuiteList(sessionSuite);
                    return clientHelloMessage;
                }
            }
        }

        // if we are not resuming, create a session
        if (recordLayer == null) {
            if (enableSessionCreation) {
                // A new handshake offers the initial session's ID, so the server assigns a new
                // session.
                clientHelloMessage.sessionId = RecordLayer.INITIAL_SESSION.getSessionId();
            } else {
                throw new SSLException(decodeString(""));
            }
        }
        // In the normal case every suite in cipherFilter is offered, whether or not a session is
        // being resumed.
        clientHelloMessage.cipherSuites = cipherFilter;

        return clientHelloMessage;
    }


    /**
     * Every warning alert the client receives ends the handshake: the alert name is logged and
     * then thrown as an SSLProtocolException.
     */
    void processWarningAlert(byte alertType) throws SSLProtocolException {
        String alertName = Alerts.describe(alertType);
        if ((debugHelper != null) &&
            DebugLog.isEnabled(decodeString(""))) {
            System.out.println(decodeString("") + alertName);
        }
        throw new SSLProtocolException(decodeString("") + alertName);
    }


    /*
    * Verify the certificate message
    */
    private void processServerCertificate(HandshakeMessage.Certificate2 mesg)
            throws IOException {
        if ((debugHelper != null) &&
            DebugLog.isEnabled(decodeString(""))) {
            mesg.print(System.out);
        }

        X509Certificate[] peerChain = mesg.getCertificates();

        if (peerChain.length == 0) {
            // An empty chain is answered with fatal alert 42 before any trust check.
            connection.fatalAlert((byte)42, decodeString(""));
        }

        X509TrustManager tm = protocolSpec.getX509TrustManager();
        try {
            String authType;
            // A chain that arrives before any server key exchange under RSA_EXPORT is checked as
            // plain RSA. Otherwise the key exchange name is the auth type.
            if (keyExchange == K_RSA_EXPORT && !keyExchangeSeen) {
                authType = K_RSA.name;
            } else {
                authType = keyExchange.name;
            }
            tm.checkServerTrusted(peerChain, authType);
        } catch (CertificateException e) {
            // Get the reason from the exception and get the certificate
            // error type.
            String reason = e.getMessage();
            // Maps the failure text onto an alert. Two substrings select 45 and a third selects
            // 44; 46 is the general case and is called last. A null message goes straight to 46.
            if (reason != null) {
                if (reason.indexOf(decodeString("")) != -1 ||
                    reason.indexOf(decodeString("")) != -1) {
                    connection.fatalAlertCause((byte)45, e);
                }

                if (reason.indexOf(decodeString("")) != -1) {
                    connection.fatalAlertCause((byte)44, e);
                }
            }
            connection.fatalAlertCause((byte)46, e);
        }

        // The chain is stored only after the trust manager accepted it.
        recordLayer.setPeerCertificates(peerChain);
    }

    /**
     * Moves the delegated handshake forward one step according to pendingType. It returns what the
     * engine must do next: run tasks, wrap output, unwrap input, or OK when the handshake is done.
     */
    ProtoSSLEngineResult.Status continueDelegatedHandshake() throws IOException {
        PendingTask task;
        switch (pendingType) {
        // Case 14 waits until all four pending tasks report done. Until then the caller is told
        // HS_NEED_TASK, and nothing is written.
        case 14:
            // Check to see if all tasks have completed.
            if (checkPendingTask(decodeString("")) &&
                checkPendingTask(decodeString("")) &&
                checkPendingTask(decodeString("")) &&
                checkPendingTask(decodeString(""))) {

                HandshakeMessage.Certificate2 certMsg = null;
                X509Certificate[] clientChain = null;
                ClientAuthTask clientAuthTask;
                HandshakeMessage keyExchangeMessage = null;

                if (certificateRequest != null) {
                    // The task is absent when no certificate type was recognised or the
                    // authorities could not be read. A null chain then takes the same fallback as
                    // the inline path.
                    clientAuthTask = (ClientAuthTask)pendingTasks.get(decodeString(""));
                    // no task when no certificate type was known or the authorities could not be read
                    clientChain = (clientAuthTask == null) ? null : clientAuthTask.getCertificateChain();
                    if (clientChain != null) {
                        certMsg = new HandshakeMessage.Certificate2(clientChain);
                        recordLayer.setLocalCertificates(clientChain);
                    } else {
                        // Same version rule as inline: an empty list on TLS 1.0 and later,
                        // otherwise warning 41.
                        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
                            // no appropriate alias: send an empty certificate list
                            certMsg = new HandshakeMessage.Certificate2(new X509Certificate[0]);
                        } else {
                            connection.sendWarning((byte)41);
                        }
                    }
                }

                // For RSA the message was already built by the KeyExchangeTask constructor; it is
                // only fetched here.
                if (keyExchange == K_RSA
                        || keyExchange == K_RSA_EXPORT) {
                    KeyExchangeTask keyExchangeTask = (KeyExchangeTask)pendingTasks.get(decodeString(""));
                    keyExchangeMessage = keyExchangeTask.getMessage();
                } else if ((keyExchange == K_DH_RSA)
                                 || (keyExchange == K_DH_DSS)) {
                    keyExchangeMessage = new DhClientKeyExchange();
                } else if ((keyExchange == K_DHE_RSA)
                               || (keyExchange == K_DHE_DSS)
                               || (keyExchange == K_DH_ANON)) {
                    DhKeyGenTask dkgt = (DhKeyGenTask)pendingTasks.get(decodeString(""));
                    // dhKeys must have been set by DhKeyGenTask before this point, or building the
                    // message fails.
                    keyExchangeMessage =
                        new DhClientKeyExchange(dhKeys.getPublicValue());
                } else {
                    throw new RuntimeException(decodeString("") + keyExchange);
                }

                if (certMsg != null) {
                    if (DebugLog.isEnabled(decodeString(""))) {
                        DebugLog.printLabeled(
                            DebugLog.label, decodeString(""));
                        certMsg.print(System.out);
                    }
                    certMsg.writeMessage(outputStream);
                }
                if (DebugLog.isEnabled(decodeString(""))) {
                    DebugLog.printLabeled(
                        DebugLog.label, decodeString(""));
                    keyExchangeMessage.print(System.out);
                }

                keyExchangeMessage.writeMessage(outputStream);
                // Certificate and ClientKeyExchange are hashed together and flushed before
                // CertificateVerify is considered.
                outputStream.doHashes();
                outputStream.flush();

                // The next step is 16, where CertificateVerify is sent if a client key was chosen.
                pendingType = 16;

                return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
            }
            return ProtoSSLEngineResult.Status.HS_NEED_TASK;

        case 16:
            // Without a client auth task or a private key, no CertificateVerify is sent.
            // pendingType becomes 15 and control falls through into case 15 in the same call.
            task = (ClientAuthTask)pendingTasks.get(decodeString(""));

            if (task != null) {
                PrivateKey clientPrivateKey =
                        ((ClientAuthTask)task).getPrivateKey();

                if (clientPrivateKey != null) {
                    HandshakeMessage.CertificateVerify certVerifyMsg = null;
                    try {
                        certVerifyMsg = new HandshakeMessage.CertificateVerify(protocolVersion,
                            handshakeHash,
                            clientPrivateKey,
                            recordLayer.getMasterSecret(),
                            protocolSpec.getSecureRandom());
                    } catch (GeneralSecurityException e) {
                        if (DebugLog.isEnabled(decodeString(""))) {
                            DebugLog.printLabeled(DebugLog.label, e.toString());
                            e.printStackTrace();
                        }
                        // A signing failure is logged when debugging and then raised as fatal
                        // alert 40.
                        connection.fatalAlertWithCause((byte)40, decodeString(""), e);
                    }
                    if (DebugLog.isEnabled(decodeString(""))) {
                        DebugLog.printLabeled(DebugLog.label, decodeString(""));
                        certVerifyMsg.print(System.out);
                    }
                    certVerifyMsg.writeMessage(outputStream);
                    outputStream.doHashes();
                    outputStream.flush();

                    // After CertificateVerify the method returns HS_NEED_WRAP so that message goes
                    // out before Finished. Case 15 runs on the next call.
                    pendingType = 15;
                    return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                }
            }
            pendingType = 15;
        case 15:
            // Case 15 waits for the premaster task, since Finished needs the master secret derived
            // from it.
            KeyExchangeTask keyTask =
                (KeyExchangeTask)pendingTasks.get(decodeString(""));

            // Check if key exchange and all premaster secret calculations
            // have completed.
            switch (keyTask.getStatus()) {
            // Task status 0 means not yet run, 1 means done and 2 means it failed.
            case 0:
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;

            case 1:
                // Create and send the FINISHED message
                sendFinished();
                // pendingType 20 makes the next call return OK and getHandshakeStatus report
                // HS_FINISHED.
                pendingType = 20;
                return ProtoSSLEngineResult.Status.HS_NEED_WRAP;

            case 2:
                throw new SSLException(decodeString(""));

            default:
                break;
            }
            break;

        // Case 19 is the resumption path: only the key-block task checked below matters.
        case 19:
            break;
        case 20:
            return ProtoSSLEngineResult.Status.OK;
        default:
            return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        }

        // Check if we are done computing the key block
        task = (PendingTask)pendingTasks.get(decodeString(""));
        if ((task != null) &&
            task.getStatus() == 0) {
            return ProtoSSLEngineResult.Status.HS_NEED_TASK;
        }
        return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }

    /**
     * The checks run in priority order: incomplete input first, then queued tasks, and only then
     * the pendingType state.
     */
    ProtoSSLEngineResult.Status getHandshakeStatus() {
        ProtoSSLEngineResult.Status status = null;
        Runnable task;

        if (isIncomplete()) {
            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        } else if ((task = getPendingTask()) != null) {
            // Check if we need to do a task
            status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
        } else {
            // We are not doing a task now.  Check where we are in the
            // state machine.
            switch (pendingType) {
            // pendingType -1 asks the engine to wrap, as do the three steps of the client's reply
            // flight below.
            case -1:
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;

            case 14:
            case 15:
            case 16:
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;

            // 19 is waiting for the server's messages, so the engine must read.
            case 19:
                status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                break;

            case 20:
                status = ProtoSSLEngineResult.Status.HS_FINISHED;
                break;

            default:
                status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
            }
        }

        if (DebugLog.isEnabled(decodeString(""))) {
            DebugLog.printLabeledLine(DebugLog.label, decodeString("") + status + decodeString("") + getHandshakeTypeName(pendingType));
        }
        return status;
    }

    /**
     * Chooses the client key and certificate chain off the handshake thread.
     * continueDelegatedHandshake reads the results in cases 14 and 16.
     */
    class ClientAuthTask extends PendingTask
            implements Runnable
    {
        private String[] keyTypes;
        private X500Principal[] issuers;
        private PrivateKey privateKey;
        private X509Certificate[] certificateChain;

        ClientAuthTask(String[] keyTypes, X500Principal[] issuers) {
            this.keyTypes = keyTypes;
            this.issuers = issuers;
        }

        /**
         * synchronized with a status guard, so a second run does nothing. Status becomes 1 even
         * when no alias is found; the chain and key then stay null and are read as no client
         * certificate.
         */
        public synchronized void run() {
            if (status == 0) {
                String alias = null;
                X509KeyManager km = protocolSpec.getKeyManager();
                alias = km.chooseClientAlias(keyTypes, issuers, null);
                if (alias != null) {
                    certificateChain = km.getCertificateChain(alias);
                    privateKey = km.getPrivateKey(alias);
                    // As on the inline path, the session is marked locally authenticated only when
                    // an alias was found.
                    recordLayer.setLocalAuthenticated(true);

                    if (DebugLog.isEnabled(decodeString(""))) {
                        DebugLog.printLabeledLine(DebugLog.label, decodeString("") + alias);
                        for (int i = 0; i < certificateChain.length; i++) {
                            DebugLog.printLabeledLine(DebugLog.label, certificateChain[i].toString());
                        }
                    }
                }
                status = 1;
            }
        }

        public PrivateKey getPrivateKey() {
            return privateKey;
        }

        public X509Certificate[] getCertificateChain() {
            return certificateChain;
        }

        static final String clientAuthTag = "";

        /**
         * Returns a copy of the input with each character XORed with one of five mask values,
         * picked by position modulo 5. For example, the character at index 7 uses the case 2 mask.
         * The array from toCharArray is changed in place and the end check runs after each
         * character. Calls inside this class resolve to this copy, not the outer one.
         */
        private static String decodeString(String encoded) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            // character index
            int idx = 0;
            // a single character is decoded before the end check
            boolean checkEnd = length > 1;
            while (true) {
                if (checkEnd) {
                    if (idx >= length) {
                        return new String(chars);
                    }
                    checkEnd = false;
                    continue;
                }
                char[] arr = chars;
                int i = idx;
                while (true) {
                    char c = arr[i];
                    int mask;
                    switch (idx % 5) {
                    case 0:
                        mask = 52;
                        break;

                    case 1:
                        mask = 9;
                        break;

                    case 2:
                        mask = 35;
                        break;

                    case 3:
                        mask = 3;
                        break;

                    default:
                        mask = 57;
                        break;
                    }
                    arr[i] = (char) (c ^ mask);
                    idx++;
                    if (length != 0) {
                        checkEnd = true;
                        break;
                    }
                    arr = chars;
                    i = length;
                }
            }
        }
    }


    /**
     * Produces the premaster secret. For RSA it also owns the ClientKeyExchange message that
     * continueDelegatedHandshake writes in case 14.
     */
    class KeyExchangeTask extends PendingTask
            implements Runnable
    {
        HandshakeMessage message;

        /**
         * The RSA message is built when the task is queued, using serverPublicKey as it stands
         * then. For DH suites message stays null.
         */
        KeyExchangeTask() throws IOException {
            if (keyExchange == K_RSA
                    || keyExchange == K_RSA_EXPORT) {
                message =
                    new RsaClientKeyExchange(protocolVersion, enabledProtocols.maxVersion, protocolSpec.getSecureRandom(), serverPublicKey);
            }
        }

        HandshakeMessage getMessage() {
            return message;
        }

        /**
         * The DH branch needs dhKeys from DhKeyGenTask and the stored peer value. Like the inline
         * path, it zeroes the secret bytes after handing them to setPreMasterSecret.
         */
        public synchronized void run() {
            if (status == 0) {
                byte[] preMasterSecret = null;
                if (message != null) {
                    preMasterSecret = ((RsaClientKeyExchange)message).preMaster;
                } else {
                    preMasterSecret = dhKeys.computeSharedSecret(peerDhPublicValue);
                }
                setPreMasterSecret(preMasterSecret);
                Arrays.fill(preMasterSecret, (byte) 0x00);
                // Status 1 is what case 15 of continueDelegatedHandshake waits for before it sends
                // Finished.
                status = 1;

                if ( DebugLog.isEnabled(decodeString(""))) {
                    DebugLog.printLabeledLine(DebugLog.label, decodeString(""));
                }
            }
        }

        static final String keyExchangeTag = "";

        /**
         * Same character scheme as the other copies, with this class's own five masks. Calls
         * inside KeyExchangeTask resolve here.
         */
        private static String decodeString(String encoded) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            // character index
            int idx = 0;
            // a single character is decoded before the end check
            boolean checkEnd = length > 1;
            while (true) {
                if (checkEnd) {
                    if (idx >= length) {
                        return new String(chars);
                    }
                    checkEnd = false;
                    continue;
                }
                char[] arr = chars;
                int i = idx;
                while (true) {
                    char c = arr[i];
                    int mask;
                    switch (idx % 5) {
                    case 0:
                        mask = 27;
                        break;

                    case 1:
                        mask = 112;
                        break;

                    case 2:
                        mask = 1;
                        break;

                    case 3:
                        mask = 38;
                        break;

                    default:
                        mask = 24;
                        break;
                    }
                    arr[i] = (char) (c ^ mask);
                    idx++;
                    if (length != 0) {
                        checkEnd = true;
                        break;
                    }
                    arr = chars;
                    i = length;
                }
            }
        }
    }


    /**
     * Generates the client Diffie-Hellman key pair from the server's prime and generator, and
     * stores it in the shared dhKeys field.
     */
    class DhKeyGenTask extends PendingTask
            implements Runnable
    {
        BigInteger dhPrime;
        BigInteger dhGenerator;
        boolean exportable;

        DhKeyGenTask(BigInteger prime, BigInteger generator,
                boolean exportable)
        {
            this.dhPrime = prime;
            this.dhGenerator = generator;
            this.exportable = exportable;
        }

        /**
         * Repeats the inline initDhKeys step: a 512-bit secret for exportable suites and 1024
         * otherwise. It sets status 1 once dhKeys is ready.
         */
        public synchronized void run() {
            if (status == 0) {
                dhKeys = new DhKeyAgreement(dhPrime, dhGenerator);

                int secretSize = (exportable ? 512 : 1024);

                dhKeys.generateKeyPair(
                        protocolSpec.getSecureRandom(), secretSize);
                status = 1;

                if ( DebugLog.isEnabled(decodeString(""))) {
                    DebugLog.printLabeledLine(DebugLog.label, decodeString(""));
                }
            }
        }

        static final String keyGenTag = "";

        /**
         * Same character scheme as the other copies, with this class's own five masks. Calls
         * inside DhKeyGenTask resolve here.
         */
        private static String decodeString(String encoded) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            // character index
            int idx = 0;
            // a single character is decoded before the end check
            boolean checkEnd = length > 1;
            while (true) {
                if (checkEnd) {
                    if (idx >= length) {
                        return new String(chars);
                    }
                    checkEnd = false;
                    continue;
                }
                char[] arr = chars;
                int i = idx;
                while (true) {
                    char c = arr[i];
                    int mask;
                    switch (idx % 5) {
                    case 0:
                        mask = 127;
                        break;

                    case 1:
                        mask = 106;
                        break;

                    case 2:
                        mask = 13;
                        break;

                    case 3:
                        mask = 99;
                        break;

                    default:
                        mask = 2;
                        break;
                    }
                    arr[i] = (char) (c ^ mask);
                    idx++;
                    if (length != 0) {
                        checkEnd = true;
                        break;
                    }
                    arr = chars;
                    i = length;
                }
            }
        }
    }


    /**
     * Runs the server trust check later. It takes either a full chain from a Certificate message
     * or a null chain with a preset auth type for anonymous suites.
     */
    class CertificateValidationTask extends PendingTask
            implements Runnable
    {
        private X509Certificate[] certificateChain;
        private String authType;

        CertificateValidationTask(X509Certificate[] certificateChain) {
            this.certificateChain = certificateChain;
        }

        void setAuthType(String authType) {
            this.authType = authType;
        }

        public synchronized void run() {
            if (status == 0) {
                String reason;

                X509TrustManager tm = protocolSpec.getX509TrustManager();
                // When no auth type was preset, it is worked out at run time. keyExchangeSeen is
                // read at that moment, so RSA_EXPORT gives plain RSA only if no server key
                // exchange had arrived yet.
                if (authType == null) {
                    String alg;
                    if (keyExchange == K_RSA_EXPORT
                            && !keyExchangeSeen) {
                        alg = K_RSA.name;
                    } else {
                        alg = keyExchange.name;
                    }
                    authType = alg;
                }
                try {
                    tm.checkServerTrusted(certificateChain, authType);
                } catch (CertificateException e) {
                    if (DebugLog.isEnabled(decodeString(""))) {
                        DebugLog.printLabeled(DebugLog.label, decodeString("") + e.toString());
                        e.printStackTrace();
                    }
                    // The alert calls can throw IOException. That is caught and logged so that run
                    // still records the failure below instead of throwing.
                    try {
                        // Get the reason from the exception and get the certificate
                        // error type.
                        reason = e.getMessage();
                        if (reason != null) {
                            // Same message-to-alert mapping as processServerCertificate: 45 or 44
                            // by substring, and 46 as the general case.
                            if (reason.indexOf(decodeString("")) != -1 ||
                                reason.indexOf(decodeString("")) != -1) {
                                connection.fatalAlertCause((byte)45, e);
                            }

                            if (reason.indexOf(decodeString("")) != -1) {
                                connection.fatalAlertCause((byte)44, e);
                            }
                        }
                        connection.fatalAlertCause((byte)46, e);
                    } catch (IOException ie) {
                        if (DebugLog.isEnabled(decodeString(""))) {
                            DebugLog.printLabeled(DebugLog.label, decodeString("") + ie.toString());
                            ie.printStackTrace();
                        }
                    }
                    // The failure is kept as an IOException with the original cause, and status 2
                    // marks the task as failed for whoever polls it.
                    error = (IOException) new IOException(e.getMessage()).initCause(e);
                    status = 2;
                    return;
                }
                status = 1;
                if (DebugLog.isEnabled(decodeString(""))) {
                    DebugLog.printLabeledLine(DebugLog.label, decodeString(""));
                }
            }
        }

        static final String trustFailureTag = "";
        static final String trustSuccessTag = "";


        /**
         * Same character scheme as the other copies, with this class's own five masks. Calls
         * inside CertificateValidationTask resolve here.
         */
        private static String decodeString(String encoded) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            // character index
            int idx = 0;
            // a single character is decoded before the end check
            boolean checkEnd = length > 1;
            while (true) {
                if (checkEnd) {
                    if (idx >= length) {
                        return new String(chars);
                    }
                    checkEnd = false;
                    continue;
                }
                char[] arr = chars;
                int i = idx;
                while (true) {
                    char c = arr[i];
                    int mask;
                    switch (idx % 5) {
                    case 0:
                        mask = 2;
                        break;

                    case 1:
                        mask = 1;
                        break;

                    case 2:
                        mask = 49;
                        break;

                    case 3:
                        mask = 110;
                        break;

                    default:
                        mask = 14;
                        break;
                    }
                    arr[i] = (char) (c ^ mask);
                    idx++;
                    if (length != 0) {
                        checkEnd = true;
                        break;
                    }
                    arr = chars;
                    i = length;
                }
            }
        }
    }


    /**
     * Outer copy of the character scheme, used by the handshaker's own methods. Each character is
     * XORed with one of five masks chosen by index modulo 5, in a private char array, and a new
     * String is returned once every index has been handled.
     */
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        // character index
        int idx = 0;
        // a single character is decoded before the end check
        boolean checkEnd = length > 1;
        while (true) {
            if (checkEnd) {
                if (idx >= length) {
                    return new String(chars);
                }
                checkEnd = false;
                continue;
            }
            char[] arr = chars;
            int i = idx;
            while (true) {
                char c = arr[i];
                int mask;
                switch (idx % 5) {
                case 0:
                    mask = 106;
                    break;

                case 1:
                    mask = 73;
                    break;

                case 2:
                    mask = 88;
                    break;

                case 3:
                    mask = 6;
                    break;

                default:
                    mask = 93;
                    break;
                }
                arr[i] = (char) (c ^ mask);
                idx++;
                if (length != 0) {
                    checkEnd = true;
                    break;
                }
                arr = chars;
                i = length;
            }
        }
    }
}
