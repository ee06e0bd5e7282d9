/*
 * Runs the stubs source under socat on a pseudo-terminal linked at a temp path. Tests read and
 * wait on the lines it writes to its log file.
 */
package polygon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Test support: the XBee stand-in of stubs/ on a socat pseudo-terminal, and what it reports. */
final class StandIn {

    final String link;
    private final Path log;
    private final Process socat;

    StandIn() throws IOException {
        Path dir = Files.createTempDirectory("xbee");
        link = dir.resolve("ttyXBEE").toString();
        log = dir.resolve("stand-in.log");
        Path source = Paths.get(System.getProperty("basedir", ".."), "stubs", "XBeeStandIn.java").toAbsolutePath();
        // socat makes a raw pty without echo, exposes it at link and runs the source with java,
        // sending its output and errors to the log.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "EXEC:java " + source)
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        Fx.waitFor("the stand-in", () -> Files.exists(Paths.get(link)) && log().contains("ready"));
    }

    String log() {
        try {
            return Files.readString(log);
        } catch (IOException e) {
            return "";
        }
    }

    int count(String line) {
        return Fx.count(log(), line);
    }

    void waitFor(String line) {
        Fx.waitFor("the stand-in to report " + line, () -> log().contains(line));
    }

    void stop() {
        // The java process runs under socat, so its descendants are stopped as well.
        socat.descendants().forEach(ProcessHandle::destroy);
        socat.destroy();
    }
}
