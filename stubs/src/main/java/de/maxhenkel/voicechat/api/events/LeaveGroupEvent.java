// Stand-in for the Simple Voice Chat API type de.maxhenkel.voicechat.api.events.LeaveGroupEvent.
package de.maxhenkel.voicechat.api.events;

public interface LeaveGroupEvent extends GroupEvent {
}
