/*
 * Thread that drives an XBee module over a jSerialComm port. The constructor opens the port at
 * 9600 baud; run() configures the module through AT command mode, switches to 115200 baud and then
 * loops: each pass writes at most one queued frame, high priority first, reads any available
 * bytes, splits them into frames starting with 0x7E and hands the payloads to listeners on the
 * JavaFX thread. State moves through DISCONNECTED, CONNECTING, CONNECTED, CONFIGURING and
 * CONFIGURED, returning to DISCONNECTED on interrupt(); the send methods accept frames only in
 * CONFIGURED.
 */
package polygon;

import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;

public class SerialWorker extends Thread
{

    /**
     * Result codes returned by configure(), waitDataFromPort() and the send methods; 0 means
     * success.
     */
    public static final int ERROR_NO_ERROR = 0;
    public static final int ERROR_NOT_CONNECTED = 1;
    public static final int ERROR_TIMEOUT = 2;
    public static final int ERROR_INTERRUPTED = 3;
    public static final int ERROR_INTERNAL = 4;
    public static final int ERROR_WRITE = 5;
    public static final int ERROR_READ = 6;
    public static final int ERROR_WRONG_ANSWER = 7;

    public enum SerialState
    {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        CONFIGURING,
        CONFIGURED
    }

    /**
     * Command and expected-reply pairs sent in order by configure(); the channel is written in hex
     * from Settings when the worker is built, e.g. channel 12 gives ATCHC and channel 23 gives
     * ATCH17.
     */
    private final String[][] xbeeConfig =
    {
        {
            "+++", "OK"
        },
        {
            "ATDH0\r", "OK"
        }, //destination high (should be 0)
        {
            "ATDLFFFF\r", "OK"
        }, //destination low (must be FFFF)
        {
            String.format("ATCH%X\r", Settings.getInstance().getChannelNumber()), "OK"
        }, //channel
        {
            "ATCE1\r", "OK"
        }, //coordinator mode
        {
            "ATAP2\r", "OK"
        }, // api mode
        {
            "ATBD7\r", "OK"
        }, // baud rate 115 200 bps
        {
            "ATCN\r", "OK"
        } // finish command mode
    };

    // 'FR' frame for RF reset, sent at 115200 baud
    private byte[] frFrame =
    {
        (byte) 0x7E, 0x00, 0x04, 0x08, 0x00, 0x46, 0x52, 0x5F
    };
    byte[] req1 =
    {
        (byte) 'r', (byte) 0xB6, 9, 0
    };

    private final int timeout = 3000;
    /**
     * Read and write timeouts are taken from Settings once per worker; readTimeout also bounds
     * each wait in configure(), counted in 1 ms polls.
     */
    private final int readTimeout = Settings.getInstance().getComPortReadTimeout();
    private final int writeTimeout = Settings.getInstance().getComPortWriteTimeout();
    //com port
    private SerialPort sp;
    /**
     * Bytes received but not yet parsed, kept across reads so a frame split over two reads can be
     * completed.
     */
    private ArrayList<Byte> input = new ArrayList<Byte>();
    // Other threads queue frames while run() takes them, so both queues are synchronized.
    private List<XBeeMessageConverter> outputHiPrio = Collections.synchronizedList(new ArrayList<>());
    private List<XBeeMessageConverter> outputLoPrio = Collections.synchronizedList(new ArrayList<>());

    private String res = "";
    /**
     * Loop flag for run(); volatile because interrupt() clears it from another thread.
     */
    private volatile boolean lock = true;

    private SerialState state;

    private ArrayList<SerialServiceListener> listeners = new ArrayList<>();

