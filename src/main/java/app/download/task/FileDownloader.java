/*
 * Downloads a URL to a file on a small thread pool, with one shared instance holding the active
 * tasks keyed by id. startDownload checks the URL and target folder. It then either attaches the
 * listener to an unfinished task for the same URL, or creates a DownloadTask and submits it. Each
 * task writes the body into a cache file named after the URL, resuming from that file's length
 * when the server allows, and renames it to the target path once the body is complete. The tasks
 * map is shared by callers and worker threads and is only touched while locked on itself.
 */
package app.download.task;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import anet.channel.util.ALog;
import anet.channel.util.HttpHelper;
import anet.channel.util.StringUtils;

import net.rentarex.NamedValue;
import net.rentarex.channel.SecondaryChannel;
import net.rentarex.init.NetworkInit;
import app.ipc.RequestImpl;
import app.net.quality.parcel.IRequestHandle;
import app.net.quality.parcel.ResponseStream;
import app.remote.service.stream.ChannelRequester;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static app.strings.codec.StringDecoder.decode;

public class FileDownloader {
	public static final String TAG = decode("");
	/**
	 * Malformed target url
	 */
	public static final int ERROR_BAD_URL = -100;
	/**
	 * Unable to create the directory of the target path
	 */
	public static final int ERROR_MKDIR = -101;
	/**
	 * Unexpected response code
	 */
	public static final int ERROR_BAD_RESPONSE = -102;
	/**
	 * No response body
	 */
	public static final int ERROR_NO_STREAM = -103;

    // unknown error
	public static final int ERROR_IO = -104;
	// Canceled by the caller
	/**
	 * The task is canceled
	 */
	public static final int ERROR_CANCELED = -105;

    /**
     * Cannot rename temp file
     */
	public static final int ERROR_RENAME = -106;


	/**
	 * Active tasks by taskId. startDownload, cancelTask and the end of DownloadTask.run all lock
	 * on this map before using it.
	 */
	public SparseArray<DownloadTask> tasks = new SparseArray<DownloadTask>(6);
	/**
	 * Task id counter.
	 */
	public AtomicInteger idCounter = new AtomicInteger(0);

