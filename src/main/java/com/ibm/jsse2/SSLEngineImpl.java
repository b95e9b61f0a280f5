package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

final class SSLEngineImpl extends ProtoSSLEngine implements ConnectionContext {

  
  private static final int STATE_INITIAL = 1;
  private static final int STATE_HANDSHAKE_DONE = 2;
  private static final int STATE_RENEGOTIATING = 3;
  private static final int STATE_APP_DATA = 4;
  private static final int STATE_HANDSHAKE_IN = 5;
  private static final int STATE_OUTBOUND_CLOSED = 6;
  private static final int STATE_INBOUND_CLOSED = 7;
  private static final int STATE_CLOSED = 8;
  
  private static final int APP_BUFFER_SIZE   = 16384; //0x4000
  private static final int PACKET_BUFFER_SIZE = 18432; //0x4800
  
  /**
   * Peer Host string
   */
  private String peerHost;

  /**
   * Peer port
   */
  private int peerPort;
  
  /**
   * The CLIENT_AUTH_NONE simply states that we will not insist on client authentication.
   */
  static final byte CLIENT_AUTH_NONE = 0x0;

  /**
   * The CLIENT_AUTH_WANT simply states that we would like to see if the client supplies
   * a certificate for authentication but if none is supplied we should continue.
   */
  static final byte CLIENT_AUTH_WANT = 0x1;

  /**
   * The CLIENT_AUTH_NEED simply states that the session should continue
   * only if the client supplies a certificate for authentication. 
   */
  static final byte CLIENT_AUTH_NEED = 0x2;
  
  
  /**
   * State of op mode
   */
  private int state;

  /**
   * An alert has been sent.
   */
  private boolean alertSent;
  
  /**
   * Indicates that a CCS has been received.
   */
  private boolean ccsReceived;
  
  /**
   * The Inbound as seen from the public API.
   */
  private boolean inboundDone;
  
  /**
   * The Outbound as seen from the public API.
   */
  private boolean outboundDone;
  
  private SSLException pendingException;
  
  /**
   * Client auth mode.
   */
  private byte clientAuth;

  /**
   * Cipher suites we will do.
   */
  private CipherSuiteList cipherSuites;

  /**
   * Whether or not we can create a session.
   */
  private boolean enableSessionCreation = true;

  /**
   * Whether or not we are in server mode.
   */
  private boolean serverMode;
  
  /**
   * Lock object.
   */
  private Object lock;
  
  /**
   * Installed MAC state for protecting application data.
   */
  private CipherEngine readMac;
  private CipherEngine writeMac;
  
  /**
   * Installed cipher for protecting application data.
   */
  private CipherEngine2 readCipher;
  private CipherEngine2 writeCipher;
  
  /**
   * Protocol specification.
   */
  private ProtocolSpec protocolSpec;
  
  /**
   * Finished pending
   */
  private boolean finishedPending;
   

  /**
   * Current session data.
   */
  private RecordLayer session; 

  /**
   * Current handshaker.
   */
  private HandshakeEngineBase handshaker;

  /**
   * Id of the session of the last completed handshake.
   */
  private SessionId sessionId;

  /**
   * The lower level record buffer.
   */
  private EngineOutputBuffer outputBuffer;

  /**
   * Our input stream.
   */
  private EngineInputStream inputStream;

  /**
   * Our output stream.
   */
  private EngineOutputStream outputStream;
  
  /**
   * The enabled protocols.
   */
  private SessionState enabledProtocols;
  
  /**
   * Protocol version used when writing alerts.
   */
  private ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT;
  
  /**
   * Create an SSL Engine impl in default op mode.
   */
  SSLEngineImpl(ProtocolSpec spec){
    initialize(spec);
  }
  
  /**
   * Create an SSLEngineImpl with a specified hostname and port to verify against.
   * @param hostname
   * @param port
   */
  SSLEngineImpl(ProtocolSpec spec, String hostname, int port) {
    this.peerHost = hostname;
    this.peerPort = port;
    initialize(spec);
  }
  
  /*
   * Set the engine to run in client (or server) mode.  
   *
   * If the mode is changed after the handshake has started
   * then an exception is thrown.
   */
  public synchronized void setUseClientMode (boolean client)  {

    switch (state) {
      case STATE_INITIAL:
        if (handshaker.isHandshakeStarted()) {
          throw new IllegalArgumentException(unscramble(""));
        }
        
        if (serverMode != !client) {
          serverMode = !client;
          createHandshaker();
        }
        break;
      
      default:
        if (DebugLog.isEnabled(unscramble(""))) {
          DebugLog.printLabeledLine(DebugLog.label, unscramble("") + state);
        }
        throw new IllegalArgumentException(unscramble(""));
    }
  }
  
