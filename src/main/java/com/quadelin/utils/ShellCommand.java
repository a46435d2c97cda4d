/*
 * Deletes a file or directory tree by running the external "rm -r" command and reports success
 * from its exit code. The output is read to its end before waiting, then the process is destroyed
 * in every case.
 */
package com.quadelin.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShellCommand {

    public static boolean deleteFileUsingShell(String path){
        Process process = null;
        boolean isSuccess = false;
        try {
            LogUtil.d("deleteFileUsingShell:" + path);
            // Passing an argument array runs rm directly with no shell, so spaces or quotes in the
            // path stay part of a single argument.
            String[] cmd = {"rm", "-r", path};
            // Merging stderr into stdout means one read loop drains both streams.
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // drain the output so the process can finish
            while (in.readLine() != null) {
            }
            // Only exit code 0 counts as success; a non-zero code, an IOException or an interrupt
            // all return false.
            if (process.waitFor()==0){
                isSuccess = true;
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return isSuccess;
    }
}
