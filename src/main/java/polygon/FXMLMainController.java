/*
 * Drives the main window: it builds a 20-column by 16-row grid of gray cells that accepts string
 * drags, fills a device table whose button columns send requests through the SerialService
 * singleton, and routes its log area into LogService. In initialize the controller registers
 * itself with DeviceService and SerialService before calling loadFromDB, and every later device
 * callback rebuilds the table from DeviceService's targets and trucks lists, targets first.
 * Unconfigured devices also get a small coloured square in the new-devices pane. Truck squares
 * start a drag carrying the truck's MAC text, and a drop on a grid cell reports that text with the
 * cell's column and row.
 */
package polygon;

import bo.Device;
import bo.FireMode;
import bo.LLRequestBuilder;
import bo.MoveType;
import bo.Target;
import bo.Truck;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.RowConstraints;
import javafx.util.Callback;

/**
 * Implements both listener interfaces so that DeviceService change callbacks refresh the table and
 * SerialService state changes relabel the connect button.
 */
public class FXMLMainController implements Initializable, DeviceServiceListener, SerialServiceListener {
    
    /**
     * Its label doubles as the connection state display: serialServiceDidChangeState overwrites
     * the text, so the FXML label holds only until the first state change.
     */
    @FXML
    private Button connectButton;
    /**
     * Declared without type arguments; its rows are Device objects, both Target and Truck
     * instances, which the cell factories below read back by row index.
     */
    @FXML
    private TableView devicesTableView;
    /**
     * Receives one 30x30 square for each unconfigured device reported through the add callbacks;
     * this class only adds squares and never removes them.
     */
    @FXML
    private Pane newDevicesPane;
    /**
     * Cleared and rebuilt in initialize, so any children or constraints declared for it in the
     * FXML are discarded.
     */
    @FXML
    private GridPane workGrid;
    /**
     * Handed to LogService in initialize, after which every logged line is also appended here.
     */
    @FXML
    private TextArea textAreaLog;
    
    
    public FXMLMainController() {

    }
    
    @FXML
    private void handleTargetSettingsButton(ActionEvent event) {
        

        
    }
    
    /**
     * Drop handler bound from the FXML, with the same logic as the grid handler installed in
     * initialize. A drop counts as completed only when it lands on a node other than the grid
     * itself and carries string content. GridPane returns null for a node without a column or row
     * index, and that is read as 0. A drop on the cell at column 3, row 5 of a truck dragged as
     * "mac-AB-CD" prints "DROPPED at: 3:5:mac-AB-CD".
     */
    @FXML
    private void handleDragDroppedAction(DragEvent event) {
            Dragboard db = event.getDragboard();
            boolean success = false;
            Node node = event.getPickResult().getIntersectedNode();
            if(node != workGrid && db.hasString()) {
                Integer cIndex = GridPane.getColumnIndex(node);
                Integer rIndex = GridPane.getRowIndex(node);
                int x = cIndex == null ? 0 : cIndex;
                int y = rIndex == null ? 0 : rIndex;
                System.out.println("DROPPED at: " + x + ":" + y + ":" + db.getString());
                success = true;
            }
           
           
            // A false result tells the drag source the transfer did not happen; consuming the
            // event stops it from reaching parent handlers.
            event.setDropCompleted(success);
            event.consume();  
    }
    
    @FXML
    private void handleTruckSettingsButton(ActionEvent event) {
           
        
    }

    @FXML
    private void handleMainSettingsButton(ActionEvent event) {
 
        Dialogs.showMainSettingsScreen();
 
    
    }
    
    @FXML
    private void handleConnectAction(ActionEvent event) {
        
        // Reads the connection state at click time and calls the opposite operation. The button
        // text changes later, through serialServiceDidChangeState, not here.
        if (SerialService.getInstance().isConnect()){
            System.out.println("WILL DISCONNECT");
            SerialService.getInstance().disconnect();
        }
        else {
            System.out.println("WILL CONNECT");
            SerialService.getInstance().connect();
        }

    }
    
    @FXML
    private void handleSearchAction(ActionEvent event) {
              
        // Queued at LO priority, whereas the movement and target buttons in the table send at HI.
        SerialService.getInstance().sendMessage(LLRequestBuilder.getAvailableTargetsAndTrucks(), SerialService.MessagePrio.LO);
       
    }        
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
  
         
        devicesTableView.setEditable(true);
        // LogService skips the text area while its output is unset, so lines written before this
        // call reach only stdout and the saved file.
        LogService.setOutput(textAreaLog);
        //Auto write timer
        RefreshService.getInstance().setEnable(true);
        