  /**
   * Are we doing handshaking?
   * 
   * @return true if we are in the initial handshake
   */
  public boolean isHandshaking() {
    if (state == STATE_INITIAL) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Init the SSL engine.
   * @param spec
   */
  private void initialize(ProtocolSpec spec) {
    protocolSpec = spec;
    cipherSuites = CipherSuiteList.getFips();
    enabledProtocols = new SessionState(spec.protocols);
    session = RecordLayer.INITIAL_SESSION;
    state = STATE_INITIAL;
    readCipher = CipherEngine2.NULL_CIPHER;
    readMac = CipherEngine.NULL_MAC;
    writeCipher = CipherEngine2.NULL_CIPHER;
    writeMac = CipherEngine.NULL_MAC;
    
    lock = new Object();
    outputBuffer = new EngineOutputBuffer (getPacketBufferSize());
    inputStream = new EngineInputStream(this);
    outputStream = new EngineOutputStream(this);
    createHandshaker();
  }
  
  
  /**
   * Return the state of the SSL connection.
   */
  private synchronized int getState() {
    return state;
  }
  
  /**
   * Throws unless isOpen() is false and the engine is not closed.
   * @throws IOException on failure
   */
  public void assertOpen ()
    throws IOException {
    if (!isOpen () &&
        getState () != STATE_CLOSED) {
      return;
    }
    throw new IOException (unscramble(""));
  }
  
  /**
   * Not used by this engine.
   * @throws IOException 
   */
  public void onMessage (SSLInputRecord record)
    throws IOException {
  }
  
  /**
   * Return the lock object
   */
  public Object getLock() {
    return lock;
  }
  
  /**
   * Set the state. 
   * @param newState
   */
  private synchronized void setState(int newState) {
    state = newState;
  }
  
  /**
   * Protects a non-empty record with the write MAC and cipher and
   * queues it for output.
   */
  public void sendRecord (SSLOutputRecord record)
    throws IOException {
    synchronized (lock) {
      if (!record.isEmpty()) {
        record.addMac(writeMac);
        record.encrypt(writeCipher);
        record.flushRecord(outputBuffer);
        outputBuffer.flush();
      }
    }
  }
  
  /**
   * False while handshaking or exchanging application data, otherwise
   * true unless an exception is pending, in which case it is thrown.
   */
  public boolean isOpen () throws IOException {
    switch (getState ()) {

      case STATE_INITIAL:
      case STATE_APP_DATA:
      case STATE_RENEGOTIATING:
        return false;
      default:
        if (pendingException == null) {
          return true;
        } else {
          SSLException ex = new SSLException(unscramble("") + pendingException);
          ex.initCause(pendingException);
          throw ex;
        }
    }
  }
  
  /**
   * Reads one record from the input, checks and decrypts it and
   * processes it according to its content type.
   *
   * @param record input record
   * @throws IOException
   */
  private ProtoSSLEngineResult readAndDecrypt(SSLInputRecord record, ByteBuffer[] input,
      ByteBuffer[] output) throws IOException {
    
    ProtoSSLEngineResult.Status proposedStatus = null;
    int bytesConsumed = 0;
    int bytesProduced = 0;
    InputStream eis;
    int[] positionMark = null;
    
    int bytesRemaining = 0;
    
    /*
     * Work out how much buffer space we have for writing plain text into.
     * This is used for checking whether we can always fit bytes into the
     * client's buffer.
     */
    for(int i=0; i<output.length; i++) {
      bytesRemaining += output[i].remaining();
    }
    
    if(input.length == 1) {
      eis = new com.ibm.compat.ByteBufferInputStream(input[0]);
      positionMark = new int[1];
      positionMark[0] = input[0].position();
    } else {
      /*
       * Read the separate buffers as one stream and record their start
       * positions.
       */
      eis = new com.ibm.compat.ByteBufferArrayInputStream(input);
      positionMark = new int[input.length];
      for(int i=0;i<input.length; i++) {
        positionMark[i] = input[i].position();
      }
    }
    
    if (getState() != STATE_CLOSED) {
      try {
        record.setDecrypting(false);
        record.processRecord (eis, outputBuffer);
        
      } catch (SSLHandshakeException hse) {
        
        /*
         * With output still pending, close inbound and rethrow; otherwise
         * alert and close the connection with an unexpected message alert.
         */
        if(!outputBuffer.isDrained()) {
          closeInboundInternal(false);
          throw hse;
        } else {
          fatalAlertCause ((byte) 10, hse);
        }
      
      } catch (SSLException s) {
        Throwable c = s.getCause();
        if(c!=null && c instanceof BufferUnderflowException) {
          /*
           * Not enough input for a whole record: put the position markers
           * back to where they were before handling the records.
           */
          for(int i=0; i<input.length; i++) {
            input[i].position(positionMark[i]);
          }
          return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW,0 ,0);
        } else {
          fatalAlertCause ((byte) 10, s);
        }
        
      } catch (EOFException oops) {
        SSLException e;
        
        /*
         * Outside a handshake, EOF means close connection in violation of protocol,
         * in a handshake it just is a handshake failure.
         */
        if(getState() <= STATE_INITIAL) {
          e = new SSLHandshakeException(unscramble(""));
        } else {
          e = new SSLProtocolException(unscramble(""));
        }
        throw e;
      }
      
      if (record.wouldOverflow(bytesRemaining, readMac)){ 
        /*
         * Put the position marker back to where it was before handling
         * the first records.  
         */
        
        for(int i=0; i<input.length; i++) {
          input[i].position(positionMark[i]);
        }
        /*
         * The overflow is reported as the cause of an IOException so that
         * it reaches the caller.
         */
        throw (IOException) new IOException().initCause(new BufferOverflowException());
        
      }
      
      try {
        record.decrypt(readCipher); 
      } catch (BadPaddingException paddingException) {
        fatalAlertWithCause((byte) 20, unscramble(""), paddingException);
      }
      
      if(!record.checkAndStripMac(readMac)) {
        if (record.getContentType() == 22) {
          fatalAlert((byte) 40, unscramble(""));
        } else {
          fatalAlert((byte) 20, unscramble(""));
        }
      }
      
      synchronized (this) {

        switch(record.getContentType()) {
          case 20:
            /*
             * A change cipher spec is only accepted while handshaking
             * and must carry the single byte 0x01.
             */
            if (!((state == STATE_INITIAL || state == STATE_RENEGOTIATING) &&
                   record.available() == 1 &&
                   record.read() == 0x01)) {
              fatalAlert ((byte) 10, 
                  unscramble("") + state);
            }
            
            installReadCipher();
            ccsReceived = true;
            proposedStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
            break;
            
            
          case 21:
            if (DebugLog.isEnabled(unscramble(""))) {
              DebugLog.printLabeledLine(DebugLog.label, unscramble(""));
            }
            proposedStatus = handleAlert(record);
            break;
            
          case 22:
            if (state == STATE_APP_DATA || state == STATE_HANDSHAKE_DONE) {
              /*
               * A handshake message after the handshake has completed
               * starts a renegotiation.
               */
              state = STATE_RENEGOTIATING;
              createHandshaker();
            }
            
            ccsReceived = false;
            try {
              handshaker.processRecords (record);
            } catch (IOException e) {
              throw e;
            }
            
            proposedStatus = handshaker.getHandshakeStatus();
            if(proposedStatus == ProtoSSLEngineResult.Status.HS_FINISHED) {
              if(!outputBuffer.isDrained()) {
                /*
                 * Output is still pending, so the handshake finishes
                 * after the next wrap.
                 */
                finishedPending = true;
                proposedStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
              }
            }
            
            if (proposedStatus == ProtoSSLEngineResult.Status.HS_FINISHED) {
              finishHandshake();
            }
            
            break;
            
          case 23:
            
            if (state == STATE_HANDSHAKE_DONE) {
              state = STATE_APP_DATA;
            } else if (state != STATE_APP_DATA &&
                state != STATE_RENEGOTIATING &&
                state != STATE_OUTBOUND_CLOSED &&
                state != STATE_INBOUND_CLOSED) {
              throw new SSLProtocolException(unscramble("") + state);
            }
            
            if (ccsReceived) {
              throw new SSLProtocolException(unscramble(""));
            }
            
            /*
             * Retrieve the payload bytes from the input record, then start trying to fill
             * in the client's buffers with available data.  Copy the number of bytes that
             * we have current capacity for to the client's buffers.
             */
            record.setDecrypting(true);
            int noBytes = record.available();
            
            if(output.length == 1) {
              /*
               * There is only one buffer that we need to fill.
               */
              
              /*
               * If a buffer overflow is going to happen, don't decrypt anything.
               */
              if(output[0].remaining() < noBytes) {
                input[0].position(positionMark[0]);
                throw (IOException) new IOException().initCause(new BufferOverflowException());
              }
              
              int mark = output[0].position();
              byte[] bytes;
              if(!output[0].isDirect()) {
                record.read(output[0].array(), mark+output[0].arrayOffset(), noBytes);
              } else {
                bytes = new byte[record.available()];
                record.read (bytes, 0, bytes.length);
                output[0].put (bytes, 0, bytes.length);
              }
              
              /*
               * Reset the client's buffer to be ready for reading.  
               */
              output[0].limit(mark+noBytes);
              output[0].position(mark);
              
              proposedStatus = ProtoSSLEngineResult.Status.OK;
              bytesProduced = noBytes;
              
              break;
            } else {
              
              boolean buffersAreDirect = false;
              
              /*
               * Keep copying bytes out of the record into the client's buffers, keeping track
               * of how much has been written so that the remaining buffers are set with the
               * right values.  The client should not have to flip the buffer, so we need to
               * remember the start position.
               */
              bytesRemaining = 0;
              for(int i=0; i<output.length; i++) {
                bytesRemaining += output[i].remaining();
              }
              
              if(bytesRemaining < noBytes) {
                for(int i=0; i<input.length; i++) {
                  input[i].position(positionMark[i]);
                 }
                throw (IOException) new IOException().initCause(new BufferOverflowException());
              }
              
              /*
               * Determine whether or not the output buffers are direct.  If any of them are direct,
               * then we need to allocate a byte array of size [record.available] to handle
               * copying data from the record stream.
               */
              for(int i=0; i<output.length; i++) {
                buffersAreDirect = output[i].isDirect();
                if(buffersAreDirect) {
                  break;
                }
              }
              
              /*
               * Store the starting marks for each buffer.
               */
              
              int mark[] = new int[output.length];
              for(int i=0; i<output.length; i++) {
                mark[i] = output[i].position();
              }
              
              int dataLeftToProcess = noBytes;
              
              if(!buffersAreDirect) {
              
                for(int i=0; i<output.length; i++) {
                  
                  mark[i] = output[i].position();
                  int dataToWrite = output[i].remaining();
                  
                  if(dataToWrite > dataLeftToProcess) {
                    dataToWrite = dataLeftToProcess;
                  }
                  
                  if(dataLeftToProcess > 0) {
                    record.read(output[i].array(), mark[i]+output[i].arrayOffset(), dataToWrite);
                    
                    /*
                     * Reset the client's buffer to be ready for reading.  
                     */
                    output[i].limit(mark[i]+dataToWrite);
                    output[i].position(mark[i]);
                    
                    dataLeftToProcess -= dataToWrite;
                  } else {
                    /*
                     * No data left to process. Since the client's buffer is already set
                     * up for reading, we only need to set the limit to the position.
                     */
                    
                    output[i].limit(output[i].position());
                  }
                  
                }
                
              } else {
              
                byte[] data = new byte[record.available()];
                record.read (data, 0, data.length);
                
                int marker = 0;
                for(int i=0; i<output.length; i++) {
                  
                  int dataToWrite = output[i].remaining();
                  mark[i] = output[i].position();
                  
                  if(data.length - marker < dataToWrite) {
                    dataToWrite = data.length - marker;
                  }
                  
                  output[i].put (data, marker, dataToWrite);
                  marker += dataToWrite;
                  
                  output[i].limit(output[i].position());
                  output[i].position(mark[i]);
                    
                }
                
              }
              
              proposedStatus = ProtoSSLEngineResult.Status.OK;
              bytesProduced = noBytes;
            }
            
        }
        
      }
    }
    
    for(int i=0; i<input.length; i++) {
      bytesConsumed += input[i].position() - positionMark[i];
    }
    
    return new ProtoSSLEngineResult(proposedStatus,
                                    bytesConsumed, 
                                    bytesProduced);
  }
  
