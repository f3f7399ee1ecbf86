/*
 * Records a live room's chat to disk while the connection is open, and keeps running statistics.
 * The constructor creates the requested .txt, .stat and .xml files, schedules timed tasks on a
 * shared scheduler and starts three threads. The run thread drains the text and CC queues into the
 * .txt and .xml files, and rolls the .xml file per segment under changeFileLock. A statistics
 * thread merges counts that refreshStatistic appends and resets every ten seconds under
 * refreshStatisticLock. An audio thread speaks queued messages while enabled. close flips runState
 * once and interrupts everything, and run's finally block ends the XML file and sets the download
 * status, so downloaderItem must be set before run exits.
 */
package com.obdavex.client.model;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.NamedThreadFactory;
import cn.hutool.core.util.ReUtil;
import cn.hutool.json.JSONObject;

import com.obdavex.client.container.DanmakuWordFilterContainer;
import com.obdavex.client.enums.DanmakuLiveCheckEnum;
import com.obdavex.client.service.LiveRecordHistoryService;
import com.obdavex.client.service.PostExecuteManageService;
import com.obdavex.client.util.AudioUtil;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.enums.DanmakuType;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.model.DanmakuStatisticItem;
import com.obdavex.common.model.DanmakuStatisticSingleItem;
import com.obdavex.common.model.DmInfoItem;
import com.obdavex.common.utils.LocalPlayAudioUtil;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.DurationFormatUtils;

import tech.ordinaryroad.live.chat.client.commons.client.IBaseLiveChatClient;
import tech.ordinaryroad.live.chat.client.commons.client.enums.ClientStatusEnums;

@Slf4j
@Data
@Accessors(chain = true)
public class LiveDanmakuConnection implements Closeable, Runnable {
    private LiveDanmakuRecordConfig liveDanmakuRecordConfig;
    private IBaseLiveChatClient<?, ?> baseLiveChatClient;
    private DownloaderItem downloaderItem;
    private Thread runThread;
    private File saveFile;
    private File statisticFile;
    private BufferedWriter danmakuFileWriter;
    private String danmakuFile;
    /**
     * Starts true and is cleared only by close; every loop and the drain helper check it to know
     * when to stop.
     */
    private AtomicBoolean runState = new AtomicBoolean(true);

    /**
     * 最新弹幕，默认100
     */
    private List<String> latest100Msg = new LinkedList<>();
    /**
     * Set by addLastMsg and cleared by getLastMsg, so a poller can skip rebuilding the text when
     * nothing new arrived.
     */
    private AtomicBoolean hasChange = new AtomicBoolean(false);
    private LocalDateTime startTime;
    private LocalDateTime segmentStartTime;
    /**
     * Null means no segmenting: no roll task is scheduled, a single un-numbered XML file is used
     * and changeFileLock is not taken around writes.
     */
    private Integer segmentSecond;
    /**
     * Stays zero when live checking is off, which also stops run from ever setting
     * expireLocalTime.
     */
    private int liveCheckMinute;
    /**
     * Suffix for segmented XML names, incremented after each use, so files go _0, _1, _2 and so
     * on.
     */
    private int index = 0;

    /**
     * Null until the first non-empty batch is written, so checkLive cannot close a room that has
     * sent nothing yet.
     */
    private LocalDateTime expireLocalTime;

    /**
     * Replaced with a fresh instance on every refresh, so each .stat line holds only one
     * interval's counts.
     */
    private DanmakuStatisticItem danmakuStatisticItem = new DanmakuStatisticItem();

    /**
     * mainLock guards latest100Msg, changeFileLock guards swapping danmakuFileWriter, and
     * refreshStatisticLock guards danmakuStatisticItem.
     */
    private Lock mainLock = new ReentrantLock();
    private Lock changeFileLock = new ReentrantLock();
    private Lock refreshStatisticLock = new ReentrantLock();

    static ScheduledExecutorService scheduledExecutorService;

    private ScheduledFuture<?> checkLiveFuture;
    private ScheduledFuture<?> resetSegmentFuture;
    private ScheduledFuture<?> refreshStatisticFuture;
    private ConfigUtil configUtil = ConfigUtil.getInstance();

    private DanmakuWordFilterContainer danmakuWordFilterContainer = DanmakuWordFilterContainer.getInstance();


    private AtomicBoolean playAudioFlag = new AtomicBoolean(false);
    Thread playAudioThread;

