/*
 * Starts the desktop client. Bundled properties are copied into system properties first, so every
 * later step reads the merged values. Then the live-room backup instance is fetched, upload
 * settings are applied, the file-clearing schedule is started and message info is refreshed. Last,
 * the main window is opened.
 */
package com.obdavex.client;

import com.obdavex.client.message.MessageManageHelper;
import com.obdavex.client.service.FileManageService;
import com.obdavex.client.service.LiveRoomBackupService;
import com.obdavex.client.ui.MainWindow;
import com.obdavex.client.upload.UploadManageHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 程序入口: 读取内置的 application.properties 设置系统属性, 然后打开主窗口。
 * A property already given on the command line (-D) is kept.
 */
public class ClientApplication {

    private static final Logger log = LoggerFactory.getLogger(ClientApplication.class);

    public static void main(String[] args) throws IOException {
        loadSystemProperties();
        LiveRoomBackupService.getINSTANCE();
        // A runtime failure in the upload settings is only logged and startup goes on; the other
        // steps are not wrapped, so an exception from them ends main.
        try {
            UploadManageHelper.setUploadInfo();
        } catch (RuntimeException e) {
            log.error("upload setting fail, uploads stay off", e);
        }
        FileManageService.getINSTANCE().startClearSchedule();
        MessageManageHelper.updateMessageInfo();
        // The window is created on the Swing event thread, and main returns as soon as that task
        // is queued.
        SwingUtilities.invokeLater(() -> new MainWindow().setVisible(true));
    }

    public static void loadSystemProperties() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = ClientApplication.class.getResourceAsStream("/application.properties")) {
            // A missing resource leaves the Properties empty, so no property is set and only the
            // log line runs.
            if (in != null) {
                properties.load(in);
            }
        }
        for (String key : properties.stringPropertyNames()) {
            // Command-line values win: with -Dapp.version=2 given and the file holding 1, the
            // value stays 2.
            if (System.getProperty(key) == null) {
                System.setProperty(key, properties.getProperty(key));
            }
        }
        log.info("app.version:{}, client.list:{}", System.getProperty("app.version"), System.getProperty("client.list"));
    }
}
