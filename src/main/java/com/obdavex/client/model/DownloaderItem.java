/*
 * Holds one download task's state and mirrors it into a Vector row that a JTable shows, with each
 * cell's position fixed by the header enum ordinals. getData builds the row from the fields. After
 * that, the title, status, quality, size and progress setters write both the field and the
 * matching cell, then repaint the attached table on the Swing event thread. A long bit mask tracks
 * the retrying, downloading and server-download flags separately from the displayed status. Static
 * helpers supply the localized column headers, editability and column classes for the table model.
 */
package com.obdavex.client.model;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.downloader.context.DownloadContext;

import java.io.File;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DownloaderItem {
    /**
     * Column index of the cell that holds the item itself; self is the eighth constant, so this is
     * 7.
     */
    public static int SELF_INDEX = DownloaderItem.header.self.ordinal();

    private Integer id;
    private VideoInfo videoInfo;
    private String title;
    private DownloadStatusEnum downloadStatusEnum;
    private String size;
    private String downloadProcess;
    private Date createTime;
    private File file;
    private DownloadContext downloadContext;
    /**
     * Table row owned by this item once getData or setVector has run; setters check it for null so
     * they still work before a row exists.
     */
    private Vector<Object> vector;
    private JTable table;
    /**
     * Bit set combining the flag constants below; see markStatus and isMarkStatus.
     */
    private long status;
    private UrlParseParam urlParseParam;

    private String errorMessage;

    private int retryTime;

    private boolean danmaku;
    private LocalDateTime startRecordTime;
    private LiveDanmakuConnection liveDanmakuConnection;
    private LocalDateTime lastRefreshTime;
    private AtomicBoolean scanning = new AtomicBoolean(false);

    //状态
    //重新下载的状态码
    private static long RETRY_STATUS = 1 << 0;
    //下载状态
    private static long DOWNLOADING_STATUS = 1 << 1;
    //是否请求服务端下载器
    private static long REQUEST_SERVER_DOWNLOAD = 1 << 2;
    /**
     * Locale comes from the language index saved in the config and is picked once when the class
     * loads, so later config changes do not alter header text.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[ConfigUtil.getInstance().getLanguageSelected()].getLocale());

    public DownloaderItem() {
    }

    public DownloaderItem(JTable jTable) {
        this.table = jTable;
    }

    public DownloaderItem setVideoInfo(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        return this;
    }

    /**
     * Appends cells in header order onto the existing vector instead of clearing it, so cell
     * indexes match header ordinals only when the vector starts empty. The info cell is the host
     * name, followed by the id in parentheses when there is one, and the item itself goes last for
     * the self column.
     */
    public Vector<Object> getData() {
        if (vector == null) {
            vector = new Vector<>();
        }
        String videoInfoStr = videoInfo.getVideoHostEnum();
        if (videoInfo.getVid() != null) {
            videoInfoStr += "(%s)".formatted(videoInfo.getVid());
        }
        vector.add(videoInfoStr);
        vector.add(title);
        vector.add(downloadStatusEnum.getDesc());
        VideoInfoItem videoInfoItem = videoInfo.getSelectedVideoInfoItem();
        if (videoInfoItem == null) {
            vector.add("");
        } else {
            VideoQualityEnum videoQualityEnum = videoInfoItem.getVideoQualityEnum();
            // A non-blank raw quality string is shown as is; otherwise the enum's description is
            // used, and a missing enum or a playlist falls back to the default quality text.
            if (StrUtil.isNotBlank(videoInfoItem.getQuality())) {
                vector.add(videoInfoItem.getDisplayQuality());
            } else {
                if (videoQualityEnum == null) {
                    vector.add(VideoQualityEnum.QDEFAULT.getDescription());
                } else if (videoQualityEnum.equals(VideoQualityEnum.PLAYLIST)) {
                    vector.add(VideoQualityEnum.QDEFAULT.getDescription());
                } else {
                    vector.add(videoQualityEnum.getDescription());
                }
            }
        }
        vector.add(size);
        vector.add(downloadProcess);
        vector.add(DateUtil.formatDateTime(createTime));
        vector.add(this);
        return vector;
    }

    /**
     * Prefers the row's filename cell, so a title written straight into the vector is what callers
     * see.
     */
    public String getTitle() {
        if (vector != null) {
            return (String) vector.get(DownloaderItem.header.filename.ordinal());
        }
        return title;
    }

    public DownloaderItem setTitle(String title) {
        this.title = title;
        if (vector != null) {
            vector.set(DownloaderItem.header.filename.ordinal(), title);
        }
        updateUI();
        return this;
    }

    /**
     * Only the row cell changes; no field stores the quality, so building a row again takes it
     * from videoInfo.
     */
    public DownloaderItem setQuality(String quality) {
        if (vector != null) {
            vector.set(DownloaderItem.header.quality.ordinal(), quality);
        }
        updateUI();
        return this;
    }

    public DownloaderItem setDownloadProcess(String downloadProcess) {
        this.downloadProcess = downloadProcess;
        if (vector != null) {
            // Progress text is shown in the download speed column.
            vector.set(DownloaderItem.header.downloadSpeed.ordinal(), downloadProcess);
        }
        updateUI();
        return this;
    }

    public DownloaderItem setSize(String size) {
        this.size = size;
        if (vector != null) {
            vector.set(DownloaderItem.header.size.ordinal(), size);
        }
        updateUI();
        return this;
    }

    public DownloaderItem setDownloadStatusEnum(DownloadStatusEnum downloadStatusEnum) {
        this.downloadStatusEnum = downloadStatusEnum;
        if (vector != null) {
            vector.set(DownloaderItem.header.downloadStatus.ordinal(), downloadStatusEnum.getDesc());
        }
        updateUI();
        return this;
    }

    /**
     * 重新设置文件
     */
    public DownloaderItem setFile(File file) {
        this.file = file;
        return this;
    }

    public DownloaderItem setDownloadContext(DownloadContext downloadContext) {
        this.downloadContext = downloadContext;
        return this;
    }

    public DownloaderItem setVector(Vector<Object> vector) {
        this.vector = vector;
        return this;
    }

    public DownloaderItem setTable(JTable table) {
        this.table = table;
        return this;
    }

    public DownloaderItem setStatus(long status) {
        this.status = status;
        return this;
    }

    public DownloaderItem setUrlParseParam(UrlParseParam urlParseParam) {
        this.urlParseParam = urlParseParam;
        return this;
    }

    /**
     * An explicit file comes first. A finished item without one is taken to sit under the
     * configured save path, e.g. save path /d and title a.mp4 give /d/a.mp4 with a Unix separator.
     * Any other case yields null.
     */
    public File getFile() {
        if (file != null) {
            return file;
        }
        if (downloadStatusEnum != null && downloadStatusEnum.equals(DownloadStatusEnum.FINISH)) {
            return new File(ConfigUtil.getInstance().getSaveFilePath() + File.separator + getTitle());
        }
        return null;
    }

    /**
     * Only a repaint is requested, since the cells were changed in place. Swing components must be
     * touched on the event thread, hence the invokeLater hop from other threads.
     */
    private void updateUI() {
        if (table == null) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            table.repaint();
        } else {
            SwingUtilities.invokeLater(table::repaint);
        }
    }

    /**
     * The room's link, which names one live room.
     */
    public String getLiveInfo() {
        // Without a parse parameter the label is built from host and id, so videoInfo must be set
        // in that case.
        return urlParseParam != null ? urlParseParam.getUrl() : videoInfo.getVideoHostEnum() + "(" + videoInfo.getVid() + ")";
    }

    /**
     * Eight headers in header enum order; the blank last one is for the self column.
     */
    public static Object[] getHeaders() {
        return new Object[]{res.getString("videoInfo"), res.getString("fileName"), res.getString("downloadStatus"),
                res.getString("quality"), res.getString("size"), res.getString("downloadSpeed"), res.getString("createTime"),
                ""
        };
    }

    public static boolean[] getEditable() {
        return new boolean[]{false, false, false, false, false, false, false};
    }

    public static Class<?>[] getColumnTypes() {
        return new Class<?>[]{String.class, String.class, String.class, String.class, String.class, String.class, String.class, DownloaderItem.class};
    }

    public void markRetrying() {
        markStatus(RETRY_STATUS);
    }

    public void unmarkRetrying() {
        unmarkStatus(RETRY_STATUS);
    }

    public boolean isRetrying() {
        return isMarkStatus(RETRY_STATUS);
    }

    public void markDownloading() {
        markStatus(DOWNLOADING_STATUS);
    }

    public void unmarkDownloading() {
        unmarkStatus(DOWNLOADING_STATUS);
    }

    public boolean isDownloading() {
        return isMarkStatus(DOWNLOADING_STATUS);
    }

    /**
     * OR keeps the other flags: marking downloading (2) on a retrying item (status 1) leaves
     * status 3.
     */
    public void markStatus(long markStatus) {
        status |= markStatus;
    }

    /**
     * Clears only the given bits: unmarking 1 from status 3 leaves 2.
     */
    public void unmarkStatus(long markStatus) {
        status &= ~markStatus;
    }

    /**
     * True only when every bit in the mask is set: with status 2, a mask of 3 gives false and a
     * mask of 2 gives true.
     */
    public boolean isMarkStatus(long markStatus) {
        return (status & markStatus) == markStatus;
    }

    public void markServerDownloading() {
        markStatus(REQUEST_SERVER_DOWNLOAD);
    }

    public void unmarkServerDownloading() {
        unmarkStatus(REQUEST_SERVER_DOWNLOAD);
    }

    public boolean isRequestServerDownloader() {
        return isMarkStatus(REQUEST_SERVER_DOWNLOAD);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DownloaderItem{");
        sb.append("title='").append(title).append('\'');
        sb.append(", downloadStatusEnum=").append(downloadStatusEnum);
        sb.append(", size='").append(size).append('\'');
        sb.append(", downloadProcess='").append(downloadProcess).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * The constant order defines the row layout used by getData, the setters and getHeaders, so
     * reordering constants moves every cell.
     */
    public enum header {
        videoInfo,
        filename,
        downloadStatus,
        quality,
        size,
        downloadSpeed,
        createTime,
        self
    }
}
