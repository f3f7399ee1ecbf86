/*
 * Builds save folders holding an ffmpeg-made clip and checks how FileManageService's scan queues
 * finished files and hands them to each upload destination: a plain file copy, command-line tools
 * copied from stubs/bin for two cloud drives, and an in-memory S3 server. It also covers the
 * upload tab's row ticking and the age-based clean. Each test picks a destination in the shared
 * ConfigUtil, then either calls UploadManageHelper.setUploadInfo or swaps the service's cache
 * connection directly. It then runs a scan and polls the queued UploadFileInfo until it reaches
 * the expected status. Config and service are singletons, so state carries between tests, and
 * saveFolder resets the save path and scan settings each time.
 */
package com.obdavex.client.upload;

import static com.obdavex.client.DownloadTestHome.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.obdavex.client.enums.ClearFileTimeEnum;
import com.obdavex.client.enums.UploadDestinationEnum;
import com.obdavex.client.enums.UploadStatusEnum;
import com.obdavex.client.model.UploadFileTaskListTable;
import com.obdavex.client.model.cache.FileMeta;
import com.obdavex.client.model.cache.UploadFileInfo;
import com.obdavex.client.service.FileManageService;
import com.obdavex.client.ui.UploadTab;
import com.obdavex.client.upload.impl.AliyunpanCacheConnection;
import com.obdavex.client.upload.impl.BypyCacheConnection;
import com.obdavex.client.upload.impl.FileCopyCacheConnection;
import com.obdavex.client.util.ConfigUtil;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Finished files found by FileManageService's scan go to the chosen destination; the clean schedule's age rule.
 */
class FileUploadAndCleanTest {

    /**
     * One temp folder serves the whole class; each test works in its own subfolder of it.
     */
    @TempDir
    static Path tmp;
    static File media;
    final ConfigUtil config = ConfigUtil.getInstance();
    final FileManageService service = FileManageService.getINSTANCE();

    @BeforeAll
    static void makeMedia() throws Exception {
        // Runs before the instance fields below first call ConfigUtil.getInstance in this class,
        // so they see this config home.
        System.setProperty("obdavex.config.home", tmp.resolve("config").toString());
        media = tmp.resolve("made.mp4").toFile();
        // A one-second 64x48 test pattern with a sine tone. inheritIO passes ffmpeg's error output
        // to the test log, and a non-zero exit fails setup.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10",
                "-f", "lavfi", "-i", "sine=duration=1", "-shortest", media.getAbsolutePath()).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    /** a save folder with one finished file (10 minutes old) and one still being written */
    File saveFolder(String name, String doneName) throws Exception {
        File save = tmp.resolve(name).toFile();
        File done = new File(save, "show/" + doneName);
        done.getParentFile().mkdirs();
        Files.copy(media.toPath(), done.toPath());
        // Ten minutes old, past the five-minute rule that scanAndWait checks. writing.mp4 keeps
        // its fresh time and must not be queued.
        done.setLastModified(System.currentTimeMillis() - 10 * 60_000);
        Files.copy(media.toPath(), new File(save, "show/writing.mp4").toPath());
        // Sets scan time select 0 and two upload tasks, and clears the backup save path.
        config.setSaveFilePath(save.getAbsolutePath()).setBackupSaveFilePath("").setUploadScanTimeSelect(0).setUploadTaskCount(2);
        return done;
    }

    UploadFileInfo scanAndWait(File file, UploadStatusEnum until) throws Exception {
        // Runs one scan plus upload right away instead of waiting for the schedule; the file is
        // looked up by absolute path.
        service.refreshUploadFileAndDoUpload();
        UploadFileInfo info = service.get(file.getAbsolutePath());
        assertNotNull(info, "finished file is queued");
        // Polls the same UploadFileInfo object the service updates, every 50 ms for up to 15 s
        // (300 tries). If the status never arrives, the assertion shows the fail message.
        for (int i = 0; i < 300 && info.getUploadStatus() != until; i++) {
            Thread.sleep(50);
        }
        assertEquals(until, info.getUploadStatus(), String.valueOf(info.getFailMessage()));
        assertFalse(service.geUploadFileInfos().stream().anyMatch(f -> f.getAbsolutePath().endsWith("writing.mp4")), "a file written in the last 5 minutes waits");
        return info;
    }

