/*
 * Main window controller. A button toggles the serial connection, and initialize wires the
 * services so serial frames reach DeviceService and DeviceService events reach this controller.
 * The controller only prints those events to standard output. The search, set-address and
 * get-config handlers do nothing.
 */
package polygon;

import bo.Target;
import bo.Truck;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

public class FXMLDocumentController implements Initializable, DeviceServiceListener {
    
    @FXML
    private Label label;
    
    @FXML
    private void handleButtonAction(ActionEvent event) {
        // The same button connects or disconnects depending on the current isConnect state.
        if (SerialService.getInstance().isConnect()) {
            System.out.println("WILL DISCONNECT");
            SerialService.getInstance().disconnect();
        }else{
            System.out.println("WILL CONNECT");
            SerialService.getInstance().connect();
        }
        
    }
    
    @FXML
    private void handleSearchAction(ActionEvent event) {
    }
    
    @FXML
    private void handleSetAdrAction(ActionEvent event) {
        
    }
    
    @FXML
    private void handleGetConfigAction(ActionEvent event) {
    }
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Registers this controller for device events, then DeviceService for serial frames, so
        // from then on each received frame can produce a printout here.
        DeviceService.getInstance().addListener(this);
        SerialService.getInstance().addListener(DeviceService.getInstance());
        
    }    

    @Override
    public void deviceServiceDidAddTarget(Target newTarget) {
        System.out.println("ADD TARGET");
    }

    @Override
    public void deviceServiceDidAddTruck(Truck newTruck) {
        System.out.println("ADD TRUCK");
    }

    @Override
    public void deviceServiceDidUpdateTarget(Target updatedTarget) {
        // Voltage is printed with two decimals, e.g. 12.345 becomes "12.35V"; rfPower is printed
        // without a unit.
        System.out.println("UPD TARGET adr: " + updatedTarget.getAddress() + ", accPower: " + String.format("%.2fV", updatedTarget.getAccVoltage()) + ", rfPower: " + updatedTarget.getRfPower());
    }

    @Override
    public void deviceServiceDidUpdateTruck(Truck updatedTruck) {
        System.out.println("UPD TRUCK  adr: " + updatedTruck.getAddress() + ", accPower: " + String.format("%.2fV", updatedTruck.getAccVoltage()) + ", rfPower: " + updatedTruck.getRfPower());
    }

    @Override
    public void deviceServiceDidRemoveTarget(Target removedTarget) {
        System.out.println("DEL TARGET");
    }

    @Override
    public void deviceServiceDidRemoveTruck(Truck removedTruck) {
        System.out.println("DEL TRUCK");
    }
    
}
