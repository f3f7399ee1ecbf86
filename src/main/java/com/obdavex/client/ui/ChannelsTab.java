/*
 * Provides the Channels tab, a panel that drives ChannelsProxyService. Each command button goes
 * through run, which runs its job on the common pool, shows any error as a tip and then calls
 * refresh on the event thread. refresh reads the running state, port, system-proxy flag and
 * download folder back from the service. Tips from the service and log lines from UiLogAppender
 * are pushed onto the event thread into the tip label and the log area.
 */
package com.obdavex.client.ui;

import static com.obdavex.client.ui.MainWindow.res;
import static com.obdavex.client.ui.MainWindow.row;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.channels.ChannelsProxyService;
import com.obdavex.sph.util.UiLogAppender;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 视频号标签页: ChannelsProxyService 的命令(代理启停、证书、系统代理), 运行状态、提示与模块日志;
 * 下载进度由 WxChannelDownloadSync 显示在下载列表里。
 */
public class ChannelsTab extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(ChannelsTab.class);

    private final ChannelsProxyService service = ChannelsProxyService.getInstance();

    /**
     * Starts with the configured port. refresh overwrites it with the service's port after every
     * command.
     */
    private final JTextField portField = new JTextField(String.valueOf(service.getPort()), 6);
    private final JLabel stateLabel = new JLabel();
    private final JLabel tipLabel = new JLabel(" ");
    private final JLabel certLabel = new JLabel("-");
    private final JCheckBox systemProxyBox = new JCheckBox(res.getString("systemProxy"));
    private final JLabel folderLabel = new JLabel();
    private final JTextArea logArea = new JTextArea();

    public ChannelsTab() {
        super(new BorderLayout());
        JPanel north = new JPanel(new GridLayout(0, 1));
        north.add(row(new JLabel(res.getString("port")), portField,
                command("start", () -> service.start(parsePort())), command("stop", service::stop), stateLabel));
        north.add(row(tipLabel));
        north.add(row(new JLabel(res.getString("certStatus") + ":"), certLabel,
                command("certStatus", () -> showCert(service.isCertInstalled())),
                command("installCert", () -> showCert(service.installCert())),
                command("exportCert", () -> showTip(res.getString("certExported") + service.exportCert()))));
        north.add(row(systemProxyBox, new JLabel(res.getString("downloadFolder") + ":"), folderLabel));
        systemProxyBox.addActionListener(e -> {
            // The check state is read on the event thread before going async. The job then applies
            // that value rather than reading the box from a pool thread.
            boolean enabled = systemProxyBox.isSelected();
            run("systemProxy", () -> service.setSystemProxyEnabled(enabled));
        });
        add(north, BorderLayout.NORTH);
        logArea.setEditable(false);
        add(new JScrollPane(logArea), BorderLayout.CENTER);
        // The service may call this from any thread, and showTip moves the update onto the event
        // thread.
        service.addTipListener(this::showTip);
        // Every log line is appended on the event thread. The area is never trimmed, so it grows
        // for as long as the tab lives.
        UiLogAppender.addView(line -> SwingUtilities.invokeLater(() -> logArea.append(line + "\n")));
        refresh();
    }

    /** 空或不是数字时为 0, 即沿用已配置的端口 */
    private int parsePort() {
        try {
            return Integer.parseInt(portField.getText().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void showTip(String tip) {
        SwingUtilities.invokeLater(() -> tipLabel.setText(tip));
    }

    private void showCert(boolean installed) {
        SwingUtilities.invokeLater(() -> certLabel.setText(res.getString(installed ? "certInstalled" : "certNotInstalled")));
    }

    private JButton command(String key, Runnable job) {
        JButton button = new JButton(res.getString(key));
        button.addActionListener(e -> run(key, job));
        return button;
    }

    /**
     * Runs the command off the event thread (start asks the backend), then shows the state.
     */
    private void run(String key, Runnable job) {
        // This uses the common pool, so a blocking start or stop does not hold up the event
        // thread.
        CompletableFuture.runAsync(() -> {
            try {
                job.run();
            } catch (Exception ex) {
                log.warn("{} failed", key, ex);
                // The error goes to the tip label, and refresh still runs afterwards so the labels
                // show the real state.
                showTip(res.getString(key) + ": " + StrUtil.blankToDefault(ex.getMessage(), ex.getClass().getSimpleName()));
            }
            SwingUtilities.invokeLater(this::refresh);
        });
    }

    private void refresh() {
        // The result drives the label. proxyRunning is a format string that gets the current port.
        boolean running = service.refreshRunningState();
        stateLabel.setText(running ? String.format(res.getString("proxyRunning"), service.getPort()) : res.getString("proxyStopped"));
        // Rewrites the field with the port in effect, so a 0 from an invalid entry shows up as the
        // configured port.
        portField.setText(String.valueOf(service.getPort()));
        systemProxyBox.setSelected(service.isSystemProxyOn());
        folderLabel.setText(service.resolveDownloadDir().getAbsolutePath());
    }
}
