/*
 * Buffers one inbound SSL/TLS record at a time in buf: the 5-byte header sits at offsets 0 to 4
 * and the payload runs from 5 to count. processRecord reads the header. On the first record it
 * picks V3 or V2 parsing from byte 0, and a V2 client hello is rebuilt in place as a V3 handshake
 * record. pos marks how far a consumer has read, and processedPos marks how far the handshake hash
 * has been fed; advance, hashUnprocessed and append keep the two in step. After reading, a caller
 * may decrypt and then checkAndStripMac, and both shrink count to drop padding or the MAC.
 * headerRead counts bytes of the current record read so far and is cleared once a full record is
 * in buf or when a read comes up short.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

final class SSLInputRecord extends ByteArrayInputStream implements SSLRecord
{

    void setProtocolVersion(ProtocolVersion version)
    {
        protocolVersion = version;
    }

    ProtocolVersion getProtocolVersion()
    {
        return protocolVersion;
    }

    void clearStarted()
    {
        started = false;
    }

    void markStarted()
    {
        started = true;
    }

    boolean isDecrypting()
    {
        return decrypting;
    }

    void setDecrypting(boolean flag)
    {
        decrypting = flag;
    }

    /**
     * Starts with pos and count both at 5, so available() is 0 and nothing is waiting to be
     * hashed; the version stays DEFAULT_HELLO until set.
     */
    SSLInputRecord()
    {
        super(new byte[16665]);
        setProtocolVersion(ProtocolVersion.DEFAULT_HELLO);
        pos = 5;
        count = 5;
        processedPos = count;
        headerRead = 0;
    }

    byte getContentType()
    {
        return buf[0];
    }

    void setHandshakeHash(HandshakeHash hash)
    {
        handshakeHash = hash;
    }

    HandshakeHash getHandshakeHash()
    {
        return handshakeHash;
    }

    /**
     * Returns true with no change when the engine has no MAC. Otherwise the last macSize payload
     * bytes are taken as the received MAC, the MAC is recomputed over the content type and bytes 5
     * to macStart, and count is cut back only on a full match. Example: count 41 with a 20-byte
     * MAC gives macStart 21, so 16 payload bytes are checked. A record shorter than its MAC fails.
     */
    boolean checkAndStripMac(CipherEngine mac)
    {
        int macSize;
        int macStart;
        byte expected[];

        macSize = mac.getMacSize();
        if(macSize == 0)
            return true;
        macStart = count - macSize;
        if(macStart < 5)
            return false;

        expected = mac.computeMac(getContentType(), buf, 5, macStart - 5);
        // A length mismatch means the engine disagrees with itself, so it is raised as a runtime
        // error rather than reported as a bad record.
        if(macSize != expected.length)
        {
            throw new RuntimeException(xorChars(""));
        }
        for(int k = 0; k < macSize; k++)        
            if(buf[macStart + k] != expected[k])
                return false;
        
        count -= macSize;
        return true;
    }

    /**
     * Decrypts in place from offset 5; the returned plaintext length resets count, so any trailing
     * bytes are no longer readable.
     */
    void decrypt(CipherEngine2 cipher) throws BadPaddingException
    {
        int length;

        length = count - 5;
        length = cipher.decrypt(buf, 5, length);
        count = 5 + length;
    }

    /**
     * Moving processedPos along with pos marks the skipped bytes as consumed without hashing them;
     * zero or negative steps are ignored.
     */
    void advance(int i)
    {
        if(i > 0)
        {
            pos += i;
            processedPos = pos;
        }
    }

    /**
     * Feeds only the bytes read since the last call (processedPos up to pos) into the handshake
     * hash, so each byte is hashed once.
     */
    void hashUnprocessed()
    {
        int i;
        i = pos - processedPos;
        if(i > 0)
        {
            updateHash(buf, processedPos, i);
            processedPos = pos;
        }
    }

    /**
     * The hex dump is printed only when debug output is enabled, and dump errors are swallowed;
     * the hash update itself always runs, so setHandshakeHash must have been called first.
     */
    private void updateHash(byte bytes[], int offset, int length)
    {
        if(debug != null && DebugLog.isEnabled(xorChars("")))
            try
            {
                HexDumpEncoder hexdumpencoder;
                ByteArrayOutputStream bytearrayoutputstream;

                hexdumpencoder = new HexDumpEncoder();
                String title = xorChars("");
                System.out.println(title + length);
                bytearrayoutputstream = new ByteArrayOutputStream();

                hexdumpencoder.encodeBuffer(new ByteArrayInputStream(bytes, offset, length), bytearrayoutputstream);
                String dump = bytearrayoutputstream.toString(xorChars(""));
                System.out.println(dump);
            }

            catch(IOException _ex) { }
        handshakeHash.update(bytes, offset, length);
    }

    /**
     * Lets a handshake message split across records be read in one piece. It first hashes what has
     * been read, then moves the unread bytes down to offset 5, grows buf if needed, and appends
     * other's unread bytes. It then carries over how much of other was already hashed and leaves
     * other empty.
     */
    public void append(SSLInputRecord other)
        throws IOException
    {
        hashUnprocessed();
        if(pos > 5)
        {
            int remaining = count - pos;
            if(remaining != 0)
            {
                System.arraycopy(buf, pos, buf, 5, remaining);
            }

            pos = 5;
            processedPos = pos;
            count = 5 + remaining;
        }

        int newCount = count + other.available();
        if(buf.length < newCount)
        {
            byte larger[] = new byte[newCount];
            System.arraycopy(buf, 0, larger, 0, count);
            buf = larger;
        }
        // Copies exactly other.available() bytes, the difference newCount minus count.
        System.arraycopy(other.buf, other.pos, buf, count, newCount - count);

        count = newCount;
        // For a converted V2 hello, processedPos sits at count while pos is 5, so those bytes
        // count as already hashed here and are not hashed a second time.
        int alreadyHashed = other.processedPos - other.pos;
        // If pos is below 5 at this point, for example after close, the bytes have been copied but
        // a protocol exception is thrown.
        if(pos == 5)
        {
            processedPos += alreadyHashed;
            other.pos = other.count;
        } else
        {
            throw new SSLProtocolException(xorChars(""));
        }
    }

    /**
     * Setting closed makes later processRecord calls return at once; pos and count at 0 leave
     * nothing to read.
     */
    public void close()
    {
        decrypting = false;
        closed = true;
        mark = 0;
        pos = 0;
        count = 0;
    }

    /**
     * Loops until len bytes arrive, but passes a negative read result straight back, so a partial
     * read stays recorded in headerRead for the caller to inspect.
     */
    private int readFully(InputStream in, byte b[], int off, int len)
        throws IOException
    {
        int total;
        total = 0;
        while(total < len) 
        {
            int n = in.read(b, off + total, len - total);
            if(n < 0)
                return n;
            total += n;
            headerRead += n;
        }
        return total;
    }

    /**
     * The header is read only while fewer than 5 header bytes are held. Only the first record is
     * checked for format: a byte 0 in the V3 content-type range 20 to 23 means V3, and anything
     * else goes to the V2 path.
     */
    public void processRecord(InputStream in, OutputStream out)
        throws IOException
    {
        if(closed)
            return;
        if(headerRead < 5)
        {
            int n = readFully(in, buf, headerRead, 5 - headerRead);
            if(n == -1)
                throw new EOFException(xorChars(""));
            // A -2 result from the stream is reported as an SSLException caused by
            // BufferUnderflowException, with headerRead cleared so the next call starts the header
            // again.
            if(n == -2)
            {
                headerRead = 0;
                throw (SSLException)new SSLException("").initCause(new BufferUnderflowException());
            }
            if(headerRead != 5)
                throw new SSLProtocolException(xorChars("")+ n);
            
            // A new record starts empty: nothing read, nothing hashed.
            pos = 5;
            count = 5;
            processedPos = pos;
        }
        if(!started)
        {
            started = true;
            if(buf[0] >= 20 && buf[0] <= 23)
                readV3Record(in, out);
            else
                readV2Record(in, out);
        } else
        {
            readV3Record(in, out);
        }
    }

    private void readV3Record(InputStream in, OutputStream out)
        throws IOException
    {
        ProtocolVersion version;
        // Rejects any version below MINIMUM or any version whose major number is above MAXIMUM.
        version = ProtocolVersion.valueOf(buf[1], buf[2]);
        if(version.value < ProtocolVersion.MINIMUM.value || version.major > ProtocolVersion.MAXIMUM.major)
            throw new SSLException(xorChars("")+ version);
        int length;
        // Big-endian payload length; bytes 0x01 0x00 give 256.
        length = ((buf[3] & 0xff) << 8) + (buf[4] & 0xff);
        if(length < 0 || length > 32767)
            throw new SSLProtocolException(xorChars("")+ length+ xorChars("")+ buf.length);
        
        // A larger buffer keeps only the 5 header bytes, because no payload has been read yet.
        if(length > buf.length - 5)
        {
            byte larger[] = new byte[length + 5];
            System.arraycopy(buf, 0, larger, 0, 5);
            buf = larger;
        }
        // The body is read only when it is not already fully held, which the headerRead count
        // tells.
        if(headerRead < length + 5)
        {
            readFully(in, buf, headerRead, (length + 5) - headerRead);
            if(headerRead - 5 != length)
            {
                SSLException e = new SSLException(xorChars(""));
                // A short body clears headerRead and signals underflow; any other mismatch is a
                // plain SSLException.
                if(headerRead - 5 < length)
                {
                    headerRead = 0;
                    throw (SSLException)e.initCause(new BufferUnderflowException());
                }
                throw e;
            }
        }
        // Once the whole record is present, count marks its end and headerRead is cleared for the
        // next header.
        if(headerRead >= length + 5)
        {
            count = length + 5;
            headerRead = 0;
        }
        if(debug != null && DebugLog.isEnabled(xorChars("")))
        {
            if(count < 0 || count > 16660)
                System.out.println(Thread.currentThread().getName() + xorChars("") + xorChars("") + count);
            
            System.out.println(Thread.currentThread().getName() + xorChars("") + version + " " + contentTypeName(getContentType()) + xorChars("") + available());
        }
    }

    private void readV2Record(InputStream in, OutputStream out)
        throws IOException
    {
        // Only a V2 client hello is accepted: the top bit of byte 0 flags the two-byte V2 length,
        // and byte 2 holds message type 1.
        if((buf[0] & 0x80) != 0 && buf[2] == 1)
        {
            ProtocolVersion version = ProtocolVersion.valueOf(buf[3], buf[4]);
            if(version == ProtocolVersion.SSL20_HELLO)
            {
                // Sends an empty write and flushes, ignoring errors, before rejecting the
                // SSL20_HELLO version.
                try
                {
                    out.write(emptyBytes);
                    out.flush();
                }

                catch(Exception _ex) { }
                throw new SSLException(xorChars(""));
            }

            // The 15-bit V2 length counts the type and version bytes already held at offsets 2 to
            // 4, so 3 is subtracted; bytes 0x80 0x2E give 46 minus 3, or 43 body bytes.
            int length = ((buf[0] & 0x7f) << 8) + (buf[1] & 0xff) - 3;
            if(length < 0)
                throw new SSLProtocolException("Invalid V2 client hello length: " + length);
            byte body[] = new byte[length];
            if(headerRead < length + 5)
            {
                int n = readFully(in, body, headerRead - 5, (length + 5) - headerRead);
                if(n == -1)
                    throw new EOFException(xorChars(""));
                if(n == -2)
                {
                    headerRead = 0;
                    throw (SSLException)new SSLException("").initCause(new BufferUnderflowException());
                }
                if(headerRead - 5 != length)
                    throw new SSLProtocolException(xorChars(""));

                headerRead = 0;
            }
            // The hash covers the V2 message as received, without its 2-byte length and before
            // conversion.
            updateHash(buf, 2, 3);
            updateHash(body, 0, length);
            convertV2Hello(body);
            // Marks the rebuilt V3 bytes as already hashed.
            processedPos = count;
            if(debug != null && DebugLog.isEnabled(xorChars("")))
                System.out.println(Thread.currentThread().getName() + xorChars("") + contentTypeName(getContentType()) + xorChars("") + available());
            return;
        } else
        if((buf[0] & 0x80) != 0 && buf[2] == 4)
            throw new SSLException(xorChars(""));
        int k = 0;
        do
        {
            if(k >= emptyBytes.length)
                break;
            if(buf[k] != emptyBytes[k])
                throw new SSLException(xorChars(""));
            k++;
        } while(true);
        // Every first record that is neither a V2 client hello nor a V3 type ends here.
        throw new SSLException(xorChars(""));
    }

    // Rebuilds a V2 client hello body as a V3 handshake record in buf.
    private void convertV2Hello(byte body[])
        throws SSLException
    {
        // The body starts with three 2-byte lengths (cipher specs, session id, challenge),
        // followed by that data in the same order. Specs must be whole 3-byte entries, the session
        // id at most 32 bytes, and the total must fit in the body.
        if(body.length < 6)
            throw new SSLProtocolException("Invalid V2 client hello");
        int specsLength = ((body[0] & 0xff) << 8) + (body[1] & 0xff);
        int sessionIdLength = ((body[2] & 0xff) << 8) + (body[3] & 0xff);
        int challengeLength = ((body[4] & 0xff) << 8) + (body[5] & 0xff);
        if(specsLength % 3 != 0 || sessionIdLength > 32 || 6 + specsLength + sessionIdLength + challengeLength > body.length)
            throw new SSLProtocolException("Invalid V2 client hello");
        // Space needed is 11 header bytes, 32 random bytes, the session id with its length byte, 2
        // bytes per kept suite with a 2-byte length, and 2 compression bytes. Example: 9 spec
        // bytes and no session id give 54.
        int needed = 11 + 32 + 1 + sessionIdLength + 2 + (specsLength / 3) * 2 + 2;
        if(buf.length < needed)
        {
            byte larger[] = new byte[needed];
            System.arraycopy(buf, 0, larger, 0, 5);
            buf = larger;
        }
        // Builds a handshake-type record whose version, in both the record header and the client
        // hello, is copied from the V2 version bytes.
        buf[0] = 22;
        buf[1] = buf[3];
        buf[2] = buf[4];
        buf[5] = HandshakeMessage.TYPE_CLIENT_HELLO;
        buf[9] = buf[1];
        buf[10] = buf[2];
        count = 11;
        int challengeOffset = 6 + specsLength + sessionIdLength;
        // The challenge is right-aligned into the 32-byte random. A 16-byte challenge gets 16
        // leading zeros, and a longer one keeps only its last 32 bytes.
        if(challengeLength < 32)
        {
            for(int i1 = 0; i1 < 32 - challengeLength; i1++)
                buf[count++] = 0;

            System.arraycopy(body, challengeOffset, buf, count, challengeLength);
            count += challengeLength;
        } else
        {
            System.arraycopy(body, challengeOffset + (challengeLength - 32), buf, count, 32);
            count += 32;
        }
        // The offsets are worked backwards, since the session id lies just before the challenge
        // and the specs just before the session id.
        int sessionIdOffset = challengeOffset - sessionIdLength;
        buf[count++] = (byte)sessionIdLength;
        System.arraycopy(body, sessionIdOffset, buf, count, sessionIdLength);
        count += sessionIdLength;
        int specsOffset = sessionIdOffset - specsLength;
        // Suites are written after a 2-byte length slot. Only specs whose first byte is 0 are
        // kept, and their last two bytes become the V3 suite.
        int suitePos = count + 2;
        for(int i2 = 0; i2 < specsLength; i2 += 3)
            if(body[specsOffset + i2] == 0)
            {
                buf[suitePos++] = body[specsOffset + i2 + 1];
                buf[suitePos++] = body[specsOffset + i2 + 2];
            }

        int suitesLength = suitePos - (count + 2);
        buf[count++] = (byte)(suitesLength >>> 8);
        buf[count++] = (byte)suitesLength;
        count += suitesLength;
        // One compression method, value 0.
        buf[count++] = 1;
        buf[count++] = 0;
        // The length fields are filled in only once count is final; the handshake length leaves
        // out its own 4-byte header.
        buf[3] = (byte)(count - 5);
        buf[4] = (byte)(count - 5 >>> 8);
        buf[6] = 0;
        buf[7] = (byte)(count - 5 - 4 >>> 8);
        buf[8] = (byte)(count - 5 - 4);
        // The converted payload is readable from the handshake header at offset 5.
        pos = 5;
    }

    /**
     * Gives a printable name for debug output; a value outside 20 to 23 gets the number appended.
     */
    static String contentTypeName(int type)
    {
        switch(type)
        {
        case 20:
            return xorChars("");

        case 21:
            return xorChars("");

        case 22:
            return xorChars("");

        case 23:
            return xorChars("");

        default:
            return xorChars("") + type;
        }
    }

    /**
     * Compares the payload without header and MAC against space, but only while space is below
     * 16384. Payload 1000 with space 500 gives true, and space 16384 always gives false.
     */
    boolean wouldOverflow(int space, CipherEngine mac)
    {
        int payload = count - 5 - mac.getMacSize();
        if(payload > space && space < 16384)
            return true;
        return false;
    }

    // Decodes an obfuscated string constant.
    private static String xorChars(String s)
    {
        char ac[] = s.toCharArray();
        int i = 0;
        do
        {
            int key;
            switch(i % 5)
            {
            case 0:
                key = 44;
                break;

            case 1:
                key = 122;
                break;

            case 2:
                key = 63;
                break;

            case 3:
                key = 19;
                break;

            default:
                key = 80;
                break;
            }
            ac[i] ^= key;
            i++;
        } while(i < ac.length);
        return new String(ac);
    }

    /**
     * Index up to which buffered bytes have been fed to the handshake hash.
     */
    private int processedPos;
    private ProtocolVersion protocolVersion;
    private HandshakeHash handshakeHash;
    /**
     * Set once the first record is seen, after which only V3 parsing is used.
     */
    private boolean started;
    private boolean decrypting;
    /**
     * Bytes of the current record, header included, read into buf so far.
     */
    private int headerRead;
    private boolean closed;
    private static final byte emptyBytes[] = new byte[0];
    private static final DebugLog debug = DebugLog.getInstance(xorChars(""));


}
