// Stand-in for the Simple Voice Chat API type de.maxhenkel.voicechat.api.VoicechatServerApi.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    VoicechatConnection getConnectionOf(UUID playerUuid);

    Group.Builder groupBuilder();
}
