package zalteren;

/**
 * @brief Control window of the dS1242 module: 2 relays, 4 I/O lines
 */
public class DS1242UI extends ControlUI {

    public DS1242UI(ModbusTCPConnection connection) {
        super(connection, "dS1242", 2, 4);
    }
}
