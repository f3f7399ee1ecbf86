/*
 * Runs a periodic backup of the live-room table: the singleton's constructor schedules a job on
 * the shared scheduler that first fires one minute after creation and then 360 minutes after each
 * previous run ends. Each run exports the table to the backup directory and deletes backup files
 * older than seven days, both through DownloadWindowsService.
 */
package com.obdavex.client.service;

import cn.hutool.core.io.FileUtil;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.util.ConfigUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveRoomBackupService {

    private static final Logger log = LoggerFactory.getLogger(LiveRoomBackupService.class);

    private static final long BACKUP_INTERVAL_MINUTES = 360;

    private static final int BACKUP_RETAIN_DAYS = 7;

    private static final long STARTUP_DELAY_MINUTES = 1;

    private static LiveRoomBackupService INSTANCE;

    private LiveRoomBackupService() {
        GlobalExecutor.getScheduledExecutorService().scheduleWithFixedDelay(
                this::runScheduledBackup,
                STARTUP_DELAY_MINUTES,
                BACKUP_INTERVAL_MINUTES,
                TimeUnit.MINUTES
        );
    }

    public static synchronized LiveRoomBackupService getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new LiveRoomBackupService();
        }
        return INSTANCE;
    }

    /**
     * invokeAndWait runs the job on the Swing event thread and blocks the scheduler thread until
     * it finishes, so the fixed delay counts from the end of the export and cleanup.
     */
    private void runScheduledBackup() {
        try {
            SwingUtilities.invokeAndWait(this::doBackupAndClean);
        } catch (Exception e) {
            log.warn("scheduled live room backup fail", e);
        }
    }

    public void doBackupAndClean() {
        DownloadWindowsService downloadWindowsService = DownloadWindowsService.getINSTANCE();
        try {
            // An export failure is only logged, so expired files are still cleaned up in the same
            // run.
            File backupFile = downloadWindowsService.exportLiveRoomTableToBackupDir();
            log.info("live room backup exported: {}", backupFile.getAbsolutePath());
        } catch (Exception e) {
            log.warn("live room backup export fail", e);
        }

        int deleted = downloadWindowsService.cleanExpiredLiveBackupFiles(BACKUP_RETAIN_DAYS);
        if (deleted > 0) {
            log.info("deleted {} expired live room backup file(s)", deleted);
        }
    }

    public static File getBackupDir() {
        File dir = new File(ConfigUtil.getInstance().getLiveBackupFilePath());
        FileUtil.mkdir(dir);
        return dir;
    }
}
