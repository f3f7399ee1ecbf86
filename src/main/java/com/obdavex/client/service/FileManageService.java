/*
 * Tracks files found under the save directories and uploads them in the background through a
 * CacheConnection. A single-thread scheduler runs refreshUploadFileAndDoUpload every 30 seconds.
 * Each run drops settled entries, scans the save and backup directories for files modified inside
 * the configured window but not in the last five minutes, and registers them as waiting in a
 * shared map keyed by absolute path. It then skips files the server already has and submits the
 * rest to a thread pool, up to the configured task count. Cancel, retry and upload-now calls
 * change the status that later scans act on, and a separate five-minute job started by
 * startClearSchedule deletes stale files.
 */
package com.obdavex.client.service;

import cn.hutool.core.date.LocalDateTimeUtil;
import cn.hutool.core.thread.NamedThreadFactory;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.enums.ClearFileTimeEnum;
import com.obdavex.client.enums.UploadFileTimeEnum;
import com.obdavex.client.enums.UploadStatusEnum;
import com.obdavex.client.model.cache.FileMeta;
import com.obdavex.client.model.cache.UploadFileInfo;
import com.obdavex.client.upload.CacheConnection;
import com.obdavex.client.upload.UploadFileParam;
import com.obdavex.client.upload.progress.ProgressStream;
import com.obdavex.client.upload.progress.StreamProgressListener;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.stream.observer.BypyProgressBarListener;

