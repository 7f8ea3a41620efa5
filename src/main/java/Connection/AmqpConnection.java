package Connection;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Establishes the API connection and sets up the RabbitMQ connection
 */
class AmqpConnection {
    /**
     * Two separate connections and channels are kept: one consumes from controllerQueue, the other
     * publishes to simulatorQueue.
     */
    private ConnectionSettings settings;

    private com.rabbitmq.client.Connection controllerConnection;
    private Channel controllerChannel;

    private com.rabbitmq.client.Connection simulatorConnection;
    private Channel simulatorChannel;

    private String consumerTag;

    /**
     * Setup controller and simulator connection
     *
     * @param settings Connection settings
     */
    AmqpConnection(ConnectionSettings settings) {
        // Settings must be stored before setup, because both setup methods read them. A setup error
        // is printed and thrown, after the connections made so far are aborted.
        this.settings = settings;
        setupControllerConnection();
        setupSimulatorConnection();
        return;
    }

    /**
     * Send string message to simulatorQueue
     *
     * @param message JSON message to send
     */
    void send(String message) {
        var body = message.getBytes(StandardCharsets.UTF_8);
        try {
            // With the default exchange "", the routing key is the queue name itself. No message
            // properties are set. On an IOException the message is dropped and the caller is not
            // told.
            simulatorChannel.basicPublish("", settings.simulatorQueue, null, body);
        } catch (IOException ex) {
            if (System.getProperty("os.name").equals("Linux")) {
                System.out.println("\033[38;5;196mException while trying to send a message, ignoring this message.\033[0m");
            } else {
                System.out.println("Exception while trying to send a message, ignoring this message.");
            }
            System.out.println(ex.toString());
        }
        return;
    }

    /**
     * Executes `callback` function when a message is received
     * @param callback Function to execute when a message is received. Can be single (lambda) functions
     */
    void onMessageReceive(Consumer<String> callback) {
        // @formatter:off
        var consumer = new DefaultConsumer(controllerChannel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                String message = new String(body, StandardCharsets.UTF_8);
                callback.accept(message);
            }
        };
        // @formatter:on

        try {
            // autoAck is true, so the broker counts each message as handled once delivered and
            // does not redeliver it if the callback throws. The tag is kept for basicCancel in
            // closeConnections.
            consumerTag = controllerChannel.basicConsume(
                settings.controllerQueue,
                true,
                consumer
            );
        } catch (IOException ex) {
            if (System.getProperty("os.name").equals("Linux")) {
                System.out.println("\033[38;5;196mError trying to start basicConsume\033[0m");
            } else {
                System.out.println("Error trying to start basicConsume");
            }
            System.out.println(ex.toString());
        }

        return;
    }

    /**
     * The consumer is cancelled first so no callback runs while the channels close. The cancel has
     * a try of its own, so a failed cancel, as when consuming never started, does not skip the
     * closes. The closes share one try, so the first failed close skips the rest.
     */
    void closeConnections() {
        try {
            controllerChannel.basicCancel(consumerTag);
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        try {
            simulatorChannel.close();
            simulatorConnection.close();
            controllerChannel.close();
            controllerConnection.close();
            System.out.println("Connection closed");
        } catch (Exception ex) {
            if (System.getProperty("os.name").equals("Linux")) {
                System.out.println("\033[38;5;196mError trying to close connections\033[0m");
            } else {
                System.out.println("Error trying to close connections");
            }
            System.out.println(ex.toString());
        }
        return;
    }

    /**
     * Setup controller connection and declare channel and queue
     */
    private void setupControllerConnection() {
        // Both setup methods build identical factories and differ only in the queue declared and
        // the fields they fill.
        var factory = new ConnectionFactory();
        factory.setHost(settings.host);
        factory.setPort(settings.port);
        factory.setUsername(settings.username);
        factory.setPassword(settings.password);
        factory.setVirtualHost(settings.virtualHost);

        try {
            controllerConnection = factory.newConnection();
            controllerChannel = controllerConnection.createChannel();
            Map<String, Object> args = new HashMap<>();
            // x-message-ttl is in milliseconds: with TTL 10000, a message left unconsumed for 10 s
            // is discarded by the broker.
            args.put("x-message-ttl", settings.TTL);
            // Non-durable and non-exclusive; with autoRemove the broker deletes the queue after
            // its last consumer goes. Redeclaring an existing queue with different arguments is
            // refused by the broker.
            controllerChannel.queueDeclare(
                settings.controllerQueue,
                false,
                false,
                settings.autoRemove,
                args
            );
        } catch (Exception ex) {
            if (System.getProperty("os.name").equals("Linux")) {
                System.out.println("\033[38;5;196mError trying to start controller connection\033[0m");
            } else {
                System.out.println("Error trying to start controller connection");
            }
            System.out.println(ex.toString());
            // A connection left open would keep the program running without a consumer
            if (controllerConnection != null) {
                controllerConnection.abort();
            }
            throw new IllegalStateException("Could not start controller connection", ex);
        }

        return;
    }

    /**
     * Setup simulator connection and declare channel and queue
     */
    private void setupSimulatorConnection() {
        var factory = new ConnectionFactory();
        factory.setHost(settings.host);
        factory.setPort(settings.port);
        factory.setUsername(settings.username);
        factory.setPassword(settings.password);
        factory.setVirtualHost(settings.virtualHost);

        try {
            simulatorConnection = factory.newConnection();
            simulatorChannel = simulatorConnection.createChannel();
            Map<String, Object> args = new HashMap<>();
            args.put("x-message-ttl", settings.TTL);
            // The publish target is declared here too, because the default exchange drops messages
            // routed to a queue that does not exist.
            simulatorChannel.queueDeclare(
                settings.simulatorQueue,
                false,
                false,
                settings.autoRemove,
                args
            );
        } catch (Exception ex) {
            if (System.getProperty("os.name").equals("Linux")) {
                System.out.println("\033[38;5;196mError trying to start simulator connection\033[0m");
            } else {
                System.out.println("Error trying to start simulator connection");
            }
            System.out.println(ex.toString());
            controllerConnection.abort();
            if (simulatorConnection != null) {
                simulatorConnection.abort();
            }
            throw new IllegalStateException("Could not start simulator connection", ex);
        }

        return;
    }
}
