/*
 * Singleton holding the application settings, loaded from settings.xml in the working directory
 * with XMLDecoder when the class initializes. If reading fails for any reason, defaults are used
 * and written back on a best-effort basis, and isOK() returns false; setters change only memory
 * until save() rewrites the file. The channel, line and time-to-show bounds are fixed numbers, not
 * stored settings.
 */
package polygon;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Settings
{

    private static final String FILE_NAME = "settings.xml";

    private static Settings _INSTANCE = new Settings();

    public static Settings getInstance()
    {
        return _INSTANCE;
    }

    private SettingsProperties properties;
    private boolean isOk = false;

    public boolean isOK()
    {
        return isOk;
    }

    /**
     * Reports failure as false instead of throwing; the file is truncated and fully rewritten from
     * the current properties.
     */
    public boolean save()
    {
        try
        {
            write();
            return true;
        } catch (Exception ex)
        {
            return false;
        }
    }

    public String getComPortName()
    {
        return properties.getComPortName();
    }

    public int getComPortReadTimeout()
    {
        return properties.getReadTimeout();
    }

    public int getComPortWriteTimeout()
    {
        return properties.getWriteTimeout();
    }

    /**
     * A byte holds the 12 to 23 range returned by the bound getters below.
     */
    public byte getChannelNumber()
    {
        return properties.getChannelNumber();
    }

    public int getChannelMinNumber()
    {
        return 12;
    }

    public int getChannelMaxNumber()
    {
        return 23;
    }

    public int getChannelMinLine()
    {
        return 0;
    }

    public int getChannelMaxLine()
    {
        return 100;
    }

    public int getChannelMinTimeToShow()
    {
        return 0;
    }

    public int getChannelMaxTimeToShow()
    {
        return 3600;
    }

    public void setComPortName(String name)
    {
        properties.setComPortName(name);
    }

    public void setComPortReadTimeout(int value)
    {
        properties.setReadTimeout(value);
    }

    public void setComPortWriteTimeout(int value)
    {
        properties.setWriteTimeout(value);
    }

    public void setChannelNumber(byte value)
    {
        properties.setChannelNumber(value);
    }

    private Settings()
    {
        // read from file or set default
        try
        {
            read();
            isOk = true;
        } catch (Exception ex)
        {
            // Any exception lands here, including a missing file, a malformed document or a root
            // object of another type.
            properties = SettingsProperties.getDefault();
            try
            {
                // A failed write of the defaults is ignored; the file then stays unreadable or
                // absent, so the next start falls back to defaults again.
                write();
            } catch (Exception e)
            {
            }
            isOk = false;
        }

    }

    private void write() throws Exception
    {
        try (FileOutputStream fos = new FileOutputStream(FILE_NAME); XMLEncoder encoder = new XMLEncoder(fos))
        {
            encoder.writeObject(properties);
        }
    }

    private void read() throws Exception
    {
        try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(FILE_NAME))))
        {
            properties = (SettingsProperties) decoder.readObject();
        }
    }

}
