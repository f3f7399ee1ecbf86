/*
 * Runs external programs in four ways: runCmd waits for an argument list without a shell; exec
 * runs a shell line with a timeout and returns stdout; asyncExec starts a process and reports its
 * end through an AsyncTaskResult from a daemon thread; execWithAsync waits for a text pattern,
 * process exit or a deadline. Each path attaches a StreamExchange that reads the process output,
 * starts it before waiting, and lets it finish reading before the output is used. splitCmd turns a
 * command line into arguments for the non-shell paths, and errorText builds the failure message
 * from the collected output.
 */
package com.obdavex.common.utils;

import com.obdavex.common.exceptions.SubProcessExecutionException;
import com.obdavex.common.exceptions.SubProcessTimeOutException;
import com.obdavex.common.model.AsyncTaskResult;
import com.obdavex.common.model.ProcessParam;
import com.obdavex.common.stream.StreamExchange;
import com.obdavex.common.stream.observer.FinishOneExchangeListener;
import com.obdavex.common.stream.observer.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 运行外部命令
 */
public class ProcessUtil {

    private static final Logger log = LoggerFactory.getLogger(ProcessUtil.class);

    /**
     * exec 的最长等待时间
     */
    private static final long EXEC_TIMEOUT_SECONDS = 120;

    /**
     * 等到文本后，再给进程这么多秒自行结束
     */
    private static final long LEAVE_GRACE_SECONDS = 5;

    /**
     * 运行一条命令行并等待结束。双引号括起的部分是一个参数（引号去掉），不经过 shell。
     * 退出码非 0 时抛出，异常信息为进程的错误输出（没有时为标准输出）。
     */
    public static void runCmd(String cmdLine) throws IOException, InterruptedException, SubProcessExecutionException {
        runCmd(splitCmd(cmdLine).toArray(new String[0]));
    }

    /**
     * 按参数数组运行并等待结束，退出码非 0 时抛出，异常信息含错误输出
     */
    public static void runCmd(String... cmd) throws IOException, InterruptedException, SubProcessExecutionException {
        log.info("run cmd: {}", String.join(" ", cmd));
        Process process = new ProcessBuilder(cmd).start();
        // The exchange starts reading before waitFor; a child that fills an unread output pipe
        // would block and never exit.
        StreamExchange exchange = new StreamExchange(process, cmd[0]);
        exchange.start();
        // 命令不读输入，关掉后 ffmpeg 之类不会等键盘
        process.getOutputStream().close();
        int exitCode = waitFor(process);
        // Waits up to 5 seconds after exit so the readers can collect the last output before
        // errorText uses it.
        exchange.awaitEnd(5, TimeUnit.SECONDS);
        if (exitCode != 0) {
            throw new SubProcessExecutionException(errorText(exchange, exitCode));
        }
    }

