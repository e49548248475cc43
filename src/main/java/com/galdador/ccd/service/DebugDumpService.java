/*
 * Copies this app's private data directory to a destination path named in the start intent, on a
 * background thread, and reports progress by broadcast. onStartCommand builds a status intent and
 * an optional name filter, then starts fileDumpThread unless one is still running. The thread
 * first walks the tree with traceFoldersRecursive to count files, then copies with copyRecursive,
 * deriving a percentage from the two counts. Every broadcast reuses the same status intent. When
 * run() ends it posts MSG_STOP_SERVICE to mHandler, which stops the service; onDestroy only asks
 * the thread to terminate.
 */
package com.galdador.ccd.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DebugDumpService extends Service {

	private final String TAG = "DebugDumpService";
	/**
	 * Start-intent extras: dump_exam_pattern is a string array of name fragments, dump_exam_target
	 * a boolean that makes the fragments pick folders instead of files, and dump_path the
	 * destination.
	 */
	private final String INTENT_DUMP_EXAM_PATTERN = "dump_exam_pattern";
	private final String INTENT_DUMP_EXAM_FOLDER = "dump_exam_target";
	private final String INTENT_DUMP_PATH = "dump_path";
	private final String INTENT_DUMP_PROGRESS = "dump_progress";
	private final String INTENT_DUMP_FILE_COUNT = "dump_file_count";
	private final String INTENT_DUMP_PACKAGE = "dump_package";
	private final String INTENT_DUMP_CURRENT_FOLDER = "dump_current_folder";
	private final String INTENT_DUMP_CURRENT_DEPTH = "dump_current_depth";
	private final String INTENT_DUMP_STATUS = "dump_status";
	private final String ACTION_FILTER_DUMPSTATUS = "com.galdador.debug.dumpstatus";
	private fileDumpThread mDumpThread;
	public static final int MSG_STOP_SERVICE = 400;
	public static final int STOP_SERVICE_DELAY = 50;
	
	/**
	 * Matches a fragment anywhere in the name, not only as a suffix: with fragment ".db", both
	 * "a.db" and "a.db-journal" are accepted.
	 */
	private class filenameFilter {
		private String mExtensions[] = null;
		
		public filenameFilter(String extensions[]) {
			mExtensions = extensions;
		}
		
		public boolean accept(File file){
			// A null array accepts everything; an empty array accepts nothing, because the loop
			// finds no match.
			if (mExtensions != null){
				String filename = file.getName();
				for(int i=0; i<mExtensions.length; i++) {
					if ( filename.contains(mExtensions[i]) ) {
						Log.d(TAG, "  matched " + filename);
						return true;
					}
				}
				return false;
			}
			return true;
		}
		
		/**
		 * Appends a comma after each fragment, so {".db", ".xml"} gives ".db,.xml,"; returns an
		 * empty string when there is no array.
		 */
		public String getFilterExpression(){
			if (mExtensions != null){
				StringBuilder exp = new StringBuilder();
				for(int i=0; i<mExtensions.length; i++){
					exp.append(mExtensions[i] + ",");
				}
				return  exp.toString();
			}
			return "";
		}
	}
	
	private class fileDumpThread extends Thread{
		private String mSource;
		private String mDestination;
		private Intent mStatusIntent;
		/**
		 * Set from the service's main thread through terminate() and read by the worker between
		 * directory entries, hence volatile.
		 */
		private volatile boolean mTerminated;
		private volatile boolean mRunning;
		/**
		 * The total from the counting pass and the running count of copied files; together they
		 * give the progress percentage.
		 */
		private int mFileAmount = 0;
		private int mFileCopied = 0;
		private filenameFilter mExtFilters = null;
		/**
		 * When true, the fragments choose which subfolders to enter and every file in an entered
		 * folder is copied. When false, every folder is entered and the fragments choose the
		 * files.
		 */
		private boolean mExamFolders = false;
		
		public fileDumpThread(String src, String dest, Intent statusIntent) {
			super();
			Log.d(TAG, "New fileDumpThread");
			mSource = src;
			mDestination = dest;
			mStatusIntent = statusIntent;
			// Running from creation, so a start command that comes before run() begins sees it.
			mRunning = true;
			mTerminated = false;
		}
		
		public boolean isRunning() {
			return mRunning;
		}

		public void terminate() {
			this.mTerminated = true;
		}
		
		public void setFilter(filenameFilter exts, boolean focus) {
			mExtFilters = exts;
			// Folder mode requires a filter, so accept() is never called on a null filter in that
			// branch.
			mExamFolders = focus && (exts!=null);
		}

		@Override
		public void run() {
			try {
				mRunning = true;
				Log.d(TAG, "<<<< file dump starts");
				mStatusIntent.putExtra(INTENT_DUMP_PROGRESS, 0);
				mStatusIntent.putExtra(INTENT_DUMP_STATUS, "Starts");
				sendBroadcast(mStatusIntent);
				// The status is removed after each one-off broadcast so that the progress
				// broadcasts from copyRecursive don't repeat it.
				mStatusIntent.removeExtra(INTENT_DUMP_STATUS);
				if (mExtFilters != null) {
					mStatusIntent.putExtra(INTENT_DUMP_STATUS, "Using Extension filters: " + mExtFilters.getFilterExpression());
					sendBroadcast(mStatusIntent);
					mStatusIntent.removeExtra(INTENT_DUMP_STATUS);
				}
				int total = 0;
				mFileCopied = 0;
				// Counting comes first so that each progress broadcast has a denominator; a result
				// of -1 (source not a folder) or 0 skips copying.
				mFileAmount = traceFoldersRecursive(mSource);
				if (mFileAmount > 0) {
					total = copyRecursive(mSource, mDestination, 0);
					mStatusIntent.putExtra(INTENT_DUMP_STATUS, "Finish");
				} else {
					mStatusIntent.putExtra(INTENT_DUMP_STATUS, "Empty Source Folder, No file copied");
				}
				// The final broadcast also still carries the depth, folder name and file count put
				// in by the last copyRecursive call.
				mStatusIntent.putExtra(INTENT_DUMP_PROGRESS, 100);
				sendBroadcast(mStatusIntent);
				Log.d(TAG, ">>>> file dump end, total copied:" + total);
				mRunning = false;
			} finally {
				// Posted in finally, so the service stops after success, after termination, or
				// after an exception.
				mHandler.sendEmptyMessageDelayed(MSG_STOP_SERVICE, STOP_SERVICE_DELAY);
			}
		}
		
		/**
		 * Counts the files the copy pass would attempt, using the same folder or file rules as
		 * copyRecursive. Returns -1 when the path is not an existing folder; children are entered
		 * only when they are folders.
		 */
		public int traceFoldersRecursive(String source) {
			Log.d(TAG, String.format("traceFoldersRecursive src:%s", source));
			int fileCount = 0;
			File src = new File(source);
			if (src.exists() && src.isDirectory()) {
				for (File srcChild : src.listFiles()) {
					// Checked before each entry; a terminated walk returns the partial count.
					if (this.mTerminated) {
						Log.w(TAG, " terminated ");
						return fileCount;
					}
					if (mExamFolders) {
						if (srcChild.isDirectory()) {
							if (mExtFilters.accept(srcChild)) {
								fileCount += traceFoldersRecursive(srcChild.getAbsolutePath());
							}
						} else {
							// In folder mode every plain file is counted, including those directly
							// in the source root, which matches the copy pass.
							fileCount++;
						}
					} else {
						if (srcChild.isDirectory()) {
							fileCount += traceFoldersRecursive(srcChild.getAbsolutePath());
						} else if (mExtFilters == null || mExtFilters.accept(srcChild)) {
							fileCount++;
						}
					}
				}
				Log.d(TAG, fileCount + " files found");
			} else {
				fileCount = -1;
				Log.w(TAG, "source isn't a folder");
			}
			return fileCount;
		}
		
		/**
		 * Copies one folder level and recurses into subfolders with depth+1. Returns the number of
		 * files copied here and below; failed copies are not counted.
		 */
		public int copyRecursive(String source, String dest, int depth){
			Log.d(TAG, String.format("copyRecursive src:%s dest:%s", source, dest));
			int fileCount = 0;
			int fileCountInSubFolder = 0;
			File src = new File(source);
			if (src.exists() && src.isDirectory()){
				File newDest = new File(dest);
				if (!newDest.exists()) {
					newDest.mkdirs();
				}
				for (File srcChild : src.listFiles()) {
					String childDest = dest + "/" + srcChild.getName();
					File newChildDest = new File(childDest);
					if (this.mTerminated) {
						Log.w(TAG, " terminated ");
						// Returns before the progress broadcast and without adding the subfolder
						// counts gathered so far.
						return fileCount;
					}
					if (mExamFolders) {
						if (srcChild.isDirectory()) {
							if (mExtFilters.accept(srcChild)) {
								newChildDest.mkdir();
								fileCountInSubFolder += copyRecursive(srcChild.getAbsolutePath(), newChildDest.getAbsolutePath(), depth+1);
							}
						} else if (copyFile(srcChild, newChildDest)) {
							fileCount++;
						}
					} else {
						if (srcChild.isDirectory()) { // Folder
							newChildDest.mkdir();
							fileCountInSubFolder += copyRecursive(srcChild.getAbsolutePath(), newChildDest.getAbsolutePath(), depth+1);
						} else if ((mExtFilters == null || mExtFilters.accept(srcChild)) && copyFile(srcChild, newChildDest)) {
							fileCount++;
						}
					}
				}

				// Progress counts only files copied directly in this folder; subfolders report their own
				this.mFileCopied += fileCount;
				int progress;
				mStatusIntent.putExtra(INTENT_DUMP_CURRENT_DEPTH, depth);
				mStatusIntent.putExtra(INTENT_DUMP_CURRENT_FOLDER, src.getName());
				mStatusIntent.putExtra(INTENT_DUMP_FILE_COUNT, fileCount);
				if (this.mFileAmount > 0) {
					// For example, 3 copied of 12 counted gives 3/12*100 = 25. Parents report
					// after their children, so the value rises as the walk unwinds.
					progress = (int) ((((float)this.mFileCopied / (float)this.mFileAmount))*100);
				} else {
					progress = 0;
				}
				mStatusIntent.putExtra(INTENT_DUMP_PROGRESS, progress);
				sendBroadcast(mStatusIntent);
				Log.d(TAG, this.mFileCopied + " files copied in " + this.mFileAmount + ", progress " + progress);
				// Subfolder totals are added only after the broadcast, so the broadcast count
				// covers this folder alone.
				fileCount += fileCountInSubFolder;
			} else {
				fileCount = -1;
				Log.w(TAG, "source isn't a folder");
			}
			return fileCount;
		}
		
		/**
		 * Copies in 1024-byte chunks. Returns true only when every byte was written and both
		 * streams closed; any exception is logged and gives false.
		 */
		public boolean copyFile(File fSrc, File fDest) {
			boolean result = false;
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(fSrc);
				out = new FileOutputStream(fDest);
				
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
				result = true;
			} catch (Exception e) {
				Log.w(TAG, "copy of " + fSrc + " failed: " + e);
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {
				}
				try {
					if (out != null) out.close();
				} catch (IOException e) {
				}
			}
			return result;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The handler is bound to the thread that constructs the service, so stopSelf runs there
	 * rather than on the dump thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STOP_SERVICE:
				stopSelf();
				break;
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand()");

		// Without a destination nothing is started and the service stops at once.
		if (intent == null || !intent.hasExtra(INTENT_DUMP_PATH)) {
			stopSelf();
			return Service.START_NOT_STICKY;
		}

		String destination = intent.getExtras().getString(
				INTENT_DUMP_PATH);
		String[] ext_fitler = intent.getExtras().getStringArray(INTENT_DUMP_EXAM_PATTERN);
		boolean flag_exam = intent.getExtras().getBoolean(INTENT_DUMP_EXAM_FOLDER);

		Intent statusIntent = new Intent();
		statusIntent.setAction(ACTION_FILTER_DUMPSTATUS);
		statusIntent.putExtra(INTENT_DUMP_PACKAGE, getPackageName());
		
		// A finished thread, or none at all, lets a new dump start; otherwise the caller gets an
		// "Already Running" broadcast.
		if (mDumpThread == null || !mDumpThread.isRunning()) { //permit to run only one thread
			Log.i(TAG, "start debug dump to " + destination);
			filenameFilter filters = null;
			if (ext_fitler != null) {
				filters = new filenameFilter(ext_fitler);
			}
			// The source is the parent of the app's files directory.
			mDumpThread = new fileDumpThread(getApplication().getFilesDir().getParentFile().getAbsolutePath(), destination, statusIntent);
			mDumpThread.setFilter(filters, flag_exam);
			mDumpThread.start();
		} else {
			Log.w(TAG, "A dump thread is already running, skip");
			statusIntent.putExtra(INTENT_DUMP_STATUS, "Already Running");
			sendBroadcast(statusIntent);
		}

		return Service.START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate()");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		if (mDumpThread != null){
			// This only sets the flag; the thread stops at its next directory entry and still
			// posts the stop message.
			mDumpThread.terminate();
		}
	}

}
