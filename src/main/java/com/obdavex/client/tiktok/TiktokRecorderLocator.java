/*
 * Finds the recorder jar by checking an ordered list of candidate paths and returning the first
 * one that is an existing regular file, and finds a java executable to launch it with. locateJar
 * gathers candidates in priority order: an explicit system property, an environment variable,
 * fixed layouts under the working directory, the directory this class was loaded from and its
 * parent, then a sibling project's target folder. When no candidate exists it throws with a hint
 * on how to supply the path.
 */
package com.obdavex.client.tiktok;

import com.obdavex.common.utils.OSinfo;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TiktokRecorder.jar 定位器。
 */
public class TiktokRecorderLocator {

    private static final Logger log = LoggerFactory.getLogger(TiktokRecorderLocator.class);

    public static final String JAR_NAME = "TiktokRecorder.jar";

    /**
     * The order of adds is the search priority, so an explicit property or variable always beats
     * the built-in layouts.
     */
    public static File locateJar() {
        List<File> candidates = new ArrayList<>();
        addIfPresent(candidates, System.getProperty("tiktok.recorder.jar"));
        addIfPresent(candidates, System.getenv("TIKTOK_RECORDER_JAR"));
        String userDir = System.getProperty("user.dir");
        candidates.add(new File(userDir, "bin" + File.separator + JAR_NAME));
        candidates.add(new File(userDir, JAR_NAME));
        candidates.add(new File(userDir, "deploy" + File.separator + JAR_NAME));
        candidates.add(new File(userDir, "kedou-live" + File.separator + "deploy" + File.separator + JAR_NAME));
        candidates.add(new File(userDir, "TiktokRecorder" + File.separator + "target" + File.separator + JAR_NAME));
        // Null when the code source cannot be resolved; those directory-relative candidates are
        // then skipped.
        File currentJarDir = currentJarDirectory();
        if (currentJarDir != null) {
            candidates.add(new File(currentJarDir, JAR_NAME));
            candidates.add(new File(currentJarDir, "bin" + File.separator + JAR_NAME));
            File parent = currentJarDir.getParentFile();
            if (parent != null) {
                candidates.add(new File(parent, JAR_NAME));
                candidates.add(new File(parent, "bin" + File.separator + JAR_NAME));
                candidates.add(new File(parent, "TiktokRecorder" + File.separator + "target" + File.separator + JAR_NAME));
            }
        }
        // normalize collapses the "..", e.g. /work/app/../TiktokRecorder/target/TiktokRecorder.jar
        // becomes /work/TiktokRecorder/target/TiktokRecorder.jar.
        Path sibling = Path.of(userDir).resolve("..").resolve("TiktokRecorder").resolve("target").resolve(JAR_NAME);
        candidates.add(sibling.normalize().toFile());

        for (File file : candidates) {
            // isFile rejects directories and missing paths, so the first real file wins.
            if (file != null && file.isFile()) {
                log.info("use tiktok recorder jar: {}", file.getAbsolutePath());
                return file;
            }
        }
        throw new IllegalStateException("找不到 " + JAR_NAME + "。请先在 TiktokRecorder 项目执行 mvn package，"
                + "或通过 -Dtiktok.recorder.jar / 环境变量 TIKTOK_RECORDER_JAR 指定路径，也可放到应用目录 bin/" + JAR_NAME);
    }

    /**
     * Prefers the java binary inside the running JVM's home; if absent, returns just the bare
     * executable name.
     */
    public static File locateJava() {
        String javaHome = System.getProperty("java.home");
        String exe = OSinfo.isWindows() ? "java.exe" : "java";
        File javaFile = new File(javaHome, "bin" + File.separator + exe);
        if (javaFile.isFile()) {
            return javaFile;
        }
        return new File(exe);
    }

    /**
     * Skips unset or blank values, so an empty property or variable adds no candidate.
     */
    private static void addIfPresent(List<File> candidates, String path) {
        if (path != null && !path.isBlank()) {
            candidates.add(new File(path));
        }
    }

    /**
     * Run from a jar, the location is the jar file and its parent directory is returned; run from
     * a classes directory, that directory itself is returned; any failure yields null.
     */
    private static File currentJarDirectory() {
        try {
            String path = TiktokRecorderLocator.class.getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI()
                    .getPath();
            File file = new File(path);
            if (!file.isFile()) {
                return file;
            }
            return file.getParentFile();
        } catch (Exception e) {
            return null;
        }
    }
}