    Thread statisticsThread;

    static {
        // One daemon thread shared by every connection, so checkLive, resetSegment and
        // refreshStatistic of all instances run one at a time and never keep the JVM alive.
        scheduledExecutorService = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("LiveDanmakuConnectionLiveCheck", true));
    }

    /**
     * Runs the whole setup and starts the threads itself, so the object is live as soon as this
     * returns.
     */
    public LiveDanmakuConnection(UrlParseParam urlParseParam, LiveDanmakuRecordConfig liveDanmakuRecordConfig, IBaseLiveChatClient<?, ?> baseLiveChatClient) throws IOException {
        this.liveDanmakuRecordConfig = liveDanmakuRecordConfig;
        this.baseLiveChatClient = baseLiveChatClient;
        if (configUtil.isGenTxtFile()) {
            // 保存弹幕
            String filename = liveDanmakuRecordConfig.getDestDir() + File.separator + liveDanmakuRecordConfig.getFilename() + ".txt";
            this.saveFile = new File(filename);
            // 判断文件是否存在，如果存在则删除
            if (this.saveFile.exists()) {
                this.saveFile.delete();
            }
            try {
                this.saveFile.createNewFile();
            } catch (Exception e) {
                log.warn("create danmuka file fail", e);
            }
        }

        //开启使用统计信息
        if (configUtil.isGenStatFile()) {
            //保存统计信息
            this.statisticFile = new File(liveDanmakuRecordConfig.getDestDir() + File.separator + liveDanmakuRecordConfig.getFilename() + ".stat");
            // 判断文件是否存在，如果存在则删除
            if (this.statisticFile.exists()) {
                this.statisticFile.delete();
            }
            try {
                this.statisticFile.createNewFile();
            } catch (Exception e) {
                log.warn("create statistic file fail", e);
            }
        }

        startTime = LocalDateTime.now();
        segmentStartTime = LocalDateTime.now();
        segmentSecond = urlParseParam.getSegmentSecond();

        if (liveDanmakuRecordConfig.getLiveCheck() > 0) {
            // The config value is used directly as an index into the enum; because it is above
            // zero here, the first constant is never picked.
            DanmakuLiveCheckEnum danmakuLiveCheckEnum = DanmakuLiveCheckEnum.values()[liveDanmakuRecordConfig.getLiveCheck()];
            liveCheckMinute = danmakuLiveCheckEnum.getMinute();
            // 检查是否开播
            checkLiveFuture = scheduledExecutorService.scheduleAtFixedRate(this::checkLive, 1, 1, TimeUnit.MINUTES);
        }
        if (segmentSecond != null) {
            // With a fixed delay, each roll is timed from the end of the previous one, so segment
            // lengths can drift slightly past segmentSecond.
            resetSegmentFuture = scheduledExecutorService.scheduleWithFixedDelay(this::resetSegment, segmentSecond, segmentSecond, TimeUnit.SECONDS);
        }
        refreshStatisticFuture = scheduledExecutorService.scheduleWithFixedDelay(this::refreshStatistic, 10, 10, TimeUnit.SECONDS);

        if (configUtil.isGenXmlFile()) {
            // Done before start so that danmakuFileWriter exists when run writes the header.
            createDanmakuXmlFile();
        }

        this.start();
    }

    /**
     * Leaves every file, client and thread unset and starts nothing.
     */
    public LiveDanmakuConnection() {
    }

    private void createDanmakuXmlFile() {
        String danmakuFilename;
        // 分段
        if (segmentSecond != null) {
            // For a filename of room with segmenting on, this gives room_0.xml, then room_1.xml on
            // the next roll.
            danmakuFilename = liveDanmakuRecordConfig.getDestDir() + File.separator + liveDanmakuRecordConfig.getFilename() + "_" + (index++) + ".xml";
        } else {
            danmakuFilename = liveDanmakuRecordConfig.getDestDir() + File.separator + liveDanmakuRecordConfig.getFilename() + ".xml";
        }

        this.danmakuFile = danmakuFilename;
        // Opened in append mode.
        this.danmakuFileWriter = FileUtil.getWriter(danmakuFilename, StandardCharsets.UTF_8, true);
    }

    private void resetSegment() {
        if (!configUtil.isGenXmlFile()) {
            return;
        }

        // Measured before the lock is taken and used only for the console print below.
        Duration duration = Duration.between(segmentStartTime, LocalDateTime.now());

        try {
            changeFileLock.lock();

            // Reset so that run, when segment time reset is on, stamps new messages from the start
            // of the new file.
            segmentStartTime = LocalDateTime.now();
            // 结束并关闭当前弹幕文件
            this.createEndXml();
            if (this.danmakuFileWriter != null) {
                try {
                    this.danmakuFileWriter.flush();
                    this.danmakuFileWriter.close();
                } catch (IOException e) {
                    // ignore
                }
            }

            System.out.println(liveDanmakuRecordConfig.getFilename() + ":" +duration.getSeconds());
            if (configUtil.isAutoGenAss()) {
                // Hands the just-closed file to post-processing before the path field is
                // overwritten by the next file.
                PostExecuteManageService.getINSTANCE().addFileTask(new File(this.danmakuFile));
            }

            // 生成新文件继续使用
            createDanmakuXmlFile();
            this.createStartXml();
        } catch (IOException e) {
            // An exception thrown here ends this task, and the scheduler then suppresses all later
            // rolls for this connection.
            throw new RuntimeException(e);
        } finally {
            changeFileLock.unlock();
        }
    }

    public void setDownloaderItem(DownloaderItem downloaderItem) {
        this.downloaderItem = downloaderItem;
    }

    private void start() {
        // The thread runs this object's run method and takes the output filename as its name.
        runThread = new Thread(this, liveDanmakuRecordConfig.getFilename());
        runThread.start();

        statisticsThread = new Thread(this::consumeStatistics, "danmaku-stat-" + liveDanmakuRecordConfig.getFilename());
        statisticsThread.start();

        playAudioThread = new Thread(this::playAudio, "playAudio");
        playAudioThread.start();

    }

    private void checkLive() {
        // 尚未收到过弹幕时没有过期时间
        if (expireLocalTime != null && expireLocalTime.isBefore(LocalDateTime.now())) {
            log.warn("超时没更新弹幕，开始停止");
            try {
                this.close();
            } catch (IOException e) {
                log.warn("close fail", e);
            }
        }

    }

    @Override
    public void close() throws IOException {
        // Makes close one-shot: later calls, whether from checkLive, run or outside, do nothing.
        if (runState.get()) {
            runState.set(false);

            if (baseLiveChatClient != null) {
                // The chat client is stopped first so that no new messages are queued while the
                // threads wind down.
                baseLiveChatClient.disconnect(true);
                baseLiveChatClient.destroy();
            }

            // Wakes run out of its timed poll; run then writes the XML footer in its finally
            // block.
            this.runThread.interrupt();

            if (checkLiveFuture != null) {
                checkLiveFuture.cancel(true);
            }
            if (resetSegmentFuture != null) {
                resetSegmentFuture.cancel(true);
            }
            // Always set by the main constructor, so no null check is made here.
            refreshStatisticFuture.cancel(true);

            if (statisticsThread != null) {

                statisticsThread.interrupt();
            }

            // Interrupting the blocking take makes playAudio exit through its catch.
            playAudioThread.interrupt();
        }
    }

    /**
     * 写入弹幕 xml 文件头
     */
    private void createStartXml() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        stringBuilder.append("<i>\n");
        try {
            this.danmakuFileWriter.write(stringBuilder.toString());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        stringBuilder.delete(0, stringBuilder.length());
    }

    /**
     * 写入弹幕 xml 文件尾
     */
    private void createEndXml() throws IOException {
        // Does not flush; callers flush and close right after.
        this.danmakuFileWriter.write("</i>\n");
    }


    @Override
    @SneakyThrows
    public void run() {
        // The queues come from the config and are filled elsewhere; this thread only consumes
        // them.
        BlockingQueue<String> msgQueen = liveDanmakuRecordConfig.getMsgQueen();
        BlockingQueue<String> msgQueenForCC = liveDanmakuRecordConfig.getMsgQueenForCC();
        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder dmSb = new StringBuilder();
        if (configUtil.isGenXmlFile()) {
            // Header for the first file; later files get theirs from resetSegment.
            this.createStartXml();
        }
        try {
            while (true) {
                try {
                    List<String> msgs = new ArrayList<>();
                    List<String> ccMsgs = new ArrayList<>();

                    waitAndDrainBoth(msgQueen, msgQueenForCC, msgs, ccMsgs);
                    // The helper returns empty-handed only once runState is false, so this is the
                    // normal shutdown path.
                    if (msgs.isEmpty() && ccMsgs.isEmpty()) {
                        if (!runState.get()) {
                            return;
                        }
                        continue;
                    }

                    Duration duration;
                    // With segmentSecond 600 and reset on, a message 30 s into the second segment
                    // is stamped 00:00:30 instead of 00:10:30.
                    if (this.segmentSecond != null && liveDanmakuRecordConfig.isSegmentTimeReset()) {
                        duration = Duration.between(segmentStartTime, LocalDateTime.now());
                    } else {
                        duration = Duration.between(startTime, LocalDateTime.now());
                    }

                    // 处理文本消息
                    for (String msg : msgs) {
                        // 不记录命中屏蔽词的弹幕
                        if (danmakuWordFilterContainer.isMatch(msg)) {
                            continue;
                        }
                        // The placeholder is expanded before the message is stored, so the latest
                        // list shows the final text.
                        msg = replaceDuration(msg, duration);
                        this.addLastMsg(msg);
                        stringBuilder.append(msg).append("\n");
                    }

                    // 处理 CC 消息
                    for (String msg : ccMsgs) {
                        // 不记录命中屏蔽词的弹幕
                        if (danmakuWordFilterContainer.isMatch(msg)) {
                            continue;
                        }
                        msg = replaceDuration(msg, duration);

                        DmInfoItem dmInfoItem = new DmInfoItem();
                        // 移除 & 字符
                        dmInfoItem.setText(msg.replace("&", "")).setDuration(duration);
                        // Each CC item is written as one tab-indented line inside the root
                        // element.
                        dmSb.append("\t").append(dmInfoItem.toXmlItem()).append("\n");
                    }

                    if (configUtil.isGenTxtFile() && stringBuilder.length() > 0) {
                        // 追加弹幕到文件
                        FileUtil.appendString(stringBuilder.toString(), this.saveFile, StandardCharsets.UTF_8);
                    }

                    // 追加弹幕到文件
                    String dmStr = dmSb.toString();
                    try {
                        // The lock is needed only when segmenting, because only resetSegment
                        // replaces the writer.
                        if (this.segmentSecond != null) {
                            changeFileLock.lock();
                        }
                        if (configUtil.isGenXmlFile() && !dmStr.isEmpty()) {
                            this.danmakuFileWriter.write(dmStr);
                        }
                    } finally {
                        if (this.segmentSecond != null) {
                            changeFileLock.unlock();
                        }
                    }

                    // The builders are reused across batches and must be emptied so no text is
                    // written twice.
                    stringBuilder.delete(0, stringBuilder.length());
                    dmSb.delete(0, dmSb.length());

                    // 如果监控开播状态，更新最后接收弹幕时间
                    if (liveCheckMinute > 0) {
                        // Each non-empty batch pushes the expiry forward, so checkLive fires only
                        // after liveCheckMinute minutes with no messages.
                        expireLocalTime = LocalDateTime.now().plusMinutes(liveCheckMinute);
                    }

                    if (!runState.get()) {
                        return;
                    }

                    // 检查开播状态
                    if (baseLiveChatClient != null && baseLiveChatClient.getStatus().ordinal() > ClientStatusEnums.CONNECTED.ordinal()) {
                        this.close();
                        return;
                    }

                } catch (InterruptedException e) {
                    // close runs here as well, so an outside interrupt still stops the client and
                    // the other threads.
                    this.close();
                    return;
                }
            }
        } finally {
            // Runs on every exit, including an interrupt. Writing the closing tag here completes
            // the last file, even one that holds only a header. The lock waits out a segment roll
            // that is swapping the writer.
            if (configUtil.isGenXmlFile()) {
                changeFileLock.lock();
                try {
                    this.createEndXml();
                    this.danmakuFileWriter.flush();
                    this.danmakuFileWriter.close();
                } finally {
                    changeFileLock.unlock();
                }

                if (configUtil.isAutoGenAss()) {
                    PostExecuteManageService.getINSTANCE().addFileTask(new File(this.danmakuFile));
                }
            }
            // The session is appended to history before the final status is decided below.
            LiveRecordHistoryService.getINSTANCE().tryAppendSession(downloaderItem);
            // downloaderItem must have been set by now. A CANCEL or FAIL status is kept; anything
            // else becomes FINISH.
            if (!downloaderItem.getDownloadStatusEnum().equals(DownloadStatusEnum.CANCEL)
                    && !downloaderItem.getDownloadStatusEnum().equals(DownloadStatusEnum.FAIL)) {
                downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.FINISH);
                if (ConfigUtil.getInstance().isAudioOpen()) {
                    AudioUtil.playSuccess();
                }
            }
        }
    }

    private void consumeStatistics() {
        BlockingQueue<DanmakuStatisticSingleItem> msgQueenForStatistics = liveDanmakuRecordConfig.getMsgQueenForStatistics();
        try {
            while (runState.get()) {
                // take blocks with no timeout, so this loop ends through the interrupt from close
                // rather than through the runState check.
                DanmakuStatisticSingleItem danmakuStatisticSingleItem = msgQueenForStatistics.take();
                mergeStatistic(danmakuStatisticSingleItem);
                // Merges whatever else is already queued before checking runState again.
                while (!msgQueenForStatistics.isEmpty()) {
                    danmakuStatisticSingleItem = msgQueenForStatistics.take();
                    mergeStatistic(danmakuStatisticSingleItem);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }


    private void waitAndDrainBoth(BlockingQueue<String> msgQueen, BlockingQueue<String> msgQueenForCC, List<String> msgs, List<String> ccMsgs) throws InterruptedException {
        while (msgs.isEmpty() && ccMsgs.isEmpty()) {
            if (!runState.get()) {
                return;
            }
            // Alternates 200 ms waits on the two queues and drains both after each wait, so with
            // no traffic runState is checked about every 400 ms.
            final String first = msgQueen.poll(200, TimeUnit.MILLISECONDS);
            if (first != null) {
                msgs.add(first);
            }
            msgQueen.drainTo(msgs);
            msgQueenForCC.drainTo(ccMsgs);
            if (!msgs.isEmpty() || !ccMsgs.isEmpty()) {
                return;
            }
            final String cc = msgQueenForCC.poll(200, TimeUnit.MILLISECONDS);
            if (cc != null) {
                ccMsgs.add(cc);
            }
            msgQueenForCC.drainTo(ccMsgs);
            msgQueen.drainTo(msgs);
        }
    }

    public void asyncPlayAudio(String text) throws Exception {
        LocalPlayAudioUtil.playAudio(text);
    }

    public void playAudio() {
        BlockingQueue<String> msgQueenForAudioPlay = liveDanmakuRecordConfig.getMsgQueenForAudioPlay();
        try {
            while (true) {
                // Consumes messages even while playback is off, which keeps this queue from
                // growing.
                String msg = msgQueenForAudioPlay.take();
                if (danmakuWordFilterContainer.isMatch(msg)) {
                    continue;
                }
                //去除重复消息
                String nextMsg = msgQueenForAudioPlay.peek();
                // Removes only identical messages directly behind this one: with a queue of a, a,
                // b after taking a, the second a is polled and b stays.
                while (msg.equals(nextMsg)) {
                    msgQueenForAudioPlay.poll();
                    nextMsg = msgQueenForAudioPlay.peek();
                }
                if (playAudioFlag.get()) {
                    // Only the first 25 characters are spoken.
                    if (msg.length() > 25) {
                        msg = msg.substring(0, 25);
                    }
                    asyncPlayAudio(msg);
                }
                //如果待播放队列过长，删除队头
                if (msgQueenForAudioPlay.size() > 10) {
                    // Only mode 0 trims; at size 14 it polls the four oldest and leaves 10, while
                    // any other mode keeps the backlog.
                    int discardType = configUtil.getWaitPlayAudioMsgHandleSelect();
                    if (discardType == 0) {
                        while (msgQueenForAudioPlay.size() > 10) {
                            msgQueenForAudioPlay.poll();
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure, including the interrupt from close, ends the thread after logging.
            log.warn("playAudio Fail ", e);
        }
    }


    public void startPlayAudio() {
        playAudioFlag.set(true);
    }

    public void stopPlayAudio() {
        playAudioFlag.set(false);
    }

    public boolean isPlayAudio() {
        return playAudioFlag.get();
    }


    private void refreshStatistic() {
        try {
            refreshStatisticLock.lock();

            // The duration is always measured from connection start, so it grows with every line
            // and does not reset per segment.
            Duration duration = Duration.between(this.startTime, LocalDateTime.now());
            this.danmakuStatisticItem.setDuration(duration);

            String content = danmakuStatisticItem.toString() + "\n";

            if (configUtil.isGenStatFile()) {
                // 追加统计数据到文件
                FileUtil.appendString(content, this.statisticFile, StandardCharsets.UTF_8);
            }
            // 开启新的统计实例
            this.danmakuStatisticItem = new DanmakuStatisticItem();
        } finally {
            refreshStatisticLock.unlock();
        }
    }


    private void mergeStatistic(DanmakuStatisticSingleItem danmakuStatisticSingleItem) {
        try {
            // Shares the lock with refreshStatistic so that an increment cannot land on an item
            // that is being written out and replaced.
            refreshStatisticLock.lock();

            DanmakuType danmakuType = danmakuStatisticSingleItem.getType();
            // Types other than these four cases are ignored, with no default branch.
            switch (danmakuType) {
                case danmaku:
                    this.danmakuStatisticItem.setDanmakuCount(this.danmakuStatisticItem.getDanmakuCount() + 1);
                    break;
                case enter:
                    this.danmakuStatisticItem.setEnterCount(this.danmakuStatisticItem.getEnterCount() + 1);
                    break;
                case gift:
                    this.danmakuStatisticItem.setGiftCount(this.danmakuStatisticItem.getGiftCount() + 1);
                    statisticGift(danmakuStatisticSingleItem.getGiftData());
                    break;
                case like:
                    this.danmakuStatisticItem.setLikeCount(this.danmakuStatisticItem.getLikeCount() + 1);
                    break;
            }
        } finally {
            refreshStatisticLock.unlock();
        }
    }

    /**
     * Sums gift values per key: an item holding rose 2 plus incoming rose 3 and heart 1 gives rose
     * 5 and heart 1.
     */
    private void statisticGift(JSONObject giftData) {
        if (giftData != null) {
            for (String key : giftData.keySet()) {
                // The map is created only when the first gift key arrives, so an interval with no
                // gift data keeps it null.
                if (this.danmakuStatisticItem.getGiftData() == null) {
                    this.danmakuStatisticItem.setGiftData(new JSONObject());
                }
                if (this.danmakuStatisticItem.getGiftData().containsKey(key)) {
                    this.danmakuStatisticItem.getGiftData().put(key, this.danmakuStatisticItem.getGiftData().getInt(key) + giftData.getInt(key));
                } else {
                    this.danmakuStatisticItem.getGiftData().put(key, giftData.getInt(key));
                }
            }
        }
    }

    private String replaceDuration(String msg, Duration duration) {
        // A message of "[${duration:HH:mm:ss}] hi" at 75 s becomes "[00:01:15] hi"; only the first
        // placeholder's format is used, and every identical copy of that exact token is replaced.
        if ((configUtil.isCustomDanmakuOutput()) && msg.contains("${duration")) {
            String dateFormatReplace = ReUtil.getGroup1(Pattern.compile("(\\$\\{duration:.*?})"), msg);
            String dateFormat = ReUtil.getGroup1(Pattern.compile("\\$\\{duration:(.*?)}"), msg);
            if (dateFormatReplace != null) {
                // The final true pads fields with zeros, so 75 s under HH:mm:ss gives 00:01:15 and
                // not 0:1:15.
                msg = msg.replace(dateFormatReplace, DurationFormatUtils.formatDuration(duration.toMillis(), dateFormat, true));
            }
        }
        return msg;
    }

    /**
     * Returns the held messages one per line, oldest first, and clears hasChange so the next poll
     * sees no change until a message arrives.
     */
    public String getLastMsg() {
        mainLock.lock();
        try {
            StringBuilder msgBuilder = new StringBuilder();
            for (String msg : latest100Msg) {
                msgBuilder.append(msg).append("\n");
            }
            hasChange.set(false);
            return msgBuilder.toString();
        } finally {
            mainLock.unlock();
        }
    }

    public boolean hasChange() {
        return hasChange.get();
    }

    private void addLastMsg(String msg) {
        mainLock.lock();
        try {
            // Keeps at most 100 entries by dropping the oldest before adding, so the 101st message
            // evicts the first.
            if (this.latest100Msg.size() >= 100) {
                this.latest100Msg.remove(0);
            }
            this.latest100Msg.add(msg);
            hasChange.set(true);
        } finally {
            mainLock.unlock();
        }
    }

}
