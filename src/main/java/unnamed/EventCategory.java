package unnamed;

/**
 * EventCategory - a category of events, leisure or business.
 */
public final class EventCategory {
    public String id;
    public String name;
    public String group;

    public EventCategory(String id, String name, String group) {
        this.id = id;
        this.name = name;
        this.group = group;
    }
}
