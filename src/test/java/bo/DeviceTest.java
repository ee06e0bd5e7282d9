/*
 * Builds Target and Truck objects from the bytes of a search answer and from stored JSON, and
 * feeds them config answers through updateConfig. Each test makes its own devices from literals,
 * so the tests share no state. Return codes and decoded fields are asserted against the exact
 * bytes given.
 */
package bo;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeviceTest {

    /**
     * Parses JSON text into the JSONObject that the device constructors take and that saveToJSON
     * produces; bad text fails the test with the parser's exception.
     */
    static JSONObject json(String text) throws Exception {
        return (JSONObject) new JSONParser().parse(text);
    }

    @Test
    void aSearchAnswerGivesAnUnconfiguredDevice() throws Exception {
        Target target = new Target(new byte[]{0, 0, 0x1E, 0x44, 0x33, 0x22, 0x11, (byte) 0x88, 0x77, 0x66, 0x55});
        // The MAC halves are read low byte first: bytes 3 to 6 (44 33 22 11) give 11223344, and
        // bytes 7 to 10 give 55667788.
        assertEquals("11223344-55667788", target.getStringMacH() + "-" + target.getStringMacL());
        assertFalse(target.isConfigured());
        assertEquals(TargetState.DISABLED, target.state);

        // Ten bytes, one fewer than the eleven of the accepted answer above, are refused, and so
        // is 0x1C as the third byte on the next line.
        assertThrows(Device.RecognizeException.class, () -> new Truck(new byte[]{0, 0, 0x20, 1, 2, 3, 4, 5, 6, 7}));
        assertThrows(Device.RecognizeException.class, () -> new Truck(new byte[]{0, 0, 0x1C, 1, 2, 3, 4, 5, 6, 7, 8}));
    }

    @Test
    void theStoreJsonIsCheckedAndRoundTrips() throws Exception {
        // A missing macL, a type that names the other class and no type at all are each refused.
        assertThrows(Device.RecognizeException.class, () -> new Target(json("{\"macH\":1,\"type\":\"TARGET\"}")));
        assertThrows(Device.RecognizeException.class, () -> new Truck(json("{\"macH\":1,\"macL\":2,\"type\":\"TARGET\"}")));
        assertThrows(Device.RecognizeException.class, () -> new Target(json("{\"macH\":1,\"macL\":2}")));
        // address without line and channel: unconfigured
        assertFalse(new Truck(json("{\"macH\":1,\"macL\":2,\"address\":5,\"type\":\"truck\"}")).isConfigured());

        Target target = new Target(json("{\"macH\":1,\"macL\":2,\"type\":\"TARGET\"}"));
        assertFalse(target.saveToJSON().containsKey("address"));
        target.setAdr(0x10105, (byte) 0xFF, (byte) 2);
        Target back = new Target(json(target.saveToJSON().toJSONString()));
        // No address key is written until setAdr is called. 0x10105 comes back as 0105, because
        // only the low 16 bits of the address survive the round trip.
        assertEquals("0105 ff 02 00000001 00000002", back.getStringAddress() + " " + back.getStringChannel() + " "
                + back.getStringLine() + " " + back.getStringMacH() + " " + back.getStringMacL());
    }

    @Test
    void aConfigAnswerIsTakenOnlyByItsDevice() throws Exception {
        Target target = new Target(json("{\"macH\":1,\"macL\":2,\"address\":5,\"line\":0,\"channel\":12,\"type\":\"TARGET\"}"));
        byte[] answer = {5, 0, 0x1A, (byte) 0xA7, (byte) 0xD2, 0x04, 21, 0x50, 10, 0, 3, 0, 30, 0, 2, 0, 1, 0};
        // The checks run in this order. 17 bytes, one short of the 18-byte answer, give 1. A first
        // byte of 6 instead of the target's address 5 gives 2. A third byte of 0x1C, which the
        // truck below accepts, gives 3. Only the unchanged answer gives 0.
        assertEquals(1, target.updateConfig(new byte[17]));
        answer[0] = 6;
        assertEquals(2, target.updateConfig(answer));
        answer[0] = 5;
        answer[2] = 0x1C;
        assertEquals(3, target.updateConfig(answer));
        answer[2] = 0x1A;
        assertEquals(0, target.updateConfig(answer));

        assertTrue(target.isShowUntilHit && target.isTruckControlEnabled && !target.isInternalSensorEnabled);
        assertEquals(TargetState.SHOWN, target.state);
        assertEquals(12.34f, target.getAccVoltage(), 0.001);
        assertEquals("21 -80 10 3 30 2 1", target.getTemperature() + " " + target.getRfPower() + " " + target.getWorkTime() + " "
                + target.getTimeUntilOff() + " " + target.timeToShow + " " + target.shownCount + " " + target.hitsCount);

        Truck truck = new Truck(json("{\"macH\":1,\"macL\":3,\"address\":9,\"line\":0,\"channel\":12,\"type\":\"TRUCK\"}"));
        // 0x89 in the fourth byte is the code MoveType.LEFT_UP sends, and it reads back as
        // MOVING_LEFT_UP.
        assertEquals(0, truck.updateConfig(new byte[]{9, 0, 0x1C, (byte) 0x89, 0x60, 0x09, 20, 0x30, 0, 0, 0, 0, 4, 0, 7, 0, 0, 0}));
        assertEquals(TruckState.MOVING_LEFT_UP, truck.state);
        assertEquals("24.0 4 7", truck.getAccVoltage() + " " + truck.shownCount + " " + truck.timeToShow);
    }
}
