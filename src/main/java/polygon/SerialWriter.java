/*
 * Keeps an OutputStream and two fields; its Runnable body is empty, so running it writes nothing.
 */
package polygon;

import java.io.OutputStream;

public class SerialWriter implements Runnable
{
    OutputStream out;
    boolean isReady = false;
    String s = "";

    public SerialWriter ( OutputStream out )
    {
        this.out = out;
    }
    
    @Override
    public void run ()
    {
    }
}
