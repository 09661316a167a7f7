package zalteren;

/**
 * @brief Control window of the dS2824 module: 24 relays, 8 I/O lines
 */
public class DS2824UI extends ControlUI {

    public DS2824UI(ModbusTCPConnection connection) {
        super(connection, "dS2824", 24, 8);
    }
}
