/*
 * Represents a truck device, adding a movement state and three counters to Device. updateConfig
 * checks an 18-byte status body for this truck's address and command 0x1c, then stores the decoded
 * values together with the shared telemetry through Device.setParmeters. saveToJSON and the JSON
 * constructor pair up through the "type" key.
 */
package bo;

import org.json.simple.JSONObject;

public class Truck extends Device {
    public Truck(byte[] data)throws RecognizeException{
        super(data);
    }

    public Truck(JSONObject json) throws RecognizeException{
        super(json);
        String type = (String)json.getOrDefault("type","none");
        if(!type.equalsIgnoreCase("truck")) throw new RecognizeException();
    }

    public Truck(Device device){
        super(device);
    }

    public String getStringType(){
        return "TRUCK";
    }

    private void setParameters(TruckState state,
                               int accVoltage, byte temperature, byte rfPower,
                               int workTime, int timeUntilOff,
                               int shownCount, int timeToShow, int hitsCount){
        this.state = state;

        this.shownCount = shownCount;
        this.timeToShow = timeToShow;
        this.hitsCount = hitsCount;
        setParmeters(accVoltage,temperature,rfPower,workTime,timeUntilOff);
    }

    public int updateConfig(byte[] data){
        if(data.length != 18) return 1;
        int adress = (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
        if(adress != getAddress()){
            return 2;
        }
        if(data[2] != 0x1c){
            return 3;
        }

        // The whole status byte selects the state, since TruckState codes use the high bit; the
        // 16-bit fields follow low byte first, with timeToShow at bytes 14-15 and shownCount at
        // bytes 12-13.
        setParameters(TruckState.getState(data[3]),
                (data[5] & 0xFF) << 8 | (data[4] & 0xFF),
                data[6],
                data[7],
                (data[9] & 0xFF) << 8 | (data[8] & 0xFF),
                (data[11] & 0xFF) << 8 | (data[10] & 0xFF),
                (data[13] & 0xFF) << 8 | (data[12] & 0xFF),
                (data[15] & 0xFF) << 8 | (data[14] & 0xFF),
                (data[17] & 0xFF) << 8 | (data[16] & 0xFF)
        );

        return 0;
    }

    public JSONObject saveToJSON(){
        JSONObject obj = super.saveToJSON();
        obj.put("type","TRUCK");
        return obj;
    }

    /**
     * Invoked by the byte and copy constructors through Device, so a new truck starts in STOP.
     */
    protected void clear(){
        super.clear();
        state = TruckState.STOP;
        shownCount = 0;
        timeToShow = 0;
        hitsCount = 0;
    }

    public TruckState state;
    public int shownCount;
    public int timeToShow;
    public int hitsCount;

}
