/*
 * Checks the per-light rules and the shared hash that the controller depends on. These are the
 * barrier's inverted state, pedestrian lights without yellow, the priority order that decides
 * which request is served first, and a hash that changes with every state so the controller knows
 * when to send.
 */
package Controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LightRulesTest {
    @Test
    void barrierIsReportedInvertedAndPedestriansHaveNoYellow() {
        // A new barrier reads Green. Setting it to Green reads back Red, and setting it to Yellow
        // also reads Red.
        var barrier = new Light(601);
        assertEquals(LightState.Green, barrier.getState());
        barrier.setState(LightState.Green);
        assertEquals(LightState.Red, barrier.getState());
        barrier.setState(LightState.Yellow);
        assertEquals(LightState.Red, barrier.getState());

        var pedestrians = new Light(501);
        pedestrians.setState(LightState.Green);
        pedestrians.setState(LightState.Yellow);
        assertEquals(LightState.Red, pedestrians.getState());
    }

    @Test
    void barrierThenAccessibleThenPedestriansThenCarsByCount() {
        var barrier = new Light(601);
        barrier.setState(LightState.Green);
        var accessible = new Light(502);
        accessible.setCount(1);
        var pedestrians = new Light(501);
        pedestrians.setCount(1);
        var busy = new Light(101);
        busy.setCount(1000);
        var quiet = new Light(102);
        quiet.setCount(1);

        // The barrier comes first, then 502, then 501. A car count, even 1000, stays below a
        // pedestrian request.
        assertTrue(barrier.getPriority() > accessible.getPriority());
        assertTrue(accessible.getPriority() > pedestrians.getPriority());
        assertTrue(pedestrians.getPriority() > busy.getPriority());
        assertTrue(busy.getPriority() > quiet.getPriority());
        // With no request, 501 has priority 0, the value the controller loop treats as nothing to
        // do.
        assertEquals(0, new Light(501).getPriority());
    }

    @Test
    void hashFollowsStateAndPedestrianGreenClosesBarrier() {
        var lights = new TrafficLights();
        long red = lights.getHash();
        lights.setState(101, LightState.Yellow);
        long yellow = lights.getHash();
        lights.setState(101, LightState.Green);
        assertNotEquals(red, yellow);
        assertNotEquals(yellow, lights.getHash());

        // Setting pedestrians to green through TrafficLights closes the barrier as well, so 601
        // reads Red.
        lights.setState(501, LightState.Green);
        assertEquals(LightState.Green, lights.getState(501));
        assertEquals(LightState.Red, lights.getState(601));
    }
}
