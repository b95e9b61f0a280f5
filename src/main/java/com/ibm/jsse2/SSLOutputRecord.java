package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;

final class SSLOutputRecord extends ByteArrayOutputStream implements SSLRecord
{

    synchronized void setWriteVersion(ProtocolVersion protocolversion)
    {
        writeVersion = protocolversion;
    }

    synchronized void setHelloVersion(ProtocolVersion protocolversion)
    {
        helloVersion = protocolversion;
    }

    SSLOutputRecord(byte byte0)
    {
        super(maxFragmentSize(byte0));
        writeVersion = ProtocolVersion.DEFAULT;
        helloVersion = ProtocolVersion.DEFAULT_HELLO;
        firstFlight = true;
        count = 5;
        contentType = byte0;
        flushPos = count;
    }

    private static int maxFragmentSize(byte byte0)
    {
        switch(byte0)
        {
        case 20: // '\024'
        case 21: // '\025'
            return 283;
        }
        return 16665;
    }

    public synchronized void reset()
    {
        super.reset();
        count = 5;
        flushPos = count;
    }

    void setHandshakeHash(HandshakeHash handshakehash)
    {
        handshakeHash = handshakehash;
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

    private void hashRecordData(byte abyte0[], int i, int j)
    {
        if(debug != null && DebugLog.isEnabled(xorChars("")))
            try
            {
                HexDumpEncoder hexdumpencoder;
                ByteArrayOutputStream bytearrayoutputstream;

                hexdumpencoder = new HexDumpEncoder();
                PrintStream printstream = System.out;
                String s = xorChars("");
                int k = j;
                StringBuffer stringbuffer = new StringBuffer();
                String s1 = s;
                int l = k;
                stringbuffer = stringbuffer.append(s1);
                int i1 = l;
                String s2 = String.valueOf(i1);
                StringBuffer stringbuffer1 = stringbuffer.append(s2);
                String s3 = stringbuffer1.toString();
                printstream.println(s3);
                bytearrayoutputstream = new ByteArrayOutputStream();

                hexdumpencoder.encodeBuffer(new ByteArrayInputStream(abyte0, flushPos, j), bytearrayoutputstream);
                PrintStream printstream1 = System.out;
                String s4 = bytearrayoutputstream.toString(xorChars(""));
                printstream1.println(s4);
            }

            catch(IOException _ex) { }
        handshakeHash.update(abyte0, flushPos, j);
        flushPos = count;
    }

    boolean isEmpty()
    {
        return count == 5;
    }

    void addMac(CipherEngine cipherengine)
        throws IOException
    {
        if(contentType == 22)
            flushHandshake();
        if(cipherengine.getMacSize() != 0)
            write(cipherengine.computeMac(contentType, buf, 5, count - 5));
    }

    void encrypt(CipherEngine2 cipherengine2)
    {
        int i = count - 5;
        count = 5 + cipherengine2.encrypt(buf, 5, i);
    }

    final int remainingCapacity()
    {
        return 16384 - (count - 5);
    }

    final byte getContentType()
    {
        return contentType;
    }

    void flushRecord(OutputStream outputstream)
        throws IOException
    {
        if(count == 5)
            return;
        int i = count - 5;
        if(i < 0)
            throw new SSLException(xorChars("")+ i);
        if(debug != null && (DebugLog.isEnabled(xorChars("")) || DebugLog.isEnabled(xorChars(""))) && (debug != null && DebugLog.isEnabled(xorChars("")) || getContentType() == 20))
            System.out.println(Thread.currentThread().getName() + xorChars("") + writeVersion + " " + SSLInputRecord.contentTypeName(getContentType()) + xorChars("") + i);
        if(firstFlight && isClientHello())
        {
            byte abyte1[] = new byte[i - 4];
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
            buf[3] = (byte)(i >> 8);
            buf[4] = (byte)i;
        }
        firstFlight = false;
        outputstream.write(buf, 0, count);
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

        if(j < count)
        {
            reset();
            throw (IOException)(new IOException()).initCause(new BufferOverflowException());
        }

        j = 0;
        k = count;
        l = count;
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
        return firstFlight && helloVersion == ProtocolVersion.SSL20_HELLO && contentType == 22 && buf[5] == HandshakeMessage.TYPE_CLIENT_HELLO && buf[43] == 0;
    }

    // Rewrites the buffered client hello body into a V2 client hello in buf.
    private void convertClientHelloV2(byte abyte0[])
        throws SSLException
    {
        int i = 0 + 34;
        i += 1 + abyte0[i];
        int j = ((abyte0[i] & 0xff) << 8) + (abyte0[++i] & 0xff);
        j /= 2;
        i++;
        int k = 0;
        count = 11;
        for(int l = 0; l < j; l++)
            k += writeCipherSuite(abyte0[i++], abyte0[i++]);
        buf[2] = 1;
        buf[3] = abyte0[0];
        buf[4] = abyte0[1];
        buf[5] = (byte)(k >>> 8);
        buf[6] = (byte)k;
        buf[7] = 0;
        buf[8] = 0;
        buf[9] = 0;
        buf[10] = 32;
        System.arraycopy(abyte0, 2, buf, count, 32);count += 32;
        count -= 2;
        buf[0] = (byte)(count >>> 8);
        buf[0] |= 0xffffff80;
        buf[1] = (byte)count;
        count += 2;
    }

    // Writes a V3 suite as a V2 cipher spec, plus a mapped V2 spec where one exists.
    private int writeCipherSuite(byte byte0, byte byte1)
    {
        buf[count++] = 0;
        buf[count++] = byte0;
        buf[count++] = byte1;
        if((byte1 & 0xff) <= 10 && codeMap[byte1] != -1)
        {
            buf[count++] = (byte)codeMap[byte1];
            buf[count++] = 0;
            buf[count++] = (byte)lengthMap[byte1];
            return 6;
        } else
        {
            return 3;
        }
    }

    boolean wouldOverflow(int i, CipherEngine cipherengine, CipherEngine2 cipherengine2)
    {
        int j = cipherengine.getMacSize();
        int k = cipherengine2.getEncryptedSize(count - 5 + j);
        int l = 5;
        return k + l > i;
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

    private final byte contentType;
    private int flushPos;
    private HandshakeHash handshakeHash;
    private boolean firstFlight;
    private ProtocolVersion writeVersion;
    private ProtocolVersion helloVersion;
    private static final DebugLog debug = DebugLog.getInstance(xorChars(""));
    private static int codeMap[] = {};
    private static int lengthMap[] = {};
}
