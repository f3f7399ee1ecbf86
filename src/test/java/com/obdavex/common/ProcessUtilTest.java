/*
 * Checks ProcessUtil's synchronous, asynchronous and pattern-waiting command runners and
 * FfmpegUtil's metadata reader against a clip that ffmpeg makes once per class. The clip sits in a
 * folder with a space, so each command must quote its paths. Failures are expected as
 * SubProcessExecutionException carrying the tool's error text, except from the pattern runner,
 * which throws IllegalArgumentException.
 */
package com.obdavex.common;

import com.obdavex.common.exceptions.SubProcessExecutionException;
import com.obdavex.common.model.AsyncTaskResult;
import com.obdavex.common.model.MediaMeta;
import com.obdavex.common.model.ProcessParam;
import com.obdavex.common.stream.observer.DurationProgressBarListener;
import com.obdavex.common.utils.FfmpegUtil;
import com.obdavex.common.utils.ProcessUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 运行外部命令与读取媒体信息，媒体由 ffmpeg 现做（路径含空格，检验引号）
 */
class ProcessUtilTest {

    @TempDir
    static Path dir;

    static File video;

    @BeforeAll
    static void makeVideo() throws Exception {
        video = Files.createDirectories(dir.resolve("with space")).resolve("t.mp4").toFile();
        // Three seconds of 320x240 h264 video at 25 fps with aac audio; the later asserts rely on
        // these values.
        ProcessUtil.runCmd(("%s -y -f lavfi -i testsrc=duration=3:size=320x240:rate=25 -f lavfi -i sine=duration=3 "
                + "-c:v libx264 -c:a aac -shortest \"%s\"").formatted(FfmpegUtil.getFfmpegPath(), video.getAbsolutePath()));
    }

    @Test
    void failingCommandThrowsWithStderr() throws Exception {
        SubProcessExecutionException e = assertThrows(SubProcessExecutionException.class, () ->
                ProcessUtil.runCmd("%s -i \"%s\"".formatted(FfmpegUtil.getFfmpegPath(), dir.resolve("missing file.mp4"))));
        // The exception message carries ffmpeg's stderr.
        assertTrue(e.getMessage().contains("No such file or directory"), e.getMessage());
        assertThrows(SubProcessExecutionException.class, () -> ProcessUtil.exec("no-such-program-xyz --version"));
        // The pipe works, so exec goes through a shell, and it returns stdout with its trailing
        // newline.
        assertEquals("b\n", ProcessUtil.exec("printf 'a\\nb\\n' | grep b"));
    }

    @Test
    void ffmpegUtilReadsDurationAndStreams() throws Exception {
        assertTrue(new File(FfmpegUtil.getFfmpegPath()).isAbsolute());
        MediaMeta meta = FfmpegUtil.extractMediaMeta(video.getAbsolutePath());
        // Duration in seconds must be within 0.2 of 3.
        assertEquals(3, meta.getDuration().toMillis() / 1000D, 0.2);
        assertEquals("h264", meta.getFirstVideoStream().getPackageFormat());
        assertEquals("320x240", meta.getFirstVideoStream().getResolutionRatio());
        assertEquals("25", meta.getFirstVideoStream().getVideoFps());
        assertEquals("aac", meta.getFirstAudioStream().getPackageFormat());
        assertEquals("mp4", meta.getFileExtEnum().getExt());
        File text = Files.writeString(dir.resolve("x.txt"), "x").toFile();
        // A text file has no media streams, so probing it throws.
        assertThrows(SubProcessExecutionException.class, () -> FfmpegUtil.extractMediaMeta(text.getAbsolutePath()));
    }

    @Test
    void asyncExecReportsProgressAndResult() throws Exception {
        File out = dir.resolve("with space/out.mkv").toFile();
        String cmd = "%s -y -i \"%s\" -c copy \"%s\"".formatted(FfmpegUtil.getFfmpegPath(), video, out);
        // The last argument is what waitFor returns on success. The listener measures progress
        // against the 3-second duration and reaches 1.0 at the end.
        AsyncTaskResult result = ProcessUtil.asyncExec(cmd, "remux", null,
                new DurationProgressBarListener(Duration.ofSeconds(3)), out);
        assertEquals(out, result.waitFor());
        assertEquals(1D, result.getPercentage());
        assertTrue(out.length() > 0);

        AsyncTaskResult failed = ProcessUtil.asyncExec("%s -i \"%s\" \"%s\"".formatted(FfmpegUtil.getFfmpegPath(),
                dir.resolve("none.mp4"), out), "fail", null, null, null, out);
        assertThrows(SubProcessExecutionException.class, failed::waitFor);
    }

    @Test
    void execWithAsyncWaitsForPatternOrExit() throws Exception {
        // Output is read until a line matches 100%, with a 10-second wait; the matched text is in
        // the returned output.
        ProcessParam waitText = new ProcessParam().setName("sh").setWaitSecond(10)
                .setCmd("sh -c \"echo start; echo progress 100%; sleep 8\"").setLeaveTextPattern("100%");
        long start = System.currentTimeMillis();
        assertTrue(ProcessUtil.execWithAsync(waitText).contains("progress 100%"));
        // The 15-second bound is above both the 8-second sleep and the 10-second wait, so it only
        // catches a call that hangs well past them.
        assertTrue(System.currentTimeMillis() - start < 15000);

        ProcessParam exitFail = new ProcessParam().setName("sh").setWaitSecond(10)
                .setCmd("sh -c \"echo oops; exit 3\"").setLeaveTextPattern("never");
        // The shell exits with code 3 before the pattern shows up, and the output seen so far is
        // in the exception message.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> ProcessUtil.execWithAsync(exitFail));
        assertTrue(e.getMessage().contains("oops"));
    }
}
