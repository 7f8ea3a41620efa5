/*
 * Runs an endless cycle that turns waiting counts into light phases and sends each changed set of
 * lights out over the connection. Each pass ranks every light by priority and greedily picks a
 * non-conflicting set to turn green. It then steps the other green lights through yellow to red
 * before showing the new greens, with waits scaled by the speed multiplier. Counts arrive through
 * the public update methods and are stored in the shared TrafficLights, whose synchronized methods
 * keep them apart from run's reads and writes. Lights 501, 502 and 601 follow a separate two-pass
 * clearing and timed open/close sequence, tracked by the boolean flags and two Timers.
 */
package Controller;

import Connection.Messages.OutgoingMessage;

import java.util.ArrayList;
import java.util.PriorityQueue;

import javafx.beans.property.SimpleIntegerProperty;

public class Controller {
    private Connection.Connection connection;
    private TrafficLights trafficLights;
    /**
     * Rebuilt on every pass with one item per light, highest priority first.
     */
    private PriorityQueue<PriorityItem> queue;
    /**
     * Bitmask from TrafficLights.getHash for the last set of states that was sent. It starts at 0,
     * which is the mask of an all-red map.
     */
    private long lastState = 0L;
    /**
     * Every wait and animation threshold is divided by this value, so 2 halves them all.
     */
    private float speedMultiplier = 1;

    /**
     * Base durations in milliseconds, each divided by speedMultiplier inside sleep().
     */
    private final int LOOPDELAY = 1000;
    private final int GREENTIME = 6000;
    private final int YELLOWTIME = 2000;
    private final int REDTIME = 2000;
    /**
     * Sent as the third Light field for 301 or 302 when that light is about to turn green. The
     * yellow-step message carries 4 and the red-step message carries 2; all other entries carry
     * -1.
     */
    private final int JSONTIMEYELLOW = 4;
    private final int JSONTIMERED = 2;
    /**
     * Set when 301 or 302 is in the next green set. Cleared only after a message goes out, so if a
     * step sends nothing the flag carries over into the next message that is sent.
     */
    private boolean set301TimeYELLOW = false;
    private boolean set302TimeYELLOW = false;
    private boolean set301TimeRED = false;
    private boolean set302TimeRED = false;
    /**
     * Forces the next sendTrafficLightData call to send even if the hash is unchanged, and to
     * report 601 as Green in that message.
     */
    private boolean set601Open = false;
    /**
     * True from starting the open timer until the scaled 12 s mark, when 601 is set back to stored
     * Red.
     */
    private boolean opening = false;
    /**
     * Two-pass handshake for a pedestrian request: the first pass only adds 601 to the green set,
     * and the second also sets 601 and starts the close timer. While true, sendGreenLights skips
     * its green wait.
     */
    private boolean clearing = false;

    /**
     * Started when 601 is set to stored Green. Light 501 may turn green only once this has run
     * past a scaled 19 s.
     */
    private Timer slagboomSluitAnimatie = new Timer();
    /**
     * Started when opening begins. Light 601 returns to stored Red once this has run past a scaled
     * 12 s.
     */
    private Timer slagboomOpenAnimatie = new Timer();

    public Controller(Connection.Connection connection) {
        this.connection = connection;
        this.connection.setController(this);

        trafficLights = new TrafficLights();
        // Subtracting o1 from o2 puts larger priorities first, so the head of the queue is the
        // highest-ranked light.
        queue = new PriorityQueue<>((o1, o2) -> o2.getPriority() - o1.getPriority());
    }

    public void run() {
        System.out.println("Running controller loop...");
        while (true) {
            // Priorities are recomputed from scratch because counts and states may have changed
            // since the last pass.
            queue.clear();
            calculatePriorities();

            // The queue always holds all 31 lights, so peek never returns null. A top priority of
            // 0 means no light has a positive priority.
            if (queue.peek().getPriority() == 0) {
                //Nothing interesting, sleep for a second
            } else {
                // The yellow step runs before the green step, and sendGreenLights runs the red
                // step first. So every other light that is green passes through yellow and red
                // before the new set is shown.
                ArrayList<Integer> toGreen = getNewGreenLights();

                sendYellowLights(toGreen);
                sendGreenLights(toGreen);
            }

            // One-second pause between passes, scaled like every other wait.
            sleep(LOOPDELAY);
        }
    }

