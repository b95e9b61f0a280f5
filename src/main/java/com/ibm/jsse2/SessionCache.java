/*
 * Keeps resumable sessions in two Hashtables, one keyed by session id and one by lower-cased host
 * and port, and implements SSLSessionContext on top of them. Lookups go through checkValid, which
 * invalidates and hides any session whose creation time plus the timeout has passed. putSession
 * first makes room with trimToSize, which invalidates an expired session or the least recently
 * accessed one until the count fits. A cache size of zero means no limit, and a timeout of zero
 * means sessions never expire.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

final class SessionCache
  implements SSLSessionContext
{
  private Hashtable sessionsById = new Hashtable();
  private Hashtable sessionsByHost = new Hashtable();
  
  /**
   * Read from a system property at construction, with 100 when the property is unset; 0 means
   * unlimited.
   */
  private int cacheSize = defaultCacheSize();
  /**
   * 86400000 ms is 24 hours; stored in milliseconds and exposed in seconds.
   */
  private long timeoutMillis = 86400000L;
  private static final DebugLog debugLog = DebugLog.getInstance(decodeString(""));
  
  public SSLSession getSession(byte[] sessionId)
  {
    // Wraps the raw bytes in a SessionId key; returns null for an unknown id, and invalidates an
    // expired session before returning null for it.
    return checkValid((SSLSession)sessionsById.get(new SessionId(sessionId)));
  }
  
  public Enumeration getIds()
  {
    Vector ids = new Vector(sessionsById.size());
    for (Enumeration keys = sessionsById.keys(); 
        keys.hasMoreElements();)
    {
      SessionId id = (SessionId)keys.nextElement();
      // Expired sessions are left out of the result but, unlike in checkValid, are not
      // invalidated.
      if (!isExpired((SSLSession)sessionsById.get(id))) {
        ids.addElement(id.getBytes());
      }
    }
    return ids.elements();
  }
  
  public void setSessionTimeout(int seconds)
    throws IllegalArgumentException
  {
    if (seconds < 0) {
      throw new IllegalArgumentException();
    }
    // Multiplying by a long avoids int overflow; 3,000,000 seconds becomes 3,000,000,000 ms. Zero
    // turns expiry off in isExpired.
    this.timeoutMillis = (seconds * 1000L);
    if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) {
      System.out
        .println(new StringBuffer().append(decodeString("")).append(seconds).append(decodeString("")).toString());
    }
  }
  
  public int getSessionTimeout()
  {
    // Converts back to whole seconds, dropping any remainder.
    return (int)(this.timeoutMillis / 1000L);
  }
  
  public void setSessionCacheSize(int size)
    throws IllegalArgumentException
  {
    if (size < 0) {
      throw new IllegalArgumentException();
    }
    this.cacheSize = size;
    if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) {
      System.out
        .println(new StringBuffer().append(decodeString("")).append(this.cacheSize).toString());
    }
    // Lowering the size below the current count trims at once; a size of 0 means unlimited, so
    // nothing is trimmed.
    if ((this.cacheSize != 0) && (this.sessionsById.size() > this.cacheSize)) {
      trimToSize(this.cacheSize);
    }
  }
  
  public int getSessionCacheSize()
  {
    return this.cacheSize;
  }
  
  RecordLayer findSession(byte[] sessionId)
  {
    // The cast holds because putSession stores only RecordLayer objects.
    return (RecordLayer)getSession(sessionId);
  }
  
  RecordLayer findSessionByHost(String peerHost, int peerPort)
  {
    RecordLayer session = (RecordLayer)this.sessionsByHost
      .get(hostKey(peerHost, peerPort));
    // A newer session for the same host and port replaces the older one in sessionsByHost, while
    // the older one stays in sessionsById.
    return (RecordLayer)checkValid(session);
  }
  
  private String hostKey(String key, int port)
  {
    // Lower-casing makes hosts that differ only in letter case share one key.
    return 
      new StringBuffer().append(key).append("").append(String.valueOf(port)).toString().toLowerCase();
  }
  
  void putSession(RecordLayer session)
  {
    // Trimming to one below the limit before adding keeps the count at the limit; with size 100
    // and 100 stored, 99 remain and the new one makes 100.
    if ((this.cacheSize != 0) && (this.sessionsById.size() >= this.cacheSize)) {
      trimToSize(this.cacheSize - 1);
    }
    this.sessionsById.put(session.getSessionId(), session);
    this.sessionsByHost.put(hostKey(session.getPeerHost(), session
      .getPeerPort()), session);
    // The session records this cache as its context.
    session.setSessionContext(this);
  }
  
  // Invalidates expired or least recently used sessions until at most newSize remain
  private synchronized void trimToSize(int newSize)
  {
    // Each pass scans the sessions, stops at the first expired one or otherwise tracks the least
    // recently accessed, then invalidates it. The loop ends only when the table size drops, so
    // progress depends on invalidate removing the session from sessionsById.
    int count = this.sessionsById.size();
    if (newSize < 0) {
      return;
    }
    while (count > newSize)
    {
      RecordLayer oldest = null;
      SSLSession expired = null;
      if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) {
        System.out
          .println(new StringBuffer().append(decodeString("")).append(this.cacheSize).toString());
      }
      // The count is rebuilt during the scan, so after a full scan it equals the number of
      // sessions seen.
      count = 0;
      for (Enumeration e = this.sessionsById.elements(); e.hasMoreElements(); count++) {
        try
        {
          RecordLayer current = (RecordLayer)e.nextElement();
          if (isExpired(current))
          {
            expired = current;
            break;
          }
          if ((oldest == null) || (current.getLastAccessedTime() < oldest.getLastAccessedTime())) {
            oldest = current;
          }
        }
        catch (NoSuchElementException nosuchelementexception)
        {
          // Stops the scan if the enumeration runs out while the table is being changed.
          break;
        }
      }
      // The oldest session is evicted only if the full scan still found more than newSize
      // sessions.
      if ((expired != null) || ((oldest != null) && (count > newSize)))
      {
        if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) {
          System.out
            .println(
            new StringBuffer().append(decodeString("")).append(expired != null ? 
            expired : oldest).toString());
        }
        if (expired != null) {
          expired.invalidate();
        } else {
          oldest.invalidate();
        }
        // Re-reads the size so the loop condition reflects the removal.
        count = this.sessionsById.size();
      }
    }
  }
  
  void removeSession(SessionId sessionId)
  {
    RecordLayer session = (RecordLayer)this.sessionsById.get(sessionId);
    this.sessionsById.remove(sessionId);
    // The two-argument remove drops the host entry only if it still maps to this session, so a
    // newer session for the same host stays.
    this.sessionsByHost.remove(hostKey(session
      .getPeerHost(), session.getPeerPort()), session);
  }
  
  private int defaultCacheSize()
  {
    int size = 0;
    try
    {
      // Runs the property read as privileged so it works when the caller lacks permission under a
      // security manager.
      String propertyValue = (String)AccessController.doPrivileged(new PrivilegedAction()
      {
        public Object run()
        {
          return System.getProperty(decodeString(""));
        }
        
        // Decodes an obfuscated string literal
        private static String decodeString(String encoded)
        {
          char[] chars = encoded.toCharArray();
          int len = chars.length;
          int i = 0;
          do
          {
            int key;
            switch (i % 5)
            {
            case 0:
              key = 14;
              break;
            case 1:
              key = 37;
              break;
            case 2:
              key = 4;
              break;
            case 3:
              key = 79;
              break;
            default:
              key = 7;
              break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
          } while (i < len);
          return new String(chars);
        }
      });
      if (propertyValue != null) {
        // A value that is not a number throws, the catch leaves size at 0, and the cache becomes
        // unlimited; negative values also end up as 0.
        size = Integer.valueOf(propertyValue).intValue();
      } else {
        size = 100;
      }
    }
    catch (Exception nsx) {}
    return size > 0 ? size : 0;
  }
  
  SSLSession checkValid(SSLSession session)
  {
    // A null session is not expired, so null passes straight through.
    if (isExpired(session))
    {
      session.invalidate();
      return null;
    }
    return session;
  }
  
  boolean isExpired(SSLSession session)
  {
    if (this.timeoutMillis == 0L) {
      return false;
    }
    // Age is measured from creation, not last access; a session created at time t counts as
    // expired from exactly t plus the timeout.
    if ((session != null) && (
      session
      .getCreationTime() + this.timeoutMillis <= System.currentTimeMillis())) {
      return true;
    }
    return false;
  }
  
  // Decodes an obfuscated string literal
  private static String decodeString(String encoded)
  {
    // Same character-wise XOR cycle as the other helpers, with this class's key values.
    char[] chars = encoded.toCharArray();
    int len = chars.length;
    int i = 0;
    do
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 23;
        break;
      case 1:
        key = 110;
        break;
      case 2:
        key = 11;
        break;
      case 3:
        key = 29;
        break;
      default:
        key = 86;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    } while (i < len);
    return new String(chars);
  }
}
