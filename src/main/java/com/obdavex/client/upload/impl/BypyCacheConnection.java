/*
 * Drives the bypy command-line tool for the Baidu cloud drive as a cache backend. Every call goes
 * through genParam, which prefixes the tool's directory and picks the output charset: GBK on
 * Windows, UTF-8 elsewhere. ProcessUtil then runs the command, and the console text is matched
 * against patterns. "whoami" output decides the login status. "info" brings up the authorization
 * URL for login. "-c" logs out and "refreshtoken" renews the token.
 */
package com.obdavex.client.upload.impl;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.model.cache.FileMeta;
import com.obdavex.client.upload.CacheConnection;
import com.obdavex.client.upload.LoginInfo;
import com.obdavex.client.upload.UploadFileParam;
import com.obdavex.common.model.ProcessParam;
import com.obdavex.common.stream.StreamExchange;
import com.obdavex.common.stream.observer.FinishOneExchangeListener;
import com.obdavex.common.stream.observer.ProgressListener;
import com.obdavex.common.utils.OSinfo;
import com.obdavex.common.utils.ProcessUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BypyCacheConnection implements CacheConnection {
    private static final Logger log = LoggerFactory.getLogger(BypyCacheConnection.class);
    /**
     * Directory that holds bypy, used both as the command prefix and as the process working
     * directory.
     */
    File workDir;

    public BypyCacheConnection(String workdir) {
        this.setWorkDir(new File(workdir));
    }

    public void setWorkDir(File workDir) {
        // A path to an existing file is replaced by its parent directory. Any other path is kept
        // as given.
        if (workDir.isFile()) {
            workDir = workDir.getParentFile();
        }
        this.workDir = workDir;
    }

    @Override
    public boolean checkUseStatus() throws Exception {
        // True only when "whoami" reports a user name. Failures count as not usable.
        return getLoginStatus() != null;
    }

    @Override
    public void upload(UploadFileParam uploadFileParam) throws Exception {
        // Unlike the aliyunpan variant, the full object name is passed as the remote path,
        // including the file name.
        String cmd = "bypy upload \"%s\" \"%s\"".formatted(uploadFileParam.getLocalFile().getAbsolutePath(), uploadFileParam.getObjectName());
        ProcessParam processParam = genParam(cmd);
        //最多等待4小时
        processParam.setWaitSecond(60 * 60 * 4);
        // The run ends when "100%" appears, with up to four hours allowed.
        processParam.setLeaveTextPattern("100%");

        processParam.setProgressListener(uploadFileParam.getProgressListener());
        try {
            ProcessUtil.execWithAsync(processParam);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException whose message shows "100%" counts as a completed upload.
            // All others are rethrown.
            if (e.getMessage() == null || !e.getMessage().contains("100%")) {
                throw e;
            }
        }
    }


    @Override
    public FileMeta checkFile(String objectName) {
        String cmd = "bypy list \"" + objectName + "\"";
        ProcessParam processParam = genParam(cmd);
        processParam.setLeaveTextPattern("!!!!!!!!!!!!");
        try {
            String rsp = ProcessUtil.execWithAsync(processParam);
            // The file counts as present when its object name appears anywhere in the list output.
            // Only the object name is filled in.
            if (rsp.contains(objectName)) {
                FileMeta fileMeta = new FileMeta();
                fileMeta.setObjectName(objectName);
                return fileMeta;
            } else {
                return null;
            }
        } catch (Exception e) {
            // Errors while listing are reported as a missing file.
            return null;
        }
    }

    public boolean checkToolExists() {
        String cmd = "bypy -h";
        ProcessParam processParam = genParam(cmd);
        // The help output must contain "百度网盘" (Baidu cloud drive) for the tool to be treated as
        // installed.
        String leaveText = "百度网盘";
        processParam.setLeaveTextPattern(leaveText);
        processParam.setWaitSecond(10);
        try {
            String rsp = ProcessUtil.execWithAsync(processParam);
            if (!rsp.contains(leaveText)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            log.error("bypy check fail", e);
            return false;
        }
    }

    public LoginInfo login() throws Exception {
        // "info" is run because, without a valid login, bypy prints the Baidu OAuth authorization
        // URL. The wait stops as soon as that URL appears.
        String cmd = "bypy info";
        ProcessParam processParam = genParam(cmd);
        processParam.setLeaveTextPattern("https:\\/\\/openapi.baidu.com\\/oauth\\/2.0\\/authorize");
        Process process = ProcessUtil.execWithSync(processParam.getCmd(), workDir);
        Charset charset = StandardCharsets.UTF_8;
        // On Windows the console output is decoded as GBK, matching genParam.
        if (OSinfo.isWindows()) {
            charset = Charset.forName("GBK");
        }
        StreamExchange streamExchange = new StreamExchange(process, processParam.getName(), charset);

        FinishOneExchangeListener finishOneExchangeListener = null;
        String leaveTextPattern = processParam.getLeaveTextPattern();
        // The pattern is always set above, so the listener exists for the await below.
        if (leaveTextPattern != null) {
            finishOneExchangeListener = new FinishOneExchangeListener(Pattern.compile(leaveTextPattern));
            streamExchange.getExchangeObserver().register(finishOneExchangeListener);//将结束的监听器注册进去，等待其完成任务
        }
        ProgressListener progressListener = processParam.getProgressListener();
        if (progressListener != null) {
            streamExchange.getExchangeObserver().register(progressListener);
        }
        streamExchange.start();
        // Waits at most 15 seconds. The URL search that follows decides the outcome, not the
        // await.
        finishOneExchangeListener.await(15, TimeUnit.SECONDS);
        //在控制台中寻找出要登录的url地址
        String print = streamExchange.getPrintContent();
        //使用正则筛选出要登录的url地址
        String loginUrl = ReUtil.getGroup0("https:\\/\\/openapi.baidu.com\\S+", print);
        // On success the running process and its StreamExchange go to the caller through
        // LoginInfo, and the caller completes the authorization.
        if (loginUrl != null) {
            LoginInfo loginInfo = new LoginInfo();
            loginInfo.setLoginUrl(loginUrl)
                    .setStreamExchange(streamExchange);
            return loginInfo;
        }
        // Without a URL, the process is killed and the streams closed before the TimeoutException.
        process.destroyForcibly();
        streamExchange.close();
        throw new TimeoutException();
    }

    public void logout() {
        String cmd = "bypy -c";
        ProcessParam processParam = genParam(cmd);
        try {
            // The wait ends once the output mentions bypy.parts.json.
            processParam.setLeaveTextPattern("bypy.parts.json");
            ProcessUtil.execWithAsync(processParam);
        } catch (Exception e) {
            // Any failure is rethrown unchecked, keeping the original message and cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * 主动刷新token
     */
    public void refreshToken() throws IOException, InterruptedException, TimeoutException {
        String cmd = "bypy refreshtoken";
        ProcessParam processParam = genParam(cmd);
        // No end pattern is set, so completion rests on ProcessUtil's own handling within the
        // default 30-second wait.
        ProcessUtil.execWithAsync(processParam);
    }

    public String getLoginStatus() {
        String cmd = "bypy whoami";
        ProcessParam processParam = genParam(cmd);
        // Ends on either a "Username:" line or the "authorize this app" prompt that bypy prints
        // when not logged in.
        String leaveText = "(Username:\\s+(\\S+))|authorize this app";
        processParam.setLeaveTextPattern(leaveText);
        processParam.setWaitSecond(10);
        try {
            String rsp = ProcessUtil.execWithAsync(processParam);
            if (rsp.contains("authorize this app")) {
                return null;
            }
            // Returns the token after "Username:", e.g. "Username: bob" gives "bob". It is null
            // when there is no such line.
            return ReUtil.getGroup1("Username:\\s+(\\S+)", rsp);
        } catch (Exception e) {
            return null;
        }
    }

    private ProcessParam genParam(String cmd) {
        String workDir = getWorkDir().getAbsolutePath();
        ProcessParam processParam = new ProcessParam();
        processParam.setName(cmd);
        if (StrUtil.isNotBlank(workDir)) {
            // Prefixes the quoted tool directory: workDir /opt/bp yields "/opt/bp/"bypy whoami.
            processParam.setCmd("\"" + workDir + File.separator + "\"" + cmd);
            processParam.setWorkDir(new File(workDir));
        } else {
            processParam.setCmd(cmd);
        }
        // Default limits: a 30-second wait, GBK on Windows and UTF-8 otherwise. Individual callers
        // shorten or lengthen the wait.
        processParam.setWaitSecond(30);
        Charset charset = StandardCharsets.UTF_8;
        if (OSinfo.isWindows()) {
            charset = Charset.forName("GBK");
        }
        processParam.setCharset(charset);
        return processParam;
    }

    public File getWorkDir() {
        return workDir;
    }

    @Override
    public void close() throws IOException {

    }

}
