/*
 * Collects which video URLs and vids are already downloaded or parsed, and turns that into the
 * parse-state label shown for a row. load() builds a Snapshot from two sources: the rows of the
 * main window table (each with its download status text) and the successful keys in the parse
 * history. Each lookup key is trimmed both when stored and when queried, and blank keys are
 * ignored. A failure while reading either source is swallowed, so the snapshot returned may hold
 * only one source or neither.
 */
package com.obdavex.client.service;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.MainWindowTable;
import com.obdavex.client.model.ParseHistoryEntity;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.model.VideoInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.table.TableModel;

public class ParseStatusLookup {

    public static final String PARSED = "已解析";
    public static final String DOWNLOADED = "已下载";

    /**
     * Read-only once load() returns. URL and vid are tracked separately so a match on either key
     * is enough.
     */
    public static class Snapshot {
        private final Set<String> downloadedUrls = new HashSet<>();
        private final Set<String> downloadedVids = new HashSet<>();
        private final Set<String> parsedUrls = new HashSet<>();
        private final Set<String> parsedVids = new HashSet<>();
        private final Map<String, String> downloadStatusByUrl = new HashMap<>();
        private final Map<String, String> downloadStatusByVid = new HashMap<>();

        public boolean downloaded(String url, String vid) {
            return contains(downloadedUrls, url) || contains(downloadedVids, vid);
        }

        public boolean parsed(String url, String vid) {
            return contains(parsedUrls, url) || contains(parsedVids, vid);
        }

        /**
         * The URL is checked before the vid. If several table rows share a key, the status of the
         * last row read wins, because addKey overwrites the map entry.
         */
        public String downloadStatus(String url, String vid, String fallback) {
            if (contains(downloadStatusByUrl, url)) {
                return downloadStatusByUrl.get(url.trim());
            }
            if (contains(downloadStatusByVid, vid)) {
                return downloadStatusByVid.get(vid.trim());
            }
            return fallback;
        }

        /**
         * A live state is kept as is; otherwise downloaded beats parsed. For example, a row
         * showing PARSED whose URL and vid no longer appear in any set becomes an empty string,
         * while any other stale text passes through unchanged.
         */
        public String resolveParseState(String currentState, String url, String vid) {
            if (ParseStatusLookup.isLiveState(currentState)) {
                return currentState;
            }
            if (downloaded(url, vid)) {
                return DOWNLOADED;
            }
            if (parsed(url, vid)) {
                return PARSED;
            }
            if (PARSED.equals(currentState) || DOWNLOADED.equals(currentState)) {
                return "";
            }
            return currentState;
        }
    }

    /**
     * Must run on whatever thread may safely read the table model, since rows are read directly by
     * index.
     */
    public static Snapshot load() {
        Snapshot snapshot = new Snapshot();
        try {
            TableModel tableModel = MainWindowTable.getINSTANCE().getTableModel();
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                DownloaderItem item = (DownloaderItem) tableModel.getValueAt(i, DownloaderItem.SELF_INDEX);
                if (item == null) {
                    continue;
                }
                VideoInfo videoInfo = item.getVideoInfo();
                // A missing status enum is recorded as the NONE description, so the row is still
                // registered under its keys.
                String status = item.getDownloadStatusEnum() == null ? DownloadStatusEnum.NONE.getDesc() : item.getDownloadStatusEnum().getDesc();
                if (videoInfo != null) {
                    // Every table row's non-blank URL and vid go into the downloaded sets,
                    // whatever its status text; the maps keep that text for downloadStatus.
                    addKey(snapshot.downloadedUrls, snapshot.downloadStatusByUrl, videoInfo.getUrl(), status);
                    addKey(snapshot.downloadedVids, snapshot.downloadStatusByVid, videoInfo.getVid(), status);
                }
                if (item.getUrlParseParam() != null) {
                    // The URL given as the parse parameter is indexed too, so a lookup by the URL
                    // the user entered also matches.
                    addKey(snapshot.downloadedUrls, snapshot.downloadStatusByUrl, item.getUrlParseParam().getUrl(), status);
                }
            }
        } catch (Exception ignored) {
        }

        try {
            // Only success keys are read, so failed history entries never mark a row as parsed.
            for (ParseHistoryEntity history : ParseHistoryService.getINSTANCE().selectSuccessKeys()) {
                addSet(snapshot.parsedUrls, history.getVideoUrl());
                addSet(snapshot.parsedVids, history.getVid());
            }
        } catch (Exception ignored) {
        }
        return snapshot;
    }

    /** 进行中、解析失败、取消解析或浏览器交互状态返回 true */
    public static boolean isLiveState(String state) {
        if (StrUtil.isBlank(state)) {
            return false;
        }
        return isUnfinishedParse(state)
                || state.contains("解析失败")
                || state.contains("ExtractFail")
                || state.contains("取消解析")
                || state.contains("浏览器");
    }

    /** 状态为开始/准备/进行中/排队的解析，且不含结束类状态时返回 true */
    public static boolean isUnfinishedParse(String state) {
        if (StrUtil.isBlank(state)) {
            return false;
        }
        // The ending markers are tested first, so a state holding both a start marker and a
        // success marker counts as finished.
        if (state.contains("解析失败")
                || state.contains("ExtractFail")
                || state.contains("解析成功")
                || state.contains("ExtractFinish")
                || state.contains("已下载")
                || state.contains("已解析")
                || state.contains("取消解析")) {
            return false;
        }
        return state.contains("开始解析")
                || state.contains("准备解析")
                || state.contains("PrepareExtract")
                || state.contains("解析中")
                || state.contains("ExtractRunning")
                || state.contains("排队")
                || state.contains("Queued");
    }

    /**
     * Blank input returns false instead of matching anything.
     */
    private static boolean contains(Set<String> values, String value) {
        return StrUtil.isNotBlank(value) && values.contains(value.trim());
    }

    private static boolean contains(Map<String, String> values, String value) {
        return StrUtil.isNotBlank(value) && values.containsKey(value.trim());
    }

    private static void addSet(Set<String> values, String value) {
        if (StrUtil.isNotBlank(value)) {
            values.add(value.trim());
        }
    }

    /**
     * Stores the same trimmed key in both the set and the status map so they stay in step.
     */
    private static void addKey(Set<String> set, Map<String, String> map, String value, String status) {
        if (StrUtil.isBlank(value)) {
            return;
        }
        String key = value.trim();
        set.add(key);
        map.put(key, status);
    }
}
