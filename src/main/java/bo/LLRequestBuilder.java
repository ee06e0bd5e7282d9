/*
 * Builds the binary request frames sent to targets and trucks. Each public method fills a
 * command-specific payload, then runs the same pipeline. createTemplate sizes the frame and places
 * START, the payload and STOP. setAdress then writes the 16-bit destination little-endian and
 * setCommand writes the command byte. setCRC comes last because it sums the address, command and
 * payload bytes already written. Multi-byte values are stored low byte first throughout.
 */
package bo;

public class LLRequestBuilder {
    /**
     * The payload bytes are fixed; the frame goes to address 0xFFFF with command 5 and is 16 bytes
     * long (4 data plus 12 framing).
     */
    public static byte[] getAvailableTargetsAndTrucks(){
        byte[] data = new byte[]{
                (byte)0x4d,
                (byte)0x2b,
                (byte)0x29,
                (byte)0x01,
        };
        byte[] request = createTemplate(data);
        request = setAdress(0xffff,request);
        request = setCommand((byte)5,request);
        request = setCRC(request);
        return request;
    }

    /**
     * Payload: macH and macL low byte first, then line, channel, a mode byte, and timeToShow and
     * timeUntilHide as 16-bit values; only the low 16 bits of the two times are sent.
     */
    public static byte[] setConfigForTarget(int adress, int macH, int macL, byte line, byte channel,
                                            byte mode, boolean isInternalSensorEnabled, boolean isTruckControlEnabled, boolean isShowUntilHit,
                                            int timeToShow, int timeUntilHide){
        byte[] data = new byte[15];
        data[0] = (byte)(macH);
        data[1] = (byte)(macH >> 8);
        data[2] = (byte)(macH >> 16);
        data[3] = (byte)(macH >> 24);

        data[4] = (byte)(macL);
        data[5] = (byte)(macL >> 8);
        data[6] = (byte)(macL >> 16);
        data[7] = (byte)(macL >> 24);

        data[8] = line;
        data[9] = channel;

        // The low nibble holds the mode, bits 0x80, 0x40 and 0x20 carry the flags, and 0x10 stays
        // clear; mode 3 with only show-until-hit gives 0x83.
        byte newMode = (byte)(0x0F & mode);
        if(isInternalSensorEnabled) newMode |= 0x40;
        if(isTruckControlEnabled) newMode |= 0x20;
        if(isShowUntilHit) newMode |= 0x80;

        data[10] = newMode;
        data[11] = (byte)(timeToShow);
        data[12] = (byte)(timeToShow >> 8);

        data[13] = (byte)(timeUntilHide);
        data[14] = (byte)(timeUntilHide >> 8);

        byte[] request = createTemplate(data);

        request = setAdress(adress,request);
        request = setCommand((byte)8,request);
        request = setCRC(request);

        return request;
    }

    public static byte[] getConfigForTargetAndTruck(int adress){
        byte[] data = new byte[0];
        byte[] request = createTemplate(data);
        request = setAdress(adress,request);
        request = setCommand((byte)1,request);
        request = setCRC(request);
        return request;
    }

    public static byte[] setTargetMode(byte adr, byte line, FireMode fireMode, int delay){
        int adress = ((line & 0xFF) << 8) | (adr & 0xFF);
        byte[] data = new byte[3];
        // FireMode is told whether the address is anything other than 0xFFFF, the address
        // getAvailableTargetsAndTrucks uses.
        data[0] = fireMode.getValue(adress != 0xFFFF);
        data[1] = (byte)(delay);
        data[2] = (byte)(delay >> 8);

        byte[] request = createTemplate(data);
        request = setAdress(adress,request);
        request = setCommand((byte)3,request);
        request = setCRC(request);
        return request;
    }

    public static byte[] setHiding(byte adr, byte line){
        byte[] data = new byte[0];
        byte[] request = createTemplate(data);
        int adress = ((line & 0xFF) << 8) | (adr & 0xFF);
        request = setAdress(adress,request);
        request = setCommand((byte)2,request);
        request = setCRC(request);
        return request;
    }

