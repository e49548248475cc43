/*
 * Holds FAQ data decoded from JSON with the org.json library. FaqCommon reads the response
 * envelope (total, status, message, next URL), which FaqDept and FaqList parse first. Their item
 * data is read only when the status equals "Success", ignoring case. FaqList keeps two views of
 * the same items: an ordered list of FaqTitleItem id/title pairs for display and a map from FAQ id
 * to FaqItem holding the content URL. Offline content comes from a bare JSON array or from
 * appendOfflineContents instead of the envelope.
 */
package com.galdador.ccd.faq;

import com.galdador.ccd.debug.L;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data structure for FAQ data.
 *
 */
public class FaqDataStructure
{
    private static final String TAG = "FaqDataStructure@FaqProject";

    private static final String OFFLINE_URL_PREFIX = "file:///android_asset/";

    private static final String JSON_TAG_TOTAL = "Total";
    private static final String JSON_TAG_STATUS = "Status";
    private static final String JSON_TAG_MESSAGE = "Message";
    private static final String JSON_TAG_NEXT_URL = "NextURL";

    private static final String JSON_TAG_DEPT_NAME = "DeptName";
    private static final String JSON_TAG_DEPT_ID = "DeptID";
    private static final String JSON_TAG_OS = "OS";
    private static final String JSON_TAG_LANG_CODE = "LangCode";
    private static final String JSON_TAG_DATA = "Data";

    private static final String JSON_TAG_FAQ_ID = "FaqID";
    private static final String JSON_TAG_TITLE = "Title";
    private static final String JSON_TAG_LINK_URL = "LinkURL";

    private static final String STATUS_SUCCESS = "Success";
    private static final String STATUS_FAILURE = "Failure";

    public static class FaqCommon
    {
        public int totalCount;
        public String status;
        public String message;
        public String nextUrl;

