/*
 * Reports disk space for the configured save directory and several CPU usage figures.
 * getSystemCpuLoad derives this JVM process's share of all cores from the change in process CPU
 * time between two calls. It keeps the previous sample in static fields, so its first call only
 * records a baseline and returns 0. getSystemCpuLoadByOS runs a platform command and falls back to
 * that sampler, and getProcessCpuLoad reads the JVM's own load figure. getOptimizedCpuLoad
 * combines the command result and the sampler into one rounded value.
 */
package com.obdavex.client.service;

import cn.hutool.core.thread.NamedThreadFactory;

import com.obdavex.client.model.MonitorEntity;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.utils.DownloadUtil;
import com.obdavex.common.utils.ProcessUtil;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MonitorService {

    private static MonitorService INSTANCE;
    private static final ScheduledExecutorService monitorScheduled = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("MonitorService", true));
    /**
     * Previous samples of process CPU time and of System.nanoTime, both in nanoseconds; a zero CPU
     * time marks that no sample has been taken yet.
     */
    private static long lastCpuTime = 0;
    private static long lastSystemTime = 0;
    /**
     * Used to scale process CPU time against the capacity of all cores.
     */
    private static final int CPU_CORES = Runtime.getRuntime().availableProcessors();

    public synchronized static MonitorService getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new MonitorService();
        }
        return INSTANCE;
    }

    public MonitorEntity getCoreMonitorInfo() {
        // Both sizes describe the whole partition holding the save directory, not the directory's
        // own contents.
        String saveDir = ConfigUtil.getInstance().getSaveFilePath();
        File file = new File(saveDir);
        MonitorEntity monitorEntity = new MonitorEntity();
        // 计算磁盘空间
        String diskSize = DownloadUtil.beautifyDownloadSize2(file.getTotalSpace());
        String availDisk = DownloadUtil.beautifyDownloadSize2(file.getUsableSpace());
        monitorEntity.setDiskSize(diskSize);
        monitorEntity.setAvailDisk(availDisk);
        // Raw usable bytes are kept alongside the formatted text, so callers can compare numbers.
        monitorEntity.setAvailDiskSize(file.getUsableSpace());
        return monitorEntity;
    }

    public static double getSystemCpuLoad() {
        try {
            long currentCpuTime = getProcessCpuTime();
            long currentSystemTime = System.nanoTime();

            // The first call has nothing to compare against, so it only stores the sample.
            if (lastCpuTime == 0) {
                lastCpuTime = currentCpuTime;
                lastSystemTime = currentSystemTime;
                return 0.0;
            }

            long cpuTimeDiff = currentCpuTime - lastCpuTime;
            long systemTimeDiff = currentSystemTime - lastSystemTime;

            // The sample is stored before the zero check, so the next call measures from this
            // point either way.
            lastCpuTime = currentCpuTime;
            lastSystemTime = currentSystemTime;

            if (systemTimeDiff == 0) {
                return 0.0;
            }

            // 除以CPU核心数得到单核占用率，再乘以100转换为百分比
            double cpuUsage = (cpuTimeDiff / (double) systemTimeDiff) / CPU_CORES * 100.0;
            // Example: with 4 cores, 2,000,000,000 ns of CPU time over 1,000,000,000 ns of wall
            // time gives 2.0 / 4 * 100 = 50. The result is clamped to the range 0 to 100.
            return Math.min(100.0, Math.max(0.0, cpuUsage));
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Reads the ProcessCpuTime attribute of the platform operating system MBean, in nanoseconds.
     * Any failure or missing attribute gives 0, which getSystemCpuLoad then treats as an unset
     * sample.
     */
    private static long getProcessCpuTime() {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = ObjectName.getInstance("java.lang:type=OperatingSystem");
            AttributeList list = mbs.getAttributes(name, new String[]{"ProcessCpuTime"});

            if (list.isEmpty()) {
                return 0L;
            }

            Attribute att = (Attribute) list.get(0);
            return (Long) att.getValue();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Unknown systems, command failures and unparsable output all fall back to getSystemCpuLoad,
     * which also advances its stored sample.
     */
    public static double getSystemCpuLoadByOS() {
        try {
            String os = System.getProperty("os.name").toLowerCase();
            String command;

            if (os.contains("win")) {
                // Windows系统：使用wmic命令获取CPU使用率
                command = "wmic cpu get loadpercentage /value";
            } else if (os.contains("linux")) {
                // Linux系统：使用top命令获取CPU使用率
                command = "top -bn1 | grep 'Cpu(s)' | awk '{print $2}' | cut -d'%' -f1";
            } else if (os.contains("mac")) {
                // macOS系统：使用top命令获取CPU使用率
                command = "top -l 1 | grep 'CPU usage' | awk '{print $3}' | cut -d'%' -f1";
            } else {
                return getSystemCpuLoad();
            }

            String output = ProcessUtil.exec(command);

            // 解析输出结果
            if (os.contains("win")) {
                // Windows输出格式：LoadPercentage=XX
                String[] parts = output.split("=");
                // Output without an equals sign skips ahead to the fallback after the try block.
                if (parts.length > 1) {
                    return Double.parseDouble(parts[1]);
                }
            } else {
                // Linux/macOS输出格式：直接是百分比数值
                return Double.parseDouble(output);
            }
        } catch (Exception e) {
            // 如果执行外部命令失败，返回Java方式获取的结果
            return getSystemCpuLoad();
        }

        return getSystemCpuLoad();
    }

    /**
     * Returns -1 when the MBean cannot be named or read, and NaN when the attribute is missing or
     * the JVM still reports -1.0. Otherwise it returns the load as a percentage truncated to one
     * decimal, so 0.12345 becomes 123 / 10.0 = 12.3.
     */
    public static double getProcessCpuLoad() {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = null;
        AttributeList list;
        try {
            name = ObjectName.getInstance("java.lang:type=OperatingSystem");
            list = null;
        } catch (MalformedObjectNameException e) {
            return -1;
        }
        try {
            list = mbs.getAttributes(name, new String[]{"ProcessCpuLoad"});
        } catch (InstanceNotFoundException | ReflectionException e) {
            return -1;
        }
        if (list.isEmpty()) {
            return Double.NaN;
        }
        Attribute att = (Attribute) list.get(0);
        Double value = (Double) att.getValue();
        // usually takes a couple of seconds before we get real values
        if (value == -1.0) {
            return Double.NaN;
        }
        // returns a percentage value with 1 decimal point precision
        return ((int) (value * 1000) / 10.0);
    }

    public static double getOptimizedCpuLoad() {
        // 优先使用外部命令获取更准确的结果
        double systemCpu = getSystemCpuLoadByOS();

        // 如果外部命令失败或返回异常值，使用Java方式
        double cpuUsage;
        // A zero or negative reading counts as a failed command, so the sampler is asked instead.
        // The final rounding to one decimal turns 37.46 into 375 / 10.0 = 37.5.
        if (systemCpu > 0) {
            cpuUsage = systemCpu;
        } else {
            cpuUsage = getSystemCpuLoad();
        }

        // 四舍五入到1位小数
        return Math.round(cpuUsage * 10.0) / 10.0;
    }
}
