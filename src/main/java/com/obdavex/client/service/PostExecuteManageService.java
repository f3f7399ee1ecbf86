/*
 * Generates an ASS subtitle file for a danmaku XML file handed in after recording and tracks the
 * job's state. addFileTask builds a PostProcessorItem whose task is danmakuXmlToAss and submits
 * execute to the wait executor. execute moves the item from waiting to running and then to finish
 * or fail. The conversion writes each XML comment as one scrolling Dialogue line into a sibling
 * .ass file with the same base name. The single shared instance comes from getINSTANCE.
 */
package com.obdavex.client.service;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.XmlUtil;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.enums.ExecuteStatusEnum;
import com.obdavex.client.model.PostProcessorItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import lombok.extern.slf4j.Slf4j;

/**
 * Work that follows a finished recording file: a danmaku XML handed in here is turned into an ASS
 * subtitle of scrolling lines beside it (same name, .ass), on the wait executor.
 */
@Slf4j
public class PostExecuteManageService {

    /**
     * Must stay equal to the PlayResX written into the header, because each line starts its move
     * at this x, which is just off the right edge.
     */
    private static final int PLAY_RES_X = 1920;
    private static final int FONT_SIZE = 50;
    /**
     * Lines cycle through this many rows. With FONT_SIZE 50 and a 10-pixel gap, the last row
     * starts at y = 14 * 60 = 840, which fits inside PlayResY 1080.
     */
    private static final int ROWS = 15;
    /**
     * Each line stays on screen this long: it ends at start + 8 seconds.
     */
    private static final double SCROLL_SECONDS = 8;

    private static PostExecuteManageService INSTANCE;

    /**
     * Creates the instance lazily. The method is synchronized so that callers racing on the first
     * call still share one instance.
     */
    public static synchronized PostExecuteManageService getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new PostExecuteManageService();
        }
        return INSTANCE;
    }

    public PostProcessorItem addFileTask(File file) {
        PostProcessorItem postProcessorItem = new PostProcessorItem()
                .setAbsolutePath(file.getAbsolutePath())
                .setScanTime(LocalDateTime.now())
                .setExecuteTask(this::danmakuXmlToAss);
        // The status is set to waiting before the submit, so execute's later running status cannot
        // be overwritten by this line if the executor starts the job at once.
        postProcessorItem.setExecuteStatusEnum(ExecuteStatusEnum.waiting);
        // The returned future is kept on the item so the caller can follow or cancel the job.
        postProcessorItem.setExecuteFuture(GlobalExecutor.getWaitExecutor().submit(() -> execute(postProcessorItem)));
        return postProcessorItem;
    }

    private void execute(PostProcessorItem postProcessorItem) {
        postProcessorItem.setExecuteStatusEnum(ExecuteStatusEnum.running);
        postProcessorItem.setUpdateTime(LocalDateTime.now());
        // Any exception from the task, including a parse or write failure, is logged. Its message
        // is stored on the item, and the item ends in fail instead of finish.
        try {
            postProcessorItem.getExecuteTask().accept(postProcessorItem);
            postProcessorItem.setExecuteStatusEnum(ExecuteStatusEnum.finish);
        } catch (Exception e) {
            log.warn("post execute fail: {}", postProcessorItem.getAbsolutePath(), e);
            postProcessorItem.setFailMessage(e.getMessage());
            postProcessorItem.setExecuteStatusEnum(ExecuteStatusEnum.fail);
        }
    }

    /**
     * Each {@code <d p="seconds,...">text</d>} becomes a line moving right to left over 8 s, rows
     * taken in turn from the top.
     */
    private void danmakuXmlToAss(PostProcessorItem postProcessorItem) {
        File xmlFile = new File(postProcessorItem.getAbsolutePath());
        // Only elements named d are read, in document order. That order also sets which row each
        // line takes.
        NodeList items = XmlUtil.readXML(xmlFile).getElementsByTagName("d");
        StringBuilder ass = new StringBuilder()
                .append("[Script Info]\nScriptType: v4.00+\nPlayResX: ").append(PLAY_RES_X).append("\nPlayResY: 1080\n\n")
                .append("[V4+ Styles]\nFormat: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding\n")
                .append("Style: Danmaku,WenQuanYi Zen Hei,").append(FONT_SIZE).append(",&H00FFFFFF,&H00FFFFFF,&H00000000,&H00000000,0,0,0,0,100,100,0,0,1,2,0,7,0,0,0,1\n\n")
                .append("[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            // Only the first comma-separated field of p is used, as the start time in seconds. If
            // that field is missing or not numeric, parseDouble throws, and the whole file fails
            // in execute.
            double start = Double.parseDouble(item.getAttribute("p").split(",")[0]);
            // Newlines are turned into spaces because a raw newline would end the Dialogue line
            // early.
            String text = item.getTextContent().replace("\n", " ");
            // Rows are assigned round-robin, not by free space. For example, i = 17 gives 17 % 15
            // = 2, so y = 2 * 60 = 120.
            int y = (i % ROWS) * (FONT_SIZE + 10);
            // The end x is minus the text width, estimated as one font size per character. For a
            // 5-character text it is -250, so the line leaves fully on the left at the same y.
            ass.append("Dialogue: 0,%s,%s,Danmaku,,0,0,0,,{\\move(%d,%d,%d,%d)}%s\n".formatted(
                    assTime(start), assTime(start + SCROLL_SECONDS), PLAY_RES_X, y, -text.length() * FONT_SIZE, y, text));
        }
        // mainName drops the extension, so the .ass file lands next to the XML under the same base
        // name. writeString replaces any existing file of that name.
        File assFile = new File(xmlFile.getParentFile(), FileUtil.mainName(xmlFile) + ".ass");
        FileUtil.writeString(ass.toString(), assFile, StandardCharsets.UTF_8);
        log.info("danmaku ass generated: {}", assFile.getAbsolutePath());
    }

    /**
     * 75.5 gives 0:01:15.50.
     */
    private static String assTime(double seconds) {
        // Rounds to whole centiseconds before splitting into parts. For example, 3725.25 becomes
        // 372525, which gives hours 1, minutes 62 % 60 = 2, seconds 3725 % 60 = 5 and centiseconds
        // 25, formatted as 1:02:05.25. Locale.ROOT keeps the digits ASCII.
        long centis = Math.round(seconds * 100);
        return String.format(Locale.ROOT, "%d:%02d:%02d.%02d", centis / 360000, centis / 6000 % 60, centis / 100 % 60, centis % 100);
    }
}
