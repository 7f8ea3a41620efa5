/*
 * Starts Main as a child process, using the test JVM's own java binary and class path, and checks
 * the file that receives its combined output for expected log lines. One test runs chat mode,
 * feeding typed lines on standard input and checking what reaches the queue. The other runs the
 * controller and trades speed messages with it, then stops it, then checks an unknown option and a
 * refused queue declaration. Every start overwrites the same output file, so each check reads only
 * the latest run.
 */
package Connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Connection.Messages.IncomingMessage;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Main in a child JVM, with the test on the other side of the local RabbitMQ.
 */
class MainTest {
    @TempDir
    Path dir;

    private final String name = "test-" + UUID.randomUUID();
    /**
     * Filled by the listener of whichever test-side connection is open.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /**
     * Standard error is merged into standard output and written to out.txt, which each new start
     * overwrites.
     */
    private Process startMain(String... args) throws IOException {
        var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "Main"));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(dir.resolve("out.txt").toFile()).start();
    }

    private String output() throws IOException {
        return Files.readString(dir.resolve("out.txt"));
    }

    /**
     * Polls every 50 ms for up to 10 s, then asserts, passing the whole output as the failure
     * message.
     */
    private void awaitOutput(String text) throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!output().contains(text) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(output().contains(text), output());
    }

    @Test
    void chatModeSendsWhatIsTyped() throws Exception {
        // This connection uses the controller's queue names, so it receives what the chat process
        // sends in the simulator role.
        var controller = new AmqpConnection(ControllerTest.settings(name + "-controller", name + "-simulator"));
        controller.onMessageReceive(received::add);
        try {
            var chat = startMain("-l", "guest", "guest", "-v", "/", "-chat",
                "-cq", name + "-simulator", "-sq", name + "-controller");
            // Each line becomes one message: a short traffic-update command, a speed command sent
            // exactly as written, and a raw JSON line passed through unchanged. Closing standard
            // input after quit ends the input.
            chat.getOutputStream().write("tu 101 3\nspeed 2\n{\"raw\": true}\nquit\n".getBytes(StandardCharsets.UTF_8));
            chat.getOutputStream().close();
            assertTrue(chat.waitFor(20, TimeUnit.SECONDS));

            // Messages are checked in the order they were typed.
            var update = new Gson().fromJson(received.poll(5, TimeUnit.SECONDS), IncomingMessage.class);
            assertEquals(101, update.TrafficUpdate.LightId);
            assertEquals(3, update.TrafficUpdate.Count);
            assertEquals("{\"Speed\": 2}", received.poll(5, TimeUnit.SECONDS));
            assertEquals("{\"raw\": true}", received.poll(5, TimeUnit.SECONDS));
            assertTrue(output().contains("Connection closed"), output());
        } finally {
            controller.closeConnections();
        }
    }

    @Test
    void mainStartsAnswersAndShutsDown() throws Exception {
        var simulator = new AmqpConnection(ControllerTest.settings(name + "-simulator", name + "-controller"));
        simulator.onMessageReceive(received::add);
        try {
            // Waits in the queue until the controller consumes
            simulator.send("{\"Speed\": 4}");
            // The Speed 4 message is already queued before the child starts, so the first reply
            // shows that the controller handles what was sent before it connected.
            var main = startMain("-h", "localhost", "-l", "guest", "guest", "-v", "/",
                "-cq", name + "-controller", "-sq", name + "-simulator");
            awaitOutput("Running controller loop...");
            assertTrue(output().contains("Connection made"), output());
            assertEquals("{\"Speed\":4.0}", received.poll(10, TimeUnit.SECONDS));

            simulator.send("{\"Speed\": 5}");
            assertEquals("{\"Speed\":5.0}", received.poll(10, TimeUnit.SECONDS));

            // After destroy, the child is expected to log its shutdown and close the connection
            // before it exits.
            main.destroy();
            assertTrue(main.waitFor(20, TimeUnit.SECONDS));
            assertTrue(output().contains("Interrupted, shutting down..."), output());
            assertTrue(output().contains("Connection closed"), output());
        } finally {
            simulator.closeConnections();
        }

        // An unknown option should make the process exit and print both the error and the usage
        // text.
        assertTrue(startMain("-x").waitFor(20, TimeUnit.SECONDS));
        assertTrue(output().contains("Unknown option '-x'"), output());
        assertTrue(output().contains("Usage: java -jar controller.jar"), output());

        // A queue already declared with other arguments refuses the controller's declaration
        var taken = ControllerTest.settings(name + "-taken", name + "-taken");
        // Both queue names are the same, so this one declaration, made with a TTL, covers the
        // queue that Main is told to use.
        taken.TTL = 1000;
        var other = new AmqpConnection(taken);
        other.onMessageReceive(received::add);
        try {
            // Only the controller queue is given. The child must exit on its own after the failed
            // start and must never log that a connection was made.
            var refused = startMain("-l", "guest", "guest", "-v", "/", "-cq", name + "-taken");
            assertTrue(refused.waitFor(20, TimeUnit.SECONDS), output());
            assertTrue(output().contains("Error trying to start controller connection"), output());
            assertFalse(output().contains("Connection made"), output());
        } finally {
            other.closeConnections();
        }
    }
}
