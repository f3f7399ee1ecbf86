/*
 * Turns console log lines, fed one at a time through parseLine, into per-title download task
 * records kept in the order they first appeared. Each line loses its timestamp and level prefix,
 * then is tested against an ordered chain of patterns; the first match updates one task and ends
 * processing of that line. Start lines and some title-bearing lines set currentTitle, and lines
 * without a title (progress, filename, save, failure) apply to whichever task that field names, so
 * lines must be fed in log order. Completion lines locate the finished file through resolvePath,
 * which may walk the download directory tree.
 */
package com.obdavex.client.channels;

import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从 wx_channel 控制台日志中解析任务状态。
 * 支持单视频、批量（Worker）、格式下载三种日志模式。
 */
final class WxChannelLogParser {

    /**
     * Matches a leading date, a time, one of four level tags and a space; only this prefix is
     * removed, so the patterns below work whether or not it is present.
     */
    private static final Pattern LINE_PREFIX = Pattern.compile(
            "^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} (?:INF|ERR|WRN|DBG) ");

    /**
     * Each of the three start patterns captures the title to the end of the line, and all three
     * lead to the same beginTask call.
     */
    private static final Pattern START_SINGLE = Pattern.compile("🚀 \\[视频下载\\] 使用 Gopeed 引擎: (.+)$");
    private static final Pattern START_BATCH = Pattern.compile("🚀 \\[批量下载\\] 使用 Gopeed 下载: (.+)$");
    private static final Pattern START_WORKER = Pattern.compile("📥 \\[Worker \\d+\\] 开始下载: (.+)$");
    private static final Pattern PROGRESS_SINGLE = Pattern.compile(
            "📥 \\[视频下载\\] 进度: ([\\d.]+)% \\(([\\d.]+)/([\\d.]+) MB\\)");
    /**
     * Captures title, percent, downloaded MB and total MB; the title is matched lazily up to the
     * first " 进度: ", e.g. "📊 [批量下载] a 进度: 50.0% (5.0/10.0 MB)" gives a, 50.0, 5.0, 10.0.
     */
    private static final Pattern PROGRESS_BATCH = Pattern.compile(
            "📊 \\[批量下载\\] (.+?) 进度: ([\\d.]+)% \\(([\\d.]+)/([\\d.]+) MB\\)");
    /**
     * Filename and format are lazy groups ending at the first " | ", so any later "|" text stays
     * in the resolution group.
     */
    private static final Pattern FORMAT_INFO = Pattern.compile(
            "\\[格式下载\\] 文件名=(.+?) \\| 格式=(.+?) \\| 分辨率=(.+)$");
    private static final Pattern FILENAME = Pattern.compile("\\[视频下载\\] 文件名=(.+)$");
    private static final Pattern RESOLUTION = Pattern.compile(
            "📐 \\[视频下载\\] 添加分辨率信息到文件名: (.+)$");
    /**
     * Captures the path before the trailing size, e.g. "✓ 视频已保存: /x/a.mp4 (12.5 MB)" yields
     * "/x/a.mp4".
     */
    private static final Pattern SAVED_PATH = Pattern.compile("✓ 视频已保存: (.+?) \\([\\d.]+ MB\\)");
    private static final Pattern SKIP_EXISTING = Pattern.compile(
            "⏭️ \\[视频下载\\] 视频已存在，跳过: (.+)$");
    private static final Pattern RENAMED_SINGLE = Pattern.compile(
            "📁 \\[视频下载\\] 目标文件已存在，已自动保存为: (.+)$");
    private static final Pattern RENAMED_BATCH = Pattern.compile(
            "📁 \\[批量下载\\] 目标文件已存在，已自动保存为: (.+)$");
    private static final Pattern WORKER_DONE = Pattern.compile("✅ \\[Worker \\d+\\] 完成: (.+)$");
    /**
     * Captures the title only up to the first " - "; the rest of the line is not kept, and the
     * task gets a fixed error text instead.
     */
    private static final Pattern WORKER_FAIL = Pattern.compile("❌ \\[Worker \\d+\\] 失败: (.+?) - ");
    private static final Pattern FAIL_SINGLE = Pattern.compile(
            "❌ \\[视频下载\\] (?:下载失败|解密失败): (.+)$");
    /**
     * Title and author are split at the first " - ", so an author containing " - " is kept whole.
     */
    private static final Pattern DB_RECORD = Pattern.compile(
            "📝 \\[下载记录\\] 已保存\\(DB\\): (.+?) - (.+)$");

