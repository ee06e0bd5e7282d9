/*
 * Checks that after clearing the working directory and launching with "test", Fx.waitOnFx sees the
 * devices table gain a device with MAC low word 04030001 or 04030002 and a device of type TRUCK,
 * all within the class-wide 60-second timeout.
 */
package polygon;

import bo.Device;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The program started with the argument "test": simulated devices arrive with no serial port. */
@Timeout(60)
class TestFeedTest {

    @AfterAll
    static void stop() throws Exception {
        Fx.exit();
    }

    @Test
    void theTestFeedAddsDevices() throws Exception {
        Fx.cleanWorkingDirectory();
        Fx.launch("test");
        Fx.waitOnFx("a target and a truck from the feed", () -> {
            var items = ((TableView<Device>) Fx.main("devicesTableView")).getItems();
            return items.stream().anyMatch(d -> d.getStringMacL().equals("04030001") || d.getStringMacL().equals("04030002"))
                    && items.stream().anyMatch(d -> d.getStringType().equals("TRUCK"));
        });
    }
}
