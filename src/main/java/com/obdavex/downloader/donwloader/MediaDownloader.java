/*
 * Turns the selected item of a VideoInfo into one finished file. doDownload either writes text
 * content directly or fetches each part by a plain HTTP download with resume, by HLS segments
 * fetched in parallel with optional AES-128 decryption, or by an ffmpeg process; it then merges
 * separate audio and video with ffmpeg and moves the result out of the temp dir. Each connection
 * and ffmpeg process is registered with BaseDownloader while in use, so pause and cancel can abort
 * it. Progress is kept per part name and summed into the shared ProgressBar. Finished parts, .part
 * files and segment files left in the temp dir are reused by the next run, which is how resume
 * works.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.util.StrUtil;

import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.exceptions.VideoMergeException;
import com.obdavex.common.model.DownloadConfig;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.stream.StreamExchange;
import com.obdavex.common.utils.FfmpegUtil;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.M3u8Util;
import com.obdavex.common.utils.MyUrlUtil;
import com.obdavex.downloader.context.DownloadContext;
import com.obdavex.downloader.progress.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 下载 VideoInfo 选中的条目：直链文件（断点续传）、HLS 播放列表（片段下载后拼接，再用 ffmpeg 转封装）、
 * DASH 或指定用 ffmpeg 的链接（交给 ffmpeg），有独立音轨时分别下载后用 ffmpeg 合并；文本条目直接写文件。
 * 过程文件放在下载配置的临时目录，完成后移到保存目录并删除临时目录。
 */
public class MediaDownloader extends BaseDownloader {

    private static final Logger log = LoggerFactory.getLogger(MediaDownloader.class);

    /**
     * The 64 KiB read chunk also sets how often checkStop and limitRate run inside the read loops.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Attempts per HLS segment within one run, separate from the whole-download retries in
     * DownloadHelperV2.
     */
    private static final int SEGMENT_RETRY = 3;

    /**
     * Upper bound on segment threads, whatever the configured concurrency.
     */
    private static final int MAX_SEGMENT_THREADS = 16;

    /**
     * Matches ffmpeg progress such as 'size=    2048kB'; when a kilo unit is present (group 2) the
     * number is multiplied by 1024, so this example gives 2,097,152 bytes.
     */
    private static final Pattern FFMPEG_SIZE_PATTERN = Pattern.compile("size=\\s*(\\d+)(k|K|Ki|KiB|kB)?B?");

    /**
     * 各部分（视频、音频）已下载字节与总字节
     */
    private final Map<String, long[]> partSizes = new ConcurrentHashMap<>();

    /**
     * 各部分的片段总数
     */
    private final Map<String, Long> partSegments = new ConcurrentHashMap<>();

    /**
     * Key bytes by key URL, so segments that share a key usually reuse it instead of fetching it
     * again.
     */
    private final Map<String, byte[]> keyCache = new ConcurrentHashMap<>();

    public MediaDownloader(DownloadContext context) {
        super(context);
    }

