/*
 * Holds one signal's id, waiting count and stored state, and derives from them the priority and
 * hash bits that Controller and TrafficLights use. Lights 501, 502 and 601 get special cases: 601
 * reports the opposite of its stored state and ignores Yellow, and 501 turns Yellow into Red. When
 * active, the two pedestrian ids and 601 get priorities near Integer.MAX_VALUE. Every other light
 * carries a fixed list of ids it may be green alongside, built once in the constructor.
 */
package Controller;

class Light {
    private final int id;
    private int count;
    /**
     * Raw state: getState inverts it for 601, while getHash and getPriority read it as stored.
     */
    private LightState state;
    /**
     * Ids this light may be green together with. The list is empty for 501, 502, 601 and unknown
     * ids.
     */
    private int[] safeRoutes;

    Light(int id) {
        this.id = id;
        this.count = 0;
        this.state = LightState.Red;
        setSafeRoutes();
    }

    int getID() {
        return id;
    }

    void setCount(int count) {
        this.count = count;
    }

    int getCount() {
        return count;
    }

    /**
     * A Yellow request leaves 601 in its previous state, while for 501 it is stored as Red.
     */
    void setState(LightState state) {
        // Pedestrian light has two states, so both TrafficLights.setState() & Light.getState() need an extra check
        if (this.id == 601 && state == LightState.Yellow){
            return;
        }

        if (this.id == 501 && state == LightState.Yellow){
            this.state = LightState.Red;
            return;
        }

        this.state = state;
    }

    /**
     * For 601, Red and Green swap, so stored Red reports Green. Yellow is never stored for 601, so
     * these two cases cover every value it can hold.
     */
    LightState getState() {
        // Inverted ResponsePedestrianLight
        if (this.id == 601) {
            return this.state == LightState.Red ? LightState.Green : LightState.Red;
        }

        return this.state;
    }

    /**
     * When someone is waiting, the pedestrian lights get fixed values just below
     * Integer.MAX_VALUE, with 502 above 501. 601 gets Integer.MAX_VALUE while stored Green, that
     * is while it reports Red, so Controller handles it first. Other lights rank by their count.
     */
    int getPriority() {
        //Special cases for Pedestrian lights
        if (this.id == 502) {
            return this.count > 0 ? Integer.MAX_VALUE - 1 : 0;
        } else if (this.id == 501) {
            return this.count > 0 ? Integer.MAX_VALUE - 2 : 0;
        } else if (this.id == 601) {
            // Give resposnepedestrianlight high priority so it set to red
            return this.state == LightState.Green ? Integer.MAX_VALUE : 0;
        } else {
            return this.count;
        }
    }

    /**
     * Red adds no bit, Yellow sets bit bitIndex and Green sets bit bitIndex + 32. With indexes 0
     * to 30, green bits reach 62 and never overlap yellow bits; for example, the light at index 2
     * in Green gives 1L << 34.
     */
    long getHash(int bitIndex) {
        long result = 1;

        if (this.state == LightState.Red) {
            return 0;
        } else if (this.state == LightState.Yellow) {
            return result << bitIndex;
        }

        return result << (bitIndex + 32);
    }

