/*
 * Backs the serial settings dialog. initialize copies the COM port name, the read and write
 * timeouts and the channel number from the Settings singleton into text fields. The save handler
 * parses the fields back, stores them in Settings, calls Settings.save and shows the result in an
 * info dialog. Close shuts the dialog's own window without saving.
 */
package polygon;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class FXMLMainSettingsController implements Initializable {
    
    @FXML
    private TextField comPortTextField;
    @FXML
    private TextField channelTextField;
    @FXML
    private TextField readTimeoutTextField;
    @FXML
    private TextField writeTimeoutTextField;
    @FXML
    private Button closeButton;
    @FXML
    private Button saveButton;
    
    
    public FXMLMainSettingsController() {
    
    }
    
    
    @FXML
    private void closeButtonHandler(ActionEvent event) {
        // The Stage is found through the button's scene, so this closes whichever window the
        // dialog was shown in.
        Stage stage = (Stage) closeButton.getScene().getWindow();
        stage.close();   
    }
    
    @FXML
    private void saveButtonHandler(ActionEvent event) {
        // Non-numeric text in a number field changes and saves nothing; the retry message is
        // shown instead.
        int readTimeout, writeTimeout, channel;
        try {
            // All three numbers are parsed before any setter runs. Blank text or a value outside
            // the int range throws NumberFormatException, and then Settings is left untouched.
            readTimeout = Integer.valueOf(readTimeoutTextField.getText());
            writeTimeout = Integer.valueOf(writeTimeoutTextField.getText());
            channel = Integer.valueOf(channelTextField.getText());
        } catch (NumberFormatException e) {
            Dialogs.showInfoMessage("Помилка. Повторіть операцію");
            return;
        }
        Settings.getInstance().setComPortName(comPortTextField.getText());
        Settings.getInstance().setComPortReadTimeout(readTimeout);
        Settings.getInstance().setComPortWriteTimeout(writeTimeout);
        // Narrowing to byte keeps only the low 8 bits: 5 stays 5, but 300 is stored as 44.
        Settings.getInstance().setChannelNumber((byte) channel);
        
        // The failure text for a false save result is the same message shown for unparseable
        // input.
        Dialogs.showInfoMessage(Settings.getInstance().save() ? "Налаштування збережені" : "Помилка. Повторіть операцію");
    }
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        comPortTextField.setText(Settings.getInstance().getComPortName());
        readTimeoutTextField.setText("" + Settings.getInstance().getComPortReadTimeout());
        writeTimeoutTextField.setText("" + Settings.getInstance().getComPortWriteTimeout());
        channelTextField.setText("" + Settings.getInstance().getChannelNumber());
    }    
    
}