    /**
     * Runs the whole job: creates the temp dir, produces one result file there, then moves it into
     * the destination dir under a name that does not collide with existing files.
     */
    @Override
    protected File doDownload(boolean audioFirst) throws Exception {
        VideoInfo videoInfo = context.getVideoInfo();
        VideoInfoItem item = videoInfo.getSelectedVideoInfoItem();
        DownloadConfig config = videoInfo.checkDownloadConfig();
        ProgressBar progressBar = context.getProgressBar();
        progressBar.setDownloadStatusEnum(DownloadStatusEnum.DOWNLOADING);

        // Without a download name a timestamp name is used, which a later run cannot find again,
        // so such a download cannot resume.
        String downloadName = StrUtil.blankToDefault(videoInfo.getDownloadName(), "download_" + System.currentTimeMillis());
        String safeName = FileUtil.sanitizeName(downloadName, false);
        // The default temp dir is derived from the sanitized name, so a rerun of the same download
        // lands in the same dir and reuses its finished parts.
        File tempDir = new File(StrUtil.blankToDefault(config.getTempDir(),
                FileUtil.getAbsolutePath(FileUtil.getProjectTempDir(), safeName)));
        tempDir.mkdirs();
        String ext = StrUtil.blankToDefault(videoInfo.getFileExt(), "mp4");

        File result;
        // Text content is written when the item has no URL or has a text-like quality; otherwise
        // the URL wins even if text content is present.
        if (StrUtil.isNotBlank(item.getTextContent()) && (StrUtil.isBlank(item.getBaseUrl()) || isTextQuality(item))) {
            result = new File(tempDir, "text." + ext);
            Files.writeString(result.toPath(), item.getTextContent(), StandardCharsets.UTF_8);
        } else {
            if (StrUtil.isBlank(item.getBaseUrl())) {
                throw new IOException("没有下载地址");
            }
            String audioUrl = item.getAudioUrl();
            // An audio URL of "none", or one equal to the video URL, means there is no separate
            // track.
            boolean separateAudio = StrUtil.isNotBlank(audioUrl) && !"none".equals(audioUrl)
                    && !audioUrl.equals(item.getBaseUrl());
            if (!separateAudio) {
                // Only this single-part path passes the item's live flag; in the separate-audio
                // branch both parts are fetched as finite downloads.
                result = fetch(item.getBaseUrl(), item.isHlsType(), item.isDashType(), item.getM3u8Content(),
                        item.isLive(), tempDir, "media", ext);
            } else {
                File videoFile;
                File audioFile;
                // The audio part is named audio.<ext>, the extension taken from its URL or m4a by
                // default.
                String audioExt = StrUtil.blankToDefault(MyUrlUtil.getFileExtensionFromUrl(audioUrl), "m4a");
                if (audioFirst) {
                    // For the audio part, HLS is recognized only by an m3u8 extension; it is never
                    // treated as DASH and never gets inline playlist content.
                    audioFile = fetch(audioUrl, isHlsUrl(audioUrl), false, null, false, tempDir, "audio", audioExt);
                    videoFile = fetch(item.getBaseUrl(), item.isHlsType(), item.isDashType(), item.getM3u8Content(),
                            false, tempDir, "video", ext);
                } else {
                    videoFile = fetch(item.getBaseUrl(), item.isHlsType(), item.isDashType(), item.getM3u8Content(),
                            false, tempDir, "video", ext);
                    audioFile = fetch(audioUrl, isHlsUrl(audioUrl), false, null, false, tempDir, "audio", audioExt);
                }
                result = mergeAudioVideo(videoFile, audioFile, new File(tempDir, "merged." + ext));
            }
        }
        // A stop during the last step ends the call here, before anything reaches the destination
        // dir.
        checkStop();
        File destDir = new File(StrUtil.blankToDefault(config.getDestDir(), FileUtil.getProjectTempDir()));
        destDir.mkdirs();
        // For example, if clip.mp4 and clip(1).mp4 already exist, the result is saved as
        // clip(2).mp4.
        File target = uniqueFile(destDir, safeName, ext);
        moveFile(result, target);
        // The temp dir is deleted only after the move succeeded; if anything earlier throws, it
        // stays for the next attempt to resume from.
        cn.hutool.core.io.FileUtil.del(tempDir);
        progressBar.setDownloadStatusEnum(DownloadStatusEnum.FINISH);
        return target;
    }

    private static boolean isTextQuality(VideoInfoItem item) {
        return Arrays.asList(VideoQualityEnum.TEXT, VideoQualityEnum.MARKDOWN, VideoQualityEnum.SUBTITLE)
                .contains(item.getVideoQualityEnum());
    }

    /**
     * Judged by the URL's extension alone.
     */
    private static boolean isHlsUrl(String url) {
        return "m3u8".equalsIgnoreCase(MyUrlUtil.getFileExtensionFromUrl(url));
    }

