package zalteren;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 *
 * @brief Scans the network with a UDP broadcast in order to establish a list of available dScript modules. Maintains records in
 * a persistent internal list.
 *
 */
public class NetworkUDPScan {
    
    String udp_string;
    private Thread receive_thread = null;
    private DatagramSocket socket;
    private DatagramPacket packet;
    String received = " ";
    ReentrantLock lock = new ReentrantLock();
    private final ArrayList<String> modules = new ArrayList<String>();

    /**
     *  @brief Performs and maintains a UDP discovery service
     */
    public NetworkUDPScan() {
        udp_string = "Discovery: Who is out there?\0\n";
        udpAction();    
    }
    
    private void udpAction() {
        try {
            receive_thread = new Thread() {
                @Override
                public void run() {
                    receiveUDPPacket();
                }
            };

            // The same local port 30303 is used to send and to receive. If the port is already
            // bound, the IOException goes to close_action and the module list stays empty.
            socket = new DatagramSocket(30303);
            socket.setBroadcast(true);
            InetAddress address = InetAddress.getByName("255.255.255.255");
            // The string length equals the byte count only because the request is plain ASCII.
            packet = new DatagramPacket(udp_string.getBytes(), udp_string.length(), address, 30303);
            socket.send(packet);
            // The listener thread starts only after the broadcast was sent.
            receive_thread.start();
        } catch(IOException e) {
            close_action();
        }
    }
    
    /*
    * @brief Runs a thread to handle continuous udp broadcast scanning results of the local broadcast domain
    */
    private void receiveUDPPacket() {
        try {
            /* Receive packets in a loop indefinitely */
            byte[] buf = new byte[1472];
            // 1472 is the 1500-byte Ethernet MTU minus the 20-byte IP header and the 8-byte UDP
            // header. Prefilling with spaces makes a buffer that received nothing trim to empty.
            for(int i = 0; i < buf.length; i++) buf[i] = 32/*space*/;
            packet = new DatagramPacket(buf, buf.length);
            // The first datagram received is only stored in received and is never parsed as a
            // discovery entry.
            socket.receive(packet);
            received = new String(packet.getData());
            while(true) {
                for(int i = 0; i < buf.length; i++) buf[i] = 32/*space*/;
                packet = new DatagramPacket(buf, buf.length);                        
                try {
                    socket.receive(packet);
                } catch(SocketTimeoutException ex) {}
                // All-space buffers and datagrams shorter than 35 bytes are skipped.
                if(new String(packet.getData()).trim().length() == 0 ||  packet.getLength() < 35) continue;
                lock.lock();
                try {
                   addDiscoveryEntry(packet);
                   received = " ";
                }  finally {
                   lock.unlock();
                }
            }
        } catch(IOException e) {
            // When close_action closes the socket, the blocked receive throws here and this thread
            // ends.
            close_action();
        }
    }
    /**
     * @brief Closes the socket and drops the reference to the receive thread
     * */
    public void close_action() {
        // Closing the socket is what stops the receive thread; clearing the reference alone does
        // not.
        if (socket != null && !socket.isClosed())
        {
            socket.close();
        }
        
        if (receive_thread != null && receive_thread.isAlive())
        {
            receive_thread = null;
        }
    }
    
