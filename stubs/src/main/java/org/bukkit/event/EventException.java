// Stand-in for the Paper API type org.bukkit.event.EventException.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }
}
