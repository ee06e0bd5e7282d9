/*
 * Validates and unpacks frames received from devices. Each entry point first checks the START/STOP
 * markers and the checksum hook, then reads the little-endian address and the command byte that
 * follow START. getDevice turns a discovery reply into a new Target or Truck. verifySetConfig
 * records the address a device acknowledges, and updateConfig hands the frame body to the device's
 * own decoder.
 */
package bo;

public class LLResponseParser {
    public static Device getDevice(byte[] raw)throws Exception{
        if(!formatIsOk(raw)) throw new Exception("-1");
        // The body size excludes START, STOP and the checksum byte, so it counts the address,
        // command and payload.
        int dataSize = raw.length - (START.length + STOP.length + 1);
        int startFrom = START.length;

        // Discovery bodies are exactly 11 bytes: address (2), command, macH (4) and macL (4).
        if(dataSize != 11 || !crcIsOk(raw)) throw new Exception("-2");
        int adress = ((raw[START.length + 1] & 0xFF) << 8) | (raw[START.length] & 0xFF);
        byte cmd = raw[START.length + 2];
        // Copies the body from just after START, so index 2 of data is the command byte that
        // Device checks.
        byte[] data = new byte[dataSize];
        for(int i = 0; i < data.length; i++){
            data[i] = raw[startFrom + i];
        }
        switch (cmd){
            case 0x1e: return new Target(data);
            case 0x20: return new Truck(data);
        }
        // Reached for a command other than 0x1e or 0x20.
        return null;
    }

    public static int verifySetConfig(Device device,byte[] raw){
        if(!formatIsOk(raw)) return -1;
        int dataSize = raw.length - (START.length + STOP.length + 1);
        int startFrom = START.length;

        if(dataSize <= 3 || !crcIsOk(raw)) return -2;
        int adress = ((raw[START.length + 1] & 0xFF) << 8) | (raw[START.length] & 0xFF);
        byte cmd = raw[START.length + 2];
        // Only a 0x18 reply counts as an acknowledgement; the results -1, -2 and 1 leave the
        // device untouched.
        if(cmd != 0x18){
            return 1;
        }
        device.setAdr(adress);
        return 0;
    }

    public static int updateConfig(Device device, byte[] raw){
        if(!formatIsOk(raw)) return -1;
        int dataSize = raw.length - (START.length + STOP.length + 1);
        int startFrom = START.length;

        if(!crcIsOk(raw)) return -2;
        int adress = ((raw[START.length + 1] & 0xFF) << 8) | (raw[START.length] & 0xFF);
        byte cmd = raw[START.length + 2];
        byte[] data = new byte[dataSize];
        for(int i = 0; i < data.length; i++){
            data[i] = raw[startFrom + i];
        }
        // The Target and Truck decoders return 1 for a wrong length, 2 for an address mismatch and
        // 3 for a wrong command byte.
        return device.updateConfig(data);
    }


    private static boolean formatIsOk(byte[] raw_data){
        // Nine bytes is the smallest frame: both markers and the checksum.
        if(raw_data.length < START.length + STOP.length + 1) return false;

        int errors = 0;
        for(int i = 0; i < START.length; i++){
            if(raw_data[i] != START[i]) errors++;
        }
        for(int i = 0; i < STOP.length; i++){
            if(raw_data[raw_data.length - STOP.length + i] != STOP[i]) errors++;
        }

        return errors == 0;
    }

    // the checksum is computed but not compared; every frame is accepted
    private static boolean crcIsOk(byte[] raw_data){
        int dataSize = raw_data.length - (START.length + STOP.length + 1);
        int crcPosition = raw_data.length - STOP.length - 1;
        int summ = 0;
        for(int i = 0; i < dataSize; i++){
            summ += raw_data[START.length + i];
        }
        byte crc = ((byte)(256 - (summ & 0xFF)));
        return true;
    }



    public static byte[] START = {0x53,0x54,0x52,0x54};
    public static byte[] STOP = {0x53,0x54,0x4F,0x50};
}