    /**
     * Drains the queue highest priority first and builds the green set greedily, so busier lights
     * win conflicts. Every item is drained, which means a light with count 0 can still join if it
     * fits. Example: with 105 at count 5 and 101 at count 3, 105 is taken first; 101's list lacks
     * 105, so 101 stays out. The 501, 502 and 601 branches change states and timers directly
     * instead of using the collision check.
     */
    private ArrayList<Integer> getNewGreenLights() {
        ArrayList<Integer> toGreen = new ArrayList<>();

        while (!queue.isEmpty()) {
            PriorityItem item = queue.poll();

            // With no one waiting, 501 is held red.
            if (item.getId() == 501) {
                // Normal pedstrian light
                if (trafficLights.getCount(501) == 0) {
                    trafficLights.setState(501, LightState.Red);
                } else if (trafficLights.getCount(501) > 0 && trafficLights.getState(601) == LightState.Green) {
                    // Here 601 reports Green, meaning its stored state is Red. On the first pass
                    // it is only added to the set, so only lights whose list includes 601 can
                    // join; the next pass sets 601 and starts the close timer.
                    if (!clearing) {
                        clearing = true;
                        toGreen.add(601);
                    } else {
                        // Second pass: stored Green makes 601 report Red and raises its priority
                        // to Integer.MAX_VALUE.
                        trafficLights.setState(601, LightState.Green);
                        toGreen.add(601);
                        slagboomSluitAnimatie.start();
                        clearing = false;
                    }
                } else if (trafficLights.getCount(501) > 0 && trafficLights.getState(601) == LightState.Red) {
                    // Here 601 reports Red. Light 501 turns green only after the close timer
                    // passes a scaled 19 s (9.5 s at multiplier 2), and only when no 502 request
                    // is waiting.
                    if (slagboomSluitAnimatie.elapsedTime() > (19000 / speedMultiplier)) {
                        if (trafficLights.getCount(502) == 0) {
                            if (trafficLights.getState(501) == LightState.Red) {
                                // TrafficLights.setState also sets 601 to stored Green along with
                                // 501.
                                trafficLights.setState(501, LightState.Green);
                            }
                        }
                    }
                }
            } else if (item.getId() == 502 && item.getPriority() > 0) {
                // Accessibility pedstrian light
                if (trafficLights.getCount(502) > 0 && trafficLights.getState(601) == LightState.Green) {
                    // Same two-pass clearing as for 501, but 502 itself is not added to the set
                    // here.
                    if (!clearing) {
                        clearing = true;
                        toGreen.add(601);
                    } else {
                        trafficLights.setState(601, LightState.Green);
                        toGreen.add(601);
                        slagboomSluitAnimatie.start();
                        clearing = false;
                    }
                }
            } else if (item.getId() == 601) {
                // If 601 reports Red and no pedestrian is waiting, the open sequence starts once.
                // set601Open makes the next message send 601 as Green.
                if (trafficLights.getState(601) == LightState.Red && trafficLights.getCount(501) == 0 && trafficLights.getCount(502) == 0 && !opening) {
                    set601Open = true;
                    slagboomOpenAnimatie.start();
                    opening = true;
                } else if (trafficLights.getState(601) == LightState.Red && trafficLights.getCount(501) == 0 && trafficLights.getCount(502) == 0 && opening) {
                    // After a scaled 12 s the opening finishes. Stored Red makes 601 report Green
                    // and drops its priority to 0.
                    if (slagboomOpenAnimatie.elapsedTime() > (12000 / speedMultiplier)) {
                        trafficLights.setState(601, LightState.Red);
                        opening = false;
                    }
                }

                // While 601 reports Red it stays in the set, so only lights that list 601 can go
                // green alongside it.
                if (trafficLights.getState(601) == LightState.Red) {
                    toGreen.add(601);
                }
            } else {
                // Any other light, including 502 when its priority is 0, must not conflict with
                // any light already chosen.
                boolean doNotCollide = true;

                for (int greenLight : toGreen) {
                    // Only the candidate's own list is checked, so the result depends on which of
                    // the two lights is the candidate.
                    if (!trafficLights.doNotCollide(item.getId(), greenLight)) {
                        doNotCollide = false;
                        break;
                    }
                }

                if (doNotCollide) {
                    toGreen.add(item.getId());
                }
            }
        }

        return toGreen;
    }

