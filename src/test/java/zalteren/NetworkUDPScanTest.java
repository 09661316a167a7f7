/*
 * Sends the scanner three datagrams on its UDP port and checks its module list: the short datagram
 * is left out and each of the two records gives one line.
 */
package zalteren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static zalteren.SwingTestSupport.await;
import static zalteren.SwingTestSupport.sendToScanner;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dscript.DScriptModule;

class NetworkUDPScanTest {

    private final NetworkUDPScan scanner = new NetworkUDPScan();

    @AfterEach
    void close() {
        scanner.close_action();
    }

    @Test
    void listsEachModuleReplyAndSkipsShortDatagrams() throws Exception {
        sendToScanner("Discovery: short".getBytes());
        sendToScanner(DScriptModule.record(99, "10.30.30.2", 1502));
        sendToScanner(DScriptModule.record(30, "10.30.30.2", 502));
        await(() -> scanner.getModuleList().size() == 2);
        // Module id 99 gets an empty name where id 30 gets dS3484, yet its address and port still
        // show.
        assertEquals(List.of("  - 10.30.30.2:1502", " dS3484 (30) - 10.30.30.2:502"), scanner.getModuleList());
    }
}
