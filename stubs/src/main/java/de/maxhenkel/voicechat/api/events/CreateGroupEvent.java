// Stand-in for the Simple Voice Chat API type de.maxhenkel.voicechat.api.events.CreateGroupEvent.
package de.maxhenkel.voicechat.api.events;

public interface CreateGroupEvent extends GroupEvent {
}
