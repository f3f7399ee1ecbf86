/*
 * Tests drive the shared UserServiceClient against an in-process BackendStubServer, whose port is
 * written into the ConfigUtil singleton before any test runs. A second loopback HttpServer serves
 * a plain page and an /api/ path that can be made to answer 503. register creates a fresh user by
 * requesting a verification code and reading it back from the backend. The client, config and
 * login token are shared by all tests, so login state carries from one test to the next, and
 * tearDown clears the token. The retry test repoints the backend URL at the second server and
 * restores it in its finally block.
 */
package com.obdavex.client.client;

import com.obdavex.client.exceptions.UserException;
import com.obdavex.client.model.AuthenticationResponse;
import com.obdavex.client.model.FindPasswordRequest;
import com.obdavex.client.model.RegisterRequest;
import com.obdavex.client.model.UserInfo;
import com.obdavex.client.service.DownloadService;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.client.util.SystemUtil;
import com.obdavex.common.component.Result;
import com.obdavex.stubs.backend.BackendStubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sign-in, membership gates and device fingerprint through UserServiceClient against the backend
 * stand-in started in-process.
 */
class AccountTest {

    static BackendStubServer backend;
    static HttpServer other;
    /**
     * Number of upcoming /api/ requests to answer with 503; with a value of 1, the first hit reads
     * 1 and gets 503, and the next reads 0 and gets 200.
     */
    static final AtomicInteger failuresLeft = new AtomicInteger();
    /**
     * Counts every /api/ request, so a test can tell how many attempts the client made.
     */
    static final AtomicInteger hits = new AtomicInteger();
    static final UserServiceClient client = UserServiceClient.INSTANCE;

    @BeforeAll
    static void setUp() throws Exception {
        // The config home is set only when it is still absent, so a value given by the build or by
        // an earlier test class in the same JVM is kept.
        if (System.getProperty("obdavex.config.home") == null) {
            System.setProperty("obdavex.config.home", Files.createTempDirectory("account").toString());
        }
        // Port 0 lets the system pick a free port, which is then read back for the backend URL.
        backend = BackendStubServer.start(0);
        ConfigUtil.getInstance().setVisitBackendUrlSelect(0).setBackendUrl("http://127.0.0.1:" + backend.getPort());
        // a web page, and a backend that answers 503 while failuresLeft > 0
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/page", ex -> reply(ex, 200, "text/html", "<html><body>video page</body></html>"));
        other.createContext("/api/", ex -> {
            hits.incrementAndGet();
            reply(ex, failuresLeft.getAndDecrement() > 0 ? 503 : 200, "application/json", "{\"code\":200,\"success\":true,\"data\":\"KEY\"}");
        });
        other.start();
    }

