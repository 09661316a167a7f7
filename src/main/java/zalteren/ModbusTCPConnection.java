package zalteren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * @brief Modbus TCP connection to a dScript module. Offers the requests that the control windows make: read coils,
 * read discrete inputs and write single coil.
 */
public class ModbusTCPConnection {

    private static final int TIMEOUT = 3000; /* Connect and read timeout in milliseconds */

    private final DataInputStream in;
    private final DataOutputStream out;
    private final int uid; /* Unit id sent in every request */
    private final int downstream_uid;
    private int transaction_id = 0;

    /**
     * @brief Connects to the module
     * @throws IOException when the module can't be reached
     */
    public ModbusTCPConnection(String ip, int port, int uid, int duid) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
        socket.setSoTimeout(TIMEOUT);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        this.uid = uid;
        this.downstream_uid = duid;
    }

    /**
     * @brief Reads count coils (relays) from address on (function 1)
     */
    public boolean[] readCoils(int address, int count) throws IOException {
        return toBits(request(1, address, count), count);
    }

    /**
     * @brief Reads count discrete inputs (I/O lines) from address on (function 2)
     */
    public boolean[] readDiscreteInputs(int address, int count) throws IOException {
        return toBits(request(2, address, count), count);
    }

    /**
     * @brief Switches the coil at address on or off (function 5)
     */
    public void writeCoil(int address, boolean on) throws IOException {
        request(5, address, on ? 0xFF00 : 0x0000);
    }

    /**
     * @brief Sends a request of a function code, an address and a value, and returns the reply's PDU
     */
    private synchronized byte[] request(int function, int address, int value) throws IOException {
        transaction_id = (transaction_id + 1) & 0xFFFF;
        /* MBAP header: transaction id, protocol id 0, length of unit id and PDU, unit id */
        out.writeShort(transaction_id);
        out.writeShort(0);
        out.writeShort(6);
        out.writeByte(uid);
        /* PDU: function code, address, value or count */
        out.writeByte(function);
        out.writeShort(address);
        out.writeShort(value);
        out.flush();
        try {
            in.readUnsignedShort(); /* Transaction id */
            in.readUnsignedShort(); /* Protocol id */
            byte[] pdu = new byte[in.readUnsignedShort() - 1];
            in.readUnsignedByte(); /* Unit id */
            in.readFully(pdu);
            // An exception reply has bit 0x80 set in the function code, then the exception code.
            if ((pdu[0] & 0x80) != 0)
                throw new IOException("Modbus exception " + pdu[1] + " for function " + function + " at address " + address);
            return pdu;
        } catch (EOFException ex) {
            throw new IOException("Module closed the connection during function " + function, ex);
        }
    }

    /**
     * @brief Unpacks the bits of a read reply PDU, whose function code and byte count come first; bit 0 of each
     * byte comes first
     */
    private static boolean[] toBits(byte[] pdu, int count) {
        boolean[] bits = new boolean[count];
        for (int i = 0; i < count; i++)
            bits[i] = (pdu[2 + i / 8] & (1 << (i % 8))) != 0;
        return bits;
    }
}