    /**
     * Keyed by title; insertion order is kept so snapshot lists tasks in the order they first
     * appeared.
     */
    private final Map<String, TaskState> tasks = new LinkedHashMap<>();
    /**
     * Title that title-less lines apply to; set by beginTask and taskOf and cleared only by reset.
     */
    private String currentTitle;
    /**
     * Fallback root for finding finished files when parseLine gets no preferred directory; reset
     * leaves it unchanged.
     */
    private File downloadDir;

    void reset() {
        tasks.clear();
        currentTitle = null;
    }

    void setDownloadDir(File downloadDir) {
        this.downloadDir = downloadDir;
    }

    /**
     * The map is new, so callers can iterate it while parsing continues, but the TaskState objects
     * are the same ones parsing keeps changing.
     */
    Map<String, TaskState> snapshot() {
        return new LinkedHashMap<>(tasks);
    }

    void parseLine(String rawLine, File preferredDownloadDir) {
        if (StrUtil.isBlank(rawLine)) {
            return;
        }
        // The per-call directory wins over the stored one; both may be null, in which case only
        // absolute paths can resolve a file.
        File base = preferredDownloadDir != null ? preferredDownloadDir : downloadDir;
        // Trimming comes first so the prefix anchor "^" can match lines with leading whitespace.
        String line = LINE_PREFIX.matcher(rawLine.trim()).replaceFirst("");
        Matcher m;

        m = START_SINGLE.matcher(line);
        if (m.find()) {
            beginTask(m.group(1).trim());
            return;
        }
        m = START_BATCH.matcher(line);
        if (m.find()) {
            beginTask(m.group(1).trim());
            return;
        }
        m = START_WORKER.matcher(line);
        if (m.find()) {
            beginTask(m.group(1).trim());
            return;
        }
        m = PROGRESS_BATCH.matcher(line);
        if (m.find()) {
            // taskOf creates the task if the title is new and makes it current, so later
            // title-less lines go to it.
            TaskState task = taskOf(m.group(1).trim());
            applyProgress(task, parseDouble(m.group(2)), parseDouble(m.group(3)), parseDouble(m.group(4)));
            return;
        }
        m = PROGRESS_SINGLE.matcher(line);
        if (m.find()) {
            // The single-video form carries no title, so progress lands on the current task and is
            // dropped when there is none.
            TaskState task = currentTask();
            applyProgress(task, parseDouble(m.group(1)), parseDouble(m.group(2)), parseDouble(m.group(3)));
            return;
        }
        // Both tagged decrypt-start forms switch the current task to decrypting; a later tagged
        // "✓" line switches it back or completes it.
        if (line.contains("🔐 [视频下载] 开始解密") || line.contains("🔐 [批量下载] 开始解密")) {
            TaskState task = currentTask();
            if (task != null) {
                task.setStatus("decrypting");
            }
            return;
        }
        m = FORMAT_INFO.matcher(line);
        if (m.find()) {
            // The format line names a file, so a task whose filename already equals it is
            // preferred over the current task; the match is exact and takes the first in insertion
            // order.
            TaskState task = taskByFilename(m.group(1).trim());
            if (task == null) {
                task = currentTask();
            }
            if (task != null) {
                task.setFilename(m.group(1).trim());
                task.setQuality(buildQuality(m.group(2).trim(), m.group(3).trim()));
            }
            return;
        }
        m = FILENAME.matcher(line);
        if (m.find()) {
            TaskState task = currentTask();
            if (task != null) {
                task.setFilename(m.group(1).trim());
            }
            return;
        }
        m = RESOLUTION.matcher(line);
        if (m.find()) {
            TaskState task = currentTask();
            if (task != null) {
                task.setQuality(m.group(1).trim());
            }
            return;
        }
        m = SKIP_EXISTING.matcher(line);
        if (m.find()) {
            TaskState task = currentTask();
            if (task != null) {
                // The logged path is kept as relative to the download root and resolved against
                // base below.
                task.setRelativePath(m.group(1).trim());
                task.setStatus("completed");
                task.setProgress(100);
                task.setFile(resolvePath(base, task));
            }
            return;
        }
        m = SAVED_PATH.matcher(line);
        if (m.find()) {
            TaskState task = currentTask();
            if (task != null) {
                // The absolute path is stored as logged and wrapped in a File without checking
                // that it exists, unlike the resolvePath branches.
                task.setAbsolutePath(m.group(1).trim());
                task.setStatus("completed");
                task.setProgress(100);
                task.setFile(new File(task.getAbsolutePath()));
            }
            return;
        }
        m = RENAMED_SINGLE.matcher(line);
        if (m.find()) {
            TaskState task = currentTask();
            if (task != null) {
                task.setFilename(m.group(1).trim());
            }
            return;
        }
        m = RENAMED_BATCH.matcher(line);
        if (m.find()) {
            TaskState task = currentTask();
            if (task != null) {
                task.setFilename(m.group(1).trim());
            }
            return;
        }
        // These tagged prefixes differ from SAVED_PATH, whose text has no bracket tag, so the two
        // checks do not overlap. A batch decrypt-done line only ends decrypting, while a
        // single-video save line also completes the task and resolves its file.
        if (line.startsWith("✓ [视频下载] 视频已保存") || line.startsWith("✓ [批量下载] 解密完成")) {
            TaskState task = currentTask();
            if (task != null && "decrypting".equals(task.getStatus())) {
                task.setStatus("downloading");
            }
            if (line.startsWith("✓ [视频下载] 视频已保存") && task != null) {
                task.setStatus("completed");
                task.setProgress(100);
                task.setFile(resolvePath(base, task));
            }
            return;
        }
        m = WORKER_DONE.matcher(line);
        if (m.find()) {
            // taskOf never returns null, so a completion line for an unseen title creates a new
            // completed record.
            TaskState task = taskOf(m.group(1).trim());
            if (task != null) {
                task.setStatus("completed");
                task.setProgress(100);
                task.setFile(resolvePath(base, task));
            }
            return;
        }
        m = WORKER_FAIL.matcher(line);
        if (m.find()) {
            TaskState task = taskOf(m.group(1).trim());
            if (task != null) {
                task.setStatus("failed");
                task.setError("下载失败");
            }
            return;
        }
        m = FAIL_SINGLE.matcher(line);
        if (m.find()) {
            TaskState task = currentTask();
            if (task != null) {
                task.setStatus("failed");
                task.setError(m.group(1).trim());
            }
            return;
        }
        m = DB_RECORD.matcher(line);
        if (m.find()) {
            // The author is attached by title, which also makes this task current.
            TaskState task = taskOf(m.group(1).trim());
            if (task != null) {
                task.setAuthor(m.group(2).trim());
            }
        }
    }

