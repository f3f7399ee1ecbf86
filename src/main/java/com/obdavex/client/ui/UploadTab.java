/*
 * A Swing panel that joins the upload task table, a message pane and an upload, cleanup and
 * notification settings form. A Swing timer calls refresh every two seconds; it shows the latest
 * message, fetches the task list on a background thread and rebuilds the table on the event
 * thread, keeping ticked rows by absolute path. Each text setting is registered through text()
 * into the fields map and the textSavers list. save applies every widget to the shared config,
 * rebuilds the upload and message helpers, then persists, and restores a JSON snapshot if any step
 * throws. The tool buttons build a connection for the selected destination and run the call
 * through async, reporting the result in toolStatus.
 */
package com.obdavex.client.ui;

import static com.obdavex.client.ui.MainWindow.button;
import static com.obdavex.client.ui.MainWindow.res;
import static com.obdavex.client.ui.MainWindow.row;

import cn.hutool.core.date.LocalDateTimeUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.enums.ClearFileTimeEnum;
import com.obdavex.client.enums.MessageTypeEnum;
import com.obdavex.client.enums.UploadDestinationEnum;
import com.obdavex.client.enums.UploadFileTimeEnum;
import com.obdavex.client.enums.UploadStatusEnum;
import com.obdavex.client.message.MessageManageHelper;
import com.obdavex.client.message.MessageQueen;
import com.obdavex.client.model.UploadFileTaskListTable;
import com.obdavex.client.model.cache.UploadFileInfo;
import com.obdavex.client.service.FileManageService;
import com.obdavex.client.upload.LoginInfo;
import com.obdavex.client.upload.UploadManageHelper;
import com.obdavex.client.upload.impl.AliyunpanCacheConnection;
import com.obdavex.client.upload.impl.BypyCacheConnection;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.client.util.JacksonUtil;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上传标签页: 上传任务列表(取消/重试/立即上传), 上传、清理和消息通知设置, 新消息与测试消息。
 */
