/*
 * Builds and parses XBee API frames that wrap a device payload. The public and private builder
 * constructors fill a byte list that createTemplate starts, then always run addSizeAndCRC before
 * addSSymbols, because the length and checksum are computed over unescaped bytes. The result is
 * copied into rawXbeeData. The byte[] constructor reverses the steps: it unescapes, trims to the
 * declared length and verifies the checksum, then reads rssi, opt and the payload for RX16 and
 * RX64 frames, reporting problems through error instead of throwing.
 */
package polygon;

import java.util.ArrayList;

public class XBeeMessageConverter {

    /**
     * Complete frame as sent on the wire, with escaping applied.
     */
    byte[] rawXbeeData; 
    /**
     * Device payload without the STRT prefix, the device checksum byte and the STOP suffix.
     */
    byte[] rawDeviceData; 
    byte rssi = 0;
    byte opt = 0;
    byte apiKey = 0;
    int error = 0 ; // 0 - no error, 1- invalid package size, -1 - unknown api key, 3 bad crc
    /**
     * API identifier bytes stored at frame index 3, after the start byte and two length bytes.
     */
    private static final byte TX16API_KEY = 0x01;
    private static final byte TX64API_KEY = 0x00;
    private static final byte RX16API_KEY = (byte) 0x81;
    private static final byte RX64API_KEY = (byte) 0x80;
    private static final byte START_KEY = 0x7e;
    private static final byte FRAME_ID_KEY = 0x00;
    private static final byte OPT_KEY = 0x01;
    private static final byte SS_PREFIX = 0x7d;
    
    /**
     * Bytes that must be escaped inside a frame; addSSymbols relies on 0x7d being first, so
     * prefixes it inserts on later passes are never escaped again.
     */
    private static byte[] SS = {0x7d, 0x11, 0x13, 0x7e};
    /**
     * Device payloads sent by the private and command constructors, and accepted by the parser,
     * are framed as STRT + data + one checksum byte + STOP.
     */
    private static byte[] STRT_PREFIX = {0x53, 0x54, 0x52, 0x54};
    private static byte[] STOP_SUFFIX = {0x53, 0x54, 0x4f, 0x50};
    
    /**
     * TX64 frame: the 64-bit destination is written big-endian, hAdr first and then lAdr, followed
     * by opt and the raw data, with no STRT/STOP framing.
     */
    public XBeeMessageConverter(int hAdr, int lAdr, byte[] rawDeviceData){
        ArrayList<Byte> newMessage = createTemplate( TX64API_KEY);
        newMessage.add((byte)((hAdr>>24)&0xff));        
        newMessage.add((byte)((hAdr>>16)&0xff)); 
        newMessage.add((byte)((hAdr>>8)&0xff)); 
        newMessage.add((byte)((hAdr)&0xff)); 
        newMessage.add((byte)((lAdr>>24)&0xff));        
        newMessage.add((byte)((lAdr>>16)&0xff)); 
        newMessage.add((byte)((lAdr>>8)&0xff)); 
        newMessage.add((byte)((lAdr)&0xff)); 
        newMessage.add(OPT_KEY);


        for (byte b : rawDeviceData) {
            newMessage.add(b);
        }
       
        newMessage = addSizeAndCRC(newMessage);
        newMessage = addSSymbols(newMessage);  
        Byte[] arr = new Byte[newMessage.size()];
        arr = newMessage.toArray(arr);
        this.rawXbeeData = new byte[arr.length];
        for (int i = 0; i<arr.length; i++) {
            this.rawXbeeData[i] = arr[i];
        }
        this.error = 0;
    }
    
    /**
     * TX16 frame to a 16-bit address written low byte first, carrying deviceData in
     * STRT/checksum/STOP framing.
     */
    private XBeeMessageConverter(int adress,  byte[] deviceData){
        ArrayList<Byte> newMessage = createTemplate( TX16API_KEY);
        newMessage.add((byte)(adress&0xff));        
        newMessage.add((byte)((adress>>8)&0xff));
        newMessage.add (OPT_KEY);
        for (byte b:STRT_PREFIX){
            newMessage.add(b);
        }
        for (byte b:deviceData){
            newMessage.add(b);
            
        }
        rawDeviceData = deviceData;
        // Device checksum is the negated byte sum, so data plus checksum sums to 0 mod 256; for
        // data {0x01,0x02} the sum is 3 and the checksum is 0xFD.
        byte crc8=0;
        for (int i=0;i<deviceData.length;i++){
            crc8+=deviceData[i];
        }
        crc8 = (byte) (0 - crc8); 
        newMessage.add (crc8);
        for (byte b:STOP_SUFFIX){
            newMessage.add(b);
        }

        newMessage = addSizeAndCRC(newMessage);
        newMessage = addSSymbols(newMessage);  
        Byte[] arr = new Byte[newMessage.size()];
        arr = newMessage.toArray(arr);
        this.rawXbeeData = new byte[arr.length];
        for (int i = 0; i<arr.length; i++) {
            this.rawXbeeData[i] = arr[i];
        }
        this.error = 0;
    }
    