    /**
     * computeIfAbsent reuses an existing record for a repeated title, so filename, quality, paths
     * and file from an earlier run stay while status, progress and error are reset.
     */
    private void beginTask(String title) {
        currentTitle = title;
        TaskState task = tasks.computeIfAbsent(title, TaskState::new);
        task.setTitle(title);
        task.setStatus("downloading");
        task.setProgress(0);
        task.setError(null);
    }

    /**
     * Returns null before any title has been seen or after reset; a non-blank currentTitle is
     * always a key in tasks because both setters insert it.
     */
    private TaskState currentTask() {
        if (StrUtil.isBlank(currentTitle)) {
            return null;
        }
        return tasks.get(currentTitle);
    }

    private TaskState taskOf(String title) {
        currentTitle = title;
        return tasks.computeIfAbsent(title, TaskState::new);
    }

    /**
     * Linear scan over all tasks; returns the first exact filename match in insertion order, or
     * null.
     */
    private TaskState taskByFilename(String filename) {
        for (TaskState task : tasks.values()) {
            if (filename.equals(task.getFilename())) {
                return task;
            }
        }
        return null;
    }

    /**
     * Any progress line sets status back to downloading, even on a task already marked completed
     * or failed.
     */
    private static void applyProgress(TaskState task, double pct, double downloadedMb, double totalMb) {
        if (task == null) {
            return;
        }
        task.setStatus("downloading");
        task.setProgress(pct);
        task.setDownloadedMb(downloadedMb);
        task.setTotalMb(totalMb);
    }

