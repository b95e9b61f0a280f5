/*
 * Collects outgoing data of one content type in buf after a 5-byte header gap, then completes the
 * header and emits the record. Callers write the payload, may call addMac (which first feeds
 * handshake bytes to the handshake hash) and encrypt, then call flushRecord for a stream or
 * writeBuffers for ByteBuffers; both reset the buffer afterwards. flushPos marks how much
 * handshake payload has been hashed. On the first flight, a client hello is rewritten as a V2
 * client hello when the hello version is SSL20_HELLO, and the hash is restarted over the V2 form.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;

final class SSLOutputRecord extends ByteArrayOutputStream implements SSLRecord
{

    synchronized void setWriteVersion(ProtocolVersion version)
    {
        writeVersion = version;
    }

    synchronized void setHelloVersion(ProtocolVersion version)
    {
        helloVersion = version;
    }

    /**
     * count starts at 5 to leave room for the header, and flushPos matches it so nothing is
     * pending for the hash.
     */
    SSLOutputRecord(byte type)
    {
        super(maxFragmentSize(type));
        writeVersion = ProtocolVersion.DEFAULT;
        helloVersion = ProtocolVersion.DEFAULT_HELLO;
        firstFlight = true;
        count = 5;
        contentType = type;
        flushPos = count;
    }

    private static int maxFragmentSize(byte type)
    {
        switch(type)
        {
        case 20:
        case 21:
            return 283;
        }
        return 16665;
    }

    /**
     * super.reset sets count to 0, so the header gap and flushPos are restored here.
     */
    public synchronized void reset()
    {
        super.reset();
        count = 5;
        flushPos = count;
    }

    void setHandshakeHash(HandshakeHash hash)
    {
        handshakeHash = hash;
    }

    void flushHandshake()
    {
        int i;
        i = count - flushPos;
        if(i > 0)
        {
            hashRecordData(buf, flushPos, i);
            flushPos = count;
        }
    }

    /**
     * Prints a hex dump only when debug output is enabled, ignoring dump errors, then updates the
     * hash and moves flushPos to count so these bytes are not hashed again.
     */
    private void hashRecordData(byte bytes[], int offset, int length)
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

                hexdumpencoder.encodeBuffer(new ByteArrayInputStream(bytes, flushPos, length), bytearrayoutputstream);
                String dump = bytearrayoutputstream.toString(xorChars(""));
                System.out.println(dump);
            }

            catch(IOException _ex) { }
        handshakeHash.update(bytes, flushPos, length);
        flushPos = count;
    }

    boolean isEmpty()
    {
        return count == 5;
    }

    /**
     * Handshake bytes are hashed before the MAC is appended, so the hash never includes the MAC.
     * The MAC covers the content type and payload and is added through write, which grows count.
     */
    void addMac(CipherEngine mac)
        throws IOException
    {
        if(contentType == 22)
            flushHandshake();
        if(mac.getMacSize() != 0)
            write(mac.computeMac(contentType, buf, 5, count - 5));
    }

    void encrypt(CipherEngine2 cipher)
    {
        int length = count - 5;
        count = 5 + cipher.encrypt(buf, 5, length);
    }

    /**
     * Room left under a 16384-byte payload; this goes negative if more has been written.
     */
    final int remainingCapacity()
    {
        return 16384 - (count - 5);
    }

    final byte getContentType()
    {
        return contentType;
    }

    void flushRecord(OutputStream out)
        throws IOException
    {
        if(count == 5)
            return;
        int length = count - 5;
        if(length < 0)
            throw new SSLException(xorChars("")+ length);
        if(debug != null && (DebugLog.isEnabled(xorChars("")) || DebugLog.isEnabled(xorChars(""))) && (debug != null && DebugLog.isEnabled(xorChars("")) || getContentType() == 20))
            System.out.println(Thread.currentThread().getName() + xorChars("") + writeVersion + " " + SSLInputRecord.contentTypeName(getContentType()) + xorChars("") + length);
        // The hello body starts at offset 9, after the record header and the 4-byte handshake
        // header. After conversion the hash is reset and fed from offset 2, so it covers the V2
        // message without its 2-byte length.
        if(firstFlight && isClientHello())
        {
            byte hello[] = new byte[length - 4];
            System.arraycopy(buf, 9, hello, 0, hello.length);
            convertClientHelloV2(hello);
            handshakeHash.reset();
            flushPos = 2;
            flushHandshake();
            if(debug != null && DebugLog.isEnabled(xorChars("")))
                System.out.println(Thread.currentThread().getName() + xorChars("") + xorChars("") + (count - 2));
        } else
        {
            // V3 header: type, version, then big-endian length, so 300 becomes 0x01 0x2C.
            buf[0] = contentType;
            buf[1] = writeVersion.major;
            buf[2] = writeVersion.minor;
            buf[3] = (byte)(length >> 8);
            buf[4] = (byte)length;
        }
        // Cleared after the first record of either kind, so conversion is tried only once.
        firstFlight = false;
        out.write(buf, 0, count);
        reset();
    }

    int writeBuffers(ByteBuffer abytebuffer[])
        throws IOException
    {
        int i = 0;
        int j = 0;
        int k = 0;

        if(count == 5)
            return 0;
        int l = count - 5;
        if(l < 0)
        {
            throw new SSLException(xorChars("")+ l);
        }

        if(debug != null && (DebugLog.isEnabled(xorChars("")) || DebugLog.isEnabled(xorChars(""))) && (debug != null && DebugLog.isEnabled(xorChars("")) || getContentType() == 20))
            System.out.println(Thread.currentThread().getName() + xorChars("") + writeVersion + " " + SSLInputRecord.contentTypeName(getContentType()) + xorChars("") + l);


        if(firstFlight && isClientHello())
        {
            byte abyte1[] = new byte[l - 4];
            System.arraycopy(buf, 9, abyte1, 0, abyte1.length);
            convertClientHelloV2(abyte1);
            handshakeHash.reset();
            flushPos = 2;
            flushHandshake();
            if(debug != null && DebugLog.isEnabled(xorChars("")))
                System.out.println(Thread.currentThread().getName() + xorChars("") + xorChars("") + (count - 2));
        } else
        {
            buf[0] = contentType;
            buf[1] = writeVersion.major;
            buf[2] = writeVersion.minor;
            buf[3] = (byte)(l >> 8);
            buf[4] = (byte)l;
        }
        firstFlight = false;

        for(int i1 = 0; i1 < abytebuffer.length; i1++)
            j += abytebuffer[i1].remaining();

        // Room is checked across all buffers before any are touched; if it is too small, the
        // record is dropped by reset and an IOException caused by BufferOverflowException is
        // thrown.
        if(j < count)
        {
            reset();
            throw (IOException)(new IOException()).initCause(new BufferOverflowException());
        }

        j = 0;
        k = count;
        l = count;
        // Spreads the whole record, header included, over the buffers in order. Each buffer's
        // limit is then set to the end of what was written and its position restored. Example:
        // count 100 with 60 and 80 bytes free puts 60 bytes in the first buffer and 40 in the
        // second.
        for(int j1 = 0; j1 < abytebuffer.length; j1++)
        {
            int k1 = abytebuffer[j1].remaining();
            i = abytebuffer[j1].position();
            if(k > k1)
            {
                abytebuffer[j1].put(buf, j, k1);
                j += k1;
                k -= k1;
            } else
            if(k > 0)
            {
                abytebuffer[j1].put(buf, j, k);
                k = 0;
            }
            abytebuffer[j1].limit(abytebuffer[j1].position());
            abytebuffer[j1].position(i);
        }

        reset();
        return l;
    }

    private boolean isClientHello()
    {
        // buf[43] is the session id length byte (5 + 4 + 2 + 32), so only hellos with no session
        // id are converted.
        return firstFlight && helloVersion == ProtocolVersion.SSL20_HELLO && contentType == 22 && buf[5] == HandshakeMessage.TYPE_CLIENT_HELLO && buf[43] == 0;
    }

    // Rewrites the buffered client hello body into a V2 client hello in buf.
    private void convertClientHelloV2(byte hello[])
        throws SSLException
    {
        // The hello holds 2 version bytes and 32 random bytes, then the session id length at
        // offset 34, which is skipped along with the id to reach the 2-byte suites length.
        int offset = 34;
        offset += 1 + hello[offset];
        int suiteCount = ((hello[offset] & 0xff) << 8) + (hello[++offset] & 0xff);
        suiteCount /= 2;
        offset++;
        int specsLength = 0;
        count = 11;
        for(int l = 0; l < suiteCount; l++)
            specsLength += writeCipherSuite(hello[offset++], hello[offset++]);
        // V2 header: type 1, version, spec length, zero session id length and a 32-byte challenge
        // taken from the random.
        buf[2] = 1;
        buf[3] = hello[0];
        buf[4] = hello[1];
        buf[5] = (byte)(specsLength >>> 8);
        buf[6] = (byte)specsLength;
        buf[7] = 0;
        buf[8] = 0;
        buf[9] = 0;
        buf[10] = 32;
        System.arraycopy(hello, 2, buf, count, 32);count += 32;
        // The V2 length excludes its own 2 bytes and carries the top bit. Three unmapped suites
        // give count 52 and a length field of 0x80 0x32.
        count -= 2;
        buf[0] = (byte)(count >>> 8);
        buf[0] |= 0x80;
        buf[1] = (byte)count;
        count += 2;
    }

    // Writes a V3 suite as a V2 cipher spec, plus a mapped V2 spec where one exists.
    private int writeCipherSuite(byte high, byte low)
    {
        buf[count++] = 0;
        buf[count++] = high;
        buf[count++] = low;
        // Returns the bytes written, 3 or 6, which convertClientHelloV2 sums into the spec length;
        // a mapping is looked up only for low bytes up to 10.
        if((low & 0xff) <= 10 && codeMap[low] != -1)
        {
            buf[count++] = (byte)codeMap[low];
            buf[count++] = 0;
            buf[count++] = (byte)lengthMap[low];
            return 6;
        } else
        {
            return 3;
        }
    }

    /**
     * Estimates the full record after adding the MAC and encrypting, plus the 5-byte header,
     * against space.
     */
    boolean wouldOverflow(int space, CipherEngine mac, CipherEngine2 cipher)
    {
        int macSize = mac.getMacSize();
        int recordSize = cipher.getEncryptedSize(count - 5 + macSize);
        return recordSize + 5 > space;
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
                key = 78;
                break;

            case 1:
                key = 99;
                break;

            case 2:
                key = 127;
                break;

            case 3:
                key = 15;
                break;

            default:
                key = 51;
                break;
            }
            ac[i] ^= key;
            i++;
        } while(i < ac.length);
        return new String(ac);
    }

    /**
     * Fixed per object; every record this object emits carries this type.
     */
    private final byte contentType;
    private int flushPos;
    private HandshakeHash handshakeHash;
    /**
     * True until the first record is emitted, and it gates the V2 client hello rewrite.
     */
    private boolean firstFlight;
    private ProtocolVersion writeVersion;
    private ProtocolVersion helloVersion;
    private static final DebugLog debug = DebugLog.getInstance(xorChars(""));
    private static int codeMap[] = {};
    private static int lengthMap[] = {};
}
