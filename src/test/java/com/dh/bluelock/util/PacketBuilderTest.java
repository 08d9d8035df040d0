/*
 * Checks PacketBuilder's command frames byte by byte, and checks the code generators by digit
 * count, repeatability and how the result moves with their inputs.
 */
package com.dh.bluelock.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

public class PacketBuilderTest {

    @Test
    public void frameCarriesItsLengthAndXorChecksum() {
        String frame = PacketBuilder.buildReadConfigFrame("11223344", "12345678");
        // 0C = 12 bytes after the 3-byte head: command 17, ffbb, the 4 bytes 11223344, the 4 bytes
        // 12345678 and the checksum.
        assertEquals("AA550C17ffbb1122334412345678", frame.substring(0, frame.length() - 2));
        byte[] bytes = PacketBuilder.hexToBytes(frame);
        assertEquals(bytes.length - 3, bytes[2]);
        int xor = 0;
        // The XOR runs from the length byte up to the byte before the checksum.
        for (int i = 2; i < bytes.length - 1; i++) {
            xor ^= bytes[i];
        }
        assertEquals(xor & 0xFF, bytes[bytes.length - 1] & 0xFF);
        // A lock id that is not 8 characters long leaves the password out.
        assertEquals("AA550617ffbb1234", PacketBuilder.buildReadConfigFrame("11223344", "1234").substring(0, 16));
    }

    @Test
    public void openSignFrameCarriesTheSecondHalfOfTheSignsMd5() {
        String frame = PacketBuilder.buildOpenSignFrame("abc", 2);
        assertEquals("21ffbbD6963F7D28E17F72", frame.substring(6, 28));
        // The second argument picks the command: 2 gives 21, as checked above, and 1 gives 20.
        assertEquals("20", PacketBuilder.buildOpenSignFrame("abc", 1).substring(6, 8));
    }

    @Test
    public void codeGeneratorsGiveTheirDigits() {
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.MARCH, 5, 8, 30);
        Date date = day.getTime();
        assertTrue(PacketBuilder.encodeTimeLimitedCode("11223344", "12345678", 60).matches("\\d{6}"));
        String code = PacketBuilder.encodeDateCode(date, 1, 2, 300, 0);
        assertTrue(code.matches("\\d{6}"));
        // The same inputs give the same code twice in a row.
        assertEquals(code, PacketBuilder.encodeDateCode(date, 1, 2, 300, 0));
        // Raising the last argument from 0 to 1 adds exactly 16 to the code for these inputs.
        assertEquals(Integer.parseInt(code) + 16, Integer.parseInt(PacketBuilder.encodeDateCode(date, 1, 2, 300, 1)));
        assertNotEquals(code, PacketBuilder.encodeDateCode(date, 2, 2, 300, 0));
        assertTrue(PacketBuilder.encodeShiftCode(1, 2, date, date, date).matches("\\d{6}"));
        day.set(Calendar.YEAR, 2019);
        // The access code is built from a 2019 date and must have 8 digits rather than 6.
        assertTrue(PacketBuilder.encodeAccessCode("0112345678", "00000001", day.getTime(), 3, true).matches("\\d{8}"));
    }
}
