// Stand-in for the Simple Voice Chat API type de.maxhenkel.voicechat.api.events.JoinGroupEvent.
package de.maxhenkel.voicechat.api.events;

public interface JoinGroupEvent extends GroupEvent {
}
