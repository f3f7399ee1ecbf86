/*
 * Checks the static matchers of the quality, container, extension, language and codec enums
 * against literal text, and checks the ordinal order between their members. Each test stands alone
 * and shares no state.
 */
package com.obdavex.common.enums;

import com.obdavex.client.enums.MaxQualityEnum;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The matching rules the download list sorts, splits and names by.
 */
class MatchRulesTest {

    @Test
    void qualityTextMapsToItsTier() {
        assertEquals(VideoQualityEnum.Q1080P60, VideoQualityEnum.getMatchQualityEnumV3("1080p60"));
        // Width-by-height text is read by its shorter side, so landscape and portrait sizes of one
        // picture give the same tier.
        assertEquals(VideoQualityEnum.Q1080P, VideoQualityEnum.getMatchQualityEnumV3("1920x1080"));
        // portrait video: the short side is the tier
        assertEquals(VideoQualityEnum.Q1080P, VideoQualityEnum.getMatchQualityEnumV3("1080x1920"));
        // A frame-rate note after the size moves the match to the 60 fps tier.
        assertEquals(VideoQualityEnum.Q720P60, VideoQualityEnum.getMatchQualityEnumV3("1280x720 60fps"));
        // These two sizes land on different constants, Q4K and Q2160, so a change to either rule
        // shows up here.
        assertEquals(VideoQualityEnum.Q4K, VideoQualityEnum.getMatchQualityEnumV3("2160p"));
        assertEquals(VideoQualityEnum.Q2160, VideoQualityEnum.getMatchQualityEnumV3("2560x1440"));
        // Text without digits is matched as a label: the two Chinese labels, an audio note and an
        // image label with a count suffix each map to their own constant.
        assertEquals(VideoQualityEnum.Q720P, VideoQualityEnum.getMatchQualityEnumV3("超清"));
        assertEquals(VideoQualityEnum.ORIGIN, VideoQualityEnum.getMatchQualityEnumV3("原画"));
        assertEquals(VideoQualityEnum.MP3, VideoQualityEnum.getMatchQualityEnumV3("audio 128k"));
        assertEquals(VideoQualityEnum.IMG, VideoQualityEnum.getMatchQualityEnumV3("图片(2)"));
    }

    @Test
    void unknownQualityIsNeverNullAndCountsAsVideo() {
        // a bit rate is not a picture height
        assertEquals(VideoQualityEnum.QNOTREGONIZE, VideoQualityEnum.getMatchQualityEnumV3("128kbps"));
        assertEquals(VideoQualityEnum.QNOTREGONIZE, VideoQualityEnum.getMatchQualityEnumV3("未知"));
        // Null input gives QNOTREGONIZE, not null or an exception.
        assertEquals(VideoQualityEnum.QNOTREGONIZE, VideoQualityEnum.getMatchQualityEnumV3(null));
        // QNOTREGONIZE is declared before QDEFAULT, so unrecognised items order among the video
        // tiers.
        assertTrue(VideoQualityEnum.QNOTREGONIZE.ordinal() < VideoQualityEnum.QDEFAULT.ordinal());
    }

    @Test
    void orderIsBestFirstWithResourcesAfterDefault() {
        MaxQualityEnum[] caps = MaxQualityEnum.values();
        // Each cap must map to a strictly smaller tier ordinal than the next cap, so caps follow
        // the tier order and no two share a tier.
        for (int i = 1; i < caps.length; i++) {
            assertTrue(caps[i - 1].getMaxVideoQualityEnum().ordinal() < caps[i].getMaxVideoQualityEnum().ordinal());
        }
        for (VideoQualityEnum resource : new VideoQualityEnum[]{VideoQualityEnum.IMG, VideoQualityEnum.TEXT,
                VideoQualityEnum.MARKDOWN, VideoQualityEnum.MP3, VideoQualityEnum.SUBTITLE, VideoQualityEnum.PLAYLIST}) {
            // All six resource kinds come after QDEFAULT in ordinal order.
            assertTrue(resource.ordinal() > VideoQualityEnum.QDEFAULT.ordinal(), resource.name());
        }
        // forSort folds Q1080P onto Q1080P60.
        assertEquals(VideoQualityEnum.Q1080P60, VideoQualityEnum.Q1080P.forSort());
    }

    @Test
    void containerAndExtensionMatching() {
        // the query string does not decide the container
        assertEquals(VideoContainerEnum.m3u8, VideoContainerEnum.getMatchContainer("https://a/b/index.m3u8?next=x.mp4"));
        // Null gives the unknown member, not null.
        assertEquals(VideoContainerEnum.unknown, VideoContainerEnum.getMatchContainer(null));
        assertTrue(VideoContainerEnum.mp4.ordinal() < VideoContainerEnum.m3u8.ordinal());
        // mjpeg resolves to jpg, so this is not an exact name comparison.
        assertEquals(FileExtEnum.jpg, FileExtEnum.getMatchExt("mjpeg"));
        // A leading dot and upper case are both accepted.
        assertEquals(FileTypeEnum.audio, FileExtEnum.getMatchExt(".AAC").getFileTypeEnum());
        // Unlike the container lookup, extension lookup returns null for text it does not know.
        assertNull(FileExtEnum.getMatchExt("php"));
        // Longer tags still match: a region suffix is dropped, and an hev1 codec string counts as
        // h265.
        assertEquals(LanguageEnum.en, LanguageEnum.getMatchLange("en-US"));
        assertEquals(VideoCodecEnum.h265, VideoCodecEnum.match("hev1.1.6.L120"));
    }
}
