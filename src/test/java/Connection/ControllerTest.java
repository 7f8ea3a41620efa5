/*
 * Runs the controller loop on a background thread and plays the simulator against it, sending JSON
 * messages and reading the replies from a blocking queue. Each test gets its own pair of queues
 * named with a random UUID, so separate runs never see each other's messages. Start sets the speed
 * to 100, which divides every controller wait by 100: green 6000 ms becomes 60 ms and the 19000 ms
 * barrier threshold becomes 190 ms, so whole cycles fit inside the 10 s limit of awaitLights.
 */
package Connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import Connection.Messages.Light;
import Connection.Messages.OutgoingMessage;
import Controller.Controller;

import com.google.gson.Gson;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The controller joined to its Connection as Main joins them, against the local RabbitMQ; the
 * test plays the simulator through an AmqpConnection on the swapped queues, as chat mode does.
 */
class ControllerTest {
    private final Gson gson = new Gson();
    /**
     * The listener thread fills this queue and the test thread drains it, so it has to be a
     * thread-safe queue with a timed poll.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private Connection connection;
    private AmqpConnection simulator;
    private String speedReply;

    /**
     * This is static so MainTest can reuse it. Each side passes the same two names in swapped
     * order, which pairs a controller-side connection with a simulator-side one.
     */
    static ConnectionSettings settings(String controllerQueue, String simulatorQueue) {
        var settings = new ConnectionSettings();
        settings.username = "guest";
        settings.password = "guest";
        settings.virtualHost = "/";
        settings.controllerQueue = controllerQueue;
        settings.simulatorQueue = simulatorQueue;
        return settings;
    }

    @BeforeEach
    void start() throws InterruptedException {
        var name = "test-" + UUID.randomUUID();
        connection = new Connection(settings(name + "-controller", name + "-simulator"));
        // The run method never returns, so it runs on a daemon thread that does not keep the test
        // JVM alive.
        var loop = new Thread(new Controller(connection)::run);
        loop.setDaemon(true);
        loop.start();

        simulator = new AmqpConnection(settings(name + "-simulator", name + "-controller"));
        simulator.onMessageReceive(received::add);
        // Speed 100 makes every controller sleep a hundred times shorter. Waiting for the reply
        // also shows that the controller is consuming messages before any test starts.
        simulator.send("{\"Speed\": 100}");
        speedReply = received.poll(5, TimeUnit.SECONDS);
    }

    @AfterEach
    void stop() {
        simulator.closeConnections();
        connection.close();
    }

    private void trafficUpdate(int id, int count) {
        simulator.send("{\"TrafficUpdate\": {\"LightId\": " + id + ", \"Count\": " + count + "}}");
    }

    /**
     * Returns null when nothing arrives in time. Every message, speed replies included, is parsed
     * as an OutgoingMessage.
     */
    private OutgoingMessage nextLights(long millis) throws InterruptedException {
        var message = received.poll(millis, TimeUnit.MILLISECONDS);
        return message == null ? null : gson.fromJson(message, OutgoingMessage.class);
    }

    /**
     * Drops non-matching messages, including those without a Lights array such as speed replies.
     * The remaining time is worked out again on each round, so the whole search stays within 10 s.
     */
    private OutgoingMessage awaitLights(Predicate<OutgoingMessage> wanted) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            var lights = nextLights(deadline - System.currentTimeMillis());
            if (lights != null && lights.Lights != null && wanted.test(lights)) {
                return lights;
            }
        }
        throw new AssertionError("no such Lights array arrived");
    }

    /**
     * Status is the ordinal of the sent LightState (Red 0, Yellow 1, Green 2), except that bus
     * light 201 reports green as 6.
     */
    private static int status(OutgoingMessage message, int id) {
        for (Light light : message.Lights) {
            if (light.Id == id) {
                return light.Status;
            }
        }
        throw new AssertionError("light " + id + " missing");
    }

    @Test
    void carLightsCycleBetweenConflictingDirections() throws InterruptedException {
        assertEquals("{\"Speed\":100.0}", speedReply);

        // Lights 101 and 105 conflict. The greedy choice takes 101 first because its count of 3 is
        // higher, and it keeps 105 at red.
        trafficUpdate(101, 3);
        trafficUpdate(105, 2);
        var lights = awaitLights(m -> status(m, 101) == 2);
        // The array has 30 entries, one for every light except 502.
        assertEquals(30, lights.Lights.length);
        assertEquals(0, status(lights, 105));

        // Swapping the counts moves 101 to yellow first. Next comes a message with both lights
        // red, sent during the red wait, and only after that does 105 turn green.
        trafficUpdate(101, 0);
        trafficUpdate(105, 4);
        assertEquals(1, status(awaitLights(m -> status(m, 101) != 2), 101));
        lights = awaitLights(m -> status(m, 101) != 1);
        assertEquals(0, status(lights, 101));
        assertEquals(0, status(lights, 105));
        assertEquals(0, status(awaitLights(m -> status(m, 105) == 2), 101));
    }

    @Test
    void busLightNeedsDirectionRequests() throws InterruptedException {
        // Without direction requests, the test expects no Lights message within 500 ms.
        trafficUpdate(201, 1);
        assertNull(nextLights(500));

        simulator.send("{\"TrafficUpdate\": {\"LightId\": 201, \"Count\": 1, \"DirectionRequests\": [2]}}");
        // Light 201 reports green as 6.
        assertEquals(6, status(awaitLights(m -> status(m, 201) != 0), 201));
    }

    @Test
    void pedestrianCrossingClosesBarrierFirst() throws InterruptedException {
        // The barrier closes first: 601 goes to 0 while 501 is still red. 501 turns green only
        // after the closing timer passes 190 ms at this speed.
        trafficUpdate(501, 1);
        assertEquals(0, status(awaitLights(m -> status(m, 601) == 0), 501));
        assertEquals(0, status(awaitLights(m -> status(m, 501) == 2), 601));

        // Once no pedestrians are left, the opening step forces 601 to 2 in the same message that
        // takes 501 back to red.
        trafficUpdate(501, 0);
        assertEquals(2, status(awaitLights(m -> status(m, 501) == 0), 601));
    }

    @Test
    void rejectedMessagesLeaveControllerRunning() throws InterruptedException {
        // A cut-off message, an unknown light id and an empty object go out first. The speed reply
        // that follows shows the listener still handles messages after them.
        simulator.send("{\"TrafficUpdate\": ");
        trafficUpdate(700, 1);
        simulator.send("{}");
        simulator.send("{\"Speed\": 100}");
        assertEquals("{\"Speed\":100.0}", received.poll(5, TimeUnit.SECONDS));
        trafficUpdate(104, 1);

        // The yellow and red steps change nothing while every light is red, so nothing is sent
        // until the green step. That makes this first message carry 104 at 2.
        var lights = nextLights(5000);
        assertNotNull(lights);
        assertEquals(2, status(lights, 104));
    }
}
