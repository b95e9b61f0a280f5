package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.BufferUnderflowException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

final class SSLInputRecord extends ByteArrayInputStream implements SSLRecord
{

    void setProtocolVersion(ProtocolVersion protocolversion)
    {
        protocolVersion = protocolversion;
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

    void setHandshakeHash(HandshakeHash handshakehash)
    {
        handshakeHash = handshakehash;
    }

    HandshakeHash getHandshakeHash()
    {
        return handshakeHash;
    }

    boolean checkAndStripMac(CipherEngine cipherengine)
    {
        int i;
        int j;
        byte abyte0[];

        i = cipherengine.getMacSize();
        if(i == 0)
            return true;
        j = count - i;
        if(j < 5)
            return false;

        abyte0 = cipherengine.computeMac(getContentType(), buf, 5, j - 5);
        if(i != abyte0.length)
        {
            throw new RuntimeException(xorChars(""));
        }
        for(int k = 0; k < i; k++)        
            if(buf[j + k] != abyte0[k])
                return false;
        
        count -= i;
        return true;
    }

    void decrypt(CipherEngine2 cipherengine2) throws BadPaddingException
    {
        int i;

        i = count - 5;
        i = cipherengine2.decrypt(buf, 5, i);
        count = 5 + i;
    }

    void advance(int i)
    {
        if(i > 0)
        {
            pos += i;
            processedPos = pos;
        }
    }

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

    private void updateHash(byte abyte0[], int i, int j)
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

                hexdumpencoder.encodeBuffer(new ByteArrayInputStream(abyte0, i, j), bytearrayoutputstream);
                PrintStream printstream1 = System.out;
                String s4 = bytearrayoutputstream.toString(xorChars(""));
                printstream1.println(s4);
            }

