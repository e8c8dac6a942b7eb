// Stand-in for the Simple Voice Chat API type de.maxhenkel.voicechat.api.events.EventRegistration.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}
