/*
 * STAND-IN, not part of the program: plays the XBee radio module on a serial line and, behind it,
 * a few field devices (pop-up targets and moving trucks), since no machine here has either.
 * It reads the line on stdin and answers on stdout; socat joins it to a pseudo-terminal:
 *
 *   socat pty,raw,echo=0,link=/tmp/ttyXBEE EXEC:'java stubs/XBeeStandIn.java'
 *
 * Arguments, optional: devices as target:MAC or truck:MAC, the MAC in 16 hex digits. Without
 * them there are two targets and two trucks, all unconfigured (address 0). Every answer comes from
 * the devices' own state; each request handled is reported on stderr.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class XBeeStandIn {

    static final byte[] STRT = {0x53, 0x54, 0x52, 0x54};
    static final byte[] STOP = {0x53, 0x54, 0x4F, 0x50};
    static final long START_TIME = System.currentTimeMillis();

    enum Mode { IDLE, COMMAND, API }

    /** One field device and what it reports of itself. */
    static class Device {
        final boolean truck;
        final int macH, macL;
        int address, line, channel;
        int fireMode, flags, timeToShow, timeUntilHide;
        int state;
        long disabledUntil;
        int shownCount, hitsCount;
        final int voltage, temperature, rfPower;

        Device(boolean truck, int macH, int macL, int index) {
            this.truck = truck;
            this.macH = macH;
            this.macL = macL;
            this.state = truck ? 0x00 : 0x02; // STOP, HIDDEN
            this.voltage = (truck ? 2400 : 1250) - index * 7;
            this.temperature = 20 + index;
            this.rfPower = 40 + index * 5;
        }

        String name() {
            return String.format("%s %08x-%08x (adr %04x)", truck ? "truck" : "target", macH, macL, address);
        }

        boolean takes(int frameAddress) {
            return frameAddress == 0xFFFF || frameAddress == address
                    || frameAddress == ((line & 0xFF) << 8 | (address & 0xFF));
        }

        boolean hasMac(byte[] payload) {
            return payload.length >= 8 && le32(payload, 0) == macH && le32(payload, 4) == macL;
        }

        int currentState() {
            if (!truck && state == 0x10 && System.currentTimeMillis() >= disabledUntil) {
                state = 0x02; // the disable period is over: HIDDEN again
            }
            return state;
        }
    }

    private final List<Device> devices = new ArrayList<>();
    private final InputStream in;
    private final OutputStream out;
    private Mode mode = Mode.IDLE;

    XBeeStandIn(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        XBeeStandIn standIn = new XBeeStandIn(System.in, System.out);
        String[] specs = args.length > 0 ? args : new String[]{
            "target:0000001e00000001", "target:0000001e00000002",
            "truck:0000002000000003", "truck:0000002000000004"};
        for (String spec : specs) {
            String[] parts = spec.split(":");
            long mac = Long.parseUnsignedLong(parts[1], 16);
            standIn.devices.add(new Device(parts[0].equalsIgnoreCase("truck"),
                    (int) (mac >>> 32), (int) mac, standIn.devices.size()));
        }
        for (Device d : standIn.devices) {
            log(d.name() + " ready");
        }
        standIn.run();
    }

    static void log(String line) {
        System.err.println("XBEE: " + line);
    }

    void run() throws IOException {
        String tail = "";
        StringBuilder command = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0) {
            if (mode == Mode.API && b == 0x7E) {
                readApiFrame();
                tail = "";
                continue;
            }
            // Bytes outside "+++" and command mode are dropped here; a real XBee in transparent
            // mode sends such serial data over the air.
            tail = (tail + (char) b);
            tail = tail.substring(Math.max(0, tail.length() - 3));
            // Three plus signs enter command mode at once, anywhere in the stream; a real XBee
            // needs a guard time of silence before and after them.
            if (tail.equals("+++")) {
                mode = Mode.COMMAND;
                command.setLength(0);
                log("+++ command mode");
                reply("OK\r".getBytes());
            } else if (mode == Mode.COMMAND) {
                if (b == '\r') {
                    String at = command.toString().trim();
                    command.setLength(0);
                    log("AT command " + at);
                    // Every command gets OK and none is applied or read back; a real XBee answers
                    // ERROR to an invalid command and returns the value for a query.
                    reply("OK\r".getBytes());
                    if (at.equalsIgnoreCase("ATCN")) {
                        mode = Mode.API;
                        log("API mode");
                    }
                } else {
                    command.append((char) b);
                }
            }
        }
    }

    private int next() throws IOException {
        int b = in.read();
        if (b == 0x7D) {
            b = in.read() ^ 0x20;
        }
        if (b < 0) {
            throw new IOException("line closed inside a frame");
        }
        return b & 0xFF;
    }

    private void readApiFrame() throws IOException {
        int length = next() << 8 | next();
        byte[] frame = new byte[length];
        int sum = 0;
        for (int i = 0; i < length; i++) {
            frame[i] = (byte) next();
            sum += frame[i] & 0xFF;
        }
        sum += next();
        if ((sum & 0xFF) != 0xFF) {
            log("frame with a bad checksum dropped");
            return;
        }
        // AT command FR: the module resets, leaves API mode and says so in a modem status frame
        if (length == 4 && frame[0] == 0x08 && frame[2] == 'F' && frame[3] == 'R') {
            // A real XBee answers an FR frame with an AT Command Response (0x88) before it resets;
            // here only the modem status is sent.
            mode = Mode.IDLE;
            log("FR reset");
            reply(new byte[]{0x7E, 0x00, 0x02, (byte) 0x8A, 0x01, 0x74});
            return;
        }
        // TX16: api id, frame id, destination (2), options, then the device frame
        if (length < 5 || frame[0] != 0x01) {
            // Other AT command frames get no AT Command Response here, whereas a real XBee answers
            // each 0x08 frame.
            log(String.format("API frame 0x%02x ignored", frame[0]));
            return;
        }
        // The frame id and destination are ignored: no TX Status follows, which a real XBee sends
        // for a nonzero frame id, and every device sees the frame, not only the addressed radio.
        byte[] data = new byte[length - 5];
        System.arraycopy(frame, 5, data, 0, data.length);
        handleDeviceFrame(data);
    }

    private void handleDeviceFrame(byte[] data) throws IOException {
        // STRT, address low and high, command, payload, checksum, STOP
        int bodyLength = data.length - STRT.length - STOP.length - 1;
        if (bodyLength < 3 || !startsWith(data, STRT, 0) || !startsWith(data, STOP, data.length - STOP.length)) {
            log("device frame without STRT ... STOP ignored");
            return;
        }
        int sum = 0;
        for (int i = STRT.length; i <= STRT.length + bodyLength; i++) {
            sum += data[i];
        }
        if ((sum & 0xFF) != 0) {
            log("device frame with a bad checksum ignored");
            return;
        }
        int address = (data[4] & 0xFF) | (data[5] & 0xFF) << 8;
        int command = data[6] & 0xFF;
        byte[] payload = new byte[bodyLength - 3];
        System.arraycopy(data, 7, payload, 0, payload.length);

        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        for (Device d : devices) {
            byte[] answer = handle(d, address, command, payload);
            if (answer != null) {
                answers.write(rx16(d, answer));
            }
        }
        if (answers.size() > 0) {
            reply(answers.toByteArray());
        }
    }

    /** What one device does with a request; returns its answer (address, command, payload) or null. */
    private byte[] handle(Device d, int address, int command, byte[] payload) {
        if ((command == 8 && !d.truck) || (command == 6 && d.truck)) {
            if (!d.hasMac(payload) || payload.length < (d.truck ? 10 : 15)) {
                return null;
            }
            d.address = address;
            d.line = payload[8] & 0xFF;
            d.channel = payload[9] & 0xFF;
            if (!d.truck) {
                d.fireMode = payload[10] & 0x0F;
                d.flags = payload[10] & 0xE0;
                d.timeToShow = le16(payload, 11);
                d.timeUntilHide = le16(payload, 13);
            }
            log(d.name() + String.format(": config, line %d, channel %d", d.line, d.channel)
                    + (d.truck ? "" : String.format(", fire mode %d, flags %02x, time to show %d", d.fireMode, d.flags, d.timeToShow)));
            return answer(d, 0x18, mac(d));
        }
        if (!d.takes(address)) {
            return null;
        }
        switch (command) {
            case 5:
                log(d.name() + ": search, answers");
                return answer(d, d.truck ? 0x20 : 0x1E, mac(d));
            case 1:
                log(d.name() + String.format(": get config, state %02x", d.currentState()));
                return answer(d, d.truck ? 0x1C : 0x1A, config(d));
            default:
        }
        if (d.truck && (command == 0x00 || command == 0x88 || command == 0x89)) {
            d.state = command;
            log(d.name() + ": move " + (command == 0x88 ? "RIGHT" : command == 0x89 ? "LEFT" : "STOP"));
        } else if (!d.truck && command == 3 && payload.length >= 3) {
            d.state = 0x07; // SHOWN
            d.shownCount++;
            log(d.name() + String.format(": show, mode %02x, delay %d", payload[0] & 0xFF, le16(payload, 1)));
        } else if (!d.truck && command == 2) {
            d.state = 0x02; // HIDDEN
            log(d.name() + ": hide");
        } else if (!d.truck && command == 4 && payload.length >= 2) {
            d.state = 0x10; // DISABLED
            d.disabledUntil = System.currentTimeMillis() + le16(payload, 0) * 1000L;
            log(d.name() + ": disable for " + le16(payload, 0) + " s");
        }
        return null;
    }

    private static byte[] config(Device d) {
        int workTime = (int) ((System.currentTimeMillis() - START_TIME) / 1000);
        int state = d.currentState();
        int untilOff = state == 0x10 ? (int) ((d.disabledUntil - System.currentTimeMillis() + 999) / 1000) : 0;
        byte[] c = new byte[15];
        c[0] = (byte) (d.truck ? state : d.flags | state);
        putLe16(c, 1, d.voltage);
        c[3] = (byte) d.temperature;
        c[4] = (byte) d.rfPower;
        putLe16(c, 5, workTime);
        putLe16(c, 7, untilOff);
        // a target sends time to show, shown count, hits; a truck the counts first
        putLe16(c, 9, d.truck ? d.shownCount : d.timeToShow);
        putLe16(c, 11, d.truck ? d.timeToShow : d.shownCount);
        putLe16(c, 13, d.hitsCount);
        return c;
    }

    private static byte[] mac(Device d) {
        byte[] m = new byte[8];
        putLe16(m, 0, d.macH);
        putLe16(m, 2, d.macH >>> 16);
        putLe16(m, 4, d.macL);
        putLe16(m, 6, d.macL >>> 16);
        return m;
    }

    private static byte[] answer(Device d, int command, byte[] payload) {
        byte[] a = new byte[3 + payload.length];
        a[0] = (byte) d.address;
        a[1] = (byte) (d.address >> 8);
        a[2] = (byte) command;
        System.arraycopy(payload, 0, a, 3, payload.length);
        return a;
    }

    /** RX16 frame from the device: api 0x81, source address, RSSI, options, STRT body checksum STOP. */
    private static byte[] rx16(Device d, byte[] body) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x81);
        f.write(d.address >> 8);
        f.write(d.address);
        f.write(d.rfPower);
        f.write(0);
        f.writeBytes(STRT);
        int sum = 0;
        for (byte b : body) {
            f.write(b);
            sum += b;
        }
        f.write(-sum);
        f.writeBytes(STOP);
        byte[] frame = f.toByteArray();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7E);
        int checksum = 0;
        escape(out, frame.length >> 8);
        escape(out, frame.length);
        for (byte b : frame) {
            escape(out, b);
            checksum += b & 0xFF;
        }
        escape(out, 0xFF - (checksum & 0xFF));
        return out.toByteArray();
    }

    private static void escape(ByteArrayOutputStream out, int b) {
        b &= 0xFF;
        if (b == 0x7E || b == 0x7D || b == 0x11 || b == 0x13) {
            out.write(0x7D);
            b ^= 0x20;
        }
        out.write(b);
    }

    private void reply(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    private static boolean startsWith(byte[] data, byte[] marker, int from) {
        for (int i = 0; i < marker.length; i++) {
            if (data[from + i] != marker[i]) {
                return false;
            }
        }
        return true;
    }

    private static int le16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    private static int le32(byte[] b, int i) {
        return le16(b, i) | le16(b, i + 2) << 16;
    }

    private static void putLe16(byte[] b, int i, int value) {
        b[i] = (byte) value;
        b[i + 1] = (byte) (value >> 8);
    }
}
