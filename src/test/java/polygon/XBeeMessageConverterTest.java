/*
 * Checks XBeeMessageConverter in both directions: building an escaped broadcast request, and
 * parsing incoming RX frames. The rx helper builds each parsed input, wrapping the device body in
 * STRT, a device checksum and STOP inside an escaped API frame, so the tests cover unescaping,
 * RSSI, several frames in one read, a cut-off frame and a bad checksum.
 */
package polygon;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class XBeeMessageConverterTest {

    /** An RX16 frame as the module sends it: the device body wrapped in STRT ... checksum STOP, escaped. */
    static byte[] rx16(int rssi, int... values) {
        return rx(2, rssi, values);
    }

    /** An RX16 (2-byte source) or RX64 (8-byte source) frame. */
    static byte[] rx(int sourceBytes, int rssi, int... values) {
        byte[] body = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            body[i] = (byte) values[i];
        }
        // Bytes before STRT are the API id, the source address, the RSSI and the options byte: 5
        // for RX16, 11 for RX64.
        int head = 3 + sourceBytes;
        // The frame adds STRT (4 bytes), the body, one device checksum byte and STOP (4 bytes);
        // the options byte stays 0.
        byte[] frame = new byte[head + 4 + body.length + 1 + 4];
        frame[0] = (byte) (sourceBytes == 2 ? 0x81 : 0x80);
        frame[sourceBytes + 1] = (byte) rssi;
        System.arraycopy(new byte[]{0x53, 0x54, 0x52, 0x54}, 0, frame, head, 4);
        System.arraycopy(body, 0, frame, head + 4, body.length);
        int sum = 0;
        for (byte b : body) {
            sum += b;
        }
        // The negated signed sum makes the body plus checksum add to 0 mod 256; for example, body
        // 5, 0, 0x18, 1 sums to 30 and gets 0xE2.
        frame[head + 4 + body.length] = (byte) -sum;
        System.arraycopy(new byte[]{0x53, 0x54, 0x4F, 0x50}, 0, frame, frame.length - 4, 4);
        byte[] raw = new byte[frame.length + 4];
        raw[0] = 0x7E;
        raw[1] = (byte) (frame.length >> 8);
        raw[2] = (byte) frame.length;
        System.arraycopy(frame, 0, raw, 3, frame.length);
        int checksum = 0;
        for (byte b : frame) {
            checksum += b & 0xFF;
        }
        // The cast keeps only the low byte, so a frame sum of 0x2AF gives a checksum of 0x50.
        raw[raw.length - 1] = (byte) (0xFF - checksum);
        StringBuilder escaped = new StringBuilder().append((char) 0x7E);
        // The start delimiter at index 0 is left as is; every later 0x7E, 0x7D, 0x11 or 0x13
        // becomes 0x7D followed by the byte xor 0x20, so 0x7E becomes 7D 5E.
        for (int i = 1; i < raw.length; i++) {
            int b = raw[i] & 0xFF;
            if (b == 0x7E || b == 0x7D || b == 0x11 || b == 0x13) {
                escaped.append((char) 0x7D);
                b ^= 0x20;
            }
            escaped.append((char) b);
        }
        byte[] out = new byte[escaped.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) escaped.charAt(i);
        }
        return out;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Test
    void aRequestIsABroadcastTx16FrameEscaped() {
        // Escaping makes the output 14 bytes long while the length field still says 8;
        // 01+FF+FF+01+11+7E+20 is 0x2AF, and FF minus AF is 0x50.
        byte[] raw = new XBeeMessageConverter("new", new byte[]{0x11, 0x7E, 0x20}).rawXbeeData;
        // length 8: api 01, frame id, FFFF, options, three data bytes; checksum FF - sum
        assertArrayEquals(new byte[]{0x7E, 0, 8, 0x01, 0, (byte) 0xFF, (byte) 0xFF, 0x01,
            0x7D, 0x31, 0x7D, 0x5E, 0x20, 0x50}, raw);
    }

    @Test
    void anAnswerGivesTheDeviceBodyAndRssi() {
        // The body holds 0x11, 0x7E and 0x7D, which rx16 escapes, so rawDeviceData only matches if
        // the converter unescapes them.
        byte[] raw = rx16(0x28, 0x13, 0, 0x1E, 0x11, 0x7E, 0x7D, 4, 5, 6, 7, 8);
        XBeeMessageConverter m = new XBeeMessageConverter(raw);
        assertEquals(0, m.error);
        assertEquals(0x28, m.rssi);
        assertArrayEquals(new byte[]{0x13, 0, 0x1E, 0x11, 0x7E, 0x7D, 4, 5, 6, 7, 8}, m.rawDeviceData);
        assertEquals(raw.length, m.rawXbeeData.length);
    }

    @Test
    void anRx64AnswerAndALongFrameAreRead() {
        XBeeMessageConverter m = new XBeeMessageConverter(rx(8, 0x33, 5, 0, 0x18, 1));
        assertEquals(0x33, m.rssi);
        assertArrayEquals(new byte[]{5, 0, 0x18, 1}, m.rawDeviceData);

        // A 120-byte body makes the frame length 5+4+120+1+4 = 134 (0x86), a length byte above
        // 0x7F.
        int[] values = new int[120];
        values[2] = 0x1A;
        values[119] = 9;
        m = new XBeeMessageConverter(rx16(0x28, values));
        assertEquals(0, m.error);
        assertEquals(9, m.rawDeviceData[119]);
    }

    @Test
    void twoFramesInOneReadAreTakenOneByOne() {
        byte[] first = rx16(0x28, 5, 0, 0x18, 1);
        byte[] second = rx16(0x30, 9, 0, 0x18, 2);
        XBeeMessageConverter m = new XBeeMessageConverter(concat(first, second));
        assertArrayEquals(new byte[]{5, 0, 0x18, 1}, m.rawDeviceData);
        // Because rawXbeeData ends with the first frame, only the first frame is taken.
        assertEquals(first.length, m.rawXbeeData.length);
        m = new XBeeMessageConverter(second);
        assertArrayEquals(new byte[]{9, 0, 0x18, 2}, m.rawDeviceData);
    }

    @Test
    void aSplitFrameWaitsAndABadChecksumIsRefused() {
        byte[] raw = rx16(0x28, 5, 0, 0x18, 1);
        // Ten bytes cut the frame short and give error 1; the intact frame gives 0, and raising
        // its last byte, the API checksum, gives 3.
        assertEquals(1, new XBeeMessageConverter(Arrays.copyOf(raw, 10)).error);
        assertEquals(0, new XBeeMessageConverter(raw).error);
        raw[raw.length - 1]++;
        assertEquals(3, new XBeeMessageConverter(raw).error);
    }
}
