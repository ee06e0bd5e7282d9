/*
 * Checks that Settings writes defaults to settings.xml when the file is absent, and that a save
 * can be read back with XMLDecoder.
 */
package polygon;

import java.beans.XMLDecoder;
import java.io.FileInputStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class SettingsTest {

    static String stored() throws Exception {
        try (XMLDecoder decoder = new XMLDecoder(new FileInputStream("settings.xml"))) {
            SettingsProperties p = (SettingsProperties) decoder.readObject();
            return p.getComPortName() + " " + p.getChannelNumber() + " " + p.getReadTimeout() + " " + p.getWriteTimeout();
        }
    }

    @Test
    void defaultsAreWrittenWhenTheFileIsMissingAndASaveIsReadBack() throws Exception {
        // Emptying the directory removes settings.xml, so isOK is false and the defaults COM1,
        // channel 12 and timeouts of 1000 are written.
        Fx.cleanWorkingDirectory();
        Settings settings = Settings.getInstance();
        assertFalse(settings.isOK());
        assertEquals("COM1 12 1000 1000", stored());

        settings.setComPortName("/dev/ttyUSB0");
        settings.setChannelNumber((byte) 15);
        settings.setComPortReadTimeout(500);
        settings.setComPortWriteTimeout(700);
        // save stores the values of all four setters.
        settings.save();
        assertEquals("/dev/ttyUSB0 15 500 700", stored());
    }
}
