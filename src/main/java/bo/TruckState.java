/*
 * Decodes the truck status byte into a movement state; any unlisted code, such as 0x00, decodes as
 * STOP.
 */
package bo;

public enum TruckState {
    RIGHT_POSITION,
    LEFT_POSITION,
    STOP,
    MOVING_RIGHT_DOWN,
    MOVING_LEFT_DOWN,
    MOVING_RIGHT_UP,
    MOVING_LEFT_UP;

    public static TruckState getState(byte value){
        switch (value){
            case 0x02: return RIGHT_POSITION;
            case 0x03: return LEFT_POSITION;
            case 0x08: return MOVING_RIGHT_DOWN;
            case 0x09: return MOVING_LEFT_DOWN;
            // The casts are needed because 0x88 and 0x89 exceed the byte range and must match
            // their negative byte values.
            case (byte)0x88: return MOVING_RIGHT_UP;
            case (byte)0x89: return MOVING_LEFT_UP;
            case 0x00:
            default: return STOP;
        }
    }
}
