/*
 * Four sub-tabs (file operations, batch compress, batch cut and batch subtitle merge) each pair a
 * table model with a status label and option controls, and every action calls FfmpegService.
 * Button handlers read the controls and the checked rows on the event thread, then give a Job to
 * run. run queues it on a single daemon worker, so jobs execute one at a time in submission order.
 * For each row, runRow marks the progress cell; when FfmpegService returns an AsyncTaskResult,
 * runRow registers it in runningTasks and waits, while a 500 ms Swing timer reads that map and
 * writes percentages into the rows. Worker-side updates to tables and labels go through setCell
 * and setStatus, which post them to the event thread.
 */
package com.obdavex.client.ui;

import static com.obdavex.client.ui.MainWindow.button;
import static com.obdavex.client.ui.MainWindow.res;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.read.listener.PageReadListener;
import com.obdavex.client.enums.VideoContainerEnum;
import com.obdavex.client.model.BatchCompressVideoExcelModel;
import com.obdavex.client.model.BatchCompressVideoExportExcelModel;
import com.obdavex.client.model.BatchCompressVideoItem;
import com.obdavex.client.model.BatchCutVideoExcelModel;
import com.obdavex.client.model.BatchCutVideoItem;
import com.obdavex.client.model.BatchMergeSubtitleVideoExcelModel;
import com.obdavex.client.model.BatchMergeSubtitleVideoItem;
import com.obdavex.client.model.BatchMergeSubtitleVideoListener;
import com.obdavex.client.model.ToolBatchCompressVideoListTable;
import com.obdavex.client.model.ToolBatchCutVideoListTable;
import com.obdavex.client.model.ToolBatchMergeSubtitleVideoListTable;
import com.obdavex.client.model.ToolboxOperateFileListTable;
import com.obdavex.client.service.FfmpegService;
import com.obdavex.common.enums.SubtitleVideoMergeType;
import com.obdavex.common.model.AsyncTaskResult;
import com.obdavex.common.model.MediaMeta;
import com.obdavex.common.model.TimeSegment;
import com.obdavex.common.model.VideoCompressParam;
import com.obdavex.common.utils.FfmpegUtil;
import com.obdavex.common.utils.FileUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import lombok.extern.slf4j.Slf4j;

/**
 * 工具箱标签页: 文件操作、批量压缩、批量剪切、批量合成字幕, 均调用 FfmpegService。
 */
@Slf4j
public class ToolboxTab extends JPanel {

    /**
     * The editable combo boxes start from these lists but also accept any typed value.
     */
    private static final String[] ENCODERS = {"libx264", "libx265"};
    private static final String[] PRESETS = {"ultrafast", "superfast", "veryfast", "faster", "fast", "medium", "slow", "slower", "veryslow"};

    /**
     * With a single thread, a second batch waits until the first has finished. The thread is a
     * daemon, so queued work does not keep the JVM open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "toolbox");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * 行对象(文件或批量项, 按对象本身区分) -> 正在运行的异步任务, 定时刷新到该行的进度列
     */
    private final Map<Object, AsyncTaskResult> runningTasks = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * In the three batch models the last column holds the row object, which panel hides from the
     * view.
     */
    private final DefaultTableModel fileModel = ToolboxOperateFileListTable.prepareTableModel();
    private final DefaultTableModel compressModel = ToolBatchCompressVideoListTable.prepareTableModel();
    private final DefaultTableModel cutModel = ToolBatchCutVideoListTable.prepareTableModel();
    private final DefaultTableModel subtitleModel = ToolBatchMergeSubtitleVideoListTable.prepareTableModel();

    /**
     * A single space gives each label the height of a text line before any status is set.
     */
    private final JLabel fileStatus = new JLabel(" ");
    private final JLabel compressStatus = new JLabel(" ");
    private final JLabel cutStatus = new JLabel(" ");
    private final JLabel subtitleStatus = new JLabel(" ");

    private final JComboBox<VideoContainerEnum> containerBox = new JComboBox<>(VideoContainerEnum.values());
    private final JComboBox<String> encoderBox = editableBox(ENCODERS, "libx265");

