/*
 * Singleton front for the serial link: it holds one SerialWorker thread at a time and keeps its
 * own listener list so listeners survive a reconnect. connect() replaces any running worker with a
 * new one for the configured port, starts it and copies the listeners over; sendMessage routes
 * frames to the worker's high or low priority queue.
 */
package polygon;

import java.util.ArrayList;

public class SerialService
{

    public static enum MessagePrio
    {
        LO,
        HI
    }

    private static final SerialService INSTANCE = new SerialService();

    public static SerialService getInstance()
    {
        return INSTANCE;
    }

    private SerialWorker serialWorkerThread;
    /**
     * Master copy of the listeners; add and remove mirror each change onto the current worker if
     * one exists.
     */
    private ArrayList<SerialServiceListener> listeners = new ArrayList<>();

    SerialService()
    {

    }

    public void connect()
    {
        // stop old
        if (serialWorkerThread != null)
        {
            disconnect();
        }

        // start new with previous listeners
        serialWorkerThread = new SerialWorker(Settings.getInstance().getComPortName());
        serialWorkerThread.start();
        serialWorkerThread.getSerialState();
        serialWorkerThread.removeAll();
        // The worker's state callbacks run later on the JavaFX thread and read its listener list
        // only then, so listeners copied here can still see states the constructor reported if
        // those tasks are still pending.
        listeners.forEach(ssl -> serialWorkerThread.addListener(ssl));
    }

    public void disconnect()
    {
        serialWorkerThread.interrupt();
        serialWorkerThread = null;
    }

    public boolean isConnect()
    {
        return serialWorkerThread != null && serialWorkerThread.isAlive();
    }

    public void addListener(SerialServiceListener ssl)
    {
        listeners.add(ssl);
        if (serialWorkerThread != null)
        {
            serialWorkerThread.addListener(ssl);
        }
    }

    public void removeListener(SerialServiceListener ssl)
    {
        listeners.remove(ssl);
        if (serialWorkerThread != null)
        {
            serialWorkerThread.removeListener(ssl);
        }
    }

    public void removeAll()
    {
        listeners.clear();
        if (serialWorkerThread != null)
        {
            serialWorkerThread.removeAll();
        }
    }

    public int sendMessage(byte[] message, MessagePrio prio)
    {
        // Returns the worker's code, 0 when the frame was queued, ERROR_NOT_CONNECTED until
        // configuration has finished or while the link is turned off.
        if (serialWorkerThread == null)
        {
            return SerialWorker.ERROR_NOT_CONNECTED;
        }
        return prio == MessagePrio.HI ? serialWorkerThread.sendHiPrioMessage(message) : serialWorkerThread.sendLoPrioMessage(message);
    }
}
