/*
 * Runs the whole application: a discovery record goes to the connection window's scanner, the
 * listed module is chosen and connected, and the test checks which control window opens or that a
 * warning appears instead. Fields are read by reflection through SwingTestSupport.field. Each test
 * closes what it opened: the control window's timer and window, the module's server, the scanner
 * and the connection window.
 */
package zalteren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalteren.SwingTestSupport.await;
import static zalteren.SwingTestSupport.awaitWarning;
import static zalteren.SwingTestSupport.connect;
import static zalteren.SwingTestSupport.field;
import static zalteren.SwingTestSupport.sendToScanner;

import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import dscript.DScriptModule;

class ZalteRenTest {

    private final ZalteRen app = new ZalteRen();
    private final ConnectionUI cui;
    /**
     * Stays null when a test starts no module, so close skips it.
     */
    private DScriptModule module;

    ZalteRenTest() throws ReflectiveOperationException {
        cui = field(app, "cui");
    }

    @AfterEach
    void close() throws Exception {
        ControlUI control_ui = field(app, "control_ui");
        if (control_ui != null) {
            ((javax.swing.Timer) field(control_ui, "refresh_timer")).stop();
            control_ui.dispose();
        }
        if (module != null)
            module.close();
        ((NetworkUDPScan) field(cui, "scanner")).close_action();
        cui.dispose();
    }

    /**
     * @brief Lists a module's discovery reply in the connection window and connects to it
     */
    private void connectTo(int module_id, int port) throws Exception {
        NetworkUDPScan scanner = field(cui, "scanner");
        sendToScanner(DScriptModule.record(module_id, "127.0.0.1", port));
        await(() -> scanner.getModuleList().size() == 1);
        // Index 1 holds the one listed module; index 0 sends no connect event.
        connect(cui, 1);
    }

    @ParameterizedTest
    @CsvSource({"30, dS3484, 4, 8", "31, dS1242, 2, 4", "32, dS2242, 2, 4", "34, dS2824, 24, 8", "35, dS378, 8, 7",
            "36, tcp184, 1, 8", "47, dS2408, 8, 4"})
    void connectOpensTheModulesControlWindow(int module_id, String name, int relays, int io_lines) throws Exception {
        module = new DScriptModule("127.0.0.1", 1502);
        connectTo(module_id, 1502);

        ControlUI control_ui = field(app, "control_ui");
        assertTrue(control_ui.isShowing());
        assertFalse(cui.isVisible());
        assertEquals(name, control_ui.getTitle());
        JToggleButton[] relay_buttons = field(control_ui, "relay_buttons");
        JLabel[] io_indicators = field(control_ui, "io_indicators");
        assertEquals(relays, relay_buttons.length);
        assertEquals(io_lines, io_indicators.length);
        assertTrue(Arrays.stream(relay_buttons).allMatch(JToggleButton::isShowing));
        assertTrue(Arrays.stream(io_indicators).allMatch(JLabel::isShowing));
    }

    @Test
    void unreachableModuleWarnsAndOpensNoWindow() throws Exception {
        // No module is started in this test, so the connect to port 1503 fails although the record
        // is listed.
        connectTo(30, 1503);

        JOptionPane warning = awaitWarning();
        assertEquals("Could not connect to module.", warning.getMessage());
        assertNull(field(app, "control_ui"));
        assertTrue(cui.isVisible());
        SwingUtilities.getWindowAncestor(warning).dispose();
    }
}
