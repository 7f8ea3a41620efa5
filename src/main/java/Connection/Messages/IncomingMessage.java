package Connection.Messages;

/**
 * Data structure used to deserialize JSON
 */
public class IncomingMessage {
    /**
     * Field names match the JSON keys exactly, capitals included; a key missing from the JSON
     * leaves its field null.
     */
    public TrafficUpdate TrafficUpdate;
    public Float Speed;
}
