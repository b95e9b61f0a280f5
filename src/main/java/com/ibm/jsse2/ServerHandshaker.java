/*
 * Runs the server side of an SSL/TLS handshake. processHandshakeMessage takes each inbound client
 * message (ClientHello, Certificate, ClientKeyExchange, CertificateVerify, Finished) and writes
 * the server's replies to outputStream. processClientHello picks the version and either resumes a
 * cached session or chooses a cipher suite through selectCipherSuite and tryKeyExchange. Those two
 * load key-manager credentials and ephemeral RSA or Diffie-Hellman keys into shared fields, which
 * later decrypt or agree the premaster secret. With delegateTasks set, costly steps become
 * PendingTask objects in pendingTasks, checks needing the master secret wait in deferredChecks,
 * and pendingType records where continueDelegatedHandshake and getHandshakeStatus resume. A static
 * system-property policy governs renegotiation.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.HandshakeMessage.Certificate2;
import com.ibm.jsse2.HandshakeMessage.CertificateRequest;
import com.ibm.jsse2.HandshakeMessage.CertificateVerify;
import com.ibm.jsse2.HandshakeMessage.ClientHello;
import com.ibm.jsse2.HandshakeMessage.Finished;
import com.ibm.jsse2.HandshakeMessage.HelloRequest;
import com.ibm.jsse2.HandshakeMessage.ServerDHKeyExchange;
import com.ibm.jsse2.HandshakeMessage.ServerHello;
import com.ibm.jsse2.HandshakeMessage.ServerHelloDone;
import com.ibm.jsse2.HandshakeMessage.ServerKeyExchange;
import com.ibm.jsse2.HandshakeMessage.ServerRSAKeyExchange;

/**
 * Server (responder) part of SSL/TLS handshake protocol.
 */
final class ServerHandshaker extends HandshakeEngineBase {
	// SSLEngineImpl.CLIENT_AUTH_NONE, CLIENT_AUTH_WANT (requested) or CLIENT_AUTH_NEED (required)
	private byte clientAuthMode;

	/**
	 * Filled only by chooseServerCredentials after the key manager supplies a matching key and a
	 * non-empty chain; element 0 is the server's own certificate.
	 */
	private X509Certificate[] serverCertChain;
	/**
	 * Starts as the certificate's key, but is replaced by ephemeralPrivateKey once a
	 * ServerRSAKeyExchange has been built, so RsaClientKeyExchange then decrypts with the
	 * ephemeral key.
	 */
	private PrivateKey serverPrivateKey;

	// set when an ephemeral RSA key is to be sent
	private boolean ephemeralKeyEnabled = false;

	/**
	 * Set when a non-empty client chain is accepted and cleared by processCertificateVerify;
	 * processFinished rejects the handshake if it is still set, so a certificate must be followed
	 * by CertificateVerify.
	 */
	private boolean clientCertReceived = false; // From Certificate message

	/**
	 * The ephemeral RSA pair, filled by generateEphemeralKeyPair; both are cleared per suite in
	 * tryKeyExchange.
	 */
	private PrivateKey ephemeralPrivateKey;
	private PublicKey ephemeralPublicKey;

	/**
	 * Diffie-Hellman state for DHE and anonymous DH suites; computeDhPremaster needs it to have
	 * been set during suite selection.
	 */
	private DhKeyAgreement ephemeralKeys;

	// protocol and key negotiation info
	private ProtocolVersion clientVersion;

	/**
	 * Holds a CertificateVerifyCheck and a FinishedVerifier that could not run yet because the
	 * master secret was not derived; each is removed once it has run.
	 */
	private HashMap deferredChecks = new HashMap();

	final boolean clientAuthSupported = true;

	final boolean renegotiationAllowed = false;

	// set for a renegotiation: failed or successful resumption is then checked against the renegotiation policy
	private boolean renegotiating;

	// renegotiation policy read from a system property
	static boolean allowFullRenegotiation;
	/**
	 * Both flags are fixed once by the static initializer below and read by checkFullRenegotiation
	 * and checkAbbreviatedRenegotiation.
	 */
	static boolean allowAbbreviatedRenegotiation;

