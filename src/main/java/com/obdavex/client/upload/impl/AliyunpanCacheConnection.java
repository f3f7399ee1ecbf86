/*
 * Drives the aliyunpan command-line tool as a cache backend. Each operation builds a ProcessParam
 * through genParam, runs the tool through ProcessUtil, and judges the result by matching patterns
 * in the console text. The "who" output gives the login status, and checkUseStatus relies on it.
 * login starts the tool's authorization flow and hands back the login URL together with the
 * still-running StreamExchange. logout answers the tool's y/n prompt. Every command is prefixed
 * with workDir and runs inside it.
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

public class AliyunpanCacheConnection implements CacheConnection {
    private static final Logger log = LoggerFactory.getLogger(AliyunpanCacheConnection.class);
    /**
     * Directory that holds the tool: genParam prefixes it to every command and uses it as the
     * process working directory.
     */
    File workDir;

    public AliyunpanCacheConnection(String workdir) {
        this.setWorkDir(new File(workdir));
    }

    public void setWorkDir(File workDir) {
        // A path to an existing file is reduced to its parent directory. A directory, or a path
        // that does not exist (isFile is false), is kept as given.
        if (workDir.isFile()) {
            workDir = workDir.getParentFile();
        }
        this.workDir = workDir;
    }

    @Override
    public boolean checkUseStatus() throws Exception {
        // True only when "who" yields a nickname. A missing login and any failure to run the tool
        // both come back as null.
        return getLoginStatus() != null;
    }

    @Override
    public void upload(UploadFileParam uploadFileParam) throws Exception {
        // aliyunpan 的最后一个参数是目标目录
        String cmd = "aliyunpan upload \"%s\" \"%s\"".formatted(uploadFileParam.getLocalFile().getAbsolutePath(), StrUtil.subBefore(uploadFileParam.getObjectName(), "/", true));
        ProcessParam processParam = genParam(cmd);
        //最多等待4小时
        processParam.setWaitSecond(60 * 60 * 4);
        // The run ends once the output shows 100% or 100.00%, or the upload-result line.
        processParam.setLeaveTextPattern("(100(.00)?%)|(文件上传结果：)");

        processParam.setProgressListener(uploadFileParam.getProgressListener());
        try {
            ProcessUtil.execWithAsync(processParam);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException whose message already contains "100.00%" is taken as a
            // finished upload and swallowed. Any other message, or a null one, is rethrown.
            if (e.getMessage() == null || !e.getMessage().contains("100.00%")) {
                throw e;
            }
        }
    }


    @Override
    public FileMeta checkFile(String objectName) {
        // objectName must contain "/". With none, lastIndexOf gives -1 and substring(0, -1) throws
        // outside the try below, so the exception reaches the caller.
        String dir = objectName.substring(0, objectName.lastIndexOf("/"));
        String filename = objectName.substring(objectName.lastIndexOf("/") + 1);
        String cmd = "aliyunpan ls \"" + dir + "\"";
        ProcessParam processParam = genParam(cmd);
        // Stops on either the "directory does not exist" text or the total-count line printed
        // after a listing.
        processParam.setLeaveTextPattern("(指定目录不存)|(文件总数)");
        try {
            String rsp = ProcessUtil.execWithAsync(processParam);
            // (?m) lets $ match at each line end, and Pattern.quote keeps dots in the name
            // literal. A line such as "... 12:30  c.mp4" counts as a hit: two digits, whitespace,
            // then exactly the file name. The returned meta carries only the object name.
            if (ReUtil.contains("(?m):\\d{2}\\s+" + Pattern.quote(filename) + "\\s*$", rsp)) {
                FileMeta fileMeta = new FileMeta();
                fileMeta.setObjectName(objectName);
                return fileMeta;
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any failure to run or parse the listing is reported the same way as an absent file.
            return null;
        }
    }

    public boolean checkToolExists() {
        String cmd = "aliyunpan -h";
        ProcessParam processParam = genParam(cmd);
        // The help text is expected to contain the tool's own name. Any exception or missing text
        // reports the tool as absent.
        String leaveText = "aliyunpan";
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
            log.error("aliyunpan check fail", e);
            return false;
        }
    }

    public LoginInfo login() throws Exception {
        String cmd = "aliyunpan login";
        ProcessParam processParam = genParam(cmd);
        // The wait ends as soon as the authorization URL appears in the console output.
        processParam.setLeaveTextPattern("https:\\/\\/openapi.alipan.com\\/oauth\\/authorize");
        // The process is started directly so it can keep running after this method returns. The
        // caller finishes the login in it.
        Process process = ProcessUtil.execWithSync(processParam.getCmd(), workDir);
        Charset charset = StandardCharsets.UTF_8;
        if (OSinfo.isWindows()) {
        }
        StreamExchange streamExchange = new StreamExchange(process, processParam.getName(), charset);

        FinishOneExchangeListener finishOneExchangeListener = null;
        String leaveTextPattern = processParam.getLeaveTextPattern();
        // The pattern is always set a few lines above, so the listener is non-null here, and the
        // await below depends on that.
        if (leaveTextPattern != null) {
            finishOneExchangeListener = new FinishOneExchangeListener(Pattern.compile(leaveTextPattern));
            streamExchange.getExchangeObserver().register(finishOneExchangeListener);//将结束的监听器注册进去，等待其完成任务
        }
        ProgressListener progressListener = processParam.getProgressListener();
        if (progressListener != null) {
            streamExchange.getExchangeObserver().register(progressListener);
        }
        streamExchange.start();
        // Waits up to 15 seconds. The await result is not checked; the URL search below decides
        // between success and failure.
        finishOneExchangeListener.await(15, TimeUnit.SECONDS);
        //在控制台中寻找出要登录的url地址
        String print = streamExchange.getPrintContent();
        //使用正则筛选出要登录的url地址
        String loginUrl = ReUtil.getGroup0("https:\\/\\/openapi.alipan.com\\S+", print);
        // On success the process stays alive, and its StreamExchange goes to the caller inside
        // LoginInfo. Closing it is then the caller's job.
        if (loginUrl != null) {
            LoginInfo loginInfo = new LoginInfo();
            loginInfo.setLoginUrl(loginUrl)
                    .setStreamExchange(streamExchange);
            return loginInfo;
        }
        // No URL in the output: the process is killed and its streams closed before
        // TimeoutException signals the failure.
        process.destroyForcibly();
        streamExchange.close();
        throw new TimeoutException();
    }

    public void logout() throws Exception {
        String cmd = "aliyunpan logout";
        ProcessParam processParam = genParam(cmd);
        Process process = ProcessUtil.execWithSync(processParam.getCmd(), workDir);
        StreamExchange streamExchange = new StreamExchange(process, processParam.getName());

        FinishOneExchangeListener finishOneExchangeListener = null;
        // First waits for the tool's "(y/n)" confirmation prompt.
        String leaveTextPattern = "\\(y\\/n\\)";
        finishOneExchangeListener = new FinishOneExchangeListener(Pattern.compile(leaveTextPattern));
        streamExchange.getExchangeObserver().register(finishOneExchangeListener);//将结束的监听器注册进去，等待其完成任务
        ProgressListener progressListener = processParam.getProgressListener();
        if (progressListener != null) {
            streamExchange.getExchangeObserver().register(progressListener);
        }
        streamExchange.start();
        finishOneExchangeListener.await(15, TimeUnit.SECONDS);
        //输入y确认，等待退出完成
        finishOneExchangeListener.refreshPattern("退出用户成功");
        // The pattern is switched to the success text before "y" is written, so the reply that
        // follows is matched against it. The await below then gives the logout up to 5 seconds.
        streamExchange.write("y");
        finishOneExchangeListener.await(5, TimeUnit.SECONDS);
    }

    public String getLoginStatus() {
        String cmd = "aliyunpan who";
        ProcessParam processParam = genParam(cmd);
        // Ends on either the nickname line or the "not logged in" text, so both outcomes finish
        // within the 10-second wait.
        String leaveText = "(昵称:\\s+(\\S+),)|(未登录账号)";
        processParam.setLeaveTextPattern(leaveText);
        processParam.setWaitSecond(10);
        try {
            String rsp = ProcessUtil.execWithAsync(processParam);
            if (rsp.contains("未登录账号")) {
                return null;
            }
            // Extracts the nickname between "昵称:" and the comma, e.g. "昵称: alice," gives "alice".
            // If the line is absent, the result is null.
            return ReUtil.getGroup1("昵称:\\s+(\\S+),", rsp);
        } catch (Exception e) {
            return null;
        }
    }

    private ProcessParam genParam(String cmd) {
        String workDir = getWorkDir().getAbsolutePath();
        ProcessParam processParam = new ProcessParam();
        processParam.setName(cmd);
        if (StrUtil.isNotBlank(workDir)) {
            // The quoted directory plus separator is glued in front of the tool name. For workDir
            // /opt/ap the command becomes "/opt/ap/"aliyunpan who, so the tool is run from that
            // directory.
            processParam.setCmd("\"" + workDir + File.separator + "\"" + cmd);
            processParam.setWorkDir(new File(workDir));
        } else {
            processParam.setCmd(cmd);
        }
        // Default limits: a 30-second wait and the platform default charset. Callers override the
        // wait where needed.
        processParam.setWaitSecond(30);
        processParam.setCharset(Charset.defaultCharset());
        return processParam;
    }

    private File getWorkDir() {
        return workDir;
    }

    @Override
    public void close() throws IOException {

    }

}
