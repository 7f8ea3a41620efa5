/*
 * Holds the TrafficUpdate object parsed from incoming JSON.
 */
package Connection.Messages;

public class TrafficUpdate {
    public int LightId;
    public int Count;
    public int[] DirectionRequests;
}
