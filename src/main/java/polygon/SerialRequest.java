/*
 * Describes one outgoing serial request: payload bytes, whether and how many answers to wait for,
 * and a timeout in milliseconds.
 */
package polygon;

public class SerialRequest
{

    public static final int DEFAULT_TIMEOUT = 100; // ms

    public enum ComAnswerType
    {
        NO_ANSWER,
        WAIT_ANSWER,
        WAIT_MULTIPLY_ANSWERS
    };

    public ComAnswerType answerType = ComAnswerType.WAIT_ANSWER;
    public byte[] request;
    public int timeOut = DEFAULT_TIMEOUT; // in ms

    /**
     * Every other constructor delegates here, filling in WAIT_ANSWER and/or DEFAULT_TIMEOUT (100
     * ms) for whatever it omits.
     */
    public SerialRequest(byte[] request, ComAnswerType type, int timeOut)
    {
        this.answerType = type;
        this.request = request;
        this.timeOut = timeOut;
    }

    public SerialRequest(byte[] request, int timeOut)
    {
        this(request, ComAnswerType.WAIT_ANSWER, timeOut);
    }

    public SerialRequest(byte[] request, ComAnswerType type)
    {
        this(request, type, DEFAULT_TIMEOUT);
    }

    public SerialRequest(byte[] request)
    {
        this(request, ComAnswerType.WAIT_ANSWER, DEFAULT_TIMEOUT);
    }

    public SerialRequest(String string, int timeOut)
    {
        // String payloads are encoded with the platform default charset via getBytes().
        this(string.getBytes(), ComAnswerType.WAIT_ANSWER, timeOut);
        
    }
    
    public SerialRequest(String string)
    {
        this(string.getBytes(), ComAnswerType.WAIT_ANSWER, DEFAULT_TIMEOUT);
        
    }

}