    @Override
    public void run()
    {
        LogService.writeComState("IS OWNED? " + (sp.isOpen() ? "YES" : "NO"));

        //start xbee configuration
        if (state == SerialState.CONNECTED)
        {
            // Only a port opened by the constructor is configured; a worker whose port was already
            // open stays DISCONNECTED, skips this step and enters the loop, where sends are
            // refused.
            int error = configure();
            if (error != ERROR_NO_ERROR)
            {
                // On failure the loop flag is cleared and the port closed before interrupt()
                // reports DISCONNECTED to listeners.
                lock = false;
                sp.closePort();
                didReceiveError(error);
                interrupt();
                return;
            } else
            {
                lock = true;
            }
        }
        while (lock)
        {
            // write to port
            List<XBeeMessageConverter> output = null;
            // High priority drains completely before any low priority frame is sent, one frame per
            // pass.
            if (!outputHiPrio.isEmpty() || !outputLoPrio.isEmpty())
            {
                output = !outputHiPrio.isEmpty() ? outputHiPrio : outputLoPrio;
                byte[] frame = output.get(0).rawXbeeData;
                output.remove(0);

                //console write logging
                String res = "";
                for (byte b : frame)
                {
                    res += String.format("%02x ", b);
                }
                LogService.writeComRequest(res);
                //console write logging

                sp.writeBytes(frame, frame.length);
            }

            // read from port
            int bytesCount = sp.bytesAvailable();
            if (bytesCount > 0)
            {
                // New bytes are appended to input rather than parsed on their own, so the tail of
                // a partial frame joins its head.
                byte[] buffer = new byte[bytesCount];
                sp.readBytes(buffer, buffer.length);
                for (byte b : buffer)
                {
                    input.add(b);
                }

                // move to first byte
                while (!input.isEmpty() && (input.get(0) != (byte) 0x7E))
                {
                    // Drops noise before the first 0x7E, e.g. input 00 FF 7E ... keeps everything
                    // from 7E on; bytes left after a parsed frame that do not start with 0x7E stop
                    // the parse loop and are dropped here on the next read.
                    input.remove(0);
                }

                // read full packets
                ArrayList<XBeeMessageConverter> messages = new ArrayList<XBeeMessageConverter>();
                boolean shouldExit = false;
                while (!input.isEmpty() && (input.get(0) == (byte) 0x7E) && !shouldExit)
                {
                    // The converter receives all buffered bytes and parses one frame from the
                    // start; the length of its rawXbeeData is the number of bytes removed from
                    // input.
                    byte[] message = new byte[input.size()];
                    for (int i = 0; i < message.length; i++)
                    {
                        message[i] = input.get(i);
                    }

                    XBeeMessageConverter m = new XBeeMessageConverter(message);

                    // On an incomplete frame (error 1) the leftover bytes stay in input and parsing
                    // resumes after the next read; a frame with a bad checksum is removed.
                    if (m.error == 1)
                    { // stop parsing
                        shouldExit = true;
                    } else
                    { // no error
                      //remove parsed packet from input
                        if (m.rawXbeeData != null)
                        {
                            for (int i = 0; i < m.rawXbeeData.length; i++)
                            {
                                input.remove(0);
                            }
                        }

                        //add message to arrayList
                        if (m.rawDeviceData != null) //don't process wrong packets
                        {
                            // Frames without rawDeviceData are not delivered.
                            messages.add(m);
                        }
                    }
                }

                //deliver all parsed messages to listeners
                if (!messages.isEmpty())
                {
                    // All frames parsed from this read go out in a single JavaFX task.
                    didReceiveMessages(messages.toArray(new XBeeMessageConverter[messages.size()]));
                }
            }
        }
    }

