/*
 * Runs a terminal loop that sends each typed line to the simulator queue and prints each message
 * delivered from the controller queue. The constructor opens both AMQP connections, starts
 * consuming, then blocks in the loop until 'quit' or end of input sets the close flag, and only
 * then closes the connections. The short commands "tu" and "speed" are expanded into JSON, and any
 * other line is sent as typed.
 */
package Connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Basic implementation of the AmqpConnection for testing purposes
 */
public class ChatConnection {
    private BufferedReader reader;
    private AmqpConnection connection;
    /**
     * Set by chatLoop to end the constructor's loop.
     */
    private boolean close = false;

    /**
     * Initializes relay and reader and allows sending AMQP messages in a terminal loop
     * @param settings Settings for connection to the AMQP messaging broker
     */
    public ChatConnection(ConnectionSettings settings) {
        reader = new BufferedReader(new InputStreamReader(System.in));
        connection = new AmqpConnection(settings);
        // Consuming starts before the loop so that replies print while the loop waits for input;
        // the callback runs on the RabbitMQ consumer thread.
        connection.onMessageReceive(this::onMessageReceive);

        if (System.getProperty("os.name").equals("Linux")) {
            System.out.println("Type '\033[38;5;33mquit\033[0m' to quit the application");
        } else {
            System.out.println("Type 'quit' to quit the application");
        }

        while (!close) {
            chatLoop();
        }

        // Reached only after the loop has ended.
        connection.closeConnections();
    }

    private void chatLoop() {
        var message = readLine();
        // End of input is treated like 'quit'
        if (message == null || message.equals("quit")) {
            close = true;
            return;
        }

        // Example: "tu 105 3" splits into three parts and becomes a TrafficUpdate for light 105
        // with count 3, and "speed 2.5" becomes {"Speed": 2.5}. The arguments are pasted into the
        // JSON text as typed.
        var command = message.split(" ");
        if (command[0].equals("tu") && command.length == 3) {
            message = "{\n" +
                      "  \"TrafficUpdate\": {\n" +
                      "    \"LightId\": " + command[1] + ",\n" +
                      "    \"Count\": " + command[2] + ",\n" +
                      "    \"DirectionRequests\": null\n" +
                      "  }\n" +
                      "}";
        } else if (command[0].equals("speed") && command.length == 2) {
            message = "{\"Speed\": " + command[1] + "}";
        }

        connection.send(message);

        return;
    }

    private void onMessageReceive(String message) {
        if (System.getProperty("os.name").equals("Linux")) {
            System.out.println("Received a message -> \033[38;5;240m" + message + "\033[0m");
        } else {
            System.out.println("Received a message -> " + message);
        }
    }

    private String readLine() {
        // The default of "quit" makes a failed read end the loop like the 'quit' command.
        String input = "quit";
        try {
            input = reader.readLine();
        } catch (IOException ex) {
            if (System.getProperty("os.name").equals("Linux")) {
                System.err.println("\033[38;5;196mIOException trying to use .readLine(), quiting application.\033[0m");
            } else {
                System.err.println("IOException trying to use .readLine(), quiting application.");
            }
            System.err.println(ex.toString());
        }
        return input;
    }
}
