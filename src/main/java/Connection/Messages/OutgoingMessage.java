/*
 * Holds light states and an optional speed; Connection turns it into JSON with Gson, and toString
 * lays the lights out in rows for the console.
 */
package Connection.Messages;

public class OutgoingMessage {
    public Light[] Lights;
    public Float Speed;

    public void initLights() {
        // Creates 30 empty slots; toString reads the Id of each entry, so every slot must be
        // filled before printing.
        Lights = new Light[30];
        return;
    }

    /**
     * Turn this message into a nice looking string
     *
     * @return A beautified string representation of this message
     */
    @Override
    public String toString() {
        var result = "\n\t";
        for (var light : Lights) {
            // Ids 101, 201, 401, 407 and 501 start a row with no leading space; 110, 305, 406 and
            // 412 end a row with a newline and a tab.
            switch (light.Id) {
                case 101:
                case 201:
                case 401:
                case 407:
                case 501:
                    result += light.toString();
                    break;
                case 110:
                case 305:
                case 406:
                case 412:
                    result += " " + light.toString() + "\n\t";
                    break;
                default:
                    result += " " + light.toString();
                    break;
            }
        }
        return result;
    }
}