    /** The stand-in tool copied into a folder named "<name> tool", with a space in its path. */
    static File tool(String name) throws IOException {
        // The tool is copied from stubs/bin under the working directory into a folder whose name
        // has a space. The folder, not the tool file, is returned, since the connections and
        // config take the folder.
        File toolDir = tmp.resolve(name + " tool").toFile();
        toolDir.mkdirs();
        File tool = new File(toolDir, name);
        Files.copy(Path.of(System.getProperty("user.dir"), "stubs", "bin", name), tool.toPath());
        tool.setExecutable(true);
        return toolDir;
    }

    static String link(Path fd) {
        // Any fd that is not a readable link, or that closes between listing and reading, gives an
        // empty string and so matches no path.
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    void fileCopyUploadsFinishedFile() throws Exception {
        File done = saveFolder("save-copy", "done.mp4");
        File dest = tmp.resolve("copy-dest").toFile();
        config.setUploadDestSelect(UploadDestinationEnum.fileCopy.ordinal()).setFileCopyDestPath(dest.getAbsolutePath());
        UploadManageHelper.setUploadInfo();
        scanAndWait(done, UploadStatusEnum.finish);
        // The path below the save root, show/done.mp4, is kept under the destination.
        assertEquals(done.length(), new File(dest, "show/done.mp4").length());
    }

    @Test
    void fileAddedFromAnotherThreadDuringAScanIsKept() throws Exception {
        File done = saveFolder("save-add", "done.mp4");
        File added = new File(done.getParentFile(), "added.mp4");
        Files.copy(media.toPath(), added.toPath());
        config.setUploadDestSelect(UploadDestinationEnum.fileCopy.ordinal());
        // The connection is swapped in directly rather than through setUploadInfo, so the override
        // below runs during the scan.
        service.setCacheConnection(new FileCopyCacheConnection(tmp.resolve("add-dest").toString()) {
            @Override
            public FileMeta checkFile(String objectName) {
                // another thread adds a file while the scan walks the list
                Thread adder = new Thread(() -> service.addFileUpload(added));
                adder.start();
                try {
                    adder.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.checkFile(objectName);
            }
        });
        scanAndWait(done, UploadStatusEnum.finish);
        // added.mp4 was just written, so the explicit addFileUpload is what queued it, not the
        // age-gated scan.
        scanAndWait(added, UploadStatusEnum.finish);
    }

    @Test
    void scheduledScanGoesOnAfterAFailedScan() throws Exception {
        File done = saveFolder("save-schedule", "done.mp4");
        config.setUploadDestSelect(UploadDestinationEnum.fileCopy.ordinal());
        AtomicInteger checks = new AtomicInteger();
        service.setCacheConnection(new FileCopyCacheConnection(tmp.resolve("schedule-dest").toString()) {
            @Override
            public FileMeta checkFile(String objectName) {
                // Only the first check throws; later checks copy normally.
                if (checks.incrementAndGet() == 1) {
                    throw new IllegalStateException("remote check failed");
                }
                return super.checkFile(objectName);
            }
        });
        // the schedule scans every 30 seconds: the first scan fails, a later one uploads
        for (int i = 0; i < 750 && (service.get(done.getAbsolutePath()) == null || service.get(done.getAbsolutePath()).getUploadStatus() != UploadStatusEnum.finish); i++) {
            Thread.sleep(100);
        }
        assertTrue(checks.get() > 1);
        assertEquals(UploadStatusEnum.finish, service.get(done.getAbsolutePath()).getUploadStatus());
    }

    @Test
    void aliyunpanUploadsAFileWhoseNameIsPartOfAnotherOnTheDrive() throws Exception {
        File toolDir = tool("aliyunpan");
        LoginInfo loginInfo = new AliyunpanCacheConnection(toolDir.getAbsolutePath()).login();
        // Answers the tool's login with an empty line, then waits for it to exit before uploading.
        loginInfo.getStreamExchange().write("");
        loginInfo.getStreamExchange().getProcess().waitFor();
        File driveFolder = new File(toolDir, "aliyunpan-drive/show");
        driveFolder.mkdirs();
        // A drive file whose name ends with done.mp4 must not be taken for done.mp4 already
        // uploaded, so done.mp4 must still appear at full size.
        Files.copy(media.toPath(), new File(driveFolder, "old done.mp4").toPath());
        File done = saveFolder("save-aliyunpan", "done.mp4");
        config.setUploadDestSelect(UploadDestinationEnum.aliyunpan.ordinal()).setAliyunpanToolPath(toolDir.getAbsolutePath());
        UploadManageHelper.setUploadInfo();
        scanAndWait(done, UploadStatusEnum.finish);
        assertEquals(done.length(), new File(driveFolder, "done.mp4").length());
    }

    @Test
    void s3UploadsFinishedFile() throws Exception {
        // An in-memory jclouds blob store with one bucket, served over S3 by S3Proxy on a free
        // port. The loop waits up to 4 s for it to report STARTED.
        BlobStore blobStore = ContextBuilder.newBuilder("transient").credentials("ak", "sk").build(BlobStoreContext.class).getBlobStore();
        blobStore.createContainerInLocation(null, "videos");
        S3Proxy s3 = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "ak", "sk").build();
        s3.start();
        for (int i = 0; i < 200 && !"STARTED".equals(s3.getState()); i++) {
            Thread.sleep(20);
        }
        try {
            File done = saveFolder("save-s3", "done.mp4");
            // The S3 address carries the access and secret key as user info and the bucket as the
            // path. The object key is the path below the save root.
            config.setUploadDestSelect(UploadDestinationEnum.S3.ordinal()).setS3Url("http://ak:sk@127.0.0.1:" + s3.getPort() + "/videos");
            UploadManageHelper.setUploadInfo();
            scanAndWait(done, UploadStatusEnum.finish);
            assertEquals(done.length(), blobStore.blobMetadata("videos", "show/done.mp4").getSize());

            // a refused upload lets go of the file
            File refused = saveFolder("save-s3-refused", "refused.mp4");
            // The bucket named here does not exist in the blob store, so this upload fails.
            config.setS3Url("http://ak:sk@127.0.0.1:" + s3.getPort() + "/missing");
            UploadManageHelper.setUploadInfo();
            scanAndWait(refused, UploadStatusEnum.fail);
            // toRealPath resolves links, so it compares equal to what readlink gives for an open
            // fd. The check reads /proc/self/fd and so only works on Linux.
            Path real = refused.toPath().toRealPath();
            try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
                assertFalse(fds.anyMatch(fd -> real.toString().equals(link(fd))), "the file is still open");
            }
            // Once pointed back at the existing bucket, the next scan retries the failed file and
            // finishes it.
            config.setS3Url("http://ak:sk@127.0.0.1:" + s3.getPort() + "/videos");
            UploadManageHelper.setUploadInfo();
            scanAndWait(refused, UploadStatusEnum.finish);
        } finally {
            // Stops the proxy even when an assertion fails.
            s3.stop();
        }
    }

