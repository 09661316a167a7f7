package zalteren;

/**
 * @brief Control window of the dS3484 module: 4 relays, 8 I/O lines
 */
public class DS3484UI extends ControlUI {

    public DS3484UI(ModbusTCPConnection connection) {
        super(connection, "dS3484", 4, 8);
    }
}
