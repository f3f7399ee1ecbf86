package com.obdavex.client.service;

import cn.hutool.core.util.ReUtil;

import com.obdavex.client.model.SnifferItemModel;
import com.obdavex.common.exceptions.SubProcessExecutionException;
import com.obdavex.common.utils.OSinfo;
import com.obdavex.common.utils.ProcessUtil;
import com.github.monkeywie.proxyee.exception.HttpProxyExceptionHandle;
import com.github.monkeywie.proxyee.intercept.HttpProxyInterceptInitializer;
import com.github.monkeywie.proxyee.intercept.HttpProxyInterceptPipeline;
import com.github.monkeywie.proxyee.intercept.common.FullRequestIntercept;
import com.github.monkeywie.proxyee.intercept.common.FullResponseIntercept;
import com.github.monkeywie.proxyee.server.HttpProxyServer;
import com.github.monkeywie.proxyee.server.HttpProxyServerConfig;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnifferService {

    private static final Logger log = LoggerFactory.getLogger(SnifferService.class);

    /**
     * True once a Windows or macOS proxy setup completed. The reset methods return at once while
     * it is false. Only resetMacProxy clears it, and only after every network service was reset.
     */
    static boolean setting = false;

    private static HttpProxyServer server;
    /**
     * Each matching request and each matching response is handed to the consumer as a separate
     * SnifferItemModel. A null pattern disables that filter, so two nulls capture everything.
     */
    public static CompletableFuture<Void> startSniffer(int port, Consumer<SnifferItemModel> snifferItemModelConsumer,
                                                       Pattern urlPattern, Pattern urlPassPattern) {
        HttpProxyServerConfig config = new HttpProxyServerConfig();
        // Decrypts HTTPS so that HTTPS bodies can be read. Clients then see the proxy's
        // certificate instead of the server's.
        config.setHandleSsl(true);
        // Both limits are 16384 bytes, above Netty's decoder defaults of 4096 for the initial line
        // and 8192 for headers.
        config.setMaxInitialLineLength(16384);
        config.setMaxHeaderSize(16384);
        return (server = new HttpProxyServer())
                .serverConfig(config)
                .proxyInterceptInitializer(new HttpProxyInterceptInitializer() {
                    @Override
                    public void init(HttpProxyInterceptPipeline pipeline) {
                        pipeline.addLast(new FullRequestIntercept() {
                            @Override
                            public boolean match(HttpRequest httpRequest, HttpProxyInterceptPipeline pipeline) {
                                // Printed before any filtering, so URIs that are not captured
                                // appear here too.
                                System.out.println(httpRequest.uri());
                                // contains() matches anywhere in the URI. For example, the pattern
                                // "api" matches "/v1/api/user?id=3".
                                if (urlPattern != null && !ReUtil.contains(urlPattern, httpRequest.uri())) {
                                    return false; // 如果未匹配到 要拦截的url 则返回 no
                                }
                                // The exclude pattern wins. A URI matching both patterns is not
                                // captured.
                                if (urlPassPattern != null && ReUtil.contains(urlPassPattern, httpRequest.uri())) {
                                    return false; // 如果匹配到 不拦截的url 则返回 no
                                }
                                return true;
                            }
                            @Override
                            public void handleRequest(FullHttpRequest fullHttpRequest, HttpProxyInterceptPipeline pipeline) {
                                String host = fullHttpRequest.headers().get("Host");
                                String uri = fullHttpRequest.uri();
                                if (host != null) {
                                    uri = (pipeline.getRequestProto().getSsl() ? "https://" : "http://") + host + uri;
                                }
                                SnifferItemModel snifferItemModel = new SnifferItemModel();
                                Map<String, String> headers = new HashMap<>();
                                // Keyed by header name, so a header sent more than once keeps only
                                // its last value.
                                fullHttpRequest.headers().forEach(k -> headers.put(k.getKey(), k.getValue()));
                                // Always decoded as UTF-8, whatever charset or encoding the
                                // headers declare. toString(Charset) leaves the reader index
                                // unchanged, so the request can still be forwarded afterwards.
                                String body = fullHttpRequest.content().toString(StandardCharsets.UTF_8);
                                snifferItemModel.setUrl(uri).setRequestBody(body).setRequestHeaders(headers);
                                // This item carries no response body. The matching response
                                // arrives later as its own item.
                                snifferItemModelConsumer.accept(snifferItemModel);
                            }
                        });
                        pipeline.addLast(new FullResponseIntercept() {
                            @Override
                            public boolean match(HttpRequest httpRequest, HttpResponse httpResponse, HttpProxyInterceptPipeline httpProxyInterceptPipeline) {
                                // The same filters as the request side, also tested against the
                                // request URI, so a captured response always has a captured
                                // request.
                                if (urlPattern != null && !ReUtil.contains(urlPattern, httpRequest.uri())) {
                                    return false; // 如果未匹配到 要拦截的url 则返回 no
                                }
                                if (urlPassPattern != null && ReUtil.contains(urlPassPattern, httpRequest.uri())) {
                                    return false; // 如果匹配到 不拦截的url 则返回 no
                                }
                                return true;
                            }

                            @Override
                            public void handleResponse(HttpRequest fullHttpRequest, FullHttpResponse httpResponse, HttpProxyInterceptPipeline pipeline) {
                                String host = fullHttpRequest.headers().get("Host");
                                String uri = fullHttpRequest.uri();
                                if (host != null) {
                                    uri = (pipeline.getRequestProto().getSsl() ? "https://" : "http://") + host + uri;
                                }
                                SnifferItemModel snifferItemModel = new SnifferItemModel();
                                Map<String, String> headers = new HashMap<>();
                                // These are the request's headers. Response headers are not
                                // recorded.
                                fullHttpRequest.headers().forEach(k -> headers.put(k.getKey(), k.getValue()));
                                String body = httpResponse.content().toString(StandardCharsets.UTF_8);
                                snifferItemModel.setUrl(uri).setResponseBody(body).setRequestHeaders(headers);
                                snifferItemModelConsumer.accept(snifferItemModel);
                            }
                        });
                    }
                }).httpProxyExceptionHandle(new HttpProxyExceptionHandle(){
                    @Override
                    public void beforeCatch(Channel clientChannel, Throwable cause)
                            throws Exception {
                        cause.printStackTrace();
                    }
                    @Override
                    public void afterCatch(Channel clientChannel, Channel proxyChannel, Throwable cause)
                            throws Exception {
                        cause.printStackTrace();
                    }
                }).startAsync(port).toCompletableFuture();
    }

    public static void stopSniffer() {
        if (server != null) {
            server.close();
            server = null;
        }
    }

    /**
     * Windows only. Edits the per-user Internet Settings in HKCU. The server is written before
     * ProxyEnable so that enabling never points at an old server value.
     */
    public static void setSystemProxy() {
        try {
            // If this command throws, the enable step is skipped and setting stays false.
            ProcessUtil.runCmd(new String[]{
                    "reg",
                    "add",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings",
                    "/v",
                    "ProxyServer",
                    "/t",
                    "REG_SZ",
                    "/d",
                    "http=127.0.0.1:9999;https=127.0.0.1:9999",
                    "/f"
            });

            ProcessUtil.runCmd(new String[]{
                    "reg",
                    "add",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings",
                    "/v",
                    "ProxyEnable",
                    "/t",
                    "REG_DWORD",
                    "/d",
                    "1",
                    "/f"
            });
            System.out.println("Registry settings updated ");
            // Reached only when both reg commands ran without throwing.
            setting = true;
        } catch (IOException | InterruptedException | SubProcessExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes ProxyServer, then writes ProxyEnable=0. Exit codes are only printed. setting is left
     * true, so a later call runs both commands again.
     */
    public static void resetSystemProxy() {
        if (!setting) {
            return;
        }
        try {
            String[] commandsRegDelete = {
                    "reg",
                    "delete",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings",
                    "/v",
                    "ProxyServer",
                    "/f"
            };
            ProcessBuilder pbRegDelete = new ProcessBuilder(commandsRegDelete);
            Process processRegDelete = pbRegDelete.start();
            // Blocks until reg exits. Its output is not read.
            int exitCodeRegDelete = processRegDelete.waitFor();
            System.out.println("Registry ProxyServer deleted with exit code: " + exitCodeRegDelete);

            String[] commandsRegDisable = {
                    "reg",
                    "add",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings",
                    "/v",
                    "ProxyEnable",
                    "/t",
                    "REG_DWORD",
                    "/d",
                    "0",
                    "/f"
            };
            ProcessBuilder pbRegDisable = new ProcessBuilder(commandsRegDisable);
            Process processRegDisable = pbRegDisable.start();
            int exitCodeRegDisable = processRegDisable.waitFor();
            System.out.println("Proxy disabled with exit code: " + exitCodeRegDisable);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries networksetup on every service first. If any service fails, the manual guide is shown
     * and setting stays false, so resetMacProxy will then do nothing, even for services that were
     * set.
     */
    public static void setMacProxy() {
        try {
            // 检查是否为 macOS 系统
            if (!OSinfo.isMacOS() && !OSinfo.isMacOSX()) {
                log.warn("当前系统不是 macOS，无法设置 macOS 代理");
                return;
            }

            // 首先尝试直接设置代理
            if (trySetMacProxyDirectly()) {
                setting = true;
                log.info("macOS 系统代理设置成功");
                return;
            }

            // 如果直接设置失败，显示操作指南
            showMacProxySetupGuide();

        } catch (Exception e) {
            log.error("设置 macOS 代理失败", e);
            showMacProxySetupGuide();
        }
    }

    private static boolean trySetMacProxyDirectly() {
        try {
            // 获取网络接口列表
            String[] networkServices = getNetworkServices();
            // No services means nothing was changed, so the caller falls back to the guide.
            if (networkServices.length == 0) {
                log.error("未找到可用的网络接口");
                return false;
            }

            boolean allSuccess = true;

            // 为每个网络接口设置代理
            for (String service : networkServices) {
                // Keeps going after a failure so every service is still attempted.
                if (!setProxyForNetworkService(service, "127.0.0.1", "9999")) {
                    allSuccess = false;
                }
            }

            return allSuccess;

        } catch (Exception e) {
            log.error("直接设置代理失败", e);
            return false;
        }
    }

    private static void showMacProxySetupGuide() {
        try {
            // Builds the modal dialog later on the Swing event thread and returns at once.
            // Exceptions thrown inside the lambda happen on that thread and are not caught by the
            // surrounding try.
            SwingUtilities.invokeLater(() -> {
                // 创建对话框
                JDialog guideDialog = new JDialog((Frame) null, "macOS 代理设置指南", true);
                guideDialog.setLayout(new BorderLayout());

                // 创建指南文本
                JTextArea guideText = new JTextArea();
                guideText.setEditable(false);
                guideText.setLineWrap(true);
                guideText.setWrapStyleWord(true);
                guideText.setFont(new Font("Dialog", Font.PLAIN, 14));

                String guide = "macOS 系统代理设置指南\n\n" +
                        "由于系统安全限制，需要手动设置代理。请按以下步骤操作：\n\n" +
                        "1. 打开\"系统偏好设置\" > \"网络\"\n" +
                        "2. 选择当前使用的网络连接（如 Wi-Fi）\n" +
                        "3. 点击\"高级\"按钮\n" +
                        "4. 切换到\"代理\"选项卡\n" +
                        "5. 勾选\"Web 代理(HTTP)\"和\"安全 Web 代理(HTTPS)\"\n" +
                        "6. 在服务器地址中输入：127.0.0.1\n" +
                        "7. 在端口号中输入：9999\n" +
                        "8. 点击\"好\"保存设置\n" +
                        "9. 点击\"应用\"使设置生效\n\n" +
                        "设置完成后，请重新启动嗅探功能。\n\n" +
                        "注意：使用完毕后，请记得关闭代理设置。\n";

                guideText.setText(guide);

                JScrollPane scrollPane = new JScrollPane(guideText);
                scrollPane.setPreferredSize(new Dimension(500, 400));

                // 创建按钮面板
                JButton openNetworkPrefsButton = new JButton("打开网络偏好设置");
                openNetworkPrefsButton.addActionListener(e -> {
                    try {
                        Runtime.getRuntime().exec("open /System/Library/PreferencePanes/Network.prefPane");
                    } catch (IOException ex) {
                        log.error("打开网络偏好设置失败", ex);
                    }
                });

                JButton closeButton = new JButton("关闭");
                closeButton.addActionListener(e -> guideDialog.dispose());

                JPanel buttonPanel = new JPanel();
                buttonPanel.add(openNetworkPrefsButton);
                buttonPanel.add(closeButton);

                guideDialog.add(scrollPane, BorderLayout.CENTER);
                guideDialog.add(buttonPanel, BorderLayout.SOUTH);

                guideDialog.pack();
                guideDialog.setLocationRelativeTo(null);
                guideDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                guideDialog.setVisible(true);
            });

        } catch (Exception e) {
            // Console fallback. Only reached when scheduling the dialog itself throws.
            log.error("显示设置指南失败", e);
            System.out.println("\n=== macOS 代理设置指南 ===");
            System.out.println("请手动设置系统代理：");
            System.out.println("1. 打开系统偏好设置 > 网络");
            System.out.println("2. 选择当前网络连接 > 高级 > 代理");
            System.out.println("3. 设置 HTTP 和 HTTPS 代理为 127.0.0.1:9999");
            System.out.println("========================\n");
        }
    }

    /**
     * Four steps in order: the HTTP server, the HTTPS server, then both states on. A failure
     * part-way returns false but leaves the earlier steps applied.
     */
    private static boolean setProxyForNetworkService(String service, String host, String port) {
        try {
            // 设置 Web 代理 (HTTP)
            runCommand("networksetup", "-setwebproxy", service, host, port);
            // 设置 Secure Web 代理 (HTTPS)
            runCommand("networksetup", "-setsecurewebproxy", service, host, port);
            // 启用 Web 代理
            runCommand("networksetup", "-setwebproxystate", service, "on");
            // 启用 Secure Web 代理
            runCommand("networksetup", "-setsecurewebproxystate", service, "on");

            log.info("为网络接口 {} 设置代理成功: {}:{}", service, host, port);
            return true;

        } catch (Exception e) {
            log.error("为网络接口 {} 设置代理失败", service, e);
            return false;
        }
    }

    private static String[] getNetworkServices() {
        try {
            // Runs without waiting for the process to exit. The output is read until the stream
            // closes.
            Process process = Runtime.getRuntime().exec("networksetup -listallnetworkservices");
            String output = readProcessOutput(process);

            // 解析网络服务列表
            String[] lines = output.split("\n");
            // Empty output, or a header line alone, yields no services.
            if (lines.length <= 1) return new String[0]; // 第一行是标题

            // The first line is a header, not a service. Blank lines are dropped, and the leading
            // asterisk that marks a disabled service is not part of its name.
            return Arrays.stream(lines)
                    .skip(1) // 跳过标题行
                    .map(String::trim)
                    .map(line -> line.startsWith("*") ? line.substring(1).trim() : line)
                    .filter(line -> !line.isEmpty())
                    .toArray(String[]::new);

        } catch (Exception e) {
            log.error("获取网络接口列表失败", e);
            return new String[0];
        }
    }

    /**
     * Reads stdout only, with the platform default charset. Every line gets a trailing newline,
     * including the last.
     */
    private static String readProcessOutput(Process process) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
            return output.toString();
        }
    }

    /**
     * Only turns the proxy states off. If any service fails, setting stays true so a later call
     * retries every service, and the manual guide is shown.
     */
    public static void resetMacProxy() throws IOException, InterruptedException {
        if(!setting) {
            return;
        }
        try {
            if (!OSinfo.isMacOS() && !OSinfo.isMacOSX()) {
                log.warn("当前系统不是 macOS，无法重置 macOS 代理");
                return;
            }

            String[] networkServices = getNetworkServices();
            if (networkServices.length == 0) {
                log.error("未找到可用的网络接口");
                return;
            }

            boolean allSuccess = true;

            // 为每个网络接口重置代理
            for (String service : networkServices) {
                // Continues after a failure so every service is still reset.
                if (!resetProxyForNetworkService(service)) {
                    allSuccess = false;
                }
            }

            if (allSuccess) {
                setting = false;
                log.info("macOS 系统代理重置成功");
            } else {
                log.warn("部分网络接口代理重置失败，请手动检查");
                showMacProxyResetGuide();
            }

        } catch (Exception e) {
            log.error("重置 macOS 代理失败", e);
            showMacProxyResetGuide();
        }
    }

    /**
     * Only switches the states off. The host and port stay stored for the service.
     */
    private static boolean resetProxyForNetworkService(String service) {
        try {
            runCommand("networksetup", "-setwebproxystate", service, "off");
            runCommand("networksetup", "-setsecurewebproxystate", service, "off");

            log.info("为网络接口 {} 重置代理成功", service);
            return true;

        } catch (Exception e) {
            log.warn("为网络接口 {} 重置代理失败", service);
            return false;
        }
    }

    private static void showMacProxyResetGuide() {
        try {
            // Same as the setup guide: the dialog is built on the event thread, and the catch
            // covers only the scheduling call.
            SwingUtilities.invokeLater(() -> {
                JDialog guideDialog = new JDialog((Frame) null, "macOS 代理重置指南", true);
                guideDialog.setLayout(new BorderLayout());

                JTextArea guideText = new JTextArea();
                guideText.setEditable(false);
                guideText.setLineWrap(true);
                guideText.setWrapStyleWord(true);
                guideText.setFont(new Font("Dialog", Font.PLAIN, 14));

                String guide = "macOS 代理重置指南\n\n" +
                        "请手动关闭系统代理设置：\n\n" +
                        "1. 打开\"系统偏好设置\" > \"网络\"\n" +
                        "2. 选择当前使用的网络连接\n" +
                        "3. 点击\"高级\"按钮\n" +
                        "4. 切换到\"代理\"选项卡\n" +
                        "5. 取消勾选\"Web 代理(HTTP)\"和\"安全 Web 代理(HTTPS)\"\n" +
                        "6. 点击\"好\"保存设置\n" +
                        "7. 点击\"应用\"使设置生效\n";

                guideText.setText(guide);

                JScrollPane scrollPane = new JScrollPane(guideText);
                scrollPane.setPreferredSize(new Dimension(500, 300));

                JButton openNetworkPrefsButton = new JButton("打开网络偏好设置");
                openNetworkPrefsButton.addActionListener(e -> {
                    try {
                        Runtime.getRuntime().exec("open /System/Library/PreferencePanes/Network.prefPane");
                    } catch (IOException ex) {
                        log.error("打开网络偏好设置失败", ex);
                    }
                });

                JButton closeButton = new JButton("关闭");
                closeButton.addActionListener(e -> guideDialog.dispose());

                JPanel buttonPanel = new JPanel();
                buttonPanel.add(openNetworkPrefsButton);
                buttonPanel.add(closeButton);

                guideDialog.add(scrollPane, BorderLayout.CENTER);
                guideDialog.add(buttonPanel, BorderLayout.SOUTH);

                guideDialog.pack();
                guideDialog.setLocationRelativeTo(null);
                guideDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                guideDialog.setVisible(true);
            });

        } catch (Exception e) {
            log.error("显示重置指南失败", e);
        }
    }

    /**
     * Any exception from ProcessUtil propagates to the caller, which treats it as a failure for
     * that service.
     */
    private static void runCommand(String... command) throws IOException, InterruptedException, SubProcessExecutionException {
        ProcessUtil.runCmd(command);
    }
}
