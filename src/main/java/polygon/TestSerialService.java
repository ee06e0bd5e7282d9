/*
 * Simulates incoming radio traffic without a serial port: every 500 ms it picks one of eight
 * canned payloads at random and passes it straight to DeviceService.serialServiceDidReceiveData on
 * the thread that runs it, not on the JavaFX thread. The four reply arrays get random voltage and
 * rfPower bytes patched in before delivery, and the loop runs forever; an interrupt is only
 * logged.
 */
package polygon;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TestSerialService implements Runnable
{

    private byte[] target1 =
    {
        (byte) 0xFE, (byte) 0xFF, 0x1E, 7, 7, 8, 8, 0x01, 0x00, 0x03, 0x04
    };
    private byte[] target2 =
    {
        (byte) 0xFE, (byte) 0xFF, 0x1E, 6, 6, 7, 7, 0x02, 0x00, 0x03, 0x04
    };
    private byte[] truck1 =
    {
        (byte) 0xFF, (byte) 0xFF, 0x20, 5, 5, 6, 6, 0x03, 0x00, 0x03, 0x04
    };
    private byte[] truck2 =
    {
        (byte) 0xFF, (byte) 0xFF, 0x20, 4, 4, 5, 5, 0x04, 0x00, 0x03, 0x04
    };
    /**
     * The cases below write the voltage low and high bytes at indexes 4 and 5 and rfPower at index
     * 7; the arrays are reused, so a receiver that keeps a reference sees them rewritten later.
     */
    private byte[] target1com1A =
    {
        0x01, 0x00, 0x1A, 2, -20, 4, 16, -62, 0, 0, -32, 1, 0, 0, 0, 0, 0, 0
    }, target2com1A =
    {
        0x02, 0x00, 0x1A, 3, -20, 4, 16, -94, 0, 0, -32, 1, 0, 0, 0, 0, 0, 0
    }, truck1com1C =
    {
        0x03, 0x00, 0x1C, 8, 61, 9, 16, -78, 0, 0, -32, 1, 0, 0, 0, 0, 0, 0
    }, truck2com1C =
    {
        0x04, 0x00, 0x1C, 9, 58, 9, 16, -110, 0, 0, -32, 1, 0, 0, 0, 0, 0, 0
    };

    public TestSerialService()
    {
    }

    @Override
    public void run()
    {
        while (true)
        {
            // Yields 0 to 7 with equal chance, one case per value.
            int rand = (int) (Math.random() * 8);
            // Math.random() * 0xFF gives 0 to just under 255; the cast truncates and wraps, e.g.
            // 200.7 becomes 200, stored as byte -56.
            byte rfPower = (byte) (Math.random() * 0xFF);
            int voltage = 0;
            switch (rand)
            {
                case 0:
                    DeviceService.getInstance().serialServiceDidReceiveData(target1);
                    break;
                case 1:
                    DeviceService.getInstance().serialServiceDidReceiveData(target2);
                    break;
                case 2:
                    DeviceService.getInstance().serialServiceDidReceiveData(truck1);
                    break;
                case 3:
                    DeviceService.getInstance().serialServiceDidReceiveData(truck2);
                    break;
                case 4:
                    // 10.0 to 14.0 scaled by 100 gives 1000 to 1399; e.g. 1200 is 0x04B0, so index
                    // 4 gets 0xB0 and index 5 gets 0x04.
                    voltage = ((int) ((10.0 + Math.random() * 4.0) * 100)) & 0xFFFF;
                    target1com1A[7] = rfPower;
                    target1com1A[4] = (byte) voltage;
                    target1com1A[5] = (byte) (voltage >> 8);
                    DeviceService.getInstance().serialServiceDidReceiveData(target1com1A);
                    break;
                case 5:
                    voltage = ((int) ((10.0 + Math.random() * 4.0) * 100)) & 0xFFFF;
                    target2com1A[7] = rfPower;
                    target2com1A[4] = (byte) voltage;
                    target2com1A[5] = (byte) (voltage >> 8);
                    DeviceService.getInstance().serialServiceDidReceiveData(target2com1A);
                    break;
                case 6:
                    // 21 to 27 scaled by 100 gives 2100 to 2699; e.g. 2400 is 0x0960, giving 0x60
                    // at index 4 and 0x09 at index 5.
                    voltage = ((int) ((21 + Math.random() * 6.0) * 100)) & 0xFFFF;
                    truck1com1C[7] = rfPower;
                    truck1com1C[4] = (byte) voltage;
                    truck1com1C[5] = (byte) (voltage >> 8);
                    DeviceService.getInstance().serialServiceDidReceiveData(truck1com1C);
                    break;
                case 7:
                    voltage = ((int) ((21 + Math.random() * 6.0) * 100)) & 0xFFFF;
                    truck2com1C[7] = rfPower;
                    truck2com1C[4] = (byte) voltage;
                    truck2com1C[5] = (byte) (voltage >> 8);
                    DeviceService.getInstance().serialServiceDidReceiveData(truck2com1C);
                    break;
                default:
                    break;
            }
            try
            {
                Thread.sleep(500);
            } catch (InterruptedException ex)
            {
                // Interruption is logged and the loop continues, so interrupting the thread does
                // not stop it.
                Logger.getLogger(TestSerialService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}
