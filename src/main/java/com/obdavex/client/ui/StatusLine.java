/*
 * A label that refreshes every REFRESH_SECONDS seconds, and once at construction. It gathers disk,
 * CPU, bandwidth and task counts from the monitoring services on a SwingWorker background thread,
 * then formats them into the "statusLine" resource pattern on the event thread. Each refresh uses
 * a new, independent worker.
 */
package com.obdavex.client.ui;

import com.obdavex.client.model.MainWindowTable;
import com.obdavex.client.model.MonitorEntity;
import com.obdavex.client.service.MonitorService;
import com.obdavex.client.service.OshiBandwidthStat;
import com.obdavex.common.utils.DownloadUtil;

import javax.swing.JLabel;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * 状态栏: 保存目录的磁盘, CPU, 网速, 下载中/等待/总任务数, 每几秒刷新。
 */
public class StatusLine extends JLabel {

    private static final int REFRESH_SECONDS = 3;

    private final OshiBandwidthStat bandwidthStat = new OshiBandwidthStat();

    public StatusLine() {
        // javax.swing.Timer repeats by default and fires on the event thread, so refresh always
        // starts from there.
        new Timer(REFRESH_SECONDS * 1000, e -> refresh()).start();
        refresh();
    }

    public void refresh() {
        new SwingWorker<MonitorEntity, Void>() {
            // Set in doInBackground and read in done. done runs only after the background work has
            // finished, so the value is there when it is read.
            private long[] bandwidth;

            @Override
            protected MonitorEntity doInBackground() {
                MonitorEntity monitorEntity = MonitorService.getINSTANCE().getCoreMonitorInfo();
                monitorEntity.setCpuUtil(MonitorService.getOptimizedCpuLoad());
                bandwidth = bandwidthStat.getBandwidthPerSecond();
                // Both figures in the bandwidth array are divided by REFRESH_SECONDS; for example,
                // 3,000,000 becomes 1,000,000.
                monitorEntity.setNetUse((double) bandwidth[0] / REFRESH_SECONDS);
                MainWindowTable table = MainWindowTable.getINSTANCE();
                monitorEntity.setRunningTask(table.getRunningTask());
                monitorEntity.setTotalTask(table.getTotalTask());
                return monitorEntity;
            }

            @Override
            protected void done() {
                try {
                    MonitorEntity m = get();
                    // Waiting tasks are active tasks that are not running: 5 active and 2 running
                    // shows 3 waiting. The active count is read here on the event thread, while
                    // the running count was read in the background.
                    int waiting = MainWindowTable.getINSTANCE().getActiveRunningTask() - m.getRunningTask();
                    setText(MainWindow.res.getString("statusLine").formatted(m.getAvailDisk(), m.getDiskSize(), m.getCpuUtil(),
                            DownloadUtil.beautifyDownloadSize(m.getNetUse().longValue()),
                            DownloadUtil.beautifyDownloadSize(bandwidth[1] / REFRESH_SECONDS),
                            m.getRunningTask(), waiting, m.getTotalTask()));
                } catch (Exception ignored) {
                    // 下次刷新再试
                }
            }
        }.execute();
    }
}
