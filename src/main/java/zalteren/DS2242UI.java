package zalteren;

/**
 * @brief Control window of the dS2242 module: 2 relays, 4 I/O lines
 */
public class DS2242UI extends ControlUI {

    public DS2242UI(ModbusTCPConnection connection) {
        super(connection, "dS2242", 2, 4);
    }
}