	/**
	 * Two worker threads with an unbounded queue, so at most two downloads run at once and the
	 * rest wait; the constructor lets even these threads exit after 30 idle seconds.
	 */
	public ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());

	/**
	 * When this is null, startDownload refuses every request and returns -1.
	 */
	public Context context = null;

	/**
	 * The instance is built when this holder class is first loaded, which happens on the first
	 * getInstance call.
	 */
	public static class InstanceHolder {
		public static FileDownloader INSTANCE = new FileDownloader();

		private InstanceHolder() {
		}
	}

	public static FileDownloader getInstance(){
		return InstanceHolder.INSTANCE;
	}

	/**
	 * The context must be set before createDownloadDir, which does nothing without it.
	 */
	private FileDownloader() {
		this.context = NetworkInit.getAppContext();
		executor.allowCoreThreadTimeOut(true);
		createDownloadDir();
	}

	/**
	 * create download dir
     */
	private void createDownloadDir(){
		if(context != null) {
			// mkdir creates only this last folder level, and its result is ignored.
			File downloadFile = new File(context.getExternalFilesDir(null), decode(""));
			if(!downloadFile.exists()) {
				downloadFile.mkdir();
			}
		}
	}


	/**
	 * Default target when no folder is given: the external files dir, three decoded pieces, then
	 * the file name. Callers must have checked that context is non-null.
	 */
	private String buildPath(String filename){
		StringBuilder sb = new StringBuilder(32);
		sb.append(context.getExternalFilesDir(null)).append(decode("")).append(decode("")).append(decode("")).append(filename);
		return  sb.toString();
	}

	/**
	 * The same URL always maps to the same file name, which is what lets a later run resume a
	 * partial download. If md5ToHex returns null, the raw URL is used as the name.
	 */
	private File getCacheFile(String url, boolean isExterCache){
		String md5 = StringUtils.md5ToHex(url);
		File file;
		if(isExterCache){
			file = new File(context.getExternalCacheDir(),  md5 == null ? url : md5);
		}else{
			file = new File(context.getCacheDir(), md5 == null ? url : md5);
		}
		return file;
	}


	/**
	 * Download callback
	 */
	public interface DownloadListener {
		/**
		 * Called when a error occurs.
		 *
		 * @param errCode -100 ~ -106
		 */
		void onFailed(int taskId, int errCode, String msg);

		/**
		 * Called when the download has succeeded.
		 */
		void onSuccess(int taskId, String filePath);

		/**
		 * Called when one block of response body have been read.
		 * If the total length is unknown, totallen will be 0
		 */
		void onProgress(int taskId, long finishLen, long totallen);
	}

	/**
	 * core start download
	 * @param path Target folder
	 * @param filename Target file name
	 * @return the id of this task
	 */
	public int startDownload(String strUrl, String path, String filename, DownloadListener listener) {
		if (ALog.isPrintLog(2)) {
			ALog.i(TAG, decode(""), null, decode(""), path, decode(""), filename, decode(""), strUrl);
		}

		if (context == null) {
			ALog.e(TAG, decode(""), null);
			return -1;
		}

		// A bad URL is reported synchronously on the caller's thread, with task id -1.
		URL url = null;
		try {
			url = new URL(strUrl);
		} catch (MalformedURLException e) {
			ALog.e(TAG, decode(""), null, e);
			if(listener != null){
				listener.onFailed(-1, ERROR_BAD_URL, decode(""));
			}
			return -1;
		}
		// Only an explicit path is checked. ensureDirectory creates just one level, so a missing
		// parent folder ends in ERROR_MKDIR.
		if (!TextUtils.isEmpty(path)) {
			if(!ensureDirectory(path)){
				ALog.e(TAG, decode(""), null);
				if(listener != null){
					listener.onFailed(-1, ERROR_MKDIR, decode(""));
				}
				return -1;
			}
		}

		synchronized (tasks) {
			int i = 0;
			int len = tasks.size();
			for (; i < len; i++) {
				DownloadTask task = tasks.valueAt(i);

				// A repeat request for the same URL joins the existing task and gets its id back;
				// the new path and filename are then ignored.
				if (url.equals(task.url)) {
					// false means the old task has already reported its result but has not yet
					// removed itself, so a fresh task with a new id takes its place.
					if (!task.addListener(listener)) {
						task = new DownloadTask(url, path, filename, listener);
						tasks.put(task.taskId, task);
						executor.submit(task);
					}
					return task.taskId;
				}
			}

			DownloadTask task = new DownloadTask(url, path, filename, listener);
			tasks.put(task.taskId, task);
			executor.submit(task);
			return task.taskId;
		}
	}

	/**
	 * Returns false when context is null or when creating the folder throws.
	 */
	private boolean ensureDirectory(String path){
		if(context != null){
			try {
				File file = new File(path);
				if(!file.exists()) {
					return file.mkdir();
				}
				return true;
			}catch(Exception e){
				ALog.e(TAG, decode(""), null, decode(""),path);
			}
		}
		return false;
	}
	
	/**
	 * Start a download task and return the task's id
	 *
	 * @param strUrl
	 *            a valid URL.
	 * @param filename
	 *            the file name. Can be null.
	 * @param listener
	 *            Get the result asynchronously if not null
	 * @return task id
	 */
	public int download(String strUrl, String filename, DownloadListener listener) {
		return startDownload(strUrl, null, filename, listener);
	}

	/**
	 * cancel task.
	 * @param taskId the task id.
	 */
	public void cancelTask(int taskId) {
		synchronized (tasks) {
			// The task is removed before it is canceled, so a later startDownload for the same URL
			// starts a new task rather than joining this one.
			DownloadTask task = tasks.get(taskId);
			if (task != null) {
				if (ALog.isPrintLog(2)) {
					ALog.i(TAG, decode("")+taskId+ decode("")+task.url.toString(), null);
				}
				tasks.remove(taskId);
				task.cancel();
			}
		}
	}

	/**
	 * task class
	 */
	public class DownloadTask implements Runnable {
		public final int taskId;
		public final URL url;

		private final String filePath;

		/**
		 * Volatile so that cancel, running on another thread, sees the call that run has just
		 * created.
		 */
		private volatile IRequestHandle currentCall = null;

		/**
		 * Chooses the external or internal cache dir for the partial file. It is cleared when path
		 * starts with either of two decoded prefixes.
		 */
		private boolean external = true;
		
		/** Set when the task is canceled. Tells to exit this task. */
		private final AtomicBoolean canceled = new AtomicBoolean(false);
		/**
		 * Set by the first terminal notification; later success, failure or progress calls are
		 * dropped.
		 */
		private final AtomicBoolean finished = new AtomicBoolean(false);

		private final CopyOnWriteArrayList<DownloadListener> listeners;

		/**
		 * When the path ends with the decoded suffix the name is appended directly; otherwise a
		 * '/' is inserted.
		 */
		public DownloadTask(URL url, String path, String filename, DownloadListener listener) {
			this.taskId = idCounter.getAndIncrement();
			this.url = url;
			// filePath = downloadDir + "/" + filename
			if (TextUtils.isEmpty(filename)) {
				filename = deriveFileName(url);
			}
			if (TextUtils.isEmpty(path)) {
				filePath = buildPath(filename);
			} else {
				if (path.endsWith(decode(""))) {
					filePath = path + filename;
				} else {
					filePath = path + '/' + filename;
				}
				if(path.startsWith(decode("")) || path.startsWith(decode(""))) {
					external = false;
    			}
			}
			listeners = new CopyOnWriteArrayList<DownloadListener>();
			if (listener != null) {
				listeners.add(listener);
			}
		}

		/**
		 * For example, path "/a/b.zip" gives "b.zip". A path ending in '/' leaves an empty name,
		 * so the MD5 hex of the full URL is used, or url.getFile() if that is null.
		 */
		private String deriveFileName(URL url) {
			String filename = null;
			String path = url.getPath();
			int index = path.lastIndexOf('/');
			if (index != -1) {
				filename = path.substring(index + 1, path.length());
			}
			if (TextUtils.isEmpty(filename)) {
				filename = StringUtils.md5ToHex(url.toString());
				if (filename == null) {
					filename = url.getFile();
				}
			}
			return filename;
		}

		private void notifyError(int errCode, String msg) {
			// The compareAndSet ensures that only one of the cancel thread and the worker delivers
			// a terminal callback.
			if (finished.compareAndSet(false, true)) {
				for (DownloadListener listener : listeners) {
					listener.onFailed(taskId, errCode, msg);
				}
			}
		}
		
		private void notifyProgress(long readed, long total) {
			if(!finished.get()){
				for (DownloadListener listener : listeners) {
					listener.onProgress(taskId, readed, total);
				}
			}			
		}

		private void notifySuccess(String filePath) {
			if (finished.compareAndSet(false, true)) {
				for (DownloadListener listener : listeners) {
					listener.onSuccess(taskId, filePath);
				}
			}
		}

		/**
		 * For 200, one header is parsed whole. For 206, the part after the last '/' of another
		 * header is used, so a value ending in "/5000" gives 5000. If that yields 0, a third
		 * header plus resumeOffset is used: 3000 + 1000 gives 4000. Any parse failure returns 0,
		 * which listeners treat as an unknown total.
		 */
		private long getTotalLength(int respCode, Map<String, List<String>> respHeaders, long resumeOffset) {
			try {
				long totalLen = 0;
				if (respCode == 200) {
					totalLen = Long.parseLong(HttpHelper.getSingleHeaderFieldByKey(respHeaders, decode("")));
				}
				else if (respCode == 206 ) {
					String contentRange = HttpHelper.getSingleHeaderFieldByKey(respHeaders, decode(""));
					if(contentRange != null) {
						int separator = contentRange.lastIndexOf('/');
						if (separator != -1) {
							totalLen = Long.parseLong(contentRange.substring(separator + 1));
						}
					}

					if (totalLen == 0) {
						totalLen = Long.parseLong(HttpHelper.getSingleHeaderFieldByKey(respHeaders, decode(""))) + resumeOffset;
					}
				}
				return totalLen;
			} catch (Exception e) {
				;
			}
			return 0;
		}

		/**
		 * The flag is set first so that run's checks see it. The failure is reported right away,
		 * and the in-flight call is aborted; a RemoteException is ignored. A task that has not yet
		 * started returns at its first check.
		 */
		public void cancel() {
			canceled.set(true);
			notifyError(ERROR_CANCELED, decode(""));
			if (currentCall != null) {
				try {
					currentCall.cancel();
				} catch (RemoteException e) {
				}
			}
		}

		/**
		 * Returns false once finished, telling startDownload to create a new task instead.
		 */
		public boolean addListener(DownloadListener listener) {
			if (finished.get()) {
				return false;
			}
			if (listener != null) {
				listeners.add(listener);
			}
			return true;
		}

		/**
		 * Removes only the first header whose name matches, ignoring case. It drops the resume
		 * header before retrying.
		 */
		private void removeHeader(List<NamedValue> headers){
			if(headers != null){
				for(ListIterator<NamedValue> iter = headers.listIterator(); iter.hasNext();){
					NamedValue nv = iter.next();
					if(decode("").equalsIgnoreCase(nv.getName())){
						iter.remove();
						break;
					}
				}
			}
		}

		
		@Override
		public void run() {
			// No callback here: cancel has already reported ERROR_CANCELED, and cancelTask removed
			// the map entry.
			if(canceled.get()){
				return;
			}
			boolean resume = false;
			RandomAccessFile ranFile = null;
			BufferedOutputStream bos = null;
			long alreadyStoreLen = 0;
			ResponseStream stream = null;
			int respCode = -1;
			try{
				File cacheFile = getCacheFile(url.toString(), external);
				resume = cacheFile.exists();
				RequestImpl request = new RequestImpl(url);
				request.setMaxRetries(0);
				request.setFollowRedirects(true);
				if(resume) {
					// Asks the server to continue from the cached length, for example byte 1000 of
					// a 1000-byte partial file.
					request.addHeader(decode(""), decode("")+cacheFile.length()+ decode(""));
				}
				ChannelRequester channel = new SecondaryChannel(context);
				currentCall = channel.createCall(request, null);
				respCode = currentCall.getCode();
				// support resume download ?
				if(respCode <= 0 || (respCode != 200 && respCode != 206 && respCode != 416) ){
					notifyError(ERROR_BAD_RESPONSE,decode("")+respCode);
					return ;
				}

				if(resume){
					// 416 means the server rejected the range, so the request is sent again
					// without it, and only a full 200 is accepted.
					if(respCode == 416){
					    resume = false;
						removeHeader(request.getHeaders());
						if(canceled.get()){
							return ;
						}
						currentCall = channel.createCall(request, null);
						respCode = currentCall.getCode();
						if(respCode != 200){
							notifyError(ERROR_BAD_RESPONSE,decode("")+respCode);
							return ;
						}
					}
					// A 200 carries the whole body, so the cache file is rewritten from the start
					// instead of appended to.
					if(respCode == 200){
						resume = false;
					}
				}
				if(canceled.get()){
					return ;
				}
				if(resume) {
					// Appends after the existing bytes, and progress counts from that offset.
					ranFile = new RandomAccessFile(cacheFile, decode(""));
					alreadyStoreLen = ranFile.length();
					ranFile.seek(alreadyStoreLen);
					bos = new BufferedOutputStream(Channels.newOutputStream(ranFile.getChannel()));
				} else {
					bos = new BufferedOutputStream(new FileOutputStream(cacheFile));
				}

				long totalLen = getTotalLength(respCode, currentCall.getHeaders(), alreadyStoreLen);
				stream = currentCall.getListener();
				if(stream == null){
					notifyError(ERROR_NO_STREAM, decode(""));
					return;
				}
				byte[] buffer = new byte[2048];
				int read = 0;
				int bufferReaded = 0;
				// Cancellation is checked after each read, before the bytes are written.
				while( (read = stream.read(buffer)) != -1){
					if(canceled.get()){
						currentCall.cancel();
						return;
					}
					bufferReaded += read;
					bos.write(buffer, 0, read);
					// With 1000 bytes cached and 2048 just read, progress reports 3048.
					notifyProgress(alreadyStoreLen+bufferReaded, totalLen);
				}
				bos.flush();
				if(canceled.get()){
					return;
				}
				File newFile = new File(filePath);
				// The file is moved only by renaming; when that fails, the cache file remains and
				// the task reports ERROR_RENAME.
				boolean isSuc = cacheFile.renameTo(newFile);
				if(isSuc){
					notifySuccess(filePath);
				}else {
					notifyError(ERROR_RENAME, decode("")+filePath+decode(""));
				}
			}catch (Exception e){
				ALog.e(decode(""), decode(""), null, e);
				notifyError(ERROR_IO, e.toString());
			} finally {
				if(bos != null){
					try {
						bos.close();
					} catch (Exception e) {}
				}
				if(ranFile != null){
					try {
						ranFile.close();
					} catch (Exception e) {}
				}
				if(stream != null){
					try {
					    stream.close();
					} catch (Exception e) {}
				}
				// The task removes itself however run ends, so a later request for the same URL
				// starts a new task.
				synchronized(tasks){
					tasks.remove(taskId);
				}
			}
		}

	}

}
