/*
 * Reads only the fields the relay needs from a raw IPv4 packet: header length, protocol,
 * destination address and destination port.
 */
package com.sydaza.accelerator.vpn;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * An IPv4 packet read from the start of a buffer, with its TCP or UDP header. The buffer's
 * position is left where it was.
 */
public class Packet {
    private static final int TCP = 6;
    private static final int UDP = 17;

    public final IP4Header ip4Header;
    public TransportHeader tcpHeader;
    public TransportHeader udpHeader;

    public Packet(ByteBuffer buffer) throws UnknownHostException {
        ip4Header = new IP4Header(buffer);
        // The transport header starts after the IP header; with a first byte of 0x45 that is 5 × 4
        // = 20 bytes in.
        int transport = ip4Header.headerLength;
        // Any protocol other than 6 or 17 leaves both headers null.
        if (isTCP()) tcpHeader = new TransportHeader(buffer, transport);
        else if (isUDP()) udpHeader = new TransportHeader(buffer, transport);
    }

    public boolean isTCP() {
        return ip4Header.protocol == TCP;
    }

    public boolean isUDP() {
        return ip4Header.protocol == UDP;
    }

    public static class IP4Header {
        public final int headerLength;
        public final int protocol;
        public final InetAddress destinationAddress;

        IP4Header(ByteBuffer buffer) throws UnknownHostException {
            headerLength = (buffer.get(0) & 0x0f) * 4;
            // Masked so the byte reads as a value from 0 to 255.
            protocol = buffer.get(9) & 0xff;
            byte[] address = new byte[4];
            // Bytes 16 to 19 hold the destination address; four bytes give an Inet4Address without
            // any name lookup.
            for (int i = 0; i < 4; i++) address[i] = buffer.get(16 + i);
            destinationAddress = InetAddress.getByAddress(address);
        }
    }

    /** TCP and UDP headers both begin with the source and destination ports. */
    public static class TransportHeader {
        public final int destinationPort;

        TransportHeader(ByteBuffer buffer, int offset) {
            // The value is unsigned: port 40000 is negative as a short, and the mask gives back
            // 40000. getShort reads big-endian, which is network order, unless the buffer's order
            // was changed.
            destinationPort = buffer.getShort(offset + 2) & 0xffff;
        }
    }
}
