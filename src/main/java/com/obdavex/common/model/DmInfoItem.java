/*
 * Turns one text and its time offset into a danmaku XML element.
 */
package com.obdavex.common.model;

import cn.hutool.core.util.XmlUtil;
import lombok.Data;
import lombok.experimental.Accessors;

import java.time.Duration;
import java.util.Locale;

/**
 * 弹幕 xml 中的一条（B站弹幕格式）
 */
@Data
@Accessors(chain = true)
public class DmInfoItem {
    private String text;
    /**
     * 相对录制开始的时间
     */
    private Duration duration;

    /**
     * {@code <d p="秒,模式1,字号25,颜色白,发送时间戳,弹幕池0,用户0,行号0">文本</d>}
     */
    public String toXmlItem() {
        // Seconds keep millisecond precision, so 83.5 s becomes 83.500; a null duration gives 0.
        double seconds = duration == null ? 0D : duration.toMillis() / 1000D;
        // The send-time field is the wall clock at the moment this runs, not when the message
        // arrived; Locale.ROOT forces a dot as the decimal point, and null text is written as
        // empty.
        return String.format(Locale.ROOT, "<d p=\"%.3f,1,25,16777215,%d,0,0,0\">%s</d>", seconds,
                System.currentTimeMillis() / 1000, XmlUtil.escape(text == null ? "" : text));
    }
}