    /**
     * 按链接类型下载一个部分，返回临时目录中的文件
     */
    private File fetch(String url, boolean hls, boolean dash, String m3u8Content, boolean live, File tempDir,
                       String name, String ext) throws Exception {
        // Live HLS goes to ffmpeg rather than to fetchHls, which reads the playlist only once; the
        // context flag and DASH also force ffmpeg.
        if (context.isUseFFmpegDownload() || dash || (live && (hls || isHlsUrl(url)))) {
            return fetchWithFfmpeg(url, new File(tempDir, name + "." + ext), name);
        }
        // HLS is recognized by the item flag, by an m3u8 extension or by playlist text supplied
        // inline.
        if (hls || isHlsUrl(url) || M3u8Util.isM3u8Content(m3u8Content)) {
            return fetchHls(url, m3u8Content, tempDir, name, ext);
        }
        return fetchFile(url, new File(tempDir, name + "." + ext), name);
    }

    private Map<String, String> headers() {
        DownloadConfig config = context.getVideoInfo().getDownloadConfig();
        return config == null || config.getHeaders() == null ? new HashMap<>() : config.getHeaders();
    }

    /**
     * A read that stalls for 30 s throws a SocketTimeoutException, an IOException, which the retry
     * logic handles.
     */
    private RequestParam request(String url) {
        return RequestParam.newInstance(url).setHeaders(headers()).setConnectTimeout(15000).setReadTimeout(30000);
    }

    /**
     * 检查响应码：403 视为链接过期（信息为 "403"），其余 400 及以上为 IO 异常
     */
    private static void checkResponse(HttpURLConnection connection, int code) throws IOException {
        // IllegalStateException is not an IOException, so neither the segment retry nor
        // DownloadHelperV2 retries it; the caller receives "403".
        if (code == 403) {
            throw new IllegalStateException("403");
        }
        if (code >= 400) {
            throw new HttpStatusException(code, "HTTP " + code + " " + connection.getURL());
        }
    }

    // ---------------- 直链文件 ----------------

