package tech.ordinaryroad.live.chat.client.codec.huya.constant;

/**
 * Stand-in for ordinaryroad's Huya command names (not served on Maven Central): only the type the
 * listener names; the stand-in client dispatches by message class, not by command.
 */
public enum HuyaCmdEnum {
}
