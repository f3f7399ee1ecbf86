/*
 * Turns parse results into rows in the download list. The link is parsed through DownloadService,
 * and a single VideoInfo is queued. A VideoList is either returned to the caller or opened in the
 * picker. download splits a video into entries, and for each one it adds a table row on the event
 * thread, stores it and starts it. errorText turns known exceptions into localized reasons for the
 * user.
 */
package com.obdavex.client.ui;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.exceptions.HostNotSupportException;
import com.obdavex.client.exceptions.NeedLoginException;
import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.MainWindowTable;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.service.DownloadService;
import com.obdavex.client.service.DownloadWindowsService;
import com.obdavex.client.service.DownloaderItemService;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.exceptions.NeedUseBrowserExtractException;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoList;

import java.awt.Component;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析结果加入下载列表: 拆分为条目, 每条加一行、落库并开始下载。
 */
public class DownloadTasks {

    private static final Logger log = LoggerFactory.getLogger(DownloadTasks.class);

    /**
     * 解析链接, 结果为 VideoInfo 时加入下载列表; 返回解析结果 (VideoInfo 或 VideoList)
     */
    public static Object parseAndDownload(UrlParseParam urlParseParam) throws Exception {
        // May block on the network, so callers run this off the event thread.
        Object result = DownloadService.getInstance().extractVideo(urlParseParam);
        if (result instanceof VideoInfo videoInfo) {
            download(videoInfo, urlParseParam);
        }
        return result;
    }

    /**
     * 解析并下载, 列表结果交给解析结果选择框; 成功返回 null, 失败返回原因
     */
    public static String parseAndDownload(UrlParseParam urlParseParam, Component parent) {
        try {
            // Only a VideoList result needs the picker, which opens on the event thread. A
            // VideoInfo has already been queued by the inner call.
            if (parseAndDownload(urlParseParam) instanceof VideoList videoList) {
                SwingUtilities.invokeLater(() -> ParseResultDialog.show(parent, videoList));
            }
            // Returns null for success, and also for any result that is neither a VideoInfo nor a
            // VideoList.
            return null;
        } catch (Exception e) {
            log.warn("parse and download fail: {}", urlParseParam.getUrl(), e);
            return errorText(e);
        }
    }

    /**
     * 给用户看的失败原因
     */
    public static String errorText(Exception e) {
        if (e instanceof NeedLoginException needLoginException) {
            // The reason names the site that needs a login, using its description.
            return MainWindow.res.getString("needLogin") + ":" + needLoginException.getVideoHostEnum().getDesc();
        }
        if (e instanceof NeedUseBrowserExtractException) {
            return MainWindow.res.getString("needBrowserExtract");
        }
        if (e instanceof HostNotSupportException) {
            return MainWindow.res.getString("siteNotSupported");
        }
        // Unknown errors show their message, or the simple class name if the message is blank.
        return StrUtil.blankToDefault(e.getMessage(), e.getClass().getSimpleName());
    }

    public static void download(VideoInfo videoInfo, UrlParseParam urlParseParam) throws Exception {
        // A non-blank new title replaces the parsed one before splitting, so every entry starts
        // from it.
        if (StrUtil.isNotBlank(urlParseParam.getNewTitle())) {
            videoInfo.setTitle(urlParseParam.getNewTitle());
        }
        DownloadWindowsService downloadWindowsService = DownloadWindowsService.getINSTANCE();
        MainWindowTable mainWindowTable = MainWindowTable.getINSTANCE();
        // spiltVideoInfo returns the entries, and each entry becomes its own row and its own
        // download.
        for (VideoInfo entry : downloadWindowsService.spiltVideoInfo(videoInfo)) {
            DownloaderItem downloaderItem = new DownloaderItem(mainWindowTable.getDownloadTable())
                    .setVideoInfo(entry)
                    .setTitle(entry.getDisplayTitle())
                    .setDownloadStatusEnum(DownloadStatusEnum.NONE)
                    .setCreateTime(new Date())
                    .setUrlParseParam(urlParseParam);
            // On the event thread the row is added directly, because invokeAndWait throws when
            // called from that thread. From any other thread the call waits until the row exists,
            // so the row is added before it is stored and started.
            if (SwingUtilities.isEventDispatchThread()) {
                mainWindowTable.addRow(downloaderItem);
            } else {
                SwingUtilities.invokeAndWait(() -> mainWindowTable.addRow(downloaderItem));
            }
            DownloaderItemService.getINSTANCE().insert(downloaderItem);
            // A failure while storing or starting stops the loop, leaves later entries unqueued
            // and passes the exception to the caller.
            downloadWindowsService.startDownload(downloaderItem);
        }
    }
}
