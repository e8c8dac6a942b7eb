// Stand-in for the Simple Voice Chat API type de.maxhenkel.voicechat.api.VoicechatConnection.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    Group getGroup();

    void setGroup(Group group);
}