    /**
     * Runs the red step, then rebuilds the in-memory states: every light except 501 and 601 goes
     * red, then those in the set go green. 501 and 601 keep the states set in getNewGreenLights.
     */
    private void sendGreenLights(ArrayList<Integer> toGreen) {
        // First send other green -> red
        sendAllRedLights(toGreen);
        // Empty all green lights
        trafficLights.setAllState(LightState.Red);

        for (Integer lightId : toGreen) {
            if (lightId != 501 && lightId != 601){
                trafficLights.setState(lightId, LightState.Green);
            }
        }

        // Holds the green phase for a scaled 6 s, but only if a message went out. During the
        // clearing pass this wait is skipped, so the second pass follows after the one-second loop
        // delay.
        if (sendTrafficLightData()) {
            if (!clearing)
                sleep(GREENTIME);
        }
    }

    /**
     * Only lights that are green now and leave the set turn yellow; lights that stay green are
     * untouched. If nothing changed and set601Open is false, nothing is sent and the yellow wait
     * is skipped.
     */
    private void sendYellowLights(ArrayList<Integer> toGreen) {
        trafficLights.forEach((id, light) -> {
            if (id == 501 || id == 601) {
                return;
            }

            if (!toGreen.contains(id) && light.getState() == LightState.Green) {
                light.setState(LightState.Yellow);
            }

            if (id == 301 && toGreen.contains(id)) {
                set301TimeYELLOW = true;
            } else if (id == 302 && toGreen.contains(id)) {
                set302TimeYELLOW = true;
            }
        });

        if (sendTrafficLightData()) {
            sleep(YELLOWTIME);
        }
    }

    /**
     * Turns the lights left yellow by the previous step red, then holds the all-red state for a
     * scaled 2 s if anything was sent.
     */
    private void sendAllRedLights(ArrayList<Integer> toGreen) {
        trafficLights.forEach((id, light) -> {
            if (id == 501 || id == 601) {
                return;
            }

            if (!toGreen.contains(id) && light.getState() == LightState.Yellow) {
                light.setState(LightState.Red);
            }

            if (id == 301 && toGreen.contains(id)) {
                set301TimeRED = true;
            } else if (id == 302 && toGreen.contains(id)) {
                set302TimeRED = true;
            }
        });

        if (sendTrafficLightData()) {
            sleep(REDTIME);
        }
    }

    /**
     * Stores the latest count, which feeds the next pass's priorities. An id outside the map makes
     * TrafficLights throw NullPointerException.
     */
    public void updateTrafficLight(int id, int count) {
        trafficLights.setCount(id, count);
        // ANSI colour codes are printed only when os.name is Linux.
        if (System.getProperty("os.name").equals("Linux"))
            System.out.println("TrafficUpdate: \033[38;5;33m[id: " + id + ", count: " + count + "]\033[0m");
        else
            System.out.println("Trafficupdate: [id: " + id + ", count: " + count + "]");
    }

    /**
     * Direction values other than 2 or 4 are only logged. The count is still stored as light 201's
     * count, and with a count of 0 the values are not checked.
     */
    public void updateBusLight(int count, int[] directionRequests) {
        if (count > 0) {
            for (int directionRequest : directionRequests) {
                if (directionRequest == 2 || directionRequest == 4) {
                    // All OK

                } else {
                    // Error, wrong value
                    if (System.getProperty("os.name").equals("Linux"))
                        System.out.println("\033[38;5;196mIllegal directionRequest for a bus (should be 2 or 4): " + directionRequest + "\033[0m");
                    else
                        System.out.println("Illegal directionRequest for a bus (should be 2 or 4): " + directionRequest);
                }
            }
        }

        // Bus request is exactly the same as a car request, it just requests light 201
        updateTrafficLight(201, count);
    }

