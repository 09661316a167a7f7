package zalteren;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * @brief What the tests share: reading the windows' fields, feeding the scanner and driving the connection window
 */
final class SwingTestSupport {

    /**
     * @brief Waits up to five seconds for a condition to hold
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // The module windows keep their fields in ControlUI.
        Field field = (owner instanceof ControlUI ? ControlUI.class : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * @brief Sends a datagram to the scanner's port, the way a module's discovery reply arrives
     */
    static void sendToScanner(byte[] datagram) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), 30303));
        }
    }

    /**
     * @brief Opens the module list as a user does, chooses an entry and presses Connect; returns once the press is
     * handled or has opened a modal dialog
     */
    static void connect(ConnectionUI cui, int index) throws Exception {
        javax.swing.JComboBox<String> module_list = field(cui, "module_list");
        javax.swing.JButton connect_button = field(cui, "connect_button");
        SwingUtilities.invokeLater(() -> {
            module_list.firePopupMenuWillBecomeVisible();
            module_list.setSelectedIndex(index);
            connect_button.doClick();
        });
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * @brief Waits for a shown message dialog and returns its option pane
     */
    static JOptionPane awaitWarning() throws InterruptedException {
        JOptionPane[] shown = new JOptionPane[1];
        await(() -> {
            for (Window window : Window.getWindows())
                if (window.isShowing() && window instanceof JDialog
                        && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane)
                    shown[0] = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
            return shown[0] != null;
        });
        return shown[0];
    }
}