import java.io.File;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileManageService {
    private static final Logger log = LoggerFactory.getLogger(FileManageService.class);
    /**
     * Lazily created singleton; the private constructor starts the scan schedule, so that schedule
     * exists only once getINSTANCE has been called.
     */
    private static FileManageService INSTANCE;

    /**
     * Its one daemon thread runs both the 30-second scan and the five-minute clear job, so a slow
     * scan delays clearing and the reverse.
     */
    ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("refreshRecordTask", true));
    /**
     * Threads are not capped here; the number of running uploads is limited only by the counting
     * in refreshUploadFileAndDoUpload, and uploadNow submits without that check.
     */
    ExecutorService uploadThreadPool = Executors.newCachedThreadPool(new NamedThreadFactory("uploadFileTask", true));

    /**
     * Set once the clear job is scheduled, so repeated startClearSchedule calls do not add a
     * second job.
     */
    boolean running=false;

    ScheduledFuture<?> scheduledFuture;

    ConfigUtil configUtil = ConfigUtil.getInstance();

    /**
     * Keyed by absolute path and kept in insertion order, so scans dispatch waiting files in the
     * order they were registered; loops iterate over a copied list.
     */
    Map<String, UploadFileInfo> uploadFileInfoMap = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Null until setCacheConnection is called; while null, scans still clear and return before
     * registering or dispatching anything.
     */
    CacheConnection cacheConnection;

    public static synchronized FileManageService getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new FileManageService();
        }
        return INSTANCE;
    }

    private FileManageService() {
        // The task catches every exception because a periodic task that throws is not run again by
        // ScheduledExecutorService.
        scheduledExecutorService.scheduleAtFixedRate(() -> {
            try {
                refreshUploadFileAndDoUpload();
            } catch (Exception e) {
                log.error("upload scan fail", e);
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    public void setCacheConnection(CacheConnection cacheConnection) {
        this.cacheConnection = cacheConnection;
    }

    /**
     * Returns null for a path that has not been registered.
     */
    public UploadFileInfo get(String filepath) {
        return uploadFileInfoMap.get(filepath);
    }

    public void startClearSchedule() {
        if (running) {
            return;
        }
        running=true;
        scheduledFuture = scheduledExecutorService.scheduleWithFixedDelay(() -> {
            // A value of 0 turns clearing off; any other value indexes ClearFileTimeEnum.values(),
            // so it must be below the number of constants.
            int select = configUtil.getClearFileSelect();
            if (select == 0) {
                return;
            }
            ClearFileTimeEnum clearFileTimeEnum = ClearFileTimeEnum.values()[select];
            // Files not modified within the chosen number of hours are deleted; for example 24
            // hours at 12:00 removes files last modified before 12:00 the previous day.
            getINSTANCE().clearInValidFile(configUtil.getSaveFilePath(), LocalDateTime.now().minus(clearFileTimeEnum.getHour(), ChronoUnit.HOURS));
        }, 5, 5, TimeUnit.MINUTES);
    }

    /**
     * A missing path or a plain file is ignored without error.
     */
    public void clearInValidFile(String saveDir, LocalDateTime beforeNotUpdateTime) {
        File dir = new File(saveDir);
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        _doClearInValidFile(dir, beforeNotUpdateTime);
    }

    /**
     * Walks the tree, deleting old files. Names starting with a dot are never visited, so hidden
     * files and folders are kept. Emptiness is checked before recursing, so a folder emptied
     * during this pass is only removed on a later run.
     */
    private void _doClearInValidFile(File file, LocalDateTime beforeNotUpdateTime) {
        if (file.isFile()) {
            LocalDateTime lastUpdateTime = LocalDateTimeUtil.of(file.lastModified());
            if (lastUpdateTime.isBefore(beforeNotUpdateTime)) {
                file.delete();
            }
        } else {
            File[] files = file.listFiles((dir, name) -> !name.startsWith("."));
            if (files == null || files.length == 0) {
                // Paths are compared in absolute form so the configured save root itself is never
                // deleted, even when empty.
                if(!file.getAbsolutePath().equals(new File(configUtil.getSaveFilePath()).getAbsolutePath())){
                    // 删除空目录，保存根目录除外
                    file.delete();
                }
                return;
            }
            for (File f : files) {
                _doClearInValidFile(f, beforeNotUpdateTime);
            }
        }
    }


    /**
     * When nothing is registered, a full scan runs synchronously first, which may also start
     * uploads; the result is a copy, not a live view.
     */
    public List<UploadFileInfo> geUploadFileInfos() {
        if (uploadFileInfoMap.isEmpty()) {
            refreshUploadFileAndDoUpload();
        }
        return new ArrayList<>(uploadFileInfoMap.values());
    }

    /**
     * 添加文件上传
     *
     * @param file
     */
    public void addFileUpload(File file) {
        // A path already present keeps its entry and status. Unlike the scan, this registers the
        // file without checking that it exists or its modification window; a later scan dispatches
        // it.
        if (uploadFileInfoMap.containsKey(file.getAbsolutePath())) {
            return;
        }
        UploadFileInfo uploadFileInfo = new UploadFileInfo();
        uploadFileInfo.setAbsolutePath(file.getAbsolutePath());
        uploadFileInfo.setUploadStatus(UploadStatusEnum.waiting);
        uploadFileInfo.setScanTime(LocalDateTime.now());
        LocalDateTime lastUpdateTime = LocalDateTimeUtil.of(file.lastModified());
        uploadFileInfo.setUpdateTime(lastUpdateTime);
        uploadFileInfoMap.put(file.getAbsolutePath(), uploadFileInfo);
    }

    /**
     * 取消上传
     *
     * @param filepath
     * @return
     */
    public boolean cancelUpload(String filepath) {
        UploadFileInfo uploadFileInfo = uploadFileInfoMap.get(filepath);
        if (uploadFileInfo == null) {
            return false;
        }
        cancelUpload(uploadFileInfo);
        return true;
    }

    public void cancelUpload(UploadFileInfo uploadFileInfo) {
        // Only statuses declared before finish in UploadStatusEnum are cancelled, so this depends
        // on the enum's order. Setting cancel lets the interrupted task's catch block see it and
        // not record a failure.
        if (uploadFileInfo.getUploadStatus().ordinal() < UploadStatusEnum.finish.ordinal()) {
            Future<?> future = uploadFileInfo.getUploadTask();
            if (future != null) {
                future.cancel(true);
            }
            uploadFileInfo.setUploadStatus(UploadStatusEnum.cancel);
        }
    }


    /**
     * 重试上传
     *
     * @param filepath
     * @return
     */
    public boolean retryUpload(String filepath) {
        UploadFileInfo uploadFileInfo = uploadFileInfoMap.get(filepath);
        if (uploadFileInfo == null) {
            return false;
        }
        retryUpload(uploadFileInfo);
        return true;
    }

    /**
     * 重试上传
     *
     * @param uploadFileInfo
     */
    public void retryUpload(UploadFileInfo uploadFileInfo) {
        // Only statuses declared after uploading are reset; the next scan then dispatches the
        // entry again after its server existence check.
        if (uploadFileInfo.getUploadStatus().ordinal() > UploadStatusEnum.uploading.ordinal()) {
            uploadFileInfo.setUploadStatus(UploadStatusEnum.waiting);
        }
    }

    /**
     * Removes settled entries: status past uploading, no result time or one at least 30 minutes
     * old, and file last modified before the scan window. Example with a 24-hour window: an entry
     * that failed 40 minutes ago for a file modified two days ago is removed; one that failed 10
     * minutes ago stays. A deleted file reports modification time 0, so its entry is removed once
     * the rest hold.
     */
    private void clearOutUploadFile() {
        if (uploadFileInfoMap.isEmpty()) {
            return;
        }

        int select = configUtil.getUploadScanTimeSelect();
        if (select == 0) {
            return;
        }

        UploadFileTimeEnum uploadFileTimeEnum = UploadFileTimeEnum.values()[select];
        LocalDateTime beforeNotUpdateTime = LocalDateTime.now().minus(uploadFileTimeEnum.getHour(), ChronoUnit.HOURS);

        // Iterates a copied entry list so removing from the map does not break iteration.
        for (Iterator<Map.Entry<String, UploadFileInfo>> iterator = new ArrayList<>(uploadFileInfoMap.entrySet()).iterator(); iterator.hasNext(); ) {
            Map.Entry<String, UploadFileInfo> entry = iterator.next();
            File f = new File(entry.getKey());
            LocalDateTime lastUpdateTime = LocalDateTimeUtil.of(f.lastModified());
            UploadFileInfo uploadFileInfo = entry.getValue();
            // 上传状态为 上传中 之后的状态，不为空,上传成功/失败时间30分钟内，不清除
            if (uploadFileInfo.getUploadStatus().ordinal() > UploadStatusEnum.uploading.ordinal() && (uploadFileInfo.getUploadSuccessOrFailTime() == null || !uploadFileInfo.getUploadSuccessOrFailTime().plus(30, ChronoUnit.MINUTES).isAfter(LocalDateTime.now()))) {
                if (lastUpdateTime.isBefore(beforeNotUpdateTime)) {
                    uploadFileInfoMap.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * Returns false when the path is not registered, otherwise dispatches it at once.
     */
    public boolean uploadNow(String filepath) {
        UploadFileInfo uploadFileInfo = uploadFileInfoMap.get(filepath);
        if (uploadFileInfo == null) {
            return false;
        }
        uploadNow(uploadFileInfo);
        return true;
    }

    /**
     * Skips the task limit and the server existence check, so even finish or cancel entries are
     * uploaded again; only an entry already uploading is left alone.
     */
    public void uploadNow(UploadFileInfo uploadFileInfo) {
        if (uploadFileInfo.getUploadStatus().equals(UploadStatusEnum.uploading)) {
            // 当前正在上传
            return;
        }
        putUpload(uploadFileInfo);
    }

    /**
     * 将符合条件的文件提交到线程异步执行上传
     */
    public synchronized void refreshUploadFileAndDoUpload() {
        // A value of 0 is not treated as disabled here; it selects the first UploadFileTimeEnum
        // constant.
        int select = configUtil.getUploadScanTimeSelect();
        // Destination 0 turns uploading off: nothing is cleared, registered or dispatched.
        if (configUtil.getUploadDestSelect() == 0) {
            return;
        }
        // 清理 已上传状态的文件
        clearOutUploadFile();

        if (this.cacheConnection == null) {
            return;
        }

        UploadFileTimeEnum uploadFileTimeEnum = UploadFileTimeEnum.values()[select];
        LocalDateTime beforeNotUpdateTime = LocalDateTime.now().minus(uploadFileTimeEnum.getHour(), ChronoUnit.HOURS);
        // Copied into a new list because getUploadFiles may return the immutable empty list, which
        // addAll would reject.
        List<String> uploadFiles = new ArrayList<>(getUploadFiles(configUtil.getSaveFilePath(), beforeNotUpdateTime));
        if (StrUtil.isNotBlank(configUtil.getBackupSaveFilePath())) {
            List<String> backUploadFiles = getUploadFiles(configUtil.getBackupSaveFilePath(), beforeNotUpdateTime);
            uploadFiles.addAll(backUploadFiles);
        }
        for (String name : uploadFiles) {
            // Files seen before keep their existing entry and status, including fail or cancel.
            if (uploadFileInfoMap.containsKey(name)) {
                // 之前已添加过，不再重复添加
                continue;
            }
            File file = new File(name);
            if (!file.exists()) {
                continue;
            }
            UploadFileInfo uploadFileInfo = new UploadFileInfo();
            uploadFileInfo.setAbsolutePath(name);
            uploadFileInfo.setUploadStatus(UploadStatusEnum.waiting);
            uploadFileInfo.setScanTime(LocalDateTime.now());
            LocalDateTime lastUpdateTime = LocalDateTimeUtil.of(file.lastModified());
            uploadFileInfo.setUpdateTime(lastUpdateTime);
            uploadFileInfoMap.put(name, uploadFileInfo);
        }
        // 开始执行上传任务
        int uploadCount = 0;
        // First pass counts uploads in progress; at or above the configured limit no new upload
        // starts this round.
        for (UploadFileInfo uploadFileInfo : new ArrayList<>(uploadFileInfoMap.values())) {
            if (uploadFileInfo.getUploadStatus().equals(UploadStatusEnum.uploading)) {
                uploadCount++;
            }
        }
        if (uploadCount >= configUtil.getUploadTaskCount()) {
            return;
        }
        uploadCount = 0;
        // Second pass recounts while dispatching. Running uploads count toward the limit, finish
        // and cancel are skipped, and waiting or fail entries are dispatched. Example: limit 3
        // with one running allows two new submissions.
        for (UploadFileInfo uploadFileInfo : new ArrayList<>(uploadFileInfoMap.values())) {
            if (uploadFileInfo.getUploadStatus().equals(UploadStatusEnum.uploading)) {
                uploadCount++;
                continue;
            }
            if (uploadFileInfo.getUploadStatus().equals(UploadStatusEnum.finish) || uploadFileInfo.getUploadStatus().equals(UploadStatusEnum.cancel)) {
                // 上传完成或已取消，直接跳过
                continue;
            }
            // 先在服务端判断是否存在
            File file = new File(uploadFileInfo.getAbsolutePath());
            // Object name is the parent folder name plus the file name, e.g. /data/save/cam1/a.mp4
            // becomes cam1/a.mp4; putUpload builds the same name, so this check matches the
            // uploaded key.
            String objName = file.getParentFile().getName() + "/" + file.getName();
            FileMeta fileMeta = cacheConnection.checkFile(objName);
            // Files the server already holds are marked finish without a result time, so
            // clearOutUploadFile can drop them without the 30-minute wait.
            if (fileMeta != null) {
                // 已存在该文件
                uploadFileInfo.setUploadStatus(UploadStatusEnum.finish);
                continue;
            }
            putUpload(uploadFileInfo);
            uploadCount++;
            if (uploadCount >= configUtil.getUploadTaskCount()) {
                return;
            }
        }
    }

    private void putUpload(UploadFileInfo uploadFileInfo) {
        // Status is set before submission so a concurrent scan counts it as running and uploadNow
        // does not submit it twice.
        uploadFileInfo.setUploadStatus(UploadStatusEnum.uploading);
        Future<?> future = uploadThreadPool.submit(() -> {
            try {
                File file = new File(uploadFileInfo.getAbsolutePath());
                String objName = file.getParentFile().getName() + "/" + file.getName();
                UploadFileParam uploadFileParam = new UploadFileParam();
                uploadFileParam.setLocalFile(file);
                uploadFileParam.setObjectName(objName);
                // Both listeners write the same percentage field, so either progress source
                // updates what callers see.
                uploadFileParam.setStreamProgressListener(new StreamProgressListener() {
                    @Override
                    public void onRead(ProgressStream progressStream) {
                        uploadFileInfo.setPercentage(progressStream.getPercentage());
                        log.info("{} upload:{}", uploadFileParam.getObjectName(), progressStream.getPercentage());
                    }
                });
                BypyProgressBarListener bypyProgressBarListener = new BypyProgressBarListener(new Consumer<Float>() {
                    @Override
                    public void accept(Float aFloat) {
                        uploadFileInfo.setPercentage(aFloat.floatValue());
                    }
                });
                uploadFileParam.setProgressListener(bypyProgressBarListener);
                cacheConnection.upload(uploadFileParam);
                // Marked finish only after upload returns; the result time starts the 30-minute
                // hold before clearOutUploadFile may drop the entry.
                uploadFileInfo.setUploadStatus(UploadStatusEnum.finish);
                uploadFileInfo.setPercentage(1.0);
                uploadFileInfo.setUploadSuccessOrFailTime(LocalDateTime.now());
                // The local file is deleted only after a successful upload and only when
                // configured.
                if (configUtil.isUploadSuccessDeleteFile()) {
                    file.delete();
                }
            } catch (Exception e) {
                // A cancelled task keeps its cancel status; any other exception records fail, the
                // time and the message, and the next scan dispatches it again.
                if (!uploadFileInfo.getUploadStatus().equals(UploadStatusEnum.cancel)) {
                    uploadFileInfo.setUploadStatus(UploadStatusEnum.fail);
                    uploadFileInfo.setUploadSuccessOrFailTime(LocalDateTime.now());
                    uploadFileInfo.setFailMessage(e.getMessage());
                }
                log.error("upload fail", e);
            }
        });
        // Stored so cancelUpload can interrupt the running task.
        uploadFileInfo.setUploadTask(future);
    }

    /**
     * 获取满足条件的上传的文件
     *
     * @param saveDir
     * @param beforeNotUpdateTime
     * @return 文件完整路径
     */
    public List<String> getUploadFiles(String saveDir, LocalDateTime beforeNotUpdateTime) {
        // A missing path or a plain file yields the immutable empty list.
        File dir = new File(saveDir);
        if (!dir.exists() || !dir.isDirectory()) {
            return Collections.emptyList();
        }
        List<String> uploadFiles = new ArrayList<>();
        _doGetUploadFile(uploadFiles, dir, beforeNotUpdateTime);
        return uploadFiles;
    }

    private void _doGetUploadFile(List<String> uploadFiles, File file, LocalDateTime beforeNotUpdateTime) {
        if (file.isFile()) {
            LocalDateTime lastUpdateTime = LocalDateTimeUtil.of(file.lastModified());
            // 符合时间条件 最近5分钟有写的文件 不添加
            if (lastUpdateTime.isAfter(beforeNotUpdateTime) && (LocalDateTime.now().minus(5, ChronoUnit.MINUTES).isAfter(lastUpdateTime))) {
                uploadFiles.add(file.getAbsolutePath());
            }
        } else {
            // Hidden names are skipped and empty folders add nothing.
            File[] files = file.listFiles((dir, name) -> !name.startsWith("."));
            if (files == null || files.length == 0) {
                return;
            }
            for (File f : files) {
                _doGetUploadFile(uploadFiles, f, beforeNotUpdateTime);
            }
        }
    }
}
