/*
 * Models one field device known by two 32-bit MAC halves, with a 16-bit bus address, a line, a
 * channel and the latest telemetry. Instances come from a received discovery body, from a saved
 * JSON object or by copying another device, and saveToJSON writes back the keys the JSON
 * constructor reads. Every setter stamps updatedTime in seconds, which isAvailable uses as a
 * freshness test. Subclasses override clear and updateConfig, and the byte and copy constructors
 * call clear, so the subclass version runs before the subclass constructor body.
 */
package bo;

import org.json.simple.JSONObject;

public class Device {
    public class RecognizeException extends Exception{
    }
    /**
     * data is a frame body as LLResponseParser copies it: two address bytes, the command byte at
     * index 2, then each MAC half in little-endian order.
     */
    public Device(byte[] data) throws RecognizeException{
        if(data.length < 11)
            throw new RecognizeException();
        if(data[2] != 0x1e && data[2] != 0x20) //0x1e - target, 0x20 - truck
            throw new RecognizeException();
        // Bytes 3..6 = 01 02 03 04 give macH 0x04030201.
        macH = (data[6] & 0xFF) << 24 | (data[5] & 0xFF) << 16 | (data[4] & 0xFF) << 8 | (data[3] & 0xFF);
        macL = (data[10] & 0xFF) << 24 | (data[9] & 0xFF) << 16 | (data[8] & 0xFF) << 8 | (data[7] & 0xFF);
        // This dispatches to the subclass override; the subclass fields have no initializers, so
        // the values set here survive the subclass constructor.
        clear();
    }

    /**
     * json-simple parses integral numbers as Long, hence the long casts. clear is not called here,
     * so without the three config keys address stays 0 and the device counts as unconfigured.
     */
    public Device(JSONObject json) throws RecognizeException{
        long _macH = (long)json.getOrDefault("macH",-1L);
        long _macL = (long)json.getOrDefault("macL",-1L);
        long _address = (long)json.getOrDefault("address",-1L);
        long _line = (long)json.getOrDefault("line",-1L);
        long _channel = (long)json.getOrDefault("channel",-1L);

        // A key is missing only when absent: -1 is a stored value too, e.g. a channel byte of 0xFF.
        if(!json.containsKey("macH") || !json.containsKey("macL"))
            throw new RecognizeException();
        macH = (int)_macH;
        macL = (int)_macL;

        // All three keys must be present, matching saveToJSON, which writes them together and only
        // for a configured device.
        if(json.containsKey("address") && json.containsKey("line") && json.containsKey("channel")){
            address = (int)_address;
            line = (byte)_line;
            channel = (byte)_channel;
        }

        updatedTime = System.currentTimeMillis()/1000.0;
    }

    /**
     * Copies the identity and, when it is set, the address; channel, line and telemetry stay as
     * clear left them.
     */
    public Device(Device device){
        macH = device.macH;
        macL = device.macL;
        clear();

        if(device.isConfigured()){
            address = device.address;
        }
        updatedTime = System.currentTimeMillis()/1000.0;
    }

    /**
     * Base devices decode no config; Target and Truck override this, returning 0 on success and a
     * positive code on rejection.
     */
    public int updateConfig(byte[] data){
        return 0;
    }

    public void setAdr(int address){
        // Only the low 16 bits are kept, so 0x12345 becomes 0x2345, matching the two address bytes
        // of a frame.
        this.address = address & 0xFFFF;
        updatedTime = System.currentTimeMillis()/1000.0;
    }

    public void setAdr(int address, byte channel, byte line){
        this.channel = channel;
        this.address = address & 0xFFFF;
        this.line = line;
        updatedTime = System.currentTimeMillis()/1000.0;
    }

    /**
     * accV is in hundredths of a volt, so 372 gives 3.72; rfPower is read unsigned and negated, so
     * 0x3C gives -60.
     */
    protected void setParmeters(int accV, byte temperature, byte rfPower, int workTime, int timeUntilOff){
        accVoltage = (float)(accV/100.0);
        this.temperature = temperature;
        this.rfPower = -(rfPower & 0xFF);
        this.workTime = workTime;
        this.timeUntilOff = timeUntilOff;
        updatedTime = System.currentTimeMillis()/1000.0;
    }

    protected void clear(){
        channel = 0;
        address = 0;
        line = 0;
        accVoltage = 0;
        temperature = 0;
        rfPower = 0;
        workTime = 0;
        timeUntilOff = 0;

        updatedTime = System.currentTimeMillis()/1000.0;
    }

    public int getAddress(){
        return address;
    }
    public byte getChannel(){ return channel;}
    public byte getLine(){ return line;}
    public float getAccVoltage(){ return accVoltage;}
    public int getTemperature(){ return temperature;}
    public int getRfPower(){ return rfPower;}
    public int getWorkTime(){ return workTime;}
    public int getTimeUntilOff(){ return timeUntilOff;}

    /**
     * Zero is the unset address, so a device whose address is 0 counts as unconfigured.
     */
    public boolean isConfigured(){
        return this.address != 0;
    }

    public boolean isAvailable(){
        System.out.println("TIME: " + lastUpdateWas());
        // True when the last stamp is under 10 seconds old.
        return lastUpdateWas() < 10.0;
    }

    public double lastUpdateWas(){
        return (System.currentTimeMillis()/1000.0) - updatedTime;
    }

    public JSONObject saveToJSON(){
        JSONObject obj = new JSONObject();
        obj.put("macH",macH);
        obj.put("macL",macL);
        if(isConfigured()){
            obj.put("address", getAddress());
            obj.put("channel",channel);
            obj.put("line",line);
        }
        return obj;
    }

    public final int macH;
    public final int macL;

    private int address;
    private byte channel;
    private byte line;

    private float accVoltage;
    private int temperature;
    private int rfPower;
    private int workTime;
    private int timeUntilOff;

    /**
     * Seconds since the epoch, with a millisecond fraction, of the last constructor or setter
     * call.
     */
    private double updatedTime;

    public String getStringAddress(){
        return String.format("%04x",address);
    }

    public String getStringMacH(){
        return String.format("%08x",macH);
    }

    public String getStringMacL(){
        return String.format("%08x",macL);
    }

    public String getStringType(){
        return "DEVICE";
    }

    public String getStringChannel(){
        // %x prints a negative byte as unsigned, so channel 0xFF appears as "ff", not "-1".
        return String.format("%02x",channel);
    }

    public String getStringLine(){
        return String.format("%02x",line);
    }
}
