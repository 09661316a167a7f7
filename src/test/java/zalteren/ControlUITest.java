package zalteren;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalteren.SwingTestSupport.await;
import static zalteren.SwingTestSupport.awaitWarning;
import static zalteren.SwingTestSupport.field;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dscript.DScriptModule;

class ControlUITest {

    private final DScriptModule module = new DScriptModule("127.0.0.1", 1502);
    /**
     * Declared after module so its server already listens when this connects; field initialisers
     * run in order, and swapping the two would fail construction.
     */
    private final ControlUI control_ui = new DS3484UI(new ModbusTCPConnection("127.0.0.1", 1502, 1, 2));
    private final Timer refresh_timer;

    ControlUITest() throws Exception {
        refresh_timer = field(control_ui, "refresh_timer");
        control_ui.setVisible(true);
    }

    @AfterEach
    void close() throws Exception {
        // Stopping the timer before the module closes keeps a late refresh from failing and
        // opening a warning dialog.
        refresh_timer.stop();
        control_ui.dispose();
        module.close();
    }

    @Test
    void relayButtonSwitchesTheModulesRelay() throws Exception {
        // Index 1 is Relay 2, whose button writes coil 1.
        JToggleButton relay_2 = ((JToggleButton[]) field(control_ui, "relay_buttons"))[1];
        SwingUtilities.invokeAndWait(relay_2::doClick);
        assertTrue(module.getCoil(1));
        SwingUtilities.invokeAndWait(relay_2::doClick);
        assertFalse(module.getCoil(1));
    }

    @Test
    void inputSetOnTheModuleShowsAfterTheNextRead() throws Exception {
        JLabel io_5 = ((JLabel[]) field(control_ui, "io_indicators"))[4];
        module.setInput(4, true);
        // I/O 5 shows discrete input 4; with a 500 ms refresh the five-second await spans many
        // reads.
        await(() -> io_5.getBackground() == Color.GREEN);
    }

    @Test
    void failedReadStopsTheTimerAndWarns() throws Exception {
        module.close();
        JOptionPane warning = awaitWarning();
        assertTrue(warning.getMessage().toString().startsWith("Lost connection to module"));
        assertFalse(refresh_timer.isRunning());
        SwingUtilities.getWindowAncestor(warning).dispose();
    }
}
