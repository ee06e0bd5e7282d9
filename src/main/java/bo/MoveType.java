package bo;

public enum MoveType {
    LEFT_UP,
    RIGHT_UP,
    STOP;

    /**
     * The command byte sent to the truck: the code of the matching TruckState it reports back.
     */
    public byte getValue(){
        switch (this){
            case RIGHT_UP: return (byte)0x88;
            case LEFT_UP: return (byte)0x89;
            case STOP: default: return 0x00;
        }
    }
}
