/*
 * Maps target states to and from their status byte codes; getValue and getState are inverses for
 * all nine constants.
 */
package bo;

public enum TargetState {
    HIDDEN,
    HITTED,
    SHOWING,
    SHOWN,
    HIDING,
    SHOWING_TIMEOUT,
    HIDDING_TIMEOUT,
    DISABLED,
    LOW_BATARY;

    public byte getValue(){
        switch (this){
            case HITTED:  return 0x03;
            case SHOWING: return 0x06;
            case SHOWN: return 0x07;
            case HIDING: return 0x0e;
            case SHOWING_TIMEOUT: return 0x0d;
            case HIDDING_TIMEOUT: return 0x0a;
            case DISABLED: return 0x10;
            case LOW_BATARY: return 0x11;
            case HIDDEN : default: return 0x02;
        }
    }

    /**
     * Any unlisted code, including one with flag bits still set, decodes as HIDDEN;
     * Target.updateConfig masks the status byte to its low five bits first.
     */
    public static TargetState getState(byte value){
        switch (value){
            case 0x03: return HITTED;
            case 0x06: return SHOWING;
            case 0x07: return SHOWN;
            case 0x0e: return HIDING;
            case 0x0d: return SHOWING_TIMEOUT;
            case 0x0a: return HIDDING_TIMEOUT;
            case 0x10: return DISABLED;
            case 0x11: return LOW_BATARY;
            case 0x02: default: return HIDDEN;
        }
    }
}
