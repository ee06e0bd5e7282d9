/*
 * Represents a target device, adding its state, display flags and counters to the Device fields.
 * Its status decoder reads a fixed 18-byte body and, after checking the address and command, fills
 * both the target fields and the shared telemetry through Device.setParmeters. JSON round trips
 * add a "type" key that the JSON constructor insists on.
 */
package bo;

import org.json.simple.JSONObject;

public class Target extends Device {
    public Target(byte[] data) throws RecognizeException{
        super(data);
    }

    public Target(JSONObject json) throws RecognizeException{
        super(json);

        String type = (String)json.getOrDefault("type","none");
        // A missing type defaults to "none" and is rejected; the match ignores case.
        if(!type.equalsIgnoreCase("target")) throw new RecognizeException();
    }

    public Target(Device device){
        super(device);
    }

    public String getStringType(){
        return "TARGET";
    }

    public JSONObject saveToJSON(){
        JSONObject obj = super.saveToJSON();
        obj.put("type","TARGET");

        return obj;
    }

    private void setParameters(TargetState state,
                       boolean showUntilHit, boolean internalSensorEnabled, boolean truckControlEnabled,
                       int accVoltage, byte temperature, byte rfPower,
                       int workTime, int timeUntilOff,
                       int shownCount, int timeToShow, int hitsCount){
        this.state = state;
        this.shownCount = shownCount;
        this.timeToShow = timeToShow;
        this.hitsCount = hitsCount;
        this.isInternalSensorEnabled = internalSensorEnabled;
        this.isShowUntilHit = showUntilHit;
        this.isTruckControlEnabled = truckControlEnabled;
        setParmeters(accVoltage,temperature,rfPower,workTime,timeUntilOff);
    }

    public int updateConfig(byte[] data){
        // Body layout: address (2), command 0x1a, status byte, voltage (2), temperature, RF power,
        // then 16-bit values low byte first for work time, time until off, time to show, shown
        // count and hits count.
        if(data.length != 18) return 1;
        int adress = (data[1] & 0xFF) << 8 | (data[0] & 0xFF);

        // The reply must come from the address this target holds, so an unconfigured target
        // (address 0) rejects replies from any other address.
        if(adress != getAddress()){
            return 2;
        }
        if(data[2] != 0x1a){
            return 3;
        }

        // The low five bits give the state, which keeps 0x10 and 0x11 apart; the top three bits
        // are the same flags setConfigForTarget writes, so 0x87 is SHOWN with show-until-hit.
        setParameters(TargetState.getState((byte)(0x1F & data[3])),
                (data[3] & 0x80) != 0,
                (data[3] & 0x40) != 0,
                (data[3] & 0x20) != 0,

                (data[5] & 0xFF) << 8 | (data[4] & 0xFF),
                data[6],
                data[7],
                (data[9] & 0xFF) << 8 | (data[8] & 0xFF),
                (data[11] & 0xFF) << 8 | (data[10] & 0xFF),
                (data[15] & 0xFF) << 8 | (data[14] & 0xFF),
                (data[13] & 0xFF) << 8 | (data[12] & 0xFF),
                (data[17] & 0xFF) << 8 | (data[16] & 0xFF));
        return 0;
    }

    /**
     * Runs from the byte and copy constructors before this class's constructor body, so a new
     * target starts DISABLED.
     */
    protected void clear(){
        super.clear();
        state = TargetState.DISABLED;
        shownCount = 0;
        timeToShow = 0;
        hitsCount = 0;
    }

    public TargetState state;
    public FireMode fireMode;
    public boolean isInternalSensorEnabled;
    public boolean isTruckControlEnabled;
    public boolean isShowUntilHit;
    public int shownCount;
    public int timeToShow;
    public int hitsCount;


}
