/*
 * Callback that the core uses to hand relayed packets back for the tunnel.
 */
package cymetix;

public interface PacketFlow {

    /**
     * Receives one packet that came back through the core, to be written into the tunnel.
     */
    void writePacket(byte[] data);

}
