/*
 * Locates an ffmpeg executable once and builds ffmpeg argument arrays and concat list files around
 * it. Class loading runs initFfmpegPath, which tries the bundled bin/ffmpeg under the working
 * directory, then PATH, then on macOS the Homebrew location. Each candidate is tested by running
 * it with -version, and the first that works is stored in the shared static ffmpegPath. The
 * command builders only read that field. For concatenation, a list file of file '<path>' lines is
 * written first, and its path is then given to the concat command.
 */
package com.obdavex.client.service;

import cn.hutool.core.util.ReUtil;

import com.obdavex.common.exceptions.SubProcessExecutionException;
import com.obdavex.common.exceptions.SubProcessTimeOutException;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.OSinfo;
import com.obdavex.common.utils.ProcessUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ffmpeg 命令生成器
 */
public class FfmpegScriptHelper {
    static Logger logger = LoggerFactory.getLogger(FfmpegScriptHelper.class);
    /**
     * Set once by initFfmpegPath and shared by every command builder here; on Windows it holds the
     * path already wrapped in double quotes.
     */
    private static String ffmpegPath;

    static {
        // Runs at class load, so the first use of any member starts the ffmpeg probe subprocesses.
        initFfmpegPath();

    }

    public static void initFfmpegPath() {
        // Makes repeat calls no-ops once a path is known, so the static initializer and any
        // explicit call probe only once.
        if (ffmpegPath != null) {
            return;
        }
        // The bundled binary wins over PATH; getFfMpegFromSystemPath is reached only when the
        // bundled probe returned null, and it throws when nothing is found.
        ffmpegPath = getFfmpegPathFromInstalledPath();
        if (ffmpegPath == null) {
            ffmpegPath = getFfMpegFromSystemPath();
        }

        // The quotes keep a path with spaces as one token in a command line; on other systems the
        // path is stored unquoted.
        if (OSinfo.isWindows()) {
            ffmpegPath = "\"%s\"".formatted(ffmpegPath);
        }

        logger.info("ffmpeg 路径获取成功:{}", ffmpegPath);

    }


    /**
     * 优先使用安装目录下bin目录中内置的ffmpeg
     *
     * @return 内置ffmpeg的路径，找不到时返回null
     */
    public static String getFfmpegPathFromInstalledPath() {


        // Built from the process working directory, not the jar location; launching from /app
        // gives /app/bin/ffmpeg.
        String installFfmpegPath = System.getProperty("user.dir") +
                File.separator + "bin" + File.separator + "ffmpeg";

        try {
            // Any failure of chmod or the -version probe lands in the catch and yields null, which
            // sends initFfmpegPath on to the PATH lookup.
            if (!OSinfo.isWindows()) {
                //如果是unix操作系统，安装路径下的ffmpeg可能不可执行，需要添加权限
                ProcessUtil.exec("chmod +x \"%s\"".formatted(installFfmpegPath));
            }
            ProcessUtil.exec(("\"%s\" -version").formatted(installFfmpegPath));
            return installFfmpegPath;
        } catch (Exception e) {
            logger.error("安装路径[{}]下找不到ffmpeg", installFfmpegPath);
        }
        return null;
    }


    /**
     * 系统PATH变量中有ffmpeg,直接使用
     *
     * @return ffmpeg的调用路径
     */
    public static String getFfMpegFromSystemPath() {
        // Returns the bare name, so later commands resolve ffmpeg through PATH each time they run.
        String cmd = "ffmpeg -version";
        try {
            ProcessUtil.exec(cmd);
            return "ffmpeg";
        } catch (IOException | InterruptedException | SubProcessExecutionException |
                 SubProcessTimeOutException e) {
            logger.warn("can not find ffmpeg in system path:{}", e.getMessage());

            /**
             * mac操作系统，homebrew安装的ffmpeg位于/opt/homebrew/bin目录下,该目录可能不在path路径中，
             * 所以需要手动尝试
             */
            if (OSinfo.isMacOSX() || OSinfo.isMacOS()) {
                // Tried only on macOS, after the PATH probe failed.
                cmd = "/opt/homebrew/bin/ffmpeg -version";
                try {
                    ProcessUtil.exec(cmd);
                    return "/opt/homebrew/bin/ffmpeg";
                } catch (IOException | InterruptedException | SubProcessExecutionException |
                         SubProcessTimeOutException e1) {
                    logger.warn("mac can not find ffmpeg in system path:{}", e1.getMessage());
                }
            }

            // Unchecked, so it escapes initFfmpegPath and, during class loading, the static
            // initializer.
            throw new UnsupportedOperationException("找不到ffmpeg");
        }
    }

