package com.obdavex.stubs.tiktok;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for TiktokRecorder.jar, the outside program that records TikTok live chat (not in this
 * repository). It speaks the protocol TiktokRecorderClient uses: prints
 * "TIKTOK_RECORDER_READY port=N", listens on 127.0.0.1 at --port, and exchanges 4-byte
 * length-prefixed UTF-8 JSON frames. It sends READY on connect; for each START it relays the events
 * it is fed from the file {uniqueId}.jsonl beside its jar (one JSON object a line, such as
 * {"type":"EVENT","eventType":"COMMENT","userName":"Tom","content":"hi"}; lines appended later are
 * relayed too) with the session's id added, until STOP. It exits when the client disconnects.
 * JDK only, so it runs as a jar of this one class:
 * jar cfe TiktokRecorder.jar com.obdavex.stubs.tiktok.TiktokRecorderStandIn -C classes com/obdavex/stubs/tiktok
 */
public class TiktokRecorderStandIn {

    private static final Set<String> STOPPED = ConcurrentHashMap.newKeySet();

    private static DataOutputStream out;

    public static void main(String[] args) throws Exception {
        int port = 0;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        File feedDir = new File(TiktokRecorderStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("TIKTOK_RECORDER_READY port=" + server.getLocalPort());
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                send("{\"type\":\"READY\"}");
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    String json = new String(frame, StandardCharsets.UTF_8);
                    String type = field(json, "type");
                    String sessionId = field(json, "sessionId");
                    if ("START".equals(type)) {
                        File feed = new File(feedDir, field(json, "uniqueId") + ".jsonl");
                        new Thread(() -> relay(feed, sessionId), "relay-" + sessionId).start();
                    } else if ("STOP".equals(type)) {
                        STOPPED.add(sessionId);
                    }
                }
            } catch (IOException e) {
                System.out.println("client disconnected: " + e);
            }
        }
        System.exit(0);
    }

    private static void relay(File feed, String sessionId) {
        try {
            while (!feed.isFile() && !STOPPED.contains(sessionId)) {
                Thread.sleep(100);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(feed), StandardCharsets.UTF_8))) {
                while (!STOPPED.contains(sessionId)) {
                    String line = reader.readLine();
                    if (line == null) {
                        Thread.sleep(100);
                    } else if (line.trim().startsWith("{")) {
                        send("{\"sessionId\":\"" + sessionId + "\"," + line.trim().substring(1));
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("relay " + sessionId + " ended: " + e);
        }
    }

    private static synchronized void send(String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }
}