    static void reply(com.sun.net.httpserver.HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        // The exact body length is declared up front, so the body must be written in full before
        // close.
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    @AfterAll
    static void tearDown() {
        ConfigUtil.getInstance().setLoginToken(null);
        backend.stop();
        other.stop(0);
    }

    static String register(String password) throws Exception {
        // nanoTime keeps usernames unique, because every test registers on the same long-lived
        // backend.
        String username = "user" + System.nanoTime() + "@example.com";
        client.sendVerCode(username, "register");
        // The verification code is read straight from the backend instead of being delivered by
        // mail.
        RegisterRequest request = new RegisterRequest().setUsername(username).setPassword(password).setVerCode(backend.getVerCode(username));
        Result<AuthenticationResponse> result = client.register(request);
        assertTrue(result.isSuccess(), result.getMessage());
        // encrypted in place with the backend's public key before sending
        assertNotEquals(password, request.getPassword());
        return username;
    }

    @Test
    void newUserRegistersLogsInSeesAccountAndLogsOut() throws Exception {
        String username = register("secret-1");
        Result<AuthenticationResponse> login = client.login(username, "secret-1");
        assertTrue(login.isSuccess(), login.getMessage());
        assertTrue(ConfigUtil.getInstance().isLogin());
        assertEquals(login.getData().getToken(), ConfigUtil.getInstance().getLoginToken());

        UserInfo info = client.getUserInfo().getData();
        assertEquals(username, info.getUsername());
        assertFalse(client.isVip(), info.getUserLevel());
        assertTrue(client.getInviteRegisterUrl().getData().contains(info.getShareId()));
        // only the stand-in's own Java call makes a user paid
        backend.setPaid(username, true);
        // Clearing the login cache is what lets isVip see the paid flag that was set after its
        // first call.
        client.clearLoginCache();
        assertTrue(client.isVip());

        client.logout();
        assertFalse(ConfigUtil.getInstance().isLogin());
        assertFalse(client.getUserInfo().isSuccess());
    }

    @Test
    void wrongPasswordIsRefusedAndAFoundBackPasswordLogsIn() throws Exception {
        String username = register("secret-2");
        Result<AuthenticationResponse> refused = client.login(username, "wrong");
        assertFalse(refused.isSuccess());
        assertEquals("用户名或密码错误", refused.getMessage());

        client.sendVerCode(username, "findBackPassword");
        // A code that does not match the one the backend issued must be refused before the correct
        // code is tried.
        assertFalse(client.findBackPassword(new FindPasswordRequest().setUsername(username).setNewPassword("new-2").setVerCode("000000x")).isSuccess());
        assertTrue(client.findBackPassword(new FindPasswordRequest().setUsername(username).setNewPassword("new-2")
                .setVerCode(backend.getVerCode(username))).isSuccess());
        // After the reset, the old password must fail and only the new one logs in.
        assertFalse(client.login(username, "secret-2").isSuccess());
        assertTrue(client.login(username, "new-2").isSuccess());
    }

    @Test
    void siteExtractionIsRefusedWhenThePointsAreUsedUp() throws Exception {
        String username = register("secret-3");
        assertTrue(client.login(username, "secret-3").isSuccess());
        ConfigUtil.getInstance().setExtractTypeSelect(0);
        // A newly registered account has no points, so extracting even a loopback page is refused
        // with a UserException.
        UserException e = assertThrows(UserException.class,
                () -> DownloadService.getInstance().extractVideo("http://127.0.0.1:" + other.getAddress().getPort() + "/page"));
        assertEquals("(非会员)您的积分已耗尽！", e.getMessage());
    }

    @Test
    void deviceFingerprintIsIssuedOnceAndReusedFromItsFile() throws Exception {
        Path file = Path.of(SystemUtil.CONFIG_HOME, ".devicefp");
        // Both the in-memory cache and the file are cleared, so ensure has to request a new
        // fingerprint from the backend.
        forgetCachedFingerprint();
        Files.deleteIfExists(file);
        // A baseline is taken because other tests may already have requested fingerprints from the
        // shared backend.
        int issued = backend.getFingerprintRequests();

        DeviceFingerprintStore.ensure();
        String id = DeviceFingerprintStore.getCached();
        assertEquals("v2", Files.readAllLines(file).get(0));
        // The file must not contain the id in plain text.
        assertFalse(Files.readString(file).contains(id));
        // as after a restart: read back from the file, verified, not issued again
        forgetCachedFingerprint();
        assertEquals(null, DeviceFingerprintStore.ensureQuietly());
        assertEquals(id, DeviceFingerprintStore.getCached());
        // Exactly one request across both ensure calls shows that the second value came from the
        // file.
        assertEquals(issued + 1, backend.getFingerprintRequests());
    }

    static void forgetCachedFingerprint() throws Exception {
        // Reflection resets the private static cache to null, as a fresh JVM would have it.
        Field field = DeviceFingerprintStore.class.getDeclaredField("cachedFingerprintId");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    void anIOExceptionFromTheBackendIsRetriedOnce() throws Exception {
        String backendUrl = ConfigUtil.getInstance().getBackendUrl();
        ConfigUtil.getInstance().setBackendUrl("http://127.0.0.1:" + other.getAddress().getPort());
        try {
            hits.set(0);
            failuresLeft.set(1);
            // With failuresLeft at 1, the first attempt gets 503 and the single retry gets 200, so
            // KEY comes back after 2 hits.
            assertEquals("KEY", client.getPublicKey());
            assertEquals(2, hits.get());

            hits.set(0);
            failuresLeft.set(2);
            // With failuresLeft at 2, both attempts get 503, and the IOException carries that
            // status.
            IOException e = assertThrows(IOException.class, client::getPublicKey);
            assertTrue(e.getMessage().contains("503"), e.getMessage());
            // Two hits, not three, shows the client retries only once.
            assertEquals(2, hits.get());
        } finally {
            ConfigUtil.getInstance().setBackendUrl(backendUrl);
        }
    }
}