    /**
     * 视频切片合成命令
     *
     * @param savePath      合成文件保存路径
     * @param mergeHelpFile 合并用的中间文件
     * @return 命令参数
     * @throws IOException
     */
    public static String[] createMergeCmd(String savePath, String mergeHelpFile) throws IOException {


        // The concat demuxer reads the list file; -safe 0 allows the absolute paths written into
        // it, and -c copy joins streams without re-encoding.
        return new String[]{

                ffmpegPath,
                "-f",
                "concat",
                "-safe",
                "0",
                "-i",
                mergeHelpFile,
                "-c",
                "copy",
                savePath

        };
    }


    /**
     * 生成文件合并命令需要的中间文件。
     *
     * @param fileList 需要合并的文件
     * @param tempDir  临时目录
     * @param fileName 指定生成的文件名
     * @return 中间文件
     * @throws IOException
     */
    public static File buildMergeFileCmd(List<File> fileList, String tempDir, String fileName) throws IOException {


        // The list file is tempDir/fileName plus ".txt"; any existing file of that name is
        // overwritten.
        File file = new File(FileUtil.getAbsolutePath(tempDir, fileName) + ".txt");

        // 创建 BufferedWriter 对象并指定写入的文件路径
        BufferedWriter bw = new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8));
        // One line per fragment in list order, as file '<absolute path>' followed by CRLF; concat
        // plays them in that order.
        for (File f : fileList) {
            bw.write("file '");
            bw.write(f.getAbsolutePath());
            bw.write("'\r\n");
        }//end for
        bw.close();

        return file;
    }

    /**
     * 生成文件合并命令需要的中间文件,合并临时目录下按序号命名的下载分片
     *
     * @param tempDir  临时目录
     * @param fileName 指定生成的文件名
     * @return 中间文件的绝对路径
     * @throws IOException
     */
    public static String buildMergeFileCmd(String tempDir, String fileName) throws IOException {


        File dir = new File(tempDir);

        //fileName里的特殊字符需要转义
        fileName = ReUtil.escape(fileName);
        String finalFileName = fileName;
        // Keeps only files named <fileName>_<digits>.part; listFiles returns null if tempDir is
        // not a readable directory, which requireNonNull turns into a NullPointerException.
        List<File> fileList = Arrays.stream(Objects.requireNonNull(dir.listFiles((pathname) -> pathname.getName().matches(finalFileName + "_\\d+.part")))).
                sorted((o1, o2) -> {
                    String o1Name = o1.getName();
                    String o2Name = o2.getName();

                    // Sorts by the numeric index, not by name: clip_2.part comes before
                    // clip_10.part, where a text sort would put 10 first.
                    return getIndexFromDownloadFileName(o1Name, finalFileName) - getIndexFromDownloadFileName(o2Name, finalFileName);

                }).collect(Collectors.toList());


        //fileName替换的特殊字符还原
        fileName = fileName.replace("\\", "");

        // This writer uses the JVM default charset, unlike the UTF-8 writer in the list-based
        // overload.
        File file = new File(FileUtil.getAbsolutePath(tempDir, fileName) + ".txt");
        // 创建 BufferedWriter 对象并指定写入的文件路径
        BufferedWriter bw = new BufferedWriter(new FileWriter(file));
        for (File f : fileList) {
            bw.write("file '");
            bw.write(f.getAbsolutePath());
            bw.write("'\r\n");
        }//end for
        bw.close();

        // Returns the path string, whereas the other overload returns the File.
        return file.getAbsolutePath();
    }

    public static int getIndexFromDownloadFileName(String name, String fileName) {
        // fileName must already be regex-escaped; for fileName "clip" and name "clip_12.part" the
        // group is "12". A non-matching name gives null, and parseInt then throws.
        String indexStr = ReUtil.getGroup1(fileName + "_(\\d+).part", name);
        return Integer.parseInt(indexStr);
    }


    /**
     * Stream-copies both inputs into one output; with no -map, ffmpeg's default stream selection
     * picks the video and audio from the two inputs.
     */
    public static String[] createMergeAVCmd(String videoPathName, String audioPathName, String dstPathName) {
        return new String[]{

                ffmpegPath,
                "-i",
                videoPathName,
                "-i",
                audioPathName,
                "-c",
                "copy",
                dstPathName
        };
    }

    /**
     * -vn drops video and -acodec copy keeps the audio bytes as they are, so the extension of
     * audioFilePath must suit the source codec.
     */
    public static String[] createExtractAudioCmd(String videoFilePath, String audioFilePath) {

        return new String[]{
                ffmpegPath,
                "-i",
                videoFilePath,
                "-vn",
                "-y",
                "-acodec",
                "copy",
                audioFilePath
        };
    }
}
