package Connection;

import Connection.Messages.IncomingMessage;
import Connection.Messages.OutgoingMessage;

import Controller.Controller;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Relays messages between AmqpConnection and Controller.<br>
 * Its purpose is to not have either AmqpConnection or Controller
 * depend on each other, but still be able to communicate.
 */
public class Connection {
    private AmqpConnection amqpConnection;
    private Gson gson;
    private Controller controller;

    /**
     * Creates and sets up the API connection
     * @param settings Settings for connection to the AMQP messaging broker
     */
    public Connection(ConnectionSettings settings) {
        amqpConnection = new AmqpConnection(settings);
        gson = new Gson();
        System.out.println("Connection made to `" + settings.host + "` vhost `" + settings.virtualHost + "`");
    }

    /**
     * Setup bidirectional relay between this object and `controller`. Consuming starts here, so
     * no message is received before gson and the controller are set.
     * @param controller The controller to receive messages from, and to give messages to.
     */
    public void setController(Controller controller) {
        this.controller = controller;
        amqpConnection.onMessageReceive(this::receive);
    }

    /**
     * Runs on the AMQP consumer thread for each delivery. Exactly one of TrafficUpdate or Speed
     * must be present; a message with both or neither, or an empty body, is rejected.
     */
    private void receive(String message) {
        // Parse and convert JSON
        IncomingMessage in;
        try {
            in = gson.fromJson(message, IncomingMessage.class);
        } catch (JsonSyntaxException ex) {
            if (System.getProperty("os.name").equals("Linux")) {
                System.out.println("\033[38;5;196mException while trying to parse JSON, ignoring the following message:\033[0m");
            } else {
                System.out.println("Exception while trying to parse JSON, ignoring the following message:");
            }
            System.out.println(message);
            return;
        }

        if (in != null && in.TrafficUpdate != null && in.Speed == null) {
            // Light 201 is the bus light, ids above 600 are illegal, the rest are normal traffic lights
            if (in.TrafficUpdate.LightId == 201) {
                // A bus update with a positive Count needs DirectionRequests. With a Count of 0 or
                // less, a null array is passed on to the controller.
                if (in.TrafficUpdate.Count > 0 && in.TrafficUpdate.DirectionRequests == null) {
                    if (System.getProperty("os.name").equals("Linux")) {
                        System.out.println("\033[38;5;196mDirectionRequest for bus is null. Ignoring message.\033[0m");
                    } else {
                        System.out.println("DirectionRequest for bus is null. Ignoring message.");
                    }
                } else {
                    controller.updateBusLight(in.TrafficUpdate.Count, in.TrafficUpdate.DirectionRequests);
                }
            } else if (in.TrafficUpdate.LightId > 600) {
                if (System.getProperty("os.name").equals("Linux")) {
                    System.out.println("\033[38;5;196mIllegal TrafficUpdate ID: " + in.TrafficUpdate.LightId + "\033[0m");
                } else {
                    System.out.println("Illegal TrafficUpdate ID: " + in.TrafficUpdate.LightId);
                }
            } else {
                controller.updateTrafficLight(in.TrafficUpdate.LightId, in.TrafficUpdate.Count);
            }
        } else if (in != null && in.TrafficUpdate == null && in.Speed != null) {
            controller.updateSpeedMultiplier(in.Speed);
        } else {
            if (System.getProperty("os.name").equals("Linux")) {
                System.out.println("\033[38;5;196mJSON could not be parsed as a TrafficUpdate or a Speed value. Ignoring the following message:\033[0m\n" + message);
            } else {
                System.out.println("JSON could not be parsed as a TrafficUpdate or a Speed value. Ignoring the following message:\n" + message);
            }
        }

        return;
    }

    /**
     * Send an outgoing message to the relay
     *
     * @param message An OutgoingMessage
     */
    public void send(OutgoingMessage message) {
        // By default Gson omits null fields, so a message with only Speed set is serialized
        // without a Lights key.
        var json = gson.toJson(message);
        amqpConnection.send(json);
        return;
    }

    /**
     * This runs from the shutdown hook registered in Main, which is why it reports an
     * interruption.
     */
    public void close() {
        System.out.println("\rInterrupted, shutting down...");
        amqpConnection.closeConnections();
    }
}
