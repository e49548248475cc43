package com.galdador.ccd.util;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

/**
 * A FileObserver watches one directory and not its subdirectories. This class keeps one
 * SingleFileObserver per directory in the tree and funnels their events into onEvent with full
 * paths. Writes and moves of Office document files are then sent to an upload service.
 */
public class CloudDocsFileObserver extends FileObserver {
	
	public static final String ACTION_DOCS_FILE_CHANGED						= "com.galdador.ccd.action.ACTION_DOCS_FILE_CHANGED";
	public static final String EXTRA_DOCS_FILE_CHANGED_PATH					= "com.galdador.ccd.action.EXTRA_DOCS_FILE_CHANGED_PATH";
	public static final String EXTRA_DOCS_FILE_CHANGED_TYPE					= "com.galdador.ccd.action.EXTRA_DOCS_FILE_CHANGED_TYPE";
	public static final String DOCS_FILE_MONITOR_CHANGED_TYPE_CLOSE_WRITE	= "CLOSE_WRITE";
	public static final String DOCS_FILE_MONITOR_CHANGED_TYPE_MOVED_TO	= "MOVED_TO";
	
	private static final String 	TAG = "CloudDocsFileObserver";
	static int mMask = FileObserver.CREATE | FileObserver.DELETE_SELF | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO;
	
	private String mAbsolutePath = null;
	private Context mParentContext = null;
	
	ArrayList<SingleFileObserver> mObservers = null;
	
	class SingleFileObserver extends FileObserver {

		public String mPath;

		public SingleFileObserver(String path) {
			this(path, CloudDocsFileObserver.mMask);
			mPath = path;
		}

		public SingleFileObserver(String path, int mask) {
			super(path, mask);
			mPath = path;
		}

		@Override
		public void onEvent(int event, String path) {
			// Child events carry a name relative to the watched directory, so mPath is prefixed.
			// DELETE_SELF refers to the watched directory itself, so mPath alone is passed on,
			// which lets onEvent match it against mObservers.
			String newPath = mPath + "/" + path;
			if (event == FileObserver.DELETE_SELF)
				CloudDocsFileObserver.this.onEvent(event, mPath);
			else
				CloudDocsFileObserver.this.onEvent(event, newPath);
		}
	}

	@Override
	public synchronized void startWatching() {
        File rootFile = new File(mAbsolutePath);
        // If the root is missing, nothing is watched and mObservers stays null.
        if (!rootFile.exists()) {
        	Log.w(TAG, mAbsolutePath + " not exists");
            return;
        }
		// The observers are built only once. Calling this again while already watching does
		// nothing.
		if(null == mObservers) {
			mObservers = new ArrayList<SingleFileObserver>();
	        // Depth-first walk using a stack, so every directory in the tree gets an observer. All
	        // observers are started only after the whole list is built.
	        Stack<String> stack = new Stack<String>();
	        stack.push(mAbsolutePath);
	
	        while (!stack.isEmpty()) {
	            String parent = stack.pop();
	            mObservers.add(new SingleFileObserver(parent, mMask));
	            Log.i(TAG, "Start monitor path: " + parent);
	
	            File path = new File(parent);
	            File[] files = path.listFiles();
	            // listFiles returns null for a path it cannot list. Such a directory is still
	            // watched but not descended into.
	            if(null == files) {  
	                continue;   
	            }  
	
	            for (File file : files) {  
	                if (file.isDirectory() && !file.getName().equals(".") && !file.getName().equals("..") ) {  
	                    stack.push(file.getPath());  
	                }  
	            } 
	        }
	
	        for(SingleFileObserver observer : mObservers) {
	        	observer.startWatching();
	        }
		}
	}

	@Override
	public synchronized void stopWatching() {
		if(null != mObservers) {
			for(SingleFileObserver observer : mObservers) {
				observer.stopWatching();
	        }
			mObservers.clear();
			mObservers = null;
			// The path is cleared, so setMonitorPath must be called before watching can start
			// again.
			mAbsolutePath = "";
		}
	}
	
