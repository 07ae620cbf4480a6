/*
 * Lets the user pick one control-table item of a device model for reading or writing, and turns a
 * chosen item into a command string. The inner adapter reads every //Group/Item node of the
 * model's XML document and keeps those whose rw flag allows the requested direction. It holds
 * their keys, names and icons in three parallel lists. mSelectedNodeKey is shared: the adapter
 * highlights the row with that key, and onItemClick updates it together with mItemIdx and the
 * address label.
 */
package com.prinotra.mtask;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinotra.mtask.sourcecontrol.HWProperty;

import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SetSmartCtrl extends LinearLayout implements AdapterView.OnItemClickListener {
	private Spinner mIdSpinner;
	private String mItemIdx;
	private String mSelectedNodeKey;
	private SmartCtrlAdapter mAdapter;
	private ListView mListView;
	private TextView mTextView;
	private String mLastType = "";
		
	public class SmartCtrlAdapter extends BaseAdapter {
		/**
		 * key, value and icon are parallel lists, so index i in each describes the same list row.
		 */
		ArrayList<String> key = new ArrayList<String>();
		ArrayList<String> value = new ArrayList<String>();
		ArrayList<String> icon = new ArrayList<String>();
		String []items = null;
		private ColorStateList mBackupTextColor;
		/**
		 * Holds the row last drawn with the selected key, or the index set by setSelectedNodePos.
		 */
		int selectedChildPos;
		
		/**
		 * When isInputOrOutput is true, keeps items whose rw flag contains R; when false, keeps
		 * those with W. If the XPath evaluation fails, the exception is printed and the adapter
		 * stays empty.
		 */
		SmartCtrlAdapter(String motortype, boolean isInputOrOutput)
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList nlist = null;
			try {
				nlist = (NodeList) xpath.evaluate("//Group/Item", HWProperty.getDXLDocument(motortype), XPathConstants.NODESET);
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
			if(nlist!=null) {
				for(int i=0; i<nlist.getLength(); ++i)
				{
					// Each item node names its itemidx, which keys the shared
					// HWProperty.controlItem table for the name, icon and rw flag.
					String _itemidx = nlist.item(i).getAttributes().getNamedItem("itemidx").getTextContent();
					HWProperty.ControlItem item = HWProperty.controlItem.get(_itemidx);
					// readable items for input, writable items for output
					if((isInputOrOutput && (item.rw.contains("R")))
							|| ((false == isInputOrOutput) && (item.rw.contains("W"))))
					{
						key.add(item.itemidx);
						value.add(item.name);
						icon.add(item.icon);
					}
				}
			}
		}
						
		@Override
		public int getCount() {
			return value.size();
		}

		@Override
		public Object getItem(int position) {
			return value.get(position);
		}
		
		public Object getItemKey(int position) {
			return key.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		class ViewHolder {
		      ImageView iv;
		      TextView tv;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;		
			// Rows are recycled: a new row stores a ViewHolder in its tag and a reused row reads
			// it back, so findViewById runs once per row view.
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.list_item, null);
				holder.iv = (ImageView)convertView.findViewById(R.id.item_image);
				holder.tv = (TextView)convertView.findViewById(R.id.item_text);
				holder.tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
				// Captures the text color after the Medium appearance is applied; it restores
				// unselected rows that were once drawn black.
				mBackupTextColor = holder.tv.getTextColors();
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.iv.setImageResource(HWProperty.imageFileMap.get(icon.get(position)));
			holder.tv.setText(" " + getItem(position).toString());
			// The row whose key equals the shared mSelectedNodeKey gets the selection background
			// and black text, and drawing it also records its position.
			if(key.get(position).equals(mSelectedNodeKey))
			{
				convertView.setBackgroundColor(getResources().getColor(R.color.selected_bg_color));
				holder.tv.setTextColor(Color.BLACK);
				
				selectedChildPos = position;
			}
			else
			{
				convertView.setBackgroundColor(Color.TRANSPARENT);
				holder.tv.setTextColor(mBackupTextColor);
			}
			return convertView;
		}
		
		/**
		 * Accepts the key only if the list holds it; otherwise the first item becomes selected.
		 */
		public void setSelectedNodeKey(String _nodekey) {
			for(int i=0; i<key.size(); ++i)
			{
				if(_nodekey.equals(key.get(i))) {
					mSelectedNodeKey = _nodekey;
					return;
				}
			}
			mSelectedNodeKey = key.get(0);
		}
		
		/**
		 * Sets the index used to scroll the list; a key not in the list gives 0.
		 */
		public void setSelectedNodePos(String _nodeKey)
		{
			if(key.indexOf(_nodeKey)>=0)
			{
				selectedChildPos = key.indexOf(_nodeKey);
			}
			else
			{
				selectedChildPos = 0;
			}
		}
		
		public int getSelectedNodePos()
		{
			return selectedChildPos;
		}
	}
	
	/**
	 * Stores only the model type; no adapter is built and no views are inflated.
	 */
	public SetSmartCtrl(Context context, String motortype) {
		super(context);
		mLastType = motortype;
	}
	
	/**
	 * Builds the adapter before initCtrl, which binds it to the list and reads keys from it.
	 */
	public SetSmartCtrl(Context context, String motortype, boolean isInputOrOutput, String id, String itemidx) {
		super(context);
		mLastType = motortype;
		mAdapter = new SmartCtrlAdapter(motortype, isInputOrOutput);
		initCtrl(context, motortype, isInputOrOutput, id, itemidx);
	}
	
	private void initCtrl(Context context, String motortype, boolean isInputOrOutput, String id, String itemidx) {
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.set_mortor_ctrl, null);
		v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mListView = (ListView)v.findViewById(R.id.listView1);
		mTextView = (TextView)v.findViewById(R.id.textView1);
		mIdSpinner = (Spinner)v.findViewById(R.id.spinner1);
		
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// Sets the highlight key and the scroll position from itemidx, each falling back to the
		// first item when the list lacks it. The list then scrolls that row to the top.
		mAdapter.setSelectedNodeKey(itemidx);
		mAdapter.setSelectedNodePos(itemidx);
		mListView.setSelectionFromTop(mAdapter.getSelectedNodePos(), 0);
		
		// The id spinner offers the single id 100.
		String []items = new String[1];
		items[0] = "100";
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mIdSpinner.setAdapter(spinnerArrayAdapter);
		// Must run before the address lookup below, which finds the node for mItemIdx.
		setItemIdx(itemidx);
		
		mTextView.setText(String.format(context.getString(R.string.address_with_value), HWProperty.getDXLSingleNode(mLastType, "itemidx", mItemIdx).getAttributes().getNamedItem("address").getTextContent()));
		setID(id, items);
		
		addView(v);
	}
	
	/**
	 * An empty id becomes 100 and 254 becomes the broadcast label; the result is looked up in
	 * items, and anything not found selects the first entry.
	 */
	private void setID(String id, String []items) {
		if(id == null || id.length() < 1)
			id = "100";
		if("254".equals(id))
			id = getContext().getString(R.string.broadcastID);
		int index = Arrays.asList(items).indexOf(id);
		if(index >= 0)
			mIdSpinner.setSelection(index);
		else
			mIdSpinner.setSelection(0);
	}

	/**
	 * Reverses setID's broadcast mapping, returning 254 when the broadcast label is selected.
	 */
	public String getID()
	{
		String id = (String) mIdSpinner.getSelectedItem();
		if(getContext().getString(R.string.broadcastID).equals(id))
		{
			id = "254";
		}
		return id;
	}
	
	/**
	 * A non-empty itemidx is kept only if the adapter lists it; otherwise the first key is used.
	 */
	private void setItemIdx(String itemidx) {
		if(mAdapter == null)
			return;
		// An empty itemidx selects the first item, or leaves mItemIdx unchanged when the list is
		// empty.
		if(itemidx == null || itemidx.length() < 1)
		{
			if(mAdapter.getCount() > 0)
				mItemIdx = (String) mAdapter.getItemKey(0);
			return;
		}
		int index = mAdapter.key.indexOf(itemidx);
		if(index >= 0)
			mItemIdx = itemidx;
		else
			mItemIdx = mAdapter.key.get(0);
	}
	
	public String getItemIdx() {
		return mItemIdx;
	}
	
	/**
	 * Falls back to the smart icon when itemidx is not in the control table.
	 */
	public static int getImage(String itemidx) {
		HWProperty.ControlItem item = HWProperty.controlItem.get(itemidx);
		if(item!=null) {
			return HWProperty.imageFileMap.get(item.icon);
		}
		return HWProperty.imageFileMap.get("smart");
	}
	
	/**
	 * Returns the same label whatever ID is given.
	 */
	public static String toIDString(String ID) {
		return "SMART: ";
	}
	
	public static String toItemString(String itemidx) {
		HWProperty.ControlItem item = HWProperty.controlItem.get(itemidx);
		if(item!=null) return item.name;
		return "UNKNOWN";
	}
	
	/**
	 * Builds a read command from the item's length and address: length 1 gives b, 2 gives w, and
	 * anything else dw. For example, id 100 and an item of length 2 at address 30 give rdev_cc w
	 * 100 30. Returns null when the model has no node with that itemidx.
	 */
	public static String toASMParam(String motortype, String id, String itemidx) {
		String result = "rdev_cc ";
		String sresult = null;
		Node node = HWProperty.getDXLSingleNode(motortype, "itemidx", itemidx);
		if(node!=null) {
			int length = Integer.parseInt(node.getAttributes().getNamedItem("length").getTextContent());
			//(k-type, id, address)
			if(length==1) result += "b ";
			else if(length==2) result += "w ";
			else result += "dw ";
			result += id + " " + node.getAttributes().getNamedItem("address").getTextContent();
			sresult = result;
		}
		return sresult;
			
	}
	
	/**
	 * Takes the clicked row's key, shows its address and stores it as the shared selection key;
	 * notifyDataSetChanged redraws the rows so the highlight moves.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		mItemIdx = (String)mAdapter.getItemKey(arg2);
		String address = HWProperty.getDXLSingleNode(mLastType, "itemidx", mItemIdx).getAttributes().getNamedItem("address").getTextContent();
		mTextView.setText(String.format(getContext().getString(R.string.address_with_value), address));
		mSelectedNodeKey = (String) mAdapter.getItemKey(arg2);
		mAdapter.notifyDataSetChanged();
	}
}
