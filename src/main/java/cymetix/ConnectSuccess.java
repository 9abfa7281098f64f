package cymetix;

public interface ConnectSuccess {

    /**
     * Receives connection settings; subNum and mtu arrive as long, so implementers narrow them
     * themselves.
     */
    void returnConfig(String ip,String gateway,long subNum, String dns, long mtu);

}
