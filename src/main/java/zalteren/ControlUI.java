package zalteren;

import java.awt.Color;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * @brief Control window of a dScript module: a toggle button per relay and an indicator per I/O line, refreshed from
 * the module twice a second. Each module's window names the module and its counts.
 */
public abstract class ControlUI extends javax.swing.JFrame {

    private final ModbusTCPConnection connection;
    private final javax.swing.JToggleButton[] relay_buttons;
    private final javax.swing.JLabel[] io_indicators;
    private final javax.swing.Timer refresh_timer; /* Reads the relays and I/O lines twice a second */

    public ControlUI(ModbusTCPConnection connection, String module_name, int relay_count, int io_count) {
        this.connection = connection;
        relay_buttons = new javax.swing.JToggleButton[relay_count];
        io_indicators = new javax.swing.JLabel[io_count];
        initComponents();
        this.setTitle(module_name);
        refresh_timer = new javax.swing.Timer(500, evt -> refresh());
        refresh_timer.start();
    }

    private void initComponents() {
        javax.swing.JPanel relay_panel = new javax.swing.JPanel(new java.awt.GridLayout(0, 4, 4, 4));
        javax.swing.JPanel io_panel = new javax.swing.JPanel(new java.awt.GridLayout(0, 4, 4, 4));
        relay_panel.setBorder(javax.swing.BorderFactory.createTitledBorder("Relays"));
        io_panel.setBorder(javax.swing.BorderFactory.createTitledBorder("I/O"));

        // Closing this window ends the whole application, as the connection window does.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        for (int i = 0; i < relay_buttons.length; i++) {
            final int coil = i; /* Relay k is coil k-1 */
            relay_buttons[i] = new javax.swing.JToggleButton("Relay " + (i + 1));
            relay_buttons[i].addActionListener(evt -> relay_buttonActionPerformed(coil));
            relay_panel.add(relay_buttons[i]);
        }
        for (int i = 0; i < io_indicators.length; i++) {
            io_indicators[i] = new javax.swing.JLabel("I/O " + (i + 1), javax.swing.SwingConstants.CENTER);
            io_indicators[i].setOpaque(true);
            io_indicators[i].setBackground(Color.LIGHT_GRAY);
            io_panel.add(io_indicators[i]);
        }

        getContentPane().add(relay_panel, java.awt.BorderLayout.CENTER);
        getContentPane().add(io_panel, java.awt.BorderLayout.SOUTH);
        pack();
    }

    /**
     * @brief Writes a relay's coil with its button's new state
     */
    private void relay_buttonActionPerformed(int coil) {
        try {
            connection.writeCoil(coil, relay_buttons[coil].isSelected());
        } catch (IOException ex) {
            connectionFailed(ex);
        }
    }

    /**
     * @brief Shows the module's relays and I/O lines, so that changes made elsewhere show up
     */
    private void refresh() {
        try {
            boolean[] coils = connection.readCoils(0, relay_buttons.length);
            boolean[] inputs = connection.readDiscreteInputs(0, io_indicators.length);
            for (int i = 0; i < coils.length; i++)
                relay_buttons[i].setSelected(coils[i]);
            for (int i = 0; i < inputs.length; i++)
                io_indicators[i].setBackground(inputs[i] ? Color.GREEN : Color.LIGHT_GRAY);
        } catch (IOException ex) {
            connectionFailed(ex);
        }
    }

    /**
     * @brief Stops the refresh and warns, as a failed connect does
     */
    private void connectionFailed(IOException ex) {
        refresh_timer.stop();
        JOptionPane.showMessageDialog(this, "Lost connection to module: " + ex.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
    }
}
