/*
 * JavaFX entry point. start loads FXMLMain.fxml, whose controller wires the UI and listeners while
 * loading, shows the window and publishes the controller and stage in static fields. It then opens
 * the serial connection and subscribes RefreshService to it. stop closes an open connection and
 * writes the collected log to a file.
 */
package polygon;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Polygon extends Application {
    /**
     * Both fields stay null until start has shown the window.
     */
    public static FXMLMainController rootController;
    public static Stage stage;
    
    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLMain.fxml"));
        Parent root = loader.load();
        
        Scene scene = new Scene(root);
        
        stage.setScene(scene);
        stage.show();
        
        
        rootController = loader.getController();
        Polygon.stage = stage;
        
        
        // Connecting after loader.load means the controller and DeviceService are already
        // registered as SerialService listeners.
        SerialService.getInstance().connect();
        SerialService.getInstance().addListener(RefreshService.getInstance());
        
        // "test" as an argument feeds simulated device traffic into DeviceService.
        if (getParameters().getRaw().contains("test")) {
            Thread testFeed = new Thread(new TestSerialService());
            // As a daemon thread, the test feed does not keep the JVM running after the window
            // closes.
            testFeed.setDaemon(true);
            testFeed.start();
        }
    }
    
    @Override
    public void stop() throws Exception {
        super.stop();
        // Disconnect runs before save, and only while connected, as handleConnectAction checks.
        if (SerialService.getInstance().isConnect()) {
            SerialService.getInstance().disconnect();
        }
        LogService.save();
    }  
    
    public static void main(String[] args) {
        launch(args);
    }
    
}
