/*
 * Keeps the in-memory lists of trucks and targets and fills them from two sources: frames from the
 * serial service and JSON files in the store directory. serialServiceDidReceiveData posts each
 * frame to the JavaFX application thread. There _serialServiceDidReceiveData reads the device
 * address and dispatches on the command byte to the add, update or address-confirmation handlers.
 * Adds skip a device whose macH/macL pair is already known, write one JSON file per device and
 * notify listeners; confirmations rewrite that file, while config updates change only memory.
 * loadFromDB clears both lists and replays every stored file through the same add path, so each
 * loaded file is written back by dbAdd.
 */
package polygon;

import bo.Device;
import bo.Target;
import bo.Truck;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javafx.application.Platform;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DeviceService implements SerialServiceListener {
    /**
     * Public and mutable; listeners receive the same Truck and Target objects held here, so
     * changes they make are seen by this service.
     */
    public ArrayList<Truck> trucks = new ArrayList<>();
    public ArrayList<Target> targets = new ArrayList<>();
    
    /**
     * Eager singleton; the private constructor keeps getInstance the only way to reach the shared
     * lists.
     */
    private static final DeviceService INSTANCE = new DeviceService();
    /**
     * addListener does not check for null or duplicates, so each notification loop skips null
     * entries itself.
     */
    private final ArrayList<DeviceServiceListener> listeners = new ArrayList<>();
    private static final String STORE_DIR = "store";

    public static DeviceService getInstance() {
        return DeviceService.INSTANCE;
    }
    
    public void addListener(DeviceServiceListener listener){
        this.listeners.add(listener);
    }
    
    /**
     * ArrayList.remove(Object) drops only the first equal entry and returns false when the
     * listener was not registered.
     */
    public boolean removeListener(DeviceServiceListener listener){
        return this.listeners.remove(listener);
    }
    
    public void removeAllListeners(){
        this.listeners.clear();
    }
    
    /**
     * Runs on the caller's thread, unlike serial frames, so callbacks from loading arrive wherever
     * this is called.
     */
    public void loadFromDB(){
        DeviceService.INSTANCE.dbLoadAll();
    }
    
    
    //MARK init
    private DeviceService() {
    }
    
    //MARK work
    private void _serialServiceDidReceiveData(byte[] data) {
        // A frame needs the two address bytes and the command byte; shorter frames are ignored.
        if (data.length < 3) return;
        // Little-endian 16-bit address; & 0xFF stops sign extension. Example: data[0]=0x2C,
        // data[1]=0x01 gives 0x012C = 300, and a byte 0x80 counts as 128 rather than -128.
        int address = ((data[1] & 0xFF) << 8) + ((data[0] & 0xFF));
        try {
            // Command bytes not listed here fall through with no effect.
            switch (data[2]){
                case 0x18://address confirmed by device
                    updateAddress(address);
                    break;
                case 0x1A://target config update
                    updateTarget(address, data);
                    break;
                case 0x1C://truck config update
                    updateTruck(address, data);
                    break;
                case 0x1E: //new target
                    addTarget(new Target(data)); 
                    break;
                case 0x20: //new truck
                    addTruck(new Truck(data)); 
                    break;
            }
        } catch (Device.RecognizeException ex) {
            Logger.getLogger(DeviceService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private void addTarget(Target newT){
        // Identity is the macH/macL pair compared with ==, so a repeated announcement leaves the
        // existing object, its file and the listeners untouched.
        if (this.targets.stream().anyMatch(t -> t.macL == newT.macL && t.macH == newT.macH)) {
            return;
        }
        LogService.writeDeviceAdd("NEW TARGET");
        this.targets.add(newT);
        this.dbAdd(newT);
        this.listeners.stream().filter(l -> l != null).forEachOrdered(l -> {
            l.deviceServiceDidAddTarget(newT);
        });
    }
    private void addTruck(Truck newT){
        if (this.trucks.stream().anyMatch(t -> t.macL == newT.macL && t.macH == newT.macH)) {
            return;
        }
        LogService.writeDeviceAdd("NEW TRUCK");
        // Unlike addTarget, the file is written before the list is changed; listeners still see
        // the truck already in the list either way.
        this.dbAdd(newT);
        this.trucks.add(newT);
        this.listeners.stream().filter(l -> l != null).forEachOrdered(l -> {
            l.deviceServiceDidAddTruck(newT);
        });
    }
    
    private void updateTarget(int address, byte[] data){
        Target target = null;
        // The loop does not stop at a match, so if two targets share an address the last one in
        // the list is updated.
        for (Target t: this.targets) {
            if (t.getAddress() == address) {
                target = t;
            }
        }
        if (target == null) {
            return;
        }
        // A config update changes only in-memory state. The store file is rewritten only when a
        // device is added or its address is confirmed. A rejected frame changes nothing.
        if (target.updateConfig(data) != 0) {
            return;
        }
        // The address is zero-padded to three digits and the voltage rounded to two decimals in
        // the default locale, e.g. 7 and 12.345 give "007" and "12.35V".
        LogService.writeDeviceUpdate("TARGET with adr: "+String.format("%03d", target.getAddress()) + ", accPower: " + String.format("%.2fV", target.getAccVoltage()) + ", rfPower: " + target.getRfPower()+"dBm");
        for (DeviceServiceListener l: this.listeners) {
            if (l == null) continue;
            l.deviceServiceDidUpdateTarget(target);
        }
    }
    
    /**
     * Mirrors updateTarget for trucks: last match wins, unknown addresses and rejected frames
     * change nothing and nothing is written to the store.
     */
    private void updateTruck(int address, byte[] data){
        Truck truck = null;
        for (Truck t: this.trucks) {
            if (t.getAddress() == address) {
                truck = t;
            }
        }
        if (truck == null) {
            return;
        }
        if (truck.updateConfig(data) != 0) {
            return;
        }
        LogService.writeDeviceUpdate("TRUCK with adr: " + String.format("%03d", truck.getAddress()) + ", accPower: " + String.format("%.2fV", truck.getAccVoltage()) + ", rfPower: " + truck.getRfPower() + "dBm");
        for (DeviceServiceListener l: this.listeners) {
            if (l == null) continue;
            l.deviceServiceDidUpdateTruck(truck);
        }
    }
    
    /**
     * Trucks are searched first, so if a truck and a target share an address only the truck is
     * confirmed and notified.
     */
    private void updateAddress(int address){
        Truck truck = null;
        for (Truck t: this.trucks) {
            if (t.getAddress() == address) {
                truck = t;
            }
        }
        if (truck != null) {
            LogService.writeDeviceUpdate("TRUCK confirm adr: "+String.format("%03d", truck.getAddress())+", line: "+ truck.getLine() + ", channel: " + truck.getChannel());
            // Overwrites the device's existing file so the confirmed line and channel survive a
            // reload.
            dbUpdate(truck);
            for (DeviceServiceListener l: this.listeners) {
                if (l == null) continue;
                l.deviceServiceDidUpdateTruck(truck);
            }
            return;
        }
        Target target = null;
        for (Target t: this.targets) {
            if (t.getAddress() == address) {
                target = t;
            }
        }
        if (target != null) {
            LogService.writeDeviceUpdate("TARGET with adr: "+String.format("%03d", target.getAddress())+", line: "+ target.getLine() + ", channel: " + target.getChannel());
            dbUpdate(target);
            for (DeviceServiceListener l: this.listeners) {
                if (l == null) continue;
                l.deviceServiceDidUpdateTarget(target);
            }
            
            return;
        }
    }
    
    //MARK DB
    private void dbAdd(Device d){
        try {
            // STORE_DIR is relative, so the store lives under the process's working directory and
            // is created on first add.
            File root = new File(DeviceService.STORE_DIR);
            if (!root.exists()) {
                root = Files.createDirectories(root.toPath()).toFile();
            }
            // One file per MAC pair, e.g. "<macH>-<macL>.json"; dbAdd and dbUpdate write the same
            // name, so an update replaces the earlier content.
            String fileName = d.getStringMacH() + "-" + d.getStringMacL();
            try (FileWriter file = new FileWriter(root.getAbsolutePath() + "/" + fileName + ".json")) {
                JSONObject json = d.saveToJSON();
                json.writeJSONString(file);
            }
        } catch (IOException ex) {
            Logger.getLogger(DeviceService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private void dbUpdate(Device d){
        try {
            // No directory is created here; if the store is missing, FileWriter throws and the
            // error is only logged.
            File root = new File(DeviceService.STORE_DIR);
            String fileName = d.getStringMacH() + "-" + d.getStringMacL();
            try (FileWriter file = new FileWriter(root.getAbsolutePath() + "/" + fileName + ".json")) {
                JSONObject json = d.saveToJSON();
                json.writeJSONString(file);
            }
        } catch (IOException ex) {
            Logger.getLogger(DeviceService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * If the store directory does not exist, Files.list throws an IOException that is logged, and
     * both lists stay empty.
     */
    private void dbLoadAll(){
        this.targets.clear();
        this.trucks.clear();
        try (Stream<Path> paths = Files.list(new File(STORE_DIR).toPath())) {
            paths.forEach(path -> {
                try (FileReader reader = new FileReader(path.toFile())) {
                    System.out.println(path.toString());
                    JSONParser parser = new JSONParser();
                    JSONObject jsonObject = (JSONObject) parser.parse(reader);
                    // Each file is tried first as a Target and then as a Truck; a constructor that
                    // throws RecognizeException is skipped without logging.
                    try {
                        Target target = new Target(jsonObject);
                        // Goes through addTarget, so duplicates are skipped, listeners are
                        // notified and the file is rewritten by dbAdd.
                        DeviceService.getInstance().addTarget(target);
                    } catch(Device.RecognizeException e){}
                    try {
                        Truck truck = new Truck(jsonObject);
                        DeviceService.getInstance().addTruck(truck);
                    } catch(Device.RecognizeException e){}
                    
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(DeviceService.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(DeviceService.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ParseException ex) {
                    Logger.getLogger(DeviceService.class.getName()).log(Level.SEVERE, null, ex);
                }
            });
        } catch (IOException ex) {
            Logger.getLogger(DeviceService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private void dbClear(){
        
    }
    
    
    //Serial listener
    @Override
    public void serialServiceDidReceiveData(byte[] data) {
        // Defers handling to the JavaFX application thread, so list changes and serial-driven
        // listener callbacks run in order with the UI code; the array is used as passed, not
        // copied.
        Platform.runLater(() -> {
            DeviceService.this._serialServiceDidReceiveData(data);
        });
    }

    @Override
    public void serialServiceDidChangeState(SerialWorker.SerialState state) {
        
    }
}
