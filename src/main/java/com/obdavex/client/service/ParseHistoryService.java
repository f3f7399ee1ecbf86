/*
 * Keeps a record in the parse_history table for each video parse and its download. beginParse
 * inserts or reuses a row in the "parsing" state. finishSuccess, finishFail and cancelInProgress
 * close rows; the two finish methods also close other in-progress rows for the same URLs. The
 * markSubmittedDownload and markDownloadFinished methods then move the download status on. A
 * single instance builds the table on first use and hands out ids from a counter seeded with the
 * table's largest id. Every mapper call runs inside MybatisUtil.DB_LOCK, so database work is
 * serialized with any other holder of that lock.
 */
package com.obdavex.client.service;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.mapper.ParseHistoryEntityMapper;
import com.obdavex.client.model.ParseHistoryEntity;
import com.obdavex.client.model.ParseHistoryQuery;
import com.obdavex.client.util.MybatisUtil;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.exceptions.NeedUseBrowserExtractException;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.model.VideoList;
import com.obdavex.extractor.extract.ExtractorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析历史服务
 * 提供解析状态的落库与更新，内部通过单例获取。
 */
public class ParseHistoryService {
    private static final Logger log = LoggerFactory.getLogger(ParseHistoryService.class);
    /**
     * These texts are the values stored in parse_result and download_status, and isCancelled
     * compares against RESULT_CANCELLED. Changing one leaves rows written with the old text
     * unmatched.
     */
    public static final String RESULT_PARSING = "解析中";
    public static final String RESULT_SUCCESS = "解析成功";
    public static final String RESULT_CANCELLED = "取消解析";
    public static final String RESULT_BROWSER = "浏览器解析";
    /**
     * Failure results are this text alone or this text plus ":" and the error message.
     */
    public static final String RESULT_FAIL_PREFIX = "解析失败";
    public static final String DOWNLOAD_NONE = "未下载";
    public static final String DOWNLOAD_SUBMITTED = "已提交下载";
    public static final String DOWNLOAD_FINISHED = "下载完成";

    /**
     * Created lazily by getINSTANCE; the constructor touches the database, so the first call pays
     * for table setup.
     */
    private static ParseHistoryService INSTANCE;

    private ParseHistoryEntityMapper mapper;

    /**
     * Ids are assigned here rather than by the database; with a largest stored id of 41, the next
     * inserted row gets 42.
     */
    private final AtomicInteger idGenerator = new AtomicInteger(0);

    private ParseHistoryService() {
        // The table must exist before selectMaxId runs; a failure here is only logged, and the
        // constructor goes on.
        this.ensureTable();
        this.mapper = MybatisUtil.getSqlSession().getMapper(ParseHistoryEntityMapper.class);
        synchronized (MybatisUtil.DB_LOCK) {
            Integer maxId = this.mapper.selectMaxId();
            if (maxId != null) {
                this.idGenerator.set(maxId);
            }
        }
    }

