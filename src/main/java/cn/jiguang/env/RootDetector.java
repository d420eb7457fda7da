/*
 * Decides whether the device looks rooted by running four checks in turn: the build tags, a list
 * of file paths, running a command through the held Runtime, and a list of package names tested
 * for launchability. isRooted joins them with short-circuit OR, so it returns true at the first
 * check that hits and skips the later ones, including starting a process. Failures inside the file
 * and command checks are logged and treated as no hit rather than propagated.
 */
package cn.jiguang.env;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import cn.jiguang.log3.Logger2;
import cn.jiguang.util2.DeviceInfo;

import guard.strings.decoder.StringDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public final class RootDetector {
    private final Context context;
    private final String[] rootFilePaths;
    private final String[] rootPackages;
    private final Runtime runtime;

    public RootDetector(Context context) {
        // The default constructor supplies twelve file paths, six package names and the
        // process-wide Runtime; the four-argument constructor lets callers pass their own lists
        // and Runtime instead.
        this(
                context,
                new String[]{
                        StringDecoder.decode(""),
                        StringDecoder.decode(""),
                        StringDecoder.decode(""),
                        StringDecoder.decode(""),
                        StringDecoder.decode(""),
                        StringDecoder.decode(""),
                        StringDecoder.decode(""),
                        StringDecoder.decode(""),
                        StringDecoder.decode(""),
                        StringDecoder.decode(""),
                        StringDecoder.decode(""),
                        StringDecoder.decode(""),
                },
                new String[]{
                        StringDecoder.decode(""),
                        StringDecoder.decode(""),
                        StringDecoder.decode(""),
                        StringDecoder.decode(""),
                        StringDecoder.decode(""),
                        StringDecoder.decode(""),
                },
                Runtime.getRuntime()
        );
    }

    public RootDetector(Context context, String[] rootFilePaths, String[] rootPackages, Runtime runtime) {
        this.context = context;
        this.rootFilePaths = rootFilePaths;
        this.rootPackages = rootPackages;
        this.runtime = runtime;
    }

    private boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        // A null Build.TAGS counts as no hit rather than throwing.
        return buildTags != null && buildTags.contains(StringDecoder.decode(""));
    }

    private boolean hasSuspiciousFiles() {
        for (String path : rootFilePaths) {
            try {
                if ((new File(path)).exists()) {
                    return true;
                }
            } catch (RuntimeException e) {
                // A path whose check throws is logged and skipped, so the remaining paths are
                // still tried.
                Logger2.warn(StringDecoder.decode(""), String.format(StringDecoder.decode(""), path));
            }
        }

        return false;
    }

    @TargetApi(19)
    private boolean canExecuteSu() {
        String[] strings = new String[]{
                StringDecoder.decode(""),
                StringDecoder.decode("")
        };
        Process process = null;

        try {
            // The first array element is run as the program and the second as its argument,
            // without a shell.
            process = runtime.exec(strings);
            // Any line of output from the command counts as a hit
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), charset))) {
                return reader.readLine() != null;
            }
        } catch (IOException e) {
            // Failing to start or read the command, for example when the program is absent, counts
            // as no hit.
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            return false;
        } catch (Exception e) {
            // Any other failure, such as a security refusal, is logged the same way and also
            // counts as no hit.
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            return false;
        } finally {
            // Runs on every exit path, including the early return from inside the reader block, so
            // the child process is not left running.
            if (process != null) {
                process.destroy();
            }
        }
    }

    private boolean hasRootApps() {
        for (String packageName : rootPackages) {
            // Returns at the first package that DeviceInfo reports as launchable.
            if (DeviceInfo.isLaunchable(context, packageName)) {
                return true;
            }
        }

        return false;
    }

    public boolean isRooted() {
        return this.hasTestKeys() || this.hasSuspiciousFiles() || this.canExecuteSu() || this.hasRootApps();
    }

    /**
     * 指定字符集编码
     */
    private static final Charset charset = Charset.forName(StringDecoder.decode(""));
}