    public static byte[] setConfigForTruck(int adress, int macH, int macL, byte line, byte channel){
        byte[] data = new byte[10];
        data[0] = (byte)(macH);
        data[1] = (byte)(macH >> 8);
        data[2] = (byte)(macH >> 16);
        data[3] = (byte)(macH >> 24);

        data[4] = (byte)(macL);
        data[5] = (byte)(macL >> 8);
        data[6] = (byte)(macL >> 16);
        data[7] = (byte)(macL >> 24);

        data[8] = line;
        data[9] = channel;
        byte[] request = createTemplate(data);
        request = setAdress(adress,request);
        request = setCommand((byte)6,request);
        request = setCRC(request);
        return request;
    }

    public static byte[] setMoveTruck(int adress, MoveType moveType){
        byte[] data = new byte[0];
        byte[] request = createTemplate(data);
        request = setAdress(adress,request);
        // The move type supplies the command byte itself, and the payload is empty.
        request = setCommand(moveType.getValue(),request);
        request = setCRC(request);
        return request;
    }

    /**
     * Uses the same address packing as setTargetMode; secondsDisabled is sent as 16 bits, so 70000
     * wraps to 4464.
     */
    public static byte[] setDisable(byte adr, byte line, int secondsDisabled){
        byte[] data = new byte[2];
        data[0] = (byte)(secondsDisabled);
        data[1] = (byte)(secondsDisabled >> 8);

        byte[] request = createTemplate(data);
        int adress = ((line & 0xFF) << 8) | (adr & 0xFF);
        request = setAdress(adress,request);
        request = setCommand((byte)4,request);
        request = setCRC(request);
        return request;
    }

    /**
     * Returns src unchanged when it is too short to hold START and the address; every frame from
     * createTemplate is at least 12 bytes.
     */
    private static byte[] setAdress(int adress, byte[] src){
        if(src.length < 6){
            return src;
        }
        src[4] = (byte)adress;
        src[5] = (byte)(adress >> 8);
        return src;
    }

    private static byte[] setCommand(byte command, byte[] src){
        if(src.length < 7){
            return src;
        }
        src[6] = command;
        return src;
    }

    // layout: START, address (2), command (1), data, crc (1), STOP
    private static byte[] createTemplate(byte[] data){
        // Size is the payload plus 4 START, 4 STOP, 2 address, 1 command and 1 checksum bytes; the
        // address, command and checksum slots are left zero for the later steps.
        byte[] b = new byte[data.length + START.length + STOP.length + 2 + 1 + 1];

        System.arraycopy(START, 0, b, 0, START.length);
        System.arraycopy(data, 0, b, START.length + 2 + 1, data.length);
        System.arraycopy(STOP, 0, b, b.length - STOP.length, STOP.length);
        return b;
    }

    private static byte[] setCRC(byte[] src){
        // The checksum byte sits just before STOP.
        int crcPosition = src.length - STOP.length - 1;
        if(src.length <= crcPosition){
            return src;
        }
        int summ = 0;
        // Bytes are summed as signed values; masking with 0xFF below still gives the sum modulo
        // 256.
        for(int i = START.length; i < crcPosition; i++){
            summ += src[i];
        }
        // Makes the address, command, payload and checksum add to 0 modulo 256. For
        // getAvailableTargetsAndTrucks the sum is -1-1+5+0x4d+0x2b+0x29+0x01 = 165, so the
        // checksum is 256-165 = 91 (0x5B). A sum of 0 modulo 256 gives 256, which the cast turns
        // into 0.
        src[crcPosition] = (byte)(256 - (summ & 0xFF));
        return src;
    }

    /**
     * LLResponseParser matches incoming frames against its own copy of these markers, so the two
     * pairs must stay equal.
     */
    public static byte[] START = {0x53,0x54,0x52,0x54};
    public static byte[] STOP = {0x53,0x54,0x4F,0x50};
}