	static {
		// Reads the renegotiation policy property inside doPrivileged so a caller lacking property
		// permission still gets it; a null result means the property is unset.
		String mode = (String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return System.getProperty(decode(""));
			}

			// Restores a string literal that is stored XOR-scrambled.
			private static String decode(String encoded) {
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				int index = 0;
				do {
					int key;
					// The key for each character cycles with period five on its index, so index 7
					// uses the key of case 2; XOR with the same key restores what it scrambled.
					switch (index % 5) {
					case 0:
						key = 94;
						break;
					case 1:
						key = 3;
						break;
					case 2:
						key = 66;
						break;
					case 3:
						key = 20;
						break;
					default:
						key = 8;
						break;
					}
					chars[index] = (char) (chars[index] ^ key);
					index++;
				} while (index < length);
				return new String(chars);
			}
		});
		// Three recognised values, compared case-insensitively, map to: both kinds of
		// renegotiation allowed, only abbreviated allowed, or neither.
		if (mode != null) {
			if (mode.equalsIgnoreCase(decode(""))) {
				allowFullRenegotiation = true;
				allowAbbreviatedRenegotiation = true;
				if (debugHelper != null && DebugLog.isEnabled(decode("")))
					System.out.println(decode(""));
			} else if (mode.equalsIgnoreCase(decode(""))) {
				allowFullRenegotiation = false;
				allowAbbreviatedRenegotiation = true;
				if (debugHelper != null && DebugLog.isEnabled(decode("")))
					System.out.println(decode(""));
			} else if (mode.equalsIgnoreCase(decode(""))) {
				allowFullRenegotiation = false;
				allowAbbreviatedRenegotiation = false;
				if (debugHelper != null && DebugLog.isEnabled(decode("")))
					System.out.println(decode(""));
			} else {
				// Any unrecognised value falls back to the strictest setting, with neither kind of
				// renegotiation allowed.
				allowFullRenegotiation = false;
				allowAbbreviatedRenegotiation = false;
				if (debugHelper != null && DebugLog.isEnabled(decode("")))
					System.out.println(decode("") + mode);
			}
		} else {
			// With the property unset, renegotiation of both kinds is refused.
			allowFullRenegotiation = false;
			allowAbbreviatedRenegotiation = false;
			if (debugHelper != null && DebugLog.isEnabled(decode("")))
				System.out.println(decode(""));
		}
	}

	/*
	 * Constructor
	 */
	ServerHandshaker(ConnectionContext context, ProtocolSpec protocolSpec, SessionState enabledProtocols, byte clientAuthMode,
			boolean renegotiating) {
		// The base class is told whether client authentication is wanted or needed;
		// CLIENT_AUTH_WANT and CLIENT_AUTH_NEED both count as true.
		super(context, protocolSpec, enabledProtocols, clientAuthMode != SSLEngineImpl.CLIENT_AUTH_NONE, false);
		this.clientAuthMode = clientAuthMode;
		this.renegotiating = renegotiating;
	}
	
	/**
	 * Changes the mode for later steps only; a CertificateRequest already written is not affected.
	 */
	void setClientAuthMode(byte mode) {
		clientAuthMode = mode;
	}
 
	/**
	 * Asks the ephemeral key manager for a pair sized by the exportable flag; false means no pair
	 * was available, and tryKeyExchange then rejects the suite.
	 */
	private boolean generateEphemeralKeyPair(boolean exportable) {
		KeyPair kp = protocolSpec.getEphemeralKeyManager().getKeyPair(exportable,
				protocolSpec.getSecureRandom());
		if (kp == null)
			return false;
		ephemeralPublicKey = (RSAPublicKey) kp.getPublic();
		ephemeralPrivateKey = kp.getPrivate();
		return true;
	}
	
	private void initEphemeralKeys(boolean exportable) {
		// The flag is inverted before use: an exportable suite passes false to DhKeyAgreement and
		// asks for 512 bits, a non-exportable one passes true and asks for 768.
		exportable = !exportable;
		ephemeralKeys = new DhKeyAgreement(exportable);
		int keySize = exportable ? 768 : 512;
				
		ephemeralKeys.generateKeyPair(protocolSpec.getSecureRandom(), keySize); 
	}		 

	/*
	 * Process inbound message.
	 */
	void processHandshakeMessage(byte messageType, int messageLen) throws IOException {

		// The state machine within this handshaker should be trusted
		if (handshakeState > messageType && handshakeState != 16
				&& messageType != 15)
			throw new SSLProtocolException(decode("")
					+ handshakeState + decode("")
					+ messageType);

		// The guard just above rejects a type number below handshakeState, except that state 16
		// (ClientKeyExchange) or type 15 (CertificateVerify) bypasses it, because
		// CertificateVerify arrives after ClientKeyExchange although its number is lower.
		switch (messageType) {
		case HandshakeMessage.TYPE_CLIENT_HELLO:
			// Rewinding to the mark and skipping exactly messageLen bytes leaves the buffer at the
			// end of the message even when the parser read fewer bytes, so trailing data is not
			// taken as the next message.
			inputBuffer.mark(messageLen);
			ClientHello hello = new ClientHello(inputBuffer);
			
			inputBuffer.reset();
			inputBuffer.skip(messageLen);									

			processClientHello(hello);
			break;
		case HandshakeMessage.TYPE_CERTIFICATE:
			// throws an exception if verification fails
			if (clientAuthMode == SSLEngineImpl.CLIENT_AUTH_NONE) {
				// Alert 10 is unexpected_message: a Certificate is only legal when the server
				// asked for one.
				connection.fatalAlert((byte) 10, decode(""));
			}			
			processCertificate(new Certificate2(inputBuffer));			
			break;
		case HandshakeMessage.TYPE_CLIENT_KEY_EXCHANGE:
			byte [] preMasterSecret = null;			
			// RSA suites decrypt the premaster with serverPrivateKey, which is the ephemeral key
			// if a ServerRSAKeyExchange was sent; the client's offered version is passed along
			// with the negotiated one.
			if ((keyExchange == K_RSA)
					|| (keyExchange == K_RSA_EXPORT)) {
				RsaClientKeyExchange rsaKeyEx = new RsaClientKeyExchange(protocolVersion, clientVersion,
						protocolSpec.getSecureRandom(), inputBuffer, messageLen, serverPrivateKey);
				preMasterSecret = getRsaPremaster(rsaKeyEx);
			} else {
				// Every other suite chosen by tryKeyExchange uses Diffie-Hellman, so ephemeralKeys
				// must already hold this side's pair.
				preMasterSecret = computeDhPremaster(new DhClientKeyExchange(inputBuffer));
			}

			// Deriving the master secret is handed to a DeferredKeyExchange task;
			// processCertificateVerify and processFinished look at its status to decide whether
			// their checks can run now.
			if (delegateTasks) {
				// register a deferred task
				DeferredKeyExchange dke = new DeferredKeyExchange(preMasterSecret);
				pendingTasks.put(decode(""), dke);
				if (DebugLog.isEnabled(decode("")))
					DebugLog.printLabeledLine(DebugLog.label, decode(""));
			} else {
				setPreMasterSecret(preMasterSecret);
				// The local array is zeroed as soon as setPreMasterSecret returns, so nothing
				// later in this method may read it.
				Arrays.fill(preMasterSecret, (byte) 0);
			} 
			break; 
		case HandshakeMessage.TYPE_CERTIFICATE_VERIFY:
			processCertificateVerify(new CertificateVerify(inputBuffer));
			break;
		case HandshakeMessage.TYPE_FINISHED:
			processFinished(new Finished(protocolVersion, inputBuffer));			
			break;		
		default:
			throw new SSLProtocolException(
				decode("") + messageType);
		}

		// handshakeState only moves forward, and never to 15, so after CertificateVerify it stays
		// at 16 and the following Finished (20) still passes the guard.
		if (handshakeState < messageType && messageType != 15)
			handshakeState = messageType;
	}
	
	/**
	 * Process the ClientHello message.
	 */
	private void processClientHello(ClientHello mesg) throws IOException {
		if (debugHelper != null && DebugLog.isEnabled(decode("")))
			mesg.print(System.out);
	
		// The ClientHello bytes go into the handshake hash before anything is written, keeping the
		// hash in wire order.
		inputBuffer.updateDigest();
		
		ServerHello serverHello = new ServerHello();
		clientVersion = mesg.version;

		// A client offering a version below MINIMUM is refused outright instead of being raised to
		// a supported version.
		if (clientVersion.value < ProtocolVersion.MINIMUM.value) {
			throw new SSLHandshakeException(decode("")
					+ clientVersion + decode(""));
		}

		//	negotiate protocol version
		ProtocolVersion selectedVersion = null;
		// The lower of the client's version and MAXIMUM is used: if the client offers a value
		// above MAXIMUM, MAXIMUM is chosen, and an offer at or below it is taken as is.
		if (clientVersion.value <= ProtocolVersion.MAXIMUM.value) {
			selectedVersion = clientVersion;
		} else {
			selectedVersion = ProtocolVersion.MAXIMUM;
		}
		setProtocolVersion(selectedVersion);
		serverHello.version = protocolVersion;

		// Random ...
		clientRandom = mesg.random;
		serverRandom = new HandshakeRandom(protocolSpec.getSecureRandom());
		serverHello.random = serverRandom;

		// A null recordLayer after the resumption checks means a new session must be created
		// below.
		recordLayer = null;

		// Check the cached sessions
		RecordLayer previous = null;

		// An empty session id means the client is not asking to resume, which for a renegotiation
		// counts as a full handshake.
		if (mesg.sessionId.length() != 0) {
			byte[] sessionId = mesg.sessionId.getBytes();
			
			previous = ((SessionCache) protocolSpec
					.engineGetServerSessionContext()).findSession(sessionId);
			
			// An unknown session id cannot be resumed; during renegotiation that is a full
			// handshake and must pass the full-renegotiation policy.
			if (previous == null) {
				resumingSession = false;
				if (renegotiating) {
					if (debugHelper != null && DebugLog.isEnabled(decode("")))
						System.out.println(decode(""));
					checkFullRenegotiation();
				}
			}
					
			SessionId sid = connection.getSessionId();
			
			// During renegotiation only the connection's current session may be resumed; asking
			// for any other id forces a full handshake.
			if (!mesg.sessionId.equals(sid)) {
				if (renegotiating) {
					previous = null;
					resumingSession = false;
					if (debugHelper != null && DebugLog.isEnabled(decode("")))
						System.out.println(decode(""));
					checkFullRenegotiation();
				}
			}

			// A cached session is resumed only if it is marked resumable, was made under the
			// version just negotiated, holds a client certificate when client authentication is
			// on, and its suite is still usable and offered by the client.
			if (previous != null) {
				resumingSession = previous.isResumable();
				if (resumingSession) {
					if (previous.getProtocolVersion() != protocolVersion) {
						if (renegotiating)
							if (debugHelper != null && DebugLog.isEnabled(decode("")))
								System.out.println(decode(""));
						resumingSession = false;
					}	
				}
				if (resumingSession && (clientAuthMode != SSLEngineImpl.CLIENT_AUTH_NONE)) {
					try {
						// The result is ignored; the call only tests that the cached session has
						// an authenticated client, shown by SSLPeerUnverifiedException when it has
						// none.
						previous.getPeerCertificates();
					} catch (SSLPeerUnverifiedException ex) {
						if (renegotiating)
							if (debugHelper != null && DebugLog.isEnabled(decode("")))
								System.out.println(decode(""));
						resumingSession = false;						
					}
				}
				if (resumingSession) {
					CipherSuite prevSuite = previous.getSuite();
					if (!isUsable(prevSuite) || !mesg.cipherSuites.contains(prevSuite)) {
						if (renegotiating)
							if (debugHelper != null && DebugLog.isEnabled(decode("")))
								System.out.println(decode(""));
						resumingSession = false;						
					}
					else {
						// A resumption that passes every check is an abbreviated handshake, so
						// during renegotiation the abbreviated policy applies instead of the full
						// one.
						if (renegotiating) {
							if (debugHelper != null && DebugLog.isEnabled(decode("")))
								System.out.println(decode(""));
							checkAbbreviatedRenegotiation();											
						}
						
						setCipherSuite(prevSuite);
					}
				}
				if (resumingSession) {
					recordLayer = previous;
					if (debugHelper != null) {
						if (DebugLog.isEnabled(decode(""))
								|| DebugLog.isEnabled(decode("")))
							System.out.println(decode("") + recordLayer);
					}					
				} else {
					// A cached session that failed a check falls back to a full handshake, which
					// during renegotiation needs the full-renegotiation policy.
					if (renegotiating) {
						if (debugHelper != null && DebugLog.isEnabled(decode("")))
							System.out.println(decode(""));
						checkFullRenegotiation();
					}
				}				
			}
		} else {
			if (renegotiating) {
				if (debugHelper != null && DebugLog.isEnabled(decode("")))
					System.out.println(decode(""));
				checkFullRenegotiation();
			}
		}

		if (recordLayer == null) {
			// A full handshake needs a new session; with session creation disabled no handshake
			// can proceed.
			if (!enableSessionCreation)
				throw new SSLException(decode(""));
			// Suite selection, which may generate keys, becomes a DeferredServerHello task;
			// pendingType 2 makes continueDelegatedHandshake write the ServerHello and the rest of
			// the flight once the task has run.
			if (delegateTasks) {
				DeferredServerHello deferredHello = new DeferredServerHello(mesg, serverHello, selectedVersion);
				pendingTasks.put(decode(""), deferredHello);
				pendingType = 2;
				if (DebugLog.isEnabled(decode("")))
					DebugLog.printLabeledLine(DebugLog.label, decode(""));
				return;
			}
			// select the cipher suite from the client's list
			selectCipherSuite(mesg, selectedVersion);			 	
			// The new session takes the version and suite just chosen and the peer's host and
			// port.
			recordLayer = new RecordLayer(this.protocolVersion, cipherSuite, protocolSpec.getSecureRandom(),
				connection.getPeerHost(), connection.getPort());
		}
		
		// The ServerHello echoes the session's id, so a resumed session repeats the id the client
		// sent.
		serverHello.cipherSuite = cipherSuite;
		serverHello.sessionId = recordLayer.getSessionId();
		serverHello.compressionMethod = recordLayer.getCompression();

		if (debugHelper != null && DebugLog.isEnabled(decode(""))) {
			serverHello.print(System.out);
			System.out.println(decode("") + recordLayer.getSuite());
		}
				
		serverHello.writeMessage(outputStream);
		// On resumption the server sends ChangeCipherSpec and Finished right after ServerHello;
		// with delegated tasks, key derivation runs first as a task and pendingType 3 resumes at
		// the flush.
		if (resumingSession) {
			if (delegateTasks) {
				// register a deferred task
				KeyDerivationTask kdt = new KeyDerivationTask(recordLayer.getMasterSecret());
				pendingTasks.put(decode(""), kdt);
				pendingType = 3;
				if (DebugLog.isEnabled(decode("")))
					DebugLog.printLabeledLine(DebugLog.label, decode(""));
				return;
			}
			// Keys come from the cached master secret; sendFinished(true) leaves handshakeState
			// unchanged because the client's Finished is still to come.
			deriveKeyBlock(recordLayer.getMasterSecret());
			sendFinished(true);
			return;
		} else {
			// send the server certificate
			if (keyExchange != K_DH_ANON) {
				// Every suite except anonymous DH is chosen only after chooseServerCredentials
				// succeeded, so a missing chain here means the selection state is inconsistent.
				if (serverCertChain == null)
					throw new RuntimeException(decode(""));

				Certificate2 certMsg = new Certificate2(serverCertChain);
				// register with session ...
				recordLayer.setLocalCertificates(serverCertChain);
				if (debugHelper != null && DebugLog.isEnabled(decode("")))
					certMsg.print(System.out);

				certMsg.writeMessage(outputStream);
			} else {
				// server can only authenticate as anon; just defensive.
				if (serverCertChain != null)
					throw new RuntimeException(decode(""));
			}
		}

		ServerKeyExchange smg = null;
		// Plain RSA sends a key exchange message only in the second selection round, where
		// ephemeralKeyEnabled is set; the message is signed with the certificate key before
		// serverPrivateKey is switched to the ephemeral key.
		if (keyExchange == K_RSA) {
			if (!ephemeralKeyEnabled)
				smg = null;
			else {
				try {
					smg = new ServerRSAKeyExchange(ephemeralPublicKey,
						serverPrivateKey, clientRandom, serverRandom, protocolSpec.getSecureRandom());
					// the premaster secret is decrypted with the ephemeral key
					serverPrivateKey = ephemeralPrivateKey;
				} catch (GeneralSecurityException e) {
					throwSslException(decode(""), e);
					smg = null;
				}
			}
		} else if (keyExchange == K_RSA_EXPORT) {
			// An export suite with a certificate modulus of at most 512 bits uses the certificate
			// key directly; a 1024-bit modulus fails that test, so the ephemeral key made in
			// tryKeyExchange is sent instead.
			PublicKey pub = serverCertChain[0].getPublicKey();
			if (!ephemeralKeyEnabled &&
					((RSAPublicKey)pub).getModulus().bitLength() <= 512) {
				smg = null;
			} else {
				try {
					smg = new ServerRSAKeyExchange(ephemeralPublicKey,
							serverPrivateKey, clientRandom, serverRandom, protocolSpec.getSecureRandom());
					// the premaster secret is decrypted with the ephemeral key
					serverPrivateKey = ephemeralPrivateKey;
				} catch (GeneralSecurityException e) {
					throwSslException(decode(""), e);
					smg = null;
				}
			}
		} else if (keyExchange == K_DHE_DSS
				|| keyExchange == K_DHE_RSA) {
			// DHE suites send the ephemeral DH public value signed with the certificate key over
			// both hello randoms.
			try {
				smg = new ServerDHKeyExchange(ephemeralKeys,
						 serverPrivateKey, clientRandom.randomBytes, serverRandom.randomBytes, protocolSpec.getSecureRandom());
			} catch (GeneralSecurityException e) {
				throwSslException(decode(""), e);
				smg = null;
			}
		} else if (keyExchange == K_DH_ANON) {
			// Anonymous DH sends the public value without a signature.
			smg = new ServerDHKeyExchange(ephemeralKeys);
		} else {
			throw new RuntimeException(decode("")
					+ keyExchange);
		}
		if(smg != null) {
			if (debugHelper != null && DebugLog.isEnabled(decode("")))
				smg.print(System.out);
			smg.writeMessage(outputStream);
		}

		// No certificate is requested for anonymous DH suites, and the issuers listed come from
		// the trust manager that later checks the client chain.
		if (clientAuthMode != SSLEngineImpl.CLIENT_AUTH_NONE && keyExchange != K_DH_ANON) {
			X509Certificate[] certList = protocolSpec.getX509TrustManager().getAcceptedIssuers();
			CertificateRequest cr = new CertificateRequest(certList, keyExchange);
			if (debugHelper != null && DebugLog.isEnabled(decode("")))
				cr.print(System.out);
			cr.writeMessage(outputStream);
		}

		// ServerHelloDone ends the flight, and the flush puts everything buffered on the wire
		// together.
		ServerHelloDone shd = new ServerHelloDone();
		if (debugHelper != null && DebugLog.isEnabled(decode("")))
			shd.print(System.out);
		shd.writeMessage(outputStream);
		outputStream.flush();
	}
	
	/**
	 * Goes through the client's list in the client's order, at most twice: the first round uses
	 * certificate keys, and the second retries with ephemeral RSA keys or anonymous DH; the first
	 * suite that tryKeyExchange accepts wins.
	 */
	private void selectCipherSuite(ClientHello mesg, ProtocolVersion selectedVersion) throws IOException {
		boolean init = true;
		for (int round = 0; round <=1; round++) {
			Iterator cit = mesg.cipherSuites.iterator();
			while (cit.hasNext()) {
				CipherSuite cs = (CipherSuite)cit.next();
				// When client authentication is required, anonymous DH is skipped because it sends
				// no CertificateRequest.
				if (isUsableFor(cs, selectedVersion)
						&& (clientAuthMode != SSLEngineImpl.CLIENT_AUTH_NEED || cs.keyExchange != K_DH_ANON)
							&& tryKeyExchange(cs, init))
					return;
			}
			init = false; // second round with ephemeral RSA keys
		}
		// If neither round finds a suite, alert 40 (handshake_failure) is raised.
		connection.fatalAlert((byte) 40, decode(""));
	}

	boolean tryKeyExchange(CipherSuite cs, boolean init) {
		// A resumed session keeps its cached suite and credentials, so any suite is accepted here
		// without loading keys.
		if (resumingSession)
			return true;
		
		CipherSuite.KeyExchange keyExAlg = cs.keyExchange;
		
		// preset per cipher suite
		serverPrivateKey = null;
		// Fields are cleared for each candidate so that a suite rejected halfway leaves no
		// credentials or keys from an earlier candidate.
		serverCertChain = null;
		ephemeralKeys = null;
		ephemeralPrivateKey = null;
		ephemeralPublicKey = null;
		
		// The first round needs a certificate whose key algorithm matches the suite; DHE and
		// anonymous DH also get a fresh DH pair.
		if (init) {	
			if ((keyExAlg == K_RSA)
					|| (keyExAlg == K_RSA_EXPORT)
					|| (keyExAlg == K_DHE_RSA)) {
				if (!chooseServerCredentials(decode("")))
					return false;
				// An export RSA suite needs an RSA certificate, and a modulus over 512 bits needs
				// an ephemeral pair, which the ServerKeyExchange will carry.
				if (keyExAlg == K_RSA_EXPORT) {
					PublicKey pub = serverCertChain[0].getPublicKey();
					if (!(pub instanceof RSAPublicKey))
						return false;
					if (((RSAPublicKey) pub).getModulus().bitLength() > 512) {
						if (!generateEphemeralKeyPair(cs.exportable))
							return false;
					}
				} else if (keyExAlg == K_DHE_RSA) {
					initEphemeralKeys(cs.exportable);
				}
			} else if (keyExAlg == K_DHE_DSS) {
				if (!chooseServerCredentials(decode("")))
					return false;
				initEphemeralKeys(cs.exportable);
			} else if(keyExAlg == K_DH_ANON) {
				initEphemeralKeys(cs.exportable);
			} else {
				throw new RuntimeException(decode("")
						+ cs);
			}
		} else {
			// second round: only RSA suites with an ephemeral key, or anonymous DH
			if ((keyExAlg != K_RSA)
					&& (keyExAlg != K_RSA_EXPORT)
					&& (keyExAlg != K_DH_ANON))
				return false;
			// In the second round, RSA suites still need a matching certificate to sign the
			// ephemeral key, and ephemeralKeyEnabled makes processClientHello send it.
			if (keyExAlg == K_DH_ANON) {
				initEphemeralKeys(cs.exportable);
			} else {
				if (!chooseServerCredentials(decode("")))
					return false;
				if (!generateEphemeralKeyPair(cs.exportable))
					return false;
				ephemeralKeyEnabled = true;
			}
			
		}

		// Only a suite for which every needed key was obtained reaches here and becomes the
		// negotiated suite.
		setCipherSuite(cs);
		return true;
	}

	/**
	 * Takes the key manager's alias for the algorithm name and requires a private key and a
	 * non-empty chain; the fields are set only on full success, so a false result leaves them as
	 * tryKeyExchange reset them.
	 */
	private boolean chooseServerCredentials(String algorithm) {
		X509KeyManager keyManager = protocolSpec.getKeyManager();
		String alias = keyManager.chooseServerAlias(algorithm, null, null);
		if (alias == null)
			return false;
		PrivateKey privateKey = keyManager.getPrivateKey(alias);
		if (privateKey == null)
			return false;
		X509Certificate[] certs = keyManager.getCertificateChain(alias);
		if ((certs == null) || (certs.length == 0))
			return false;
		// Both the private key and the leaf certificate's public key must report exactly the
		// requested algorithm name, compared case-sensitively.
		PublicKey publicKey = certs[0].getPublicKey();
		// check if algorithm matches
		if (!privateKey.getAlgorithm().equals(algorithm)
				|| !publicKey.getAlgorithm().equals(algorithm))
			return false;
		serverPrivateKey = privateKey;
		serverCertChain = certs;
		return true;
	}
	
	/**
	 * The premaster is the DH shared secret of this side's ephemeral pair and the public value the
	 * client sent.
	 */
	private byte[] computeDhPremaster(DhClientKeyExchange preMaster)
		throws IOException {
		if (debugHelper != null && DebugLog.isEnabled(decode("")))
			preMaster.print(System.out);
		return ephemeralKeys.computeSharedSecret(preMaster.getPublicValue());
	}

	/*
	 * Process the CertificateVerify message. 
	 */
	private void processCertificateVerify(CertificateVerify mesg) 
		throws IOException {
		if (debugHelper != null && DebugLog.isEnabled(decode("")))
			mesg.print(System.out);
		
		// The signature is checked with the public key of the leaf certificate recorded by
		// processCertificate.
		try {
			X509Certificate[] peers = recordLayer.getPeerCertificates();
			PublicKey peerKey = peers[0].getPublicKey();
			// Without delegation the master secret already exists, so the signature is checked
			// against the current handshake hash at once; a failure raises alert 42
			// (bad_certificate).
			if (!delegateTasks) { 
				if (!mesg.verify(protocolVersion, handshakeHash, peerKey,
						recordLayer.getMasterSecret()))
					connection.fatalAlert((byte) 42, decode(""));
			} else {				
				DeferredKeyExchange dke = (DeferredKeyExchange) pendingTasks
						.get(decode(""));
				// Status 0 means the DeferredKeyExchange has not run and no master secret exists,
				// so the check is stored with the digests of this moment and run later by
				// continueDelegatedHandshake or getHandshakeStatus.
				if (dke.getStatus() == 0) {
					// postponed until the premaster secret is set
					CertificateVerifyCheck cvc = new CertificateVerifyCheck(mesg, handshakeHash,
							peerKey);
					deferredChecks.put(decode(""), cvc);
					if (DebugLog.isEnabled(decode("")))
						DebugLog.printLabeledLine(DebugLog.label,
								decode(""));
				} else {
					if (!mesg.verify(protocolVersion, handshakeHash, peerKey, recordLayer.getMasterSecret()))
						connection.fatalAlert((byte) 42, decode(""));
				}
			}
		} catch (GeneralSecurityException ex) {
			// A signature error also raises alert 42, carrying the exception as the cause.
			connection.fatalAlertWithCause((byte) 42, decode(""), ex);
		}

		// Clearing the flag records that the certificate was followed by CertificateVerify, which
		// processFinished requires.
		clientCertReceived = false;
	}

	// 	-------------------- class: Certificate Verification Check --------------------
	class CertificateVerifyCheck {
		/**
		 * Holds what a deferred CertificateVerify check needs: the message, the peer key, and the
		 * digest objects taken from handshakeHash when the message arrived.
		 */
		private CertificateVerify message;
		private MessageDigest handshakeMd5;
		private MessageDigest handshakeSha1;
		private PublicKey peerKey;
		static final String tag = "";
		
		/**
		 * The digests are fetched now instead of when verify() runs, so the check does not depend
		 * on later handshake messages.
		 */
		CertificateVerifyCheck(CertificateVerify message, HandshakeHash handshakeHash, 
				PublicKey peerKey) {
			this.message = message;
			this.peerKey = peerKey;
			handshakeMd5 = handshakeHash.getMd5Digest();
			handshakeSha1 = handshakeHash.getSha1Digest();
		}
		
		/**
		 * Returns false both for a bad signature and for a GeneralSecurityException; the caller
		 * then raises alert 42.
		 */
		boolean verify() {
			try {
				return message.verify(protocolVersion, handshakeMd5, handshakeSha1, 
					peerKey, recordLayer.getMasterSecret());
					
			} catch (GeneralSecurityException ex) {
				return false;
			}
		}
	}
	
	// 	-------------------- class: FinishedVerifier --------------------
	class FinishedVerifier {
		/**
		 * Holds a client Finished that arrived before the master secret was derived.
		 */
		private Finished message;
		static final String tag = "";

		FinishedVerifier(Finished message) {
			this.message = message;
		}
		
		/**
		 * Checks the message against the client-side Finished value computed from the handshake
		 * hash and the master secret, so it can only run after key derivation.
		 */
		boolean verify() {
			return message.verify(protocolVersion, handshakeHash, 
				Finished.CLIENT, recordLayer.getMasterSecret());
		}
		
	}

	// -------------------- 	DEFERRED TASK: Key Exchange --------------------
	class DeferredKeyExchange extends PendingTask implements Runnable {
		byte [] premaster;
		static final String tag = ""; 

		/**
		 * Keeps a reference to the premaster array instead of a copy; run zeroes it after use.
		 */
		public DeferredKeyExchange(byte [] premaster) {
			this.premaster = premaster;
		}
		
		/**
		 * Synchronized together with the status-0 guard, so the premaster is set and wiped only
		 * once even if run is called more than once.
		 */
		public synchronized void run() {
			if (status == 0) {
				ServerHandshaker.this.setPreMasterSecret(premaster);
				Arrays.fill(premaster, (byte) 0);						
				status = 1;
				if (DebugLog.isEnabled(decode("")))
					DebugLog.printLabeledLine(DebugLog.label, decode(""));
			}
		}

		// Restores a string literal that is stored XOR-scrambled.
		private static String decode(String encoded) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int index = 0;
			do {
				int key;
				// Characters are XORed with five keys cycling on the index; this key set differs
				// from the other decode routines, so each string must be read through its own
				// class's decode.
				switch (index % 5) {
				case 0:
					key = 30;
					break;
				case 1:
					key = 95;
					break;
				case 2:
					key = 4;
					break;
				case 3:
					key = 48;
					break;
				default:
					key = 94;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < length);
			return new String(chars);
		}
	}	
	
	// ------------	  DEFERRED TASK: Server Hello message--------------------
	class DeferredServerHello extends PendingTask implements Runnable {
		private ClientHello clientHello;
		private ServerHello serverHello;
		private ProtocolVersion version;	
		static final String tag = ""; 

		/**
		 * The ServerHello is partly filled: continueDelegatedHandshake adds the suite, session id
		 * and compression after this task has run.
		 */
		DeferredServerHello(ClientHello clientHello, ServerHello serverHello, ProtocolVersion version) {
			this.clientHello = clientHello;
			this.serverHello = serverHello;
			this.version = version;
		}
		
		/**
		 * Runs suite selection off the handshake thread and builds the session; success sets
		 * status 1, and an IOException is kept with status 2.
		 */
		public synchronized void run() {
			if (status == 0) {
				try {
					runClientHello(ServerHandshaker.this, clientHello, version);
					recordLayer = new RecordLayer(protocolVersion, cipherSuite, protocolSpec.getSecureRandom(),
							connection.getPeerHost(), connection.getPort());
					status = 1;
					// With client authentication on and a non-anonymous suite, loading the
					// accepted issuers becomes one more task, which state 12 of
					// continueDelegatedHandshake waits for.
					if (getClientAuthMode(ServerHandshaker.this) != SSLEngineImpl.CLIENT_AUTH_NONE && keyExchange != K_DH_ANON) {
						IssuerLoader il = new IssuerLoader();
						pendingTasks.put(decode(""), il);
						if (DebugLog.isEnabled(decode("")))
							DebugLog.printLabeledLine(DebugLog.label, decode(""));
					}
					if (DebugLog.isEnabled(decode("")))
						DebugLog.printLabeledLine(DebugLog.label, decode("") + cipherSuite.toString());
				} catch (IOException e) {
					error = e;
					status = 2;
					if (DebugLog.isEnabled(decode(""))) {
						DebugLog.printLabeled(DebugLog.label, decode(""));
						e.printStackTrace();
					}
				}
			}
		}  
		
		/**
		 * Returns the same ServerHello instance given to the constructor.
		 */
		public ServerHello getServerHello() {
			return serverHello;
		}

		// Restores a string literal that is stored XOR-scrambled.
		private static String decode(String encoded) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int index = 0;
			do {
				int key;
				switch (index % 5) {
				case 0:
					key = 113;
					break;
				case 1:
					key = 21;
					break;
				case 2:
					key = 20;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 59;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < length);
			return new String(chars);
		}
	}
	
	
	
	private void processCertificate(Certificate2 mesg) throws IOException {
		if (debugHelper != null && DebugLog.isEnabled(decode("")))
			mesg.print(System.out);

		// An empty chain is allowed only in CLIENT_AUTH_WANT mode, and the method then returns
		// without setting clientCertReceived; in CLIENT_AUTH_NEED it raises alert 40.
		X509Certificate[] peerChain = mesg.getCertificates();
		// check if certificate chain received from client has size 0
		if (peerChain.length == 0) {
			// an empty chain is acceptable when client authentication is only requested
			if (clientAuthMode == SSLEngineImpl.CLIENT_AUTH_WANT)
				return;
			else
				connection.fatalAlert((byte) 40, decode(""));
		}
		
		// The trust check can become a ClientCertificateCheck task; the chain is recorded in the
		// session and clientCertReceived is set before that task has run.
		if (delegateTasks) {
			// register a deferred task
			ClientCertificateCheck check = new ClientCertificateCheck(peerChain);
			pendingTasks.put(decode(""), check);
			if (DebugLog.isEnabled(decode("")))
				DebugLog.printLabeledLine(DebugLog.label, decode(""));
		} else {			
			// immediately check if client cert is trusted
			X509TrustManager trustManager = protocolSpec.getX509TrustManager();
			try {
				PublicKey pubKey = peerChain[0].getPublicKey();
				
				String authType;
				// The authentication type passed to the trust manager follows the leaf key's
				// class: RSA, DSA, or a third name for anything else.
				if (pubKey instanceof RSAPublicKey) {
					authType = decode("");
				} else if (pubKey instanceof DSAPublicKey) {
					authType = decode("");
				} else {
					authType = decode("");
				}
				trustManager.checkClientTrusted(peerChain, authType);
			} catch (CertificateException e) {
		        String errorMsg = e.getMessage();		            
		        if (errorMsg != null) {
		            // The alert depends on substrings of the exception message: 45
		            // (certificate_expired) is checked first, then 44 (certificate_revoked), and
		            // 46 (certificate_unknown) is the fallback, also used when the message is
		            // null.
		            if (errorMsg.indexOf(decode("")) != -1 ||
		                errorMsg.indexOf(decode("")) != -1)
		                connection.fatalAlertCause((byte) 45, e);

		            if (errorMsg.indexOf(decode("")) != -1)
		                connection.fatalAlertCause((byte) 44, e);
		        }
		        connection.fatalAlertCause((byte) 46, e);		        
			}
		}
		// The accepted chain becomes the session's peer certificates, which
		// processCertificateVerify and later resumption checks read.
		clientCertReceived = true;
		recordLayer.setPeerCertificates(peerChain);
	}

	
	/*
	 * With delegated tasks, the check of the client Finished message may be deferred.
	 */
	private void processFinished(Finished mesg) throws IOException {		
		if (debugHelper != null && DebugLog.isEnabled(decode("")))
			mesg.print(System.out);
		// Called only for its check: with client authentication required and no certificate in the
		// session, getPeerCertificates fails with SSLPeerUnverifiedException.
		if (clientAuthMode == SSLEngineImpl.CLIENT_AUTH_NEED)
			recordLayer.getPeerCertificates();

		// A certificate that was never followed by CertificateVerify leaves this set, and the
		// handshake fails with alert 40.
		if (clientCertReceived) {
			connection.fatalAlert((byte) 40, decode(""));
		}

		// With the master secret present the client's Finished can be checked now; with
		// delegation, pendingType 20 ends a resumed handshake and 19 makes
		// continueDelegatedHandshake send the server Finished.
		if (recordLayer.getMasterSecret() != null) {
			if (!mesg.verify(protocolVersion, handshakeHash, Finished.CLIENT,
					recordLayer.getMasterSecret()))
				connection.fatalAlert((byte) 40, decode(""));
			
			if (delegateTasks) { 
				if (resumingSession) { 
					pendingType = 20; 			
					recordLayer.setLastAccessedTime(System.currentTimeMillis());
				} else {
					pendingType = 19;
				}
				return;
			}
		} else {
			// With no master secret yet, a delegated handshake stores the check in deferredChecks;
			// without delegation the secret should exist, so its absence raises alert 40.
			if (delegateTasks) { // for after key derivation complete
				FinishedVerifier verifier = new FinishedVerifier(mesg);
				deferredChecks.put(decode(""), verifier);
				pendingType = 19;
				if (DebugLog.isEnabled(decode("")))
					DebugLog.printLabeledLine(DebugLog.label, decode(""));
				return;				
			} else {
				connection.fatalAlert((byte) 40, decode(""));
			}
		}
		
		// In a full handshake the client's Finished must enter the hash before the server's
		// Finished is computed from it; a resumed session sent its Finished already.
		if (!resumingSession) {
			inputBuffer.updateDigest();
			sendFinished(false);	
		}
		
		recordLayer.setLastAccessedTime(System.currentTimeMillis());

		// Only new resumable sessions go into the server cache; a resumed session is already
		// there.
		if (!resumingSession && recordLayer.isResumable()) {
			((SessionCache) protocolSpec.engineGetServerSessionContext()).putSession(recordLayer);
			if (debugHelper != null && DebugLog.isEnabled(decode("")))
				System.out.println(decode("") + recordLayer);
		} else if (!resumingSession && debugHelper != null && DebugLog.isEnabled(decode("")))
			System.out.println(decode("") + recordLayer);
	}
	
	/*
	 * Send Finished message.
	 */
	private void sendFinished(boolean deferred) throws IOException {
		// Messages still buffered go out before the ChangeCipherSpec, so they are sent under the
		// old cipher state.
		outputStream.flush();
		Finished finishedMsg = new Finished(protocolVersion, handshakeHash, Finished.SERVER, recordLayer.getMasterSecret());
		sendChangeCipher(finishedMsg);
		// In a resumed handshake the server's Finished comes first, so handshakeState stays where
		// it is until the client's Finished arrives.
		if (deferred && resumingSession)
			return;
		handshakeState = 20;
	}
	
	/**
	 * A server starts renegotiation by sending HelloRequest.
	 */
	HandshakeMessage createHandshakeMessage() {
		return new HelloRequest();
	}

	void processWarningAlert(byte alertType) throws SSLProtocolException, IOException {
		String alertName = Alerts.describe(alertType);
		if (debugHelper != null && DebugLog.isEnabled(decode("")))
			System.out.println(decode("") + alertName);
		// Alert 41 (no_certificate) is ignored when a client certificate is only wanted; when it
		// is required, alert 40 is raised.
		if (alertType == 41) {
			if (clientAuthMode == SSLEngineImpl.CLIENT_AUTH_WANT) {
				return;
			} else {
				if (clientAuthMode == SSLEngineImpl.CLIENT_AUTH_NEED)
					connection.fatalAlert((byte) 40, decode(""));
			}			
		}
		// Every other warning, including 41 with client authentication off, ends in
		// SSLProtocolException naming the alert.
		throw new SSLProtocolException(decode("") + alertName);
	}	

	/*
	 * Returns the premaster secret of an RSA client key exchange.
	 */
	private byte[] getRsaPremaster(RsaClientKeyExchange keyMsg) throws IOException {
		if (debugHelper != null && DebugLog.isEnabled(decode("")))
			keyMsg.print(System.out);
		// Returns the premaster that RsaClientKeyExchange decrypted while being built.
		return keyMsg.preMaster;
	}

	/*
	 * Applies the policy for a full handshake during renegotiation.
	 */
	private void checkFullRenegotiation() throws IOException {
		// When full renegotiation is allowed the call only logs; otherwise the handshake fails
		// with alert 40.
		if (allowFullRenegotiation) {
			if (debugHelper != null && DebugLog.isEnabled(decode("")))
				System.out.println(decode(""));
		} else {
			if (debugHelper != null && DebugLog.isEnabled(decode("")))
				System.out.println(decode(""));
			// At the highest supported version, alert 100 (no_renegotiation) is sent as a warning
			// before the fatal alert 40.
			if (protocolVersion.value >= ProtocolVersion.MAXIMUM.value) {
				connection.sendWarning((byte) 100);
				connection.fatalAlert((byte) 40, decode(""));
			} else {
				connection.fatalAlert((byte) 40, decode(""));
			}
		}
	}

	/*
	 * Applies the policy for an abbreviated handshake during renegotiation.
	 */
	private void checkAbbreviatedRenegotiation() throws IOException {
		// Same policy shape as checkFullRenegotiation, but read from allowAbbreviatedRenegotiation
		// for resumed sessions.
		if (allowAbbreviatedRenegotiation) {
			if (debugHelper != null && DebugLog.isEnabled(decode("")))
				System.out.println(decode(""));
		} else {
			if (debugHelper != null && DebugLog.isEnabled(decode("")))
				System.out.println(decode(""));
			if (protocolVersion.value >= ProtocolVersion.MAXIMUM.value) {
				connection.sendWarning((byte) 100);
				connection.fatalAlert((byte) 40, decode(""));
			} else {
				connection.fatalAlert((byte) 40, decode(""));
			}
		}
	}

	/*
	 * Continues a handshake whose steps were handed to delegated tasks.
	 */
	ProtoSSLEngineResult.Status continueDelegatedHandshake() throws IOException {
		// pendingType records where a delegated handshake stopped; the non-resumed path goes 2,
		// 11, 12, 14, 19, 20 and the resumed one 3, 18, 19, 20, each step returning the engine's
		// next action.
		switch (pendingType) {
		// A resumed session's ServerHello is flushed first, and state 18 then waits for the
		// key-derivation task before sending the server Finished.
		case 3:
			outputStream.flush();
			pendingType = 18;
			if (checkPendingTask(decode("")))
				return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
			return ProtoSSLEngineResult.Status.HS_NEED_TASK;
		case 19: {
			// On resumption, state 19 means the server Finished is out and the client's Finished
			// is awaited.
			if (resumingSession)
				return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
			if (getPendingTask() != null)
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			// The deferred CertificateVerify check runs before the Finished check, so a bad
			// signature is reported as alert 42 before alert 40 is considered.
			Object verifyCheck = deferredChecks.get(decode(""));
			if (verifyCheck != null) {
				boolean verified = ((CertificateVerifyCheck) verifyCheck).verify();
				deferredChecks.remove(decode(""));
				if (!verified)
					connection.fatalAlert((byte) 42, decode(""));
			}
			Object finishedCheck = deferredChecks.get(decode(""));
			if (finishedCheck != null) {
				boolean verified = ((FinishedVerifier) finishedCheck).verify();
				deferredChecks.remove(decode(""));
				if (!verified)
					connection.fatalAlert((byte) 40, decode(""));
			}
			// The client's Finished goes into the hash before the server's Finished is computed,
			// as in processFinished.
			inputBuffer.updateDigest();
			sendFinished(false);
			recordLayer.setLastAccessedTime(System.currentTimeMillis());
			if (!resumingSession && recordLayer.isResumable()) {
				((SessionCache) protocolSpec.engineGetServerSessionContext()).putSession(recordLayer);
				if (DebugLog.isEnabled(decode("")))
					DebugLog.printLabeledLine(DebugLog.label, decode("") + recordLayer);
			} else if (!resumingSession && DebugLog.isEnabled(decode(""))) {
				DebugLog.printLabeledLine(DebugLog.label, decode("") + recordLayer);
			}
			pendingType = 20;
			return ProtoSSLEngineResult.Status.HS_FINISHED;
		}
		// With no task left, state 14 waits for the client's flight; a pending task falls through
		// into the state-18 handling below.
		case 14:
			if (getPendingTask() == null)
				return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
			// fall through
		case 18:
			// A status of 0 means the task stored under this key has not run, so the engine must
			// run delegated tasks before the Finished can be built.
			if (((PendingTask) pendingTasks.get(decode(""))).getStatus() == 0)
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			sendFinished(true);
			pendingType = 19;
			return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		// Once the DeferredServerHello task is done, the ServerHello is completed from the
		// negotiated suite and new session and written; control then falls through to the
		// Certificate and ServerKeyExchange step.
		case 2: {
			if (!checkPendingTask(decode("")))
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			ServerHello hello = ((DeferredServerHello) pendingTasks.get(decode(""))).getServerHello();
			hello.cipherSuite = cipherSuite;
			hello.sessionId = recordLayer.getSessionId();
			hello.compressionMethod = recordLayer.getCompression();
			if (DebugLog.isEnabled(decode(""))) {
				DebugLog.printLabeled(DebugLog.label, decode(""));
				hello.print(System.out);
			}
			hello.writeMessage(outputStream);
			pendingType = 11;
		}
			// fall through
		case 11: {
			// Same certificate and key exchange logic as processClientHello, including the switch
			// of serverPrivateKey to the ephemeral RSA key after signing.
			if (keyExchange != K_DH_ANON) {
				if (serverCertChain == null)
					throw new RuntimeException(decode(""));
				Certificate2 certMsg = new Certificate2(serverCertChain);
				recordLayer.setLocalCertificates(serverCertChain);
				if (DebugLog.isEnabled(decode(""))) {
					DebugLog.printLabeled(DebugLog.label, decode(""));
					certMsg.print(System.out);
				}
				certMsg.writeMessage(outputStream);
			} else if (serverCertChain != null) {
				throw new RuntimeException(decode(""));
			}

			ServerKeyExchange smg;
			if (keyExchange == K_RSA) {
				if (!ephemeralKeyEnabled) {
					smg = null;
				} else {
					try {
						smg = new ServerRSAKeyExchange(ephemeralPublicKey,
								serverPrivateKey, clientRandom, serverRandom, protocolSpec.getSecureRandom());
						serverPrivateKey = ephemeralPrivateKey;
					} catch (GeneralSecurityException e) {
						throwSslException(decode(""), e);
						smg = null;
					}
				}
			} else if (keyExchange == K_RSA_EXPORT) {
				PublicKey pub = serverCertChain[0].getPublicKey();
				if (!ephemeralKeyEnabled &&
						((RSAPublicKey) pub).getModulus().bitLength() <= 512) {
					smg = null;
				} else {
					try {
						smg = new ServerRSAKeyExchange(ephemeralPublicKey,
								serverPrivateKey, clientRandom, serverRandom, protocolSpec.getSecureRandom());
						serverPrivateKey = ephemeralPrivateKey;
					} catch (GeneralSecurityException e) {
						throwSslException(decode(""), e);
						smg = null;
					}
				}
			} else if (keyExchange == K_DHE_DSS
					|| keyExchange == K_DHE_RSA) {
				try {
					smg = new ServerDHKeyExchange(ephemeralKeys,
							serverPrivateKey, clientRandom.randomBytes, serverRandom.randomBytes, protocolSpec.getSecureRandom());
				} catch (GeneralSecurityException e) {
					throwSslException(decode(""), e);
					smg = null;
				}
			} else if (keyExchange == K_DH_ANON) {
				smg = new ServerDHKeyExchange(ephemeralKeys);
			} else {
				throw new RuntimeException(decode("") + keyExchange);
			}
			if (smg != null) {
				if (DebugLog.isEnabled(decode(""))) {
					DebugLog.printLabeled(DebugLog.label, decode(""));
					smg.print(System.out);
				}
				smg.writeMessage(outputStream);
			}
			pendingType = 12;
		}
			// fall through
		case 12: {
			// The CertificateRequest needs the issuer list loaded by IssuerLoader; until its
			// status is 1 the state stays 12 and a task run is requested.
			if (clientAuthMode != SSLEngineImpl.CLIENT_AUTH_NONE && keyExchange != K_DH_ANON) {
				PendingTask issuerTask = (PendingTask) pendingTasks.get(decode(""));
				if (issuerTask.getStatus() != 1)
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;
				CertificateRequest cr = new CertificateRequest(((IssuerLoader) issuerTask).getIssuers(), keyExchange);
				if (DebugLog.isEnabled(decode(""))) {
					DebugLog.printLabeled(DebugLog.label, decode(""));
					cr.print(System.out);
				}
				cr.writeMessage(outputStream);
			}
			ServerHelloDone shd = new ServerHelloDone();
			if (DebugLog.isEnabled(decode(""))) {
				DebugLog.printLabeled(DebugLog.label, decode(""));
				shd.print(System.out);
			}
			shd.writeMessage(outputStream);
			outputStream.flush();
			// State 14 means the whole server flight is out and the client's messages come next.
			pendingType = 14;
			return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		}
		// Any other pendingType leaves nothing to continue, and null is returned.
		default:
			return null;
		}
	}

	/*
	 * Reports what the engine has to do next for this handshake.
	 */
	ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException {
		ProtoSSLEngineResult.Status status;
		// While isIncomplete reports true, more inbound data is needed and pendingType is not
		// looked at.
		if (isIncomplete()) {
			status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		} else {
			switch (pendingType) {
			// pendingType -1 asks for a wrap.
			case -1:
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;
			// The flight states wrap once no task is pending, so continueDelegatedHandshake can
			// write the next messages.
			case 2:
			case 11:
			case 12:
				if (getPendingTask() != null)
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
				else
					status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;
			case 3:
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;
			case 14:
				if (getPendingTask() != null) {
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				// In state 14 the next action follows the last client message: after ClientHello,
				// Certificate or ClientKeyExchange more input is expected; any other state asks
				// for a wrap.
				switch (handshakeState) {
				case 1:
				case 11:
				case 16:
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;
				// At handshakeState 15 a deferred CertificateVerify check is run here; the check
				// is removed after it runs, so it is not repeated.
				case 15: {
					Object verifyCheck = deferredChecks.get(decode(""));
					if (verifyCheck != null) {
						boolean verified = ((CertificateVerifyCheck) verifyCheck).verify();
						deferredChecks.remove(decode(""));
						if (!verified)
							connection.fatalAlert((byte) 42, decode(""));
					}
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;
				}
				default:
					status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					break;
				}
				break;
			case 18:
				if (getPendingTask() != null)
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
				else
					status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;
			case 19: {
				if (getPendingTask() != null) {
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				// A resumed handshake in state 19 is waiting for the client's Finished.
				if (resumingSession) {
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;
				}
				// A deferred Finished check is run and removed here, so the wrap that follows goes
				// straight to sending the server Finished.
				Object finishedCheck = deferredChecks.get(decode(""));
				if (finishedCheck != null) {
					boolean verified = ((FinishedVerifier) finishedCheck).verify();
					deferredChecks.remove(decode(""));
					if (!verified)
						connection.fatalAlert((byte) 40, decode(""));
				}
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;
			}
			// State 20 is set once the last Finished has been handled, in processFinished or
			// continueDelegatedHandshake.
			case 20:
				status = ProtoSSLEngineResult.Status.HS_FINISHED;
				break;
			default:
				status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				break;
			}
		}
		if (DebugLog.isEnabled(decode("")))
			DebugLog.printLabeledLine(DebugLog.label, decode("") + status + decode("")
					+ getHandshakeTypeName(pendingType));
		return status;
	}

	/* -------------------- Static methods for the deferred computation -------------------*/
	
	static void runClientHello(ServerHandshaker handshaker,
		ClientHello mesg, ProtocolVersion version) throws IOException {
		// Static entry point used by DeferredServerHello to run the private suite selection.
		handshaker.selectCipherSuite(mesg, version);		
	}		

	static byte getClientAuthMode(ServerHandshaker handshaker) {
		// Lets DeferredServerHello read the current mode, which setClientAuthMode may have
		// changed.
		return handshaker.clientAuthMode;
	}	

	// Restores a string literal that is stored XOR-scrambled.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int index = 0;
		do {
			int key;
			// Five keys cycle with the character index; XOR with the same key reverses itself, so
			// this routine both stores and restores the outer class's strings.
			switch (index % 5) {
			case 0:
				key = 12;
				break;
			case 1:
				key = 108;
				break;
			case 2:
				key = 82;
				break;
			case 3:
				key = 62;
				break;
			default:
				key = 31;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < length);
		return new String(chars);
	}

	// INTERNAL CLASS: issuer list loader
	class IssuerLoader extends PendingTask implements Runnable {
		/**
		 * Stays null until run completes; state 12 checks for status 1 before calling getIssuers.
		 */
		private X509Certificate[] acceptedIssuers;
		static final String tag = "";

		public synchronized void run() {
			if (status == 0) {
				// Asks the trust manager for its accepted issuers off the handshake thread; a null
				// result is passed on to CertificateRequest.
				acceptedIssuers = (protocolSpec.getX509TrustManager()).getAcceptedIssuers();
				status = 1;

				if (DebugLog.isEnabled(decode(""))) {
					DebugLog.printLabeledLine(DebugLog.label, decode(""));
					if (acceptedIssuers != null) {
						for (int i = 0; i < acceptedIssuers.length; i++)
							DebugLog.printLabeledLine(DebugLog.label, decode("")
									+ acceptedIssuers[i].getIssuerDN().toString()
									+ decode("") + acceptedIssuers[i].getSerialNumber()
									+ decode("") + acceptedIssuers[i].getSubjectDN().toString());
					}
				}

			}
		}

		public X509Certificate[] getIssuers() {
			return acceptedIssuers;
		}

		// Restores a string literal that is stored XOR-scrambled.
		private static String decode(String encoded) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int index = 0;
			do {
				int key;
				// Five keys cycle on the index, with a key set of its own for this class's
				// strings.
				switch (index % 5) {
				case 0:
					key = 78;
					break;
				case 1:
					key = 3;
					break;
				case 2:
					key = 113;
					break;
				case 3:
					key = 110;
					break;
				default:
					key = 112;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < length);
			return new String(chars);
		}
	}
	
	// INTERNAL CLASS: client cert validation
	class ClientCertificateCheck extends PendingTask implements Runnable {
		/**
		 * The chain was already recorded in the session by processCertificate; this task only
		 * decides whether the trust manager accepts it.
		 */
		private X509Certificate[] certChain;
		static final String tag = "";

		public ClientCertificateCheck(X509Certificate[] certChain) {
			this.certChain = certChain;
		}

		/**
		 * Runs at most once through the status-0 guard; success sets status 1, and a rejected
		 * chain sends the alert and sets status 2 with an IOException.
		 */
		public synchronized void run() {
			if (status == 0) {
				X509TrustManager trustManager = protocolSpec.getX509TrustManager();

				try {
					PublicKey pubKey = certChain[0].getPublicKey();
					
					String authType;
					// The authentication type follows the leaf key's class in the same way as the
					// direct check in processCertificate.
					if (pubKey instanceof RSAPublicKey) {
						authType = decode("");
					} else if (pubKey instanceof DSAPublicKey) {
						authType = decode("");
					} else {
						authType = decode("");
					}
					
					trustManager.checkClientTrusted(certChain, authType);					
					status = 1;
					if (DebugLog.isEnabled(decode("")))
						DebugLog.printLabeledLine(DebugLog.label, decode(""));
				} catch (CertificateException e) {
					if (DebugLog.isEnabled(decode(""))) {
							DebugLog.printLabeledLine(DebugLog.label, decode(""));
							DebugLog.printLabeledLine(DebugLog.label, e.toString());				
					}
			        // The alert choice matches processCertificate; any IOException from sending it
			        // is caught, so status 2 and the error are still recorded.
			        try {
						String errorMsg = e.getMessage();		            
			            if (errorMsg != null) {
			                if (errorMsg.indexOf(decode("")) != -1 ||
			                    errorMsg.indexOf(decode("")) != -1)
			                    connection.fatalAlertCause((byte) 45, e);

			                if (errorMsg.indexOf(decode("")) != -1)
			                    connection.fatalAlertCause((byte) 44, e);
			            }
			            connection.fatalAlertCause((byte) 46, e);	
			        } catch(IOException ignored) {}		        
			        			        
					status = 2;
					// The CertificateException is wrapped in an IOException, so the task error has
					// the same type used by the other pending tasks.
					error = (IOException) new IOException(e.getMessage()).initCause(e);
				}
			}
		}

		// Restores a string literal that is stored XOR-scrambled.
		private static String decode(String encoded) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int index = 0;
			do {
				int key;
				// Five keys cycle on the index, with a key set of its own for the strings of the
				// certificate check.
				switch (index % 5) {
				case 0:
					key = 120;
					break;
				case 1:
					key = 104;
					break;
				case 2:
					key = 65;
					break;
				case 3:
					key = 34;
					break;
				default:
					key = 81;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < length);
			return new String(chars);
		}
	}	
}