    /**
     * The frame's 16-bit destination is set to 0xffff, and the target address travels inside the
     * payload instead, low byte first, followed by the command and data.
     */
    public XBeeMessageConverter(int adress, byte command, byte[] data) {
        ArrayList<Byte> newMessage = createTemplate(TX16API_KEY);
        newMessage.add((byte) 0xff);
        newMessage.add((byte) 0xff);
        this.opt = OPT_KEY;
        newMessage.add(OPT_KEY);
        for (byte b:STRT_PREFIX){
            newMessage.add(b);
        }
        byte[] deviceMessage = new byte[3+data.length];
        deviceMessage[0] = (byte)(adress&0xff);
        deviceMessage[1] = (byte)((adress>>8)&0xff);
        deviceMessage[2] = command;
        for (int i=0;i<data.length; i++){
            deviceMessage[i+3] = data[i];
        }
        for (byte b:deviceMessage){
            newMessage.add(b);
        }
        
        this.rawDeviceData = deviceMessage;
        byte crc8=0;
        for (int i=0;i<deviceMessage.length;i++){
            crc8+=deviceMessage[i];
        }
        crc8 = (byte) (0 - crc8); 
        newMessage.add (crc8);
        for (byte b:STOP_SUFFIX){
            newMessage.add(b);
        }
       
        newMessage = addSizeAndCRC(newMessage);
        newMessage = addSSymbols(newMessage);  
        Byte[] arr = new Byte[newMessage.size()];
        arr = newMessage.toArray(arr);
        this.rawXbeeData = new byte[arr.length];
        for (int i = 0; i<arr.length; i++) {
            this.rawXbeeData[i] = arr[i];
        }
        this.error = 0;
    }   
    
   
    
    /**
     * Sends data with destination 0xffff as is, without STRT/STOP framing or a device checksum;
     * text does not enter the frame.
     */
    public XBeeMessageConverter(String text, byte[] data) {
        ArrayList<Byte> newMessage = createTemplate(TX16API_KEY);
        newMessage.add((byte) 0xff);
        newMessage.add((byte) 0xff);
        this.opt = OPT_KEY;
        newMessage.add(OPT_KEY);
        for(byte b:data){
            newMessage.add(b);
        }

        newMessage = addSizeAndCRC(newMessage);
        newMessage = addSSymbols(newMessage);  
        Byte[] arr = new Byte[newMessage.size()];
        arr = newMessage.toArray(arr);
        this.rawXbeeData = new byte[arr.length];
        for (int i = 0; i<arr.length; i++) {
            this.rawXbeeData[i] = arr[i];
        }
        this.error = 0;
    }   
    
    /**
     * Five bytes: start, two placeholder length bytes filled by addSizeAndCRC, the API key, which
     * is also stored in the field, and the frame id.
     */
    private ArrayList<Byte> createTemplate(byte apiKey) {
        ArrayList<Byte> newMessage = new ArrayList();
        newMessage.add(START_KEY);
        newMessage.add((byte)0);
        newMessage.add((byte)0);
        newMessage.add(this.apiKey = apiKey);        
        newMessage.add(FRAME_ID_KEY);
        return newMessage;
    }

    /**
     * Length counts every byte after the two length bytes, stored big-endian; a TX16 frame with an
     * empty payload has 8 bytes, so the length is 5. The checksum is 0xff minus the byte sum from
     * index 3 on, with wraparound.
     */
    private ArrayList<Byte> addSizeAndCRC(ArrayList<Byte> input) {
        int size=input.size()-3;
        input.set(2,(byte)(size & 0xff));
        input.set(1,(byte)((size>>8) & 0xff));  
        byte crc8=0;
        for (int i=3;i<input.size();i++){
            crc8+=input.get(i);
        }
        crc8 = (byte) (0xff - crc8); 
        input.add (crc8);
        return input;
    }
    
    /**
     * Starts at index 1 so the start byte stays unescaped. Each match is XORed with 0x20 and
     * preceded by 0x7d; the loop then moves to the converted byte, whose value is not in SS, so it
     * is not matched again.
     */
    private ArrayList<Byte> addSSymbols(ArrayList<Byte> input) {
        for (int i=0; i<SS.length; i++) {
            for (int j=1; j<input.size(); j++) {
                if (input.get(j)== SS[i]) {
                    input.set(j, convertByte(input.get(j)));
                    input.add(j, SS_PREFIX);
                }
            }
        }
        return input;
    }
    
    private byte convertByte(byte in) {
        return (byte) (0x20 ^ in);
    }
    
