/*
 * Keeps one recorder child JVM per client JVM and talks to it over a local TCP socket carrying
 * JSON messages in length-prefixed UTF-8 frames. startSession makes sure the child is running and
 * connected, registers the caller's consumer under its sessionId and sends START. Replies arrive
 * on a Netty event-loop thread, and dispatch routes each one to the consumer for its sessionId.
 * When the socket drops, every registered session receives a DISCONNECTED event and the registry
 * is emptied. The lock serialises launching and tearing down the child, and a shutdown hook,
 * registered once, destroys the child when the JVM exits.
 */
package com.obdavex.client.tiktok;

import com.obdavex.client.tiktok.protocol.EventType;
import com.obdavex.client.tiktok.protocol.MessageType;
import com.obdavex.client.tiktok.protocol.RecorderMessage;
import com.obdavex.client.util.JacksonUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端侧专用的 Tiktok 录制进程守护者。
 *
 * <p>整个客户端 JVM 内共享同一个录制子进程：首次调用 {@link #startSession} 时
 * 拉起子进程并建立长连接，后续任务以 {@code sessionId} 复用同一个子进程并行录制
 * 多个房间。任意会话停止后子进程仍然常驻。</p>
 */
public class TiktokRecorderClient {

    private static final Logger log = LoggerFactory.getLogger(TiktokRecorderClient.class);

    /**
     * Marker that drainProcessOutput looks for in the child's output lines to tell that the child
     * has started.
     */
    public static final String READY_PREFIX = "TIKTOK_RECORDER_READY port=";

    /**
     * Largest frame the decoder accepts, 1 MiB; a longer frame raises an error that
     * exceptionCaught answers by closing the channel.
     */
    private static final int MAX_FRAME = 1024 * 1024;
    /**
     * Upper bound on waiting for the READY line; a child that exits sooner releases the wait
     * early.
     */
    private static final int START_TIMEOUT_SECONDS = 20;

    private static final TiktokRecorderClient INSTANCE = new TiktokRecorderClient();

    /**
     * Guards the replacement of process, group and channel; write and dispatch read the channel
     * and the consumer map without it.
     */
    private final Object lock = new Object();

    /** sessionId -> 事件回调 */
    private final Map<String, Consumer<RecorderMessage>> sessionConsumers = new ConcurrentHashMap<>();

    /**
     * Ensures only one shutdown hook is added, even when the child is relaunched.
     */
    private final AtomicBoolean shutdownHookRegistered = new AtomicBoolean(false);

    /**
     * process, group and channel are set together by launchProcess and nulled together by
     * destroyProcess.
     */
    private Process process;
    private EventLoopGroup group;
    private Channel channel;

    public static TiktokRecorderClient getInstance() {
        return INSTANCE;
    }

    private TiktokRecorderClient() {
    }

    /**
     * 启动一路抖音直播录制。
     *
     * @param startMessage  协议上的 START 指令（sessionId 必填）
     * @param eventConsumer 该 sessionId 收到的事件流回调；同一连接上事件会按 sessionId 过滤
     */
    public void startSession(RecorderMessage startMessage, Consumer<RecorderMessage> eventConsumer)
            throws Exception {
        // dispatch drops messages that have no sessionId, so a blank one could never receive
        // events.
        if (startMessage == null || startMessage.sessionId == null || startMessage.sessionId.isBlank()) {
            throw new IllegalArgumentException("sessionId is required");
        }
        ensureProcess();
        // The consumer is registered before START is sent so that replies find it; a second start
        // with the same sessionId replaces the earlier consumer.
        sessionConsumers.put(startMessage.sessionId, eventConsumer);
        try {
            write(startMessage);
            log.info("tiktok recorder session started, session={}, uniqueId={}",
                    startMessage.sessionId, startMessage.uniqueId);
        } catch (Exception e) {
            // If sending fails, the consumer is removed again so a failed start leaves no entry
            // behind.
            sessionConsumers.remove(startMessage.sessionId);
            throw e;
        }
    }

    public void stopSession(String sessionId) {
        if (sessionId == null) {
            return;
        }
        // Removed first, so events the child still sends for this session are dropped by dispatch.
        sessionConsumers.remove(sessionId);
        // STOP is only sent over a live connection; a send failure is logged, not thrown.
        if (isConnected()) {
            try {
                write(RecorderMessage.stop(sessionId));
            } catch (Exception e) {
                log.warn("send STOP fail, session={}", sessionId, e);
            }
        }
        log.info("tiktok recorder session stopped, session={}, remaining={}",
                sessionId, sessionConsumers.size());
    }

    /**
     * 优雅关闭子进程。一般在客户端退出时由 {@link #registerShutdownHook} 触发。
     */
    public void shutdown() {
        synchronized (lock) {
            destroyProcess();
        }
    }

    private void ensureProcess() throws Exception {
        synchronized (lock) {
            // A live child with an active channel is reused. Anything else is torn down and
            // relaunched, and that teardown clears every registered consumer.
            if (isHealthy()) {
                return;
            }
            destroyProcess();
            launchProcess();
            registerShutdownHook();
        }
    }

    private boolean isHealthy() {
        return process != null && process.isAlive() && isConnected();
    }

    private boolean isConnected() {
        return channel != null && channel.isActive();
    }

    private void launchProcess() throws Exception {
        // Binding port 0 finds a free port; the probe socket is closed before the child starts so
        // the child can bind that port itself.
        int port = findFreePort();
        File jar = TiktokRecorderLocator.locateJar();
        File javaBin = TiktokRecorderLocator.locateJava();

        ProcessBuilder builder = new ProcessBuilder(
                javaBin.getAbsolutePath(),
                "--add-opens",
                "java.base/java.net=ALL-UNNAMED",
                "-jar",
                jar.getAbsolutePath(),
                "--port",
                String.valueOf(port)
        );
        // Merging stderr into stdout lets the single drain thread read all of the child's output,
        // so neither pipe is left unread.
        builder.redirectErrorStream(true);
        this.process = builder.start();

        CountDownLatch processReadyLatch = drainProcessOutput(process);
        // A missing READY line is only logged; a child that has died is caught by the alive check
        // below.
        if (!processReadyLatch.await(START_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            log.warn("did not observe READY line, still try to connect port={}", port);
        }
        if (!process.isAlive()) {
            int exitValue = process.exitValue();
            destroyProcess();
            throw new IllegalStateException("TiktokRecorder 进程启动失败, exit=" + exitValue);
        }

        // One event-loop thread serves this single connection.
        group = new NioEventLoopGroup(1);
        CountDownLatch readyLatch = new CountDownLatch(1);
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Inbound, a 4-byte length at offset 0 is read and stripped, frames over
                        // MAX_FRAME are rejected, and the bytes become a UTF-8 string. Outbound
                        // handlers run in reverse order, so a String is encoded to UTF-8 and then
                        // given its 4-byte length prefix.
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(MAX_FRAME, 0, 4, 0, 4));
                        ch.pipeline().addLast(new LengthFieldPrepender(4));
                        ch.pipeline().addLast(new StringDecoder(StandardCharsets.UTF_8));
                        ch.pipeline().addLast(new StringEncoder(StandardCharsets.UTF_8));
                        ch.pipeline().addLast(new SimpleChannelInboundHandler<String>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, String raw) {
                                RecorderMessage message = TiktokRecorderClient.readMessage(raw);
                                if (message == null) {
                                    return;
                                }
                                // A READY message releases the wait in launchProcess and is never
                                // dispatched to sessions.
                                if (MessageType.READY.equals(message.type)) {
                                    readyLatch.countDown();
                                    return;
                                }
                                TiktokRecorderClient.this.dispatch(message);
                            }

                            @Override
                            public void channelInactive(ChannelHandlerContext ctx) {
                                log.warn("tiktok recorder channel inactive");
                                // When destroyProcess closes the channel, it has already emptied
                                // the consumer map before doing so.
                                TiktokRecorderClient.this.notifyAllDisconnected();
                            }

                            @Override
                            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                                log.warn("tiktok recorder channel error", cause);
                                ctx.close();
                            }
                        });
                    }
                });

        Exception last = null;
        // Makes up to 30 attempts 200 ms apart, about 6 s plus connect time, because the child may
        // not be listening yet.
        for (int i = 0; i < 30; i++) {
            try {
                channel = bootstrap.connect("127.0.0.1", port).sync().channel();
                // Cleared on success, so the error kept is from the last failed attempt only.
                last = null;
                break;
            } catch (Exception e) {
                last = e;
                Thread.sleep(200);
            }
        }
        if (!isConnected()) {
            destroyProcess();
            throw new IllegalStateException("连接 TiktokRecorder 失败", last);
        }
        // Waits up to 5 s for READY on the socket; a timeout is logged and START is sent anyway.
        if (!readyLatch.await(5, TimeUnit.SECONDS)) {
            log.warn("wait READY timeout, continue to send START");
        }
        log.info("tiktok recorder process ready, port={}", port);
    }

    private void dispatch(RecorderMessage message) {
        String sessionId = message.sessionId;
        // Messages with no sessionId, or for a session already stopped, are dropped. Consumers run
        // on the event-loop thread, so a slow consumer delays every later message.
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        Consumer<RecorderMessage> consumer = sessionConsumers.get(sessionId);
        if (consumer != null) {
            consumer.accept(message);
        }
    }

    private void notifyAllDisconnected() {
        // 把连接断开事件广播给所有 session
        RecorderMessage disconnected = new RecorderMessage();
        disconnected.type = MessageType.EVENT;
        disconnected.eventType = EventType.DISCONNECTED;
        sessionConsumers.forEach((sessionId, consumer) -> {
            // Each consumer gets its own copy carrying its own sessionId; an exception from one
            // consumer is logged so the rest are still notified.
            RecorderMessage copy = new RecorderMessage();
            copy.type = disconnected.type;
            copy.eventType = disconnected.eventType;
            copy.sessionId = sessionId;
            try {
                consumer.accept(copy);
            } catch (Exception e) {
                log.warn("notify disconnect fail, session={}", sessionId, e);
            }
        });
        // After a disconnect no session stays registered, so further events need a new
        // startSession.
        sessionConsumers.clear();
    }

    private void destroyProcess() {
        // Each field is nulled before its resource is closed, so isConnected and isHealthy report
        // false from this point on.
        sessionConsumers.clear();
        Channel currentChannel = this.channel;
        this.channel = null;
        if (currentChannel != null) {
            try {
                // The close waits at most 2 s, and its errors are ignored so that the group and
                // the process are still stopped.
                currentChannel.close().awaitUninterruptibly(2, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
        }
        EventLoopGroup currentGroup = this.group;
        this.group = null;
        if (currentGroup != null) {
            currentGroup.shutdownGracefully();
        }
        Process currentProcess = this.process;
        this.process = null;
        if (currentProcess != null && currentProcess.isAlive()) {
            // Asks the child to terminate, then forces it after 3 s; on interruption the flag is
            // restored and the child is killed at once.
            currentProcess.destroy();
            try {
                if (!currentProcess.waitFor(3, TimeUnit.SECONDS)) {
                    currentProcess.destroyForcibly();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                currentProcess.destroyForcibly();
            }
        }
    }

    private void registerShutdownHook() {
        if (shutdownHookRegistered.compareAndSet(false, true)) {
            // The hook calls shutdown, which takes the lock and destroys whichever child is
            // current at exit.
            Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "tiktok-recorder-shutdown"));
        }
    }

    private void write(RecorderMessage message) {
        if (!isConnected()) {
            throw new IllegalStateException("tiktok recorder is not connected");
        }
        try {
            String json = JacksonUtil.getObjectMapper().writeValueAsString(message);
            // The write future is not awaited, so this returns without waiting for the bytes to be
            // sent.
            channel.writeAndFlush(json);
        } catch (Exception e) {
            throw new IllegalStateException("send recorder message fail", e);
        }
    }

    private static RecorderMessage readMessage(String raw) {
        try {
            // Returns null on malformed JSON; the handler skips null after it has been logged.
            return JacksonUtil.getObjectMapper().readValue(raw, RecorderMessage.class);
        } catch (Exception e) {
            log.warn("parse recorder message fail: {}", raw, e);
            return null;
        }
    }

    private static int findFreePort() throws IOException {
        // Port 0 lets the OS pick a free ephemeral port, which is read back before the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            socket.setReuseAddress(true);
            return socket.getLocalPort();
        }
    }

    private CountDownLatch drainProcessOutput(Process currentProcess) {
        CountDownLatch readyLatch = new CountDownLatch(1);
        // A daemon thread, so it does not keep the JVM alive; it logs every line and ends when the
        // child's output closes.
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(currentProcess.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.info("[TiktokRecorder] {}", line);
                    if (line.contains(READY_PREFIX)) {
                        readyLatch.countDown();
                    }
                }
            } catch (IOException ignored) {
            } finally {
                // Releases the wait once the child whose output ended has exited, so a crashed
                // child does not cost the full 20 s.
                if (readyLatch.getCount() > 0) {
                    currentProcess.onExit().thenRun(readyLatch::countDown);
                }
            }
        }, "tiktok-recorder-stdout");
        thread.setDaemon(true);
        thread.start();
        return readyLatch;
    }
}
