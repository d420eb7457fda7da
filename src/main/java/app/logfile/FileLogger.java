/*
 * Appends stack traces or single messages to one log file under a configured directory, and
 * configure must set the directory, file name and header first. Both public log methods wrap their
 * input in a list and pass it to writeLines, which builds one entry: the header, then each line
 * behind a fixed prefix, then a newline. Every method is synchronized on the class, so entries
 * from different threads do not interleave.
 */
package app.logfile;

import app.codec.StringDecoder;
import app.support.util.StringUtils2;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 日志记录器。
 * 
 */
public final class FileLogger {

	/**
	 * 文件名
	 */
	private static String fileName = "";
	/**
	 * 文件头
	 */
	private static String header = "";
	/**
	 * 日志文件目录
	 */
	private static String logDirectory = "";

	/**
	 * 配置文件操作相关属性
	 * @param logDirectory  日志文件目录
	 * @param fileName      文件名
	 * @param header        文件头
	 */
	public synchronized static void configure(String logDirectory, String fileName,
			String header) {
		FileLogger.logDirectory = logDirectory;
		FileLogger.fileName = fileName;
		FileLogger.header =  header;
	}

	/**
	 * 写文件(同步)，写入后超过 50KB 时覆盖原文件。
	 * @param messageLines  交互内容
	 */
	private synchronized static void writeLines(List<String> messageLines) {

		// Until configure supplies a non-blank file name and header, every log call is dropped
		// without a trace.
		if (StringUtils2.isBlank(fileName) || StringUtils2.isBlank(header)) {
			return;
		}

		StringBuffer logBuffer = new StringBuffer();
		logBuffer.append(header);
		for (String logLine : messageLines) {
			logBuffer.append(StringDecoder.decode("S0U=") + logLine);
		}
		logBuffer.append("\n");

		try {
			// Any exception in this block, including a failed mkdirs or createNewFile surfacing as
			// a write error, is caught and ignored, so logging never throws to the caller.
			File file = new File(logDirectory);
			if (!file.exists()) {
				file.mkdirs();
			}

			File messageFile = new File(logDirectory, fileName);
			if (!messageFile.exists()) {
				messageFile.createNewFile();
			}
			long currentLength = messageFile.length();
			long singleMessageLength = logBuffer.length();
			FileWriter writer;
			// 51200 is 50 KB, compared against the entry's char count rather than its encoded
			// bytes; e.g. a 51000-byte file plus a 300-char entry exceeds it, so the file is
			// truncated and then holds only this entry.
			if (currentLength + singleMessageLength <= 51200) {
				writer = new FileWriter(messageFile, true);
			} else {
				// 仅保留最新数据
				writer = new FileWriter(messageFile);
			}
			writer.write(logBuffer.toString());
			writer.flush();
			writer.close();

		} catch (Exception e) {
		}

	}

	/**
	 * 记录 Throwable 对象，按照字符串写入文件。
	 * @param e 异常对象
	 */
	public synchronized static void logThrowable(Throwable e) {

		List<String> lines = new ArrayList<String>();

		String logLine;
		if (e != null) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			logLine = stringWriter.toString();
		} else {
			// A null throwable still produces an entry holding only the header and the prefix.
			logLine = "";
		}

		lines.add(logLine);
		writeLines(lines);

	}

	/**
	 * 写一行自定义日志
	 * @param message 文件内容
	 */
	public synchronized static void logMessage(String message) {
		List<String> lines = new ArrayList<String>();
		lines.add(message);
		writeLines(lines);
	}

}
