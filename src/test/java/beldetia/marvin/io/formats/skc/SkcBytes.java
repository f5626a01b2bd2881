package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes SKC records for tests: a code byte (255 + n for codes past 254), a 2-byte size that
 * counts itself, the data. Starts with the header (version 4).
 */
class SkcBytes {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    SkcBytes() {
        rec(1, 4);
    }

    SkcBytes rec(int code, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return rec(code, bytes);
    }

    SkcBytes rec(int code, byte[] data) {
        if (code >= 255) {
            out.write(255);
            out.write(code - 255);
        } else {
            out.write(code);
        }
        out.write((data.length + 2) & 0xFF);
        out.write((data.length + 2) >> 8);
        out.writeBytes(data);
        return this;
    }

    /** Bytes outside any record, such as the atomic numbers that follow a one-byte atom list (24). */
    SkcBytes raw(int... data) {
        for (int b : data) {
            out.write(b);
        }
        return this;
    }

    /** Opens an object of the given type. */
    SkcBytes obj(int type) {
        return rec(3, type);
    }

    SkcBytes start() {
        return rec(19);
    }

    SkcBytes end() {
        return rec(20);
    }

    SkcBytes text(int code, String text) {
        byte[] chars = text.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[chars.length + 1];
        data[0] = (byte) chars.length;
        System.arraycopy(chars, 0, data, 1, chars.length);
        return rec(code, data);
    }

    /** Little-endian 2-byte values. */
    static int[] shorts(int... values) {
        int[] data = new int[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            data[2 * i] = values[i] & 0xFF;
            data[2 * i + 1] = (values[i] >> 8) & 0xFF;
        }
        return data;
    }

    /** An atom at sketch coordinates (x, y) with its symbol. */
    SkcBytes atom(String symbol, float x, float y) {
        obj(33);
        rec(22, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(x).putFloat(y).array());
        return text(232, symbol);
    }

    /** A bond between the children atom1 and atom2 of its molecule. */
    SkcBytes bond(int atom1, int atom2, int type) {
        return obj(32).rec(39, shorts(atom1, atom2)).rec(40, type);
    }

    /**
     * A text block (21): size, text length (14), style count (18), alignment (26), the 35-byte
     * style records from 28 (font name, style at 32, size in tenths at 33), then the text as
     * (character, style index) cells.
     */
    SkcBytes textBlock(String text, int alignment, int[] styleIndexes, String font, int... styleAndTenths) {
        int count = styleAndTenths.length / 2;
        byte[] data = new byte[63 + (count - 1) * 35 + 2 * text.length()];
        int[] head = shorts(data.length);
        data[0] = (byte) head[0];
        data[1] = (byte) head[1];
        data[14] = (byte) text.length();
        data[18] = (byte) count;
        data[26] = (byte) alignment;
        for (int i = 0; i < count; i++) {
            byte[] name = font.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, data, 28 + i * 35, name.length);
            data[60 + i * 35] = (byte) styleAndTenths[2 * i];
            data[61 + i * 35] = (byte) styleAndTenths[2 * i + 1];
            data[62 + i * 35] = (byte) (styleAndTenths[2 * i + 1] >> 8);
        }
        int start = 63 + (count - 1) * 35;
        for (int i = 0; i < text.length(); i++) {
            data[start + 2 * i] = (byte) text.charAt(i);
            data[start + 2 * i + 1] = (byte) styleIndexes[i];
        }
        return rec(21, data);
    }

    byte[] bytes() {
        return out.toByteArray();
    }

    /** A stream that hands out one byte a read, as a pipe or a network stream may. */
    static InputStream oneByteAtATime(byte[] bytes) {
        return new FilterInputStream(new ByteArrayInputStream(bytes)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    /** Imports the bytes through SkcImportModule as the host does. */
    MDocument importDocument(String options) throws IOException {
        SkcImportModule module = new SkcImportModule();
        module.initMolImport(new MolInputStream(new ByteArrayInputStream(bytes())));
        module.setOptions(options);
        return module.readDocument(new MDocument());
    }
}
