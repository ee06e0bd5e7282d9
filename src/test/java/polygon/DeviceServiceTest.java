/*
 * Hands frames straight to the DeviceService singleton and records each listener call as text in a
 * shared list. The FX toolkit is started once so that receive can wait on the FX thread. Each test
 * clears the list, but the service and store/ carry over between tests, which run in no fixed
 * order.
 */
package polygon;

import bo.Target;
import bo.Truck;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** DeviceService fed frames as SerialWorker hands them on, with a listener that notes its calls. */
class DeviceServiceTest {

    static final DeviceService service = DeviceService.getInstance();
    static final List<String> calls = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        Fx.cleanWorkingDirectory();
        Platform.startup(() -> { });
        service.addListener(new DeviceServiceListener() {
            public void deviceServiceDidAddTarget(Target t) { calls.add("add target " + t.getStringMacL()); }
            public void deviceServiceDidAddTruck(Truck t) { calls.add("add truck " + t.getStringMacL()); }
            public void deviceServiceDidUpdateTarget(Target t) { calls.add("update target " + t.getStringAddress()); }
            public void deviceServiceDidUpdateTruck(Truck t) { calls.add("update truck " + t.getStringAddress()); }
            public void deviceServiceDidRemoveTarget(Target t) { }
            public void deviceServiceDidRemoveTruck(Truck t) { }
        });
    }

    static void receive(byte... frame) {
        service.serialServiceDidReceiveData(frame);
        // Running an empty task on the FX thread and waiting for it lets anything queued there
        // earlier finish before the asserts.
        Fx.run(() -> { });
    }

    @Test
    void aDeviceThatAnswersTwiceIsAddedOnceAndStored() throws Exception {
        calls.clear();
        byte[] answer = {0, 0, 0x20, 1, 0, 0, 0, 7, 0, 0, 0};
        receive(answer);
        receive(answer);
        // The second identical answer brings no second add call.
        assertEquals(List.of("add truck 00000007"), calls);
        // The store file is named after both MAC halves, each as eight hex digits.
        assertTrue(Files.readString(Paths.get("store", "00000001-00000007.json")).contains("TRUCK"));
    }

    @Test
    void aFrameForAnUnknownAddressIsIgnored() throws Exception {
        calls.clear();
        // Three frames of different lengths for address 0x42, which no device has, give no
        // listener call and no exception.
        receive(new byte[]{0x42, 0, 0x1A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        receive(new byte[]{0x42, 0, 0x18, 1});
        receive(new byte[]{0x42, 0});
        assertEquals(List.of(), calls);
    }

    @Test
    void aReloadReplacesTheDevicesWithTheStore() throws Exception {
        receive(new byte[]{0, 0, 0x20, 1, 0, 0, 0, 7, 0, 0, 0});
        receive(new byte[]{0, 0, 0x1E, 2, 0, 0, 0, 8, 0, 0, 0});
        Files.createDirectories(Paths.get("store"));
        Files.writeString(Paths.get("store", "00000002-00000008.json"),
                "{\"macH\":2,\"macL\":8,\"address\":5,\"line\":1,\"channel\":12,\"type\":\"TARGET\"}");
        Files.writeString(Paths.get("store", "notes.json"), "{\"macH\":3}");
        // The target now has address 5 from its file instead of the unaddressed one just added.
        // notes.json, which lacks macL, adds nothing, as the counts show.
        service.loadFromDB();
        Fx.run(() -> { });

        assertEquals(1, service.targets.size());
        assertEquals("0005", service.targets.get(0).getStringAddress());
        assertEquals("00000007", service.trucks.get(0).getStringMacL());
        assertEquals(1, service.trucks.size());
    }
}
