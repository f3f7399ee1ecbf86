/*
 * Shows a video list fetched from the typed URL in a table, and lets the user fetch further pages,
 * tick rows and download them. Network work runs on GlobalExecutor's batch executor. Each change
 * that the shown code makes to videoList or the table model is either posted to the Swing event
 * thread or already runs there. Load clears the rows and the stored list before fetching. Load
 * more passes the stored VideoList to extractMoreVideoList and then redraws it; showList appends
 * only items past the current row count, so earlier rows and their edits stay.
 */
package com.obdavex.client.ui;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.exceptions.NeedLoginException;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.model.VideoListTable;
import com.obdavex.client.service.DownloadService;
import com.obdavex.client.service.ParseHistoryService;
import com.obdavex.client.service.ParseStatusLookup;
import com.obdavex.common.exceptions.HaokanNeedSelectException;
import com.obdavex.common.exceptions.KuaishouLiveNeedSelectException;
import com.obdavex.common.model.VideoList;
import com.obdavex.common.model.VideoListItem;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 频道/用户主页的视频列表: 加载, 加载更多, 勾选, 下载。
 */
public class VideoListTab extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(VideoListTab.class);

    /**
     * Column indices are ordinals of VideoListTable.header; showList builds each row in that
     * order, with the VideoListItem itself in the SELF column.
     */
    private static final int TITLE = VideoListTable.header.filename.ordinal();
    private static final int SELECT = VideoListTable.header.selectState.ordinal();
    private static final int PARSE_STATE = VideoListTable.header.parseState.ordinal();
    private static final int SELF = VideoListTable.header.self.ordinal();

    private final DefaultTableModel tableModel = VideoListTable.prepareTableModel();

    private final JTextField urlField = new JTextField(50);

    private final JButton loadMoreButton = new JButton(MainWindow.res.getString("loadMore"));

    /**
     * Null until a load succeeds. It is set just before showList enables load more, so load more
     * never starts with a null list.
     */
    private VideoList videoList;

    public VideoListTab() {
        super(new BorderLayout());
        JTable table = new JTable(tableModel);
        // removeColumn only hides the column in the view; the model still holds the item, which
        // downloadAction reads by SELF.
        table.removeColumn(table.getColumnModel().getColumn(SELF));
        JButton loadButton = new JButton(MainWindow.res.getString("load"));
        loadButton.addActionListener(e -> {
            // Clearing first matters because showList starts at the current row count: 20 stale
            // rows and a new 20-item list would add nothing.
            tableModel.setRowCount(0);
            videoList = null;
            loadMoreButton.setEnabled(false);
            // The URL is read on the event thread before the work moves to the background.
            UrlParseParam urlParseParam = new UrlParseParam().setUrl(urlField.getText().trim());
            GlobalExecutor.getBatchExecutor().submit(() -> load(urlParseParam));
        });
        loadMoreButton.setEnabled(false);
        loadMoreButton.addActionListener(e -> {
            // Disabled so a second fetch cannot run on the same list; showList or the failure
            // branch turns it back on from hasMore.
            loadMoreButton.setEnabled(false);
            // Captured at click time, so a later Load that replaces videoList does not change
            // which list this task extends.
            VideoList current = videoList;
            GlobalExecutor.getBatchExecutor().submit(() -> {
                try {
                    DownloadService.getInstance().extractMoreVideoList(current, null);
                    SwingUtilities.invokeLater(() -> showList(current));
                } catch (Exception ex) {
                    log.warn("load more fail", ex);
                    // showMessage posts to the event thread itself, so calling it from this worker
                    // is fine.
                    showMessage(DownloadTasks.errorText(ex));
                    SwingUtilities.invokeLater(() -> loadMoreButton.setEnabled(Boolean.TRUE.equals(current.getHasMore())));
                }
            });
        });
        JPanel north = new JPanel();
        north.add(urlField);
        north.add(loadButton);
        north.add(loadMoreButton);
        JButton selectAllButton = MainWindow.button("selectAll", () -> ParseResultDialog.selectAll(tableModel, SELECT));
        JButton downloadButton = MainWindow.button("downloadSelected", this::downloadAction);
        JPanel buttons = new JPanel();
        buttons.add(selectAllButton);
        buttons.add(downloadButton);
        add(north, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * 快手/好看需要先选择列表类型; 需要登录的网站转到网站 cookie 界面
     */
    private void load(UrlParseParam urlParseParam) {
        // Runs on a batch executor thread; each branch reports through the event thread.
        try {
            VideoList result = DownloadService.getInstance().extractVideoList(urlParseParam);
            // A null result leaves the table empty and shows no message.
            if (result != null) {
                SwingUtilities.invokeLater(() -> {
                    videoList = result;
                    showList(result);
                });
            }
        } catch (NeedLoginException e) {
            showMessage(DownloadTasks.errorText(e));
            // The cookie dialog is queued on the event thread after the warning.
            SwingUtilities.invokeLater(() -> HostCookieDialog.show(this, e.getVideoHostEnum()));
        } catch (KuaishouLiveNeedSelectException e) {
            // The second argument is the type set if the user picks the second option, and askType
            // also uses it to choose that option's label.
            askType(urlParseParam, "playback");
        } catch (HaokanNeedSelectException e) {
            askType(urlParseParam, "&append=shortvideo");
        } catch (UnsupportedOperationException e) {
            // Reported with the site-not-supported text instead of the generic error text below.
            showMessage(MainWindow.res.getString("siteNotSupported"));
        } catch (Exception e) {
            log.warn("load video list fail", e);
            showMessage(DownloadTasks.errorText(e));
        }
    }

    /**
     * Asks which list kind to load, sets that type on the same UrlParseParam and calls load again.
     * For "&append=shortvideo", the labels are the video and short-video keys, and choosing index
     * 1 sets type "&append=shortvideo".
     */
    private void askType(UrlParseParam urlParseParam, String otherType) {
        SwingUtilities.invokeLater(() -> {
            String[] options = {MainWindow.res.getString("videoListTypeVideo"), MainWindow.res.getString(
                    "playback".equals(otherType) ? "videoListTypePlayback" : "videoListTypeShortVideo")};
            int choice = JOptionPane.showOptionDialog(this, MainWindow.res.getString("videoListType"), MainWindow.res.getString("message"),
                    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            // Closing the dialog returns -1, so nothing is loaded.
            if (choice >= 0) {
                urlParseParam.setType(choice == 0 ? "video" : otherType);
                GlobalExecutor.getBatchExecutor().submit(() -> load(urlParseParam));
            }
        });
    }

    /**
     * 追加新加载的条目, 并按下载列表和解析历史标注 "已解析/已下载"
     */
    private void showList(VideoList list) {
        // One snapshot per call, so all appended rows are marked against the same data.
        ParseStatusLookup.Snapshot snapshot = ParseStatusLookup.load();
        List<VideoListItem> items = list.getVideoListItemList();
        // With 20 rows shown and 35 items now in the list, items 20..34 are added, numbered "21"
        // to "35".
        for (int i = tableModel.getRowCount(); i < items.size(); i++) {
            VideoListItem item = items.get(i);
            // New rows start ticked, and the parse state comes from the snapshot by the item URL.
            tableModel.addRow(new Object[]{String.valueOf(i + 1), item.getTitle(), item.getPublishTime(), item.getDuration(),
                    item.getUploader(), true, snapshot.resolveParseState("", item.getUrl(), null), item});
        }
        // A null hasMore counts as false.
        loadMoreButton.setEnabled(Boolean.TRUE.equals(list.getHasMore()));
    }

    /**
     * Runs on the event thread: each ticked row is marked as parsing, and its download is
     * submitted separately.
     */
    private void downloadAction() {
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            // A null or non-Boolean cell counts as unticked.
            if (!Boolean.TRUE.equals(tableModel.getValueAt(i, SELECT))) {
                continue;
            }
            VideoListItem item = (VideoListItem) tableModel.getValueAt(i, SELF);
            String title = (String) tableModel.getValueAt(i, TITLE);
            UrlParseParam urlParseParam = new UrlParseParam().setUrl(item.getUrl())
                    .setNewTitle(Objects.equals(title, item.getTitle()) ? null : title);
            int row = i;
            // Set before submitting, so the row shows parsing at once.
            tableModel.setValueAt(ParseHistoryService.RESULT_PARSING, row, PARSE_STATE);
            GlobalExecutor.getBatchExecutor().submit(() -> {
                String error = DownloadTasks.parseAndDownload(urlParseParam, this);
                // A null error means success; otherwise the state is RESULT_FAIL_PREFIX, then ":",
                // then the error text.
                String state = error == null ? ParseStatusLookup.DOWNLOADED : ParseHistoryService.RESULT_FAIL_PREFIX + ":" + error;
                SwingUtilities.invokeLater(() -> tableModel.setValueAt(state, row, PARSE_STATE));
            });
        }
    }

    /**
     * Posts the dialog to the event thread, so background threads may call it.
     */
    private void showMessage(String message) {
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, message, MainWindow.res.getString("message"),
                JOptionPane.WARNING_MESSAGE));
    }
}
