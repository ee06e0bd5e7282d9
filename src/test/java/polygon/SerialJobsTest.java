/*
 * Runs the program against the StandIn process on a pseudo-terminal, one step after another. Test
 * 2's search finds the devices, tests 3 and 4 give them addresses, and the later tests use them.
 * Test 11 ends the program, so it must stay last. Checks read both the program's log area and
 * StandIn's log file.
 */
package polygon;

import bo.FireMode;
import bo.LLRequestBuilder;
import bo.Target;
import bo.TargetState;
import bo.Truck;
import bo.TruckState;

import java.beans.XMLDecoder;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs that go over the serial line, in the order a user takes them, against the stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(60)
class SerialJobsTest {

    /**
     * Shared by every test and stopped after all of them.
     */
    static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        Fx.cleanWorkingDirectory();
        standIn = new StandIn();
        // The port is saved before launch so that the program opens the StandIn link instead of
        // the default port.
        Settings.getInstance().setComPortName(standIn.link);
        Settings.getInstance().save();
        Fx.launch();
        // refresh is tried on its own below; the other jobs are checked without its traffic
        Fx.run(() -> RefreshService.getInstance().setEnable(false));
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    static Button connectButton() {
        return Fx.main("connectButton");
    }

    static void waitForLink(String state) {
        Fx.waitOnFx("the link to be " + state, () -> connectButton().getText().equals(state));
    }

    static Target target() {
        // Search yields a target with macL 1 and a truck with macL 3, as the store file names
        // show; get fails if search has not added them.
        return DeviceService.getInstance().targets.stream().filter(t -> t.macL == 1).findFirst().get();
    }

    static Truck truck() {
        return DeviceService.getInstance().trucks.stream().filter(t -> t.macL == 3).findFirst().get();
    }

    static String store(String name) throws Exception {
        return Files.readString(Paths.get("store", name + ".json"));
    }

    @Test
    @Order(1)
    void startConfiguresTheModule() {
        // When the button reads CONFIGURED, StandIn must already have logged the channel command
        // and API mode.
        waitForLink("CONFIGURED");
        assertTrue(standIn.log().contains("AT command ATCHC"));
        assertTrue(standIn.log().contains("API mode"));
        assertEquals(320, Fx.call(() -> ((GridPane) Fx.main("workGrid")).getChildren().size()));
    }

    @Test
    @Order(2)
    void searchAddsEachDeviceOnce() throws Exception {
        Parent root = Polygon.stage.getScene().getRoot();
        Fx.click(root, "SEARCH");
        // Four devices answer. The second search must add no rows, so the wait is for StandIn's
        // eight answers across both searches. The sleep lets the program handle the last answers
        // before counting.
        Fx.waitOnFx("four rows", () -> ((TableView<?>) Fx.main("devicesTableView")).getItems().size() == 4);
        Fx.click(root, "SEARCH");
        Fx.waitFor("the second search", () -> standIn.count("search, answers") == 8);
        Thread.sleep(500);

        assertEquals(4, Fx.call(() -> ((TableView<?>) Fx.main("devicesTableView")).getItems().size()));
        assertEquals(4, Fx.count(Fx.log(), "DEV_ADD"));
        assertEquals("[red, red, green, green]", Fx.call(() -> ((Pane) Fx.main("newDevicesPane")).getChildren().stream()
                .map(n -> n.getStyle().replace("-fx-background-color:", "")).toList()).toString());
        try (Stream<Path> files = Files.list(Paths.get("store"))) {
            assertEquals(4, files.count());
        }
        assertTrue(store("0000001e-00000001").contains("\"type\":\"TARGET\""));
    }

