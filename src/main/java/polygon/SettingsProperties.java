/*
 * JavaBean with a matching getter and setter for each of its four values, so XMLEncoder and
 * XMLDecoder can store it through the implicit public no-argument constructor.
 */
package polygon;

public class SettingsProperties
{

    private String comPortName;
    private int readTimeout;
    private int writeTimeout;
    private byte channelNumber;

    /**
     * XMLEncoder writes only properties that differ from a freshly constructed bean, so these
     * defaults, unlike null and 0, end up in the file.
     */
    public static SettingsProperties getDefault()
    {
        SettingsProperties sp = new SettingsProperties();
        sp.comPortName = "COM1";
        sp.readTimeout = 1000;
        sp.writeTimeout = 1000;
        sp.channelNumber = 12;
        return sp;
    }

    public String getComPortName()
    {
        return comPortName;
    }

    public int getReadTimeout()
    {
        return readTimeout;
    }

    public int getWriteTimeout()
    {
        return writeTimeout;
    }

    public byte getChannelNumber()
    {
        return channelNumber;
    }

    public void setReadTimeout(int value)
    {
        readTimeout = value;
    }

    public void setWriteTimeout(int value)
    {
        writeTimeout = value;
    }

    public void setComPortName(String value)
    {
        comPortName = value;
    }

    public void setChannelNumber(byte value)
    {
        channelNumber = value;
    }

}
