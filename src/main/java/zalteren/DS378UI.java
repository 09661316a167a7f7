package zalteren;

/**
 * @brief Control window of the dS378 module: 8 relays, 7 I/O lines
 */
public class DS378UI extends ControlUI {

    public DS378UI(ModbusTCPConnection connection) {
        super(connection, "dS378", 8, 7);
    }
}
