/*
 * Keeps the 31 lights in a map keyed by id and exposes them through methods synchronized on this
 * object. This keeps count updates apart from Controller's reads and writes. The insertion order
 * set by fillLights decides each light's bit position in getHash and the order of entries in
 * outgoing messages.
 */
package Controller;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

class TrafficLights {
    /**
     * Initial capacity matches the 31 lights, and LinkedHashMap iterates in insertion order.
     */
    private LinkedHashMap<Integer, Light> lights = new LinkedHashMap<>(31);

    TrafficLights() {
        fillLights();
    }

    private void fillLights() {
        lights.put(101, new Light(101));
        lights.put(102, new Light(102));
        lights.put(103, new Light(103));
        lights.put(104, new Light(104));
        lights.put(105, new Light(105));
        lights.put(106, new Light(106));
        lights.put(107, new Light(107));
        lights.put(108, new Light(108));
        lights.put(109, new Light(109));
        lights.put(110, new Light(110));
        lights.put(201, new Light(201));
        lights.put(301, new Light(301));
        lights.put(302, new Light(302));
        lights.put(303, new Light(303));
        lights.put(304, new Light(304));
        lights.put(305, new Light(305));
        lights.put(401, new Light(401));
        lights.put(402, new Light(402));
        lights.put(403, new Light(403));
        lights.put(404, new Light(404));
        lights.put(405, new Light(405));
        lights.put(406, new Light(406));
        lights.put(407, new Light(407));
        lights.put(408, new Light(408));
        lights.put(409, new Light(409));
        lights.put(410, new Light(410));
        lights.put(411, new Light(411));
        lights.put(412, new Light(412));
        lights.put(501, new Light(501));
        lights.put(502, new Light(502));
        lights.put(601, new Light(601));
    }

    /**
     * An id that is not a key makes get return null, so this and the other per-id methods throw
     * NullPointerException.
     */
    synchronized void setCount(int id, int count) {
        lights.get(id).setCount(count);
    }

    synchronized int getCount(int id) {
        return lights.get(id).getCount();
    }

    synchronized void setState(int id, LightState state) {
        // Turning 501 green also sets 601 to stored Green, so 601 reports Red together with 501.
        if( id == 501 && state == LightState.Green){
            lights.get(601).setState(LightState.Green);
        }
        lights.get(id).setState(state);
    }

    /**
     * Leaves 501 and 601 unchanged; Controller sets those two by id.
     */
    synchronized void setAllState(LightState state) {
        lights.forEach((id, light) -> {
            if (id == 501 || id == 601) {
                return;
            }

            light.setState(state);
        });
    }

    synchronized LightState getState(int id) {
        return lights.get(id).getState();
    }

    /**
     * The action runs while this object's lock is held, so calls such as setCount wait until it
     * returns.
     */
    synchronized void forEach(BiConsumer<Integer, Light> action) {
        lights.forEach(action);
    }

    /**
     * ORs each light's bits at its map position. Each light uses its own bits, so equal hashes
     * mean every light has the same stored state.
     */
    synchronized long getHash() {
        long hash = 0L;
        int index = 0;

        for (Map.Entry<Integer, Light> integerLightEntry : lights.entrySet()) {
            hash |= integerLightEntry.getValue().getHash(index);
            index++;
        }

        return hash;
    }

    /**
     * Checks the list belonging to light, not the one belonging to id.
     */
    synchronized boolean doNotCollide(int light, int id) {
        return lights.get(light).doesNotCollideWith(id);
    }
}