    @Test
    @Order(3)
    void setAdrSendsATargetItsConfig() throws Exception {
        Fx.clickInRow(target(), "SET ADR");
        Parent dialog = Fx.window("Налаштування");
        assertEquals(FireMode.OFF, Fx.call(() -> ((ComboBox<FireMode>) dialog.lookup("#comboImitation")).getValue()));
        // the address field is empty at first: nothing is changed or sent
        Fx.click(dialog, "Зберегти");
        // With the address field empty, the save shows the error message and the target stays
        // unconfigured.
        assertEquals("Помилка. Повторіть операцію", Fx.takeMessage());
        assertFalse(target().isConfigured());
        // The fields are filled on the FX thread. The line and fire mode set here come back in
        // StandIn's report below.
        Fx.run(() -> {
            ((TextField) dialog.lookup("#textAddress")).setText("5");
            ((ComboBox<Integer>) dialog.lookup("#comboLineNumber")).setValue(1);
            ((ComboBox<FireMode>) dialog.lookup("#comboImitation")).setValue(FireMode.LIGHT_LAMP);
            ((TextField) dialog.lookup("#textTimeToShow")).setText("30");
        });
        Fx.click(dialog, "Зберегти");
        assertEquals("Налаштування відправлені", Fx.takeMessage());

        standIn.waitFor("target 0000001e-00000001 (adr 0005): config, line 1, channel 12, fire mode 1, flags 00, time to show 30");
        // The program logs the device's confirmation, and the store file is rewritten with address
        // 5.
        Fx.waitFor("the confirmation", () -> Fx.log().contains("DEV_UPD: TARGET with adr: 005, line: 1, channel: 12"));
        assertTrue(store("0000001e-00000001").contains("\"address\":5"));

        Fx.click(dialog, "Закрити");
        // Closing the dialog is followed by a get config for address 0005.
        standIn.waitFor("(adr 0005): get config");
    }

    @Test
    @Order(4)
    void setAdrSendsATruckItsConfig() throws Exception {
        Fx.clickInRow(truck(), "SET ADR");
        Parent dialog = Fx.window("Налаштування");
        // The fire mode box is hidden for a truck, so only the address is set and the line stays
        // 0.
        assertFalse(Fx.call(() -> dialog.lookup("#comboImitation").isVisible()));
        Fx.run(() -> ((TextField) dialog.lookup("#textAddress")).setText("9"));
        Fx.click(dialog, "Зберегти");
        assertEquals("Налаштування відправлені", Fx.takeMessage());
        Fx.click(dialog, "Закрити");

        standIn.waitFor("truck 00000020-00000003 (adr 0009): config, line 0, channel 12");
        Fx.waitFor("the confirmation", () -> Fx.log().contains("DEV_UPD: TRUCK confirm adr: 009"));
        assertTrue(store("00000020-00000003").contains("\"address\":9"));
    }

    @Test
    @Order(5)
    void getConfigUpdatesTheDevice() {
        String update = "DEV_UPD: TARGET with adr: 005, accPower: 12.50V, rfPower: -40dBm";
        // The counts are taken before the click, so the check holds whatever earlier tests asked.
        int asked = standIn.count("(adr 0005): get config");
        int updates = Fx.count(Fx.log(), update);
        Fx.clickInRow(target(), "GET CONFIG");
        Fx.waitFor("the answer", () -> Fx.count(Fx.log(), update) == updates + 1);
        assertEquals(asked + 1, standIn.count("(adr 0005): get config"));
        // The 30 set in test 3 comes back in the answer.
        assertEquals(30, target().timeToShow);
    }

    @Test
    @Order(6)
    void truckActionsMoveTheTruck() {
        Fx.clickInRow(truck(), "LEFT");
        standIn.waitFor("(adr 0009): move LEFT");
        Fx.clickInRow(truck(), "GET CONFIG");
        // The state comes from the next config answer, and LEFT yields MOVING_LEFT_UP.
        Fx.waitFor("the truck's state", () -> truck().state == TruckState.MOVING_LEFT_UP);
        Fx.waitFor("its log line", () -> Fx.log().contains("DEV_UPD: TRUCK with adr: 009"));

        Fx.clickInRow(truck(), "RIGHT");
        standIn.waitFor("(adr 0009): move RIGHT");
        Fx.clickInRow(truck(), "STOP");
        standIn.waitFor("(adr 0009): move STOP");
    }

    @Test
    @Order(7)
    void targetActionsShowHideAndDisable() {
        Fx.clickInRow(target(), "UP");
        // Mode 11 is LIGHT_LAMP's code 01 with the 0x10 flag that setTargetMode sets for a single
        // target.
        standIn.waitFor("(adr 0005): show, mode 11, delay 5");
        Fx.clickInRow(target(), "GET CONFIG");
        Fx.waitFor("the target's state", () -> target().state == TargetState.SHOWN);
        Fx.clickInRow(target(), "DOWN");
        standIn.waitFor("(adr 0005): hide");
        Fx.clickInRow(target(), "OFF");
        standIn.waitFor("(adr 0005): disable for 5 s");
    }

