package com.obdavex.client;

import com.obdavex.client.util.ConfigUtil;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Settings the download tests share: the config home (the first test class of the run sets it), save and
 * temp folders under the class's own folder, no audio, retry or name templates; a one-second clip; and
 * the components of a screen.
 */
public class DownloadTestHome {

    /**
     * @return the save folder
     */
    public static File prepare(Path home) throws Exception {
        if (System.getProperty("obdavex.config.home") == null) {
            System.setProperty("obdavex.config.home", home.resolve("config").toString());
        }
        ClientApplication.loadSystemProperties();
        File saveDir = Files.createDirectories(home.resolve("save")).toFile();
        ConfigUtil.getInstance().setSaveFilePath(saveDir.getAbsolutePath()).setTempFileDir(home.resolve("temp").toString())
                .setAudioOpen(false).setAutoRetryExtract(false).setOpenFileNameFormat(false).setOpenFilePathFormat(false);
        return saveDir;
    }

    /**
     * A one-second mp4 made by ffmpeg in home
     */
    public static Path clip(Path home) throws Exception {
        Path clip = home.resolve("clip.mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=160x120:rate=10", "-c:v", "libx264", clip.toString()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return clip;
    }

    /**
     * The components of the given type in the screen, in the order of its component tree
     */
    public static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container child) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }
}
