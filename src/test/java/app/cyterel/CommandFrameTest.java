/*
 * Checks the byte layout every PacketCommand subclass produces: a six-byte header, then the
 * values, then a checksum over everything before it. assertFrame verifies the shared header and
 * the sum for a given code and total length, and it returns the bytes so each test can read the
 * values from offset 6 onward.
 */
package app.cyterel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class CommandFrameTest {
    static int u16(byte[] b, int at) {
        // Reads an unsigned little-endian 16-bit value. The & 0xff masks stop bytes above 0x7F
        // from sign-extending.
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    /** CC 33, code, id, length, then the 16-bit sum of all bytes before it, low byte first. */
    static byte[] assertFrame(PacketCommand command, int code, int length) {
        byte[] f = command.getPayload();
        assertEquals(length, f.length);
        assertEquals(0xCC, f[0] & 0xff);
        assertEquals(0x33, f[1]);
        assertEquals(code, f[2]);
        assertEquals(command.header.id, f[3]);
        assertEquals(length, u16(f, 4));
        int sum = 0;
        for (int i = 0; i < length - 2; i++)
            sum += f[i] & 0xff;
        assertEquals(sum & 0xffff, u16(f, length - 2));
        return f;
    }

    @Test
    public void eachCommandFramesCodeIdValuesAndSum() {
        PlainCommand plain = new PlainCommand();
        PlainAltCommand alt = new PlainAltCommand();
        // Created right after plain, alt carries the next id. The comparison is made as a byte, so
        // an id of 127 would wrap to -128.
        assertEquals((byte) (plain.header.id + 1), alt.header.id);
        assertFrame(plain, 1, 8);
        assertFrame(alt, 10, 8);

        // an int value is cut to its low 16 bits: 70000 goes out as 4464
        byte[] value = assertFrame(new IntValueCommand(70000), 8, 12);
        assertArrayEquals(new int[] {4464, 0}, new int[] {u16(value, 6), u16(value, 8)});
        byte[] copy = assertFrame(new IntValueAltCommand(70000), 9, 12);
        assertArrayEquals(new int[] {4464, 0}, new int[] {u16(copy, 6), u16(copy, 8)});

        byte[] pair = assertFrame(new ShortPairCommand((short) 5, (short) -2), 2, 12);
        // -2 as a short is 0xFFFE in two's complement, so u16 reads it back as 65534.
        assertArrayEquals(new int[] {5, 0xFFFE}, new int[] {u16(pair, 6), u16(pair, 8)});
    }

    @Test
    public void dataBlockIsPaddedOrCutTo2048Bytes() {
        byte[] small = assertFrame(new DataBlockCommand(new byte[] {1, 2, 3}, 70000), 7, 2060);
        // 70000 − 65536 = 4464 in the first value field. The block starts at offset 10 and runs
        // 2048 bytes to 2058, which leaves the last two bytes for the sum.
        assertEquals(4464, u16(small, 6));
        byte[] block = new byte[2048];
        block[0] = 1;
        block[1] = 2;
        block[2] = 3;
        assertArrayEquals(block, Arrays.copyOfRange(small, 10, 2058));

        byte[] big = new byte[3000];
        Arrays.fill(big, (byte) 0xFF);
        byte[] cut = assertFrame(new DataBlockCommand(big, 0), 7, 2060);
        Arrays.fill(block, (byte) 0xFF);
        assertArrayEquals(block, Arrays.copyOfRange(cut, 10, 2058));

        byte[] none = assertFrame(new DataBlockCommand(null, 0), 7, 2060);
        assertArrayEquals(new byte[2048], Arrays.copyOfRange(none, 10, 2058));
    }

    @Test
    public void checksumIsAnUnsignedSumCutTo16Bits() {
        // Sums two bytes from offset 1: 0xFF + 2 = 257 = 0x0101. The leading 9 lies outside the
        // range and is not counted.
        assertEquals(0x0101, PacketCommand.checksum(new byte[] {9, (byte) 0xFF, 2}, 1, 2));
        byte[] ff = new byte[300];
        Arrays.fill(ff, (byte) 0xFF);
        // 300 × 255 = 76500, which is 10964 once cut to 16 bits, so a sum kept past 16 bits would
        // fail here.
        assertEquals((short) (300 * 255), PacketCommand.checksum(ff, 0, 300));
    }
}
