/*
 * Starts the client and checks that the first tab of the main window shows the shared download
 * table model. The test is skipped on headless JVMs, uses a temporary config home unless one is
 * already set, and polls the open frames for a showing MainWindow. Components are then read, and
 * the window disposed, on the Swing event thread.
 */
package com.obdavex.client;

import static com.obdavex.client.DownloadTestHome.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.obdavex.client.enums.UploadDestinationEnum;
import com.obdavex.client.model.MainWindowTable;
import com.obdavex.client.ui.DownloadTab;
import com.obdavex.client.ui.MainWindow;
import com.obdavex.client.util.ConfigUtil;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The start opens the main window with the download list first (run under Xvfb).
 */
class ClientApplicationTest {

    @Test
    void startOpensMainWindowWithDownloadList() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        // A test class run earlier in the same JVM may already have set the config home; that
        // value is kept.
        if (System.getProperty("obdavex.config.home") == null) {
            System.setProperty("obdavex.config.home", Files.createTempDirectory("obdavex-start").toString());
        }
        // a refused upload setting is logged and the window still opens
        ConfigUtil.getInstance().setUploadDestSelect(UploadDestinationEnum.S3.ordinal()).setS3Url("http://127.0.0.1:9");
        ClientApplication.main(new String[0]);
        MainWindow window = null;
        // Waits up to about ten seconds: 100 rounds of 100 ms.
        for (int i = 0; i < 100 && window == null; i++) {
            Thread.sleep(100);
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof MainWindow mainWindow && frame.isShowing()) {
                    window = mainWindow;
                }
            }
        }
        assertNotNull(window, "main window not shown");
        MainWindow shown = window;
        // An assertion failing inside invokeAndWait comes back wrapped in an
        // InvocationTargetException, which still fails the test.
        SwingUtilities.invokeAndWait(() -> {
            DownloadTab first = (DownloadTab) shown.getTabbedPane().getComponentAt(0);
            JTable table = find(first, JTable.class).stream().findFirst().orElse(null);
            assertNotNull(table);
            assertEquals(MainWindowTable.getINSTANCE().getTableModel(), table.getModel());
            shown.dispose();
        });
    }
}
