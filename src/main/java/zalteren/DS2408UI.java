package zalteren;

/**
 * @brief Control window of the dS2408 module: 8 relays, 4 I/O lines
 */
public class DS2408UI extends ControlUI {

    public DS2408UI(ModbusTCPConnection connection) {
        super(connection, "dS2408", 8, 4);
    }
}
