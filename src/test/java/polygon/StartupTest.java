/*
 * Launches the program with a configured target and an unaddressed truck in store/ and no settings
 * file, so the default port is tried and fails. Standard output is captured. The tests share one
 * running program and run in no fixed order, so the dialog test closes its window before it ends.
 */
package polygon;

import bo.FireMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.robot.Robot;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The program started with devices in store/ and the default port, which is not there. */
@Timeout(60)
class StartupTest {

    static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @BeforeAll
    static void start() throws Exception {
        Fx.cleanWorkingDirectory();
        Files.createDirectories(Paths.get("store"));
        // Address, line and channel make this target configured; the truck has none and is listed
        // as 0000.
        Files.writeString(Paths.get("store", "target.json"),
                "{\"macH\":1,\"macL\":2,\"address\":7,\"line\":0,\"channel\":12,\"type\":\"TARGET\"}");
        Files.writeString(Paths.get("store", "truck.json"), "{\"macH\":3,\"macL\":4,\"type\":\"TRUCK\"}");
        // Standard output is replaced before launch so that the drop report printed there lands in
        // console.
        System.setOut(new PrintStream(console, true));
        Fx.launch();
    }

    @AfterAll
    static void stop() throws Exception {
        Fx.exit();
    }

    static Point2D center(Node node) {
        // Screen coordinates are used because the Robot moves in them.
        Bounds b = node.localToScreen(node.getBoundsInLocal());
        return new Point2D(b.getCenterX(), b.getCenterY());
    }

    @Test
    void storedDevicesAreListedAndAWrongPortEndsDisconnected() {
        Fx.waitFor("the link error", () -> Fx.log().contains("COM_STAT: ERROR"));
        Fx.waitOnFx("DISCONNECTED", () -> ((Button) Fx.main("connectButton")).getText().equals("DISCONNECTED"));
        assertEquals("[TARGET 0007, TRUCK 0000]", Fx.call(() -> ((TableView<bo.Device>) Fx.main("devicesTableView"))
                .getItems().stream().map(d -> d.getStringType() + " " + d.getStringAddress()).toList()).toString());
        // One marker is present, and the drag test shows that it is the truck's.
        assertEquals(1, Fx.call(() -> ((Pane) Fx.main("newDevicesPane")).getChildren().size()));
    }

    @Test
    void setAdrSaveWithoutTheLinkGivesTheErrorMessage() {
        Fx.clickInRow(DeviceService.getInstance().targets.get(0), "SET ADR");
        Parent dialog = Fx.window("Налаштування");
        // Without the link the save cannot be sent, so the error message appears even though the
        // target has an address.
        Fx.run(() -> ((ComboBox<FireMode>) dialog.lookup("#comboImitation")).setValue(FireMode.OFF));
        Fx.click(dialog, "Зберегти");
        assertEquals("Помилка. Повторіть операцію", Fx.takeMessage());
        Fx.click(dialog, "Закрити");
        Fx.waitOnFx("the dialog to close", () -> !dialog.getScene().getWindow().isShowing());
    }

    @Test
    void aNewTruckDraggedOntoTheFieldReportsItsCell() throws Exception {
        // The window is moved, and the move is awaited before any centre is measured, so the
        // points match the screen.
        Fx.run(() -> {
            Polygon.stage.setX(0);
            Polygon.stage.setY(0);
        });
        Fx.waitOnFx("the window at the corner", () -> Polygon.stage.getX() == 0 && Polygon.stage.getY() == 0);
        Point2D from = Fx.call(() -> center(((Pane) Fx.main("newDevicesPane")).getChildren().get(0)));
        // The drop goes to the grid cell at column 3, row 2, the pair the drop message reports.
        Point2D to = Fx.call(() -> center(((GridPane) Fx.main("workGrid")).getChildren().stream()
                .filter(n -> GridPane.getColumnIndex(n) == 3 && GridPane.getRowIndex(n) == 2).findFirst().get()));
        // Robot is built and driven on the FX thread, as JavaFX requires.
        Robot robot = Fx.call(Robot::new);
        Fx.run(() -> robot.mouseMove(from));
        Thread.sleep(200);
        Fx.run(() -> robot.mousePress(MouseButton.PRIMARY));
        // Twenty moves 50 ms apart give the drag a path of intermediate positions instead of one
        // jump.
        for (int i = 1; i <= 20; i++) {
            Point2D at = from.add(to.subtract(from).multiply(i / 20.0));
            Thread.sleep(50);
            Fx.run(() -> robot.mouseMove(at));
        }
        Thread.sleep(200);
        Fx.run(() -> robot.mouseRelease(MouseButton.PRIMARY));
        // The drop prints the column, the row and the truck's MAC halves.
        Fx.waitFor("the drop", () -> console.toString().contains("DROPPED at: 3:2:mac-00000003-00000004"));
    }
}
