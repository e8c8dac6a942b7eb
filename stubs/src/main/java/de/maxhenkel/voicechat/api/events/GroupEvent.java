// Stand-in for the Simple Voice Chat API type de.maxhenkel.voicechat.api.events.GroupEvent.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface GroupEvent {
    Group getGroup();

    VoicechatConnection getConnection();
}
