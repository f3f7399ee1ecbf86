/*
 * Provides the account tab, a Swing panel that sends each user action to UserServiceClient. Every
 * button is built with button, which runs its Callable on a pooled thread. The button then writes
 * the returned text, or an error message, into the read-only output area on the event thread and
 * refreshes the login label from ConfigUtil. The purpose combo box chooses whether sending a code
 * and confirming mean register or password recovery.
 */
package com.obdavex.client.ui;

import static com.obdavex.client.ui.MainWindow.res;
import static com.obdavex.client.ui.MainWindow.row;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.client.UserServiceClient;
import com.obdavex.client.model.AuthenticationResponse;
import com.obdavex.client.model.FindPasswordRequest;
import com.obdavex.client.model.RegisterRequest;
import com.obdavex.client.model.UserInfo;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.component.Result;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 账号标签页: 登录、注册(验证码)、找回密码、注销、用户信息、分享与邀请链接, 均通过 UserServiceClient。
 */
public class AccountPanel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(AccountPanel.class);

    /**
     * This shared client instance is used by every action in the panel. The login state shown in
     * the status label is read from ConfigUtil, not from this client.
     */
    private final UserServiceClient client = UserServiceClient.INSTANCE;

    private final JLabel statusLabel = new JLabel();
    private final JTextField usernameField = new JTextField(16);
    private final JPasswordField passwordField = new JPasswordField(16);
    private final JTextField verCodeField = new JTextField(8);
    /** index 0: register, 1: find back the password */
    private final JComboBox<String> purposeBox = new JComboBox<>(new String[]{res.getString("register"), res.getString("findBackPassword")});
    private final JTextArea output = new JTextArea();

    public AccountPanel() {
        super(new BorderLayout());
        JPanel north = new JPanel(new GridLayout(0, 1));
        north.add(row(statusLabel));
        north.add(row(new JLabel(res.getString("username")), usernameField, new JLabel(res.getString("password")), passwordField,
                button("login", this::login), button("logout", this::logout)));
        north.add(row(purposeBox, new JLabel(res.getString("verCode")), verCodeField,
                button("sendVerCode", this::sendVerCode), button("confirm", this::registerOrFindBack)));
        // The share and invite buttons show getData of the result directly. On failure the text
        // shown is whatever getData holds, not the result message.
        north.add(row(button("userInfo", this::userInfo), button("shareUrl", () -> client.getShareUrl().getData()),
                button("inviteRegisterUrl", () -> client.getInviteRegisterUrl().getData())));
        add(north, BorderLayout.NORTH);
        output.setEditable(false);
        add(new JScrollPane(output), BorderLayout.CENTER);
        // Sets the label once at construction. After that it changes only when a button's job
        // finishes.
        refreshStatus();
    }

    private String login() throws Exception {
        // The username is trimmed but the password is sent exactly as typed. getPassword returns a
        // char array, which is turned into a String here.
        Result<AuthenticationResponse> result = client.login(usernameField.getText().trim(), new String(passwordField.getPassword()));
        return result.isSuccess() ? res.getString("loginSuccess") : result.getMessage();
    }

    private String logout() throws Exception {
        client.logout();
        return res.getString("notLogin");
    }

    private String sendVerCode() throws Exception {
        // The purpose string sent with the code must match the one used on confirm. Index 0 maps
        // to register and any other index maps to findBackPassword.
        client.sendVerCode(usernameField.getText().trim(), purposeBox.getSelectedIndex() == 0 ? "register" : "findBackPassword");
        return res.getString("verCodeSent");
    }

    private String registerOrFindBack() throws Exception {
        String username = usernameField.getText().trim();
        String password = new String(passwordField.getPassword());
        Result<AuthenticationResponse> result;
        // The same username and password fields serve both flows. In recovery the password field
        // holds the new password.
        if (purposeBox.getSelectedIndex() == 0) {
            result = client.register(new RegisterRequest().setUsername(username).setPassword(password).setVerCode(verCodeField.getText().trim()));
        } else {
            result = client.findBackPassword(new FindPasswordRequest().setUsername(username).setNewPassword(password).setVerCode(verCodeField.getText().trim()));
        }
        // The selected index is read again after the blocking call. If the user changed the combo
        // box in the meantime, the success text can name the other flow.
        return result.isSuccess() ? res.getString(purposeBox.getSelectedIndex() == 0 ? "registerSuccess" : "findBackPasswordSuccess") : result.getMessage();
    }

    private String userInfo() throws Exception {
        Result<UserInfo> result = client.getUserInfo();
        if (!result.isSuccess()) {
            return result.getMessage();
        }
        UserInfo info = result.getData();
        // StrUtil fills absent values, so a null label prints as empty and a null VIP expiry
        // prints as "-".
        return String.join("\n",
                res.getString("username") + ": " + info.getUsername(),
                res.getString("userLevel") + ": " + info.getUserLevel() + (client.isVip() ? " (VIP)" : ""),
                res.getString("shareScore") + ": " + info.getShareScore() + " " + StrUtil.nullToEmpty(info.getShareScoreLabel()),
                res.getString("todayScore") + ": " + info.getTodayScore(),
                "shareId: " + info.getShareId(),
                res.getString("vipExpireTime") + ": " + StrUtil.nullToDefault(info.getVipExpireTime(), "-"));
    }

    /**
     * Runs the call off the event thread and shows its text or its error below.
     */
    private JButton button(String key, Callable<String> job) {
        JButton button = new JButton(res.getString(key));
        // runAsync with no executor runs on the common ForkJoinPool, so a slow network call does
        // not freeze the event thread.
        button.addActionListener(e -> CompletableFuture.runAsync(() -> {
            String text;
            try {
                text = job.call();
            } catch (Exception ex) {
                log.warn("{} failed", key, ex);
                // If the exception has a blank message, its simple class name is shown instead.
                // For example, a bare NullPointerException shows "<label>: NullPointerException".
                text = res.getString(key) + ": " + StrUtil.blankToDefault(ex.getMessage(), ex.getClass().getSimpleName());
            }
            // The text is copied into an effectively final variable because text is assigned twice
            // and so cannot be captured by the lambda.
            String shown = text;
            SwingUtilities.invokeLater(() -> {
                output.setText(shown);
                refreshStatus();
            });
        }));
        return button;
    }

    private void refreshStatus() {
        // Reflects ConfigUtil's stored login flag. It always runs on the event thread, either from
        // the constructor or through invokeLater.
        statusLabel.setText(ConfigUtil.getInstance().isLogin() ? res.getString("loginSuccess") : res.getString("notLogin"));
    }
}
