/*
 * Runs each toolbox job of FfmpegService against small clips rendered by the ffmpeg command line,
 * then reads the results back with ffprobe. makeMedia makes one shared 4.5-second clip, av, in a
 * temp folder; tests that need other inputs render them beside it. The run helper executes any
 * command, asserts exit status 0 and returns its trimmed output, which probe, duration and
 * firstFrameMd5 shape into strings to compare. Most jobs return a task whose waitFor blocks until
 * the output file exists and returns it.
 */
package com.obdavex.client.service;

import com.obdavex.client.enums.VideoContainerEnum;
import com.obdavex.common.enums.SubtitleVideoMergeType;
import com.obdavex.common.model.TimeSegment;
import com.obdavex.common.model.VideoCompressParam;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each toolbox job through FfmpegService on videos made with ffmpeg; every output is read back with ffprobe.
 */
class FfmpegServiceTest {

    /**
     * Shared temp folder; several jobs write their output next to the input here.
     */
    static Path dir;
    static File av;
    static final FfmpegService service = FfmpegService.INSTANCE;
    /**
     * Two cues, 0.5–2.0 s and 2.5–4.0 s, both holding non-ASCII text, so encoding mistakes would
     * show.
     */
    static final String SRT = "1\n00:00:00,500 --> 00:00:02,000\n你好 toolbox\n\n2\n00:00:02,500 --> 00:00:04,000\n第二行\n";

    @BeforeAll
    static void makeMedia() throws Exception {
        dir = Files.createTempDirectory("toolbox");
        av = make(dir, "t.mp4");
    }

    /** 4.5 s of 160x120 h264 (a key frame every second) with aac sound */
    static File make(Path dir, String name) throws Exception {
        // -g 25 at 25 fps puts a key frame every second, which the cut test relies on for its
        // one-second segments.
        return make(dir, name, "-f lavfi -i testsrc=duration=4.5:size=160x120:rate=25 -f lavfi -i sine=duration=4.5 -c:v libx264 -g 25 -c:a aac -shortest");
    }

    static File make(Path dir, String name, String args) throws Exception {
        File out = dir.resolve(name).toFile();
        // Arguments are split on single spaces, so neither args nor the output path may contain
        // one.
        run(("ffmpeg -v error -y " + args + " " + out).split(" "));
        return out;
    }