    /**
     * 经 shell（Windows 为 cmd /c）运行，支持管道和引号，返回标准输出。
     * 退出码非 0（包括找不到程序）时抛 SubProcessExecutionException，超时抛 SubProcessTimeOutException。
     */
    public static String exec(String cmdLine) throws IOException, InterruptedException, SubProcessExecutionException, SubProcessTimeOutException {
        // The whole line is passed as one argument to the shell, so pipes, redirects and quoting
        // follow shell rules. A missing program shows up as a non-zero shell exit, not an
        // IOException.
        String[] cmd = OSinfo.isWindows()
                ? new String[]{"cmd", "/c", cmdLine}
                : new String[]{"sh", "-c", cmdLine};
        Process process = new ProcessBuilder(cmd).start();
        StreamExchange exchange = new StreamExchange(process, cmdLine);
        exchange.start();
        process.getOutputStream().close();
        // After 120 seconds without exit, the process is killed before the timeout exception is
        // thrown.
        if (!process.waitFor(EXEC_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new SubProcessTimeOutException("命令执行超时：" + cmdLine);
        }
        exchange.awaitEnd(5, TimeUnit.SECONDS);
        int exitCode = process.exitValue();
        if (exitCode != 0) {
            throw new SubProcessExecutionException(errorText(exchange, exitCode));
        }
        return exchange.getStdoutContent();
    }

    /**
     * 后台运行命令，立即返回；进程输出交给 progressListener 计算进度
     *
     * @param cmd              命令行，双引号括起的部分是一个参数
     * @param taskName         任务名
     * @param workDir          工作目录，可为 null
     * @param progressListener 进度监听，可为 null
     * @param outputFile       生成的文件
     */
    public static AsyncTaskResult asyncExec(String cmd, String taskName, File workDir, ProgressListener progressListener,
                                            File outputFile) throws IOException {
        return asyncExec(cmd, taskName, workDir, null, progressListener, outputFile);
    }

    /**
     * 同上；leaveTextPattern 不为 null 时，输出中出现该模式即视为任务完成
     */
    public static AsyncTaskResult asyncExec(String cmd, String taskName, File workDir, String leaveTextPattern,
                                            ProgressListener progressListener, File outputFile) throws IOException {
        log.info("async exec [{}]: {}", taskName, cmd);
        Process process = new ProcessBuilder(splitCmd(cmd)).directory(workDir).start();
        StreamExchange exchange = new StreamExchange(process, taskName);
        AsyncTaskResult asyncTaskResult = new AsyncTaskResult()
                .setTaskName(taskName)
                .setProcess(process)
                .setProgressListener(progressListener)
                .setOutputFile(outputFile);
        FinishOneExchangeListener leaveListener = null;
        // Listeners are registered before exchange.start so no early output line is missed.
        if (leaveTextPattern != null) {
            leaveListener = new FinishOneExchangeListener(Pattern.compile(leaveTextPattern));
            exchange.getExchangeObserver().register(leaveListener);
        }
        exchange.getExchangeObserver().register(progressListener);
        exchange.start();
        process.getOutputStream().close();
        final FinishOneExchangeListener finalLeaveListener = leaveListener;
        // The waiter thread owns completion: it waits for exit, lets the readers drain, then calls
        // finish exactly once. A null argument means success; otherwise the argument is the error
        // message.
        Thread waiter = new Thread(() -> {
            try {
                int exitCode = process.waitFor();
                exchange.awaitEnd(5, TimeUnit.SECONDS);
                // Seeing the leave pattern counts as success even if the process later exits with
                // a non-zero code.
                boolean success = exitCode == 0 || (finalLeaveListener != null && finalLeaveListener.isFinished());
                if (success) {
                    asyncTaskResult.finish(null);
                } else {
                    asyncTaskResult.finish(errorText(exchange, exitCode));
                }
            } catch (InterruptedException e) {
                asyncTaskResult.finish("interrupted");
            }
        }, "async-exec-" + taskName);
        // As a daemon thread, the waiter never keeps the JVM alive on its own.
        waiter.setDaemon(true);
        waiter.start();
        return asyncTaskResult;
    }

    /**
     * 运行 ProcessParam 描述的命令，等到输出中出现 leaveTextPattern 或进程结束，返回到那时的全部输出。
     * 进程以非 0 退出且没等到模式时抛 IllegalArgumentException（信息为输出）；waitSecond 内都没等到时结束进程并抛 TimeoutException。
     */
    public static String execWithAsync(ProcessParam processParam) throws IOException, InterruptedException, TimeoutException {
        Process process = new ProcessBuilder(splitCmd(processParam.getCmd()))
                .directory(processParam.getWorkDir())
                .start();
        Charset charset = processParam.getCharset();
        StreamExchange exchange = new StreamExchange(process, processParam.getName(), charset);
        FinishOneExchangeListener leaveListener = null;
        if (processParam.getLeaveTextPattern() != null) {
            leaveListener = new FinishOneExchangeListener(Pattern.compile(processParam.getLeaveTextPattern()));
            exchange.getExchangeObserver().register(leaveListener);
        }
        exchange.getExchangeObserver().register(processParam.getProgressListener());
        exchange.start();
        // A waitSecond of zero or less means 30 seconds; 10 means a deadline 10000 ms from now.
        long waitMillis = TimeUnit.SECONDS.toMillis(processParam.getWaitSecond() > 0 ? processParam.getWaitSecond() : 30);
        long deadline = System.currentTimeMillis() + waitMillis;
        try {
            while (true) {
                // Once the pattern has been seen, the process gets up to 5 seconds to exit. The
                // output so far is returned either way, and a process still running at that point
                // is not stopped.
                if (leaveListener != null && leaveListener.isFinished()) {
                    process.waitFor(LEAVE_GRACE_SECONDS, TimeUnit.SECONDS);
                    if (!process.isAlive()) {
                        exchange.awaitEnd(2, TimeUnit.SECONDS);
                    }
                    return exchange.getPrintContent();
                }
                if (!process.isAlive()) {
                    exchange.awaitEnd(5, TimeUnit.SECONDS);
                    // The readers may deliver the matching line only after the process has exited.
                    // The loop therefore re-checks here and, if the pattern was seen, returns
                    // through the branch above.
                    if (leaveListener != null && leaveListener.isFinished()) {
                        continue;
                    }
                    String content = exchange.getPrintContent();
                    if (process.exitValue() != 0) {
                        throw new IllegalArgumentException(content);
                    }
                    return content;
                }
                // The deadline is checked only while the process is still alive and the pattern
                // has not appeared; on expiry the process is killed.
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    process.destroyForcibly();
                    throw new TimeoutException("等待命令输出超时：" + processParam.getName());
                }
                // Waits in slices of at most 200 ms, or less if the deadline is closer, so that
                // pattern, exit and deadline are all re-checked often.
                if (leaveListener != null) {
                    leaveListener.await(Math.min(left, 200), TimeUnit.MILLISECONDS);
                } else {
                    process.waitFor(Math.min(left, 200), TimeUnit.MILLISECONDS);
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait kills the child before rethrowing, so the process does not
            // outlive its caller.
            process.destroyForcibly();
            throw e;
        }
    }

    /**
     * 在 workDir 中启动命令并返回进程，由调用者读取输出
     */
    public static Process execWithSync(String cmd, File workDir) throws IOException {
        return new ProcessBuilder(splitCmd(cmd)).directory(workDir).start();
    }

    /**
     * 把命令行拆成参数：空白分隔，双引号括起的部分（可含空白）为一个参数的一部分，引号本身去掉
     */
    public static List<String> splitCmd(String cmdLine) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuote = false;
        boolean hasToken = false;
        // A quote toggles quoting and is dropped, so `ffmpeg -i "my file.mp4" out.mp4` gives four
        // arguments and `a"b c"d` gives the single argument "ab cd". There is no escape for a
        // literal quote, and an unclosed quote keeps the rest of the line, spaces included, in one
        // argument.
        for (int i = 0; i < cmdLine.length(); i++) {
            char c = cmdLine.charAt(i);
            if (c == '"') {
                inQuote = !inQuote;
                // Setting hasToken on a quote lets `""` produce an empty argument instead of
                // nothing.
                hasToken = true;
            } else if (Character.isWhitespace(c) && !inQuote) {
                if (hasToken) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    hasToken = false;
                }
            } else {
                current.append(c);
                hasToken = true;
            }
        }
        if (hasToken) {
            tokens.add(current.toString());
        }
        // A blank line yields no tokens and is refused here, before any process is started.
        if (tokens.isEmpty()) {
            throw new IllegalArgumentException("命令为空");
        }
        return tokens;
    }

    private static int waitFor(Process process) throws InterruptedException {
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            throw e;
        }
    }

    /**
     * Standard error is preferred and stdout is used only when stderr is blank, giving for example
     * "exit code 1: No such file".
     */
    private static String errorText(StreamExchange exchange, int exitCode) {
        String text = exchange.getStderrContent();
        if (text.isBlank()) {
            text = exchange.getStdoutContent();
        }
        return "exit code " + exitCode + ": " + text.trim();
    }
}
