/*
 * Runs network checks from NetworkTestService and streams their result lines into a read-only text
 * area. Both buttons hand run a supplier of a line iterator. run consumes that iterator on a
 * background thread and appends each line on the event thread.
 */
package com.obdavex.client.ui;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.service.NetworkTestService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Iterator;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * 网络测试: 测试当前网络或给出的链接, 结果逐行显示。
 */
public class NetworkTestDialog extends JDialog {

    private final JTextArea urlArea = new JTextArea(5, 50);

    private final JTextArea outputArea = new JTextArea(15, 50);

    public static void show(Component parent) {
        new NetworkTestDialog(parent).setVisible(true);
    }

    private NetworkTestDialog(Component parent) {
        // The owner is always the window that encloses the parent.
        super(SwingUtilities.getWindowAncestor(parent), MainWindow.res.getString("networkTest"), ModalityType.MODELESS);
        // One service instance per dialog, shared by both buttons.
        NetworkTestService service = new NetworkTestService();
        JButton currentButton = new JButton(MainWindow.res.getString("testCurrentNetwork"));
        JButton listButton = new JButton(MainWindow.res.getString("testUrlList"));
        currentButton.addActionListener(e -> run(service::testCurrentNetwork));
        // Each line of the URL area becomes one trimmed entry. The text is read when the supplier
        // runs, which is on the background thread.
        listButton.addActionListener(e -> run(() -> service.testUrlList(StrUtil.splitTrim(urlArea.getText(), '\n'))));
        outputArea.setEditable(false);
        JPanel buttons = new JPanel();
        buttons.add(currentButton);
        buttons.add(listButton);
        add(buttons, BorderLayout.NORTH);
        add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(urlArea), new JScrollPane(outputArea)), BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(parent);
    }

    private void run(Supplier<Iterator<String>> test) {
        // Cleared on the event thread before the thread starts, so a new run begins with an empty
        // area.
        outputArea.setText("");
        Thread thread = new Thread(() -> {
            Iterator<String> lines = test.get();
            while (lines.hasNext()) {
                String line = lines.next();
                // Swing components are touched only from the event thread, so each line is posted
                // there. line is a fresh local on each pass, as the lambda requires.
                SwingUtilities.invokeLater(() -> outputArea.append(line + "\n"));
            }
        }, "network-test");
        // A daemon thread, so a test still running does not keep the JVM alive after the other
        // windows close.
        thread.setDaemon(true);
        thread.start();
    }
}
