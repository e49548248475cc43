/*
 * Stand-in for the SDK's event-report service: instead of sending, it keeps each event it
 * receives as one JSON line ({"time", "event", "action", "data"}) in the file
 * <files dir>/standin_events.log, and answers 0 (sent).
 */
package com.galdador.aop.serviceclient;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class DataAccessService {
    private static final String TAG = "DataAccessService";
    public static final String EVENTS_FILE = "standin_events.log";
    /** The event could not be kept. */
    public static final int ERROR_NOT_SENT = -1;

    private final Context mContext;

    DataAccessService(Context context) {
        mContext = context;
    }

    public int reportEvent(String event, String action, Map<String, String> data) {
        return reportEvent(event, action, data, null);
    }

    /** password: the report server's password, which the stand-in does not keep. */
    public int reportEvent(String event, String action, Map<String, String> data,
            String password) {
        try {
            JSONObject line = new JSONObject();
            line.put("time", System.currentTimeMillis());
            line.put("event", event);
            line.put("action", action);
            line.put("data", data == null ? new JSONObject() : new JSONObject(data));
            synchronized (CloudStore.LOCK) {
                try (OutputStream out = new FileOutputStream(
                        new File(mContext.getFilesDir(), EVENTS_FILE), true)) {
                    out.write((line.toString() + "\n").getBytes("UTF-8"));
                }
            }
            return 0;
        } catch (JSONException | IOException e) {
            Log.w(TAG, "event " + event + " not kept: " + e);
            return ERROR_NOT_SENT;
        }
    }
}
