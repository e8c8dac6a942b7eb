// Stand-in for the Paper API type org.bukkit.event.Event: only the members OmniPanel and the stand-in host use.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;
    public Event() { this(false); }
    public Event(boolean isAsync) { this.async = isAsync; }
    public String getEventName() { return getClass().getSimpleName(); }
    public abstract HandlerList getHandlers();
    public enum Result { DENY, DEFAULT, ALLOW }
}
