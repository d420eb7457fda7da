/*
 * Runs the cleaner's report-and-delete pass on whatever thread executes it, writing any exception
 * to the file log instead of letting it escape.
 */
package app.logfile;

/**
 * 执行日志上报和清理。
 */
public final class CleanTask implements Runnable {

	public final LogFileCleaner cleaner;

	public CleanTask(LogFileCleaner cleaner) {
		this.cleaner =  cleaner;
	}

	@Override
	public final void run() {
		try {
			LogFileCleaner.cleanUp(cleaner);
		} catch (Exception e) {
			FileLogger.logThrowable(e);
		}
	}

}
