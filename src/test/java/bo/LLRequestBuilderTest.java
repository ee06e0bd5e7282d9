/*
 * Checks the frames that LLRequestBuilder produces. body strips the fixed START and STOP markers
 * and requires the rest to sum to zero modulo 256 before its bytes are compared. Numbers wider
 * than a byte appear low byte first throughout.
 */
package bo;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class LLRequestBuilderTest {

    static final byte[] START = {0x53, 0x54, 0x52, 0x54};
    static final byte[] STOP = {0x53, 0x54, 0x4F, 0x50};

    /** The body between START and STOP: address, command, payload, checksum; sums to 0. */
    static byte[] body(byte[] frame) {
        assertArrayEquals(START, Arrays.copyOfRange(frame, 0, 4));
        assertArrayEquals(STOP, Arrays.copyOfRange(frame, frame.length - 4, frame.length));
        byte[] body = Arrays.copyOfRange(frame, 4, frame.length - 4);
        int sum = 0;
        for (byte b : body) {
            sum += b;
        }
        // Only the low eight bits count. For the config request, 9 + 0 + 1 + (-10) is 0. For the
        // search body, -1 - 1 + 5 + 77 + 43 + 41 + 1 + 91 is 256, which also passes.
        assertEquals(0, sum & 0xFF, "checksum");
        return body;
    }

    @Test
    void searchIsABroadcastWithItsChecksum() {
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF, 5, 0x4D, 0x2B, 0x29, 0x01, 0x5B},
                body(LLRequestBuilder.getAvailableTargetsAndTrucks()));
        assertArrayEquals(new byte[]{9, 0, 1, -10}, body(LLRequestBuilder.getConfigForTargetAndTruck(9)));
    }

    @Test
    void configFramesCarryTheMacLowByteFirst() {
        // Address 0x0105 goes out as 05 01, each MAC half goes low byte first, and 300 becomes 2C
        // 01. Mode 0x1F keeps only 0x0F, and the two true flags add 0xC0, giving 0xCF. copyOf
        // drops the checksum, which body has already checked.
        byte[] target = body(LLRequestBuilder.setConfigForTarget(0x0105, 0x11223344, 0x55667788, (byte) 1, (byte) 12,
                (byte) 0x1F, true, false, true, 300, 2));
        assertArrayEquals(new byte[]{0x05, 0x01, 8, 0x44, 0x33, 0x22, 0x11, (byte) 0x88, 0x77, 0x66, 0x55, 1, 12,
            // low nibble of the mode, show until hit and internal sensor; time to show 300, until hide 2
            (byte) 0xCF, 0x2C, 0x01, 2, 0}, Arrays.copyOf(target, target.length - 1));

        byte[] truck = body(LLRequestBuilder.setConfigForTruck(9, 3, 4, (byte) 2, (byte) 13));
        // Each int argument of the truck takes four bytes, so 3 and 4 are written low byte first
        // before the two single bytes.
        assertArrayEquals(new byte[]{9, 0, 6, 3, 0, 0, 0, 4, 0, 0, 0, 2, 13}, Arrays.copyOf(truck, truck.length - 1));
    }

    @Test
    void targetCommandsGoToLineAndLowAddressByte() {
        // the fire mode's flag bit 4 is set for one target, not for the broadcast
        assertArrayEquals(new byte[]{5, 1, 3, 0x11, 5, 0},
                Arrays.copyOf(body(LLRequestBuilder.setTargetMode((byte) 5, (byte) 1, FireMode.LIGHT_LAMP, 5)), 6));
        // A broadcast to FF FF gets mode 0x01 without the 0x10 flag, where the single target above
        // got 0x11.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF, 3, 0x01},
                Arrays.copyOf(body(LLRequestBuilder.setTargetMode((byte) 0xFF, (byte) 0xFF, FireMode.LIGHT_LAMP, 5)), 4));
        assertArrayEquals(new byte[]{5, 1, 2}, Arrays.copyOf(body(LLRequestBuilder.setHiding((byte) 5, (byte) 1)), 3));
        // The disable time of 300 becomes 2C 01, low byte first.
        assertArrayEquals(new byte[]{5, 1, 4, 0x2C, 0x01},
                Arrays.copyOf(body(LLRequestBuilder.setDisable((byte) 5, (byte) 1, 300)), 5));
    }

    @Test
    void aMoveIsTheCodeOfTheStateTheTruckReportsBack() {
        // The third body byte is the command, and TruckState.getState maps each move's command to
        // the state the truck reports.
        assertEquals(TruckState.MOVING_LEFT_UP, TruckState.getState(body(LLRequestBuilder.setMoveTruck(9, MoveType.LEFT_UP))[2]));
        assertEquals(TruckState.MOVING_RIGHT_UP, TruckState.getState(body(LLRequestBuilder.setMoveTruck(9, MoveType.RIGHT_UP))[2]));
        assertEquals(TruckState.STOP, TruckState.getState(body(LLRequestBuilder.setMoveTruck(9, MoveType.STOP))[2]));
    }
}
