/*
 * Runs ffmpeg jobs on local media: muxing audio with video, joining fragments, remuxing,
 * re-encoding, adding subtitles, compressing, cutting by time ranges and splitting audio from
 * video. Each method builds its command either as an argument array from FfmpegScriptHelper or as
 * one quoted string around FfmpegUtil.getFfmpegPath(), then runs it through ProcessUtil. Methods
 * that return AsyncTaskResult pass the command to asyncExec together with a progress listener.
 * Methods that return a single File name it with a random UUID in the project temp directory. The
 * class holds no state and is reached through INSTANCE.
 */
package com.obdavex.client.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.CharsetDetector;
import cn.hutool.core.util.ReUtil;

import com.obdavex.client.enums.VideoContainerEnum;
import com.obdavex.common.enums.FileExtEnum;
import com.obdavex.common.enums.SubtitleVideoMergeType;
import com.obdavex.common.exceptions.SubProcessExecutionException;
import com.obdavex.common.model.AsyncTaskResult;
import com.obdavex.common.model.AudioStreamInfo;
import com.obdavex.common.model.MediaMeta;
import com.obdavex.common.model.TimeSegment;
import com.obdavex.common.model.VideoCompressParam;
import com.obdavex.common.stream.observer.DurationProgressBarListener;
import com.obdavex.common.stream.observer.ProgressListener;
import com.obdavex.common.stream.observer.SegmentIncProgressBarListener;
import com.obdavex.common.utils.FfmpegUtil;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.ProcessUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class FfmpegService {
    /**
     * Only instance; the private constructor blocks others.
     */
    public static FfmpegService INSTANCE = new FfmpegService();

    private FfmpegService() {

    }


    /**
     * @param videoFile 视频文件
     * @param audioFile 音频文件
     * @return 返回混流文件
     */
    public File mergeAV(File videoFile, File audioFile) throws IOException, InterruptedException, SubProcessExecutionException {
        // A UUID name keeps concurrent calls from writing the same temp file; the caller owns the
        // returned file.
        String destName = FileUtil.getProjectTempDir() + File.separator + UUID.randomUUID().toString() + ".mp4";
        String[] cmd = FfmpegScriptHelper.createMergeAVCmd(videoFile.getAbsolutePath(), audioFile.getAbsolutePath(), destName);
        // The File is built only after runCmd returns without throwing; failures surface as the
        // declared exceptions.
        ProcessUtil.runCmd(cmd);
        return new File(destName);

    }

    /**
     * @param videoFragmentList 视频切片
     * @return 合成后的文件
     * @throws InterruptedException
     * @throws IOException
     * @throws SubProcessExecutionException
     */
    public File mergeVideoFragmentList(List<File> videoFragmentList) throws IOException, InterruptedException, SubProcessExecutionException {
        String destName = FileUtil.getProjectTempDir() + File.separator + UUID.randomUUID().toString() + ".mp4";

        // The concat list gets its own UUID name in the same temp directory.
        File mergeHelpFile = FfmpegScriptHelper.buildMergeFileCmd(videoFragmentList, FileUtil.getProjectTempDir(), UUID.randomUUID().toString());
        String[] cmd = FfmpegScriptHelper.createMergeCmd(destName, mergeHelpFile.getAbsolutePath());

        ProcessUtil.runCmd(cmd);

        // The list is needed only while ffmpeg runs, so it is removed once the merge has run.
        mergeHelpFile.delete();
        return new File(destName);
    }


    /**
     * @param videoFragmentList 视频切片
     * @param saveFile          保存合成文件的绝对路径
     * @return 合成后的文件
     * @throws InterruptedException
     * @throws IOException
     * @throws SubProcessExecutionException
     */
    public AsyncTaskResult mergeVideoFragmentList(List<File> videoFragmentList, String saveFile) throws IOException, InterruptedException, SubProcessExecutionException {


        File mergeHelpFile = FfmpegScriptHelper.buildMergeFileCmd(videoFragmentList, FileUtil.getProjectTempDir(), UUID.randomUUID().toString());

        //使用copy模式，合并非常快
        String cmd = "%s -y -f concat -safe 0 -i \"%s\" -c copy \"%s\"".formatted(FfmpegUtil.getFfmpegPath(), mergeHelpFile.getAbsolutePath(), saveFile);

        // No metadata is read here, so progress uses the segment-increment listener rather than a
        // duration-based one.
        ProgressListener progressListener = new SegmentIncProgressBarListener();


        return ProcessUtil.asyncExec(cmd, saveFile, null, progressListener, new File(saveFile));

    }


    /**
     * 视频转换容器
     *
     * @param srcFilePath   输入视频文件路径
     * @param destContainer 目标容器
     * @throws Exception
     */
    public AsyncTaskResult changeVideoContainer(String srcFilePath, VideoContainerEnum destContainer) throws Exception {
        // Removes the last extension, meaning a dot followed by characters other than a dot or
        // slash: "C:\v\a.b.mkv" with MP4 gives "C:\v\a.b.mp4", and "/dir.x/file" gives
        // "/dir.x/file.mp4".
        String destFilePath = srcFilePath.replaceAll("\\.[^.\\\\/]*$", "") + "." + destContainer.name().toLowerCase(Locale.ROOT);

        MediaMeta mediaMeta = FfmpegUtil.extractMediaMeta(srcFilePath);
        // -c copy remuxes without re-encoding, so the run is quick; -stats keeps ffmpeg's periodic
        // progress lines on.
        String cmd = "%s -y -i \"%s\" -c copy -stats \"%s\"".formatted(FfmpegUtil.getFfmpegPath(), srcFilePath, destFilePath);

        ProgressListener progressListener;

        // A zero duration means the metadata gave no usable length, so progress falls back to
        // counting increments; otherwise it is measured against the known duration.
        if (mediaMeta.getDuration().equals(Duration.ZERO)) {
            progressListener = new SegmentIncProgressBarListener();
        } else {
            progressListener = new DurationProgressBarListener(mediaMeta.getDuration());
        }

        return ProcessUtil.asyncExec(cmd, srcFilePath, null, progressListener, new File(destFilePath));
    }


    /**
     * 切换视频编码
     *
     * @param srcFilePath 输入视频文件路径
     * @param encoder     目标编码器
     * @throws Exception 执行过程中的异常
     */
    public AsyncTaskResult changeEncoder(String srcFilePath, String encoder) throws Exception {

        MediaMeta mediaMeta = FfmpegUtil.extractMediaMeta(srcFilePath);
        // The extension comes from the detected format, not from the source name: "movie.mkv" with
        // "libx265" gives "movie_libx265.<detected ext>".
        String destFilePath = srcFilePath.replaceAll("\\.[^.\\\\/]*$", "") + "_" + encoder + "." + mediaMeta.getFileExtEnum().getExt().toLowerCase(Locale.ROOT);

        // Only the video is re-encoded with the given encoder; audio is copied unchanged.
        String cmd = "%s -y -i \"%s\" -c:v %s -acodec copy \"%s\"".formatted(FfmpegUtil.getFfmpegPath(), srcFilePath, encoder, destFilePath);
        ProgressListener progressListener;

        if (mediaMeta.getDuration().equals(Duration.ZERO)) {
            progressListener = new SegmentIncProgressBarListener();
        } else {
            progressListener = new DurationProgressBarListener(mediaMeta.getDuration());
        }


        return ProcessUtil.asyncExec(cmd, srcFilePath, null, progressListener, new File(destFilePath));
    }

    /**
     * 将字幕合成到视频文件中
     *
     * @param videoPath               视频地址
     * @param subtitlePath            字幕地址
     * @param savePath                保存地址
     * @param subtitleVideoMergeType  字幕合并类型，软字幕、硬字幕
     * @param crf              编码质量CRF (Constant Rate Factor) 是一种控制视频质量的参数，CRF值范围通常在 0（无损）到 51（最差质量）之间。值越低，视频质量越好，但文件也越大。
     * @param encoder                 编码器
     * @param threads                 线程数
     * @param preset                  编码速度与压缩比平衡
     * @return 异步任务结果
     * @throws Exception
     */
    public AsyncTaskResult mergeSubtitleAndVideo(String videoPath, String subtitlePath, String savePath, SubtitleVideoMergeType subtitleVideoMergeType, int crf, String encoder, int threads, String preset) throws Exception {

        MediaMeta mediaMeta = FfmpegUtil.extractMediaMeta(videoPath);

        Charset gbkCharset = Charset.forName("GBK");
        // Checks the subtitle file against UTF-8 and GBK and gives null when it matches neither.
        Charset charset = CharsetDetector.detect(new File(subtitlePath), StandardCharsets.UTF_8, gbkCharset);

        //如果字幕编码不是utf-8或者gbk，则抛出异常
        // todo 其他的编码先不支持
        if (charset == null) {
            throw new IllegalArgumentException("字幕编码不不属于utf-8和gkb，请转成utf-8编码");
        }

        boolean isGbk = false;
        // Only the hard-subtitle path uses this flag; the soft modes copy or convert the subtitle
        // stream without a charset hint.
        if (charset.equals(gbkCharset)) {
            isGbk = true;
        }


        String cmd = null;
        // soft copies every stream of both inputs (-map 0 -map 1) in its original codec, so the
        // output container must accept that subtitle format; soft2 converts the subtitle to
        // mov_text for MP4.
        if (subtitleVideoMergeType.equals(SubtitleVideoMergeType.soft)) {
            //输出字幕为原始格式,需要字幕支持封装的格式才行,如input.mp4的字幕要保存为output.srt,不能保存为output.mp4;
            cmd = "%s -y -i \"%s\" -i \"%s\" -c:v copy -c:a copy -c:s copy -map 0 -map 1 \"%s\"".formatted(FfmpegUtil.getFfmpegPath(), videoPath, subtitlePath, savePath);

        } else if (subtitleVideoMergeType.equals(SubtitleVideoMergeType.soft2)) {
            //输出字幕为mp4格式,需要声明字幕为mov_text
            cmd = "%s -y -i \"%s\" -i \"%s\" -c:v copy -c:a copy -c:s mov_text -map 0 -map 1  \"%s\"".formatted(FfmpegUtil.getFfmpegPath(), videoPath, subtitlePath, savePath);

        } else if (subtitleVideoMergeType.equals(SubtitleVideoMergeType.hard)) {

            // Burns the subtitles in by re-encoding the video with encoder, crf, preset and
            // threads. The path is escaped for the filter syntax: backslashes are doubled, colons
            // get a backslash and single quotes are escaped, so "C:\s\a.srt" becomes
            // "C\:\\s\\a.srt". A GBK file adds ":charenc=GBK".
            cmd = "%s -y  -i \"%s\" -threads %s -vf \"subtitles='%s'%s\" -c:v %s -crf %s -preset %s -c:a copy \"%s\"".
                    formatted(FfmpegUtil.getFfmpegPath(),
                            videoPath,
                            threads,
                            subtitlePath.replace("\\", "\\\\").replace(":", "\\:").replace("'", "'\\\\\\''"),
                            isGbk ? ":charenc=GBK" : "",
                            encoder,
                            crf,
                            preset,
                            savePath);

        }

        ProgressListener progressListener;

        if (mediaMeta.getDuration().equals(Duration.ZERO)) {
            progressListener = new SegmentIncProgressBarListener();
        } else {
            progressListener = new DurationProgressBarListener(mediaMeta.getDuration());
        }

        return ProcessUtil.asyncExec(cmd, videoPath, null, null, progressListener, new File(savePath));
    }


    /**
     * 提取视频中的音频，优先保存为mp3，失败时按实际音频格式保存
     *
     * @param video 视频文件
     * @return 音频文件
     */
    public File extractAudioFromVideo(File video) throws InterruptedException, IOException, SubProcessExecutionException {

        // The first attempt stream-copies into .mp3, which works only when the source audio can go
        // into an mp3 file as it is.
        String destName = FileUtil.getProjectTempDir() + File.separator + UUID.randomUUID().toString() + ".mp3";

        String cmd = "%s -y -i \"%s\" -vn -y -acodec copy \"%s\"".formatted(FfmpegUtil.getFfmpegPath(), video.getAbsolutePath(), destName);

        try {
            ProcessUtil.runCmd(cmd);
        } catch (InterruptedException e) {

            // Rethrown unchanged so an interruption is not mistaken for a format mismatch.
            throw e;

        } catch (Exception e) {
            // Reads ffmpeg's stream listing from the exception message: a line like "Stream #0:1:
            // Audio: aac (LC), 44100 Hz" yields "aac", and the retry writes a ".aac" file.
            String errData = e.getMessage();

            //音频为其他编码
            String realFormat = ReUtil.getGroup1("Audio:\\s*(\\w+)", errData);
            // No "Audio:" entry in the output is taken to mean the video has no audio track.
            if (realFormat == null) {
                throw new IOException("找不到音频轨道");
            }
            destName = FileUtil.getProjectTempDir() + File.separator + UUID.randomUUID().toString() + "." + realFormat;
            cmd = "%s -y -i \"%s\" -vn -y -acodec copy \"%s\"".formatted(FfmpegUtil.getFfmpegPath(), video.getAbsolutePath(), destName);
            // The retry has no fallback, so its failure propagates; destName then names the file
            // that was actually written.
            ProcessUtil.runCmd(cmd);
        }

        return new File(destName);
    }


    /**
     * 视频压缩
     *
     * @param videoPath          输入视频文件路径
     * @param outputPath         输出文件路径
     * @param videoCompressParam 压缩参数
     */
    public AsyncTaskResult compressVideo(String videoPath, String outputPath, VideoCompressParam videoCompressParam) throws Exception {

        // Tokens are joined with spaces into one command string, so paths carry their own quotes.
        List<String> command = new ArrayList<>();
        //FFmpeg命令开始
        command.add(FfmpegUtil.getFfmpegPath());
        //输入视频文件
        command.add(" -y -i");
        command.add("\"%s\"".formatted(videoPath));

        // 设置视频编码器
        String codec = videoCompressParam.getCodec();
        if (codec != null && !codec.isEmpty()) {
            command.add("-c:v");
            command.add(codec);
        }

        // 设置比特率和缓冲区大小
        Integer bitrate = videoCompressParam.getBitrate();
        int crf = videoCompressParam.getCrf();

        // An explicit bitrate takes precedence and crf is then left out; bitrate 2000 gives "-b:v
        // 2000k -bufsize 4000k", with the buffer set to twice the bitrate.
        if (bitrate != null) {
            command.add("-b:v");
            command.add(bitrate + "k");
            command.add("-bufsize");
            command.add((bitrate * 2) + "k");
        } else {
            // 设置CRF
            command.add("-crf");
            command.add(String.valueOf(crf));
        }

        // 设置编码预设
        String preset = videoCompressParam.getPreset();
        // Preset, frame rate and threads are added only when set; a frame rate of zero or below is
        // skipped.
        if (preset != null && !preset.isEmpty()) {
            command.add("-preset");
            command.add(preset);
        }

        // 设置帧率
        Integer frameRate = videoCompressParam.getFrameRate();
        if (frameRate != null && frameRate > 0) {
            command.add("-r");
            command.add(String.valueOf(frameRate));
        }

        // 音频编码复制，不重新编码

        command.add("-c:a");
        command.add("copy");

        //线程配置
        if (videoCompressParam.getThreads() != null) {
            // 设置线程数
            command.add("-threads");
            command.add(String.valueOf(videoCompressParam.getThreads()));
        }

        // 输出文件路径
        command.add("\"%s\"".formatted(outputPath));

        // For example: <ffmpeg> -y -i "in.mp4" -c:v libx264 -crf 23 -preset fast -c:a copy
        // "out.mp4".
        String cmd = CollUtil.join(command, " ");

        // Metadata is read only to choose the progress listener, with the same zero-duration
        // fallback as the other async methods.
        MediaMeta mediaMeta = FfmpegUtil.extractMediaMeta(videoPath);

        ProgressListener progressListener;

        if (mediaMeta.getDuration().equals(Duration.ZERO)) {
            progressListener = new SegmentIncProgressBarListener();
        } else {
            progressListener = new DurationProgressBarListener(mediaMeta.getDuration());
        }


        return ProcessUtil.asyncExec(cmd, videoPath, null, null, progressListener, new File(outputPath));
    }


    /**
     * 将视频裁剪到多个文件中
     *
     * @param videoFile    需要裁剪的视频文件
     * @param saveDir      视频导出保存目录
     * @param timeSegments 时间段列表
     * @return 裁剪后的文件列表
     */
    public List<File> cutVideo(File videoFile, String saveDir, List<TimeSegment> timeSegments) throws Exception {
        // All inputs are checked before any cutting starts.
        if (videoFile == null || !videoFile.exists()) {
            throw new IllegalArgumentException("视频文件不存在");
        }

        if (timeSegments == null || timeSegments.isEmpty()) {
            throw new IllegalArgumentException("时间段列表不能为空");
        }

        // 获取媒体元数据以验证视频时长
        MediaMeta mediaMeta = FfmpegUtil.extractMediaMeta(videoFile.getAbsolutePath());
        Duration videoDuration = mediaMeta.getDuration();

        // Unlike the other methods, cutting needs a known length to bound the segments, so a zero
        // duration is rejected rather than handled with a fallback.
        if (videoDuration == null || videoDuration.equals(Duration.ZERO)) {
            throw new IllegalArgumentException("无法获取视频时长");
        }

        // Millisecond precision: a duration of 90.5 s gives 90.5.
        double videoTotalSeconds = videoDuration.toMillis() / 1000.0;
        List<File> resultFiles = new ArrayList<>();

        // 处理每个时间段
        for (int i = 0; i < timeSegments.size(); i++) {
            TimeSegment segment = timeSegments.get(i);

            // 解析时间格式
            double startSeconds = parseTimeToSeconds(segment.getStartTime());
            double endSeconds = parseTimeToSeconds(segment.getEndTime());

            // parseTimeToSeconds returns -1 for blank or malformed input, so a negative value
            // marks a bad format.
            if (startSeconds < 0 || endSeconds < 0) {
                throw new IllegalArgumentException("时间段格式错误：" + segment);
            }

            // Zero-length and reversed ranges are rejected.
            if (startSeconds >= endSeconds) {
                throw new IllegalArgumentException("开始时间必须小于结束时间：" + segment);
            }

            // An end time equal to the total length is allowed. Validation runs per segment, so an
            // invalid later segment aborts the call after earlier files were already written.
            if (endSeconds > videoTotalSeconds) {
                throw new IllegalArgumentException(String.format("时间段 %s 的结束时间(%.2fs)超出视频总长度(%.2fs)", segment, endSeconds, videoTotalSeconds));
            }

            // 生成输出文件名
            String baseName = videoFile.getName();
            // Strips only the last extension: "clip.final.mp4" becomes "clip.final".
            String nameWithoutExt = baseName.replaceAll("\\.[^.]*$", "");
            // An extensionless source gets the detected format's extension; otherwise the original
            // suffix, dot included, is kept.
            String ext = baseName.equals(nameWithoutExt) ? "." + mediaMeta.getFileExtEnum().getExt() : baseName.substring(nameWithoutExt.length());
            // Colons are stripped from the times: "clip.mp4", first segment, 00:01:05 to 00:02:00
            // gives "clip_segment_1_000105_000200.mp4".
            String outputFileName = String.format("%s_segment_%d_%s_%s%s", nameWithoutExt, i + 1, segment.getStartTime().replace(":", ""), segment.getEndTime().replace(":", ""), ext);

            // saveDir is used as given and is not created here.
            File outputFile = new File(saveDir, outputFileName);

            // 构建FFmpeg命令
            String startTime = formatTimeForFfmpeg(segment.getStartTime());
            // A duration rather than an end time is passed, because -t counts from the seek point:
            // 65 s to 120 s gives 55.
            double duration = endSeconds - startSeconds;

            // FFmpeg命令：从指定开始时间开始，持续一定时长的片段
            String cmd = String.format(Locale.ROOT, "%s -y -ss %s -i \"%s\" -t %.3f -c copy -avoid_negative_ts make_zero \"%s\"", FfmpegUtil.getFfmpegPath(), startTime, videoFile.getAbsolutePath(), duration, outputFile.getAbsolutePath());

            try {
                // 执行裁剪命令
                ProcessUtil.runCmd(cmd);

                // 验证输出文件是否存在且不为空
                if (outputFile.exists() && outputFile.length() > 0) {
                    resultFiles.add(outputFile);
                } else {
                    throw new RuntimeException("剪切失败，输出文件为空：" + outputFile.getAbsolutePath());
                }

            } catch (Exception e) {
                // 如果剪切失败，删除可能生成的空文件
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                throw new RuntimeException("剪切视频片段失败：" + segment + ", 错误：" + e.getMessage(), e);
            }
        }

        return resultFiles;
    }

    /**
     * 将时间字符串转换为秒数
     * 支持格式：HH:MM:SS 或秒数
     */
    private double parseTimeToSeconds(String timeStr) {
        if (timeStr == null || timeStr.trim().isEmpty()) {
            // -1 is the shared sentinel for invalid input, which cutVideo checks for.
            return -1;
        }

        timeStr = timeStr.trim();

        // 如果是纯数字，直接返回秒数
        try {
            // Any string Double.parseDouble accepts is taken as seconds, e.g. "90.5".
            return Double.parseDouble(timeStr);
        } catch (NumberFormatException e) {
            // 继续处理时间格式
        }

        // 处理 HH:MM:SS 格式
        String[] parts = timeStr.split(":");
        // Exactly three fields are required, so "05:30" is rejected.
        if (parts.length != 3) {
            return -1;
        }

        try {
            int hours = Integer.parseInt(parts[0]);
            int minutes = Integer.parseInt(parts[1]);
            double seconds = Double.parseDouble(parts[2]);

            // Hours are unbounded, while minutes and seconds must stay below 60.
            if (hours < 0 || minutes < 0 || minutes >= 60 || seconds < 0 || seconds >= 60) {
                return -1;
            }

            // "01:02:03.5" gives 3600 + 120 + 3.5 = 3723.5.
            return hours * 3600 + minutes * 60 + seconds;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 格式化时间用于FFmpeg命令
     * 纯数字按秒数返回，HH:MM:SS 格式保持原样，其他情况返回0
     */
    private String formatTimeForFfmpeg(String timeStr) {
        if (timeStr == null || timeStr.trim().isEmpty()) {
            return "0";
        }

        timeStr = timeStr.trim();

        // 如果是纯数字，直接返回
        try {
            // Plain numbers are normalised through double, so "65" becomes "65.0".
            double seconds = Double.parseDouble(timeStr);
            return String.valueOf(seconds);
        } catch (NumberFormatException e) {
            // 继续处理
        }

        // 对于 HH:MM:SS 格式，FFmpeg可以直接处理
        if (timeStr.matches("\\d+:\\d{1,2}:\\d{1,2}(\\.\\d+)?")) {
            return timeStr;
        }

        // Anything else starts at the beginning of the file.
        return "0";
    }

    /**
     * 分离视频的音轨和画面
     *
     * @param videoFile 视频文件
     * @param destDir   输出目录
     */
    public void splitAV(File videoFile, String destDir) throws Exception {
        MediaMeta mediaMeta = FfmpegUtil.extractMediaMeta(videoFile.getAbsolutePath());

        // Only the first audio stream is considered.
        AudioStreamInfo audioStreamInfo = mediaMeta.getFirstAudioStream();
        if (audioStreamInfo == null) {
            throw new IllegalArgumentException("该视频没有音频");
        }

        // The stream's format is mapped to a known extension; with no match, the raw format string
        // is used as the extension.
        String ext = mediaMeta.getFirstAudioStream().getPackageFormat();
        FileExtEnum fileExtEnum = FileExtEnum.getMatchExt(ext);
        String filename = FileUtil.getFileNameWithoutExtension(videoFile);

        // The audio is written as <video name>_提取音频.<ext> in destDir.
        String destFileName = FileUtil.getAbsolutePath(destDir, filename + "_提取音频." + (fileExtEnum == null ? ext : fileExtEnum.getExt()));

        String cmd = "%s -y -i \"%s\" -vn -y -acodec copy \"%s\"".formatted(FfmpegUtil.getFfmpegPath(), videoFile.getAbsolutePath(), destFileName);

        // Audio runs first; if it throws, the video-only file is never produced.
        ProcessUtil.runCmd(cmd);

        // The video-only file keeps the source file's extension.
        ext = FileUtil.getFileExtension(videoFile);
        destFileName = FileUtil.getAbsolutePath(destDir, filename + "_提取视频." + ext);

        // -c:v copy keeps the video as it is and -an drops every audio stream.
        cmd = "%s -y -i \"%s\" -c:v copy -an \"%s\"".formatted(FfmpegUtil.getFfmpegPath(), videoFile.getAbsolutePath(), destFileName);
        ProcessUtil.runCmd(cmd);


    }


}
