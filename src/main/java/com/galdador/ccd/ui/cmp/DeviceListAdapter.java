package com.galdador.ccd.ui.cmp;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.ccd.R;

import java.util.ArrayList;

/**
 * Shows two sections: Acer items, then non-Acer items. Each list gets its own title row as its
 * first element when the first item is added. With an Acer list of 3 (title plus 2 items),
 * position 4 maps to non-Acer index 1.
 */
public class DeviceListAdapter extends BaseAdapter {
	private static final String TAG = "DeviceListAdapter";
	
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<DeviceItem> mAcerList = new ArrayList<DeviceItem>();
	private ArrayList<DeviceItem> mNonAcerList = new ArrayList<DeviceItem>();
	private View.OnClickListener mLinkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Holder holder = (Holder) view.getTag();
			Log.i(TAG, "click item = " + holder.item.toString());
		}
	};
	
	private class Holder {
		public TextView textTitle;
		public ImageView imageDeviceIcon;
		public TextView textDeviceName;
		public TextView textDeviceType;
		public CheckBox checkboxLink;
        public DeviceItem item;
	}
	
	public DeviceListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	    mAcerList =  new ArrayList<DeviceItem>();
		mNonAcerList = new ArrayList<DeviceItem>();
	}
	
	@Override
	public int getCount() {
		return mAcerList.size() + mNonAcerList.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemFromDifferentList(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Can't be clicked when the item is title.
		if (position == 0 || position == mAcerList.size())
			return false;
		return super.isEnabled(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceItem item = getItemFromDifferentList(position);
		// Only title rows carry a non-empty title. Data rows keep an empty one.
		if (!item.getItemTitle().equals("")) {
			// This item is title.
			Holder holder = new Holder();
			// A new view is inflated on every call and convertView is never reused. Title rows get
			// no tag.
			convertView = mInflater.inflate(R.layout.device_list_title_item, null);
			holder.textTitle = (TextView) convertView.findViewById(R.id.device_item_text_title);
            holder.item = item;
			if(null != holder.textTitle) {
				holder.textTitle.setText(item.getItemTitle());
			}
		} else {
			Holder holder = new Holder();
			convertView = mInflater.inflate(R.layout.device_list_item, null);
			holder.imageDeviceIcon = (ImageView) convertView.findViewById(R.id.device_item_image_icon);
			holder.textDeviceName = (TextView) convertView.findViewById(R.id.device_item_label_devicename);
			holder.textDeviceType = (TextView) convertView.findViewById(R.id.device_item_label_devicetype);
			holder.checkboxLink = (CheckBox) convertView.findViewById(R.id.device_item_checkbox_link);
            // The tag lets mLinkClickListener get from the clicked checkbox back to its row's
            // item.
            holder.checkboxLink.setTag(holder);
			holder.checkboxLink.setOnClickListener(mLinkClickListener);
            
            // Save holder for quick access
	        convertView.setTag(holder);
            holder.item = item;

			if (item.getIsOnline() == true) {
				holder.imageDeviceIcon.setImageResource(R.drawable.device_item_icon_1);
			} else {
				holder.imageDeviceIcon.setImageResource(R.drawable.device_item_icon_2);
			}
			
			holder.textDeviceName.setText(item.getDeviceName());
			holder.textDeviceType.setText(getTypeString(item.getDeviceType()));
			// The checkbox is always shown checked, whatever the item holds.
			holder.checkboxLink.setChecked(true);
		}
		return convertView;
	}
	
	/**
	 * Type codes 96, 97 and 98 map to the phone, tablet and pc labels. Any other value gets the
	 * unknown label.
	 */
	private String getTypeString(int type) {
		String typeString; 
		switch(type) {
		case 96:
			typeString = mContext.getText(R.string.device_label_type_phone).toString();
		break;
		case 97:
			typeString = mContext.getText(R.string.device_label_type_tablet).toString();
		break;
		case 98:
			typeString = mContext.getText(R.string.device_label_type_pc).toString();
		break;
		default:
			typeString = mContext.getText(R.string.device_label_type_unknown).toString();
		break;
		}
		return typeString;
	}
	
	/**
	 * The title row goes in before the first item, so the returned size counts it: the first call
	 * returns 2.
	 */
	public int addAcerItem(DeviceItem item) {
		if (mAcerList.size() == 0) {
			addAcerTitleItem();
		}
		Log.i(TAG, "item = " + item.toString());
		mAcerList.add(item);
		return mAcerList.size();
	}
	
	/**
	 * Items whose device id is 80 go to the Acer section and all others to the non-Acer one.
	 * Returns the Acer list size, including its title row.
	 */
	public int addItems(ArrayList<DeviceItem> list) {
		for (DeviceItem item : list) {
			if(item.getDeviceId() == 80) {
				addAcerItem(item);
			} else {
				addNonAcerItem(item);
			}
		}
		return mAcerList.size();
	}
	
	public int addNonAcerItem(DeviceItem item) {
		if (mNonAcerList.size() == 0) {
			addNonAcerTitleItem();
		}
		Log.i(TAG, "item = " + item.toString());
		mNonAcerList.add(item);
		return mNonAcerList.size();
	}
	
	private void addAcerTitleItem() {
		DeviceItem item = new DeviceItem();
		item.setItemTitle(mContext.getText(R.string.device_label_item_title_acer).toString());
		mAcerList.add(item);
	}
	
	private void addNonAcerTitleItem() {
		DeviceItem item = new DeviceItem();
		item.setItemTitle(mContext.getText(R.string.device_label_item_title_non_acer).toString());
		mNonAcerList.add(item);
	}
	
	/**
	 * Positions at or past the Acer list size index into the non-Acer list, offset by that size. A
	 * position beyond both lists makes ArrayList.get throw IndexOutOfBoundsException.
	 */
	private DeviceItem getItemFromDifferentList(int position) {
		Log.i(TAG, "getItemFromDifferentList : position = " + position);
		Log.i(TAG, "mNonAcerList.size() = " + mNonAcerList.size());
		Log.i(TAG, "mAcerList.size() = " + mAcerList.size());
		DeviceItem item;
		if (position >= mAcerList.size()) {
			item = mNonAcerList.get(position - mAcerList.size());
		} else {
			item = mAcerList.get(position);
		}
		return item;
	}
}