    /**
     * Linear search of this light's own list only. The lists are not kept symmetric: 201 lists
     * 108, but 108 does not list 201.
     */
    boolean doesNotCollideWith(int id) {
        for (int safeId : safeRoutes) {
            if (safeId == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs once from the constructor, after id is set, so each list is fixed for the light's
     * lifetime.
     */
    private void setSafeRoutes() {
        switch (id) {
            case 101 -> safeRoutes = new int[]{102, 103, 104, 106, 108, 109, 110, 304, 404, 405, 409, 410, 501, 502, 601};
            case 102 -> safeRoutes = new int[]{101, 103, 104, 106, 301, 304, 305, 401, 404, 405, 406, 409, 410, 411, 412};
            case 103 -> safeRoutes = new int[]{101, 102, 104, 107, 108, 301, 305, 401, 406, 411, 412, 501, 502, 601};
            case 104 -> safeRoutes = new int[]{101, 102, 103, 105, 107, 108, 109, 301, 305, 401, 406, 411, 412, 501, 502, 601};
            case 105 -> safeRoutes = new int[]{104, 108, 109, 302, 303, 402, 403, 407, 408, 501, 502, 601};
            case 106 -> safeRoutes = new int[]{101, 102, 107, 108, 301, 304, 305, 401, 404, 405, 406, 409, 410, 411, 412};
            case 107 -> safeRoutes = new int[]{103, 104, 106, 108, 302, 303, 304, 402, 403, 404, 405, 407, 408, 409, 410};
            case 108 -> safeRoutes = new int[]{101, 103, 104, 105, 106, 107, 109, 110, 302, 303, 304, 402, 403, 404, 405, 407, 408, 409, 410};
            case 109 -> safeRoutes = new int[]{101, 104, 105, 108, 110, 302, 303, 402, 403, 407, 408, 501, 502, 601};
            case 110 -> safeRoutes = new int[]{101, 108, 109, 304, 404, 405, 409, 410, 501, 502, 601};
            case 201 -> safeRoutes = new int[]{108, 109, 501, 502, 601};
            case 301 -> safeRoutes = new int[]{102, 103, 104, 106, 302, 303, 304, 305, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 501, 502, 601};
            case 302 -> safeRoutes = new int[]{105, 107, 108, 109, 301, 303, 304, 305, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 501, 502, 601};
            case 303 -> safeRoutes = new int[]{105, 107, 108, 109, 301, 302, 304, 305, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 501, 502, 601};
            case 304 -> safeRoutes = new int[]{101, 102, 107, 108, 110, 301, 302, 303, 305, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 501, 502, 601};
            case 305 -> safeRoutes = new int[]{102, 103, 104, 106, 301, 302, 303, 304, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 501, 502, 601};
            case 401 -> safeRoutes = new int[]{102, 103, 104, 106, 301, 302, 303, 304, 305, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 501, 502, 601};
            case 402 -> safeRoutes = new int[]{105, 107, 108, 109, 301, 302, 303, 304, 305, 401, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 501, 502, 601};
            case 403 -> safeRoutes = new int[]{105, 107, 108, 109, 301, 302, 303, 304, 305, 401, 402, 404, 405, 406, 407, 408, 409, 410, 411, 412, 501, 502, 601};
            case 404 -> safeRoutes = new int[]{101, 102, 107, 108, 110, 301, 302, 303, 304, 305, 401, 402, 403, 405, 406, 407, 408, 409, 410, 411, 412, 501, 502, 601};
            case 405 -> safeRoutes = new int[]{101, 102, 107, 108, 110, 301, 302, 303, 304, 305, 401, 402, 403, 404, 406, 407, 408, 409, 410, 411, 412, 501, 502, 601};
            case 406 -> safeRoutes = new int[]{102, 103, 104, 106, 301, 302, 303, 304, 305, 401, 402, 403, 404, 405, 407, 408, 409, 410, 411, 412, 501, 502, 601};
            case 407 -> safeRoutes = new int[]{105, 107, 108, 109, 301, 302, 303, 304, 305, 401, 402, 403, 404, 405, 406, 408, 409, 410, 411, 412, 501, 502, 601};
            case 408 -> safeRoutes = new int[]{105, 107, 108, 109, 301, 302, 303, 304, 305, 401, 402, 403, 404, 405, 406, 407, 409, 410, 411, 412, 501, 502, 601};
            case 409 -> safeRoutes = new int[]{101, 102, 107, 108, 110, 301, 302, 303, 304, 305, 401, 402, 403, 404, 405, 406, 407, 408, 410, 411, 412, 501, 502, 601};
            case 410 -> safeRoutes = new int[]{101, 102, 107, 108, 110, 301, 302, 303, 304, 305, 401, 402, 403, 404, 405, 406, 407, 408, 409, 411, 412, 501, 502, 601};
            case 411 -> safeRoutes = new int[]{102, 103, 104, 106, 301, 302, 303, 304, 305, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 412, 501, 502, 601};
            case 412 -> safeRoutes = new int[]{102, 103, 104, 106, 301, 302, 303, 304, 305, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 501, 502, 601};

            // These three lights never pass a collision check as the candidate. Unknown ids also
            // get an empty list and a message on stderr.
            case 501, 502, 601 -> safeRoutes = new int[]{};
            default -> {
                safeRoutes = new int[]{};
                System.err.println("Invalid Id in setSafeRoutes()");
            }
        }
    }
}
