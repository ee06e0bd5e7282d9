/*
 * Result of a serial exchange carrying either received bytes or an Error; isError() also treats an
 * empty byte array as failure.
 */
package polygon;

public class SerialAnswer
{

    public byte[] data;
    public Error error;
    
    public SerialAnswer(byte[] data)
    {
        this.data = data;
        error = null;
    }
    
    public SerialAnswer(Error e)
    {
        this.error = e;
        this.data = new byte[0];
    }
    
    public boolean isError()
    {
        return error != null || data.length == 0;
    }
    
    public String getDataAsString()
    {
        return new String(data, 0, data.length);
    }
    
}
