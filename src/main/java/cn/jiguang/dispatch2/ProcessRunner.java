/*
 * Runs an external command and can gather its standard output as a list of lines. Runtime.exec is
 * tried first with the command as given and, if that throws, once more with two fixed elements
 * placed in front. When collectOutput is non-zero, the output is read to the end, the readers are
 * closed, and a process still running afterward is destroyed. When it is zero, the method returns
 * at once and leaves the process alone.
 */
package cn.jiguang.dispatch2;

import protection.strings.decoder.StringDecoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.jiguang.log.Logger2;

public class ProcessRunner {
   public static List<String> runCommand(String[] command, int collectOutput) {
      ArrayList lines = null;
      Process process = null;
      BufferedReader bufferedReader = null;
      InputStreamReader streamReader = null;
      // lines stays null when collectOutput is 0, so that mode returns null even when the command
      // starts.
      if (collectOutput != 0) {
         lines = new ArrayList();
      }

      boolean execFailed = false;

      try {
         process = Runtime.getRuntime().exec(command);
      } catch (Throwable execError) {
         // retry with the command behind a fixed two-element prefix
         try {
            // Example: command {a, b} becomes {p0, p1, a, b}, where p0 and p1 are the two fixed
            // entries copied in by the next line.
            String[] prefixedCommand = new String[command.length + 2];
            System.arraycopy(new String[]{StringDecoder.decode(""), StringDecoder.decode("")}, 0, prefixedCommand, 0, 2);
            System.arraycopy(command, 0, prefixedCommand, 2, command.length);
            process = Runtime.getRuntime().exec(prefixedCommand);
         } catch (Throwable retryError) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + Arrays.toString(command) + StringDecoder.decode("") + retryError.getMessage());
            execFailed = true;
         }
      }

      if (execFailed) {
         // After both exec attempts fail, callers get an empty list when collecting and null
         // otherwise; no exception escapes.
         return lines;
      } else {
         try {
            if (collectOutput == 0) {
               return lines;
            }

            streamReader = new InputStreamReader(process.getInputStream());
            bufferedReader = new BufferedReader(streamReader);

            String line;
            // Only standard output is read, and readLine blocks until a line arrives or the stream
            // ends; standard error is never drained.
            while((line = bufferedReader.readLine()) != null) {
               lines.add(line);
            }
         } catch (Throwable readError) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + Arrays.toString(command) + StringDecoder.decode("") + readError.getMessage());
            // A read error returns whatever lines were gathered so far; the finally block still
            // closes the readers first.
            return lines;
         } finally {
            try {
               if (bufferedReader != null) {
                  bufferedReader.close();
               }

               if (streamReader != null) {
                  streamReader.close();
               }
            } catch (IOException closeError) {
               Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + closeError.getMessage());
            }

            // once its output is read, kill the process if it is still running
            if (process != null && collectOutput != 0) {
               try {
                  // exitValue throws IllegalThreadStateException while the process has not ended,
                  // and that exception is the only signal used to decide on destroy.
                  process.exitValue();
               } catch (IllegalThreadStateException stillRunning) {
                  process.destroy();
               }
            }

         }

         return lines;
      }
   }
}