    /**
     * @brief Adds an entry to the internal list
     * @param receivedPacket
     */
    private void addDiscoveryEntry(DatagramPacket receivedPacket)
    {
        byte[] packet_buffer = receivedPacket.getData();
        int packet_length = receivedPacket.getLength();
        String mac_address = "MAC-Address - ";
        String host_name = "";
        String ip_addr = " - ";
        String module_id = " ";
        String port_number = ":";
        byte[] temp = new byte[6]; /* Holds the six MAC address bytes */
        int index;

        int data_count = 0;
        // Each field is a tag byte, then its data, then an optional CR and LF. Tags: 1 end, 2 MAC,
        // 3 skipped text, 4 host name, 5 IPv4 address, 64 module ID, 65 port.
        while (data_count < packet_length)
        {
            /* Interpret tags and the data following them according to an identifying byte array */
            switch (packet_buffer[data_count])
            {
                case 2:
                    data_count++;
                    // A truncated field stops parsing; entries already added from this packet are
                    // kept.
                    if (data_count + 6 > packet_length)
                        return;
                    temp = new byte[6];
                    for(index = 0; index < 6; index++)
                    {
                        temp[index] = packet_buffer[data_count++]; /* Get the string bytes */
                    }
                    if (temp.length == 0)
                        break;
                    StringBuilder sb = new StringBuilder(22);
                    for(byte b: temp)
                    {
                        if(sb.length()>0) sb.append(':');
                        // %02x prints a byte as two hex digits and shows negative values as
                        // unsigned, e.g. -1 gives "ff".
                        sb.append(String.format("%02x", b));
                    }
                    
                    mac_address = mac_address.concat(sb.toString());
                    break;
                case 4:
                    data_count++;
                    temp = new byte[16]; /* Support up to 16-byte string data from a UDP discovery packet */
                    data_count = readField(packet_buffer, packet_length, data_count, temp); /* Get the string bytes */
                    String name = new String(temp);
                    int name_end = name.indexOf(" ");
                    if (name_end >= 0)
                        name = name.substring(0, name_end);
                    host_name = host_name.concat(name);
                    break;
                case 5:
                    /* If this is the IP address, get the four bytes in (one byte each) */
                    temp = new byte[4];
                    data_count++;
                    if (data_count + 4 > packet_length)
                        return;
                    index = 0;
                    while(index < 4)
                    {
                        temp[index++] = packet_buffer[data_count++];
                    }
                    if (temp.length == 0)
                        break;
                    sb = new StringBuilder(22);
                    for(byte b: temp)
                    {
                        if(sb.length()>0) sb.append('.');
                        // & 0xFF makes signed bytes unsigned, e.g. -64 becomes 192.
                        sb.append(String.format("%d", b & 0xFF));
                    }
                    
                    ip_addr = ip_addr.concat(sb.toString());
                    break;
                case 1:
                    /* End of the discovery data */
                    return;
                case 3:
                    /* Read and discard this field's string data */
                    data_count++;
                    temp = new byte[16]; /* Support up to 16-byte string data from a UDP discovery packet */
                    data_count = readField(packet_buffer, packet_length, data_count, temp); /* Get the string bytes */
                    break;
                case 65: //port number
                    data_count++;
                    temp = new byte[16]; /* Support up to 16-byte string data from a UDP discovery packet */
                    data_count = readField(packet_buffer, packet_length, data_count, temp); /* Get the string bytes */
                    // The port is read big-endian: bytes 0x01 and 0xF6 give 502.
                    int port = ((temp[0] & 0xff) << 8) | (temp[1] & 0xff);
                    port_number = port_number.concat(String.valueOf(port));
                    // An entry is added only when the port tag arrives, so module ID and IP tags
                    // must come before it. The format is " dS3484 (30) - a.b.c.d:502", which
                    // ConnectionUI parses. Repeated replies add repeated entries.
                    modules.add(module_id + ip_addr + port_number); /* Add as new item to the existing list of available modules */
                    break;
                case 64: //Module ID
                    data_count++;
                    temp = new byte[16]; /* Support up to 16-byte string data from a UDP discovery packet */
                    data_count = readField(packet_buffer, packet_length, data_count, temp); /* Get the string bytes */
                    // Unlisted IDs leave module_id as " ", so the entry has no "(id)" part.
                    switch(temp[0]){                     
                    case 30:
                        module_id = module_id.concat("dS3484 ");
                        module_id = module_id.concat("("+Byte.toString(temp[0])+")");
                        break;
                    case 31:
                        module_id = module_id.concat("dS1242 ");
                        module_id = module_id.concat("("+Byte.toString(temp[0])+")");
                        break;
                    case 32:
                        module_id = module_id.concat("dS2242");
                        module_id = module_id.concat("("+Byte.toString(temp[0])+")");
                        break;
                    case 34:
                        module_id = module_id.concat("dS2824 ");
                        module_id = module_id.concat("("+Byte.toString(temp[0])+")");
                        break;
                    case 35:
                        module_id = module_id.concat("dS378 ");
                        module_id = module_id.concat("("+Byte.toString(temp[0])+")");
                        break;
                    case 36:
                        module_id = module_id.concat("tcp184");
                        module_id = module_id.concat("("+Byte.toString(temp[0])+")");
                        break;
                    case 47:
                        module_id = module_id.concat("dS2408");
                        module_id = module_id.concat("("+Byte.toString(temp[0])+")");
                        break;
                    default:
                        break;
                    }
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    /* Ignored tags */
                    data_count = readField(packet_buffer, packet_length, data_count + 1, new byte[0]);
                    break;
                default:
                    // An unknown tag stops parsing; entries already added stay in the list.
                    return; /* If we don't recognize the tag byte at the beginning, we don't know about any remaining data */
            }
            // An optional CR and then LF may follow each field.
            if (data_count < packet_length && packet_buffer[data_count] == 13) data_count++;
            if (data_count < packet_length && packet_buffer[data_count] == 10) data_count++;
        }
    }

    /**
     * @brief Copies a field's string bytes up to the CR/LF terminator or the end of the packet
     * @return Offset of the byte following the copied field data
     */
    private int readField(byte[] buffer, int length, int offset, byte[] dest)
    {
        int index = 0;
        // At most dest.length bytes are copied; any further bytes are passed over, not copied.
        while (offset < length && buffer[offset] != 13 && buffer[offset] != 10)
        {
            if (index < dest.length) dest[index++] = buffer[offset];
            offset++;
        }
        return offset;
    }
    
    public ArrayList<String> getModuleList()
    {
        // Returns the internal list itself, not a copy, so later discoveries show up in it.
        return modules;
    }
}
