/*
 * Sends requests to the backend chosen in the app settings and turns JSON replies into typed
 * Result objects. retryRequest builds the URL from getHost plus a path, adds the shared headers
 * through fillBaseHeader and calls NetService. On an IOException it records the failure in
 * markHostException and tries again. Callers then hand the returned text to resultTransfer.
 */
package com.obdavex.client.client;

import cn.hutool.core.lang.ParameterizedTypeImpl;
import cn.hutool.json.JSONUtil;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.client.util.JacksonUtil;
import com.obdavex.client.util.SystemUtil;
import com.obdavex.common.component.Result;
import com.obdavex.common.enums.VisitBackendUrlEnum;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.utils.KeyUtil;
import com.obdavex.common.utils.OSinfo;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseClient {

    private static final Logger log = LoggerFactory.getLogger(BaseClient.class);

    private final ObjectMapper objectMapper = JacksonUtil.getObjectMapper();

    /**
     * Filled from the client.list system property, which is parsed as a JSON array of strings; its
     * size bounds clientIndex.
     */
    private final List<String> clientList;

    private String _host;

    private final AtomicInteger hostExceptionCounter = new AtomicInteger(0);

    int clientIndex = 0;

    public BaseClient() {
        String clientListStr = System.getProperty("client.list");
        clientList = JSONUtil.parseArray(clientListStr).toList(String.class);
    }

    /**
     * Every third recorded failure moves clientIndex one step through clientList, wrapping to 0,
     * and resets the counter; with three entries, index 2 becomes 0. An empty clientList makes the
     * modulo throw ArithmeticException.
     */
    protected synchronized void markHostException() {
        int failureCount = hostExceptionCounter.incrementAndGet();
        if (failureCount > 2) {
            clientIndex = (clientIndex + 1) % clientList.size();
            hostExceptionCounter.set(0);
        }
    }

    /**
     * Reads the saved index from ConfigUtil on every call, so a changed setting applies to the
     * next request; the index must be a valid VisitBackendUrlEnum ordinal.
     */
    public static synchronized String getHost() {
        return VisitBackendUrlEnum.values()[ConfigUtil.getInstance().getVisitBackendUrlSelect()].getUrl();
    }

    /**
     * 统一填充基础请求参数
     */
    protected void fillBaseHeader(RequestParam requestParam) {
        String os = OSinfo.getOSname().name();
        String clientInfo = KeyUtil.constructKey("_", SystemUtil.getSystemInfo(), System.getProperty("app.version"));
        requestParam.addHeader("Content-Type", "application/json")
                .addHeader("KdSystem", "Kedou")
                .addHeader("Referer", getHost())
                .addHeader("User-Agent", String.format(" wget (%s)", os))
                .addHeader("client", String.format("%s", clientInfo))
                .addHeader("version-index", System.getProperty("version.index"))
                .addHeader("lang", LocaleEnum.values()[ConfigUtil.getInstance().getLanguageSelected()].name());
        // The bearer token is sent only when ConfigUtil reports a login; anonymous requests carry
        // the other headers alone.
        if (ConfigUtil.getInstance().isLogin()) {
            requestParam.addHeader("Authorization", "Bearer " + ConfigUtil.getInstance().getLoginToken());
        }
    }

    /**
     * 统一进行结果转换
     */
    protected <T> Result<T> resultTransfer(String content, Class<T> rspClass) throws IOException {
        // Binds rspClass as the type argument of Result so Jackson builds the data field as T
        // rather than as a map.
        JavaType javaType = objectMapper.getTypeFactory().constructParametricType(Result.class, rspClass);
        Result<T> result;
        try {
            result = objectMapper.readValue(content, javaType);
        } catch (Exception e) {
            // 如果发生异常，尝试使用hutool转换
            try {
                // This fallback parses with the same Result<rspClass> type, so data is still
                // converted to T. If both parsers fail, the caller gets an IOException.
                result = JSONUtil.toBean(content, new ParameterizedTypeImpl(new Type[]{rspClass}, null, Result.class), false);
            } catch (Exception exception) {
                // Both parse exceptions are dropped; callers see only this message, which asks the
                // user to update the app.
                throw new IOException("请求内容转换失败，可能当前版本非最新。请确保当前应用版本为最新版本！");
            }
        }
        return result;
    }

    /**
     * 统一重试逻辑，默认2次
     */
    protected String retryRequest(RequestParam requestParam, String path) throws Exception {
        return retryRequest(requestParam, path, 2);
    }

    /**
     * 统一重试逻辑，默认2次
     */
    protected String retryRequest(String path) throws Exception {
        return retryRequest(new RequestParam(), path, 2);
    }

    /**
     * 统一重试逻辑
     */
    protected String retryRequest(RequestParam requestParam, String path, int retryTime) throws Exception {
        Exception exception = null;
        // Post-decrement makes the count a number of attempts: with 2, the body runs while the
        // count is 2 and 1, then 0 ends the loop and the last IOException is rethrown. Callers
        // pass a positive count.
        while (retryTime-- > 0) {
            try {
                String host = getHost();
                // Host and headers are rebuilt on each attempt, so a backend setting changed
                // between attempts is used.
                requestParam.setUrl(host + path);
                fillBaseHeader(requestParam);
                return NetService.getPage(requestParam);
            } catch (IOException e) {
                exception = e;
                markHostException();
            }
        }
        throw exception;
    }
}
