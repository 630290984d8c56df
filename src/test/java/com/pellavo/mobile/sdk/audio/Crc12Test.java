package com.pellavo.mobile.sdk.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The CRC-12 framing of the ultrasound payload. */
@RunWith(RobolectricTestRunner.class)
public class Crc12Test {

    /** The 40-bit payment frame as PagarActivityNEW builds it: header, then terminal "1234". */
    @Test
    public void paymentFrameGetsItsChecksum() {
        StringBuilder frame = new StringBuilder("00010010");
        for (int b : BitConverter.toBits(100001234, 32)) {
            frame.append(b);
        }
        String crc = Crc12.compute(frame.toString());
        assertEquals("000100100000010111110101111001011101001000101001", frame + crc);
    }

    @Test
    public void discoveryAndTextFramesVerify() {
        String[] frames = {
            "000000010000000000000000000000000000000011100110",
            "001000000111011101110101011011000011010001011111",
        };
        for (String f : frames) {
            assertEquals(f.substring(40), Crc12.compute(f.substring(0, 40)));
        }
    }

    @Test
    public void parseBitsRejectsABadString() {
        assertEquals(-1, BitConverter.parseBits("01x1"));
        assertEquals(-1, BitConverter.parseBits(null));
        assertEquals(5, BitConverter.parseBits("101"));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void toBitsThrowsWhenTheValueIsWiderThanTheLength() {
        BitConverter.toBits(0x1000, 12);
    }
}
