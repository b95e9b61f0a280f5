/*
 * Holds an ordered list of cipher suites and converts it between caller-supplied names, two-byte
 * codes read from or written to a handshake message, and default lists built from the CipherSuite
 * registry. Name input goes through CipherSuite.forName and is rejected unless usable. Code input
 * goes through CipherSuite.forCode, which returns unusable placeholders for unknown codes instead
 * of failing. Default lists are built once, sorted by priority, and cached in static fields under
 * the class lock.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.SSLException;

/**
  * CipherSuiteList is an immutable collection of CipherSuite objects.
  * Unlike CipherSuite, this class does perform validity checks, etc.
  *
  * Note that the order and any duplicates in the input are kept.
  */
final class CipherSuiteList
{
    /**
     * Set only by the constructors and never changed by this class, so the cached names stay
     * valid.
     */
    private final Collection suites;

    // lazy: used as cache only
    private String[] cachedNames;

    /**
     * Used by fromPriority to wrap an already sorted set without copying it.
     */
    private CipherSuiteList(Collection realSuites)
    {
        suites = realSuites;
    }

    CipherSuiteList(CipherSuite s)
    {
        suites = new ArrayList(1);
        suites.add(s);
    }

    CipherSuiteList(String []names)
    {
        if (names == null)
            throw new IllegalArgumentException(decode(""));
        suites = new ArrayList(names.length);
        boolean init = false;
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            // forName throws for unknown or unsupported names, so cs is never null here.
            CipherSuite cs = CipherSuite.forName(name);

            // A supported suite can still fail isUsable when its bulk cipher is unavailable, for
            // example when AES-256 cannot be created.
            if (!cs.isUsable()) {
                // initialize once, then check again
                if (!init) {
                    // Runs at most once per call, however many names fail the first check.
                    CipherSuiteList.initialize();
                    init = true;
                }

                if (!cs.isUsable()) {
                    throw new IllegalArgumentException(
                            decode("")
                          + name
                          + decode("")
                          + (FipsMode.isEnabled() ? decode("") : ""));
                }
            }

            suites.add(cs);
        }
    }
    
    // used by server
    CipherSuiteList(ByteSource bs) throws IOException {
        byte[] buffer = bs.readVector16();
        // Each suite code takes two bytes, so an odd length cannot be a valid list.
        if ((buffer.length & 1) != 0) {
            throw new SSLException(decode(""));
        }
        suites = new ArrayList(buffer.length >> 1);
        for (int i = 0; i < buffer.length; i += 2) {
            // Java bytes are signed, so 0xC0 arrives as -64; forCode masks both values with 0xFF
            // before combining them, giving for example 0x00 and 0x2F the code 0x002F.
            int byte1 = buffer[i];
            int byte2 = buffer[i + 1];
            // Unknown codes become unsupported placeholders, so a client's unknown suites are kept
            // in order rather than rejected.
            CipherSuite cs = CipherSuite.forCode(byte1, byte2);
            suites.add(cs);
        }
    }

    boolean contains(CipherSuite c) {
        return suites.contains(c);
    }

    Iterator iterator() {
        return suites.iterator();
    }

    int size() {
        return suites.size();
    }

    synchronized String []toNames() {
        if (cachedNames == null) {
            cachedNames = new String[suites.size()];
            Iterator t = suites.iterator();
            for (int i = 0; i < cachedNames.length; i++) {
                CipherSuite cs = (CipherSuite) t.next();
                cachedNames[i] = cs.name;
            }
        }

        // A copy is returned so callers cannot change the cached array.
        return cachedNames.clone();
    }

    /**
      * Returns a printable representation of the ciphersuite list
      */
    public String toString() {
        return suites.toString();
    }

    void writeTo(ByteSink bs) throws IOException {
        byte[] buffer = new byte[suites.size() * 2];
        int i = 0;
        for (Iterator t = suites.iterator(); t.hasNext(); ) {
            CipherSuite cs = (CipherSuite)t.next();
            // Writes the code big-endian: 0x0035 becomes the bytes 0x00 and 0x35, which the
            // ByteSource constructor reads back to the same code.
            buffer[i] = (byte)(cs.code >> 8);
            buffer[i + 1] = (byte)(cs.code);
            i += 2;
        }
        bs.writeVector16(buffer);
    }

    /////////////////////////////////////////////////////////////
    //
    //      DEFAULT CIPHER SUITE LISTS
    //
    ////////////////////////////////////////////////////////////

    // No initialization needed
    static synchronized void initialize() {
    }

    private static CipherSuiteList fromPriority(int basePriority) {
        // CipherSuites are always sorted with highest priority at front
        Set set = new TreeSet();
        for (Iterator i = CipherSuite.allSuites().iterator(); i.hasNext(); ) {
            CipherSuite cs = (CipherSuite)i.next();
            if (cs.supported && cs.priority >= basePriority && cs.isUsable()) {
                set.add(cs);
            }
        }
        return new CipherSuiteList(set);
    }

    private static CipherSuiteList defaultSuites;

    /**
     * Built once on first call and then shared by every caller.
     */
    static synchronized CipherSuiteList getDefault() {
        if (defaultSuites == null) {
            defaultSuites = fromPriority(CipherSuite.MIN_PRIORITY);
        }
        return defaultSuites;
    }

    private static CipherSuiteList fipsSuites;

    static synchronized CipherSuiteList getFips() {
        if (fipsSuites == null) {
            fipsSuites = fromPriority(CipherSuite.MIN_PRIORITY);
        }
        return fipsSuites;
    }

    // Reverses the XOR masking of the string literals
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 53;
                    break;
                case 1:
                    mask = 91;
                    break;
                case 2:
                    mask = 109;
                    break;
                case 3:
                    mask = 98;
                    break;
                default:
                    mask = 26;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