        /**
         * Fills the shared envelope fields of an existing object, using 0 and empty strings for
         * missing keys. If the text is not a JSON object, the exception is only printed and no
         * field is set, so status stays null on a new object and the callers' success test fails.
         */
        protected static void parseFromJSONString(final FaqCommon data, final String jsonString)
        {
            try
            {
                JSONObject jsonObj = new JSONObject(jsonString);
                data.totalCount = jsonObj.optInt(JSON_TAG_TOTAL, 0);
                data.status = jsonObj.optString(JSON_TAG_STATUS, "");
                data.message = jsonObj.optString(JSON_TAG_MESSAGE, "");
                data.nextUrl = jsonObj.optString(JSON_TAG_NEXT_URL, "");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public static class FaqDept extends FaqCommon
    {
        /**
         * Raw response kept by the constructor; nothing is parsed until parseFromJSONString is
         * called.
         */
        private String mJsonString = null;

        public String deptName;
        public int deptID;
        public int intOS;
        public String strOS;
        public String langCode;
        public ArrayList<FaqItem> faqList = null;

        public FaqDept(final String strJSON)
        {
            mJsonString = strJSON;
        }

        public void parseFromJSONString()
        {
            FaqCommon.parseFromJSONString(this, mJsonString);
            // equalsIgnoreCase returns false for a null status, so an unparseable response takes
            // the warning branch.
            if (STATUS_SUCCESS.equalsIgnoreCase(status))
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(mJsonString);
                    JSONArray array = jsonObj.optJSONArray(JSON_TAG_DATA);
                    // A missing Data array counts as zero entries.
                    int length = (array == null) ? 0 : array.length();
                    for (int i = 0; i < length; ++i)
                    {
                        JSONObject objItem = array.getJSONObject(i);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                L.w(TAG, "status: " + status);
            }
        }
    }

    public static class FaqList extends FaqCommon
    {
        private ArrayList<FaqTitleItem> mTitleList = null;
        private HashMap<String, FaqItem> mContents = null;

        /**
         * Returns false only when the status is not Success. A successful response with Total of 0
         * or less returns true without touching the collections, which may still be null then. For
         * example {"Status":"success","Total":2,"Data":[...]} passes and fills both collections
         * from Data.
         */
        public boolean parseFromJSONString(final String strJSON)
        {
            FaqCommon.parseFromJSONString(this, strJSON);
            boolean bOK = true;

            if (STATUS_SUCCESS.equalsIgnoreCase(status))
            {
                if (totalCount > 0)
                {
                    // Collections are created on first use and then reused, so repeated parses
                    // append to earlier results unless clear is called first.
                    if (mTitleList == null)
                    {
                        mTitleList = new ArrayList<FaqTitleItem>();
                    }
                    if (mContents == null)
                    {
                        mContents = new HashMap<String, FaqItem>();
                    }
                    generateOnlineFaqList(strJSON);
                }
                else
                {
                    L.w(TAG, "totalCount: " + totalCount);
                }
            }
            else
            {
                L.w(TAG, "status: " + status);
                bOK = false;
            }

            return bOK;
        }

        /**
         * Reads a bare JSON array of item objects, not an envelope. A null faqIdsArray keeps every
         * item; otherwise items whose FaqID is not in it are skipped. totalCount restarts at 0 and
         * counts only the items kept by this call, even if earlier items remain in the
         * collections.
         */
        public void generateOfflineFaqList(final String strJSON, ArrayList<String> faqIdsArray)
        {
            if (mTitleList == null)
            {
                mTitleList = new ArrayList<FaqTitleItem>();
            }
            if (mContents == null)
            {
                mContents = new HashMap<String, FaqItem>();
            }
            try
            {
                JSONArray jsonArray = new JSONArray(strJSON);
                int length = jsonArray.length();
                totalCount = 0;
                
                
                for (int i = 0; i < length; ++i)
                {
                    JSONObject jsonObjItem = jsonArray.getJSONObject(i);
                    FaqItem item = new FaqItem(jsonObjItem);
                    if(faqIdsArray !=null && !faqIdsArray.contains(item.faqID)){
                        L.i(TAG, "the id is not wanted: " + item.faqID);
                        continue;
                    }
                    item.linkUrl = OFFLINE_URL_PREFIX + item.linkUrl;
                    mTitleList.add(new FaqTitleItem(item.faqID, item.title));
                    // A repeated id replaces the map entry but still adds a second title row, so
                    // getSize can be smaller than the title list.
                    mContents.put(item.faqID, item);
                    ++totalCount;
                }
            }
            catch (JSONException e)
            {
                // A non-object element ends the loop here; items added before it are kept.
                e.printStackTrace();
            }
        }

        /**
         * This method is for setting the offline FAQ manually.
         *
         * @param id The FAQ ID.
         * @param title The FAQ title that is shown in FAQ list.
         * @param url The FAQ content URL.
         */
        public void appendOfflineContents(final String id, final String title, final String url)
        {
            if (mTitleList == null)
            {
                mTitleList = new ArrayList<FaqTitleItem>();
            }
            if (mContents == null)
            {
                mContents = new HashMap<String, FaqItem>();
            }
            totalCount = 0;

            // The url is stored as given; unlike generateOfflineFaqList, no asset prefix is added.
            FaqItem item = new FaqItem(id, title, url);
            mTitleList.add(new FaqTitleItem(item.faqID, item.title));
            mContents.put(item.faqID, item);
            ++totalCount;
        }

        /**
         * Empties both collections but keeps them allocated, so the getters return empty rather
         * than null afterwards.
         */
        public void clear() {
            totalCount = 0;
            clearTitleList();
            clearContentList();
        }

        public void clearContentList()
        {
            if (mContents != null)
            {
                mContents.clear();
            }
        }

        /**
         * Returns the live map, so changes by the caller affect this list; null until something
         * has been parsed or appended.
         */
        public HashMap<String, FaqItem> getContentList()
        {
            return mContents;
        }

        public void clearTitleList()
        {
            if (mTitleList != null)
            {
                mTitleList.clear();
            }
        }

        public ArrayList<FaqTitleItem> getTitleList()
        {
            return mTitleList;
        }

        /**
         * Counts distinct ids in the map; 0 before the map exists.
         */
        public int getSize()
        {
            return mContents != null ? mContents.size() : 0;
        }

        /**
         * Runs only after the collections exist. If Data is absent, totalCount is set to 0;
         * otherwise it keeps the envelope's Total, not the number of items added.
         */
        private void generateOnlineFaqList(final String strJSON)
        {
            try
            {
                JSONObject jsonObj = new JSONObject(strJSON);
                JSONArray array = jsonObj.optJSONArray(JSON_TAG_DATA);
                if (array == null)
                {
                    L.w(TAG, "array is null.");
                    totalCount = 0;
                }
                else
                {
                    int length = array.length();
                    for (int i = 0; i < length; ++i)
                    {
                        JSONObject jsonObjItem = array.getJSONObject(i);
                        FaqItem item = new FaqItem(jsonObjItem);
                        mTitleList.add(new FaqTitleItem(item.faqID, item.title));
                        mContents.put(item.faqID, item);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The inherited envelope fields are not filled by any of these constructors.
     */
    public static class FaqItem extends FaqCommon
    {
        public int deptID;
        public String langCode;
        public String faqID;
        public String title;
        public String linkUrl;
        public int intOS;
        public String strOS;

        public FaqItem()
        {
        }

        /**
         * Used for manually added entries; deptID stays 0 and langCode stays null.
         */
        public FaqItem(final String id, final String t, final String url)
        {
            faqID = id;
            title = t;
            linkUrl = url;
        }

        public FaqItem(final JSONObject jsonObj)
        {
            // deptID falls back to -1 and the strings to empty when a key is missing; intOS and
            // strOS are not set here.
            deptID = jsonObj.optInt(JSON_TAG_DEPT_ID, -1);
            faqID = jsonObj.optString(JSON_TAG_FAQ_ID, "");
            title = jsonObj.optString(JSON_TAG_TITLE, "");
            linkUrl = jsonObj.optString(JSON_TAG_LINK_URL, "");
            langCode = jsonObj.optString(JSON_TAG_LANG_CODE, "");
        }
    }

    /**
     * Id and title pair shown in the FAQ list; the id is the key into the FaqList content map.
     */
    public static class FaqTitleItem
    {
        public String faqId;
        public String title;

        public FaqTitleItem(final String id, final String t)
        {
            faqId = id;
            title = t;
        }
    }
}