public class UploadTab extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(UploadTab.class);

    /**
     * Shared config instance that save mutates in place, which is why save snapshots it before
     * writing any field.
     */
    private final ConfigUtil configUtil = ConfigUtil.getInstance();
    /**
     * Columns are addressed by UploadFileTaskListTable.Header ordinals; the myself column holds
     * the UploadFileInfo object for each row.
     */
    private final DefaultTableModel tableModel = UploadFileTaskListTable.prepareTableModel();
    private final JTable table = new JTable(tableModel);
    private final JTextArea messageArea = new JTextArea(6, 40);
    private final JLabel toolStatus = new JLabel();

    /**
     * Entries are built in enum declaration order, so a selected index equals the enum ordinal;
     * tool() compares against ordinals and save stores the raw index.
     */
    private final JComboBox<String> destBox = new JComboBox<>(names(UploadDestinationEnum.values(), UploadDestinationEnum::getDesc));
    private final JComboBox<String> scanTimeBox = new JComboBox<>(names(UploadFileTimeEnum.values(), UploadFileTimeEnum::getDesc));
    private final JComboBox<String> clearTimeBox = new JComboBox<>(names(ClearFileTimeEnum.values(), ClearFileTimeEnum::getDesc));
    private final JTextField taskCountField = new JTextField(4);
    private final JTextField notifyLimitField = new JTextField(6);
    private final JCheckBox deleteAfterUpload = new JCheckBox(res.getString("uploadSuccessDeleteFile"));
    private final JCheckBox videoNotify = new JCheckBox(res.getString("videoNotify"));
    private final JCheckBox audioNotify = new JCheckBox(res.getString("audioNotify"));
    private final JCheckBox imageNotify = new JCheckBox(res.getString("imageNotify"));
    /** 文本设置: 输入框与保存时的写入 */
    private final Map<String, JTextField> fields = new HashMap<>();
    /**
     * One writer per text() call; save runs them in registration order, before the non-text
     * settings are applied.
     */
    private final List<Runnable> textSavers = new ArrayList<>();

    /**
     * Keeps one background fetch in flight: set by refresh on the timer's event thread and cleared
     * inside invokeLater, so the two never race.
     */
    private volatile boolean refreshing = false;

    /**
     * Lays out tasks and messages on the left and the scrollable settings form on the right, then
     * starts the refresh timer.
     */
    public UploadTab() {
        super(new BorderLayout());
        JPanel tasks = new JPanel(new BorderLayout());
        // Each button applies its service call to every row from selected() and then triggers an
        // immediate refresh.
        tasks.add(row(button("cancel", () -> forSelected(FileManageService.getINSTANCE()::cancelUpload)),
                button("retryUpload", () -> forSelected(FileManageService.getINSTANCE()::retryUpload)),
                button("uploadNow", () -> forSelected(FileManageService.getINSTANCE()::uploadNow))), BorderLayout.NORTH);
        // removeColumn only hides the column from the view; the model keeps the UploadFileInfo
        // there, which selected() and ticked() read by model index.
        table.removeColumn(table.getColumnModel().getColumn(UploadFileTaskListTable.Header.myself.ordinal()));
        tasks.add(new JScrollPane(table), BorderLayout.CENTER);

        JPanel messages = new JPanel(new BorderLayout());
        messages.setBorder(BorderFactory.createTitledBorder(res.getString("messages")));
        messageArea.setEditable(false);
        messages.add(new JScrollPane(messageArea), BorderLayout.CENTER);
        messages.add(row(button("testMessage", () -> MessageQueen.getINSTANCE().add(MessageTypeEnum.test, res.getString("testMessageTitle"), res.getString("testMessageContent")))), BorderLayout.SOUTH);

        JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tasks, messages);
        left.setResizeWeight(0.7);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, new JScrollPane(settingsPanel()));
        split.setResizeWeight(0.6);
        add(split, BorderLayout.CENTER);

        // 定时刷新任务列表和新消息
        new Timer(2000, e -> refresh()).start();
    }

    private JPanel settingsPanel() {
        JPanel form = new JPanel(new GridLayout(0, 1));
        form.add(row(new JLabel(res.getString("uploadDest")), destBox));
        text(form, "s3Url", configUtil::getS3Url, configUtil::setS3Url);
        text(form, "fileCopyDestPath", configUtil::getFileCopyDestPath, configUtil::setFileCopyDestPath);
        text(form, "baiduyunpanToolPath", configUtil::getBaiduyunpanToolPath, configUtil::setBaiduyunpanToolPath);
        text(form, "aliyunpanToolPath", configUtil::getAliyunpanToolPath, configUtil::setAliyunpanToolPath);
        // These lambdas assume the connection is one of the two CLI connection types, which is all
        // tool() ever passes.
        form.add(row(button("checkTool", () -> tool(t -> t instanceof BypyCacheConnection b ? b.checkToolExists() : ((AliyunpanCacheConnection) t).checkToolExists())),
                button("toolLogin", this::toolLogin),
                button("toolLoginStatus", () -> tool(t -> t instanceof BypyCacheConnection b ? b.getLoginStatus() : ((AliyunpanCacheConnection) t).getLoginStatus())),
                button("toolLogout", () -> tool(t -> {
                    if (t instanceof BypyCacheConnection b) {
                        b.logout();
                    } else {
                        ((AliyunpanCacheConnection) t).logout();
                    }
                    // logout has no result, so a fixed string is returned for the status line to
                    // show.
                    return "ok";
                }))));
        form.add(row(toolStatus));
        text(form, "backupSaveFilePath", configUtil::getBackupSaveFilePath, configUtil::setBackupSaveFilePath);
        form.add(row(new JLabel(res.getString("uploadScanTime")), scanTimeBox, new JLabel(res.getString("uploadTaskCount")), taskCountField));
        form.add(row(deleteAfterUpload));
        form.add(row(new JLabel(res.getString("clearFileTime")), clearTimeBox));
        text(form, "webHookUrl", configUtil::getWebHookUrl, configUtil::setWebHookUrl);
        text(form, "dingdingWebhook", configUtil::getDingdingWebhook, configUtil::setDingdingWebhook);
        text(form, "dingdingSecret", configUtil::getDingdingSecret, configUtil::setDingdingSecret);
        text(form, "feishuWebhook", configUtil::getFeishuWebhook, configUtil::setFeishuWebhook);
        text(form, "feishuSecret", configUtil::getFeishuSecret, configUtil::setFeishuSecret);
        text(form, "qiweiKey", configUtil::getQiweiKey, configUtil::setQiweiKey);
        text(form, "serverJiangKey", configUtil::getServerJiangKey, configUtil::setServerJiangKey);
        text(form, "xizhiKey", configUtil::getXizhiKey, configUtil::setXizhiKey);
        text(form, "barkKey", configUtil::getBarkKey, configUtil::setBarkKey);
        text(form, "telegramToken", configUtil::getTelegramToken, configUtil::setTelegramToken);
        text(form, "telegramChatId", configUtil::getTelegramChatId, configUtil::setTelegramChatId);
        form.add(row(new JLabel(res.getString("notifyLimitSizeMB")), notifyLimitField, videoNotify, audioNotify, imageNotify));
        form.add(row(button("save", this::save)));

        // Stored indices are restored directly; JComboBox.setSelectedIndex throws
        // IllegalArgumentException if an index is outside the entry range.
        destBox.setSelectedIndex(configUtil.getUploadDestSelect());
        scanTimeBox.setSelectedIndex(configUtil.getUploadScanTimeSelect());
        clearTimeBox.setSelectedIndex(configUtil.getClearFileSelect());
        taskCountField.setText(String.valueOf(configUtil.getUploadTaskCount()));
        deleteAfterUpload.setSelected(configUtil.isUploadSuccessDeleteFile());
        notifyLimitField.setText(String.valueOf(configUtil.getNotifyLimitSizeMB()));
        videoNotify.setSelected(configUtil.isVideoNotify());
        audioNotify.setSelected(configUtil.isAudioNotify());
        imageNotify.setSelected(configUtil.isImageNotify());
        return form;
    }

    private void save() {
        String before = null;
        try {
            // Snapshot of every serialized config property, taken before any setter runs so the
            // catch block can roll back all of them.
            before = JacksonUtil.getObjectMapper().writeValueAsString(configUtil);
            textSavers.forEach(Runnable::run);
            configUtil.setUploadDestSelect(destBox.getSelectedIndex());
            configUtil.setUploadScanTimeSelect(scanTimeBox.getSelectedIndex());
            configUtil.setClearFileSelect(clearTimeBox.getSelectedIndex());
            // parseInt throws on text such as "4a"; the catch then rolls back the text settings
            // already written by the savers.
            configUtil.setUploadTaskCount(Integer.parseInt(taskCountField.getText().trim()));
            configUtil.setUploadSuccessDeleteFile(deleteAfterUpload.isSelected());
            configUtil.setNotifyLimitSizeMB(Integer.parseInt(notifyLimitField.getText().trim()));
            configUtil.setVideoNotify(videoNotify.isSelected());
            configUtil.setAudioNotify(audioNotify.isSelected());
            configUtil.setImageNotify(imageNotify.isSelected());
            // 先按新设置建立连接, 出错时退回原设置, 不保存
            UploadManageHelper.setUploadInfo();
            // configUtil.save is reached only if both helpers rebuild without throwing, so a
            // failed connection leaves the stored config untouched.
            MessageManageHelper.updateMessageInfo();
            configUtil.save();
            toolStatus.setText(res.getString("saved"));
        } catch (Exception e) {
            log.error("save upload settings fail", e);
            try {
                // readerForUpdating writes the snapshot values back into the same singleton, so
                // every holder of configUtil sees the restored settings.
                JacksonUtil.getObjectMapper().readerForUpdating(configUtil).readValue(before);
            } catch (Exception restoreFail) {
                log.error("restore upload settings fail", restoreFail);
            }
            // String.valueOf guards against a null exception message.
            JOptionPane.showMessageDialog(this, String.valueOf(e.getMessage()));
        }
    }

    /**
     * 任务列表在后台线程取得(列表为空时会先扫描一次), 再回到界面线程更新表格与消息。
     */
    private void refresh() {
        // Checked on every tick, before the visibility guard, so the message pane updates even
        // while the tab is hidden.
        if (MessageQueen.getINSTANCE().hasNewMessage() && !MessageQueen.getINSTANCE().getNewMessage().isEmpty()) {
            messageArea.setText(MessageQueen.getINSTANCE().getLatestMessage());
            messageArea.setCaretPosition(0);
        }
        // Skips the fetch while the previous one is pending or when the tab is not on screen.
        if (refreshing || !isShowing()) {
            return;
        }
        refreshing = true;
        // The fetch runs on the common ForkJoin pool so the event thread never blocks.
        CompletableFuture.supplyAsync(() -> FileManageService.getINSTANCE().geUploadFileInfos())
                .whenComplete((list, e) -> SwingUtilities.invokeLater(() -> {
                    // whenComplete runs on success and on failure, so the flag is always cleared;
                    // after an exception list is null and the table keeps its old rows.
                    refreshing = false;
                    if (list != null) {
                        showTasks(list);
                    }
                }));
    }

    /**
     * Ticked paths are collected before the model is cleared, so a path still present after the
     * rebuild stays ticked.
     */
    private void showTasks(List<UploadFileInfo> list) {
        Set<String> checked = new HashSet<>();
        for (UploadFileInfo info : ticked()) {
            checked.add(info.getAbsolutePath());
        }
        tableModel.setRowCount(0);
        for (UploadFileInfo info : list) {
            String status = info.getUploadStatus().getDesc();
            // A failed task shows its reason, e.g. description "fail" plus message "timeout" gives
            // "fail: timeout"; a blank reason shows the description alone.
            if (info.getUploadStatus() == UploadStatusEnum.fail && StrUtil.isNotBlank(info.getFailMessage())) {
                status += ": " + info.getFailMessage();
            }
            // Cell order must match the Header ordinals; percentage 0.456 becomes 45.6 and is
            // formatted as "46%".
            tableModel.addRow(new Object[]{info.getAbsolutePath(), status,
                    info.getUpdateTime() == null ? "" : LocalDateTimeUtil.formatNormal(info.getUpdateTime()),
                    checked.contains(info.getAbsolutePath()), "%.0f%%".formatted(info.getPercentage() * 100), info});
        }
    }

    /**
     * 勾选的行; 没有勾选时取表格中选中的行。
     */
    private List<UploadFileInfo> selected() {
        // Ticked rows take priority; the highlighted selection is used only when no checkbox is
        // ticked.
        int myself = UploadFileTaskListTable.Header.myself.ordinal();
        List<UploadFileInfo> list = ticked();
        if (list.isEmpty()) {
            for (int viewRow : table.getSelectedRows()) {
                // View row indices are converted to model indices before the hidden myself column
                // is read from the model.
                list.add((UploadFileInfo) tableModel.getValueAt(table.convertRowIndexToModel(viewRow), myself));
            }
        }
        return list;
    }

    /**
     * Scans every model row; Boolean.TRUE.equals treats null or non-Boolean cells as unticked.
     */
    private List<UploadFileInfo> ticked() {
        int myself = UploadFileTaskListTable.Header.myself.ordinal();
        int select = UploadFileTaskListTable.Header.selectStatus.ordinal();
        List<UploadFileInfo> list = new ArrayList<>();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            if (Boolean.TRUE.equals(tableModel.getValueAt(i, select))) {
                list.add((UploadFileInfo) tableModel.getValueAt(i, myself));
            }
        }
        return list;
    }

    /**
     * Actions run one by one on the event thread, then refresh is called so the table reflects the
     * new states.
     */
    private void forSelected(Consumer<UploadFileInfo> action) {
        selected().forEach(action);
        refresh();
    }

    /**
     * 对所选的命令行网盘工具(百度云盘/阿里云盘)执行一个操作, 结果显示在状态行。
     */
    private void tool(ToolCall call) {
        // The tool path comes from the current text field, not the saved config, so unsaved edits
        // are used; other destinations only show a hint and run nothing.
        int dest = destBox.getSelectedIndex();
        Object connection;
        if (dest == UploadDestinationEnum.baiduyunpan.ordinal()) {
            connection = new BypyCacheConnection(textOf("baiduyunpanToolPath"));
        } else if (dest == UploadDestinationEnum.aliyunpan.ordinal()) {
            connection = new AliyunpanCacheConnection(textOf("aliyunpanToolPath"));
        } else {
            toolStatus.setText(res.getString("selectCliTool"));
            return;
        }
        toolStatus.setText("...");
        // The call runs off the event thread; if it throws, async logs it and the status line
        // shows "null".
        async(() -> call.apply(connection), r -> toolStatus.setText(String.valueOf(r)));
    }

    /**
     * login runs in the background thread; its URL is returned to the status line while the prompt
     * dialog is queued on the event thread.
     */
    private void toolLogin() {
        tool(t -> {
            LoginInfo loginInfo = t instanceof BypyCacheConnection b ? b.login() : ((AliyunpanCacheConnection) t).login();
            SwingUtilities.invokeLater(() -> {
                // 百度云盘需要填写授权码; 阿里云盘在浏览器登录完成后确认即可
                String answer = JOptionPane.showInputDialog(this, res.getString("toolLoginHint"), loginInfo.getLoginUrl());
                // A cancelled dialog returns null and nothing is sent to the tool process.
                if (answer != null) {
                    async(() -> {
                        // The write goes through async so a blocking stream does not freeze the
                        // UI.
                        loginInfo.getStreamExchange().write(t instanceof BypyCacheConnection ? answer.trim() : "");
                        return null;
                    }, r -> toolStatus.setText(res.getString("toolLoginStatus") + "..."));
                }
            });
            return loginInfo.getLoginUrl();
        });
    }

    private String textOf(String key) {
        // The key must have been registered by text(); an unknown key makes fields.get return null
        // and this throws NullPointerException.
        return fields.get(key).getText().trim();
    }

    /**
     * Exceptions from the callable are caught and logged and become null, so onDone always runs,
     * on the event thread, with either the result or null.
     */
    private <T> void async(Callable<T> callable, Consumer<T> onDone) {
        CompletableFuture.supplyAsync(() -> {
            try {
                return callable.call();
            } catch (Exception e) {
                log.error("upload tool call fail", e);
                return null;
            }
        }).thenAccept(r -> SwingUtilities.invokeLater(() -> onDone.accept(r)));
    }

    private void text(JPanel form, String key, Supplier<String> getter, Consumer<String> setter) {
        // nullToEmpty shows an unset config value as an empty field.
        JTextField field = new JTextField(StrUtil.nullToEmpty(getter.get()), 28);
        fields.put(key, field);
        form.add(row(new JLabel(res.getString(key)), field));
        // The saved value is trimmed, so surrounding spaces never reach the config.
        textSavers.add(() -> setter.accept(field.getText().trim()));
    }

    /**
     * Maps each enum constant to its description, keeping array order so indices match ordinals.
     */
    private static <E> String[] names(E[] values, Function<E, String> desc) {
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = desc.apply(values[i]);
        }
        return names;
    }

    /**
     * Like Function but allows checked exceptions; the parameter is Object because the two
     * connection classes share no type used here and are told apart with instanceof.
     */
    private interface ToolCall {
        Object apply(Object connection) throws Exception;
    }
}
