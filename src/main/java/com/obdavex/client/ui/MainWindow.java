/*
 * Builds the application frame: a tools menu and a tab pane that open each part of the client,
 * with a status line along the bottom. It also holds the resource bundle and two small factory
 * helpers that the other screens in this package use for their text and layout.
 */
package com.obdavex.client.ui;

import com.obdavex.client.constants.Constants;
import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.util.ConfigUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * 主窗口: 第一个标签页是下载列表, 其它界面各占一个标签页或工具菜单的一项。
 */
public class MainWindow extends JFrame {

    /**
     * Loaded once, when the class is initialised. The saved language setting is an index into
     * LocaleEnum.values(), so an index outside that array throws during class initialisation.
     */
    static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[ConfigUtil.getInstance().getLanguageSelected()].getLocale());

    private final JTabbedPane tabbedPane = new JTabbedPane();

    private final JMenu toolsMenu = new JMenu(res.getString("tools"));

    public MainWindow() {
        // The title comes from the system property named by Constants.APP_NAME and falls back to
        // "obdavex".
        super(System.getProperty(Constants.APP_NAME, "obdavex"));
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(960, 600));
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(toolsMenu);
        setJMenuBar(menuBar);

        // JTabbedPane selects the first tab added, so the download list is the tab shown at start.
        tabbedPane.addTab(res.getString("downloadList"), new DownloadTab());
        tabbedPane.addTab(res.getString("channels"), new ChannelsTab());
        tabbedPane.addTab(res.getString("toolbox"), new ToolboxTab());
        tabbedPane.addTab(res.getString("sniffer"), new SnifferTab());
        toolsMenu.add(res.getString("networkTest")).addActionListener(e -> NetworkTestDialog.show(this));
        tabbedPane.addTab(res.getString("batchDownload"), new BatchUrlTab());
        tabbedPane.addTab(res.getString("videoList"), new VideoListTab());
        tabbedPane.addTab(res.getString("parseHistory"), new ParseHistoryTab());
        toolsMenu.add(res.getString("siteCookie")).addActionListener(e -> HostCookieDialog.show(this, null));
        tabbedPane.addTab(res.getString("account"), new AccountPanel());
        tabbedPane.addTab(res.getString("upload"), new UploadTab());

        add(tabbedPane);
        add(new StatusLine(), java.awt.BorderLayout.SOUTH);
        // pack sizes the frame to its contents but not below the minimum set above; a null
        // argument then centres it on the screen.
        pack();
        setLocationRelativeTo(null);
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    /**
     * 各界面共用: 左对齐的一行组件
     */
    static JPanel row(Component... components) {
        // Components keep their preferred sizes and line up from the left in the order they are
        // passed.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (Component component : components) {
            panel.add(component);
        }
        return panel;
    }

    /**
     * 各界面共用: 文字取自资源包的按钮
     */
    static JButton button(String key, Runnable action) {
        JButton button = new JButton(res.getString(key));
        // The action event is dropped, so callers pass a plain Runnable.
        button.addActionListener(e -> action.run());
        return button;
    }
}
