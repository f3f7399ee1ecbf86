package tech.ordinaryroad.live.chat.client.huya.config;

import lombok.experimental.SuperBuilder;

import tech.ordinaryroad.live.chat.client.commons.client.config.BaseLiveChatClientConfig;

/**
 * Stand-in for ordinaryroad's Huya client config (live-chat-client-huya is not served on Maven
 * Central): the base settings (cookie, roomId, ...) and nothing Huya-specific.
 */
@SuperBuilder
public class HuyaLiveChatClientConfig extends BaseLiveChatClientConfig {
}
