/*
 * Checks that the connection window hands its listener a ConnectionFormSubmitAction only for a
 * real connect, carrying the listed module's address, port and id plus the typed unit ids. A
 * discovery record goes to the scanner's UDP port, the test waits until it is listed, fills both
 * UID fields, then presses Connect.
 */
package zalteren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static zalteren.SwingTestSupport.await;
import static zalteren.SwingTestSupport.connect;
import static zalteren.SwingTestSupport.field;
import static zalteren.SwingTestSupport.sendToScanner;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dscript.DScriptModule;

class ConnectionUITest {

    private final List<ConnectionFormSubmitAction> events = new ArrayList<>();
    /**
     * Each event is cast and kept, so the test can count and inspect what was sent.
     */
    private final ConnectionUI cui = new ConnectionUI(e -> events.add((ConnectionFormSubmitAction) e));

    @AfterEach
    void close() throws Exception {
        ((NetworkUDPScan) field(cui, "scanner")).close_action();
        cui.dispose();
    }

    @Test
    void connectSendsTheChosenModuleAndUidsOnly() throws Exception {
        sendToScanner(DScriptModule.record(34, "127.0.0.1", 1502));
        NetworkUDPScan scanner = field(cui, "scanner");
        await(() -> scanner.getModuleList().size() == 1);
        ((JTextField) field(cui, "module_uid")).setText("7");
        ((JTextField) field(cui, "downstream_uid")).setText("9");

        // With one module listed it sits at index 1, so choosing index 0 must send no event.
        connect(cui, 0);
        assertEquals(0, events.size());

        connect(cui, 1);
        assertEquals(1, events.size());
        ConnectionFormSubmitAction event = events.get(0);
        assertEquals("127.0.0.1", event.getIP());
        assertEquals(1502, event.getPort());
        assertEquals(34, event.getModuleId());
        assertEquals(7, event.getUID());
        assertEquals(9, event.getDownstreamUID());
    }
}