  /**
   * Retrieve the input stream.
   */
  public EngineInputStream getInputStream () {
    return inputStream;
  }
  
  /**
   * Retrieve the output stream.
   */
  public EngineOutputStream getRecordOutput () {
    return outputStream;
  }
  
  /**
   * Create a handshaker.
   * Reuses active state already set up.
   */
  private void createHandshaker() {
    boolean renegotiation = false;
    if (state == STATE_RENEGOTIATING) {
      renegotiation = true;
      if (DebugLog.isEnabled(unscramble(""))) {
        DebugLog.printLabeledLine(DebugLog.label, getThreadName() + unscramble(""));
      }
    }

    if (serverMode) {
      handshaker = new ServerHandshaker(this, protocolSpec, enabledProtocols, clientAuth, renegotiation);
    } else {
      handshaker = new ClientHandshaker(this, protocolSpec, enabledProtocols);
    }

    handshaker.delegateTasks = true;
    handshaker.cipherFilter = cipherSuites;
    inputStream.record.setHandshakeHash(handshaker.handshakeHash);
    handshaker.setEnableSessionCreation(enableSessionCreation);

 
    if (state == STATE_RENEGOTIATING) {
      handshaker.outputStream.record.setWriteVersion(protocolVersion);
    }
    finishedPending = false;
  }
  
  /**
   * Set the engine up to do a renegotiation.  Here this is a matter
   * of setting up a new handshaker and doing an initial read.
   */
  private synchronized void maybeRestartHandshake() throws IOException {

    if (state == STATE_RENEGOTIATING) {
      return;
    } else if (state != STATE_APP_DATA && state != STATE_INITIAL) {
      throw new SocketException (unscramble(""));
    }
    
    if (state == STATE_APP_DATA) {
      createHandshaker();
    }
    
    if (!handshaker.isHandshakeStarted()) {
      if (handshaker instanceof ClientHandshaker) {
        /*
         * Client sends hello as soon as it is ready.
         */
        handshaker.startHandshake();
      } else if(state != STATE_INITIAL){
        /*
         * Server starts only outside the initial handshake.
         */
        handshaker.startHandshake();
        handshaker.handshakeHash.restart();
      }
    }
  }

  /**
   * Sends a warning alert to the peer.
   * 
   * @param description description of alert.
   */
  public void sendWarning (byte description)
      throws IOException {
    sendAlert ((byte) 1, description);
  }
  
  /**
   * Sends a fatal alert to the other end.
   * This causes the protocol session to be terminated.
   * 
   * @param description description of alert.
   * @param message about the alert
   * @throws SSLException
   */
  public synchronized void fatalAlert (byte description, String message)
      throws SSLException {
    fatalAlertWithCause(description, message, null);
  }
  
  /**
   * Sends a fatalAlert but without a SSL protocol error
   * description - something else caused the failure.
   * @param description
   * @param cause
   * @throws SSLException
   */
  public synchronized void fatalAlertCause (byte description, Throwable cause)
  throws SSLException {
    fatalAlertWithCause(description, null, cause);
  }
  
  /**
   * Sends a fatal alert and defined the cause of the alert.
   * @param description
   * @param message
   * @param cause
   * @throws SSLException
   */
  public synchronized void fatalAlertWithCause (byte description, String message, Throwable cause)
      throws SSLException {
    session.invalidate();
    
    if (pendingException == null) {
      closeInboundInternal(false);
      try {
        sendAlert ((byte) 2, description);
      } catch (IOException ioe) {
        if(outputBuffer.isDrained()) {
          markClosed();
        }
      }
      /* An SSLException cause is used as it is.
       */
      if (cause instanceof SSLException) {
        pendingException = (SSLException) cause;
      } else {
        pendingException = Alerts.toException(description, cause, message);
      }
    } else {
      markClosed();
    }
    
    throw pendingException;
  }

  /**
   * Close both directions and mark the engine closed.
   */
  void markClosed() {
    if (DebugLog.isEnabled(unscramble(""))) {
      DebugLog.printLabeledLine(DebugLog.label, unscramble(""));
    }
    closeInboundInternal(false);
    closeOutboundInternal(false);
    state = STATE_CLOSED;
  }
  