    /**
     * 下载直链文件到 out；未完成的部分在 out.part，再次开始时用 Range 续传（服务器不支持时从头下载）
     */
    private File fetchFile(String url, File out, String part) throws Exception {
        // A final file from an earlier run counts as complete, since it only appears after the
        // .part file was fully written and moved.
        if (out.exists()) {
            updateSize(part, out.length(), out.length());
            return out;
        }
        File partFile = new File(out.getPath() + ".part");
        // Each pass either breaks after a full or already complete body or throws; an error is
        // left to the caller's retry, which resumes from .part.
        for (int attempt = 0; ; attempt++) {
            checkStop();
            long existing = partFile.exists() ? partFile.length() : 0;
            RequestParam requestParam = request(url);
            // For example, with 1,048,576 bytes already in .part the request asks for
            // bytes=1048576-.
            if (existing > 0) {
                requestParam.addHeader("Range", "bytes=" + existing + "-");
            }
            HttpURLConnection connection = NetService.connect(requestParam);
            register(connection);
            try {
                int code = connection.getResponseCode();
                // 416 for a range starting past the end means .part already holds the whole file.
                if (code == 416 && existing > 0) {
                    // 已经下完
                    break;
                }
                checkResponse(connection, code);
                // A 200 reply to a Range request sends the full body, so .part is truncated and
                // rewritten from byte 0; only 206 is appended.
                boolean append = existing > 0 && code == 206;
                if (!append) {
                    existing = 0;
                }
                long length = connection.getContentLengthLong();
                // For example, 1,000,000 bytes on disk plus a 206 with Content-Length 500,000
                // gives a total of 1,500,000; without a length the total stays -1.
                long total = length >= 0 ? existing + length : -1;
                updateSize(part, existing, total);
                long written = existing;
                try (InputStream inputStream = connection.getInputStream();
                     OutputStream outputStream = new FileOutputStream(partFile, append)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int n;
                    while ((n = inputStream.read(buffer)) != -1) {
                        checkStop();
                        outputStream.write(buffer, 0, n);
                        written += n;
                        updateSize(part, written, total);
                        limitRate(n);
                    }
                }
                // A body shorter than announced throws an IOException, so the retry resumes from
                // the bytes already in .part.
                if (total >= 0 && written < total) {
                    throw new IOException("连接中断，已下载 %d/%d 字节".formatted(written, total));
                }
                break;
            } finally {
                unregister(connection);
                connection.disconnect();
            }
        }
        // Renaming only after a complete body keeps out.exists() a reliable sign that the file is
        // finished.
        Files.move(partFile.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        context.getSuccessCounter().incrementAndGet();
        return out;
    }

    /**
     * Sums all parts, counting an unknown total as 0. ProgressBar only offers addTotalSize, so the
     * difference is added: with parts totalling 800 and 200 and a bar at 800, 200 is added to
     * reach 1000.
     */
    private void updateSize(String part, long downloaded, long total) {
        partSizes.put(part, new long[]{downloaded, total});
        long downloadedSum = 0;
        long totalSum = 0;
        for (long[] size : partSizes.values()) {
            downloadedSum += size[0];
            totalSum += Math.max(size[1], 0);
        }
        ProgressBar progressBar = context.getProgressBar();
        progressBar.addTotalSize(totalSum - progressBar.getTotalSize());
        progressBar.setDownloadedSize(downloadedSum);
    }

    /**
     * Used for HLS, where byte totals are unknown: adds bytes to the part's downloaded count,
     * keeps its total and updates only the downloaded size on the bar.
     */
    private void addSize(String part, long bytes) {
        partSizes.compute(part, (k, v) -> v == null ? new long[]{bytes, -1} : new long[]{v[0] + bytes, v[1]});
        long downloadedSum = 0;
        for (long[] size : partSizes.values()) {
            downloadedSum += size[0];
        }
        context.getProgressBar().setDownloadedSize(downloadedSum);
    }

    // ---------------- HLS ----------------

    private record Segment(int index, String url, String keyMethod, String keyUrl, byte[] iv) {
    }

    /**
     * 下载 HLS：主播放列表取码率最高的一路，它有单独的音频组时两路分别下载后合并；
     * 片段存为 name_segments/00000.ts，已下好的片段续传时跳过；
     * 全部片段按顺序拼接后用 ffmpeg 转封装为 ext（ext 为 ts 或要求按文件拼接时直接用拼接结果）
     */
    private File fetchHls(String url, String m3u8Content, File tempDir, String name, String ext) throws Exception {
        // A finished output from an earlier run is returned at once.
        File out = new File(tempDir, name + "." + ext);
        if (out.exists()) {
            return out;
        }
        String playlistUrl = url;
        // Inline playlist text is used when it is valid, saving a request.
        String content = M3u8Util.isM3u8Content(m3u8Content) ? m3u8Content : getText(url);
        if (M3u8Util.isMasterPlaylist(content)) {
            List<M3u8Util.Variant> variants = M3u8Util.parseVariants(playlistUrl, content);
            if (variants.isEmpty()) {
                throw new IOException("播放列表中没有可下载的码流");
            }
            // The first entry returned by parseVariants is used.
            M3u8Util.Variant variant = variants.get(0);
            if (variant.audioUrl() != null) {
                // With an audio group, each playlist is downloaded by a recursive call under its
                // own name and segment dir, the audio always as m4a, and the two results are
                // merged.
                return mergeAudioVideo(fetchHls(variant.url(), null, tempDir, name + "_video", ext),
                        fetchHls(variant.audioUrl(), null, tempDir, name + "_audio", "m4a"), out);
            }
            playlistUrl = variant.url();
            content = getText(playlistUrl);
        }
        if (!M3u8Util.isM3u8Content(content)) {
            throw new IOException("不是有效的 m3u8 播放列表：" + url);
        }
        String initUrl = null;
        List<Segment> segments = new ArrayList<>();
        String keyMethod = null;
        String keyUrl = null;
        byte[] keyIv = null;
        // EXT-X-MEDIA-SEQUENCE defaults to 0 and, without an explicit IV, sets each segment's IV.
        long sequence = 0;
        // A URI line is taken as a segment only after an #EXTINF tag; any other untagged line is
        // skipped.
        boolean segmentNext = false;
        for (String rawLine : content.split("\\r?\\n")) {
            String line = rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                sequence = Long.parseLong(line.substring(line.indexOf(':') + 1).trim());
            } else if (line.startsWith("#EXT-X-KEY:")) {
                // A key tag applies to every segment after it until the next key tag; METHOD=NONE
                // switches decryption off, and any method other than AES-128 (SAMPLE-AES, for
                // example) aborts the download.
                Map<String, String> attributes = M3u8Util.parseAttributes(line.substring(line.indexOf(':') + 1));
                keyMethod = attributes.get("METHOD");
                keyUrl = attributes.get("URI") == null ? null : M3u8Util.resolve(playlistUrl, attributes.get("URI"));
                keyIv = attributes.get("IV") == null ? null : hexToBytes(attributes.get("IV"));
                if ("NONE".equalsIgnoreCase(keyMethod)) {
                    keyMethod = null;
                } else if (!"AES-128".equalsIgnoreCase(keyMethod)) {
                    throw new IOException("不支持的加密方式：" + keyMethod);
                }
            } else if (line.startsWith("#EXT-X-MAP:")) {
                // An EXT-X-MAP init section marks fragmented MP4 segments; it is written before
                // all segments when joining.
                String uri = M3u8Util.parseAttributes(line.substring(line.indexOf(':') + 1)).get("URI");
                if (uri != null) {
                    initUrl = M3u8Util.resolve(playlistUrl, uri);
                }
            } else if (line.startsWith("#EXTINF")) {
                segmentNext = true;
            } else if (!line.startsWith("#") && segmentNext) {
                // Without an IV attribute the IV is the segment's media sequence number: with
                // sequence 100 the third segment (index 2) uses 102, so the last IV byte is 0x66.
                byte[] iv = keyIv != null ? keyIv : sequenceIv(sequence + segments.size());
                segments.add(new Segment(segments.size(), M3u8Util.resolve(playlistUrl, line), keyMethod, keyUrl, iv));
                segmentNext = false;
            }
        }
        if (segments.isEmpty()) {
            throw new IOException("播放列表中没有片段：" + url);
        }

        File segmentDir = new File(tempDir, name + "_segments");
        segmentDir.mkdirs();
        ProgressBar progressBar = context.getProgressBar();
        partSegments.put(name, (long) segments.size());
        progressBar.setTotalCount(partSegments.values().stream().mapToLong(Long::longValue).sum());

        File initFile = null;
        if (initUrl != null) {
            initFile = new File(segmentDir, "init.mp4");
            if (!initFile.exists()) {
                // The init section is fetched on the calling thread before any segment worker
                // starts.
                writeAtomically(initFile, getBytes(initUrl));
            }
        }
        List<Segment> todo = new ArrayList<>();
        // A segment file counts as done once it exists, which writeAtomically only allows for
        // complete data.
        for (Segment segment : segments) {
            File file = segmentFile(segmentDir, segment);
            if (file.exists()) {
                addSize(name, file.length());
                progressBar.incFinishCount();
            } else {
                todo.add(segment);
            }
        }
        downloadSegments(todo, segmentDir, name);

        // 按顺序拼接
        checkStop();
        boolean fmp4 = initFile != null;
        File joined = new File(tempDir, name + "_joined." + (fmp4 ? "mp4" : "ts"));
        try (OutputStream outputStream = new FileOutputStream(joined)) {
            if (initFile != null) {
                Files.copy(initFile.toPath(), outputStream);
            }
            for (Segment segment : segments) {
                Files.copy(segmentFile(segmentDir, segment).toPath(), outputStream);
            }
        }
        // For a ts target, or when file merging is required, the joined bytes become the output
        // without ffmpeg.
        if ("ts".equalsIgnoreCase(ext) || context.isMustFileMerge()) {
            Files.move(joined.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return out;
        }
        progressBar.setDownloadStatusEnum(DownloadStatusEnum.VIDEO_MERGE);
        List<String> cmd = new ArrayList<>(List.of(FfmpegUtil.getFfmpegPath(), "-y", "-nostdin", "-hide_banner",
                "-loglevel", "error", "-i", joined.getAbsolutePath(), "-map", "0", "-c", "copy"));
        // TS streams carry AAC in ADTS form; MP4-family containers need the aac_adtstoasc filter
        // to store it.
        if (Arrays.asList("mp4", "mov", "m4a", "m4v").contains(ext.toLowerCase())) {
            cmd.addAll(List.of("-bsf:a", "aac_adtstoasc"));
        }
        cmd.add(out.getAbsolutePath());
        String error = runFfmpeg(cmd);
        progressBar.setDownloadStatusEnum(DownloadStatusEnum.DOWNLOADING);
        // The partial output is deleted; with the tsMergeFailAutoFileMerge switch on, the joined
        // file takes its name even though its content is still TS or fMP4 data.
        if (error != null) {
            out.delete();
            if (context.isTsMergeFailAutoFileMerge()) {
                log.warn("ts remux fail, use joined file: {}", error);
                Files.move(joined.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return out;
            }
            throw new VideoMergeException("片段合并失败：" + error);
        }
        // The segment dir stays until doDownload deletes the whole temp dir.
        joined.delete();
        return out;
    }

    private static File segmentFile(File segmentDir, Segment segment) {
        // Index 42 maps to 00042.ts; fMP4 segments get the .ts suffix too.
        return new File(segmentDir, "%05d.ts".formatted(segment.index()));
    }

    private void downloadSegments(List<Segment> todo, File segmentDir, String name) throws Exception {
        if (todo.isEmpty()) {
            return;
        }
        Integer concurrent = context.getVideoInfo().getDownloadConfig() == null ? null
                : context.getVideoInfo().getDownloadConfig().getDownloadConcurrent();
        // The configured concurrency is clamped to 1 to 16, with 4 as the default, and the pool is
        // never larger than the number of missing segments: a setting of 32 with 3 segments left
        // gives 3 threads.
        int threads = Math.max(1, Math.min(concurrent == null ? 4 : concurrent, MAX_SEGMENT_THREADS));
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(threads, todo.size()));
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (Segment segment : todo) {
                futures.add(pool.submit(() -> {
                    downloadSegment(segment, segmentDir, name);
                    return null;
                }));
            }
            // Futures are awaited in submission order; the first failure interrupts the remaining
            // workers through shutdownNow.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    pool.shutdownNow();
                    Throwable cause = e.getCause();
                    // After a stop, the pause or cancel is reported instead of the worker's
                    // IOException that the abort caused.
                    if (isStopped()) {
                        checkStop();
                    }
                    if (cause instanceof Exception exception) {
                        throw exception;
                    }
                    throw new IOException(cause);
                }
            }
        } finally {
            // Also runs on success, when every task has already finished.
            pool.shutdownNow();
        }
    }

    /**
     * Up to three attempts, sleeping 500, 1000 and then 1500 ms after each failed one, the last
     * sleep included before the error is thrown; only IOExceptions are retried, so a 403 or a
     * decryption error fails at once.
     */
    private void downloadSegment(Segment segment, File segmentDir, String name) throws Exception {
        Exception last = null;
        for (int attempt = 0; attempt < SEGMENT_RETRY; attempt++) {
            checkStop();
            try {
                byte[] data = getBytes(segment.url());
                if (segment.keyMethod() != null) {
                    data = decrypt(data, getKey(segment.keyUrl()), segment.iv());
                }
                // The file is written before progress is counted, so a stop mid-write leaves only
                // a .part file and the segment is fetched again later.
                writeAtomically(segmentFile(segmentDir, segment), data);
                addSize(name, data.length);
                context.getSuccessCounter().incrementAndGet();
                context.getProgressBar().incFinishCount();
                return;
            } catch (IOException e) {
                last = e;
                if (isStopped()) {
                    checkStop();
                }
                log.warn("segment {} fail ({}): {}", segment.index(), attempt + 1, e.getMessage());
                TimeUnit.MILLISECONDS.sleep(500L * (attempt + 1));
            }
        }
        throw last;
    }

    private byte[] getKey(String keyUrl) throws Exception {
        byte[] key = keyCache.get(keyUrl);
        if (key == null) {
            key = getBytes(keyUrl);
            keyCache.put(keyUrl, key);
        }
        return key;
    }

    private static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // AES-128-CBC; JCE's PKCS5Padding removes the PKCS#7 padding used by HLS.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /**
     * The number goes big-endian into the last 8 bytes and the first 8 stay zero; for example 258
     * sets bytes 14 and 15 to 0x01 and 0x02.
     */
    private static byte[] sequenceIv(long sequence) {
        byte[] iv = new byte[16];
        for (int i = 15; i >= 8; i--) {
            iv[i] = (byte) (sequence & 0xff);
            sequence >>= 8;
        }
        return iv;
    }

    private static byte[] hexToBytes(String hex) {
        // An optional 0x prefix is dropped and the value is right-aligned in 16 bytes; for example
        // 0x1A2B fills bytes 14 and 15 with 0x1A and 0x2B and leaves the rest zero.
        String text = hex.startsWith("0x") || hex.startsWith("0X") ? hex.substring(2) : hex;
        byte[] bytes = new byte[16];
        int offset = 16 - text.length() / 2;
        for (int i = 0; i < text.length() / 2 && offset + i < 16; i++) {
            bytes[Math.max(offset, 0) + i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private String getText(String url) throws Exception {
        return new String(getBytes(url), StandardCharsets.UTF_8);
    }

    /**
     * Holds the whole body in memory, which fits playlists, keys and single segments; the
     * connection is registered so a stop can abort the transfer.
     */
    private byte[] getBytes(String url) throws Exception {
        HttpURLConnection connection = NetService.connect(request(url));
        register(connection);
        try {
            checkResponse(connection, connection.getResponseCode());
            try (InputStream inputStream = NetService.decode(connection, connection.getInputStream())) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = inputStream.read(buffer)) != -1) {
                    checkStop();
                    out.write(buffer, 0, n);
                    limitRate(n);
                }
                return out.toByteArray();
            }
        } finally {
            unregister(connection);
            connection.disconnect();
        }
    }

    /**
     * Writing to .part and then renaming means the target file either is absent or holds all of
     * data.
     */
    private static void writeAtomically(File file, byte[] data) throws IOException {
        File part = new File(file.getPath() + ".part");
        Files.write(part.toPath(), data);
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // ---------------- ffmpeg ----------------

    /**
     * 交给 ffmpeg 读取链接并存为 out（DASH、直播、指定用 ffmpeg 时）
     */
    private File fetchWithFfmpeg(String url, File out, String part) throws Exception {
        // All request headers are sent to ffmpeg as one CRLF-separated -headers value, e.g.
        // 'Referer: x\r\nCookie: y\r\n'.
        List<String> cmd = new ArrayList<>(List.of(FfmpegUtil.getFfmpegPath(), "-y", "-nostdin", "-hide_banner"));
        Map<String, String> headers = headers();
        if (!headers.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            headers.forEach((k, v) -> sb.append(k).append(": ").append(v).append("\r\n"));
            cmd.addAll(List.of("-headers", sb.toString()));
        }
        cmd.addAll(List.of("-i", url, "-map", "0", "-c", "copy"));
        if (out.getName().endsWith(".mp4")) {
            cmd.addAll(List.of("-bsf:a", "aac_adtstoasc"));
        }
        // The part_ prefix keeps the real extension, so ffmpeg still picks the output container
        // from the file name.
        File partFile = new File(out.getParentFile(), "part_" + out.getName());
        cmd.add(partFile.getAbsolutePath());
        // Progress comes from ffmpeg's size= lines, with the total left unknown (-1).
        String error = runFfmpeg(cmd, line -> {
            Matcher matcher = FFMPEG_SIZE_PATTERN.matcher(line);
            if (matcher.find()) {
                long size = Long.parseLong(matcher.group(1));
                updateSize(part, matcher.group(2) != null ? size * 1024 : size, -1);
            }
        });
        if (error != null) {
            // Any "403" in ffmpeg's error output is treated as an expired link, like checkResponse
            // does.
            if (error.contains("403")) {
                throw new IllegalStateException("403");
            }
            throw new IOException("ffmpeg 下载失败：" + error);
        }
        Files.move(partFile.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        context.getSuccessCounter().incrementAndGet();
        return out;
    }

    /**
     * 视频与音频合并为 out：先直接复制两路流，不行再把音频转成 aac；都失败时抛 VideoMergeException
     */
    private File mergeAudioVideo(File video, File audio, File out) throws Exception {
        ProgressBar progressBar = context.getProgressBar();
        progressBar.setDownloadStatusEnum(DownloadStatusEnum.AV_MERGE);
        String ffmpeg = FfmpegUtil.getFfmpegPath();
        // Takes the first video stream of the first input and the first audio stream of the
        // second, copying both.
        String error = runFfmpeg(List.of(ffmpeg, "-y", "-nostdin", "-hide_banner", "-loglevel", "error", "-i",
                video.getAbsolutePath(), "-i", audio.getAbsolutePath(), "-map", "0:v:0", "-map", "1:a:0", "-c", "copy",
                out.getAbsolutePath()));
        if (error != null) {
            log.warn("av merge with copy fail, retry with aac: {}", error);
            error = runFfmpeg(List.of(ffmpeg, "-y", "-nostdin", "-hide_banner", "-loglevel", "error", "-i",
                    video.getAbsolutePath(), "-i", audio.getAbsolutePath(), "-map", "0:v:0", "-map", "1:a:0",
                    "-c:v", "copy", "-c:a", "aac", out.getAbsolutePath()));
        }
        // The status goes back to DOWNLOADING whether or not the merge worked.
        progressBar.setDownloadStatusEnum(DownloadStatusEnum.DOWNLOADING);
        if (error != null) {
            out.delete();
            throw new VideoMergeException("音视频合并失败：" + error);
        }
        return out;
    }

    private String runFfmpeg(List<String> cmd) throws Exception {
        return runFfmpeg(cmd, null);
    }

    /**
     * 运行 ffmpeg，成功返回 null，失败返回错误输出的末尾；暂停/取消时结束进程并抛 InterruptedException
     */
    private String runFfmpeg(List<String> cmd, Consumer<String> lineConsumer) throws Exception {
        // Checking first avoids starting a process that a stop would kill at once; registering it
        // lets tempStop or cancel end it.
        checkStop();
        log.info("ffmpeg: {}", String.join(" ", cmd));
        Process process = new ProcessBuilder(cmd).start();
        register(process);
        try (StreamExchange exchange = new StreamExchange(process, "ffmpeg")) {
            if (lineConsumer != null) {
                exchange.getExchangeObserver().register(lineConsumer::accept);
            }
            exchange.start();
            int exitCode;
            try {
                exitCode = process.waitFor();
            } catch (InterruptedException e) {
                process.destroyForcibly();
                throw e;
            }
            exchange.awaitEnd(5, TimeUnit.SECONDS);
            // When a stop killed the process, its non-zero exit becomes the InterruptedException
            // here rather than an error string.
            checkStop();
            if (exitCode == 0) {
                return null;
            }
            String stderr = exchange.getStderrContent().trim();
            // Only the last 1000 characters of the error output are kept for messages.
            return stderr.length() > 1000 ? stderr.substring(stderr.length() - 1000) : stderr;
        } finally {
            unregister(process);
        }
    }

    // ---------------- 文件 ----------------

    private static File uniqueFile(File dir, String name, String ext) {
        File file = new File(dir, name + "." + ext);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "(" + i + ")." + ext);
        }
        return file;
    }

    private static void moveFile(File from, File to) throws IOException {
        try {
            // An atomic rename is tried first; if it fails, for instance across file systems, the
            // file is copied and the source deleted.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.delete(from.toPath());
        }
    }
}
