/*
 * Parses command-line options into connection settings, then either runs the chat tool and exits,
 * or opens the AMQP connection and runs the controller on it. A shutdown hook is registered before
 * the controller starts, so the connections are closed whenever the JVM shuts down after that
 * point.
 */
import Connection.ChatConnection;
import Connection.ConnectionSettings;
import Connection.Connection;

import Controller.Controller;

public class Main {
    public static void main(String[] args) {
        var connectionSettings = parseArgs(args);

        var connection = new Connection(connectionSettings);
        // Runs Connection.close when the JVM shuts down, such as on Ctrl+C.
        Runtime.getRuntime().addShutdownHook(new Thread(connection::close));

        var controller = new Controller(connection);
        controller.run();
    }

    /**
     * Options are read left to right and later ones overwrite earlier fields. -l takes two values,
     * login then password, and a missing value prints the usage. -chat swaps the queue names when
     * read, so a later -cq or -sq still overrides it.
     */
    private static ConnectionSettings parseArgs(String[] args) {
        var cs = new ConnectionSettings();
        boolean chatArgSet = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-h":
                    // usage exits the program, so args[i] is never read past the end. Example:
                    // "-h" alone raises i to 1, which equals the length 1, so the usage text is
                    // printed.
                    if (++i == args.length) usage();
                    cs.host = args[i];
                    break;
                case "-l":
                    if (++i == args.length) usage();
                    cs.username = args[i];
                    if (++i == args.length) usage();
                    cs.password = args[i];
                    break;
                case "-v":
                    if (++i == args.length) usage();
                    cs.virtualHost = args[i];
                    break;
                case "-cq":
                    if (++i == args.length) usage();
                    cs.controllerQueue = args[i];
                    break;
                case "-sq":
                    if (++i == args.length) usage();
                    cs.simulatorQueue = args[i];
                    break;
                case "-chat":
                    chatArgSet = true;
                    // Sets literal names instead of swapping the current values, so an earlier -cq
                    // or -sq is overwritten.
                    cs.controllerQueue = "simulator";
                    cs.simulatorQueue = "controller";
                    break;
                default:
                    if (System.getProperty("os.name").equals("Linux")) {
                        System.out.println("\033[38;5;196mUnknown option '" + args[i] + "'\033[0m");
                    } else {
                        System.out.println("Unknown option '" + args[i] + "'");
                    }
                    // Any unknown option prints the usage text and exits.
                    usage();
                    break;
            }
        }

        // Chat mode starts only after every option is read, so it sees the final queue names.
        // ChatConnection's constructor blocks until the chat ends, and System.exit then skips the
        // controller.
        if (chatArgSet) {
            new ChatConnection(cs);
            System.exit(0);
        }

        return cs;
    }

    private static void usage() {
        System.out.println("Usage: java -jar controller.jar [option <value>]...\n" +
                "  Options:\n" +
                "    -h    host\n" +
                "    -l    login password\n" +
                "    -v    virtualHost\n" +
                "    -cq   controllerQueue\n" +
                "    -sq   simulatorQueue\n" +
                "    -chat");
        // Exits with status 0, also after bad arguments.
        System.exit(0);
    }
}
