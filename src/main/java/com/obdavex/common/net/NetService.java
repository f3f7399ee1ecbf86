/*
 * Sends HTTP requests over HttpURLConnection, follows redirects by hand, and reads or saves the
 * responses. connect runs one hop per loop pass through open, which applies the proxy from
 * getProxy, the timeouts and the caller's headers; it writes any body and returns the first
 * response that is not followed, with the connection still open. sendGet, getPage, getDestUrl and
 * downloadFile consume that connection and disconnect it in a finally block. Body reads pass
 * through decode for gzip or deflate, and text is decoded with the charset from charsetOf. Proxy
 * system properties are read again on every hop, so changing them affects the next request.
 */
package com.obdavex.common.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDK 之上的 HTTP 请求：GET，有 body 时 POST；请求头、超时、跟随跳转（含 http 与 https 之间），
 * 代理取自 ProxyConfig 写入的系统属性 proxyAddress / proxyPort / proxyType
 */
public class NetService {

    private static final Logger log = LoggerFactory.getLogger(NetService.class);

    private static final int MAX_REDIRECTS = 10;

    private static final Pattern CHARSET_PATTERN = Pattern.compile("charset=\\s*\"?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);

    /**
     * 发出请求并跟随跳转，返回已拿到响应头的连接（HTTP 错误码不抛出，由调用者读 getResponseCode）
     */
    public static HttpURLConnection connect(RequestParam requestParam) throws IOException {
        String url = requestParam.getUrl();
        String method = requestParam.getEffectiveMethod();
        String body = requestParam.getBody();
        // hop counts the redirects already followed: hops 0 to 9 may follow a redirect, and a
        // redirect seen at hop 10 throws, so at most MAX_REDIRECTS redirects are followed.
        for (int hop = 0; ; hop++) {
            HttpURLConnection connection = open(url, requestParam);
            connection.setRequestMethod(method);
            // The body is written only for a non-GET method; after a 301, 302 or 303 the body is
            // set to null below, so later hops send none.
            if (body != null && !"GET".equals(method)) {
                connection.setDoOutput(true);
                // The check ignores case, so a caller's "content-type" header suppresses this
                // default; open has already copied that header onto the connection.
                if (!hasHeader(requestParam.getHeaders(), "Content-Type")) {
                    connection.setRequestProperty("Content-Type",
                            requestParam.getContentType() != null ? requestParam.getContentType() : RequestParam.JSON_CONTENT_TYPE);
                }
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and reads the status line, so the Location header
            // is available from here on.
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Non-3xx codes (including 4xx and 5xx), 304 Not Modified, and a 3xx without Location
            // all end the loop; callers must inspect the status themselves.
            if (code < 300 || code > 399 || code == 304 || location == null) {
                return connection;
            }
            if (hop >= MAX_REDIRECTS) {
                throw new IOException("跳转次数过多：" + requestParam.getUrl());
            }
            // The redirecting connection is released before a fresh one is opened for the next
            // hop.
            connection.disconnect();
            url = new URL(new URL(url), location).toString();
            // 307 and 308 keep the method and body; every other redirect is replayed as a bodiless
            // GET.
            if (code != 307 && code != 308) {
                method = "GET";
                body = null;
            }
        }
    }

    private static HttpURLConnection open(String url, RequestParam requestParam) throws IOException {
        Proxy proxy = getProxy();
        URL target = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? target.openConnection() : target.openConnection(proxy));
        // Redirects are handled by connect's loop, so the connection's own following is turned
        // off.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(requestParam.getConnectTimeout());
        connection.setReadTimeout(requestParam.getReadTimeout());
        connection.setUseCaches(false);
        if (requestParam.getHeaders() != null) {
            for (Map.Entry<String, String> header : requestParam.getHeaders().entrySet()) {
                // Headers with a null name or value are skipped instead of being passed to
                // setRequestProperty.
                if (header.getKey() != null && header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        }
        return connection;
    }

    private static boolean hasHeader(Map<String, String> headers, String name) {
        return headers != null && headers.keySet().stream().anyMatch(name::equalsIgnoreCase);
    }

    /**
     * ProxyConfig 设置的代理；没有设置时为 null（直连或按系统设置）
     */
    public static Proxy getProxy() {
        String address = System.getProperty("proxyAddress");
        String port = System.getProperty("proxyPort");
        // A proxy is used only when both the address and the port are non-blank; otherwise null
        // makes open call the plain openConnection().
        if (address == null || address.isBlank() || port == null || port.isBlank()) {
            return null;
        }
        Proxy.Type type = Proxy.Type.HTTP;
        String typeName = System.getProperty("proxyType");
        if (typeName != null && !typeName.isBlank()) {
            // The name is upper-cased before Proxy.Type.valueOf, so "socks" works, but a name
            // other than DIRECT, HTTP or SOCKS throws IllegalArgumentException.
            type = Proxy.Type.valueOf(typeName.trim().toUpperCase(Locale.ROOT));
        }
        if (type == Proxy.Type.DIRECT) {
            // NO_PROXY makes openConnection(proxy) connect directly, even when a default proxy is
            // configured, unlike null.
            return Proxy.NO_PROXY;
        }
        // A non-numeric port makes parseInt throw NumberFormatException, which propagates out of
        // connect.
        return new Proxy(type, new InetSocketAddress(address.trim(), Integer.parseInt(port.trim())));
    }

    /**
     * 读出连接的响应文本；状态码 400 及以上时抛 IOException，信息含状态码和响应内容
     */
    public static String sendGet(HttpURLConnection connection) throws IOException {
        try {
            // Any connection is read here, including POST responses returned by connect; only the
            // status code decides between error and body.
            int code = connection.getResponseCode();
            if (code >= 400) {
                String error = readError(connection);
                // The message carries at most 500 characters of the error body from readError, and
                // omits the colon when that body is empty.
                throw new IOException("HTTP " + code + " " + connection.getURL() + (error.isEmpty() ? "" : "：" + error));
            }
            try (InputStream inputStream = decode(connection, connection.getInputStream())) {
                // The whole body is buffered in memory before it is decoded as text.
                return new String(inputStream.readAllBytes(), charsetOf(connection));
            }
        } finally {
            // The connection is disconnected on every path, so it cannot be read again after this
            // call.
            connection.disconnect();
        }
    }

    public static String getPage(RequestParam requestParam) throws IOException {
        return sendGet(connect(requestParam));
    }

    public static String getPage(String url) throws IOException {
        return getPage(RequestParam.newInstance(url));
    }

    /**
     * 跟随全部跳转后的最终地址
     */
    public static String getDestUrl(String url) throws IOException {
        // The response body is never read; only the URL of the last hop is needed.
        HttpURLConnection connection = connect(RequestParam.newInstance(url));
        try {
            // Each hop opens a new connection, so getURL here is the final target after all
            // redirects.
            return connection.getURL().toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * 下载到文件（先写同目录的 .part，完成后改名）；状态码 400 及以上时抛 IOException
     */
    public static void downloadFile(RequestParam requestParam, String path) throws IOException {
        HttpURLConnection connection = connect(requestParam);
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                // Unlike sendGet, the error message does not include the response body.
                throw new IOException("HTTP " + code + " " + connection.getURL());
            }
            File file = new File(path);
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) {
                // The result of mkdirs is ignored; if the directory still does not exist,
                // Files.copy below throws.
                parent.mkdirs();
            }
            // Writing to "path.part" means a failed or interrupted copy never leaves partial data
            // under the final name.
            File part = new File(path + ".part");
            try (InputStream inputStream = decode(connection, connection.getInputStream())) {
                Files.copy(inputStream, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The .part file sits in the same directory, so this move is a rename that replaces
            // any existing file.
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * 按 Content-Encoding 解压
     */
    public static InputStream decode(HttpURLConnection connection, InputStream inputStream) throws IOException {
        String encoding = connection.getContentEncoding();
        if (encoding == null) {
            return inputStream;
        }
        encoding = encoding.toLowerCase(Locale.ROOT);
        // The check uses contains, so "x-gzip" is treated as gzip; other encodings such as "br"
        // are returned undecoded.
        if (encoding.contains("gzip")) {
            return new GZIPInputStream(inputStream);
        }
        if (encoding.contains("deflate")) {
            // InflaterInputStream with its default Inflater expects zlib-wrapped deflate data.
            return new InflaterInputStream(inputStream);
        }
        return inputStream;
    }

    public static Charset charsetOf(HttpURLConnection connection) {
        String contentType = connection.getContentType();
        if (contentType != null) {
            // For example, "text/html; charset=\"GBK\"" yields GBK, because the pattern allows
            // spaces and an opening quote after "=".
            Matcher matcher = CHARSET_PATTERN.matcher(contentType);
            if (matcher.find()) {
                try {
                    return Charset.forName(matcher.group(1));
                } catch (Exception e) {
                    log.debug("unknown charset {}", matcher.group(1));
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static String readError(HttpURLConnection connection) {
        try (InputStream errorStream = connection.getErrorStream()) {
            if (errorStream == null) {
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The size is checked before each write, so up to 2000 bytes plus one 4096-byte buffer
            // may be collected before the loop stops.
            while ((n = errorStream.read(buffer)) != -1 && out.size() < 2000) {
                out.write(buffer, 0, n);
            }
            String text = out.toString(charsetOf(connection)).trim();
            // For example, a 1200-character error page is cut to its first 500 characters after
            // trimming.
            return text.length() > 500 ? text.substring(0, 500) : text;
        } catch (IOException e) {
            // A failure while reading the error body yields an empty string, so sendGet still
            // reports the status code.
            return "";
        }
    }
}
