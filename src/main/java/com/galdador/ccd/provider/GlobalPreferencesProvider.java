/*
 * Exposes one SQLite key/value table as a content provider: every URI reaches the same table, and
 * callers' projections, selections and sort orders pass straight to SQLite. The helper is created
 * in attachInfo and opens the database only on the first read or write. Its upgrade path can clear
 * a stored device id and start a picture-stream settings sync. It then seeds a portal-mode flag
 * and starts the background service. Failures in the data methods are logged and turned into
 * neutral results: a zero count, or a null cursor or URI.
 */
package com.galdador.ccd.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.galdador.ccd.service.CcdBackgroundService;
import com.galdador.ccd.service.PicStreamControlService;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.ccd.debug.L;
import com.galdador.ccd.util.Utility;

public class GlobalPreferencesProvider extends ContentProvider {

	
	private static final String TAG = GlobalPreferencesProvider.class.getName();

	/**
	 * Created in attachInfo before the framework calls onCreate, so it already exists when the
	 * first data call arrives.
	 */
	private DatabaseHelper mHelper;

	/**
	 * Non-static so that onUpgrade can call the provider's processPicStreamOnUpgrade.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DB_FILE_NAME = "preferences.db";
		/**
		 * Existing databases at a lower version go through onUpgrade, whose switch compares
		 * against this value.
		 */
		private static final int VERSION = 3;
		public static final String TABLE_NAME = "dataset";
		private static final int UPDATE_DATABASE_VERSION_FROM_2_1_TO_2_2 = 2;
		private Context mContext;
		
