package cymetix;

public interface ConnectSuccess {

    /**
     * Receives connection settings; dataPort and maskLen arrive as long, so implementers narrow
     * them themselves.
     */
    void returnConfig(String vpnIp,String dataIp,long dataPort, String mask, long maskLen);

}
