/*
 * Checks how a light's status is encoded and how an OutgoingMessage prints its lights.
 */
package Connection.Messages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MessagesTest {
    @Test
    void onlyBusLightSendsGreenAsSix() {
        // Status 2 becomes 6 only for light 201. Other states and other ids keep their value.
        assertEquals(6, new Light(201, 2, -1).Status);
        assertEquals(0, new Light(201, 0, -1).Status);
        assertEquals(2, new Light(101, 2, -1).Status);
    }

    @Test
    void lightsPrintInTheirGroups() {
        int[] ids = {101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 201, 301, 302, 303, 304, 305,
            401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 501, 601};
        var message = new OutgoingMessage();
        message.initLights();
        for (int i = 0; i < ids.length; i++) {
            message.Lights[i] = new Light(ids[i], i == 0 ? 2 : 0, -1);
        }

        // Colour codes are stripped first, so only the grouping is checked: car lights, then 201
        // with the 30x lights, two rows of 40x lights, and 501 with 601.
        assertEquals("\n\t101:2 102:0 103:0 104:0 105:0 106:0 107:0 108:0 109:0 110:0\n" +
            "\t201:0 301:0 302:0 303:0 304:0 305:0\n" +
            "\t401:0 402:0 403:0 404:0 405:0 406:0\n" +
            "\t407:0 408:0 409:0 410:0 411:0 412:0\n" +
            "\t501:0 601:0", message.toString().replaceAll("\033\\[[0-9;]*m", ""));
    }
}
