package bo;

public enum FireMode {
    OFF,
    LIGHT_LAMP;

    /**
     * The mode's code sits in the low nibble; the flag lands in bit 4 (0x10).
     */
    public byte getValue(boolean flag){
        byte value;
        switch (this){
            case LIGHT_LAMP: value = 0x01; break;
            case OFF: default: value = 0x00;
        }
        return (byte)(flag ? value | 0x10 : value);
    }

    public static FireMode[] getAllModes(){
        return values();
    }
}
