/*
 * Stand-in for outside code that can't be had: the runtime's hex dump
 * encoder used for debug output. Only what the record and handshake
 * classes call.
 */
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes bytes as a hex dump, 16 to a line: the offset, the bytes in hex
 * and the printable ones as ASCII ('.' for the others).
 */
public class HexDumpEncoder {

    private static final int LINE = 16;

    public HexDumpEncoder() {
    }

    public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
        encodeBuffer(new ByteArrayInputStream(data), out);
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] line = new byte[LINE];
        int offset = 0;
        int n;
        while ((n = in.readNBytes(line, 0, LINE)) > 0) {
            StringBuilder s = new StringBuilder(80);
            s.append(String.format("%04X: ", offset));
            for (int i = 0; i < LINE; i++) {
                if (i == LINE / 2) {
                    s.append(' ');
                }
                s.append(i < n ? String.format("%02X ", line[i] & 0xFF) : "   ");
            }
            s.append(' ');
            for (int i = 0; i < n; i++) {
                int c = line[i] & 0xFF;
                s.append(c >= 0x20 && c < 0x7F ? (char)c : '.');
            }
            s.append(System.lineSeparator());
            out.write(s.toString().getBytes(StandardCharsets.US_ASCII));
            offset += n;
        }
    }
}
