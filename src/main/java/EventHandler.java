/**
 * Receives an event type byte with either an object list or a request record.
 */
public interface EventHandler
{
    public abstract void handle(byte eventType, ObjectList list);

    public abstract void handle(byte eventType, RequestRecord record);
}