    /**
     * Joins with one space, e.g. "mp4" and "1080p" give "mp4 1080p"; a blank side returns the
     * other unchanged.
     */
    private static String buildQuality(String format, String resolution) {
        if (StrUtil.isBlank(format)) {
            return resolution;
        }
        if (StrUtil.isBlank(resolution)) {
            return format;
        }
        return format + " " + resolution;
    }

    /**
     * Tries, in order, the stored absolute path if it is an existing file, the relative path under
     * the root, then a tree search by filename; without a root only the first step can succeed. A
     * search hit is written back as the absolute path, so the next call for this task takes the
     * first step.
     */
    private static File resolvePath(File downloadRoot, TaskState task) {
        if (StrUtil.isNotBlank(task.getAbsolutePath())) {
            File abs = new File(task.getAbsolutePath());
            if (abs.isFile()) {
                return abs;
            }
        }
        if (downloadRoot == null) {
            return null;
        }
        if (StrUtil.isNotBlank(task.getRelativePath())) {
            // Forward slashes in the logged relative path are turned into the platform separator
            // before joining, e.g. "a/b.mp4" under root R becomes R/a\b.mp4 on Windows.
            File rel = new File(downloadRoot, task.getRelativePath().replace('/', File.separatorChar));
            if (rel.isFile()) {
                return rel;
            }
        }
        if (StrUtil.isNotBlank(task.getFilename())) {
            File found = findByFilename(downloadRoot, task.getFilename());
            if (found != null) {
                task.setAbsolutePath(found.getAbsolutePath());
                return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search: the direct child is checked first, then each entry in listFiles order,
     * descending into subdirectories; the first file whose name equals filename wins.
     */
    private static File findByFilename(File dir, String filename) {
        if (dir == null || !dir.isDirectory() || StrUtil.isBlank(filename)) {
            return null;
        }
        File direct = new File(dir, filename);
        if (direct.isFile()) {
            return direct;
        }
        File[] children = dir.listFiles();
        // listFiles returns null when the directory cannot be read, which ends this branch without
        // a match.
        if (children == null) {
            return null;
        }
        for (File child : children) {
            if (child.isFile() && filename.equals(child.getName())) {
                return child;
            }
            if (child.isDirectory()) {
                File nested = findByFilename(child, filename);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * Any parse failure yields 0; the patterns accept any run of digits and dots, so text such as
     * "1.2.3" reaches here and becomes 0.
     */
    private static double parseDouble(String v) {
        try {
            return Double.parseDouble(v);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 解析后的任务状态
     */
    static final class TaskState {
        /**
         * Set once to the creation title, which is also this task's key in the parser's map.
         */
        private final String id;
        private String title;
        private String author;
        private String filename;
        private String relativePath;
        private String absolutePath;
        private String quality;
        /**
         * The parser sets downloading, decrypting, completed or failed.
         */
        private String status = "downloading";
        /**
         * Percent as logged, 0 to 100; completion lines set it to 100.
         */
        private double progress;
        private double downloadedMb;
        private double totalMb;
        private String error;
        /**
         * Null until a completion line resolves a file, and stays null when resolvePath finds
         * nothing.
         */
        private File file;

        TaskState(String title) {
            this.id = title;
            this.title = title;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getAuthor() {
            return author;
        }

        public String getFilename() {
            return filename;
        }

        public String getRelativePath() {
            return relativePath;
        }

        public String getAbsolutePath() {
            return absolutePath;
        }

        public String getQuality() {
            return quality;
        }

        public String getStatus() {
            return status;
        }

        public double getProgress() {
            return progress;
        }

        public double getDownloadedMb() {
            return downloadedMb;
        }

        public double getTotalMb() {
            return totalMb;
        }

        public String getError() {
            return error;
        }

        public File getFile() {
            return file;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public void setRelativePath(String relativePath) {
            this.relativePath = relativePath;
        }

        public void setAbsolutePath(String absolutePath) {
            this.absolutePath = absolutePath;
        }

        public void setQuality(String quality) {
            this.quality = quality;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setProgress(double progress) {
            this.progress = progress;
        }

        public void setDownloadedMb(double downloadedMb) {
            this.downloadedMb = downloadedMb;
        }

        public void setTotalMb(double totalMb) {
            this.totalMb = totalMb;
        }

        public void setError(String error) {
            this.error = error;
        }

        public void setFile(File file) {
            this.file = file;
        }
    }
}