    static String run(String... cmd) throws Exception {
        // stderr is merged into the output, so a failing command's messages become the assertion
        // message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /** "codec|type" of each stream, then "format_name|duration", joined by ";" */
    static String probe(File file) throws Exception {
        // With compact output and no keys, a clip with H.264 and AAC yields something like
        // "h264|video;aac|audio;mov,mp4,...|4.5", so tests look for "codec|type" pairs and the
        // format name after a ";".
        return run("ffprobe", "-v", "error", "-show_entries", "format=format_name,duration:stream=codec_type,codec_name",
                "-of", "compact=p=0:nk=1", file.getAbsolutePath()).replace('\n', ';');
    }

    /** duration of the first video stream */
    static double duration(File file) throws Exception {
        // csv=p=0 prints the bare number; ffprobe writes it with a dot whatever the Java locale.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=duration", "-of", "csv=p=0", file.getAbsolutePath()));
    }

    static String firstFrameMd5(File file) throws Exception {
        // Decodes only the first video frame without audio and prints its MD5, so two files can be
        // compared frame for frame.
        return run("ffmpeg", "-v", "error", "-i", file.getAbsolutePath(), "-frames:v", "1", "-an", "-f", "md5", "-");
    }

    @Test
    void mergeAV() throws Exception {
        File video = make(dir, "v.mp4", "-f lavfi -i testsrc=duration=2:size=160x120:rate=25 -c:v libx264");
        File audio = make(dir, "a.m4a", "-f lavfi -i sine=duration=2 -c:a aac");
        // Inputs of equal length; the result must carry both an H.264 and an AAC stream.
        String info = probe(service.mergeAV(video, audio));
        assertTrue(info.contains("h264|video") && info.contains("aac|audio"), info);
    }

    @Test
    void mergeVideoFragmentListSyncAndAsync() throws Exception {
        // Two copies of the 4.5-second clip joined give about 9 s.
        File merged = service.mergeVideoFragmentList(List.of(av, av));
        assertEquals(9.0, duration(merged), 0.3);
        // The save path contains a space, so the async job must pass it through intact; three
        // copies give about 13.5 s.
        File saveFile = dir.resolve("merged async.mp4").toFile();
        assertEquals(saveFile, service.mergeVideoFragmentList(List.of(av, av, av), saveFile.getAbsolutePath()).waitFor());
        assertEquals(13.5, duration(saveFile), 0.4);
    }

    @Test
    void mergeListFindsPartsOfNameWithRegexCharacters() throws Exception {
        Path parts = Files.createDirectories(dir.resolve("parts"));
        // Created out of order, and "10" sorts before "2" as text, so the list must sort the part
        // numbers as numbers.
        for (int i : new int[]{10, 1, 2}) {
            Files.createFile(parts.resolve("C++ tips {1} $5_" + i + ".part"));
        }
        // The base name holds "+", "{", "}" and "$", which must match literally when part files
        // are looked up.
        String list = FfmpegScriptHelper.buildMergeFileCmd(parts.toString(), "C++ tips {1} $5");
        // Expected list lines are "file '<path>'" for parts 1, 2 and 10, in that order.
        assertEquals(List.of(1, 2, 10).stream().map(i -> "file '" + parts.resolve("C++ tips {1} $5_" + i + ".part") + "'").toList(),
                Files.readAllLines(Path.of(list)));
    }

    @Test
    void changeVideoContainerKeepsFolderEvenWithoutExtension() throws Exception {
        // Output goes beside the input with the extension swapped, t.mp4 becoming t.flv.
        service.changeVideoContainer(av.getAbsolutePath(), VideoContainerEnum.FLV).waitFor();
        assertTrue(probe(dir.resolve("t.flv").toFile()).contains(";flv|"));
        File noExt = dir.resolve("noext").toFile();
        Files.copy(av.toPath(), noExt.toPath());
        // A name with no dot gets the extension appended, noext becoming noext.mov, in the same
        // folder.
        service.changeVideoContainer(noExt.getAbsolutePath(), VideoContainerEnum.MOV).waitFor();
        assertTrue(probe(dir.resolve("noext.mov").toFile()).contains(";mov,mp4"));
    }

    @Test
    void changeEncoder() throws Exception {
        var task = service.changeEncoder(av.getAbsolutePath(), "libx265");
        File out = task.waitFor();
        // Output name is the input's base name plus "_" and the encoder name.
        assertEquals(dir.resolve("t_libx265.mp4").toFile(), out);
        // After waitFor, progress must report fully done.
        assertEquals(1.0, task.getPercentage());
        assertTrue(probe(out).contains("hevc|video"), probe(out));
    }

    @Test
    void mergeSubtitleSoftSoft2AndHardWithGbk() throws Exception {
        File utf8 = dir.resolve("s.srt").toFile();
        Files.writeString(utf8.toPath(), SRT, StandardCharsets.UTF_8);
        // The apostrophe in this name must survive the hard-burn path, which hands the file to an
        // ffmpeg filter.
        File gbk = dir.resolve("gbk's.srt").toFile();
        Files.writeString(gbk.toPath(), SRT, Charset.forName("GBK"));
        String path = av.getAbsolutePath();

        // soft keeps the subtitle as its own subrip stream inside mkv.
        File soft = service.mergeSubtitleAndVideo(path, utf8.getAbsolutePath(), dir.resolve("soft.mkv").toString(), SubtitleVideoMergeType.soft, 23, "libx264", 2, "ultrafast").waitFor();
        assertTrue(probe(soft).contains("subrip|subtitle"), probe(soft));
        // soft2 converts the subtitle to mov_text so it fits in mp4.
        File soft2 = service.mergeSubtitleAndVideo(path, utf8.getAbsolutePath(), dir.resolve("soft2.mp4").toString(), SubtitleVideoMergeType.soft2, 23, "libx264", 2, "ultrafast").waitFor();
        assertTrue(probe(soft2).contains("mov_text|subtitle"), probe(soft2));
        // The hard burn reads the GBK file, so the job must detect the encoding itself; the result
        // has no subtitle stream.
        File hard = service.mergeSubtitleAndVideo(path, gbk.getAbsolutePath(), dir.resolve("hard.mp4").toString(), SubtitleVideoMergeType.hard, 23, "libx264", 2, "ultrafast").waitFor();
        String info = probe(hard);
        assertTrue(!info.contains("subtitle") && info.contains("h264|video"), info);
        // 字幕烧录进画面: 1 秒处的画面与原视频不同
        assertNotEquals(run("ffmpeg", "-v", "error", "-ss", "1", "-i", path, "-frames:v", "1", "-f", "md5", "-"),
                run("ffmpeg", "-v", "error", "-ss", "1", "-i", hard.getAbsolutePath(), "-frames:v", "1", "-f", "md5", "-"));
    }

    @Test
    void extractAudioFallsBackToRealCodec() throws Exception {
        // The clip's audio is AAC, so the extracted file is named .aac after the real codec and is
        // raw AAC, as the probe's format part shows.
        File audio = service.extractAudioFromVideo(av);
        assertTrue(audio.getName().endsWith(".aac"), audio.getName());
        assertTrue(probe(audio).startsWith("aac|audio;aac|"), probe(audio));
    }

    @Test
    void compressVideo() throws Exception {
        File out = dir.resolve("c.mp4").toFile();
        // 10 fps and CRF 35 with the ultrafast preset keep the job short; the frame rate is
        // checked exactly below.
        VideoCompressParam param = new VideoCompressParam().setCodec("libx264").setCrf(35).setPreset("ultrafast").setFrameRate(10).setThreads(2);
        service.compressVideo(av.getAbsolutePath(), out.getAbsolutePath(), param).waitFor();
        assertTrue(probe(out).contains("h264|video") && probe(out).contains("aac|audio"));
        // Compression must not change the length by more than 0.3 s.
        assertEquals(duration(av), duration(out), 0.3);
        assertEquals("10/1", run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries", "stream=r_frame_rate", "-of", "csv=p=0", out.getAbsolutePath()));
    }

    @Test
    void cutVideoReadsShortHoursFractionalEndAndForeignLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // A German default locale writes decimals with a comma, which must not leak into ffmpeg
        // time arguments or file names.
        Locale.setDefault(Locale.GERMANY);
        try {
            File cutDir = Files.createDirectories(dir.resolve("cut")).toFile();
            // One segment in short hours form "0:0:1", one with fractional seconds ending 0.1 s
            // before the clip's end.
            List<File> files = service.cutVideo(av, cutDir.getAbsolutePath(), List.of(
                    new TimeSegment().setStartTime("0:0:1").setEndTime("0:0:3"),
                    new TimeSegment().setStartTime("3.5").setEndTime("4.4")));
            // Segment files are named after the source, the segment number and the start and end
            // as listed here.
            assertEquals(List.of(new File(cutDir, "t_segment_1_001_003.mp4"), new File(cutDir, "t_segment_2_3.5_4.4.mp4")), files);
            assertEquals(2.0, duration(files.get(0)), 0.2);
            // The first segment starts at 1 s, so its first frame must differ from the source's.
            assertNotEquals(firstFrameMd5(av), firstFrameMd5(files.get(0)));
            assertTrue(probe(files.get(1)).contains("h264|video"));
        } finally {
            // Restores the locale even if the job throws, so other tests keep their own.
            Locale.setDefault(locale);
        }
    }

    @Test
    void cutWithBadTimeRangeIsRefused() {
        String dirPath = dir.toString();
        // Start after end is refused with this exact message before ffmpeg runs.
        assertEquals("开始时间必须小于结束时间：3-2", assertThrows(IllegalArgumentException.class,
                () -> service.cutVideo(av, dirPath, List.of(new TimeSegment().setStartTime("3").setEndTime("2")))).getMessage());
        // An end of 9 s, past the 4.5-second clip, is refused.
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> service.cutVideo(av, dirPath, List.of(new TimeSegment().setStartTime("1").setEndTime("00:00:09")))).getMessage().contains("超出视频总长度"));
        // A two-field time such as "1:30" is refused, though three fields and plain seconds are
        // accepted above.
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> service.cutVideo(av, dirPath, List.of(new TimeSegment().setStartTime("1:30").setEndTime("2:00")))).getMessage().startsWith("时间段格式错误"));
    }

    @Test
    void splitAVKeepsAudioCodecWithoutKnownExtension() throws Exception {
        // mp2 audio in mkv: the split must keep the codec rather than fall back to a fixed audio
        // extension.
        File mkv = make(dir, "m.mkv", "-f lavfi -i testsrc=duration=2:size=160x120:rate=25 -f lavfi -i sine=duration=2 -c:v libx264 -c:a mp2");
        File splitDir = Files.createDirectories(dir.resolve("split")).toFile();
        service.splitAV(mkv, splitDir.getAbsolutePath());
        // The audio file is named after the source plus a suffix and takes the codec as its
        // extension.
        assertTrue(probe(new File(splitDir, "m_提取音频.mp2")).startsWith("mp2|audio;"));
        String video = probe(new File(splitDir, "m_提取视频.mkv"));
        // The video part stays in mkv and holds no audio stream.
        assertTrue(video.contains("h264|video") && !video.contains("audio"), video);
    }
}
