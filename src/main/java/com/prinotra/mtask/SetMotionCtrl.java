/*
 * Lets the user pick a motion control item from the CM document's motion subgroup, filtered by
 * read or write access, and an ID from a spinner that is enabled only while the offset item is
 * selected. The inner adapter's XML scan fills the outer offset fields that initCtrl reads for the
 * ID list, so the adapter must exist before initCtrl runs. Clicks update the chosen key and redraw
 * the list. Static helpers turn an ID and item index into a label, an icon resource and a dev_cc
 * command string.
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
import com.prinotra.mtask.sourcecontrol.TSKCommon;

import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SetMotionCtrl extends LinearLayout implements AdapterView.OnItemClickListener {
	
	private ListView mListView;
	private Spinner  mIdSpinner;
	
	private String 	 mSelectedNodeKey;
	private String	 mItemIdx = "";
	private String	 mOffsetItemIdx = "0";
	/**
	 * Filled from the offset item's combolist attribute during the adapter's XML scan.
	 */
	private String	 mOffsetIDList = "";	//"" or "0,1,2,3,4..."
	
	private MotionCtrlAdapter mAdapter;
	
	public SetMotionCtrl(Context context) {
		super(context);		
		
		// Built before initCtrl because its XML scan sets mOffsetItemIdx and mOffsetIDList, which
		// initCtrl reads.
		mAdapter = new MotionCtrlAdapter(false);
		
		initCtrl(context, null, null);
	}
	public SetMotionCtrl(Context context, boolean bRead, String id, String itemidx) {
		super(context);
		
		mAdapter = new MotionCtrlAdapter(bRead);	//true = read, false = write
		
		initCtrl(context, id, itemidx);
	}

	private void initCtrl(Context context, String id, String itemidx) {
		setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View l = inflater.inflate(R.layout.set_motion_ctrl, null);
		l.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mListView = (ListView)l.findViewById(R.id.listView1);
		mIdSpinner = (Spinner)l.findViewById(R.id.spinner1);
		
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		
		//ID list from CM
		String[] ids = mOffsetIDList.split(",");
		
		//ID spinner
		ArrayAdapter<String> id_adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, ids);
		id_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mIdSpinner.setAdapter(id_adapter);
		
		this.setItemIdx(itemidx);
		// This compares the item setItemIdx chose, so a fallback to the offset item keeps the
		// spinner enabled.
		if(!mOffsetItemIdx.equals(mItemIdx)){
			mIdSpinner.setEnabled(false);
		}
		this.setID(id, ids);
		
		mAdapter.setSelectedNodeKey(mItemIdx);
		mAdapter.setSelectedNodePos(mItemIdx);
		// Scrolls so the resolved item's row sits at the top of the list.
		mListView.setSelectionFromTop(mAdapter.getSelectedNodePos(), 0);
		
		addView(l);
	}
	
	private void setID(String id, String[] ids){
		// Falls back when the ID is empty, non-numeric or not among the entries, preferring "1" if
		// listed, else the first entry; ids {"0","1","2"} with id "7" select position 1.
		if(id == null || id.length() <= 0 || !TSKCommon.isNumber(id) || Arrays.asList(ids).indexOf(id) < 0){
			if(Arrays.asList(ids).size() > 0){
				if(Arrays.asList(ids).indexOf("1") >= 0) {
					mIdSpinner.setSelection(Arrays.asList(ids).indexOf("1"));
				} else {
					mIdSpinner.setSelection(0);
				}
			}
		}else{
			mIdSpinner.setSelection(Arrays.asList(ids).indexOf(id));
		}
	}
	
	public String getID(){
		return (String)mIdSpinner.getSelectedItem();
	}
	
	private void setItemIdx(String itemidx){
		// Bad or unknown indexes fall back to the adapter's first key, so at least one item must
		// pass the access filter.
		if(itemidx == null || itemidx.length() <= 0 || !TSKCommon.isNumber(itemidx) || mAdapter.key.indexOf(itemidx) < 0 ){
			mItemIdx = mAdapter.key.get(0);
		}else{
			mItemIdx = itemidx;
		}
	}
	
	public String getItemIdx(){
		return mItemIdx;
	}
	
	/**
	 * Gives "UNKNOWN" for an unregistered item, and prefixes "ID[id]: " to the name only for the
	 * CM offset item, so id "3" yields "ID[3]: " plus the name.
	 */
	public static String toString(String id, String itemidx){
		String ret = "UNKNOWN";
		HWProperty.ControlItem ci = HWProperty.controlItem.get(itemidx);
		if ( ci == null ) {
			return ret;
		}
		ret = ci.name;
		Node offset_node = HWProperty.getCMSingleNode("type", "offset");
		if(offset_node != null){
			if(offset_node.getAttributes().getNamedItem("itemidx").getTextContent().equals(itemidx)){
				ret = "ID[" + id + "]: "+ ci.name;
			}
		}
		return ret;
	}
	/**
	 * Unknown item indexes get the "motor" icon.
	 */
	public static int getImage(String itemidx){
		HWProperty.ControlItem ci = HWProperty.controlItem.get(itemidx);
		if ( ci != null ) {
			return HWProperty.imageFileMap.get(ci.icon);
		} else {
			return HWProperty.imageFileMap.get("motor");
		}
	}
	/**
	 * Returns null unless both the item's node and the offset node exist; otherwise builds "dev_cc
	 * ", a size letter, "200 " and an address.
	 */
	public static String toASMParam(String id, String itemidx){
		String addr = null;
		String devcc = "dev_cc ";
		Node cm_node = HWProperty.getCMSingleNode("itemidx", itemidx);
		Node offset_node = HWProperty.getCMSingleNode("type", "offset");
		if(cm_node != null && offset_node != null){
			int length = Integer.parseInt(cm_node.getAttributes().getNamedItem("length").getTextContent());
			// Under CM version "1.0" the size is always "w"; otherwise length 1 gives "b", 2 gives
			// "w" and any other length "dw".
			if(TSKCommon.cm_version.equals("1.0")){
				devcc = devcc+"w 200 ";
			}else{
				if(length == 1)
					devcc = devcc+"b 200 ";
				else if(length == 2)
					devcc = devcc+"w 200 ";
				else
					devcc = devcc+"dw 200 ";
			}
			// The offset item's address moves one item length per ID: address 30, length 2 and id
			// "3" give 30 + 3*2 = 36, so "dev_cc w 200 36".
			if(offset_node.getAttributes().getNamedItem("itemidx").getTextContent().equals(itemidx)){
				int nID = Integer.parseInt(id);			
				int nAddr = Integer.parseInt(cm_node.getAttributes().getNamedItem("address").getTextContent()) + (nID * length);			
				addr = devcc + nAddr;
			}else{
				addr = devcc + cm_node.getAttributes().getNamedItem("address").getTextContent();
			}
		}
		return addr;
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1,
			int arg2, long arg3) {
		// Only the offset item's address depends on the ID, so the spinner is enabled just for
		// that item.
		mItemIdx = (String)mAdapter.getItemKey(arg2);
		if(mOffsetItemIdx.equals(mItemIdx)){
			mIdSpinner.setEnabled(true);
		}else{
			mIdSpinner.setEnabled(false);
		}
		
		mSelectedNodeKey = (String)mAdapter.getItemKey(arg2);
		// getView compares each row key with mSelectedNodeKey, so this redraw moves the highlight
		// to the clicked row.
		mAdapter.notifyDataSetChanged();	
	}
	
	/**
	 * Keeps key, value and icon as parallel lists sharing one index per row.
	 */
	public class MotionCtrlAdapter extends BaseAdapter
	{
		class ViewHolder {
            ImageView iv;
            TextView  tv;
        }
		int		   	   selectedChildPos;
		ArrayList<String> key = new ArrayList<String>();	//ItemIdx
		ArrayList<String> value = new ArrayList<String>();  //ItemName
		ArrayList<String> icon = new ArrayList<String>(); //ImageFile
		String[] items = null;
		/**
		 * Text colors of a freshly inflated row, restored on rows that are not highlighted.
		 */
		private ColorStateList mBackupTextColor;
		
		/**
		 * Keeps items whose rw has "R" in read mode or "W" in write mode, since && binds tighter
		 * than ||. The offset item is recorded even when its access filters it out of the list.
		 */
		MotionCtrlAdapter(boolean bRead){
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			NodeList nlist = null;
			try {
				nlist = (NodeList) xpath.evaluate("//Group/SubGroup[@key='motion']/Item", HWProperty.getCMDocument(),
						XPathConstants.NODESET);
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
			if(nlist != null){
				for (int i = 0; i < nlist.getLength(); i++) {
					String _itemidx = nlist.item(i).getAttributes().getNamedItem("itemidx").getTextContent();
					HWProperty.ControlItem ci = HWProperty.controlItem.get(_itemidx);
					if ( bRead && ci.rw.contains("R") || !bRead && ci.rw.contains("W") ){
						key.add(ci.itemidx);
						value.add(ci.name);
						icon.add(ci.icon);
					}
					if(nlist.item(i).getAttributes().getNamedItem("type") != null){
						
						if(nlist.item(i).getAttributes().getNamedItem("type").getTextContent().equals("offset")){
							mOffsetItemIdx = ci.itemidx;
							mOffsetIDList = nlist.item(i).getAttributes().getNamedItem("combolist").getTextContent();
						}
					}
				}
			}
		}
		@Override
		public int 			getCount(){ 
			return value.size(); 
		}
		@Override
		public Object 		getItem(int position){ 
			return value.get(position);
		}
		public Object 		getItem(String itemidx){ 
			if ( key.indexOf(itemidx) != -1 ) {
				return value.get(key.indexOf(itemidx));
			} else {
				return null;
			}
			 
		}
		public Object 		getItemKey(int position){ 
			return key.get(position); 
		}
		@Override
		public long 		getItemId(int position){ 
			return position; 
		}
		@Override
		public View 		getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if(convertView == null){
				vh = new ViewHolder();				
				// getContext resolves to the outer view, and the cast requires that view to be
				// created with an Activity context.
				convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.list_item, null);
				vh.iv = (ImageView) convertView.findViewById(R.id.item_image);
				vh.tv = (TextView) convertView.findViewById(R.id.item_text);
				vh.tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
				mBackupTextColor = vh.tv.getTextColors();
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			vh.iv.setImageResource(HWProperty.imageFileMap.get(icon.get(position)));
			vh.tv.setText(" " + getItem(position).toString());
			if(key.get(position).equals(mSelectedNodeKey)){
				convertView.setBackgroundColor(getResources().getColor(R.color.selected_bg_color));
				vh.tv.setTextColor(Color.BLACK);
				// Keeps the stored position in step with the row last drawn as highlighted.
				selectedChildPos = position;
			}else{
				convertView.setBackgroundColor(Color.TRANSPARENT);				
				vh.tv.setTextColor(mBackupTextColor);
			}
			return convertView;
		}
		/**
		 * An unknown key highlights the first key instead.
		 */
		public void setSelectedNodeKey(String key){
			for(int i=0; i<this.key.size();i++){
				if(key.equals(this.key.get(i))){
					mSelectedNodeKey = key;
					return;
				}
			}
			mSelectedNodeKey = this.key.get(0);
		}
		public void setSelectedNodePos(String key){
			if(this.key.indexOf(key) >= 0){
				selectedChildPos = this.key.indexOf(key);
			}else{
				// Unknown keys give position 0, matching the fallback of setSelectedNodeKey.
				selectedChildPos = 0;
			}
		}
		public int getSelectedNodePos(){
			return selectedChildPos;
		}
				
	}
}