  /**
   * Sends an alert down the wire.
   * 
   * @param level 1 for warning or 2 for fatal.
   * @param description description of alert.
   */
  private void sendAlert (byte level, byte description)
      throws IOException {
    if(state>=STATE_CLOSED) {
      return;
    }
    
    SSLOutputRecord record;
    boolean debugOn = DebugLog.isEnabled(unscramble(""));

    record = new SSLOutputRecord ((byte) 21);
    
    /*
     * The alert is written with the current protocol version.
     */
    record.setWriteVersion (protocolVersion);
    
    if (debugOn) {
      DebugLog.printLabeledLine (DebugLog.label, 
                                 getThreadName() + unscramble("") + 
                                 protocolVersion +
                                 unscramble(""));
      if (level == 2) {
        DebugLog.printLabeled(DebugLog.label, unscramble(""));
      }
      else if (level == 1) {
        DebugLog.printLabeled(DebugLog.label, unscramble(""));
      } else {
        DebugLog.printLabeled(DebugLog.label, unscramble("") + (255&level) + unscramble(""));
      }
      DebugLog.printLabeledLine (DebugLog.label, unscramble("") + Alerts.describe(description));
    }
    
    record.write(level);
    record.write(description);
    try {
      sendRecord (record);
      
    } catch (IOException exception) {
      if (debugOn) {
        DebugLog.printLabeledLine (DebugLog.label, 
            unscramble("") + exception);
      }
      throw exception;
    }
    
    /*
     * Record that an alert has been sent.
     */
    alertSent = true;
  }
  
  /**
   * Installs the read cipher and MAC state from the handshaker.
   * 
   * @exception SSLException on SSL failure.
   */
  private void installReadCipher()
      throws SSLException {
    
    if(state != STATE_INITIAL && state != STATE_RENEGOTIATING) {
      throw new SSLProtocolException(unscramble(""));
    }
    
    try {
      readCipher = handshaker.createReadCipher ();
      readMac = handshaker.createReadMac ();
    } catch (NoSuchAlgorithmException e) {
      throw (SSLException) new SSLException(unscramble("")).initCause(e);
    }

  }
  
  /**
   * Installs the write cipher and MAC state from the handshaker.
   * 
   * @exception SSLException on SSL failure.
   */
  public void installWriteCipher()
      throws SSLException {
    
    if(state != STATE_INITIAL && state != STATE_RENEGOTIATING) {
      throw new SSLProtocolException(unscramble(""));
    }
    
    try {
      writeCipher = handshaker.createWriteCipher ();
      writeMac = handshaker.createWriteMac ();
    } catch (NoSuchAlgorithmException e) {
      throw (SSLException) new SSLException(unscramble("")).initCause(e);
    }
  }

  /**
   * Takes the negotiated session from the handshaker and ends the handshake.
   */
  private void finishHandshake() {
    session = handshaker.getRecordLayer();
    sessionId = session.getSessionId();
    handshaker = null;
    state = STATE_HANDSHAKE_DONE;
  }

  /**
   * Set the protocol version used for outgoing records.
   * 
   * @param version the protocol version.
   */
  public synchronized void setProtocolVersion (ProtocolVersion version) {
    protocolVersion = version;
    outputStream.record.setWriteVersion(version);
  }
  
  /**
   * Get the current SSLSession information
   * 
   * @return the current SSLSession
   */
  public SSLSession getSession() {
    synchronized (this) {
      return session;
    }
  }
  
  /**
   * Require client authentication.
   * If a server handshake has not started yet, it is applied to it.
   */
  public synchronized void setNeedClientAuth(boolean need) {
    clientAuth = need ? CLIENT_AUTH_NEED : CLIENT_AUTH_NONE;
    if (handshaker != null && // might not be set yet
        handshaker instanceof ServerHandshaker &&
        !handshaker.isHandshakeStarted()) // none to be started
      ((ServerHandshaker) handshaker).setClientAuthMode(clientAuth);
  }
  
  
  /**
   * Return the client auth mode
   */
  public synchronized boolean getNeedClientAuth() {
    return clientAuth == CLIENT_AUTH_NEED;
  }
  
 /**
  * Wants client authentication - sets WANT_CLIENT_AUTH behaviour.
  * This is true if clientAuth = CLIENT_AUTH_WANT (1)
  */
 public synchronized void setWantClientAuth(boolean want) {
   clientAuth = want ? CLIENT_AUTH_WANT : CLIENT_AUTH_NONE;
   if (handshaker != null && // might not be set yet
       handshaker instanceof ServerHandshaker &&
       !handshaker.isHandshakeStarted()) // none to be started
     ((ServerHandshaker) handshaker).setClientAuthMode(clientAuth);
 }
 
 /**
  * Return the Want client auth mode.
  */
 public synchronized boolean getWantClientAuth() {
   return clientAuth == CLIENT_AUTH_WANT;
 }
	
 /**
  * Retrieve the SSL mode of the connection.
  */
 public synchronized boolean getUseClientMode() {
   return !serverMode;
 }
 
 /**
  * Return the list of supported cipher suites.
  * 
  * @return An array of Strings containing all of the supported cipher suites.
  */
 public String[] getSupportedCipherSuites() { 
   
   CipherSuiteList.initialize ();
   return CipherSuiteList.getDefault().toNames();
 }
 
 /**
  * Set the cipher suites to be used when negotiating SSLSession. Creates a
  * CipherSuiteList from the names provided and overrides any previous setting
  * (including any default values).
  * 
  * The change is passed to a handshaker that has not started yet.
  * 
  * @param cipherSuites An array of Strings giving the names of the cipher
  *          suites to be used during negotiation.
  */
 public synchronized void setEnabledCipherSuites(String[] cipherSuites) {
   this.cipherSuites = new CipherSuiteList(cipherSuites);
   
   if(handshaker != null && !handshaker.isHandshakeStarted()) {
     handshaker.cipherFilter = this.cipherSuites;
   }
 }
 
 /**
  * Return the list of active cipher suites.
  * 
  * @return the names of the currently enabled suites.
  */
 public synchronized String[] getEnabledCipherSuites() {
   return cipherSuites.toNames ();
 }
 
 /**
  * Return the supported SSL protocols.
  * 
  * @return An array of strings containing valid SSL protocols.
  */
 public String[] getSupportedProtocols() {
   return SessionState.getSupported ().toNames();
 }
 
 /**
  * Set the enabled protocols to the array provided. This overrides any default
  * values or previous settings.
  * 
  * The change is passed to a handshaker that has not started yet.
  * 
  * @param protocols Non-null array of strings containing the names of SSL
  *          protocols to be enabled.
  */
 public synchronized void setEnabledProtocols(String[] protocols) {
   enabledProtocols = new SessionState(protocols);
   
   if(handshaker != null && !handshaker.isHandshakeStarted()) {
     handshaker.setEnabledProtocols(enabledProtocols);
   }
 }
 
 /**
  * 
  * @return a String[] of the SSL protocols currently enabled.
  */
 public synchronized String[] getEnabledProtocols() {
   return enabledProtocols.toNames ();
 }
 
 /**
  * Used for debugging as the name can be printed out at run-time.
  */
 private static String getThreadName() {
   return Thread.currentThread().getName();
 }
 