    private final JComboBox<String> compressCodecBox = editableBox(ENCODERS, "libx264");
    /**
     * CRF starts at 28 and is limited to 0–51.
     */
    private final JSpinner compressCrf = new JSpinner(new SpinnerNumberModel(28, 0, 51, 1));
    private final JTextField compressBitrate = new JTextField(5);
    private final JComboBox<String> compressPresetBox = editableBox(PRESETS, "medium");
    private final JTextField compressFrameRate = new JTextField(3);
    /**
     * 0 means no thread count is sent; startCompress turns it into null.
     */
    private final JSpinner compressThreads = new JSpinner(new SpinnerNumberModel(0, 0, 64, 1));
    private final JTextField compressSaveDir = new JTextField(12);

    /**
     * The initial value is one 10-second segment from the start; startCut parses this text.
     */
    private final JTextField cutSegments = new JTextField("00:00:00-00:00:10", 20);
    private final JTextField cutSaveDir = new JTextField(12);

    private final JComboBox<SubtitleVideoMergeType> mergeTypeBox = new JComboBox<>(SubtitleVideoMergeType.values());
    private final JSpinner subtitleCrf = new JSpinner(new SpinnerNumberModel(23, 0, 51, 1));
    private final JComboBox<String> subtitleEncoderBox = editableBox(ENCODERS, "libx264");
    /**
     * Unlike the compress spinner, this one starts at 4, cannot go below 1, and its value is
     * passed on unchanged.
     */
    private final JSpinner subtitleThreads = new JSpinner(new SpinnerNumberModel(4, 1, 64, 1));
    private final JComboBox<String> subtitlePresetBox = editableBox(PRESETS, "medium");
    private final JTextField subtitleSaveDir = new JTextField(12);

    public ToolboxTab() {
        super(new BorderLayout());
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(res.getString("toolbox.fileOperate"), buildFilePanel());
        tabs.addTab(res.getString("toolbox.batchCompress"), buildCompressPanel());
        tabs.addTab(res.getString("toolbox.batchCut"), buildCutPanel());
        tabs.addTab(res.getString("toolbox.batchMergeSubtitle"), buildSubtitlePanel());
        add(tabs, BorderLayout.CENTER);
        // The timer runs on the event thread, so its progress writes need no posting. It is never
        // stopped.
        new Timer(500, e -> refreshProgress()).start();
    }

    // ---------------------------------------------------------------- 文件操作

