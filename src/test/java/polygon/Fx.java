package polygon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.fail;

/** Test support: the program started as its main starts it, and its windows read and driven. */
final class Fx {

    private static Thread launcher;

    /** Empties the working directory of what a run leaves, before Settings reads it. */
    static void cleanWorkingDirectory() throws IOException {
        try (Stream<Path> files = Files.list(Paths.get("."))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (Files.isDirectory(p)) {
                    try (Stream<Path> tree = Files.walk(p)) {
                        tree.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                    }
                } else {
                    Files.delete(p);
                }
            }
        }
    }

    static void launch(String... args) {
        launcher = new Thread(() -> Application.launch(Polygon.class, args));
        launcher.setDaemon(true);
        launcher.start();
        waitFor("the main window", () -> Polygon.stage != null && Polygon.stage.isShowing());
    }

    /** Closes the program as its window does: Polygon.stop runs. */
    static void exit() throws InterruptedException {
        Platform.exit();
        launcher.join(10000);
    }

    static <T> T call(Callable<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void run(Runnable task) {
        call(() -> {
            task.run();
            return null;
        });
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("waited in vain for " + what);
    }

    /** Waits for a condition on the state of the windows, read on the FX thread. */
    static void waitOnFx(String what, BooleanSupplier condition) {
        waitFor(what, () -> call(condition::getAsBoolean));
    }

    static <T extends Node> T main(String id) {
        return (T) Polygon.stage.getScene().lookup("#" + id);
    }

    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    static String log() {
        return call(() -> ((TextArea) main("textAreaLog")).getText());
    }

    /** Fires a button by its text without waiting: it may open a modal window. */
    static void click(Parent root, String text) {
        Platform.runLater(() -> button(root, text, null).fire());
    }

    /** The visible button with this text, in the table row of this item when one is given. */
    static Button button(Parent root, String text, Object rowItem) {
        for (Node n : root.lookupAll(".button")) {
            Button b = (Button) n;
            Parent row = b.getParent();
            while (row != null && !(row instanceof TableRow)) {
                row = row.getParent();
            }
            if (b.getText().equals(text) && b.isVisible()
                    && (rowItem == null || row != null && ((TableRow<?>) row).getItem() == rowItem)) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Waits for the row's button and fires it without waiting. */
    static void clickInRow(Object rowItem, String text) {
        waitOnFx("button " + text, () -> {
            try {
                button(Polygon.stage.getScene().getRoot(), text, rowItem);
                return true;
            } catch (AssertionError e) {
                return false;
            }
        });
        Platform.runLater(() -> button(Polygon.stage.getScene().getRoot(), text, rowItem).fire());
    }

    /** The showing window with this title, other than the main one. */
    static Parent window(String title) {
        Parent[] root = new Parent[1];
        waitOnFx("window " + title, () -> Window.getWindows().stream()
                .filter(w -> w != Polygon.stage && w.isShowing() && title.equals(((Stage) w).getTitle()))
                .findFirst().map(w -> root[0] = w.getScene().getRoot()).isPresent());
        return root[0];
    }

    /** Reads the message of the info dialog and closes it. */
    static String takeMessage() {
        Parent pane = window("Повідомлення");
        return call(() -> {
            String text = ((DialogPane) pane).getContentText();
            button(pane, "Закрити", null).fire();
            return text;
        });
    }
}
