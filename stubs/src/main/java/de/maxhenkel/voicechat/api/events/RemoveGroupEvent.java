// Stand-in for the Simple Voice Chat API type de.maxhenkel.voicechat.api.events.RemoveGroupEvent.
package de.maxhenkel.voicechat.api.events;

public interface RemoveGroupEvent extends GroupEvent {
}
