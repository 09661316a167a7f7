package zalteren;

import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * @brief Example dScript modbus/TCP GUI
 */
public class ZalteRen {
    
    /**
     * This is a field initialiser, so the dialog exists before the constructor shows it. Inside
     * the lambda, this refers to the ZalteRen instance.
     */
    private ConnectionUI cui = new ConnectionUI(e -> {
        /* Lambda implementation of an action listener callback, to be used as the action performed callback handler in the connection
         * dialog. */
        ConnectionFormSubmitAction evt = (ConnectionFormSubmitAction) e;
        String ip = evt.getIP();
        int port = evt.getPort();
        int mid = evt.getModuleId();
        int uid = evt.getUID();
        int duid = evt.getDownstreamUID();
        /* Start a new connection and start a control dialog, or indicate that the connect failed */
        try {
            connection = new ModbusTCPConnection(ip, port, uid, duid); 
        } catch (IOException ex) {
            // On failure no control window opens, and the connection dialog stays shown so another
            // module can be chosen.
            JOptionPane.showMessageDialog(this.cui, "Could not connect to module.", "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // These IDs match the ones NetworkUDPScan names in its entries. Any other ID opens no
        // control window and leaves the connection dialog shown.
        switch(mid) {
            case 30:
                control_ui = new DS3484UI(this.connection);
                // The connection dialog is hidden before the control window is shown.
                this.cui.setVisible(false);
                this.control_ui.setVisible(true);
                break;
            case 31:
                control_ui = new DS1242UI(this.connection);
                this.cui.setVisible(false);
                this.control_ui.setVisible(true);
                 break;
            case 32:
                control_ui = new DS2242UI(this.connection);
                this.cui.setVisible(false);
                this.control_ui.setVisible(true);
                break;
            case 34:
                control_ui = new DS2824UI(this.connection);
                this.cui.setVisible(false);
                this.control_ui.setVisible(true);
                break;
            case 35:
                control_ui = new DS378UI(this.connection);
                this.cui.setVisible(false);
                this.control_ui.setVisible(true);
                break;
            case 36:
                control_ui = new TCP184UI(this.connection);
                this.cui.setVisible(false);
                this.control_ui.setVisible(true);
                break;
             case 47:
                control_ui = new DS2408UI(this.connection);
                this.cui.setVisible(false);
                this.control_ui.setVisible(true);
                break;
            default:
                break;
        }
    });

    private ModbusTCPConnection connection; /* Currently selected module to communicate with */
    private ControlUI control_ui;
    
    /**
     * @brief Main entry point for the application
     * @param args Command line arguments
     */
    public static void main(String[] args) {
        new ZalteRen();
    }
    
    /**
     * Default Constructor
     */
    public ZalteRen() {
        cui.setVisible(true);
    }
}
