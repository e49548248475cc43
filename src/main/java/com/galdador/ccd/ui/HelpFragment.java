/*
 * Shows a list of FAQ titles that open an answer page when tapped, loading the titles online
 * through FaqManager or, when offline, from a bundled JSON resource. onAttach records whether the
 * device is a tablet, onCreateView picks the layout and builds the FaqManager and the adapter, and
 * onStart works out the online status and calls fetchFaq on every start. FaqManager reports back
 * through mParseCompleteListener, which copies its title list into mTitleList for ListAdapter, or
 * opens a report dialog on failure. Dismissing that dialog leaves the help screen, and a tapped
 * title has its URL resolved by getUrlByPosition and opens AnswerActivity.
 */
package com.galdador.ccd.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.ccd.R;
import com.galdador.ccd.debug.L;
import com.galdador.ccd.faq.FaqDataStructure;
import com.galdador.ccd.faq.FaqManager;
import com.galdador.ccd.service.SubmitLogService;
import com.galdador.ccd.util.GlobalPreferencesManager;
import com.galdador.ccd.util.InternalDefines;
import com.galdador.ccd.util.NetworkUtility;
import com.galdador.ccd.util.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class HelpFragment extends Fragment{
	private static final String TAG = "HelpFragment@FaqProject";
	private Activity mAttachedActivity;
	private LayoutInflater mInflater;
	/**
	 * Built on first use in showReportDialog and reused after later failures.
	 */
	private QuestionDialog mReportDialog = null;
	public static final String TAG_SUFFIX = "@FaqProject";
	/**
	 * Department id passed with method 2 to FaqManager.executeAPI.
	 */
	private static final String DEPT_ID ="10";
	private ImageView mLoadingProgress = null;
	private ListView mListView = null;
	private ListAdapter mAdapter = null;
	/**
	 * Backing data for ListAdapter; null until the first successful method-2 parse, and until then
	 * the adapter reports zero rows.
	 */
	private ArrayList<FaqDataStructure.FaqTitleItem> mTitleList = null;
	private FaqManager mFaqManager = null;
	private boolean mIsTablet = false;
	/**
	 * Starts false, so the FaqManager built in onCreateView begins offline until onStart updates
	 * it.
	 */
	private boolean mIsOnline = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		L.i(TAG);
		mAttachedActivity = activity;
		// Set here because onAttach runs before onCreateView, which uses it to choose the layout.
		mIsTablet = Utility.isTablet(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		L.i(TAG);
		mInflater = inflater;
		View containerView = inflater.inflate(mIsTablet?R.layout.help_fragment_tablet :R.layout.help_fragment,container,false);
		
		if(mIsTablet == false){
			View backActionView = containerView.findViewById(R.id.back_action);
			backActionView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mAttachedActivity.onBackPressed();
				}
			});
		}
		
		mFaqManager = new FaqManager(mIsOnline);
		mFaqManager.setOnParseCompleteListener(mParseCompleteListener);
		mLoadingProgress = (ImageView) containerView.findViewById(R.id.loading_progress);
		
		// set adapter
		mListView = (ListView) containerView.findViewById(R.id.question_list);
		mAdapter = new ListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mItemClickListener);
		
		return containerView;		
	}

	@Override
	public void onStart() {
		super.onStart();
		
		NetworkUtility networkUtility = new NetworkUtility(mAttachedActivity);
		// A missing preference reads as 2; only a stored 1 forces offline mode even with a
		// network. For example, connected with mode 2 is online, and connected with mode 1 is
		// offline.
		int syncMode = GlobalPreferencesManager.getInt(mAttachedActivity, "power_mode_state", 2);
		L.i(TAG, "syncMode: "+syncMode);
		mIsOnline = networkUtility.isNetworkConnected()
				&& (syncMode != 1);
		mFaqManager.updateOnlineStatus(mIsOnline);

		// Runs on every start, so returning to the fragment reloads the titles.
		fetchFaq();
	}

	private View.OnClickListener mReportClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Sends a fixed report with an empty email and a canned description; no upload command
			// extra is added here.
			Intent intent = new Intent(mAttachedActivity, SubmitLogService.class);
			intent.putExtra("setAppType", InternalDefines.APP_TYPE_PORTAL);
			intent.putExtra("email", ""); // always send, if user leave it empty
			intent.putExtra("description", "The Help system is busy now.");
			mAttachedActivity.startService(intent);
		}
	};

	private void fetchFaq(){
		// Online: the spinner stays visible until the parse result reaches mParseCompleteListener.
		if(mIsOnline){
			setLoadingProgressVisibility(View.VISIBLE);
			mFaqManager.executeAPI(2, DEPT_ID);
		}
		else {
			//Read faq title from an offline json file.
			InputStream is = getResources().openRawResource(R.raw.offline_title);
			InputStreamReader ir = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(ir);
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				// Lines are joined without separators, which leaves JSON unchanged in meaning
				// because line breaks there are only whitespace.
				while((line = br.readLine()) != null){
					sb.append(line);
				}
				br.close();
				ir.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Also runs after an IOException, with whatever text was read up to that point, which
			// may be empty.
			mFaqManager.createOfflineFaq(sb.toString(), null);
		}		
	}

	private FaqManager.OnParseCompleteListener mParseCompleteListener = new FaqManager.OnParseCompleteListener(){

		@Override
		public void onParseComplete(int method,boolean parseSuccess) {
			L.i(TAG, "method: " + method + ", success: " + parseSuccess);
			if(parseSuccess){
				// Only method 2, the title list, is handled; other successful methods are ignored
				// and leave the spinner as it is.
				switch(method){
				case 2:
					// Clearing instead of appending keeps repeated fetches from duplicating rows.
					if(mTitleList == null){
						mTitleList = new ArrayList<FaqDataStructure.FaqTitleItem>();
					}
					else{
						mTitleList.clear();
					}
					mTitleList.addAll(mFaqManager.getTitleList());
					mAdapter.notifyDataSetChanged();
					
					setLoadingProgressVisibility(View.GONE);					
					break;
				default:
					break;
				}
			}else{
				// Any failed parse, whatever the method, opens the report dialog and hides the
				// spinner.
				showReportDialog();
				setLoadingProgressVisibility(View.GONE);
			}
		}
	};

	/**
	 * Guards against the spinner view not having been looked up yet.
	 */
	private void setLoadingProgressVisibility(int visibility){
		if(mLoadingProgress != null){
			Utility.showProgressbar(mLoadingProgress, visibility);
		}else{
			L.w(TAG, "mLoadingProgress is null.");
		}	
	}

	/**
	 * Stored in each row's tag so findViewById runs once per recycled row view.
	 */
	private static class ViewHolder{
		public TextView title;
	}

	private class ListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mTitleList != null ? mTitleList.size() : 0 ;
		}

		@Override
		public Object getItem(int position) {
			return mTitleList != null && mTitleList.size() > position ?
					mTitleList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids; every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions outside the list get a freshly inflated, unfilled row instead of the
			// recycled one.
			if( mTitleList != null && position < mTitleList.size()) {
				if(convertView == null){
					convertView = mInflater.inflate(R.layout.faq_list_item,null);
				}
				ViewHolder holder = (ViewHolder) convertView.getTag();
				if(holder == null){
					holder = new ViewHolder();
					holder.title = (TextView)convertView.findViewById(R.id.text_title);
					convertView.setTag(holder);
				}
				FaqDataStructure.FaqTitleItem titleItem = (FaqDataStructure.FaqTitleItem) getItem(position);
				if(titleItem != null){
					holder.title.setText(titleItem.title);
				}
				convertView.setEnabled(false);
			}
			else {
				convertView = mInflater.inflate(R.layout.faq_list_item,null);
			}

			return convertView;
		}

	}

	private void showReportDialog(){
		L.i(TAG);
		// The dialog and its listeners are set up only once; later failures just show it again.
		if(mReportDialog == null){
			mReportDialog = new QuestionDialog(mAttachedActivity, false);
			mReportDialog.setDialogTitle(R.string.report_dialog_title);
			mReportDialog.setDialogLeftBtnText(R.string.report_dialog_report_button);
			mReportDialog.setLeftBtnClickListener(mReportClickListener);
			mReportDialog.setDialogRightBtnText(R.string.button_cancel);
			// The message is two string resources separated by a blank line.
			String msg = getResources().getString(R.string.report_help_dialog_msg1)
					+ "\n\n" + getResources().getString(R.string.report_dialog_msg2);
			mReportDialog.setDialogMessage(msg);
			mReportDialog.setOnDismissListener(mDismissListener);
		}
		mReportDialog.show();
	}

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Null means the list is missing or the position is out of range; then only a warning
			// is logged.
			String url= getUrlByPosition(position);
			if(url != null)
			{					
				Intent intent = new Intent(mAttachedActivity,AnswerActivity.class);
				intent.putExtra("com.galdador.ccd.extra.EXTRA_FAQ_URL", url);
				HelpFragment.this.startActivity(intent);
			}
			else
			{
				L.w(TAG,"url is null!");
			}
		}
	};

	private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Fires on any dismissal of the dialog: on tablets the dashboard switches to the
			// settings fragment, and on phones the help screen is left.
			if(mIsTablet){
				SettingsDashboardActivity activity = (SettingsDashboardActivity)mAttachedActivity;
				activity.showItem(SettingsDashboardActivity.SETTING_FRAGMENT);
			}
			else{
				// call onBackPressed to exit current activity
				mAttachedActivity.onBackPressed();
			}   
		}
	};

	/**
	 * Looks up the URL from FaqManager by the item's faqId; returns null with a warning for a
	 * missing list, an index at or past the size, or a null item. For example, with size 3,
	 * position 3 returns null.
	 */
	private String getUrlByPosition(int position){
		String retUrl = null;
		if(mTitleList == null){
			L.w(TAG,"mTitleList is null.");
			return null;
		}
		else if(position >= mTitleList.size()){
			L.w(TAG,"poisition is invalid. position: "+position+", size: "+mTitleList.size());
			return null;
		}
		FaqDataStructure.FaqTitleItem titleItem = mTitleList.get(position);
		if(titleItem == null){
			L.w(TAG,"titleItem is null at position: "+position);
			return null;
		}
		retUrl = mFaqManager.getUrlByFaqId(titleItem.faqId);
		L.i(TAG, "url: "+retUrl);
		return retUrl;
	}
}
