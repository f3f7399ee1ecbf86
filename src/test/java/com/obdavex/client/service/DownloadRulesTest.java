/*
 * Checks two rules the download jobs use, with no server or files.
 * ExtractResultUtil.repackageAudioExtractResult rebuilds the item list of a VideoInfo whose audio
 * comes as separate tracks: it keeps one video per resolution, attaches the first audio track to
 * each and appends the audio tracks as items of their own. DownloadTaskConcurrentLimit is a
 * counting gate: acquire blocks while the slots are full, release frees one, refreshMaxCount can
 * raise the limit while threads wait, and listeners hear when the count falls to zero.
 */
package com.obdavex.client.service;

import com.obdavex.client.component.DownloadTaskConcurrentLimit;
import com.obdavex.client.util.ExtractResultUtil;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the download jobs rest on: how separate audio tracks are joined, sorted and
 * de-duplicated, and the download concurrency gate.
 */
class DownloadRulesTest {

    /**
     * audioUrl starts as "none", so a real URL on a video item afterwards must come from
     * repackaging; quality is a resolution string the repackaging maps to an enum.
     */
    static VideoInfoItem video(String quality, String url, Long size) {
        return new VideoInfoItem().setQuality(quality).setBaseUrl(url).setAudioUrl("none").setSize(size);
    }

    @Test
    void separateAudioTracksAreJoinedSortedAndDeduplicated() {
        VideoInfo videoInfo = new VideoInfo().setVideoHostEnum(VideoHostEnum.bilibili.name());
        // Sizes matter: of the two 1080p items, the 100-byte one must win over the 50-byte one.
        videoInfo.addVideoItem(video("1280x720", "http://h/v720.mp4", 10L));
        videoInfo.addVideoItem(video("1920x1080", "http://h/small1080.mp4", 50L));
        videoInfo.addVideoItem(video("1920x1080", "http://h/big1080.mp4", 100L));
        videoInfo.setAudioInfoItemList(new ArrayList<>(List.of(
                new VideoInfoItem().setVideoQualityEnum(VideoQualityEnum.MP3).setBaseUrl("http://h/a1.m4a"),
                new VideoInfoItem().setVideoQualityEnum(VideoQualityEnum.MP3).setBaseUrl("//h/a2.m4a"))));

        ExtractResultUtil.repackageAudioExtractResult(videoInfo);

        List<VideoInfoItem> items = videoInfo.getVideoInfoItemList();
        assertEquals(4, items.size(), items.toString());
        // one entry per quality: the biggest 1080p first, each video carrying the first audio track
        assertEquals(VideoQualityEnum.Q1080P, items.get(0).getVideoQualityEnum());
        assertEquals("http://h/big1080.mp4", items.get(0).getBaseUrl());
        assertEquals("http://h/a1.m4a", items.get(0).getAudioUrl());
        assertEquals(VideoQualityEnum.Q720P, items.get(1).getVideoQualityEnum());
        assertEquals("http://h/a1.m4a", items.get(1).getAudioUrl());
        // audio tracks come after the videos, numbered, with a protocol added where missing
        assertEquals("音频", items.get(2).getQuality());
        assertEquals("音频(2)", items.get(3).getQuality());
        assertEquals("https://h/a2.m4a", items.get(3).getBaseUrl());
    }

    @Test
    void withoutSeparateAudioTheItemsAreLeftAsGiven() {
        VideoInfo videoInfo = new VideoInfo().setVideoHostEnum(VideoHostEnum.file.name());
        videoInfo.addVideoItem(video("1280x720", "http://h/a.mp4", null));
        videoInfo.addVideoItem(video("1280x720", "http://h/b.mp4", null));
        ExtractResultUtil.repackageAudioExtractResult(videoInfo);
        assertEquals(2, videoInfo.getVideoInfoItemList().size());
    }

    @Test
    void manyItemsOfOneResolutionPartlyWithoutSizeSortAndKeepOneWithoutSize() {
        VideoInfo videoInfo = new VideoInfo().setVideoHostEnum(VideoHostEnum.bilibili.name());
        // 33 items of one resolution; the 17 with even i have no size and the 16 odd ones are
        // sized 1 to 31. They still collapse to a single video whose size is null, followed by the
        // one audio item.
        for (int i = 0; i < 33; i++) {
            videoInfo.addVideoItem(video("1920x1080", "http://h/v" + i + ".mp4", i % 2 == 0 ? null : (long) i));
        }
        videoInfo.setAudioInfoItemList(new ArrayList<>(List.of(
                new VideoInfoItem().setVideoQualityEnum(VideoQualityEnum.MP3).setBaseUrl("http://h/a1.m4a"))));

        ExtractResultUtil.repackageAudioExtractResult(videoInfo);

        List<VideoInfoItem> items = videoInfo.getVideoInfoItemList();
        assertEquals(2, items.size(), items.toString());
        assertNull(items.get(0).getSize());
        assertEquals("音频", items.get(1).getQuality());
    }

    @Test
    void concurrencyLimitHoldsTasksUntilASlotFrees() throws Exception {
        // One slot; the main thread takes it at once.
        DownloadTaskConcurrentLimit limit = new DownloadTaskConcurrentLimit(1);
        CountDownLatch empty = new CountDownLatch(1);
        limit.addListener(new DownloadTaskConcurrentLimit.Listener() {
            @Override
            public void onEmptyTask() {
                empty.countDown();
            }
        });
        limit.acquire();
        CountDownLatch second = new CountDownLatch(1);
        CountDownLatch third = new CountDownLatch(1);
        new Thread(() -> acquire(limit, second)).start();
        new Thread(() -> acquire(limit, third)).start();
        // Both waiters must still be blocked after 300 ms; the || fails the test if either has
        // acquired.
        assertFalse(second.await(300, TimeUnit.MILLISECONDS) || third.getCount() == 0);
        assertEquals(1, limit.getCurAcquireCount());

        limit.release();
        // one waiter takes the freed slot, the other keeps waiting
        assertTrue(second.await(5, TimeUnit.SECONDS) || third.await(5, TimeUnit.SECONDS));
        // Gives the other waiter time to slip in wrongly; the count must stay at 1.
        Thread.sleep(200);
        assertEquals(1, limit.getCurAcquireCount());

        // Raising the limit while a thread waits must wake it without another release.
        limit.refreshMaxCount(2);
        assertTrue(second.await(5, TimeUnit.SECONDS) && third.await(5, TimeUnit.SECONDS));
        assertEquals(2, limit.getCurAcquireCount());
        limit.release();
        limit.release();
        // The second release drops the count to zero, which must fire onEmptyTask.
        assertTrue(empty.await(1, TimeUnit.SECONDS));
    }

    /**
     * An interrupt is swallowed, leaving the latch uncounted, so the awaits in the test time out
     * and fail.
     */
    static void acquire(DownloadTaskConcurrentLimit limit, CountDownLatch acquired) {
        try {
            limit.acquire();
            acquired.countDown();
        } catch (InterruptedException ignored) {
        }
    }
}