            catch(IOException _ex) { }
        handshakeHash.update(abyte0, i, j);
    }

    public void append2(SSLInputRecord sslinputrecord)
        throws IOException
    {
        hashUnprocessed();
        if(pos > 5)
        {
            int i = count - pos;
            if(i != 0)
            {
                System.arraycopy(buf, pos, buf, 5, i);
            }

            pos = 5;
            processedPos = pos;
            count = 5 + i;
        }

        int j = count + sslinputrecord.available();
        if(buf.length < j)
        {
            byte abyte0[] = new byte[j];
            System.arraycopy(buf, 0, abyte0, 0, count);
            buf = abyte0;
        }
        System.arraycopy(sslinputrecord.buf, sslinputrecord.pos, buf, count, j - count);

        count = j;
        int k = sslinputrecord.processedPos - sslinputrecord.pos;
        if(pos == 5)
        {
            processedPos += k;
            sslinputrecord.pos = sslinputrecord.count;
        } else
        {
            throw new SSLProtocolException(xorChars(""));
        }
    }

    public void close()
    {
        decrypting = false;
        closed = true;
        mark = 0;
        pos = 0;
        count = 0;
    }

    private int readFully(InputStream inputstream, byte abyte0[], int i, int j)
        throws IOException
    {
        int k;
        k = 0;
        while(k < j) 
        {
            int l = inputstream.read(abyte0, i + k, j - k);
            if(l < 0)
                return l;
            k += l;
            headerRead += l;
        }
        return k;
    }

    public void processRecord(InputStream inputstream, OutputStream outputstream)
        throws IOException
    {
        if(closed)
            return;
        if(headerRead < 5)
        {
            int i = readFully(inputstream, buf, headerRead, 5 - headerRead);
            if(i == -1)
                throw new EOFException(xorChars(""));
            if(i == -2)
            {
                headerRead = 0;
                throw (SSLException)new SSLException("").initCause(new BufferUnderflowException());
            }
            if(headerRead != 5)
                throw new SSLProtocolException(xorChars("")+ i);
            
            pos = 5;
            count = 5;
            processedPos = pos;
        }
        if(!started)
        {
            started = true;
            if(buf[0] >= 20 && buf[0] <= 23)
                readV3Record(inputstream, outputstream);
            else
                readV2Record(inputstream, outputstream);
        } else
        {
            readV3Record(inputstream, outputstream);
        }
    }

    private void readV3Record(InputStream inputstream, OutputStream outputstream)
        throws IOException
    {
        ProtocolVersion protocolversion;
        protocolversion = ProtocolVersion.valueOf(buf[1], buf[2]);
        if(protocolversion.value < ProtocolVersion.MINIMUM.value || protocolversion.major > ProtocolVersion.MAXIMUM.major)
            throw new SSLException(xorChars("")+ protocolversion);
        int i;
        i = ((buf[3] & 0xff) << 8) + (buf[4] & 0xff);
        if(i < 0 || i > 32767)
            throw new SSLProtocolException(xorChars("")+ i+ xorChars("")+ buf.length);
        
        if(i > buf.length - 5)
        {
            byte abyte1[] = new byte[i + 5];
            System.arraycopy(buf, 0, abyte1, 0, 5);
            buf = abyte1;
        }
        if(headerRead < i + 5)
        {
            readFully(inputstream, buf, headerRead, (i + 5) - headerRead);
            if(headerRead - 5 != i)
            {
                SSLException sslexception = new SSLException(xorChars(""));
                if(headerRead - 5 < i)
                {
                    headerRead = 0;
                    throw (SSLException)sslexception.initCause(new BufferUnderflowException());
                }
                throw sslexception;
            }
        }
        if(headerRead >= i + 5)
        {
            count = i + 5;
            headerRead = 0;
        }
        if(debug != null && DebugLog.isEnabled(xorChars("")))
        {
            if(count < 0 || count > 16660)
                System.out.println(Thread.currentThread().getName() + xorChars("") + xorChars("") + count);
            
            System.out.println(Thread.currentThread().getName() + xorChars("") + protocolversion + " " + contentTypeName(getContentType()) + xorChars("") + available());
        }
    }

    private void readV2Record(InputStream inputstream, OutputStream outputstream)
        throws IOException
    {
        if((buf[0] & 0x80) != 0 && buf[2] == 1)
        {
            ProtocolVersion protocolversion = ProtocolVersion.valueOf(buf[3], buf[4]);
            if(protocolversion == ProtocolVersion.SSL20_HELLO)
            {
                try
                {
                    outputstream.write(emptyBytes);
                    outputstream.flush();
                }

                catch(Exception _ex) { }
                throw new SSLException(xorChars(""));
            }

            int i = ((buf[0] & 0x7f) << 8) + (buf[1] & 0xff) - 3;
            if(i < 0)
                throw new SSLProtocolException("Invalid V2 client hello length: " + i);
            byte abyte1[] = new byte[i];
            if(headerRead < i + 5)
            {
                int j = readFully(inputstream, abyte1, headerRead - 5, (i + 5) - headerRead);
                if(j == -1)
                    throw new EOFException(xorChars(""));
                if(j == -2)
                {
                    headerRead = 0;
                    throw (SSLException)new SSLException("").initCause(new BufferUnderflowException());
                }
                if(headerRead - 5 != i)
                    throw new SSLProtocolException(xorChars(""));

                headerRead = 0;
            }
            updateHash(buf, 2, 3);
            updateHash(abyte1, 0, i);
            convertV2Hello(abyte1);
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
        throw new SSLException(xorChars(""));
    }

    // Rebuilds a V2 client hello body as a V3 handshake record in buf.
    private void convertV2Hello(byte abyte0[])
        throws SSLException
    {
        if(abyte0.length < 6)
            throw new SSLProtocolException("Invalid V2 client hello");
        int i = ((abyte0[0] & 0xff) << 8) + (abyte0[1] & 0xff);
        int j = ((abyte0[2] & 0xff) << 8) + (abyte0[3] & 0xff);
        int k = ((abyte0[4] & 0xff) << 8) + (abyte0[5] & 0xff);
        if(i % 3 != 0 || j > 32 || 6 + i + j + k > abyte0.length)
            throw new SSLProtocolException("Invalid V2 client hello");
        int needed = 11 + 32 + 1 + j + 2 + (i / 3) * 2 + 2;
        if(buf.length < needed)
        {
            byte abyte1[] = new byte[needed];
            System.arraycopy(buf, 0, abyte1, 0, 5);
            buf = abyte1;
        }
        buf[0] = 22;
        buf[1] = buf[3];
        buf[2] = buf[4];
        buf[5] = 1;
        buf[9] = buf[1];
        buf[10] = buf[2];
        count = 11;
        int l = (6 + i) - 0 + j;
        if(k < 32)
        {
            for(int i1 = 0; i1 < 32 - k; i1++)
                buf[count++] = 0;

            System.arraycopy(abyte0, 0 + l, buf, count, k);
            count += k;
        } else
        {
            System.arraycopy(abyte0, 0 + (l + (k - 32)), buf, count, 32);
            count += 32;
        }
        int j1 = 0 + (l - j);
        buf[count++] = (byte)j;
        System.arraycopy(abyte0, j1, buf, count, j);
        count += j;
        int k1 = 0 + (j1 - i);
        int l1 = count + 2;
        for(int i2 = 0; i2 < i; i2 += 3)
            if(abyte0[k1 + i2] == 0)
            {
                buf[l1++] = abyte0[k1 + i2 + 1];
                buf[l1++] = abyte0[k1 + i2 + 2];
            }

        int j2 = l1 - (count + 2);
        buf[count++] = (byte)(j2 >>> 8);
        buf[count++] = (byte)j2;
        count += j2;
        buf[count++] = 1;
        buf[count++] = 0;
        buf[3] = (byte)(count - 5);
        buf[4] = (byte)(count - 5 >>> 8);
        buf[6] = 0;
        buf[7] = (byte)(count - 5 - 4 >>> 8);
        buf[8] = (byte)(count - 5 - 4);
        pos = 5;
    }

    static String contentTypeName(int i)
    {
        switch(i)
        {
        case 20: // '\024'
            return xorChars("");

        case 21: // '\025'
            return xorChars("");

        case 22: // '\026'
            return xorChars("");

        case 23: // '\027'
            return xorChars("");

        default:
            return xorChars("") + i;
        }
    }

    boolean wouldOverflow(int i, CipherEngine cipherengine)
    {
        int j = 5;
        int k = count - j - cipherengine.getMacSize();
        if(k > i && i < 16384)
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

    private int processedPos;
    private ProtocolVersion protocolVersion;
    private HandshakeHash handshakeHash;
    private boolean started;
    private boolean decrypting;
    private int headerRead;
    private boolean closed;
    private static final byte emptyBytes[] = new byte[0];
    private static final DebugLog debug = DebugLog.getInstance(xorChars(""));


}
