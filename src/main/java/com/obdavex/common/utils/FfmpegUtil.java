/*
 * Finds the ffmpeg and ffprobe executables once and caches their paths, then runs ffprobe on a
 * file and turns its JSON report into a MediaMeta. extractMediaMeta starts ffprobe, drains its
 * output through a StreamExchange, allows 60 seconds, and hands stdout to parseProbeJson, which
 * fills in the container type, duration and video and audio stream lists. Small helpers convert
 * ffprobe's string fields: seconds to a Duration, bits per second to kbps, and frame-rate
 * fractions to text. Missing or "N/A" values become a zero duration or null instead of errors.
 */
package com.obdavex.common.utils;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.obdavex.common.enums.FileExtEnum;
import com.obdavex.common.exceptions.SubProcessExecutionException;
import com.obdavex.common.model.AudioStreamInfo;
import com.obdavex.common.model.MediaMeta;
import com.obdavex.common.model.VideoStreamInfo;
import com.obdavex.common.stream.StreamExchange;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 找 ffmpeg / ffprobe，并用 ffprobe 读媒体信息
 */
public class FfmpegUtil {

    private static final Logger log = LoggerFactory.getLogger(FfmpegUtil.class);

    /**
     * The path is cached lazily without a lock; two threads may both run the search, but both
     * store the same result.
     */
    private static volatile String ffmpegPath;

    private static volatile String ffprobePath;

    /**
     * ffmpeg 的路径（不加引号）：优先安装目录 bin 下自带的，其次 PATH 中的，macOS 再试 homebrew 目录；都没有时为 "ffmpeg"
     */
    public static String getFfmpegPath() {
        if (ffmpegPath == null) {
            ffmpegPath = findProgram("ffmpeg");
            log.info("ffmpeg path: {}", ffmpegPath);
        }
        return ffmpegPath;
    }

    /**
     * ffprobe 的路径：与 ffmpeg 同目录的，否则按 ffmpeg 的方式查找
     */
    public static String getFfprobePath() {
        if (ffprobePath == null) {
            // A bare "ffmpeg" fallback is not absolute, so the sibling check below fails and
            // ffprobe is searched for on its own.
            File ffmpeg = new File(getFfmpegPath());
            File sibling = new File(ffmpeg.getAbsoluteFile().getParentFile(), executableName("ffprobe"));
            // An absolute ffmpeg path makes ffprobe come from the same directory if an executable
            // ffprobe sits there.
            ffprobePath = ffmpeg.isAbsolute() && sibling.canExecute() ? sibling.getAbsolutePath() : findProgram("ffprobe");
        }
        return ffprobePath;
    }

    private static String findProgram(String program) {
        String name = executableName(program);
        // The bin directory is resolved against the working directory (user.dir), which is checked
        // first.
        File installed = new File(System.getProperty("user.dir"), "bin" + File.separator + name);
        if (installed.isFile() && installed.canExecute()) {
            return installed.getAbsolutePath();
        }
        String path = System.getenv("PATH");
        if (path != null) {
            // PATH entries are scanned in order, and the first executable file wins.
            for (String dir : path.split(File.pathSeparator)) {
                File file = new File(dir, name);
                if (file.isFile() && file.canExecute()) {
                    return file.getAbsolutePath();
                }
            }
        }
        if (OSinfo.isMacOS()) {
            // Homebrew's directory is checked by the bare program name, without the .exe suffix.
            File brew = new File("/opt/homebrew/bin/" + program);
            if (brew.canExecute()) {
                return brew.getAbsolutePath();
            }
        }
        // The bare name is returned so ProcessBuilder can still resolve it through the operating
        // system's own lookup.
        return program;
    }

    private static String executableName(String program) {
        return OSinfo.isWindows() ? program + ".exe" : program;
    }

