// Stand-in for the Simple Voice Chat API type de.maxhenkel.voicechat.api.VoicechatApi.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
}