    @Test
    void bypyUploadFailsUntilLoginThenRetryUploads() throws Exception {
        // spaces in the tool folder and in the file name
        File toolDir = tool("bypy");
        File done = saveFolder("save-bypy", "a b.mp4");
        config.setUploadDestSelect(UploadDestinationEnum.baiduyunpan.ordinal()).setBaiduyunpanToolPath(toolDir.getAbsolutePath());
        UploadManageHelper.setUploadInfo();

        UploadFileInfo info = scanAndWait(done, UploadStatusEnum.fail);
        // Before login the tool refuses with an authorize message, which becomes the file's fail
        // message.
        assertTrue(info.getFailMessage().contains("authorize this app"), info.getFailMessage());

        BypyCacheConnection connection = new BypyCacheConnection(toolDir.getAbsolutePath());
        LoginInfo loginInfo = connection.login();
        // login starts the tool and returns the OAuth authorize address. Writing a code answers
        // its prompt, and after the tool exits the login status names the tool's user.
        assertTrue(loginInfo.getLoginUrl().startsWith("https://openapi.baidu.com/oauth/2.0/authorize"));
        loginInfo.getStreamExchange().write("code-123");
        loginInfo.getStreamExchange().getProcess().waitFor();
        assertEquals("standin_user", connection.getLoginStatus());

        // retryUpload resets the failed entry to waiting on the same object. The next scan uploads
        // it into the bypy-drive folder under the tool folder, space in the name included.
        assertTrue(service.retryUpload(done.getAbsolutePath()));
        assertEquals(UploadStatusEnum.waiting, info.getUploadStatus());
        scanAndWait(done, UploadStatusEnum.finish);
        assertEquals(done.length(), new File(toolDir, "bypy-drive/show/a b.mp4").length());
    }

