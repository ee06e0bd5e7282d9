/*
 * Controller for the device settings window. initialize fills the combo boxes with defaults, then
 * setDevice copies a Device into the form. The save button writes the form back into that same
 * Device object and sends a high-priority config request through SerialService. Target-only
 * controls are hidden for trucks and applied only when the device is a Target. Closing sends a
 * low-priority config query for the device's current address before the window closes.
 */
package polygon;

import bo.Device;
import bo.FireMode;
import bo.LLRequestBuilder;
import bo.Target;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class FXMLDeviceSettingsController implements Initializable {
    /**
     * Set by setDevice and dereferenced by both button handlers, so it must be set before the
     * window is shown.
     */
    private Device device;
    
    @FXML
    private TextField textAddress;
    @FXML
    private ComboBox comboLineNumber;
    @FXML
    private ComboBox comboChannelNumber;
    @FXML
    private ComboBox comboTargetType;
    @FXML
    private ComboBox comboImitation;
    @FXML
    private ComboBox comboShowMode;
    @FXML
    private ComboBox comboInternalSensor;
    @FXML
    private ComboBox comboTruckControl;
    @FXML
    private TextField textTimeToShow;
    @FXML
    private Button saveButton;
    @FXML
    private Button closeButton;

    
    @FXML
    private void closeButtonHandler(ActionEvent event) {
        // After a save this uses the address just written into the device, so the query goes to
        // the new address.
        SerialService.getInstance().sendMessage(LLRequestBuilder.getConfigForTargetAndTruck(device.getAddress()), SerialService.MessagePrio.LO);
        Stage stage = (Stage) closeButton.getScene().getWindow();
        stage.close();
    }
    
    @FXML
    private void saveButtonHandler(ActionEvent event) {
        // Both text fields must hold decimal integers; otherwise nothing is changed or sent and the
        // retry message is shown.
        int address, timeToShow;
        try {
            address = Integer.valueOf(textAddress.getText());
            timeToShow = Integer.valueOf(textTimeToShow.getText());
        } catch (NumberFormatException e) {
            Dialogs.showInfoMessage("Помилка. Повторіть операцію");
            return;
        }
        // The argument order is address, channel, line. byteValue keeps only the low 8 bits, so a
        // value of 200 becomes -56.
        device.setAdr(address, ((Integer)comboChannelNumber.getValue()).byteValue(), ((Integer)comboLineNumber.getValue()).byteValue());
        // Only 0 is reported as sent; on any other result the in-memory device still keeps the new
        // values, and only the message changes.
        int state = 0;
        if (device instanceof Target) {
            Target target = (Target) device;
            target.timeToShow = timeToShow;
            target.fireMode = (FireMode) comboImitation.getValue();
            // The combo items are the string literals used in this class, and equal literals are
            // the same interned object, so == matches the selected item.
            target.isInternalSensorEnabled = comboInternalSensor.getValue() == "Ввімкнений" ? true : false;
            target.isTruckControlEnabled = comboTruckControl.getValue() == "Так" ? true : false;
            target.isShowUntilHit = comboShowMode.getValue() == "До першого враження" ? true : false;
            state = SerialService.getInstance().sendMessage(
                LLRequestBuilder.setConfigForTarget(
                    target.getAddress(),
                    target.macH,
                    target.macL,
                    target.getLine(),
                    target.getChannel(),
                    target.fireMode.getValue(true),
                    target.isInternalSensorEnabled,
                    target.isTruckControlEnabled,
                    target.isShowUntilHit,
                    target.timeToShow,
                    0
                ),
                SerialService.MessagePrio.HI
            );
        }else{
            // A truck is sent only its address, MAC pair, line and channel.
            state = SerialService.getInstance().sendMessage(LLRequestBuilder.setConfigForTruck(device.getAddress(), device.macH, device.macL, device.getLine(), device.getChannel()), SerialService.MessagePrio.HI);
        }
        Dialogs.showInfoMessage(state == 0 ? "Налаштування відправлені" : "Помилка. Повторіть операцію");
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        ObservableList<Integer> channels = FXCollections.observableArrayList();
        // The upper bound is exclusive, e.g. min 1 and max 8 give channels 1 to 7; if max is not
        // above min the list is empty and get(0) throws IndexOutOfBoundsException.
        for(int i=Settings.getInstance().getChannelMinNumber(); i<Settings.getInstance().getChannelMaxNumber(); i++){
            channels.add(i);
        }
        this.comboChannelNumber.setItems(channels);
        this.comboChannelNumber.setValue(channels.get(0));
        
        ObservableList<Integer> lines = FXCollections.observableArrayList();
        // Same exclusive range for lines, taken from getChannelMinLine and getChannelMaxLine.
        for(int i=Settings.getInstance().getChannelMinLine(); i<Settings.getInstance().getChannelMaxLine(); i++){
            lines.add(i);
        }
        this.comboLineNumber.setItems(lines);
        this.comboLineNumber.setValue(lines.get(0));
        
        ObservableList<FireMode> imitations = FXCollections.observableArrayList(FireMode.getAllModes());
        this.comboImitation.setItems(imitations);
        // A numeric default matters even for trucks, because saveButtonHandler parses this field
        // for every device.
        this.textTimeToShow.setText("0");
        
        ObservableList<String> truckControls = FXCollections.observableArrayList("Так", "Ні");
        this.comboTruckControl.setItems(truckControls);
        
        ObservableList<String> showModes = FXCollections.observableArrayList("До першого враження", "Підрахунок вражень");
        this.comboShowMode.setItems(showModes);
        
        ObservableList<String> internalSensors = FXCollections.observableArrayList("Ввімкнений", "Вимкнений");
        this.comboInternalSensor.setItems(internalSensors);
        this.comboShowMode.setValue("До першого враження");
        this.comboInternalSensor.setValue("Ввімкнений");
        this.comboTruckControl.setValue("Так");
        
        ObservableList<String> targetTypes = FXCollections.observableArrayList("Легка", "Важка");
        this.comboTargetType.setItems(targetTypes);
        this.comboTargetType.setValue("Важка");
        // Not editable, so only the two listed types can be chosen.
        this.comboTargetType.setEditable(false);
    }    

    public void setDevice(Device device){
        this.device = device;
        
        // An unconfigured device keeps the first channel and line and an empty address field,
        // which save rejects as a non-number. The (int) casts box the values as Integer to match
        // the list items.
        if (device.isConfigured()) { 
            this.comboChannelNumber.setValue((int)device.getChannel());
            this.comboLineNumber.setValue((int)device.getLine());
            this.textAddress.setText("" + device.getAddress());
            // This is a default for configured devices. For targets it is overwritten just below
            // with target.fireMode, which is OFF too until a fire mode has been saved.
            this.comboImitation.setValue(FireMode.OFF);
        }
        
        boolean isTarget = device instanceof Target;
        if (isTarget) {
            Target target = (Target) device;
            // A target with no fire mode is shown as OFF.
            this.comboImitation.setValue(target.fireMode != null ? target.fireMode : FireMode.OFF);
            this.textTimeToShow.setText("" + target.timeToShow);
            this.comboShowMode.setValue(target.isShowUntilHit ? "До першого враження" : "Підрахунок вражень");
            this.comboInternalSensor.setValue(target.isInternalSensorEnabled ? "Ввімкнений" : "Вимкнений");
            this.comboTruckControl.setValue(target.isTruckControlEnabled ? "Так" : "Ні");
        }
        // Hidden controls keep their values; for a truck, save still parses textTimeToShow and
        // ignores the rest.
        this.comboImitation.setVisible(isTarget);
        this.comboShowMode.setVisible(isTarget);
        this.comboInternalSensor.setVisible(isTarget);
        this.comboTruckControl.setVisible(isTarget);
        this.textTimeToShow.setVisible(isTarget);
    }
    
}
