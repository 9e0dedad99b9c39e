/*
 * Runs shell commands by writing each one, followed by a newline, to the stdin of a su or sh
 * process, then writes an exit line and waits for the process to end. The single-command exec
 * wraps the command in an array, and the array version returns a CommandResult. Its exitCode is -1
 * when there are no commands or when an exception hits before waitFor returns. Output is captured
 * only when it is requested.
 */
package com.renmenia.quality.helper;

import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 执行shell命令的工具类
 */
public class RootShell {

    /**
     * 执行（单）命令并返回执行结果
     *
     * @param command      要执行的命令
     * @param isRoot       是否需要root权限
     * @param isNeedResult 是否需要返回执行结果
     */
    public static CommandResult exec(String command, boolean isRoot, boolean isNeedResult) {
        return exec(new String[]{command}, isRoot, isNeedResult);
    }

    /**
     * 执行（多条）命令并返回执行结果
     *
     * @param commands     要执行的命令，是一个命令数组
     * @param isRoot       是否需要root权限
     * @param isNeedResult 是否需要返回执行结果
     */
    public static CommandResult exec(String[] commands, boolean isRoot, boolean isNeedResult) {
        //如果没有命令的话就直接返回错误码
        if (commands == null || commands.length == 0) return new CommandResult(-1, null, null);
        //初始化
        Process process = null;
        BufferedReader inBufferedReader = null;
        BufferedReader errBufferedReader = null;
        DataOutputStream os = null;
        // -1 stays as the result if starting the process or writing commands throws, so callers
        // see such a failure as a nonzero code.
        int result = -1;
        StringBuilder inSb = null, errSb = null;
        try {
            // On API 23 and up, isRoot is ignored and stderr is merged into stdout, so errorOutput
            // comes back empty when a result is requested. Below 23, isRoot picks su or sh.
            if (Build.VERSION.SDK_INT >= 23) {
                //Android 6.0及以上总是通过su执行
                ProcessBuilder processBuilder = new ProcessBuilder();
                processBuilder.command("/system/bin/su");
                processBuilder.redirectErrorStream(true);
                process = processBuilder.start();
            } else {
                //根据是否需要root选择su或sh
                process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            }
            os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                // Null entries are skipped, so an array holding only nulls still sends just the
                // exit line.
                if (command == null) {
                    continue;
                }
                //写入命令进入缓冲区，等待执行
                os.write(command.getBytes());
                os.writeBytes("\n");
                os.flush();
            }
            //退出进程
            os.writeBytes("exit\n");
            os.flush();
            //命令执行结束，获取结果码
            result = process.waitFor();
            if (isNeedResult) {
                inSb = new StringBuilder();
                errSb = new StringBuilder();
                inBufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errBufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String lineStr;
                // Lines are appended without separators, so multi-line output comes back as one
                // joined string.
                while ((lineStr = inBufferedReader.readLine()) != null)
                    inSb.append(lineStr);
                while ((lineStr = errBufferedReader.readLine()) != null)
                    errSb.append(lineStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //资源最后都是要释放的
            try {
                if (os != null)
                    os.close();
                if (inBufferedReader != null)
                    inBufferedReader.close();
                if (errBufferedReader != null)
                    errBufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The process is destroyed after its streams are closed, on both the success and the
            // exception path.
            if (process != null) {
                //销毁process
                process.destroy();
            }
        }
        // The output fields are null when isNeedResult is false or when an exception came before
        // the builders were created.
        return new CommandResult(result, inSb == null ? null : inSb.toString(), errSb == null ? null : errSb.toString());
    }

    /**
     * 执行结果类
     */
    public static class CommandResult {

        /**
         * 执行结果码
         */
        public int exitCode;

        /**
         * 标准输出的内容
         */
        public String output;

        /**
         * 错误输出的内容
         */
        public String errorOutput;

        public CommandResult(int exitCode, String output, String errorOutput) {
            this.exitCode = exitCode;
            this.output = output;
            this.errorOutput = errorOutput;
        }
    }
}