    @Test
    void uploadTabTicksOnlyTickedRowsAndKeepsSettingsWhenTheS3AddressIsRefused() throws Exception {
        // Skipped without a display, since it opens a real frame.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        saveFolder("save-tab", "done.mp4");
        config.setUploadDestSelect(UploadDestinationEnum.fileCopy.ordinal()).setFileCopyDestPath(tmp.resolve("tab-dest").toString());
        UploadManageHelper.setUploadInfo();
        // Scanning first gives the table a row to show; the loop below waits up to 10 s for it.
        service.refreshUploadFileAndDoUpload();
        JFrame frame = new JFrame();
        UploadTab tab = new UploadTab();
        SwingUtilities.invokeAndWait(() -> {
            frame.add(tab);
            frame.pack();
            frame.setVisible(true);
        });
        JTable table = find(tab, JTable.class).get(0);
        for (int i = 0; i < 100 && table.getRowCount() == 0; i++) {
            Thread.sleep(100);
        }
        // a clicked row is not ticked by the next refresh (which clears the highlight)
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        // Waits for a refresh to clear the selection. The tick column must then still be false:
        // highlighting a row is not ticking it.
        for (int i = 0; i < 100 && table.getSelectedRowCount() > 0; i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> assertEquals(false, table.getModel().getValueAt(0, UploadFileTaskListTable.Header.selectStatus.ordinal())));

        String s3Url = config.getS3Url();
        // invokeLater, because the click shows a dialog that only this thread closes;
        // invokeAndWait could block until that dialog goes away.
        SwingUtilities.invokeLater(() -> {
            // Port 9 with no bucket path. The combo box is switched to S3, and the last button
            // whose class is exactly JButton is clicked.
            find(tab, JTextField.class).get(0).setText("http://ak:sk@127.0.0.1:9");
            find(tab, JComboBox.class).get(0).setSelectedIndex(UploadDestinationEnum.S3.ordinal());
            find(tab, JButton.class).stream().filter(button -> button.getClass() == JButton.class).reduce((first, last) -> last).orElseThrow().doClick();
        });
        JDialog dialog = null;
        // Polls up to 10 s for a showing dialog that holds a JOptionPane, then reads its message.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            dialog = (JDialog) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof JDialog && w.isShowing() && !find(w, JOptionPane.class).isEmpty()).findFirst().orElse(null);
        }
        String message = String.valueOf(find(dialog, JOptionPane.class).get(0).getMessage());
        SwingUtilities.invokeAndWait(dialog::dispose);
        SwingUtilities.invokeAndWait(frame::dispose);
        assertTrue(message.contains("no bucket"), message);
        // The refused address leaves the saved destination and S3 address as they were.
        assertEquals(UploadDestinationEnum.fileCopy.ordinal(), config.getUploadDestSelect());
        assertEquals(s3Url, config.getS3Url());
    }

    @Test
    void cleanDeletesOnlyOlderFilesAndKeepsSaveRoot() throws Exception {
        File root = tmp.resolve("save-clean").toFile();
        File old = new File(root, "a/old.mp4");
        File oldAlone = new File(root, "b/old.mp4");
        File young = new File(root, "a/young.mp4");
        for (File f : new File[]{old, oldAlone, young}) {
            f.getParentFile().mkdirs();
            Files.copy(media.toPath(), f.toPath());
        }
        // The old files are 30 hours old and the young one 20, so the one-day option's cutoff must
        // fall between them.
        old.setLastModified(System.currentTimeMillis() - 30 * 3600_000L);
        oldAlone.setLastModified(System.currentTimeMillis() - 30 * 3600_000L);
        young.setLastModified(System.currentTimeMillis() - 20 * 3600_000L);
        // the root as a user may type it, with a trailing separator
        config.setSaveFilePath(root.getAbsolutePath() + File.separator).setClearFileSelect(ClearFileTimeEnum.ONE_DAY.ordinal());
        service.startClearSchedule();
        // what the schedule runs every five minutes
        LocalDateTime before = LocalDateTime.now().minus(ClearFileTimeEnum.values()[config.getClearFileSelect()].getHour(), ChronoUnit.HOURS);
        service.clearInValidFile(config.getSaveFilePath(), before);
        service.clearInValidFile(config.getSaveFilePath(), before);
        assertFalse(old.exists());
        assertTrue(young.exists());
        // b held only the old file, so its folder goes, while a keeps the young file.
        assertFalse(oldAlone.getParentFile().exists(), "emptied folder removed");

        young.delete();
        // With the young file gone every subfolder is empty, yet the save root itself must remain.
        service.clearInValidFile(config.getSaveFilePath(), before);
        service.clearInValidFile(config.getSaveFilePath(), before);
        assertTrue(root.isDirectory(), "save root kept");
    }
}