    /**
     * Parses a received frame. The error field reports invalid size (1), a checksum mismatch (3)
     * or an unknown API key (-1).
     */
    public XBeeMessageConverter(byte[] xbeeData) {
        ArrayList<Byte> message = new ArrayList();
        for (byte b: xbeeData){
            message.add(b);
        }
        if (message.get(0) != START_KEY || message.size()<4 ) {
            this.error = 1;
            return;
        }
        // Unescaping: the 0x7d is dropped and the following byte is XORed back; a trailing 0x7d
        // with nothing after it counts as a size error.
        for (int i=1; i < message.size(); i++) {
            if (message.get(i) == SS_PREFIX){
                message.remove(i);
                if (message.size() == i) {
                    this.error = 1;
                    return;
                }
                message.set(i, this.convertByte(message.get(i)));
            }
        }
        int size = ((message.get(1) & 0xff) << 8) + (message.get(2) & 0xff);
        if (message.size() < size + 4) {
            this.error = 1;
            return;
        }
        // The frame spans size + 4 bytes (start, two length bytes, checksum); any bytes beyond
        // that are dropped.
        if (message.size() > size + 4) {
            while (message.size() > size + 4) {
                message.remove(message.size()-1);
            }
        }
        // Snapshot of the unescaped frame, taken before the list is re-escaped to rebuild
        // rawXbeeData.
        Byte[] byteMessage = new Byte[message.size()];
        byteMessage = message.toArray(byteMessage);
        
        message = this.addSSymbols(message);
        Byte[] arr = new Byte[message.size()];
        arr = message.toArray(arr);
        this.rawXbeeData = new byte[arr.length];
        for (int i=0; i<arr.length; i++){
            this.rawXbeeData[i] = arr[i];
        }
       
        //counting crc and checking
        byte crc8=0;
        for (int i=3;i<byteMessage.length-1;i++){
            crc8+=byteMessage[i];
        }
        crc8 = (byte) (0xff - crc8);
        if (crc8 != byteMessage[byteMessage.length-1]) {
            this.error = 3;
            return;
        }
        int minSize = 5;
        int dataFirstIndex=0;
        int addFrrRX = 0;
        this.apiKey=byteMessage[3];
        switch(byteMessage[3]){
            case RX64API_KEY:{
                minSize = 15;
                // RX64 layout: source address at 4-11, rssi at 12, opt at 13, data from 14.
                if (byteMessage.length< minSize) {
                    this.error = 1;
                    return;
                }
                this.rssi=byteMessage[12];
                this.opt=byteMessage[13];
                dataFirstIndex=14;
                break;
            }
            // RX16 layout: source address at 4-5, rssi at 6, opt at 7, data from 8.
            case RX16API_KEY:{
                minSize = 9;
                if (byteMessage.length< minSize) {
                    this.error = 1;
                    return;
                }
                this.rssi=byteMessage[6];
                this.opt=byteMessage[7];
                addFrrRX = 3;
                dataFirstIndex=5+addFrrRX;
                break;
            }
            default:{
                this.error = -1;
                return;
            }
        }
        // Payload length excluding the frame checksum; fewer than 9 bytes cannot hold STRT +
        // checksum + STOP, so device data is left empty and error stays 0.
        int dataSize = byteMessage.length-dataFirstIndex-1;
        if (dataSize < STOP_SUFFIX.length+STRT_PREFIX.length+1) {
            this.rawDeviceData = new byte[0];
            this.error = 0;
            return;
        }
    
        boolean isPrefixAndSufficsOk = true;
        for (int i=0; i<STRT_PREFIX.length; i++) {
            if (STRT_PREFIX[i] != byteMessage[i + dataFirstIndex]) {
                isPrefixAndSufficsOk = false;
            }
        }
        for (int i=0; i<STOP_SUFFIX.length; i++) {
            if (STOP_SUFFIX[i] != byteMessage[dataSize -STOP_SUFFIX.length + i + dataFirstIndex]) {
                isPrefixAndSufficsOk = false;
            }
        }
        // An 11-byte RX16 payload gives 11 - 9 = 2 device bytes, copied from index 8 + 4 = 12; the
        // device checksum byte before STOP is left out.
        if (isPrefixAndSufficsOk) {
            this.rawDeviceData = new byte[dataSize-(STOP_SUFFIX.length+STRT_PREFIX.length+1)];
            for (int i=0; i<this.rawDeviceData.length; i++) {
                this.rawDeviceData[i] = byteMessage[i+STRT_PREFIX.length+dataFirstIndex];
            }
            this.error = 0;
            return;
        }
        // Payloads whose prefix or suffix does not match are accepted with empty device data
        // rather than flagged as an error.
        this.rawDeviceData = new byte[0];
        this.error = 0;
        
    }
    
}
