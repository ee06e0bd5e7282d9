/*
 * Receives payloads and state changes, which SerialWorker posts to the JavaFX thread.
 */
package polygon;

public interface SerialServiceListener
{

    void serialServiceDidReceiveData(byte[] message);

    void serialServiceDidChangeState(SerialWorker.SerialState state);

}
