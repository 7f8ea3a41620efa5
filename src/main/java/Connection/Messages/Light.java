/*
 * Pairs a light id with a status code and a time, storing green on light 201 as 6. toString
 * renders it as id:status, with the status coloured on Linux.
 */
package Connection.Messages;

public class Light {
    public int Id;
    /**
     * Status:
     * <ul>
     *   <li>0 - Red</li>
     *   <li>1 - Orange</li>
     *   <li>2 - Green</li>
     *   <li>6 - Green (bus light 201)</li>
     * </ul>
     */
    public int Status;
    public int Time;

    public Light(int id, int status, int time) {
        Id = id;

        if (id == 201 && status == 2) {
            // Green for buses is 6
            status = 6;
        }

        Status = status;
        Time = time;
    }

    @Override
    public String toString() {
        String status;
        if (System.getProperty("os.name").equals("Linux")) {
            // A status outside 0, 1, 2 and 6 leaves color null, which concatenates as the text
            // null.
            String color = null;

            switch (Status) {
                case 0:
                    color = "\033[38;5;196m";
                    break;
                case 1:
                    color = "\033[38;5;208m";
                    break;
                case 2:
                case 6:
                    color = "\033[38;5;46m";
                    break;
            }

            status = color + Status + "\033[0m";
        } else {
            status = Integer.toString(Status);
        }

        return Id + ":" + status;
    }
}