		public DatabaseHelper(Context context) {
			super(context, DB_FILE_NAME, null, VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The key column is not unique, so inserting the same key twice makes two rows and
			// readers must pick rows by selection.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
					+ "id INTEGER PRIMARY KEY, "
					+ "key TEXT, "
					+ "value TEXT"
					+ ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    Log.i(TAG, "onUpgrade() oldVersion = " + oldVersion + ", newVersion = " + newVersion);
		    // The cases fall through. For oldVersion 1 the value is 2, so the device-id cleanup
		    // and sync run and then the portal step. For oldVersion 2 the value is 3, so only the
		    // portal step runs.
		    switch (oldVersion + 1) {
		        case UPDATE_DATABASE_VERSION_FROM_2_1_TO_2_2:
		            // clean PSN Service data
		            deletePSNInformations(db);
		            processPicStreamOnUpgrade(mContext);
		        case VERSION:
		            // set portal mode is enabled, check account has necessory information.
	                String isUsePortalMode = "0"; 
	                if (Utility.getAcerCloudAccount(mContext) != null) {
	                    isUsePortalMode = "1";
	                    PreferencesManager.putBoolean(mContext, "com.galdador.aop.pref.SYNC_DATA_UPDATED", true);
	                }
	                ContentValues values = new ContentValues();
	                values.put("key", "com.galdador.aop.prefs.USE_PORTAL");
	                values.put("value", isUsePortalMode);
	                // Written straight into the upgrading database rather than through the
	                // provider, so no change notification is sent.
	                db.insert(TABLE_NAME, null, values); 
	                L.i(TAG, "Portal is upgraded to 3.0, check account has necessory informaion.");

                    // Runs whenever the upgrade reaches this case, passing the process type and
                    // app title ID extras to the background service.
                    Intent intent = new Intent("com.galdador.ccd.backgroundservice");
                    intent.setClass(mContext, CcdBackgroundService.class);
                    intent.putExtra("bundle_process_type", 176);
                    intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", "0000000602000001");
                    mContext.startService(intent);
		        default:
		            break;
		    }
		}
        
		/**
		 * delete PSN informations for 2.2 upgrade
		 * @param db
		 */
		private void deletePSNInformations(SQLiteDatabase db) {
		    SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.galdador.ccd_preferences", Context.MODE_MULTI_PROCESS|Context.MODE_PRIVATE);
		    long psn = getPsnIdFromDB(db, sharedPreferences);
            L.i(TAG, "psnId = " + psn);
            // -1 is the not-found marker from getPsnIdFromDB, so removal happens only when an id
            // was found.
            if (psn != -1) {
                removePsnIdFromDB(db, sharedPreferences);
            }
		}
		/**
		 * Reads the id from the table row first. It falls back to shared preferences only when the
		 * query gives no cursor or no row, and returns -1 when neither source has it. A row whose
		 * value does not parse as a long logs a warning and leaves -1 without checking
		 * preferences.
		 */
		private long getPsnIdFromDB(SQLiteDatabase db, SharedPreferences sp) {
            long PSN = -1;
            //Method 1 - get from the content provider
            Cursor c = db.query(TABLE_NAME, new String[] {"value"}, "key='cloud_pc_device_id'", null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        PSN = Long.parseLong(c.getString(0));
                    } else if (sp != null) {
                        PSN = sp.getLong("cloud_pc_device_id", -1);
                    }
                } catch (NumberFormatException nfe) {
                    L.w(TAG, nfe.getMessage());
                } finally {
                    // Closing in finally keeps the cursor from leaking when parsing throws.
                    if (!c.isClosed()) {
                        c.close();
                    }
                }
            } else {
                //Method 2 - get from the shared preference
                if (sp != null)
                    PSN = sp.getLong("cloud_pc_device_id", -1);
            }
            return PSN;
        }
        private void removePsnIdFromDB(SQLiteDatabase db, SharedPreferences sp) {
            //from the content provider
            try {
                // Database errors are logged and swallowed, so the preference entry below is still
                // removed.
                db.delete(TABLE_NAME, "key='cloud_pc_device_id'", null);
            } catch(Exception e) {
                L.w(TAG, e.getMessage());
            }
            //from the shared preference
            if (sp != null) {
                // commit writes synchronously, so the removal is stored before the upgrade
                // continues.
                sp.edit().remove("cloud_pc_device_id").commit();
            }
        }        
	}
	
	@Override
	public void attachInfo(Context context, ProviderInfo providerInfo) {
		// Must precede super.attachInfo, which calls onCreate.
		mHelper = new DatabaseHelper(context);
		super.attachInfo(context, providerInfo);		
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			// The uri is ignored; the caller's selection picks rows from the single table, and a
			// null selection deletes every row.
			count = db.delete(DatabaseHelper.TABLE_NAME, selection, selectionArgs);			
		} catch (SQLException e) {
			Log.e(TAG, "delete SQLException! uri = " + uri);
			e.printStackTrace();
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = -1;
		Uri rowUri = null;
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			id = db.insert(DatabaseHelper.TABLE_NAME, null, values);
		} catch (SQLException e) {
			Log.e(TAG, "insert SQLException! uri = " + uri);
			e.printStackTrace();
		}
		// db.insert returns -1 on failure, so failures return null and notify no one. For row id 7
		// the result is uri with "/7" appended. Only insert notifies observers; delete and update
		// do not.
		if (id >= 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			rowUri = Uri.withAppendedPath(uri, Long.toString(id));
		} 
		return rowUri;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mHelper.getReadableDatabase();
			// Grouping and having are not supported; a SQLException yields a null cursor rather
			// than an empty one.
			cursor = db.query(DatabaseHelper.TABLE_NAME,	projection, selection, selectionArgs, null, null, sortOrder);
		} catch (SQLException e) {
			Log.e(TAG, "query SQLException! uri = " + uri);
			e.printStackTrace();
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			count = db.update(DatabaseHelper.TABLE_NAME, values, selection, selectionArgs);
		} catch (SQLException e) {
			Log.e(TAG, "update SQLException! uri = " + uri);
			e.printStackTrace();
		}
		return count;
	}
	
	private void processPicStreamOnUpgrade(Context context) {
	    Log.i(TAG, "processPicStreamOnUpgrade() begin");
	    
	    // Without a sign-in nothing is started; otherwise PicStreamControlService is asked to run
	    // its on-upgrade sync-settings action.
	    if (!Utility.isAcerCloudSignedIn(context)) {
	        Log.e(TAG, "processPicStreamOnUpgrade() not login AcerCloud, skip this action");
	        return;
	    }

	    Intent intent = new Intent("com.galdador.ccd.PicStreamControlService");
	    intent.setClass(context, PicStreamControlService.class);
        intent.putExtra("com.galdador.ccd.extra.WHAT_ACTION", PicStreamControlService.ACTION_CCD_SYNCSETTINGS_ONUPGRADE);
	    context.startService(intent);
	    
	    Log.i(TAG, "processPicStreamOnUpgrade() end");
	}

}
