/*
 * Speaks text aloud through whichever speech program the platform offers and blocks until it
 * finishes. Windows runs a PowerShell System.Speech command, macOS runs say, and other systems
 * search PATH for espeak-ng and then espeak. Each call goes through ProcessUtil.runCmd without a
 * shell, so a failed or missing program surfaces as that method's exception.
 */
package com.obdavex.common.utils;

import java.io.File;
import java.util.regex.Pattern;

/**
 * 用本机的语音合成朗读文本：Linux 用 espeak-ng（或 espeak），macOS 用 say，Windows 用 System.Speech
 */
public class LocalPlayAudioUtil {

    /**
     * Matches the CJK Unified Ideographs block, U+4E00 to U+9FFF.
     */
    private static final Pattern CJK = Pattern.compile("[\\u4e00-\\u9fff]");

    /**
     * 朗读文本，读完才返回；找不到语音程序或朗读失败时抛出
     */
    public static void playAudio(String text) throws Exception {
        if (text == null || text.isBlank()) {
            return;
        }
        if (OSinfo.isWindows()) {
            // The text is placed inside a PowerShell single-quoted string, where a literal quote
            // must be doubled; "it's" becomes "it''s".
            String escaped = text.replace("'", "''");
            ProcessUtil.runCmd("powershell", "-NoProfile", "-Command",
                    "Add-Type -AssemblyName System.Speech; (New-Object System.Speech.Synthesis.SpeechSynthesizer).Speak('"
                            + escaped + "')");
            return;
        }
        if (OSinfo.isMacOS()) {
            ProcessUtil.runCmd("say", text);
            return;
        }
        String espeak = findInPath("espeak-ng");
        if (espeak == null) {
            espeak = findInPath("espeak");
        }
        if (espeak == null) {
            throw new UnsupportedOperationException("找不到语音程序 espeak-ng");
        }
        // A single ideograph anywhere in the text switches espeak to its "cmn" voice for the whole
        // text.
        if (CJK.matcher(text).find()) {
            ProcessUtil.runCmd(espeak, "-v", "cmn", text);
        } else {
            ProcessUtil.runCmd(espeak, text);
        }
    }

    /**
     * Returns the first PATH entry holding an executable regular file with exactly this name; no
     * extension is added.
     */
    static String findInPath(String program) {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File file = new File(dir, program);
            if (file.isFile() && file.canExecute()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }
}
