/*
 * Lets the program build a Huya client on the shared base class and feed it messages by hand, with
 * no network work behind it.
 */
package tech.ordinaryroad.live.chat.client.huya.client;

import java.util.function.Consumer;

import tech.ordinaryroad.live.chat.client.codec.huya.msg.MessageNoticeMsg;
import tech.ordinaryroad.live.chat.client.codec.huya.msg.SendItemSubBroadcastPacketMsg;
import tech.ordinaryroad.live.chat.client.codec.huya.msg.VipEnterBannerMsg;
import tech.ordinaryroad.live.chat.client.commons.base.msg.IMsg;
import tech.ordinaryroad.live.chat.client.commons.base.room.IRoomInitResult;
import tech.ordinaryroad.live.chat.client.commons.client.BaseLiveChatClient;
import tech.ordinaryroad.live.chat.client.commons.client.enums.ClientStatusEnums;
import tech.ordinaryroad.live.chat.client.huya.config.HuyaLiveChatClientConfig;
import tech.ordinaryroad.live.chat.client.huya.listener.IHuyaMsgListener;

/**
 * Stand-in for ordinaryroad's Huya chat client (live-chat-client-huya is not served on Maven
 * Central). It opens no connection to Huya: connect() only marks it connected, and dispatch(msg)
 * hands each message it is given to the listeners' chat, gift or enter callback.
 */
public class HuyaLiveChatClient extends BaseLiveChatClient<HuyaLiveChatClientConfig, IRoomInitResult, IHuyaMsgListener> {

    public HuyaLiveChatClient(HuyaLiveChatClientConfig config, IHuyaMsgListener msgListener) {
        super(config, IHuyaMsgListener.class);
        addMsgListener(msgListener);
        init();
    }

    public void dispatch(IMsg msg) {
        iteratorMsgListeners(listener -> {
            if (msg instanceof MessageNoticeMsg danmu) {
                listener.onDanmuMsg(this, danmu);
            } else if (msg instanceof SendItemSubBroadcastPacketMsg gift) {
                listener.onGiftMsg(this, gift);
            } else if (msg instanceof VipEnterBannerMsg enter) {
                listener.onEnterRoomMsg(this, enter);
            }
        });
    }

    @Override
    public void init() {
        setStatus(ClientStatusEnums.INITIALIZED);
    }

    @Override
    public IRoomInitResult initRoom() {
        // Gives null where the real client fetches the room's details before connecting.
        return null;
    }

    @Override
    public void connect(Runnable success, Consumer<Throwable> failed) {
        setStatus(ClientStatusEnums.CONNECTED);
        if (success != null) {
            success.run();
        }
    }

    @Override
    public void disconnect() {
        setStatus(ClientStatusEnums.DISCONNECTED);
    }

    @Override
    protected void tryReconnect() {
    }

    @Override
    protected String getWebSocketUriString() {
        return getConfig().getWebsocketUri();
    }

    @Override
    public void send(Object msg, Runnable success, Consumer<Throwable> failed) {
        // The real client writes to its WebSocket; here every send path throws.
        throw new UnsupportedOperationException("Huya stand-in sends nothing");
    }

    @Override
    public void sendDanmu(Object danmu, Runnable success, Consumer<Throwable> failed) {
        throw new UnsupportedOperationException("Huya stand-in sends nothing");
    }

    @Override
    public void clickLike(int count, Runnable success, Consumer<Throwable> failed) {
        throw new UnsupportedOperationException("Huya stand-in sends nothing");
    }
}