    private JComponent buildFilePanel() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Files the user adds start checked.
        bar.add(button("toolbox.addFile", () -> chooseFiles(false).forEach(this::addOperateFile)));
        bar.add(button("toolbox.mergeAV", this::mergeAV));
        bar.add(button("toolbox.mergeFragment", this::mergeFragments));
        options.add(containerBox);
        // The container is read from the combo box as each file is processed, on the worker
        // thread.
        options.add(button("toolbox.changeContainer", () -> eachSelectedFile(file -> FfmpegService.INSTANCE.changeVideoContainer(file.getAbsolutePath(), (VideoContainerEnum) containerBox.getSelectedItem()))));
        options.add(encoderBox);
        options.add(button("toolbox.changeEncoder", () -> eachSelectedFile(file -> FfmpegService.INSTANCE.changeEncoder(file.getAbsolutePath(), (String) encoderBox.getSelectedItem()))));
        bar.add(button("toolbox.extractAudio", this::extractAudio));
        bar.add(button("toolbox.splitAV", this::splitAV));
        return panel(fileModel, fileStatus, bar, options);
    }

    /**
     * The public entry adds the file as a checked row.
     */
    public void addOperateFile(File file) {
        addOperateFile(file, true);
    }

    /**
     * 生成的文件也加入列表, 默认不选中, 以免下次操作时被一并处理
     */
    private void addOperateFile(File file, boolean select) {
        // Row order is name, checkbox, progress, then the File itself, which refreshProgress uses
        // as the runningTasks key.
        fileModel.addRow(new Object[]{file.getName(), select, "", file});
    }

    private List<File> selectedOperateFiles() {
        List<File> files = new ArrayList<>();
        // Files keep table order, so the first checked row gives the first file.
        for (int row : selectedRows(fileModel, ToolboxOperateFileListTable.Header.select_status.ordinal())) {
            files.add((File) fileModel.getValueAt(row, ToolboxOperateFileListTable.Header.file.ordinal()));
        }
        return files;
    }

    private void mergeAV() {
        List<File> files = selectedOperateFiles();
        // Exactly two files must be checked; the upper one is passed first to mergeAV.
        if (files.size() != 2) {
            fileStatus.setText(res.getString("toolbox.selectVideoAndAudio"));
            return;
        }
        run(fileStatus, () -> {
            File result = FfmpegService.INSTANCE.mergeAV(files.get(0), files.get(1));
            // The result row is added on the event thread, and the returned path becomes the
            // status text.
            SwingUtilities.invokeLater(() -> addDoneFile(result));
            return result.getAbsolutePath();
        });
    }

    private void mergeFragments() {
        List<File> files = selectedOperateFiles();
        if (files.size() < 2) {
            fileStatus.setText(res.getString("toolbox.selectAtLeastTwo"));
            return;
        }
        File first = files.get(0);
        JFileChooser chooser = new JFileChooser(first.getParentFile());
        // For a first file "part1.ts", the dialog proposes "part1_merge.mp4" in the same folder.
        chooser.setSelectedFile(new File(first.getParentFile(), FileUtil.getFileNameWithoutExtension(first) + "_merge.mp4"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File saveFile = chooser.getSelectedFile();
        // The output row is added unchecked before the job starts, so its index is the last row.
        // runRow shows progress there, keyed by saveFile.
        addOperateFile(saveFile, false);
        int row = fileModel.getRowCount() - 1;
        run(fileStatus, () -> {
            runRow(fileModel, row, ToolboxOperateFileListTable.Header.process.ordinal(), saveFile,
                    () -> FfmpegService.INSTANCE.mergeVideoFragmentList(files, saveFile.getAbsolutePath()));
            return saveFile.getAbsolutePath();
        });
    }

    private void extractAudio() {
        eachSelectedFile(file -> {
            File result = FfmpegService.INSTANCE.extractAudioFromVideo(file);
            SwingUtilities.invokeLater(() -> addDoneFile(result));
            return result.getAbsolutePath();
        });
    }

    private void splitAV() {
        eachSelectedFile(file -> {
            FfmpegService.INSTANCE.splitAV(file, file.getParent());
            // Split outputs go next to the source, and the folder path is returned for the status
            // line.
            return file.getParent();
        });
    }

    private void addDoneFile(File file) {
        addOperateFile(file, false);
        // Must run on the event thread, because getRowCount is used to find the row just added.
        fileModel.setValueAt(res.getString("toolbox.finish"), fileModel.getRowCount() - 1, ToolboxOperateFileListTable.Header.process.ordinal());
    }

    /**
     * 对每个选中的文件执行任务; 任务返回 AsyncTaskResult 时等待其结束并在行内显示进度
     */
    private void eachSelectedFile(FileTask job) {
        // Rows are captured at click time on the event thread, and the worker processes them in
        // table order.
        List<Integer> rows = selectedRows(fileModel, ToolboxOperateFileListTable.Header.select_status.ordinal());
        run(fileStatus, () -> {
            for (int row : rows) {
                File file = (File) fileModel.getValueAt(row, ToolboxOperateFileListTable.Header.file.ordinal());
                // A failed file returns null here and leaves the status line unchanged, while its
                // row shows the error.
                Object result = runRow(fileModel, row, ToolboxOperateFileListTable.Header.process.ordinal(), file, () -> job.apply(file));
                if (result != null) {
                    // Non-String results, such as an AsyncTaskResult, show the file's path
                    // instead.
                    setStatus(fileStatus, result instanceof String ? (String) result : file.getAbsolutePath());
                }
            }
            // null keeps run from overwriting the status written for each file.
            return null;
        });
    }

    // ---------------------------------------------------------------- 批量压缩

    private JComponent buildCompressPanel() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));
        bar.add(button("toolbox.addFile", () -> chooseFiles(false).forEach(this::addCompressVideo)));
        bar.add(button("toolbox.importExcel", () -> chooseFiles(true).forEach(this::importCompressExcel)));
        options.add(label("toolbox.encoder"));
        options.add(compressCodecBox);
        options.add(new JLabel("CRF"));
        options.add(compressCrf);
        options.add(label("toolbox.bitrate"));
        options.add(compressBitrate);
        options.add(label("toolbox.preset"));
        options.add(compressPresetBox);
        options.add(label("toolbox.frameRate"));
        options.add(compressFrameRate);
        options.add(label("toolbox.threads"));
        options.add(compressThreads);
        options.add(label("toolbox.saveDir"));
        options.add(compressSaveDir);
        bar.add(button("toolbox.start", this::startCompress));
        bar.add(button("toolbox.exportExcel", () -> {
            JFileChooser chooser = new JFileChooser();
            // This is only the default export name; the user may pick another.
            chooser.setSelectedFile(new File("compress.xlsx"));
            if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                exportCompressExcel(chooser.getSelectedFile());
            }
        }));
        return panel(compressModel, compressStatus, bar, options);
    }

    public void addCompressVideo(File file) {
        // Metadata is read through FfmpegUtil on the calling thread before the row appears; a
        // failure gives an empty string.
        BatchCompressVideoItem item = new BatchCompressVideoItem().setVideoFile(file).setMetaInfo(metaInfo(file));
        // The compressed-metadata and progress cells start empty and the row starts checked, with
        // the item last.
        compressModel.addRow(new Object[]{file.getAbsolutePath(), item.getMetaInfo(), "", Boolean.TRUE, "", item});
    }

    public void importCompressExcel(File excel) {
        // Rows with no path, or with a path that does not exist, are skipped. Each remaining path
        // is added like a chosen file.
        EasyExcel.read(excel, BatchCompressVideoExcelModel.class, new PageReadListener<BatchCompressVideoExcelModel>(rows -> rows.stream()
                .filter(row -> row.getVideoPath() != null && new File(row.getVideoPath()).exists())
                .forEach(row -> addCompressVideo(new File(row.getVideoPath()))))).sheet().doRead();
    }

    public Future<?> startCompress() {
        // Text fields and spinners are read here on the event thread; the job only uses these
        // copies.
        String bitrate = compressBitrate.getText().trim();
        String frameRate = compressFrameRate.getText().trim();
        int threads = (Integer) compressThreads.getValue();
        // A thread count of 0 becomes null, so no value is set.
        VideoCompressParam param = new VideoCompressParam()
                .setCodec((String) compressCodecBox.getSelectedItem())
                .setCrf((Integer) compressCrf.getValue())
                .setPreset((String) compressPresetBox.getSelectedItem())
                .setThreads(threads > 0 ? threads : null);
        int processCol = ToolBatchCompressVideoListTable.Header.process.ordinal();
        List<Integer> rows = selectedRows(compressModel, ToolBatchCompressVideoListTable.Header.select_status.ordinal());
        return run(compressStatus, () -> {
            // 不是数字时失败写在状态行
            param.setBitrate(bitrate.isEmpty() ? null : Integer.valueOf(bitrate)).setFrameRate(frameRate.isEmpty() ? null : Integer.valueOf(frameRate));
            for (int row : rows) {
                BatchCompressVideoItem item = (BatchCompressVideoItem) compressModel.getValueAt(row, ToolBatchCompressVideoListTable.Header.myself.ordinal());
                File video = item.getVideoFile();
                // Example: "/v/movie.mp4" with an empty save directory gives
                // "/v/movie_compress.mp4".
                File output = new File(saveDir(compressSaveDir, video), FileUtil.getFileNameWithoutExtension(video) + "_compress." + FileUtil.getFileExtension(video));
                // Only a row that succeeds (non-null result) records its output and reads the
                // output's metadata.
                if (runRow(compressModel, row, processCol, item, () -> FfmpegService.INSTANCE.compressVideo(video.getAbsolutePath(), output.getAbsolutePath(), param)) != null) {
                    item.setResult(output).setCompressMetaInfo(metaInfo(output));
                    setCell(compressModel, row, ToolBatchCompressVideoListTable.Header.compressVideoMeta.ordinal(), item.getCompressMetaInfo());
                }
            }
            return null;
        });
    }

    public void exportCompressExcel(File excel) {
        List<BatchCompressVideoExportExcelModel> rows = new ArrayList<>();
        // Every row is exported, checked or not. A row that was never compressed exports an empty
        // output path.
        for (int row = 0; row < compressModel.getRowCount(); row++) {
            BatchCompressVideoItem item = (BatchCompressVideoItem) compressModel.getValueAt(row, ToolBatchCompressVideoListTable.Header.myself.ordinal());
            rows.add(new BatchCompressVideoExportExcelModel()
                    .setVideoPath(item.getVideoFile().getAbsolutePath())
                    .setVideoMeta(item.getMetaInfo())
                    .setCompressVideoPath(item.getResult() == null ? "" : item.getResult().getAbsolutePath())
                    .setCompressVideoMeta(item.getCompressMetaInfo()));
        }
        // Written on the calling thread, to a sheet named after the localised tab title.
        EasyExcel.write(excel, BatchCompressVideoExportExcelModel.class).sheet(res.getString("toolbox.batchCompress")).doWrite(rows);
        compressStatus.setText(excel.getAbsolutePath());
    }

    // ---------------------------------------------------------------- 批量剪切

    private JComponent buildCutPanel() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));
        bar.add(button("toolbox.addFile", () -> chooseFiles(false).forEach(this::addCutVideo)));
        bar.add(button("toolbox.importExcel", () -> chooseFiles(true).forEach(this::importCutExcel)));
        options.add(label("toolbox.timeSegments"));
        cutSegments.setToolTipText("00:00:01-00:00:05, 10-12.5");
        options.add(cutSegments);
        options.add(label("toolbox.saveDir"));
        options.add(cutSaveDir);
        bar.add(button("toolbox.start", this::startCut));
        return panel(cutModel, cutStatus, bar, options);
    }

    public void addCutVideo(File file) {
        BatchCutVideoItem item = new BatchCutVideoItem().setVideoFile(file).setMetaInfo(metaInfo(file));
        cutModel.addRow(new Object[]{file.getAbsolutePath(), item.getMetaInfo(), Boolean.TRUE, "", item});
    }

    public void importCutExcel(File excel) {
        EasyExcel.read(excel, BatchCutVideoExcelModel.class, new PageReadListener<BatchCutVideoExcelModel>(rows -> rows.stream()
                .filter(row -> row.getVideoPath() != null && new File(row.getVideoPath()).exists())
                .forEach(row -> addCutVideo(new File(row.getVideoPath()))))).sheet().doRead();
    }

    /**
     * 时间段写法: 开始-结束, 多段以逗号分隔, 如 00:00:01-00:00:05, 10-12.5
     */
    public Future<?> startCut() {
        List<TimeSegment> segments = new ArrayList<>();
        // Parts are separated by ASCII or full-width commas, semicolons or whitespace, and each
        // part must split on "-" into exactly two pieces. Example: "00:00:01-00:00:05, 10-12.5"
        // gives two segments. "10 - 12" splits at the spaces into "10", "-" and "12" and gives
        // none, and "1-2-3" is dropped.
        for (String part : cutSegments.getText().split("[,，;\\s]+")) {
            String[] times = part.split("-");
            if (times.length == 2) {
                // Start and end stay as text and reach FfmpegService unchanged.
                segments.add(new TimeSegment().setStartTime(times[0]).setEndTime(times[1]));
            }
        }
        int processCol = ToolBatchCutVideoListTable.Header.process.ordinal();
        List<Integer> rows = selectedRows(cutModel, ToolBatchCutVideoListTable.Header.select_status.ordinal());
        return run(cutStatus, () -> {
            for (int row : rows) {
                BatchCutVideoItem item = (BatchCutVideoItem) cutModel.getValueAt(row, ToolBatchCutVideoListTable.Header.myself.ordinal());
                // Every checked video gets the same segment list. Output goes to the save
                // directory, or to the video's own folder when that field is blank.
                runRow(cutModel, row, processCol, item, () -> FfmpegService.INSTANCE.cutVideo(item.getVideoFile(), saveDir(cutSaveDir, item.getVideoFile()), segments));
            }
            return null;
        });
    }

    // ---------------------------------------------------------------- 批量合成字幕

    private JComponent buildSubtitlePanel() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));
        bar.add(button("toolbox.addFile", () -> {
            List<File> videos = chooseFiles(false);
            // The subtitle chooser opens only if some videos were picked. Cancelling it gives an
            // empty list and no pairs.
            List<File> subtitles = videos.isEmpty() ? videos : chooseFiles(false);
            // Files are paired by position, and extras in the longer list are ignored: 3 videos
            // and 2 subtitles make 2 rows.
            for (int i = 0; i < Math.min(videos.size(), subtitles.size()); i++) {
                addSubtitlePair(videos.get(i), subtitles.get(i));
            }
        }));
        bar.add(button("toolbox.importExcel", () -> chooseFiles(true).forEach(this::importSubtitleExcel)));
        options.add(label("toolbox.mergeType"));
        options.add(mergeTypeBox);
        options.add(label("toolbox.encoder"));
        options.add(subtitleEncoderBox);
        options.add(new JLabel("CRF"));
        options.add(subtitleCrf);
        options.add(label("toolbox.preset"));
        options.add(subtitlePresetBox);
        options.add(label("toolbox.threads"));
        options.add(subtitleThreads);
        options.add(label("toolbox.saveDir"));
        options.add(subtitleSaveDir);
        bar.add(button("toolbox.start", this::startMergeSubtitle));
        return panel(subtitleModel, subtitleStatus, bar, options);
    }

    public void addSubtitlePair(File video, File subtitle) {
        BatchMergeSubtitleVideoItem item = new BatchMergeSubtitleVideoItem().setVideoFile(video).setSubitleFile(subtitle);
        subtitleModel.addRow(new Object[]{video.getAbsolutePath(), subtitle.getAbsolutePath(), Boolean.TRUE, "", item});
    }

    public void importSubtitleExcel(File excel) {
        // The listener passes each pair with the video at index 0 and the subtitle at index 1.
        EasyExcel.read(excel, BatchMergeSubtitleVideoExcelModel.class, new BatchMergeSubtitleVideoListener(pair -> addSubtitlePair(pair.get(0), pair.get(1)))).sheet().doRead();
    }

    /**
     * soft 字幕需要能封装原始字幕的容器, 输出 mkv; soft2 为 mov_text, 输出 mp4; hard 保持原扩展名
     */
    public Future<?> startMergeSubtitle() {
        // All options are read on the event thread before the job is queued.
        SubtitleVideoMergeType type = (SubtitleVideoMergeType) mergeTypeBox.getSelectedItem();
        int crf = (Integer) subtitleCrf.getValue();
        String encoder = (String) subtitleEncoderBox.getSelectedItem();
        int threads = (Integer) subtitleThreads.getValue();
        String preset = (String) subtitlePresetBox.getSelectedItem();
        int processCol = ToolBatchMergeSubtitleVideoListTable.Header.process.ordinal();
        List<Integer> rows = selectedRows(subtitleModel, ToolBatchMergeSubtitleVideoListTable.Header.select_status.ordinal());
        return run(subtitleStatus, () -> {
            for (int row : rows) {
                BatchMergeSubtitleVideoItem item = (BatchMergeSubtitleVideoItem) subtitleModel.getValueAt(row, ToolBatchMergeSubtitleVideoListTable.Header.myself.ordinal());
                // 路径列可编辑, 以表格中的值为准
                item.setVideoFile(new File((String) subtitleModel.getValueAt(row, ToolBatchMergeSubtitleVideoListTable.Header.videoPath.ordinal())))
                        .setSubitleFile(new File((String) subtitleModel.getValueAt(row, ToolBatchMergeSubtitleVideoListTable.Header.subtitlePath.ordinal())));
                File video = item.getVideoFile();
                String ext = type == SubtitleVideoMergeType.soft ? "mkv" : type == SubtitleVideoMergeType.soft2 ? "mp4" : FileUtil.getFileExtension(video);
                // Example: "a.avi" with the soft type becomes "a_subtitle.mkv" in the save
                // directory.
                File output = new File(saveDir(subtitleSaveDir, video), FileUtil.getFileNameWithoutExtension(video) + "_subtitle." + ext);
                // The output is recorded only when the row succeeds.
                if (runRow(subtitleModel, row, processCol, item, () -> FfmpegService.INSTANCE.mergeSubtitleAndVideo(video.getAbsolutePath(), item.getSubitleFile().getAbsolutePath(), output.getAbsolutePath(), type, crf, encoder, threads, preset)) != null) {
                    item.setResult(output);
                }
            }
            return null;
        });
    }

    // ---------------------------------------------------------------- 公共

    public DefaultTableModel getCompressModel() {
        return compressModel;
    }

    public DefaultTableModel getSubtitleModel() {
        return subtitleModel;
    }

    private interface FileTask {
        /**
         * Unlike Runnable or Supplier, these interfaces let tasks throw checked exceptions, which
         * run and runRow catch.
         */
        Object apply(File file) throws Exception;
    }

    private interface Job {
        Object call() throws Exception;
    }

    /**
     * 在工具箱线程中执行, 结束后把结果或错误写到状态栏
     */
    private Future<?> run(JLabel status, Job job) {
        // Jobs queue on the single worker, and the returned Future lets a caller wait for
        // completion.
        return worker.submit(() -> {
            try {
                Object result = job.call();
                // Only String results change the status; null or other objects leave it as it is.
                if (result instanceof String) {
                    setStatus(status, (String) result);
                }
            } catch (Exception e) {
                log.error("toolbox job failed", e);
                setStatus(status, res.getString("toolbox.fail") + ": " + e.getMessage());
            }
        });
    }

    /**
     * 执行一行的任务, 返回 AsyncTaskResult 时等待其结束(期间定时刷新进度); 行内写完成或失败。
     *
     * @return 任务结果, 失败时为 null
     */
    private Object runRow(DefaultTableModel model, int row, int processCol, Object rowObject, Job job) {
        // Progress placeholder. Like every cell write here, it is posted to the event thread, so
        // it lands before the finish text.
        setCell(model, row, processCol, "...");
        try {
            Object result = job.call();
            if (result instanceof AsyncTaskResult task) {
                // Registered only while waiting, so the timer can show percentages. The finally
                // removal means a failed wait does not leave the timer overwriting the failure
                // text.
                runningTasks.put(rowObject, task);
                try {
                    task.waitFor();
                } finally {
                    runningTasks.remove(rowObject);
                }
            }
            // Results that are not an AsyncTaskResult also reach this line and count as done at
            // once.
            setCell(model, row, processCol, res.getString("toolbox.finish"));
            return result;
        } catch (Exception e) {
            log.error("toolbox job failed: {}", rowObject, e);
            setCell(model, row, processCol, res.getString("toolbox.fail") + ": " + e.getMessage());
            // null tells callers the row failed.
            return null;
        }
    }

    /**
     * 把正在运行的任务进度写到所在行
     */
    private void refreshProgress() {
        // For the file table the key is the File column; for the batch tables it is the item
        // column.
        refreshProgress(fileModel, ToolboxOperateFileListTable.Header.process.ordinal(), ToolboxOperateFileListTable.Header.file.ordinal());
        refreshProgress(compressModel, ToolBatchCompressVideoListTable.Header.process.ordinal(), ToolBatchCompressVideoListTable.Header.myself.ordinal());
        refreshProgress(cutModel, ToolBatchCutVideoListTable.Header.process.ordinal(), ToolBatchCutVideoListTable.Header.myself.ordinal());
        refreshProgress(subtitleModel, ToolBatchMergeSubtitleVideoListTable.Header.process.ordinal(), ToolBatchMergeSubtitleVideoListTable.Header.myself.ordinal());
    }

    private void refreshProgress(DefaultTableModel model, int processCol, int objectCol) {
        for (int row = 0; row < model.getRowCount(); row++) {
            // runningTasks compares keys by identity, so a row matches only the exact object that
            // was passed to runRow.
            AsyncTaskResult task = runningTasks.get(model.getValueAt(row, objectCol));
            if (task != null) {
                // Example: 0.375 is shown as "37.5%".
                model.setValueAt(String.format("%.1f%%", task.getPercentage() * 100), row, processCol);
            }
        }
    }

    private String metaInfo(File file) {
        try {
            MediaMeta meta = FfmpegUtil.extractMediaMeta(file.getAbsolutePath());
            return meta.toString();
        } catch (Exception e) {
            log.warn("read media meta failed: {}", file, e);
            return "";
        }
    }

    private static String saveDir(JTextField field, File video) {
        String dir = field.getText().trim();
        // A blank field sends the output next to the source video.
        return dir.isEmpty() ? video.getParent() : dir;
    }

    private static List<Integer> selectedRows(DefaultTableModel model, int selectCol) {
        List<Integer> rows = new ArrayList<>();
        for (int row = 0; row < model.getRowCount(); row++) {
            // Only Boolean.TRUE counts; null or false cells are skipped.
            if (Boolean.TRUE.equals(model.getValueAt(row, selectCol))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static void setCell(DefaultTableModel model, int row, int col, Object value) {
        // Lets worker-thread code update tables; the event thread applies these updates in the
        // order they were posted.
        SwingUtilities.invokeLater(() -> model.setValueAt(value, row, col));
    }

    private static void setStatus(JLabel status, String text) {
        // Same posting rule as setCell, for the status labels.
        SwingUtilities.invokeLater(() -> status.setText(text));
    }

    private List<File> chooseFiles(boolean excel) {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        if (excel) {
            chooser.setFileFilter(new FileNameExtensionFilter("Excel", "xlsx", "xls"));
        }
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            // Cancel returns an empty list, so the callers' forEach does nothing.
            return new ArrayList<>();
        }
        // List.of returns an unmodifiable list of the chosen files.
        return List.of(chooser.getSelectedFiles());
    }

    /**
     * 上方按钮行与参数行, 中间表格, 下方状态栏
     */
    private JComponent panel(DefaultTableModel model, JLabel status, JPanel... bars) {
        JPanel panel = new JPanel(new BorderLayout());
        // A one-column GridLayout stacks the bars vertically at equal height.
        JPanel north = new JPanel(new GridLayout(0, 1));
        for (JPanel bar : bars) {
            north.add(bar);
        }
        panel.add(north, BorderLayout.NORTH);
        JTable table = new JTable(model);
        if (model != fileModel) {
            // 批量表格的最后一列是行对象本身, 不显示
            table.removeColumn(table.getColumnModel().getColumn(model.getColumnCount() - 1));
        }
        // The table stretches to fill the scroll pane even when it has few rows.
        table.setFillsViewportHeight(true);
        panel.add(new JScrollPane(table), BorderLayout.CENTER);
        panel.add(status, BorderLayout.SOUTH);
        return panel;
    }

    private static JLabel label(String key) {
        return new JLabel(res.getString(key));
    }

    private static JComboBox<String> editableBox(String[] items, String selected) {
        JComboBox<String> box = new JComboBox<>(items);
        // Editable so that codecs or presets not in the list can be typed in; the selected value
        // is whatever the box shows.
        box.setEditable(true);
        box.setSelectedItem(selected);
        return box;
    }
}