	public void setMonitorPath(String mAbsolutePath) {
		this.mAbsolutePath = mAbsolutePath;
	}

	public String getMonitorPath() {
		return mAbsolutePath;
	}
	
	public CloudDocsFileObserver(String absolutePath, Context ctx) {
		super(absolutePath, mMask);
		mAbsolutePath = absolutePath;
		mParentContext = ctx;
	}

	@Override
	public synchronized void onEvent(int event, String path) {
		File file;
		int count = 0;
		String CHANGE_TYPE = null;

		if (null == path || TextUtils.isEmpty(path))
			return;

		// A newly created subdirectory gets its own observer, so files written inside it are
		// reported too. Events that arrive once watching has stopped change no observer.
		if ((FileObserver.CREATE & event) != 0 && null != mObservers) {
			file = new File(path);
			if (file.isDirectory()) {
				if (!file.getName().equals(".") && !file.getName().equals("..")) {
					SingleFileObserver sfo = new SingleFileObserver(file.getPath(), mMask);
					mObservers.add(sfo);
					sfo.startWatching();
					Log.i(TAG, "New monitor path " + file.getPath());
				}
			}
		}
		if ((FileObserver.DELETE_SELF & event) != 0 && null != mObservers) {
			// count ends at the index of the matching observer. If none matches it equals the size
			// and nothing is removed.
			for (SingleFileObserver observer : mObservers) {
				if (path.equals(observer.mPath)) {
					Log.i(TAG, "Remove monitor path " + path);
					observer.stopWatching();
					break;
				}
				count++;
			}
			if (mObservers.size() > 0 && count < mObservers.size())
				mObservers.remove(count);
			// Once the last directory is gone, the state is reset the same way as in stopWatching.
			if (mObservers.size() == 0) {
				Log.i(TAG, "No folders are monitored");
				mObservers = null;
				mAbsolutePath = "";
			}
		}

		if ((FileObserver.CLOSE_WRITE & event) != 0) {
			CHANGE_TYPE = DOCS_FILE_MONITOR_CHANGED_TYPE_CLOSE_WRITE;
			Log.i(TAG, path + " is written and closed.");
		}
		// Checked after CLOSE_WRITE, so MOVED_TO wins when both bits are set.
		if ((FileObserver.MOVED_TO & event) != 0) {
			CHANGE_TYPE = DOCS_FILE_MONITOR_CHANGED_TYPE_MOVED_TO;
			Log.i(TAG, "File is moved to " + path);
		}
		
		// The extension match ignores case: "Report.DOCX" qualifies. Other files are ignored even
		// when they changed.
		if(null != CHANGE_TYPE && 
				(path.toLowerCase().endsWith(".doc") 	|| 
				path.toLowerCase().endsWith(".docx") 	||
				path.toLowerCase().endsWith(".ppt") 	||
				path.toLowerCase().endsWith(".pptx") 	|| 
				path.toLowerCase().endsWith(".xls") 	|| 
				path.toLowerCase().endsWith(".xlsx"))) {
			
			// A failure to start the service is only logged, so one failed dispatch does not break
			// event handling.
			try {
				Intent intent = new Intent(CloudDocsFileObserver.ACTION_DOCS_FILE_CHANGED);
				intent.setClassName("com.docSaveNGo", "com.docSaveNGo.UploadService");
				intent.putExtra(CloudDocsFileObserver.EXTRA_DOCS_FILE_CHANGED_TYPE, CHANGE_TYPE);
				intent.putExtra(CloudDocsFileObserver.EXTRA_DOCS_FILE_CHANGED_PATH, path);
				mParentContext.startService(intent);
				
				Log.i(TAG, "Send intent");

			} catch (Exception e) {
				Log.w(TAG, e.toString());

			}
		
		}
	}

}