 /**
  * Initiate a handshake.
  */
 public void beginHandshake() {
	switch (state) {
		case STATE_HANDSHAKE_DONE:
		case STATE_APP_DATA:
			/* Start a renegotiation with a new handshaker.
			 */
			state = STATE_RENEGOTIATING;
			createHandshaker();
			break;
		case STATE_OUTBOUND_CLOSED:
		case STATE_INBOUND_CLOSED:
		case STATE_CLOSED:
			throw new IllegalStateException(unscramble(""));
		default:
			break;
	}
 }
 
 /**
  * Obtains an SSL connection output packet from an application message.
  * 
  * @param source the source address.
  * @param destination the destination address.
  * @return a protocol specific result object.
  */
 public ProtoSSLEngineResult wrap (ByteBuffer source, ByteBuffer destination)
     throws SSLException, ReadOnlyBufferException {
   if(source != null) {
     if(state == STATE_HANDSHAKE_DONE) {
       state = STATE_APP_DATA;
     } else if(state == STATE_INITIAL) {
       throw new SSLProtocolException(unscramble(""));
     }
   }
  
   // Assure client passes a destination buffer.
   
   if (destination == null) {
     throw new NullPointerException();
   }
  
   // Check the destination buffer for r/o 

   if (destination.isReadOnly()) {
     throw new ReadOnlyBufferException();
   }

   ProtoSSLEngineResult result = null;
   int hsBytesProduced = 0;
   ProtoSSLEngineResult.Status status = null;
   
   switch(state) {
     case STATE_INITIAL:
     case STATE_RENEGOTIATING:
     
     if(source != null) {
       try {
         result = wrapAppData(new ByteBuffer[] {source},new ByteBuffer[] {destination});
       } catch (BufferOverflowException e) {
         if(DebugLog.isEnabled(unscramble(""))) {
           DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
           e.printStackTrace();
         }
         result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
       }
     } else {
       if(handshaker != null && handshaker.isHandshakeStarted()) {
           
         /*
          * Handshakes can be multi-step and handled by a client with the
          * ProtoSSLEngineResult.Status code.
          */
          
         if(!outputBuffer.isDrained()) {
           
           try {
             hsBytesProduced = outputBuffer.drainTo(destination);
           } catch (IOException e) {
             if(DebugLog.isEnabled(unscramble(""))) {
               DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
               e.printStackTrace();
             }
             if(e.getCause() instanceof BufferOverflowException) {
               return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
             } else {
               handleException(e);
             }
           }
           
           if(!outputBuffer.isDrained()) {
             status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
           } else {
             if(finishedPending) {
               status = ProtoSSLEngineResult.Status.HS_FINISHED;
               finishHandshake();
             } else {
               try {
                 status = handshaker.getHandshakeStatus();
                 if(status == ProtoSSLEngineResult.Status.HS_FINISHED) {
                   finishedPending = true;
                   status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                 }
               } catch (IOException e) {
                 if(DebugLog.isEnabled(unscramble(""))) {
                   DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
                   e.printStackTrace();
                 }
                 handleException(e);
               }
             }
           }
         } else {
           try {
             status = handshaker.continueDelegatedHandshake();
             hsBytesProduced = outputBuffer.drainTo(destination);
             if(status == ProtoSSLEngineResult.Status.HS_FINISHED) {
               if(!outputBuffer.isDrained()) {
                 status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                 finishedPending = true;
               } else {
                 finishHandshake();
               }
             }
           } catch (IOException e) {
             if(DebugLog.isEnabled(unscramble(""))) {
               DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
               e.printStackTrace();
             }
             if(e.getCause() instanceof BufferOverflowException) {
               return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
             } else {
               handleException(e);
             }
           }
         }
         
         result = new ProtoSSLEngineResult(status, 0, hsBytesProduced);
       } else {
         try {
           restartHandshake();
           hsBytesProduced = outputBuffer.drainTo(destination);
           result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, hsBytesProduced);
         } catch (IOException e) {
           if(DebugLog.isEnabled(unscramble(""))) {
             DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
             e.printStackTrace();
           }
           if(e.getCause() instanceof BufferOverflowException) {
             result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
           } else {
             handleException(e);
           }
         }
       }
     }
     break;
     
     case STATE_APP_DATA:
    
     try {
       
       result = wrapAppData(new ByteBuffer[] {source},new ByteBuffer[] {destination});
       
     } catch (BufferOverflowException e) {
       result = new ProtoSSLEngineResult (ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0, 0);
     }
     
     break;

     case STATE_OUTBOUND_CLOSED:
       if(!outboundDone && (source != null && source.remaining() != 0)) {
         try {
           result = wrapAppData(new ByteBuffer[] {source},new ByteBuffer[] {destination});
         } catch (BufferOverflowException e) {
           if(DebugLog.isEnabled(unscramble(""))) {
             DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
             e.printStackTrace();
           }
           result = new ProtoSSLEngineResult (ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0, 0);
         }
         break;
       }
     case STATE_INBOUND_CLOSED:
       
       int bytesWritten=0;
       if(!outputBuffer.isDrained()) {
         try {
           bytesWritten = outputBuffer.drainTo(destination);
         } catch (IOException e) {
           if(DebugLog.isEnabled(unscramble(""))) {
             DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
             e.printStackTrace();
           }
           markClosed();
           throw (SSLException) new SSLException(e.toString()).initCause(e);
         }
         if(!outputBuffer.isDrained()) {
           status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
         } else {
           markClosed();
           status = ProtoSSLEngineResult.Status.CLOSED;
         }
         result = new ProtoSSLEngineResult(status, 0, bytesWritten);
       } else {
         markClosed();
         result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
       }
       break;
       
     case STATE_CLOSED:
       result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
       break;
   }

   if (DebugLog.isEnabled(unscramble(""))) {
     DebugLog.printLabeledLine(DebugLog.label, unscramble("") +
                                               result.inBytesConsumed() +
                                               unscramble("") +
                                               result.outBytesProduced() +
                                               unscramble("") +
                                               result.getStatus());
   }
  
