/*
 * Uploads one local log file through the remote report API and deletes older ones. cleanUp, or a
 * CleanTask started by start4, calls cleanOldFiles. That method sorts the directory's file names
 * and picks the last one, or the one before it when the last matches the name built from the
 * current time. It sends that file's content wrapped in a JSON object, then deletes a count of
 * files from the front of the sorted list.
 */
package app.logfile;

import app.codec.StringDecoder;
import app.security.device.sdk.core.rpc.remote.RemoteReportApi;
import app.support.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志后置处理：上报一份日志文件，删除旧的日志文件。
 */
public final class LogFileCleaner {

	private File logDir = null;  

	private RemoteReportApi store = null;  

	public LogFileCleaner(String logDirectory,RemoteReportApi apiStore) {
		logDir=new File(logDirectory);
		store = apiStore;
	}

	/**
	 * 检查已保存的本地日志文件，上报其中最新的一份，并删除旧的文件；上报失败时保留被上报的文件。
	 * 
	 * @throws JSONException
	 */
	private synchronized void cleanOldFiles() throws JSONException {

		if(logDir == null){
			return;
		}

		//不是目录或目录为空，什么也不做
		if (!(logDir.exists() && logDir.isDirectory() && logDir.list().length != 0)) {
			return;
		}

		//获取日志文件清单
		List<String> fileNames = new ArrayList<String>();
		String[] fileArray = logDir.list();
		for (String fileName : fileArray) {
			fileNames.add(fileName);
		}
		// The last name in lexicographic order is treated as the newest file.
		Collections.sort(fileNames);


		// Counts how many files, starting from the oldest, are deleted at the end; it starts as
		// all of them.
		int uploadCount = fileNames.size();
		String lastestLog = fileNames.get(fileNames.size() - 1);
		Date date= Calendar.getInstance().getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(""));
		// 最新文件名与按当前时间生成的文件名相同时，保留该文件，改为上报前一份
		if (lastestLog.equals(dateFormat.format(date) + StringDecoder.decode(""))) {
			// With files [a, b, c] where c is the current file, the count drops to 2 and b is
			// chosen; a single file that is current ends the pass with nothing sent or deleted.
			uploadCount = uploadCount - 1;
			if (fileNames.size() > 1) {
				lastestLog = fileNames.get((fileNames.size() - 1) - 1);
			} else {
				return;
			}
		}

		//上报选中的日志文件
		String content = FileUtils.readFileContent(logDir.getAbsolutePath(), lastestLog);
		String json = buildJson(content);
		// A failed upload drops the count once more: with [a, b, c] and c current, only a is
		// deleted and b stays for the next run. With no current file, success deletes all three,
		// while failure deletes a and b and keeps c.
		if (!store.collectLog(json)) {
			uploadCount = uploadCount - 1;
		}

		//删除旧的日志文件，上报失败时保留被上报的文件
		for (int i = 0; i < uploadCount; i++) {
			String fileName = fileNames.get(i);
			File logFile = new File(logDir, fileName);
			// The delete result is not checked; a file that cannot be removed simply stays.
			logFile.delete();
		}

	}

	public static void cleanUp(LogFileCleaner cleaner) throws JSONException {
		cleaner.cleanOldFiles();
	}

	private static String buildJson(String content) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(StringDecoder.decode(""), StringDecoder.decode(""));
			jsonObj.put(StringDecoder.decode(""), content);
		} catch (Exception e) {
			// The empty string returned here is still passed on to collectLog.
			return "";
		}
		return jsonObj.toString();
	}

	/**
	 * 在后台线程中执行日志上报和清理
	 */
	public final void start4() {
		// Each call starts a new thread. cleanOldFiles is synchronized on this instance, so
		// overlapping runs on the same cleaner execute one after another.
		new Thread(new CleanTask(this)).start();
	}

}