    @Test
    @Order(8)
    void autoRefreshAsksTheConfiguredDevicesInTurn() {
        // Two more get config requests for each address show that refresh cycles through both
        // devices, and no request goes to 0000.
        int target = standIn.count("(adr 0005): get config");
        int truck = standIn.count("(adr 0009): get config");
        Fx.run(() -> RefreshService.getInstance().setEnable(true));
        Fx.waitFor("two rounds", () -> standIn.count("(adr 0005): get config") >= target + 2
                && standIn.count("(adr 0009): get config") >= truck + 2);
        assertFalse(standIn.log().contains("(adr 0000): get config"));
    }

    @Test
    @Order(9)
    void connectButtonTurnsTheLinkOffAndOn() throws Exception {
        Fx.run(() -> connectButton().fire());
        waitForLink("DISCONNECTED");
        // While disconnected, sendMessage refuses the frame with ERROR_NOT_CONNECTED.
        assertEquals(SerialWorker.ERROR_NOT_CONNECTED, SerialService.getInstance()
                .sendMessage(LLRequestBuilder.getAvailableTargetsAndTrucks(), SerialService.MessagePrio.LO));
        // The first sleep lets traffic already under way settle. The count must then hold over the
        // second sleep, so refresh sends nothing without the link.
        Thread.sleep(1200);
        int asked = standIn.count("get config");
        Thread.sleep(1200);
        assertEquals(asked, standIn.count("get config"));

        int configured = standIn.count("API mode");
        Fx.run(() -> connectButton().fire());
        waitForLink("CONFIGURED");
        // Reconnecting configures the module again: one more API mode line, an FR reset, and then
        // refresh resumes.
        Fx.waitFor("the module configured again", () -> standIn.count("API mode") == configured + 1);
        assertTrue(standIn.log().contains("FR reset"));
        Fx.waitFor("the refresh to go on", () -> standIn.count("get config") > asked);
    }

    @Test
    @Order(10)
    void mainSettingsAreSavedAndUsedOnTheNextConnect() throws Exception {
        Fx.click(Polygon.stage.getScene().getRoot(), "SETTINGS");
        Parent dialog = Fx.window("Налаштування");
        // The dialog shows the saved port with the default channel and timeouts.
        assertEquals(standIn.link + " 12 1000 1000", Fx.call(() -> Stream.of("comPort", "channel", "readTimeout", "writeTimeout")
                .map(f -> ((TextField) dialog.lookup("#" + f + "TextField")).getText()).reduce((a, b) -> a + " " + b).get()));
        Fx.run(() -> ((TextField) dialog.lookup("#channelTextField")).setText("13"));
        Fx.click(dialog, "Зберегти");
        assertEquals("Налаштування збережені", Fx.takeMessage());
        Fx.click(dialog, "Закрити");
        try (XMLDecoder decoder = new XMLDecoder(new FileInputStream("settings.xml"))) {
            assertEquals(13, ((SettingsProperties) decoder.readObject()).getChannelNumber());
        }

        Fx.run(() -> connectButton().fire());
        waitForLink("DISCONNECTED");
        Fx.run(() -> connectButton().fire());
        // Channel 12 went out as ATCHC and 13 now goes out as ATCHD, so the channel is sent in
        // hex.
        standIn.waitFor("AT command ATCHD");
        waitForLink("CONFIGURED");
    }

    @Test
    @Order(11)
    void theLogIsShownAndSavedOnExitAfterTheLinkWasTurnedOff() throws Exception {
        assertTrue(Fx.log().contains("COM_STAT: CONFIGURED"));
        // The link is turned off before exit, and the LOG_*.txt file written on exit holds lines
        // from the whole run.
        Fx.run(() -> connectButton().fire());
        waitForLink("DISCONNECTED");
        Fx.exit();
        try (Stream<Path> files = Files.list(Paths.get("."))) {
            Path log = files.filter(p -> p.getFileName().toString().matches("LOG_.*\\.txt")).findFirst().get();
            assertTrue(Files.readString(log).contains("DEV_ADD: NEW TRUCK"));
        }
    }
}
