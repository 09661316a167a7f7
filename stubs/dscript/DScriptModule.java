/*
 * Stand-in for a dScript relay module, for trying and testing the program without hardware. It is not the module's
 * firmware: it answers the UDP discovery on port 30303 and serves 32 coils (relays) and 32 discrete inputs (I/O lines)
 * over Modbus TCP. Each line typed on its standard input is an I/O number whose input it toggles.
 *
 * Run: java stubs/dscript/DScriptModule.java MODULE_ID ADDRESS [PORT]
 */
package dscript;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class DScriptModule {

    private final boolean[] coils = new boolean[32];
    private final boolean[] inputs = new boolean[32];
    private final ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();
    private final Thread acceptor;

    /**
     * @brief Starts serving Modbus TCP on address:port
     */
    public DScriptModule(String address, int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName(address));
        acceptor = new Thread(this::accept);
        acceptor.start();
    }

    /**
     * @brief Builds the discovery record: MAC, host name, IPv4 address, module ID and port, each field ended by CR LF
     */
    public static byte[] record(int module_id, String address, int port) throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x00, 0x04, (byte) 0xa3, 0x30, 0x30, (byte) module_id, 13, 10});
        record.write(4);
        record.write("dScript".getBytes());
        record.write(new byte[] {13, 10, 5});
        record.write(InetAddress.getByName(address).getAddress());
        record.write(new byte[] {13, 10, 64, (byte) module_id, 13, 10, 65, (byte) (port >> 8), (byte) port, 13, 10, 1});
        return record.toByteArray();
    }

    public synchronized boolean getCoil(int index) {
        return coils[index];
    }

    public synchronized void setInput(int index, boolean on) {
        inputs[index] = on;
    }

    /**
     * @brief Stops serving and drops every client, as a module that is switched off. Returns once the port is free:
     * the listening socket lasts until the accept thread has left accept().
     */
    public void close() throws IOException, InterruptedException {
        server.close();
        acceptor.join();
        synchronized (this) {
            for (Socket client : clients)
                client.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket client = server.accept();
                synchronized (this) {
                    clients.add(client);
                }
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException e) {
            /* Server closed */
        }
    }

    /**
     * @brief Answers the Modbus TCP requests of one client, echoing its transaction and unit ids
     */
    private void serve(Socket client) {
        try (DataInputStream in = new DataInputStream(client.getInputStream());
             DataOutputStream out = new DataOutputStream(client.getOutputStream())) {
            while (true) {
                int transaction_id = in.readUnsignedShort();
                in.readUnsignedShort(); /* Protocol id */
                byte[] pdu = new byte[in.readUnsignedShort() - 1];
                int unit_id = in.readUnsignedByte();
                in.readFully(pdu);
                byte[] reply = answer(pdu);
                out.writeShort(transaction_id);
                out.writeShort(0);
                out.writeShort(reply.length + 1);
                out.writeByte(unit_id);
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            /* Client gone */
        }
    }

    /**
     * @brief Reply PDU to a request PDU: read coils (1), read discrete inputs (2), write single coil (5); exception 1
     * for any other function, 2 for an address out of range
     */
    private synchronized byte[] answer(byte[] pdu) {
        int function = pdu[0];
        if (function != 1 && function != 2 && function != 5)
            return new byte[] {(byte) (function | 0x80), 1};
        int address = ((pdu[1] & 0xff) << 8) | (pdu[2] & 0xff);
        int value = ((pdu[3] & 0xff) << 8) | (pdu[4] & 0xff);
        int count = function == 5 ? 1 : value;
        if (address + count > 32)
            return new byte[] {(byte) (function | 0x80), 2};
        if (function == 5) {
            coils[address] = value == 0xFF00;
            System.out.println("relay " + (address + 1) + (coils[address] ? " on" : " off"));
            return pdu;
        }
        boolean[] bits = function == 1 ? coils : inputs;
        byte[] reply = new byte[2 + (count + 7) / 8];
        reply[0] = (byte) function;
        reply[1] = (byte) (reply.length - 2);
        for (int i = 0; i < count; i++)
            if (bits[address + i])
                reply[2 + i / 8] |= 1 << (i % 8);
        return reply;
    }

    public static void main(String[] args) throws IOException {
        int module_id = Integer.parseInt(args[0]);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 502;
        DScriptModule module = new DScriptModule(args[1], port);
        byte[] record = record(module_id, args[1], port);

        /* Discovery: answer each "Discovery" datagram with the record, sent back to its sender */
        DatagramSocket discovery = new DatagramSocket(30303);
        new Thread(() -> {
            byte[] buf = new byte[1472];
            try {
                while (true) {
                    DatagramPacket request = new DatagramPacket(buf, buf.length);
                    discovery.receive(request);
                    if (new String(buf, 0, request.getLength()).startsWith("Discovery"))
                        discovery.send(new DatagramPacket(record, record.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                /* Socket closed */
            }
        }).start();
        System.out.println("module " + module_id + " on " + args[1] + ":" + port + "; type an I/O number to toggle it");

        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = stdin.readLine()) != null; ) {
            int io = Integer.parseInt(line.trim());
            boolean on;
            synchronized (module) {
                on = module.inputs[io - 1] = !module.inputs[io - 1];
            }
            System.out.println("I/O " + io + (on ? " on" : " off"));
        }
        System.exit(0);
    }
}