    // XBEE only
    public SerialWorker(String comName)
    {
        // If the port is already open the constructor stops here, leaving state DISCONNECTED with
        // no state change reported.
        state = SerialState.DISCONNECTED;

        sp = SerialPort.getCommPort(comName);
        if (sp.isOpen())
        {
            return;
        }

        didChangeState(SerialState.CONNECTING);
        sp.openPort();
        // The port starts at 9600 baud; configure() moves it to 115200 for the reset frame, back
        // to 9600 for the AT commands and to 115200 at the end.
        sp.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        // Writes block and reads stay non-blocking, so every read here follows a bytesAvailable
        // check.
        sp.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, readTimeout, writeTimeout);
        didChangeState(SerialState.CONNECTED);
    }

    public void addListener(SerialServiceListener ssl)
    {
        listeners.add(ssl);
    }

    public void removeListener(SerialServiceListener ssl)
    {
        listeners.remove(ssl);
    }

    public void removeAll()
    {
        listeners.clear();
    }

    // XBEE ONLY
    private int configure()
    {
        // Runs only from CONNECTED; any early return leaves state CONFIGURING until run() calls
        // interrupt().
        if (SerialState.CONNECTED != state)
        {
            return ERROR_NOT_CONNECTED;
        }

        didChangeState(SerialState.CONFIGURING);

        // switch to 115200 baud for the RF reset frame
        sp.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, readTimeout, writeTimeout);
        sp.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        try
        {
            // An interrupt during this 100 ms pause aborts configuration with ERROR_INTERRUPTED.
            Thread.sleep(100); // some delay
        } catch (InterruptedException ex)
        {
            return ERROR_INTERRUPTED;
        }

        // send RF reset frame
        sp.writeBytes(frFrame, frFrame.length);

        // wait for device; a module already in API mode answers, and that answer is dropped
        waitDataFromPort(readTimeout, 100);
        // Whatever arrived is read and thrown away; a timeout or missing answer is not treated as
        // an error here, and Math.max keeps the array size from going negative.
        byte[] resetAnswer = new byte[Math.max(sp.bytesAvailable(), 0)];
        sp.readBytes(resetAnswer, resetAnswer.length);
        {
            // continue on the 9600 baud rate
            sp.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);

            // try to set xbee settings
            for (String[] config : xbeeConfig)
            {
                byte[] buff = config[0].getBytes();
                sp.writeBytes(buff, buff.length);
                // Waits up to readTimeout ms for the first reply byte, then 10 ms more before the
                // whole reply is read at once.
                int error = waitDataFromPort(readTimeout, 10);
                if (error != ERROR_NO_ERROR)
                {
                    return error;
                }

                int bytesCount = sp.bytesAvailable();
                if (bytesCount <= 0)
                {
                    return ERROR_READ;
                }

                byte[] buffer = new byte[bytesCount];
                sp.readBytes(buffer, buffer.length);
                // Every \r is stripped, so a reply of OK\r matches OK case-insensitively; a reply
                // cut off by the 10 ms window or carrying extra bytes fails with
                // ERROR_WRONG_ANSWER.
                String res = new String(buffer).replace("\r", "");
                System.out.println("SET CONFIG: " + config[0].replace("\r", "\\r") + " -> " + res);

                if (!config[1].isEmpty()) // if we should check answers
                {
                    if (!res.equalsIgnoreCase(config[1])) // if not correct
                    {
                        return ERROR_WRONG_ANSWER;
                    }
                }
            }
        }

        // This rate matches the ATBD7 step, so all frame traffic in run() uses 115200 baud.
        sp.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        sp.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, readTimeout, writeTimeout);
        didChangeState(SerialState.CONFIGURED);
        return ERROR_NO_ERROR;
    }

    private void didReceiveError(int error)
    {
        LogService.writeComState("ERROR: " + error);
    }

    /**
     * state changes at once on the calling thread, while listeners get newState later on the
     * JavaFX thread; Platform.runLater keeps submission order, so listeners see the transitions in
     * sequence.
     */
    private void didChangeState(SerialState newState)
    {
        state = newState;

        LogService.writeComState(newState.name());

        Platform.runLater(() ->
        {
            listeners.forEach(ssl ->
            {
                ssl.serialServiceDidChangeState(newState);
            });
        });
    }

    /**
     * For each message, every listener receives rawDeviceData before the raw frame and its RSSI
     * are logged.
     */
    private void didReceiveMessages(XBeeMessageConverter[] messages)
    {
        Platform.runLater(() ->
        {
            for (XBeeMessageConverter message : messages)
            {
                //deliver
                listeners.forEach(ssl ->
                {
                    ssl.serialServiceDidReceiveData(message.rawDeviceData);
                });

                //console logging
                String byteMessage = "";
                for (byte b : message.rawXbeeData)
                {
                    byteMessage += String.format("%02x ", b);
                }
                LogService.writeComAnswer("RSSI: -" + message.rssi + "dBm, " + byteMessage);
            }
        });
    }

    public SerialState getSerialState()
    {
        return state;
    }

    // XBEE FRAMES
    public int sendHiPrioMessage(byte[] message)
    {
        // Frames are refused rather than held before CONFIGURED; the caller gets
        // ERROR_NOT_CONNECTED and the payload is not queued.
        if (state != SerialState.CONFIGURED)
        {
            return ERROR_NOT_CONNECTED;
        }

        outputHiPrio.add(new XBeeMessageConverter("new", message));

        return ERROR_NO_ERROR;
    }

    public int sendLoPrioMessage(byte[] message)
    {
        if (state != SerialState.CONFIGURED)
        {
            return ERROR_NOT_CONNECTED;
        }

        outputLoPrio.add(new XBeeMessageConverter("new", message));

        return ERROR_NO_ERROR;
    }

    // COMMON
    @Override
    public void interrupt()
    {
        // Clearing lock ends the run() loop, closing the port stops I/O, listeners get
        // DISCONNECTED, and Thread.interrupt wakes any sleep in configure() or waitDataFromPort(),
        // which then return ERROR_INTERRUPTED.
        lock = false;
        sp.closePort();
        didChangeState(SerialState.DISCONNECTED);
        super.interrupt();
    }

    private String getAsHexString()
    {
        // Formats input as hex and clears it, so those bytes are no longer available for frame
        // parsing.
        res = "";

        input.forEach((b) ->
        {
            res += String.format("%02x ", b);
        });
        input.clear();
        return res;
    }

    /**
     * Polls bytesAvailable every 1 ms for at most timeout polls, e.g. readTimeout 1000 waits at
     * least a second. Returns ERROR_TIMEOUT when the counter reaches zero, even if a byte arrived
     * during the last sleep, and at once for timeout 0; once data appears it sleeps afterDelay ms
     * and returns ERROR_WRONG_ANSWER if nothing is left to read.
     */
    private int waitDataFromPort(int timeout, int afterDelay)
    {
        if (!sp.isOpen())
        {
            return ERROR_NOT_CONNECTED;
        }
        int counter = timeout;
        try
        {
            while (sp.bytesAvailable() <= 0 && counter > 0)
            {
                --counter;
                Thread.sleep(1);
            }
        } catch (InterruptedException ex)
        {
            return ERROR_INTERRUPTED;
        }
        if (counter <= 0)
        {
            return ERROR_TIMEOUT;
        } else
        {
            try
            {
                if (afterDelay != 0)
                {
                    Thread.sleep(afterDelay);
                }

            } catch (InterruptedException ex)
            {
                return ERROR_INTERRUPTED;
            }

            if (sp.bytesAvailable() <= 0)
            {
                return ERROR_WRONG_ANSWER;
            }

            return ERROR_NO_ERROR;
        }
    }
}
