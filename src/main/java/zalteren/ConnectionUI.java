/*
 * Shows a Swing window where the user picks a dScript module found by UDP discovery and enters two
 * UIDs, then hands those details to a listener supplied by the caller. Creating the window starts
 * a NetworkUDPScan, which listens in the background and collects module entries. Each time the
 * dropdown opens, those entries are copied into it under the scanner's lock. Clicking Connect
 * parses the selected entry's text back into IP address, port and module ID, and packs them with
 * the UIDs into a ConnectionFormSubmitAction. That event goes to the callback, which in ZalteRen
 * opens the Modbus/TCP connection and picks the control window.
 */
package zalteren;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * @brief Connection user interface for establishing connections to modules. Lists the modules found by a UDP discovery
 * scan in the dropdown box; the UIDs of the module are typed into the available boxes.
 *
 */
public class ConnectionUI extends javax.swing.JFrame {
    
    private final NetworkUDPScan scanner; /* Used to scan the network for available modules via UDP broadcast */
    /**
     * Receives the connect event; ZalteRen's lambda casts it to ConnectionFormSubmitAction, so the
     * event passed here must be of that type.
     */
    private final ActionListener callback;
    
    public ConnectionUI(ActionListener l) {
        initComponents();
        // Runs after initComponents, so this title replaces the one set there.
        this.setTitle("dScript modbus example v1.1");
        // Constructing the scanner binds UDP port 30303, broadcasts the discovery request and
        // starts the receive thread, so discovery is already under way when the window first
        // appears.
        scanner = new NetworkUDPScan();
        callback = l; 
    }

    private void initComponents() {

        module_list = new javax.swing.JComboBox<>();
        module_uid = new javax.swing.JTextField();
        uid_label = new javax.swing.JLabel();
        connect_button = new javax.swing.JButton();
        downstream_uid_label = new javax.swing.JLabel();
        downstream_uid = new javax.swing.JTextField();

        // Closing this window exits the whole application.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("dScript Modbus Test 1.1");

        // The "Select Module" entry always sits at index 0, and the connect handler treats that
        // index as no selection.
        module_list.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Select Module" }));
        module_list.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
                module_listPopupMenuWillBecomeVisible(evt);
            }
        });

        // Prefilled default UID of 1; the downstream UID field below defaults to 2.
        module_uid.setText("1");

        uid_label.setText("dScript module UID");

        connect_button.setText("Connect");
        connect_button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                connect_buttonActionPerformed(evt);
            }
        });

        downstream_uid_label.setText("Downstream UID");

        downstream_uid.setText("2");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(module_list, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(uid_label)
                            .addComponent(downstream_uid_label))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(downstream_uid, javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(module_uid, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 67, Short.MAX_VALUE))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addGap(106, 106, 106)
                .addComponent(connect_button, javax.swing.GroupLayout.PREFERRED_SIZE, 106, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(177, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(module_list, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(module_uid, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(uid_label))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(downstream_uid_label)
                    .addComponent(downstream_uid, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(connect_button)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the frame to the preferred sizes worked out by the group layout.
        pack();
    }

    
    /*
     * @brief When clicked, the dropdown is refilled with the dScript modules found so far by the
     * UDP discovery scan.
     */
    private void module_listPopupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {                                                       
        // The scanner appends to its list and never removes entries, so the dropdown is rebuilt
        // from scratch each time rather than added to.
        module_list.removeAllItems();
        module_list.addItem("Select Module");
        // This is the scanner's own list rather than a copy, which is why it is only iterated
        // while the lock is held.
        ArrayList<String> mods = scanner.getModuleList();
        // The receive thread adds entries under the scanner's lock, so the list is read under it too.
        scanner.lock.lock();
        try {
            mods.forEach((module) -> {
                module_list.addItem(module);
            });
        } finally {
            scanner.lock.unlock();
        }
        
    }                                                      

    /**
     * @brief Attempts a connect to the selected module when the connect button is clicked
     */
    private void connect_buttonActionPerformed(java.awt.event.ActionEvent evt) {                                               
        if(module_list.getSelectedIndex() == 0)
            return;/* No module selected */
        // Both UID fields must hold decimal integers; any other text makes parseInt throw
        // NumberFormatException.
        int uid = Integer.parseInt(module_uid.getText());
        int duid = Integer.parseInt(downstream_uid.getText());
        String ip_string = module_list.getSelectedItem().toString().substring(module_list.getSelectedItem().toString().lastIndexOf(" ") + 1).split(":")[0];
        int port = Integer.parseInt(module_list.getSelectedItem().toString().substring(module_list.getSelectedItem().toString().lastIndexOf(" ") + 1).split(":")[1]);
        
        Pattern p = Pattern.compile("(?<=\\()([^\\]]+)(?=\\))");
        Matcher m = p.matcher(module_list.getSelectedItem().toString());
        m.find();
        String mid = m.group();

        // The event's source is this frame, its ID is 0 and its command string is "connect".
        ConnectionFormSubmitAction connect_event = new ConnectionFormSubmitAction(this, 0, "connect");

        connect_event.setIP(ip_string);
        connect_event.setDownstreamUID(duid);
        connect_event.setModuleID(Integer.parseInt(mid));
        connect_event.setPort(port);
        connect_event.setUID(uid);
        
        // Called directly on the Swing event thread. On success ZalteRen hides this frame and
        // shows the matching control window; on an IOException it shows a warning dialog instead.
        callback.actionPerformed(connect_event);
    }                                              

    // Variables declaration - do not modify                     
    private javax.swing.JButton connect_button;
    private javax.swing.JTextField downstream_uid;
    private javax.swing.JLabel downstream_uid_label;
    /**
     * Holds the placeholder plus one string per discovered module, in the format that the connect
     * handler parses.
     */
    private javax.swing.JComboBox<String> module_list;
    private javax.swing.JTextField module_uid;
    private javax.swing.JLabel uid_label;
    // End of variables declaration                   
}
