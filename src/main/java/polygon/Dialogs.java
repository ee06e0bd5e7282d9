/*
 * Static helpers that open modal JavaFX windows with Ukrainian texts: an information alert, a
 * yes/no confirmation that returns the choice, and two settings windows loaded from FXML. Each
 * blocks in showAndWait until it is closed, which JavaFX allows only on the application thread.
 * The settings windows are owned by Polygon.stage and find their FXML next to the class of
 * Polygon.rootController.
 */
package polygon;

import bo.Device;

import java.io.IOException;
import java.util.Optional;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class Dialogs {
   
    static public void showInfoMessage(String message){
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Повідомлення");
        alert.setHeaderText(null);
        alert.setContentText(message);
        // A single cancel-type button, so Enter, Escape and closing the window all just dismiss
        // the alert.
        ButtonType ok = new ButtonType("Закрити", ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(ok);
        alert.showAndWait();
    }
    
    static public boolean showConfirmMessage(String message, boolean preSelectYes){
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Підтвердіть");
        alert.setHeaderText(null);
        alert.setContentText(message);
        ButtonType no = new ButtonType("Ні", ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType ok = new ButtonType("Так", ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(ok, no);
        DialogPane pane = alert.getDialogPane();
        // Only one button is the default, the one Enter activates: "Так" when preSelectYes is
        // true, otherwise "Ні".
        alert.getButtonTypes().forEach((t) -> {
            ((Button)pane.lookupButton(t)).setDefaultButton(t == (preSelectYes ? ok : no));
        });
        Optional<ButtonType> result = alert.showAndWait();
        // An empty result, for example when the dialog closes without a button choice, counts as
        // no.
        if (!result.isPresent()) {
            return false;
        }
        return (result.get() == ok);
    }
    
    static public void showMainSettingsScreen(){
        // getResource resolves the name relative to the package of the root controller's class, so
        // the FXML must sit beside it.
        FXMLLoader loader = new FXMLLoader(Polygon.rootController.getClass().getResource("FXMLMainSettings.fxml"));
        try {  
            Parent root = loader.load();
            FXMLMainSettingsController controller = loader.getController();
            Stage stage = new Stage();
            stage.setTitle("Налаштування");
            stage.setScene(new Scene(root, 400, 400));
            stage.initOwner(Polygon.stage);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();
        } catch (Exception e) {
            System.out.print(e);
        }
    }
    
    static public void showAdrSettingsScreen(Device device){
        FXMLLoader loader = new FXMLLoader(Polygon.rootController.getClass().getResource("FXMLDeviceSettings.fxml"));
        try {  
            Parent root = loader.load();
            FXMLDeviceSettingsController controller = loader.getController();
            // Must follow load, because setDevice fills the fields that load injects into the
            // controller.
            controller.setDevice(device);
            Stage stage = new Stage();
            stage.setTitle("Налаштування");
            stage.setScene(new Scene(root, 400, 600));
            stage.initOwner(Polygon.stage);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();
        } catch (IOException ex) {
            System.out.print(ex);
        }
    }
    
}