   return result;      
  }
  
  /**
   * Obtains an SSL connection output packet from an application message.
   * 
   * @param source the source address.
   * @param destination the destination address.
   * @return a protocol specific result object.
   */
  public ProtoSSLEngineResult wrap (ByteBuffer[] source, ByteBuffer[] destination)
      throws SSLException, ReadOnlyBufferException {
    
    boolean hasContent = false;
    ByteBuffer[] sourceBuffers = source;

    /*
     * Check whether any of the buffers in the array contain bytes for encryption.
     */
    if(source != null && source.length> 0) {
      for(int i=0; i<source.length; i++) {
        if(source[i] != null && source[i].hasRemaining()) {
          hasContent = true;
          break;
        }
      }
    }
    
    if(hasContent) {
      
      int s = 0;
      for(int i=0;i<source.length; i++) {
        if(source[i] != null) {
          s++;
        }
      }
      
      // Drop the null buffers.
      if(s<source.length) {
        sourceBuffers = new ByteBuffer[s];
        int b = 0;
        for(int i=0;i<source.length; i++) {
          if(source[i] != null) {
            sourceBuffers[i+b] = source[i];
          } else {
            b--;
          }
        }
      }
      
      if(state == STATE_HANDSHAKE_DONE) {
        state = STATE_APP_DATA;
      } else if(state == STATE_INITIAL) {
        throw new SSLProtocolException(unscramble(""));
      }
    }
    
    // Assure client passes at least one destination buffer.
    
    if (destination == null || destination.length == 0) {
      throw new NullPointerException();
    }
   
    // Check the destination buffer list for null and r/o 
    
    for(int i=0;i<destination.length; i++) {
      if (destination[i] == null) {
        throw new NullPointerException();
      } else if (destination[i].isReadOnly()) {
        throw new ReadOnlyBufferException();
      }
    }
    
    ProtoSSLEngineResult result = null;
    int hsBytesProduced = 0;
    ProtoSSLEngineResult.Status status = null;
    
    switch(state) {
      case STATE_INITIAL:
      case STATE_RENEGOTIATING:
      
      if(hasContent) {
        try {
          result = wrapAppData(sourceBuffers, destination);
        } catch (BufferOverflowException e) {
          if(DebugLog.isEnabled(unscramble(""))) {
            DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
            e.printStackTrace();
          }
          result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
        }
      } else {
        if(handshaker != null && handshaker.isHandshakeStarted()) {
            
          if(!outputBuffer.isDrained()) {
            
            try {
              hsBytesProduced = outputBuffer.drainTo(destination);
            } catch (IOException e) {
              if(DebugLog.isEnabled(unscramble(""))) {
                DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
                e.printStackTrace();
              }
              if(e.getCause() instanceof BufferOverflowException) {
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
              } else {
                handleException(e);
              }
            }
            
            if(!outputBuffer.isDrained()) {
              status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
            } else {
              if(finishedPending) {
                status = ProtoSSLEngineResult.Status.HS_FINISHED;
                finishHandshake();
              } else {
                try {
                  status = handshaker.getHandshakeStatus();
                  if(status == ProtoSSLEngineResult.Status.HS_FINISHED) {
                    finishedPending = true;
                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                  }
                } catch (IOException e) {
                  if(DebugLog.isEnabled(unscramble(""))) {
                    DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
                    e.printStackTrace();
                  }
                  handleException(e);
                }
              }
            }
          } else {
            try {
              status = handshaker.continueDelegatedHandshake();
              hsBytesProduced = outputBuffer.drainTo(destination);
              if(status == ProtoSSLEngineResult.Status.HS_FINISHED) {
                if(!outputBuffer.isDrained()) {
                  status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                  finishedPending = true;
                } else {
                  finishHandshake();
                }
              }
            } catch (IOException e) {
              if(DebugLog.isEnabled(unscramble(""))) {
                DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
                e.printStackTrace();
              }
              if(e.getCause() instanceof BufferOverflowException) {
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
              } else {
                handleException(e);
              }
            }
          }
          
          result = new ProtoSSLEngineResult(status, 0, hsBytesProduced);
        } else {
          try {
            restartHandshake();
            hsBytesProduced = outputBuffer.drainTo(destination);
            result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, hsBytesProduced);
          } catch (IOException e) {
            if(DebugLog.isEnabled(unscramble(""))) {
              DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
              e.printStackTrace();
            }
            if(e.getCause() instanceof BufferOverflowException) {
              result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            } else {
              handleException(e);
            }
          }
        }
      }
      break;
      
      case STATE_APP_DATA:
        
        if(hasContent) {
          try {
            result = wrapAppData(sourceBuffers, destination);

          } catch (BufferOverflowException e) {
            if(DebugLog.isEnabled(unscramble(""))) {
              DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
              e.printStackTrace();
            }
            result = new ProtoSSLEngineResult (ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0, 0);
          }
        } else {
          result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0);
        }
        
        break;

      case STATE_OUTBOUND_CLOSED:
        if(!outboundDone && hasContent) {
          try {
            result = wrapAppData(sourceBuffers, destination);
          } catch (BufferOverflowException e) {
            if(DebugLog.isEnabled(unscramble(""))) {
              DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
              e.printStackTrace();
            }
            result = new ProtoSSLEngineResult (ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0, 0);
          }
          break;
        }
      case STATE_INBOUND_CLOSED:
        int bytesWritten=0;
        if(!outputBuffer.isDrained()) {
          try {
            bytesWritten = outputBuffer.drainTo(destination);
          } catch (IOException e) {
            if(DebugLog.isEnabled(unscramble(""))) {
              DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
              e.printStackTrace();
            }
            if(e.getCause() instanceof BufferOverflowException) {
              return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            }
            markClosed();
            throw (SSLException) new SSLException(e.toString()).initCause(e);
          }
          if(!outputBuffer.isDrained()) {
            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
          } else {
            markClosed();
            status = ProtoSSLEngineResult.Status.CLOSED;
          }
          result = new ProtoSSLEngineResult(status, 0, bytesWritten);
        } else {
          markClosed();
          result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
        }
        break;
        
      case STATE_CLOSED:
        result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
        break;
        
    }

    if (DebugLog.isEnabled(unscramble(""))) {
      DebugLog.printLabeledLine(DebugLog.label, unscramble("") +
                                                result.inBytesConsumed() +
                                                unscramble("") +
                                                result.outBytesProduced() +
                                                unscramble("") +
                                                result.getStatus());
    }
    
    return result;
  }
  
  /**
   * Obtains an SSL connection packet from some SSL data. The return unwraps
   * the data in the source buffer and returns it in the destination buffers.
   * 
   * @param source the source address.
   * @param destination the destination address.
   * @return a protocol specific result object.
   */
  public ProtoSSLEngineResult unwrap (ByteBuffer source, ByteBuffer destination)
      throws SSLException, ReadOnlyBufferException {
    
    ProtoSSLEngineResult result = null;
    
    switch(state) {
      case STATE_OUTBOUND_CLOSED:
      case STATE_INBOUND_CLOSED:
        if(!inboundDone && source != null && source.remaining() != 0) {
          break;
        }
        if(!outputBuffer.isDrained()) {
          return new ProtoSSLEngineResult (ProtoSSLEngineResult.Status.HS_NEED_WRAP,0, 0);
        } else {
          markClosed();
          return new ProtoSSLEngineResult (ProtoSSLEngineResult.Status.CLOSED,0, 0);
        }
      case STATE_CLOSED:
        return new ProtoSSLEngineResult (ProtoSSLEngineResult.Status.CLOSED,0, 0);
    }
    
    if(source == null || source.remaining() == 0) {
      
      if(state != STATE_INITIAL) {
        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 
                                        0,
                                        0);
      } else if(!outputBuffer.isDrained()) {
        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP,
                                        0,
                                        0);
      } else {
        
        try {
          return new ProtoSSLEngineResult(handshaker.getHandshakeStatus(),
                                          0,
                                          0);
          
        } catch (IOException e) {
          if(DebugLog.isEnabled(unscramble(""))) {
            DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
            e.printStackTrace();
          }
          handleException(e);
        }
        
      }
      
    } else if(destination != null && destination.isReadOnly()) {
      throw new ReadOnlyBufferException();
    }
    
    try {
      if (DebugLog.isEnabled(unscramble(""))) {
        DebugLog.printLabeledLine(DebugLog.label, unscramble(""));
      }
      result = readAndDecrypt (inputStream.record, new ByteBuffer[]{source}, new ByteBuffer[]{destination});
    } catch (IOException e) {
      if(DebugLog.isEnabled(unscramble(""))) {
        DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
        e.printStackTrace();
      }
      Throwable t;
      if((t=e.getCause()) != null) {
        if(t instanceof BufferOverflowException) {
          return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
        } else {
          handleException(e);
        }
      } else {
        handleException(e);
      }
    }
    
    if (DebugLog.isEnabled(unscramble(""))) {
      DebugLog.printLabeledLine(DebugLog.label, unscramble("") +
                                                result.inBytesConsumed() +
                                                unscramble("") +
                                                result.outBytesProduced() +
                                                unscramble("") +
                                                result.getStatus());
    }
    
    return result;
  }
  
  /**
   * 
   * Obtains an SSL connection packet from some SSL data. The return unwraps
   * the data in the source buffer and returns it in the destination buffers.
   * 
   * @param source the source address.
   * @param destination the destination address.
   * @return a protocol specific result object.
   */
  public ProtoSSLEngineResult unwrap (ByteBuffer[] source, ByteBuffer[] destination)
      throws SSLException, ReadOnlyBufferException {
    
    ProtoSSLEngineResult result = null;
    ByteBuffer[] buffers = source;
    boolean empty = false;
    
    if(source != null && source.length != 0) {
      
      for(int i=0; i<source.length; i++) {
        if( source[i] == null || source[i].remaining() == 0) {
          empty = true;
        } else {
          empty = false;
          break;
        }
      }
      
      if(!empty) {
        
        int s = 0;
        for(int i=0;i<source.length; i++) {
          if(source[i] != null) {
            s++;
          }
        }
        
        // Drop the null buffers.
        if(s<source.length) {
          buffers = new ByteBuffer[s];
          int b = 0;
          for(int i=0;i<source.length; i++) {
            if(source[i] != null) {
              buffers[i+b] = source[i];
            } else {
              b--;
            }
          }
        }
      }
    
    } else {
      empty = true;
    }
    
    switch(state) {
      case STATE_OUTBOUND_CLOSED:
      case STATE_INBOUND_CLOSED:
        if(!inboundDone && !empty) {
          break;
        }
        if(!outputBuffer.isDrained()) {
          return new ProtoSSLEngineResult (ProtoSSLEngineResult.Status.HS_NEED_WRAP,0, 0);
        } else {
          markClosed();
          return new ProtoSSLEngineResult (ProtoSSLEngineResult.Status.CLOSED,0, 0);
        }
      case STATE_CLOSED:
        return new ProtoSSLEngineResult (ProtoSSLEngineResult.Status.CLOSED,0, 0);
    }
    
    if(empty) {
      
      if(state != STATE_INITIAL) {
        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 
                                        0,
                                        0);
      } else if(!outputBuffer.isDrained()) {
        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP,
                                        0,
                                        0);
      } else {
        
        try {
          return new ProtoSSLEngineResult(handshaker.getHandshakeStatus(),
                                          0,
                                          0);
          
        } catch (IOException e) {
          if(DebugLog.isEnabled(unscramble(""))) {
            DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
            e.printStackTrace();
          }
          handleException(e);
        }
       
      }
      
    }
    
    if(destination != null) {
      for(int i=0;i<destination.length; i++) {
        if(destination[i].isReadOnly()) {
          throw new ReadOnlyBufferException();
        }
      }
    }
    
    try {
      if (DebugLog.isEnabled(unscramble(""))) {
        DebugLog.printLabeledLine(DebugLog.label, unscramble(""));
      }
      result = readAndDecrypt (inputStream.record, buffers, destination);
    } catch (IOException e) {
      if(DebugLog.isEnabled(unscramble(""))) {
        DebugLog.printLabeled(DebugLog.label, unscramble("") + e.toString());
        e.printStackTrace();
      }
      if(e.getCause() instanceof BufferOverflowException) {
        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
      } else {
        handleException(e);
      }
    }
    
    if (DebugLog.isEnabled(unscramble(""))) {
      DebugLog.printLabeledLine(DebugLog.label, unscramble("") +
                                                result.inBytesConsumed() +
                                                unscramble("") +
                                                result.outBytesProduced() +
                                                unscramble("") +
                                                result.getStatus());
    }
    
    return result;
  }
  
  public Runnable getDelegatedTask() {
    Runnable r = null;
    if(handshaker != null) {
      r = handshaker.getPendingTask();
    }
    return r;
  }
  
  private void restartHandshake() throws IOException {
    
    createHandshaker();

    if (handshaker instanceof ClientHandshaker) {
      handshaker.startHandshake();
    } else if(state != STATE_INITIAL){
      handshaker.startHandshake();
      handshaker.handshakeHash.restart();
    }
  }
  
  public String getPeerHost() {
    return peerHost;
  }
  
  public int getPeerPort() {
    return peerPort;
  }
  
  public boolean isInboundDone() {
    return inboundDone;
  }
  
  public boolean isOutboundDone() {
    if(state == STATE_CLOSED) {
      outboundDone = true;
      return true;
    }
    return false;
  }
  
  public void closeOutbound() {
      closeOutboundInternal(true);
  }
  
  private void closeOutboundInternal(boolean sendNotify) {
    if(!outboundDone) {
      if(state==STATE_INITIAL) {
        state = STATE_INBOUND_CLOSED;
      } else {
        state = STATE_OUTBOUND_CLOSED;
      }
      sessionId = null;
      outboundDone = true;
      if(sendNotify & !alertSent) {
        try {
          sendAlert ((byte) 1, (byte) 0);
          } catch (IOException e) {
          }
      }
    }
  }
  
  public void closeInbound() {
      closeInboundInternal(true); 
  }
  
  private void closeInboundInternal(boolean sendNotify) {
    if(!inboundDone) {
      if(state==STATE_INITIAL) {
        state = STATE_INBOUND_CLOSED;
      } else {
        state = STATE_OUTBOUND_CLOSED;
      }
      sessionId = null;
      inboundDone = true;
      if(sendNotify & !alertSent) {
        try {
          sendAlert ((byte) 1, (byte) 0);
        } catch (IOException e) {
        }
      }
    }
  }

  public synchronized void setEnableSessionCreation(boolean enable) {
    enableSessionCreation = enable;
    if (handshaker != null && !(handshaker.isHandshakeStarted()))
      handshaker.setEnableSessionCreation(enableSessionCreation);
  }
  
  /**
   * Whether this engine may create a session.
   */
  public synchronized boolean getEnableSessionCreation() {
    return enableSessionCreation;
  }
  
  /**
   * Return the maximum size of an SSL packet.
   */
  public int getPacketBufferSize() { 
    return PACKET_BUFFER_SIZE;
  }
  
  /**
   * Return the maximum size of application data.
   */
  public int getApplicationBufferSize() { 
    return APP_BUFFER_SIZE;
  }
  
  /**
   * Process an incoming SSL alert.  If closures are detected, then this method
   * handles the shutdown if it is appropriate.
   * 
   * @param alert The alert message containing the code point of the fault.
   * @return the resulting status, null if none.
   * @throws SSLException when there is a protocol error
   * @throws IOException when some IO corruption occurrs.  
   */
  private ProtoSSLEngineResult.Status handleAlert (SSLInputRecord alert) throws IOException {
    
    byte code = (byte) alert.read();
    byte description = (byte) alert.read();
    ProtoSSLEngineResult.Status status = null;
    
    if (description == -1)
      fatalAlert ((byte) 47, unscramble(""));
    
    if (DebugLog.isEnabled(unscramble(""))) {
      DebugLog.printLabeled (DebugLog.label, getThreadName());
      DebugLog.printLabeled (DebugLog.label,
                             unscramble("") + 
                             protocolVersion +
                             unscramble(""));
      
      if (code == 2) {
        DebugLog.printLabeled(DebugLog.label, unscramble(""));
      } else if (code == 1) {
        DebugLog.printLabeled(DebugLog.label, unscramble(""));
      } else {
        DebugLog.printLabeled(DebugLog.label, unscramble("") + (255&code) + unscramble(""));
      }
      DebugLog.printLabeledLine(DebugLog.label, Alerts.describe(description));
    }
    
    if (code == 1) {
      if (description == 0) {
     
        if(state == STATE_INITIAL) {
          /*
           * A close notify during the initial handshake is unexpected.
           */
          fatalAlert((byte) 10,
                     unscramble(""));
        } else {
          markClosed();
          status = ProtoSSLEngineResult.Status.CLOSED;
        }
      } else {
        if (handshaker != null) {
          handshaker.processWarningAlert (description);
        }
        status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        
      }
    } else {
      /*
       * Any other alert level ends the connection.
       */
      
      String message = unscramble("")+ Alerts.describe(description);
      
      if (pendingException == null) {
        pendingException = Alerts.peerException(description,message);
      }
      
      fatalAlert ((byte) 10, message);
    }
    
    return status;
  }
  
  public void onRenegotiation(boolean started) throws IOException {

  }
  
  public String getHost() {
   return getPeerHost();
  }

  public int getPort() {
   return getPeerPort();
  }

  public int getLocalPort() {
   return -1;
  }
  
  public void close() {
    markClosed();
  }

  public String getPeerAddress() {
    String peerAddress;
    try {
      peerAddress = InetAddress.getByName(getHost()).getHostAddress ();
    } catch (UnknownHostException e) {
      peerAddress = null;
    }
    return peerAddress;
  }  
  
  /**
   * Turns an exception into a fatal alert, or rethrows it once closed.
   * @param e
   */
  public void handleException(Exception e) throws SSLException {
    
    if(state == STATE_OUTBOUND_CLOSED ||
       state == STATE_INBOUND_CLOSED ||
       state == STATE_CLOSED) {
       throw (SSLException) new SSLException(e.toString()).initCause(e);
    }
    
    boolean internalError = true;
    
    if (!(e instanceof SSLException))
    {
      if (e instanceof IOException)
      {
        try
        {
          fatalAlertCause ((byte) 10, e);
        }
        catch (IOException ioe)
        {
          throw (SSLException) new SSLException(e.toString()).initCause(ioe);
        }
      }
      // If not an IOException then we've really had it.
    } else {
      internalError = false;
    }
    
    if (!internalError)
    {
       fatalAlertCause ((byte) 10, e);
    }
    else
    {
      fatalAlertCause ((byte) 80, e);
    }
  }
 
  /**
   * Wrap the application bytes up for encryption.
   * 
   * @param sourceBuffers buffers holding the plain text.
   * @param destinationBuffers buffers to receive the protected record.
   * @exception SSLException on failure.
   */
  private ProtoSSLEngineResult wrapAppData (ByteBuffer[] sourceBuffers, ByteBuffer[] destinationBuffers)
  throws SSLException {
    
    int bytesConsumed = 0;
    int expectedBytesWritten = 0;
    
    int[] startMarks = new int[sourceBuffers.length];
    for(int i=0;i<sourceBuffers.length;i++) {
      startMarks[i] = sourceBuffers[i].position();
    }
    
    int expectedBytesToWrite = 0;

    for(int i=0;i<destinationBuffers.length;i++) {
      expectedBytesToWrite += destinationBuffers[i].remaining();
    }
    
    ProtoSSLEngineResult.Status status = ProtoSSLEngineResult.Status.OK;

    try {
      synchronized (lock) {
        for(int i=0; i<sourceBuffers.length; i++) {
          
          bytesConsumed += sourceBuffers[i].remaining();
          if(bytesConsumed > APP_BUFFER_SIZE) {
            /*
             * Only the buffers before this one fit; stop here. When there
             * are none, take a record's worth of this one.
             */
            bytesConsumed -= sourceBuffers[i].remaining();
            if(bytesConsumed == 0) {
              byte[] b = new byte[APP_BUFFER_SIZE];
              sourceBuffers[i].get(b, 0, b.length);
              outputStream.record.write(b);
              bytesConsumed = APP_BUFFER_SIZE;
            }
            break;
          }
          
          if(sourceBuffers[i].hasArray()) {
            outputStream.record.write(sourceBuffers[i].array(),
                                 sourceBuffers[i].position() + sourceBuffers[i].arrayOffset(),
                                 sourceBuffers[i].remaining());
            sourceBuffers[i].position(sourceBuffers[i].position() + sourceBuffers[i].remaining());
          } else {
            byte[] b = new byte[sourceBuffers[i].remaining()];
            sourceBuffers[i].get(b, 0, b.length);
            outputStream.record.write(b);
          } 
          
        }

        if(!(outputStream.record.wouldOverflow(expectedBytesToWrite,
                                       writeMac,
                                       writeCipher))) {
          
          outputStream.record.addMac(writeMac);
          outputStream.record.encrypt(writeCipher);
          expectedBytesWritten = outputStream.record.writeBuffers(destinationBuffers);
          
        } else {
          outputStream.record.reset();
          /*
           * The protected record would not fit in the destination buffers.
           */
          throw new BufferOverflowException();
        }
        
      } // synchronized
    } catch (IOException ex) {
      handleException(ex);
      for(int i=0;i<sourceBuffers.length;i++) {
        sourceBuffers[i].position(startMarks[i]);
      }
    } catch (RuntimeException re) {
      
      /*
       * Restore the source buffer positions saved at the beginning of
       * the method, then either report the overflow or hand the
       * exception on.
       */
      for(int i=0;i<sourceBuffers.length;i++) {
        sourceBuffers[i].position(startMarks[i]);
      }
      if(re instanceof BufferOverflowException) {
        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
      } else {
        handleException(re);
      }
    }
    
    return new ProtoSSLEngineResult(status,
                                    bytesConsumed, 
                                    expectedBytesWritten);
  }
  
  /**
   * Return the id of the session this connection is using.
   * 
   * @return SessionId of this connection's session.
   */
  public SessionId getSessionId() {
    return sessionId;
  }
  
  private static String unscramble(String in) {
		char out[] = in.toCharArray();
		int mask;
		
		// The first character is always processed.
		int j = 0;
		do {
			switch (j % 5) {
				case 0: 
					mask = '\037';
					break; 
				case 1:
					mask = 'C';
					break; 
				case 2:
					mask = 'U';
					break; 
				case 3:
					mask = '^';
					break;
				default:
					mask = 0x10;
			}
			out[j] ^= mask;
			j++;
		} while (j < out.length);
		return new String(out);
    }
}