        //Init Grid Panel
        workGrid.getChildren().clear();
        // Constraints are cleared as well as children, so the loops below define the whole layout:
        // exactly 20 columns and 16 rows.
        workGrid.getColumnConstraints().clear();
        workGrid.getRowConstraints().clear();

        // Every track is a fixed 40 pixels, while each cell pane below is 38 pixels, so 2 pixels
        // of every track are not covered by a pane.
        for (int i = 0; i < 20; i++) { 
           workGrid.getColumnConstraints().add(new ColumnConstraints(40));
        }
        for (int i = 0; i < 16; i++) { 
           workGrid.getRowConstraints().add(new RowConstraints(40));
        }
        
        // The outer loop walks rows i from 0 to 15 and the inner loop walks columns j from 0 to
        // 19. GridPane.add takes the column first, so add(p, j, i) places 320 panes, each with the
        // column and row index that the drop handlers read back.
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 20; j++) {
                  Pane p = new Pane();
                  p.setMinSize(38, 38);
                  p.setMaxSize(38, 38);
                  p.setPrefSize(38, 38);
                  
                p.setStyle("-fx-background-color:gray");
                
                
                workGrid.add(p, j, i);     
                
            }
        }
        
        
        // Accepting a transfer mode is what lets a drop event fire on the grid at all. Drags
        // without string content are never accepted, so they never reach the drop handlers. Only
        // MOVE is offered, which the truck squares' ANY mode includes.
        workGrid.setOnDragOver(new EventHandler <DragEvent>() {
            @Override public void handle(DragEvent event) {
                Dragboard dragboard = event.getDragboard();
                if (dragboard.hasString()) {
                    event.acceptTransferModes(TransferMode.MOVE);
                    event.consume();
                }    
            } // end.handle
        }); //end.setOnDragOver

        // Drops that land on a cell bubble up to this handler on the grid; a drop on the gap
        // between cells picks the grid itself and is not counted as a success.
        workGrid.setOnDragDropped(new EventHandler <DragEvent>() {
            @Override public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();
                boolean success = false;
                Node node = event.getPickResult().getIntersectedNode();
                if(node != workGrid && db.hasString()) {
                    Integer cIndex = GridPane.getColumnIndex(node);
                    Integer rIndex = GridPane.getRowIndex(node);
                    // A picked node without a GridPane index, such as a child inside a cell,
                    // yields null here and falls back to 0.
                    int x = cIndex == null ? 0 : cIndex;
                    int y = rIndex == null ? 0 : rIndex;
                    
                    workGrid.getChildren().stream().filter((n) -> (n.getBoundsInParent().contains(event.getSceneX(), event.getSceneY()))).forEachOrdered((item) -> {
                        System.out.println("Node: " + node + " at " + GridPane.getRowIndex(node) + "/" + GridPane.getColumnIndex(node)); 
                    });

                    
                    System.out.println("DROPPED at: " + x + ":" + y + ":" + db.getString());
                    success = true;
                }
                event.setDropCompleted(success);
                event.consume();       
            }// end.handle
        }); //end.setOnDragDropped
        
        
        
        
        //Init Table View
        TableColumn typeCol = new TableColumn("TYPE");
        // PropertyValueFactory looks up the named property on each row's Device, here
        // stringTypeProperty() or getStringType(), and the next five columns work the same way
        // with their own names.
        typeCol.setCellValueFactory(new PropertyValueFactory<>("stringType"));
        
        TableColumn adressCol = new TableColumn("ADDRESS");
        adressCol.setCellValueFactory(new PropertyValueFactory<>("stringAddress"));
        
        TableColumn channelCol = new TableColumn("CH");
        channelCol.setCellValueFactory(new PropertyValueFactory<>("stringChannel"));
        
        TableColumn lineCol = new TableColumn("LINE");
        lineCol.setCellValueFactory(new PropertyValueFactory<>("stringLine"));

        TableColumn macHCol = new TableColumn("MAC H");
        macHCol.setCellValueFactory(new PropertyValueFactory<>("stringMacH"));
        
        TableColumn macLCol = new TableColumn("MAC L");
        macLCol.setCellValueFactory(new PropertyValueFactory<>("stringMacL"));
        
        
        TableColumn setAdrCol = new TableColumn("SET ADR");
        // The three button columns bind to a property named "D", but their cells never display
        // that value: they draw buttons and fetch the row's Device from the table items by index.
        setAdrCol.setCellValueFactory(new PropertyValueFactory<>("D"));
        
        
        setAdrCol.setCellFactory(this.createSetAdrButton());
        
        
        TableColumn getConfigCol = new TableColumn("GET CONFIG");
        getConfigCol.setCellValueFactory(new PropertyValueFactory<>("D"));
        
        
        getConfigCol.setCellFactory(this.createGetConfigButton());
        
        
        TableColumn actionsCol = new TableColumn("ACTIONS");
        actionsCol.setCellValueFactory(new PropertyValueFactory<>("D"));
        
        
        actionsCol.setCellFactory(this.createActionsButtonsCellFactory());
        
        
        // Only the first seven columns get a preferred width; GET CONFIG and ACTIONS keep the
        // TableColumn default.
        typeCol.setPrefWidth(100);
        adressCol.setPrefWidth(50);
        channelCol.setPrefWidth(25);
        lineCol.setPrefWidth(25);
        macHCol.setPrefWidth(100);
        macLCol.setPrefWidth(100);
        setAdrCol.setPrefWidth(100);
        
        
        // Column order here is the on-screen order, from left to right.
        devicesTableView.getColumns().addAll(typeCol, adressCol, channelCol, lineCol, macHCol,macLCol, setAdrCol,getConfigCol,actionsCol);
        
        
        
        // Registering before loadFromDB means any device callbacks fired while loading already
        // reach this controller.
        DeviceService.getInstance().addListener(this);
        
        // initialize runs inside loader.load in Polygon.start, so DeviceService is already
        // subscribed to serial traffic when start calls connect afterwards.
        SerialService.getInstance().addListener(DeviceService.getInstance());
        SerialService.getInstance().addListener(this);
        
        
        
        DeviceService.getInstance().loadFromDB();
        
    }    
    

    /**
     * Each cell owns one SET ADR button. TableView reuses cells across rows, so the handler is
     * reassigned on every updateItem call, and it looks up the Device at the cell's current index
     * when the button is clicked.
     */
    private Callback<TableColumn<Device, String>, TableCell<Device, String>> createSetAdrButton() {
        Callback<TableColumn<Device, String>, TableCell<Device, String>> cellFactory = new Callback<TableColumn<Device, String>, TableCell<Device, String>>() {
            
            
            
            @Override
            public TableCell<Device, String> call(final TableColumn<Device, String> param) {
                final TableCell<Device, String> cell = new TableCell<Device, String>() {
                    final Button btn = new Button("SET ADR");
                    
       
                    
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Reused cells past the last item arrive here empty and must drop their
                        // button, or a stale button would show on a blank row.
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                          
                            btn.setOnAction(event -> {
                                    Device device = getTableView().getItems().get(getIndex());
                                    Dialogs.showAdrSettingsScreen(device);
                            });
                            setGraphic(btn);
                            setText(null);
                        }
                    }
                };
                return cell;
            }
        };

        return cellFactory;
    }
    

    /**
     * Unlike SET ADR, this handler captures the Device when updateItem runs, so a click sends the
     * request for whichever device last filled the row. The button is hidden, not removed, for
     * unconfigured devices.
     */
    private Callback<TableColumn<Device, String>, TableCell<Device, String>> createGetConfigButton() {
        Callback<TableColumn<Device, String>, TableCell<Device, String>> cellFactory = new Callback<TableColumn<Device, String>, TableCell<Device, String>>() {
            
                      
            @Override
            public TableCell<Device, String> call(final TableColumn<Device, String> param) {
                final TableCell<Device, String> cell = new TableCell<Device, String>() {
                    final Button btn = new Button("GET CONFIG");
           
                    
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {

                            Device device = getTableView().getItems().get(getIndex());  
                            btn.setOnAction(event -> {
                                   SerialService.getInstance().sendMessage(LLRequestBuilder.getConfigForTargetAndTruck(device.getAddress()), SerialService.MessagePrio.LO);
                            });
                            
                            // An invisible button stays set as the cell's graphic but cannot be
                            // seen or clicked.
                            btn.setVisible(device.isConfigured()); 
                            
                            setGraphic(btn);
                            setText(null);
                        }
                    }
                };
                return cell;
            }
        };

        return cellFactory;
    } 
    
    
   
    
    /**
     * Builds a control strip for each row whose buttons depend on the device's subclass. Truck
     * rows get LEFT, STOP and RIGHT movement commands, and Target rows get UP, DOWN and OFF. Every
     * button sends at HI priority.
     */
    private Callback<TableColumn<Device, String>, TableCell<Device, String>> createActionsButtonsCellFactory() {
        Callback<TableColumn<Device, String>, TableCell<Device, String>> cellFactory = new Callback<TableColumn<Device, String>, TableCell<Device, String>>() {
            
            
            
            @Override
            public TableCell<Device, String> call(final TableColumn<Device, String> param) {
                final TableCell<Device, String> cell = new TableCell<Device, String>() {
                    // These six buttons are created once for each cell and reused. Each update
                    // builds a new HBox around the three that match the row's type.
                    final Button btnMoveToLeft  = new Button("LEFT");
                    final Button btnMoveToRight = new Button("RIGHT");
                    final Button btnMoveStop    = new Button("STOP");
                    
                    final Button btnUp = new Button("UP");
                    final Button btnDown = new Button("DOWN");
                    final Button btnOff = new Button("OFF");
                    
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            Device device = getTableView().getItems().get(getIndex());
                            if (device instanceof Truck){
                                btnMoveToLeft.setOnAction(event -> {

                                        // LEFT sends MoveType.LEFT_UP and RIGHT sends
                                        // MoveType.RIGHT_UP; truck commands take the address
                                        // without any cast.
                                        SerialService.getInstance().sendMessage(LLRequestBuilder.setMoveTruck(device.getAddress(), MoveType.LEFT_UP), SerialService.MessagePrio.HI);
                                });
                                
                                // Hidden buttons keep their slot in the HBox layout, so the strip
                                // keeps its width whether or not the device is configured.
                                btnMoveToLeft.setVisible(device.isConfigured());
                                
                                btnMoveStop.setOnAction(event -> {
                                        SerialService.getInstance().sendMessage(LLRequestBuilder.setMoveTruck(device.getAddress(), MoveType.STOP), SerialService.MessagePrio.HI) ;
                                });
                                
                                btnMoveStop.setVisible(device.isConfigured());
                                
                                
                                btnMoveToRight.setOnAction(event -> {
                                        SerialService.getInstance().sendMessage(LLRequestBuilder.setMoveTruck(device.getAddress(), MoveType.RIGHT_UP), SerialService.MessagePrio.HI);                                   
                                });
                                
                                btnMoveToRight.setVisible(device.isConfigured());
                                
                                HBox hBox = new HBox(btnMoveToLeft, btnMoveStop, btnMoveToRight);
                                setGraphic(hBox);
                                setText(null);
                            }     
                            
                            if (device instanceof Target){
                                btnUp.setOnAction(event -> {
                                        // Target commands take the address cast to byte together
                                        // with the device's line. UP requests FireMode.LIGHT_LAMP
                                        // with the argument 5.
                                        SerialService.getInstance().sendMessage(LLRequestBuilder.setTargetMode((byte)device.getAddress(), device.getLine(), FireMode.LIGHT_LAMP, 5), SerialService.MessagePrio.HI);                                  
                                });
                                
                                btnUp.setVisible(device.isConfigured());
                                
                                btnDown.setOnAction(event -> {
                                        // DOWN sends the hiding request, and OFF sends setDisable
                                        // with the argument 5.
                                        SerialService.getInstance().sendMessage(LLRequestBuilder.setHiding((byte)device.getAddress(), device.getLine()), SerialService.MessagePrio.HI);                                        
                                });
                                
                                btnDown.setVisible(device.isConfigured());
                                
                                
                                btnOff.setOnAction(event -> {
                                        SerialService.getInstance().sendMessage(LLRequestBuilder.setDisable((byte)device.getAddress(), device.getLine(), 5), SerialService.MessagePrio.HI);                                      
                                });
                                
                                btnOff.setVisible(device.isConfigured());
                                
                                HBox hBox = new HBox(btnUp, btnDown, btnOff);
                                setGraphic(hBox);
                                setText(null); 
                            }
                            
                        }
                    }
                };
                return cell;
            }
        };

        return cellFactory;
    }    


    
    /**
     * A new target that is not yet configured gets a red square with no drag handler, unlike
     * trucks, so only truck squares can be dropped onto the grid.
     */
    @Override
    public void deviceServiceDidAddTarget(Target newTarget){

        if (!newTarget.isConfigured()){
            Pane newTargetPane = new Pane();
            newTargetPane.setMinSize(30,30);
            newTargetPane.setMaxSize(30,30);
            newTargetPane.setPrefSize(30,30);

            newTargetPane.setStyle("-fx-background-color:red");

            newDevicesPane.getChildren().add(newTargetPane);

            
            
        }

        // The table is rebuilt from DeviceService's lists rather than given newTarget alone, so it
        // shows all targets followed by all trucks. Every device callback in this class repeats
        // the same rebuild.
        devicesTableView.getItems().clear();
        DeviceService.getInstance().targets.forEach((t) -> {
            devicesTableView.getItems().add(t);        
        });
    
        DeviceService.getInstance().trucks.forEach((t) -> {
        devicesTableView.getItems().add(t);        
        });
        
        
       
    }
    
    /**
     * A new truck that is not yet configured gets a green square that can be dragged onto the work
     * grid.
     */
    @Override
    public void deviceServiceDidAddTruck(Truck newTruck){
        
        if (!newTruck.isConfigured()){
            Pane newTruckPane = new Pane();
            newTruckPane.setMinSize(30,30);
            newTruckPane.setMaxSize(30,30);
            newTruckPane.setPrefSize(30,30);

            newTruckPane.setStyle("-fx-background-color:green");
            
            newTruckPane.setOnDragDetected(event -> {
                System.out.println("onDragDetected");
                                
                // ANY offers every transfer mode; the grid accepts only MOVE, and that is enough
                // for the drop to go ahead.
                Dragboard db = newTruckPane.startDragAndDrop(TransferMode.ANY);
                
                ClipboardContent content = new ClipboardContent();
                // The drop handlers print this text after the cell position. A truck whose MAC
                // strings are "AB" and "CD" is carried as "mac-AB-CD".
                content.put(DataFormat.PLAIN_TEXT, "mac-" + newTruck.getStringMacH() + "-" + newTruck.getStringMacL());
                db.setContent(content);
                event.consume();
            });
            

            // The square stays in the pane after a drop, because the drop handlers only print.
            newDevicesPane.getChildren().add(newTruckPane);
           
        }
        
        
        
        devicesTableView.getItems().clear();
        DeviceService.getInstance().targets.forEach((t) -> {
            devicesTableView.getItems().add(t);        
        });
    
        DeviceService.getInstance().trucks.forEach((t) -> {
        devicesTableView.getItems().add(t);        
        });
        
       
        
    }    
    
    
    
    /**
     * The updated device passed in is not read; the full rebuild picks up its new state from
     * DeviceService.
     */
    @Override
    public void deviceServiceDidUpdateTarget(Target updatedTarget){
        devicesTableView.getItems().clear();
        DeviceService.getInstance().targets.forEach((t) -> {
            devicesTableView.getItems().add(t);        
        });
    
        DeviceService.getInstance().trucks.forEach((t) -> {
        devicesTableView.getItems().add(t);        
        });
        
    }
    
    @Override
    public void deviceServiceDidUpdateTruck(Truck updatedTruck){
        devicesTableView.getItems().clear();
        DeviceService.getInstance().targets.forEach((t) -> {
            devicesTableView.getItems().add(t);        
        });
    
        DeviceService.getInstance().trucks.forEach((t) -> {
        devicesTableView.getItems().add(t);        
        });
        
    }    
    
    
    @Override
    public void deviceServiceDidRemoveTarget(Target removedTarget){
        // The removed device passed in is not read; the table shows whatever DeviceService's lists
        // still hold.
        devicesTableView.getItems().clear();
        DeviceService.getInstance().targets.forEach((t) -> {
            devicesTableView.getItems().add(t);        
        });
    
        DeviceService.getInstance().trucks.forEach((t) -> {
        devicesTableView.getItems().add(t);        
        });
        
        System.out.println("DEL TARGET");
    }    
    
    @Override
    public void deviceServiceDidRemoveTruck(Truck removedTruck){
        devicesTableView.getItems().clear();
        DeviceService.getInstance().targets.forEach((t) -> {
            devicesTableView.getItems().add(t);        
        });
    
        DeviceService.getInstance().trucks.forEach((t) -> {
        devicesTableView.getItems().add(t);        
        });
        
        System.out.println("DEL TRUCK");
    }    
    
    

    /**
     * The button text comes from state.toString(), so it names the current serial state rather
     * than an action label.
     */
    @Override
    public void serialServiceDidChangeState(SerialWorker.SerialState state){
        this.connectButton.setText(state.toString());
        
    }

    @Override
    public void serialServiceDidReceiveData(byte[] data) {

    }

    
}
