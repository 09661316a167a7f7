package zalteren;

/**
 * @brief Control window of the tcp184 module: 1 relay, 8 I/O lines
 */
public class TCP184UI extends ControlUI {

    public TCP184UI(ModbusTCPConnection connection) {
        super(connection, "tcp184", 1, 8);
    }
}