    /**
     * 用 ffprobe 读文件的容器、时长和各路流；时长读不到时为 Duration.ZERO
     */
    public static MediaMeta extractMediaMeta(String path) throws IOException, InterruptedException, SubProcessExecutionException {
        // The command is "-v error" plus JSON output of both the format and streams sections; only
        // errors reach stderr.
        Process process = new ProcessBuilder(getFfprobePath(), "-v", "error", "-print_format", "json",
                "-show_format", "-show_streams", path).start();
        StreamExchange exchange = new StreamExchange(process, "ffprobe");
        // The readers start before waiting, so a large JSON report cannot fill the pipe and block
        // ffprobe.
        exchange.start();
        // Closing stdin gives ffprobe end-of-input if it reads from it.
        process.getOutputStream().close();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            // A hung ffprobe is killed before the timeout is reported.
            process.destroyForcibly();
            throw new SubProcessExecutionException("ffprobe timeout: " + path);
        }
        // Waiting for the readers makes sure all of stdout is in the buffer before it is parsed.
        exchange.awaitEnd(5, TimeUnit.SECONDS);
        if (process.exitValue() != 0) {
            // The failure message carries ffprobe's stderr, trimmed of surrounding whitespace.
            throw new SubProcessExecutionException("ffprobe fail: " + exchange.getStderrContent().trim());
        }
        return parseProbeJson(exchange.getStdoutContent(), path);
    }

    /**
     * The parser is package-private and takes plain JSON, so it can be exercised without running
     * ffprobe.
     */
    static MediaMeta parseProbeJson(String json, String path) {
        JSONObject root = JSONUtil.parseObj(json);
        JSONObject format = root.getJSONObject("format");
        MediaMeta mediaMeta = new MediaMeta();
        Duration duration = Duration.ZERO;
        if (format != null) {
            // The container's duration is preferred; when it is missing, the stream loop below
            // fills it.
            duration = toDuration(format.getStr("duration"));
            mediaMeta.setFileExtEnum(matchContainer(format.getStr("format_name"), path));
        }
        List<VideoStreamInfo> videoStreams = new ArrayList<>();
        List<AudioStreamInfo> audioStreams = new ArrayList<>();
        JSONArray streams = root.getJSONArray("streams");
        if (streams != null) {
            for (JSONObject stream : streams.jsonIter()) {
                String type = stream.getStr("codec_type");
                if ("video".equals(type)) {
                    VideoStreamInfo info = new VideoStreamInfo();
                    Long bitrate = toKbps(stream.getStr("bit_rate"));
                    // When a video stream has no bit_rate of its own, the container's overall
                    // bit_rate is used.
                    if (bitrate == null && format != null) {
                        bitrate = toKbps(format.getStr("bit_rate"));
                    }
                    info.setPackageFormat(stream.getStr("codec_name"))
                            .setResolutionRatio(stream.getInt("width") + "x" + stream.getInt("height"))
                            .setVideoFps(toFps(stream.getStr("avg_frame_rate"), stream.getStr("r_frame_rate")))
                            .setBitrate(bitrate);
                    videoStreams.add(info);
                } else if ("audio".equals(type)) {
                    AudioStreamInfo info = new AudioStreamInfo();
                    String layout = stream.getStr("channel_layout");
                    // The channel layout such as "stereo" is preferred; otherwise the raw channel
                    // count is stored as text.
                    info.setPackageFormat(stream.getStr("codec_name"))
                            .setAudioFrequency(stream.getInt("sample_rate"))
                            .setTrack(layout != null ? layout : String.valueOf(stream.getInt("channels")));
                    audioStreams.add(info);
                }
                // This runs for every stream of any type, so the first stream with a usable
                // duration supplies it.
                if (duration.isZero()) {
                    duration = toDuration(stream.getStr("duration"));
                }
            }
        }
        mediaMeta.setDuration(duration);
        mediaMeta.setVideoStreamInfoList(videoStreams);
        mediaMeta.setAudioStreamInfoList(audioStreams);
        return mediaMeta;
    }

    /**
     * ffprobe 的 format_name 是逗号分隔的候选（如 "mov,mp4,m4a,3gp,3g2,mj2"）：文件自身扩展名在其中时用它，否则用第一个认识的
     */
    private static FileExtEnum matchContainer(String formatName, String path) {
        if (formatName == null) {
            return null;
        }
        String[] names = formatName.split(",");
        // The file's extension is lower-cased so it compares against ffprobe's lower-case names.
        String ext = FileUtil.getFileExtension(new File(path)).toLowerCase();
        for (String name : names) {
            // For "mov,mp4,m4a" and "a.mp4", mp4 is chosen if getMatchExt knows it; otherwise the
            // first name getMatchExt recognises wins.
            if (name.equals(ext) && FileExtEnum.getMatchExt(name) != null) {
                return FileExtEnum.getMatchExt(name);
            }
        }
        for (String name : names) {
            FileExtEnum fileExtEnum = FileExtEnum.getMatchExt(name);
            if (fileExtEnum != null) {
                return fileExtEnum;
            }
        }
        return null;
    }

    private static Duration toDuration(String seconds) {
        if (seconds == null || seconds.isBlank() || "N/A".equals(seconds)) {
            return Duration.ZERO;
        }
        try {
            // Example: "12.3456" seconds becomes Math.round(12345.6) = 12346 ms.
            return Duration.ofMillis(Math.round(Double.parseDouble(seconds) * 1000D));
        } catch (NumberFormatException e) {
            return Duration.ZERO;
        }
    }

    private static Long toKbps(String bitsPerSecond) {
        if (bitsPerSecond == null || bitsPerSecond.isBlank() || "N/A".equals(bitsPerSecond)) {
            return null;
        }
        try {
            // Example: "128000" becomes 128; a fractional value such as "128000.5" fails to parse
            // and yields null.
            return Long.parseLong(bitsPerSecond) / 1000L;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String toFps(String... rates) {
        // avg_frame_rate is tried before r_frame_rate, so "0/0" in the first falls back to the
        // second.
        for (String rate : rates) {
            if (rate == null || !rate.contains("/")) {
                continue;
            }
            String[] parts = rate.split("/");
            try {
                double num = Double.parseDouble(parts[0]);
                double den = Double.parseDouble(parts[1]);
                if (num > 0 && den > 0) {
                    // Rounded to two decimals: 30000/1001 gives "29.97", while 25/1 gives 25.0,
                    // which prints as "25" without a decimal.
                    double fps = Math.round(num / den * 100D) / 100D;
                    return fps == Math.rint(fps) ? String.valueOf((long) fps) : String.valueOf(fps);
                }
            } catch (NumberFormatException e) {
                // 试下一个
            }
        }
        return null;
    }
}
