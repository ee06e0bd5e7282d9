/*
 * Backs a dialog that edits a device's address, channel and line, plus time-to-show and state when
 * the device is a Target. setDevice only fills the fields, so the device field must be assigned
 * separately before save is pressed. Save writes the parsed values back into that object and shows
 * a message.
 */
package polygon;

import bo.Device;
import bo.Target;
import bo.TargetState;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class _FXMLAdrSettingsController implements Initializable {
    
    public Device device;
    
    
    @FXML
    private TextField addressTextField, 
                      channelTextField,
                      lineTextField,
                      stateTextField,
                      timeToShowTextField;        
    @FXML 
    private Button closeButton,
                   saveButton;
    
    
    @FXML
    private void closeButtonHandler(ActionEvent event) {
        Stage stage = (Stage) closeButton.getScene().getWindow();
        stage.close();

    }
    
    @FXML 
    private void saveButtonHandler(ActionEvent event) {
        // Integer.valueOf throws NumberFormatException on empty or non-numeric text; channel and
        // line keep only the low byte of the number entered.
        device.setAdr(
            Integer.valueOf(addressTextField.getText()),
            Integer.valueOf(channelTextField.getText()).byteValue(),
            Integer.valueOf(lineTextField.getText()).byteValue()
        );
        int state = 0;
        if (device instanceof Target) {
            Target target = (Target)device;
            target.timeToShow = Integer.valueOf(timeToShowTextField.getText());
            // The state field is read back as a number and mapped through TargetState.getState.
            target.state = TargetState.getState(Integer.valueOf(stateTextField.getText()).byteValue());
        }
        
        Dialogs.showInfoMessage((state == 0 ? "Налаштування відправлені":"Помилка. Повторіть операцію"));
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {        
    }
    
    /**
     * The Target-only fields are filled only for Target instances; for other devices they keep
     * whatever text they already had.
     */
    public void setDevice(Device device) {
        addressTextField.setText(""+device.getAddress());
        channelTextField.setText(""+device.getChannel());
        lineTextField.setText(""+device.getLine());
        if(device instanceof Target){
            Target target = (Target)device;
            timeToShowTextField.setText(""+target.timeToShow);
            stateTextField.setText(""+target.state.toString());
        }
    }
    
}
