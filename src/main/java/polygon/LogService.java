/*
 * Collects timestamped log lines in one shared instance and echoes each to stdout. Once setOutput
 * has received a text area, lines are appended there too, and save writes every collected line to
 * a new file in the working directory. Each public write variant only adds a fixed tag, such as
 * COM_SEND: or DEV_ADD:, before passing the message to _write, which defers all work to the JavaFX
 * application thread.
 */
package polygon;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

public class LogService {
    
       
    private static final LogService INSTANCE = new LogService();
    
    private static final String LOG_PREFIX = "LOG_";
    
    /**
     * Added to only inside the runLater task in _write and read by save; nothing in this class
     * clears it, so it keeps every line for the life of the process.
     */
    private final ArrayList<String> logStrings = new ArrayList<>();
    private TextArea textAreaLog;
    
    LogService() {    
    }
    
    public static void setOutput(TextArea textAreaLog) {
        INSTANCE.textAreaLog = textAreaLog;
    } 
    
    //Main write method 
    public static void write(String message){
        INSTANCE._write(message);
    }
    
    //Write COMPort request data
    public static void writeComRequest(String message){
        INSTANCE._write("COM_SEND: " + message);
    }
    
    //Write COMPort answer data
    public static void writeComAnswer(String message){
        INSTANCE._write("COM_RESV: " + message);
    }    

    //Write COMPort state data
    public static void writeComState(String message){
        INSTANCE._write("COM_STAT: " + message);
    }   
    
    //Write update data Device from DeviceService
    public static void writeDeviceUpdate(String message){
        INSTANCE._write("DEV_UPD: " + message);
    }    
    
    //Write add data Device from DeviceService
    public static void writeDeviceAdd(String message){
        INSTANCE._write("DEV_ADD: " + message);
    }    
    
    //Write delte data Device from DeviceService
    public static void writeDeviceDel(String message){
        INSTANCE._write("DEV_DEL: " + message);
    }     
    
    
    //Write messages to file
    public static void save(){
        
        // No file is created when nothing has been logged.
        if (INSTANCE.logStrings.isEmpty())return;
            
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy.MM.dd-HH_mm_ss");
        
        LocalDateTime now = LocalDateTime.now();
        
        // The name is LOG_ followed by the yyyy.MM.dd-HH_mm_ss timestamp and .txt, resolved
        // against the working directory; the pattern uses no colons.
        File file = new File(LOG_PREFIX + dtf.format(now) + ".txt");
        try {
            // Files.write creates the file or truncates an existing one and writes each line in
            // UTF-8 followed by the line separator.
            Files.write(file.toPath(),INSTANCE.logStrings);
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }
    
    
    //implementation
    private void _write(String message) {
        // The timestamp is taken when the task runs on the FX thread, not when write was called.
        // runLater runs tasks in the order they were posted, so lines keep their call order.
        Platform.runLater(() -> {
            // A line reads, for example, "14:03:07.250 COM_SEND: " followed by the message.
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm:ss.SSS"); 
            LocalDateTime now = LocalDateTime.now();
            
            String fullStr = dtf.format(now) + " " + message;
            
            
            logStrings.add(fullStr);
            
            
            System.out.println(fullStr);
            
          

            if (textAreaLog != null) {
                textAreaLog.appendText(fullStr + "\n");
            }
             
                
        });
    }
}