    /**
     * synchronized makes concurrent first calls create only one instance.
     */
    public static synchronized ParseHistoryService getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new ParseHistoryService();
        }
        return INSTANCE;
    }

    /**
     * 开始解析
     *
     * @param url 请求索引
     * @return 主键
     */
    public Integer beginParse(String url) {
        return this.beginParse(url, null);
    }

    /**
     * 开始解析
     *
     * @param url 请求索引
     * @param historyId 已存在的解析任务主键
     * @return 主键
     */
    public Integer beginParse(String url, Integer historyId) {
        // Any failure returns null rather than throwing, so callers may hold a null id; the finish
        // methods and isCancelled accept null.
        try {
            synchronized (MybatisUtil.DB_LOCK) {
                // Reusing a row resets its start time, clears its end time and sets it back to
                // parsing; the URL is replaced only when the new one is not blank, and the site
                // name is left as it was.
                if (historyId != null) {
                    ParseHistoryEntity existing = this.mapper.selectByPrimaryKey(historyId);
                    if (existing != null) {
                        existing.setParseStartTime(now());
                        existing.setParseEndTime(null);
                        existing.setParseResult(RESULT_PARSING);
                        if (StrUtil.isNotBlank(url)) {
                            existing.setVideoUrl(url);
                        }
                        this.mapper.updateByPrimaryKey(existing);
                        return existing.getId();
                    }
                }
                // A historyId that matches no row falls through here and gets a fresh id, so the
                // returned id can differ from the one passed in.
                ParseHistoryEntity entity = new ParseHistoryEntity()
                        .setId(this.idGenerator.incrementAndGet())
                        .setVideoUrl(url)
                        .setSiteName(resolveSiteName(url, null))
                        .setParseStartTime(now())
                        .setParseResult(RESULT_PARSING)
                        .setDownloadStatus(DOWNLOAD_NONE);
                this.mapper.insert(entity);
                return entity.getId();
            }
        } catch (Exception e) {
            log.warn("begin parse history fail", e);
            return null;
        }
    }

    /**
     * 解析成功
     *
     * @param historyId 主键
     * @param result VideoInfo 或 VideoList
     */
    public void finishSuccess(Integer historyId, Object result) {
        try {
            synchronized (MybatisUtil.DB_LOCK) {
                // Collects every URL that names this parse, so that other rows still marked as
                // parsing for them are closed with the same result.
                List<String> urls = new ArrayList<>();
                ParseHistoryEntity entity = historyId == null ? null : this.mapper.selectByPrimaryKey(historyId);
                if (entity != null) {
                    // The URL is recorded both before and after fillFromResult: a row started with
                    // link "a" whose result reports URL "b" collects ["a", "b"], and both are
                    // closed.
                    this.addUrl(urls, entity.getVideoUrl());
                    entity.setParseEndTime(now());
                    entity.setParseResult(RESULT_SUCCESS);
                    this.fillFromResult(entity, result);
                    this.addUrl(urls, entity.getVideoUrl());
                    this.mapper.updateByPrimaryKey(entity);
                }
                // Runs even without a row, so a null or unknown id still closes in-progress rows
                // for the result's URL.
                this.addUrl(urls, this.extractResultUrl(result));
                if (!urls.isEmpty()) {
                    this.mapper.completeInProgressByUrls(urls, RESULT_SUCCESS, now());
                }
            }
        } catch (Exception e) {
            log.warn("finish parse history success fail", e);
        }
    }

    /**
     * 解析失败
     *
     * @param historyId 主键
     * @param error 异常
     */
    public void finishFail(Integer historyId, Exception error) {
        try {
            synchronized (MybatisUtil.DB_LOCK) {
                List<String> urls = new ArrayList<>();
                String parseResult;
                ParseHistoryEntity entity = historyId == null ? null : this.mapper.selectByPrimaryKey(historyId);
                // A browser-extract exception is stored as RESULT_BROWSER and carries partial
                // video info, which is copied into the row just as a success would be.
                if (error instanceof NeedUseBrowserExtractException browserEx) {
                    parseResult = RESULT_BROWSER;
                    if (entity != null) {
                        this.addUrl(urls, entity.getVideoUrl());
                        this.fillFromResult(entity, browserEx.getVideoInfo());
                    }
                    this.addUrl(urls, this.extractResultUrl(browserEx.getVideoInfo()));
                } else {
                    // A null error gives no suffix; a blank message falls back to the exception's
                    // simple class name. Messages longer than 200 characters are cut, so a
                    // 250-character message keeps its first 200.
                    String message = error == null ? "" : StrUtil.blankToDefault(error.getMessage(), error.getClass().getSimpleName());
                    if (message.length() > 200) {
                        message = message.substring(0, 200);
                    }
                    parseResult = RESULT_FAIL_PREFIX + (StrUtil.isBlank(message) ? "" : ":" + message);
                }
                if (entity != null) {
                    // For the browser case this URL may already be in the list; addUrl skips
                    // duplicates.
                    this.addUrl(urls, entity.getVideoUrl());
                    entity.setParseEndTime(now());
                    entity.setParseResult(parseResult);
                    this.mapper.updateByPrimaryKey(entity);
                }
                if (!urls.isEmpty()) {
                    this.mapper.completeInProgressByUrls(urls, parseResult, now());
                }
            }
        } catch (Exception e) {
            log.warn("finish parse history fail", e);
        }
    }

    /**
     * 取消任务时将进行中的记录批量写为最终状态。
     *
     * @param urls 当前进度索引中的链接
     */
    public void cancelInProgress(List<String> urls) {
        // Null, empty or all-blank input returns without touching the database.
        if (urls == null || urls.isEmpty()) {
            return;
        }
        // URLs are trimmed and deduplicated to match the trimmed form that addUrl collects.
        List<String> validUrls = urls.stream()
                .filter(CharSequenceUtil::isNotBlank)
                .map(String::trim)
                .distinct()
                .toList();
        if (validUrls.isEmpty()) {
            return;
        }
        try {
            synchronized (MybatisUtil.DB_LOCK) {
                this.mapper.cancelInProgressByUrls(validUrls, now());
            }
        } catch (Exception e) {
            log.warn("cancel parse history fail", e);
        }
    }

    /**
     * 解析中的记录是否已被取消
     *
     * @param historyId 主键
     */
    public boolean isCancelled(Integer historyId) {
        // Unlike most methods here this one has no catch, so a mapper failure reaches the caller.
        // A null or unknown id counts as not cancelled.
        synchronized (MybatisUtil.DB_LOCK) {
            ParseHistoryEntity entity = historyId == null ? null : this.mapper.selectByPrimaryKey(historyId);
            return entity != null && RESULT_CANCELLED.equals(entity.getParseResult());
        }
    }

    /**
     * 下载提交成功后更新状态
     *
     * @param url url
     */
    public void markSubmittedDownload(String url) {
        this.markSubmittedDownload(url, null);
    }

    /**
     * 下载提交成功后更新状态，并记录提交时的画质描述
     *
     * @param url url
     * @param quality 画质描述
     */
    public void markSubmittedDownload(String url, String quality) {
        // A blank URL is ignored. A null quality is passed on to the mapper as is.
        if (StrUtil.isBlank(url)) {
            return;
        }
        try {
            synchronized (MybatisUtil.DB_LOCK) {
                this.mapper.updateDownloadStatusByUrl(url, DOWNLOAD_SUBMITTED, quality);
            }
        } catch (Exception e) {
            log.warn("update parse history download status fail", e);
        }
    }

    /**
     * 文件下载完成后更新状态
     *
     * @param videoInfo 视频信息
     */
    public void markDownloadFinished(VideoInfo videoInfo) {
        if (videoInfo == null) {
            return;
        }
        // The quality text comes from the selected item via resolveQuality.
        this.markDownloadFinished(videoInfo.getUrl(), videoInfo.getVid(), resolveQuality(videoInfo));
    }

    /**
     * 文件下载完成后更新状态
     *
     * @param url url
     * @param vid vid
     * @param quality 画质描述
     */
    public void markDownloadFinished(String url, String vid, String quality) {
        // The call goes ahead when either the URL or the vid is present; only both blank is
        // skipped.
        if (StrUtil.isBlank(url) && StrUtil.isBlank(vid)) {
            return;
        }
        try {
            synchronized (MybatisUtil.DB_LOCK) {
                this.mapper.updateDownloadFinish(url, vid, DOWNLOAD_FINISHED, now(), quality);
            }
        } catch (Exception e) {
            log.warn("update parse history download finish fail", e);
        }
    }

    /**
     * 从视频信息中提取当前选中画质的展示文本
     *
     * @param videoInfo 视频信息
     * @return 画质描述
     */
    public static String resolveQuality(VideoInfo videoInfo) {
        if (videoInfo == null) {
            return null;
        }
        return resolveQuality(videoInfo.getSelectedVideoInfoItem());
    }

    /**
     * 从视频质量条目中提取展示文本
     *
     * @param videoInfoItem 视频质量条目
     * @return 画质描述
     */
    public static String resolveQuality(VideoInfoItem videoInfoItem) {
        // Precedence is the display text, then the quality enum's description, then the raw
        // quality field; a missing item gives null.
        if (videoInfoItem == null) {
            return null;
        }
        if (StrUtil.isNotBlank(videoInfoItem.getDisplayQuality())) {
            return videoInfoItem.getDisplayQuality();
        }
        if (videoInfoItem.getVideoQualityEnum() != null) {
            return videoInfoItem.getVideoQualityEnum().getDescription();
        }
        return videoInfoItem.getQuality();
    }

    /**
     * 条件查询搜索
     *
     * @param query 查询条件
     * @return 列表
     */
    public List<ParseHistoryEntity> selectByFilter(ParseHistoryQuery query) {
        // Fills defaults into the caller's query object itself: page size 50 when not positive,
        // offset 0 when negative. A query with page size 0 comes back changed to 50.
        if (query == null) {
            query = new ParseHistoryQuery();
        }
        if (query.getPageSize() <= 0) {
            query.setPageSize(50);
        }
        if (query.getOffset() < 0) {
            query.setOffset(0);
        }
        try {
            synchronized (MybatisUtil.DB_LOCK) {
                return this.mapper.selectByFilter(query);
            }
        } catch (Exception e) {
            log.warn("select parse history fail", e);
            return Collections.emptyList();
        }
    }

    /**
     * 条件统计
     *
     * @param query 查询条件
     * @return 总数
     */
    public long countByFilter(ParseHistoryQuery query) {
        try {
            synchronized (MybatisUtil.DB_LOCK) {
                // Only a null query is replaced here; paging fields are passed unchanged.
                return this.mapper.countByFilter(query == null ? new ParseHistoryQuery() : query);
            }
        } catch (Exception e) {
            log.warn("count parse history fail", e);
            return 0L;
        }
    }

    /**
     * 查询已经解析成功的历史
     *
     * @return 解析成功记录
     */
    public List<ParseHistoryEntity> selectSuccessKeys() {
        try {
            synchronized (MybatisUtil.DB_LOCK) {
                return this.mapper.selectSuccessKeys();
            }
        } catch (Exception e) {
            log.warn("select parse history success keys fail", e);
            return Collections.emptyList();
        }
    }

    /**
     * 删除一条历史记录
     *
     * @param id 主键
     */
    public void deleteById(Integer id) {
        if (id == null) {
            return;
        }
        // No catch here, so delete and clear failures reach the caller.
        synchronized (MybatisUtil.DB_LOCK) {
            this.mapper.deleteByPrimaryKey(id);
        }
    }

    /**
     * 清空所有历史记录
     */
    public void clear() {
        synchronized (MybatisUtil.DB_LOCK) {
            this.mapper.deleteAll();
        }
    }

    /**
     * Only VideoInfo and VideoList carry a URL; any other object, including null, gives null.
     */
    private String extractResultUrl(Object result) {
        if (result instanceof VideoInfo videoInfo) {
            return videoInfo.getUrl();
        }
        if (result instanceof VideoList videoList) {
            return videoList.getUrl();
        }
        return null;
    }

    /**
     * Keeps insertion order and stores trimmed values, so "a " and "a" count as one URL.
     */
    private void addUrl(List<String> urls, String url) {
        if (StrUtil.isNotBlank(url) && !urls.contains(url.trim())) {
            urls.add(url.trim());
        }
    }

    /**
     * Blank values from the result keep the row's old vid, title and author. The VideoInfo branch
     * always recomputes the site name, while the VideoList branch changes it only when a host is
     * present.
     */
    private void fillFromResult(ParseHistoryEntity entity, Object result) {
        if (result instanceof VideoInfo videoInfo) {
            entity.setVid(StrUtil.blankToDefault(videoInfo.getVid(), entity.getVid()));
            entity.setTitle(StrUtil.blankToDefault(videoInfo.getDisplayTitle(), entity.getTitle()));
            entity.setAuthor(StrUtil.blankToDefault(videoInfo.getAuthor(), entity.getAuthor()));
            entity.setSiteName(this.resolveSiteName(videoInfo.getUrl(), videoInfo.getVideoHostEnum()));
            if (StrUtil.isNotBlank(videoInfo.getUrl())) {
                entity.setVideoUrl(videoInfo.getUrl());
            }
        } else if (result instanceof VideoList videoList) {
            entity.setTitle(StrUtil.blankToDefault(videoList.getTitle(), entity.getTitle()));
            if (videoList.getVideoHostEnum() != null) {
                entity.setSiteName(videoList.getVideoHostEnum().getDesc());
            }
            if (StrUtil.isNotBlank(videoList.getUrl())) {
                entity.setVideoUrl(videoList.getUrl());
            }
            if (StrUtil.isNotBlank(videoList.getId())) {
                entity.setVid(videoList.getId());
            }
        }
    }

    /**
     * A host value that matches no known host, or matches the not_known constant, is stored as
     * given. Without a host the URL is matched instead, and a blank URL, no match or any exception
     * yields an empty string.
     */
    private String resolveSiteName(String url, String hostName) {
        try {
            if (StrUtil.isNotBlank(hostName)) {
                VideoHostEnum hostEnum = VideoHostEnum.match(hostName);
                if (hostEnum == null || hostEnum == VideoHostEnum.not_known) {
                    return hostName;
                }
                return hostEnum.getDesc();
            }
            if (!StrUtil.isNotBlank(url)) {
                return "";
            }
            VideoHostEnum hostEnum = ExtractorManager.getMatchHost(url);
            return hostEnum == null ? "" : hostEnum.getDesc();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Timestamps are stored as TEXT in yyyy-MM-dd HH:mm:ss form, which sorts in time order as
     * plain strings.
     */
    private String now() {
        return DateUtil.formatDateTime(new Date());
    }

    private void ensureTable() {
        try {
            // Every statement uses "if not exists", so running it on each start is harmless.
            MybatisUtil.executeSql("""
                    CREATE TABLE if not exists parse_history (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        site_name TEXT,
                        vid TEXT,
                        video_url TEXT,
                        title TEXT,
                        author TEXT,
                        parse_start_time TEXT,
                        parse_end_time TEXT,
                        parse_result TEXT,
                        download_status TEXT
                    );
                    """);
            MybatisUtil.executeSql("CREATE INDEX if not exists idx_parse_history_url ON parse_history(video_url)");
            MybatisUtil.executeSql("CREATE INDEX if not exists idx_parse_history_vid ON parse_history(vid)");
            MybatisUtil.executeSql("CREATE INDEX if not exists idx_parse_history_start ON parse_history(parse_start_time)");
            // 兼容升级：下载完成时间 + 下载画质。老库缺列时执行 ALTER TABLE
            this.ensureColumn("download_finish_time");
            this.ensureColumn("download_quality");
        } catch (Exception e) {
            log.warn("ensure parse_history table fail", e);
        }
    }

    /**
     * 兼容老库：parse_history 加列
     */
    private void ensureColumn(String column) {
        try {
            // Adding a column that already exists throws, and that error is swallowed; the column
            // name is joined into the SQL text, so only the constant names used above are passed
            // in.
            MybatisUtil.executeSql("ALTER TABLE parse_history ADD COLUMN " + column + " TEXT");
        } catch (Exception ignored) {
            // 列已存在等情况，忽略
        }
    }
}
