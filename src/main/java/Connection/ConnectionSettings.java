/*
 * Broker connection parameters with defaults; Main can overwrite the public fields, while port,
 * autoRemove and TTL keep these values.
 */
package Connection;

public class ConnectionSettings {
    public String host = "localhost";
    public String username = "softdev";
    public String password = "softdev";
    public String virtualHost = "/4";
    public String controllerQueue = "controller";
    public String simulatorQueue = "simulator";

    int port = 5672;
    boolean autoRemove = true;
    int TTL = 10000;
}