    /**
     * Takes effect at once: sleeps already under way re-read the multiplier each second, and the
     * animation thresholds use it on the next pass.
     */
    public void updateSpeedMultiplier(float multiplier) {
        speedMultiplier = multiplier;
        if (System.getProperty("os.name").equals("Linux"))
            System.out.println("\033[38;5;220mChanged the speed multiplier to: " + multiplier + "\033[0m");
        else
            System.out.println("Changed the speed multiplier to: " + multiplier);
        sendSpeedReply();
    }

    /**
     * Sends all lights only when the hash differs from the last one sent or set601Open is set.
     * Returns whether it sent, which callers use to decide whether to wait.
     */
    private boolean sendTrafficLightData() {
        long newState = trafficLights.getHash();

        if (lastState != newState || set601Open) {
            lastState = newState;

            OutgoingMessage message = new OutgoingMessage();
            message.initLights();

            // A mutable holder is used because the lambda cannot assign a local variable. It gives
            // each light the next array slot in map order.
            SimpleIntegerProperty count = new SimpleIntegerProperty(0);

            trafficLights.forEach((id, light) -> {
                // 502 is never sent, so the message has one entry fewer than the map.
                if (id == 502) {
                    return;
                }

                // If both flags are set for the same light, the yellow timing is used.
                boolean timeY = (id == 301 && set301TimeYELLOW) || (id == 302 && set302TimeYELLOW);
                boolean timeR = (id == 301 && set301TimeRED) || (id == 302 && set302TimeRED);
                // The ordinal is sent as is (Red 0, Yellow 1, Green 2). 601 goes out in its
                // inverted form unless it is forced to Green while opening.
                int state = (id == 601 && set601Open) ? LightState.Green.ordinal() : light.getState().ordinal();

                message.Lights[count.get()] = new Connection.Messages.Light(light.getID(),
                    state, timeY ? JSONTIMEYELLOW : timeR ? JSONTIMERED : -1);

                count.set(count.get() + 1);
            });

            // Each send consumes the flags. set601Open is one-shot, so later messages report 601
            // by its inverted state.
            set301TimeYELLOW = false;
            set302TimeYELLOW = false;
            set301TimeRED = false;
            set302TimeRED = false;
            set601Open = false;

            System.out.println("Sending new Lights array: " + message.toString());

            connection.send(message);

            return true;
        }

        return false;
    }

    /**
     * Sends a message carrying the current multiplier back over the connection.
     */
    private void sendSpeedReply() {
        OutgoingMessage message = new OutgoingMessage();
        message.Speed = speedMultiplier;
        connection.send(message);
    }

    private void calculatePriorities() {
        trafficLights.forEach((id, light) -> queue.add(new PriorityItem(light.getID(), light.getPriority())));
    }

    /**
     * Waits millis divided by the multiplier. Waits of 1 s or more run in one-second steps,
     * checking a Timer against the current multiplier after each step, so a speed change shortens
     * or lengthens a wait under way. Example: GREENTIME at multiplier 2 gives 3000 ms, three
     * steps; 2500 ms would take three steps and overrun by 500 ms. An interrupt is logged and ends
     * the wait early.
     */
    private void sleep(long millis) {
        try {
            long tts = (long) (millis / speedMultiplier);
            if (tts < 1000)
                Thread.sleep(tts);
            else {
                Timer sleepTimer = new Timer();
                sleepTimer.start();

                do {
                    Thread.sleep(1000);
                } while (sleepTimer.elapsedTime() < (long) (millis / speedMultiplier));
            }
        } catch (InterruptedException ex) {
            if (System.getProperty("os.name").equals("Linux"))
                System.err.println("\033[38;5;196mInterrupted while in Thread.sleep()\033[0m");
            else
                System.err.println("Interrupted while in Thread.sleep()");
            System.err.println(ex.toString());
        }
    }
}
