/*
 * Builds a panel for choosing one control item of a device and the device ID it is sent to, both
 * taken from the XML description that HWProperty returns for the given vlttype. The constructor
 * first builds a DXLCtrlAdapter, which keeps only items whose rw flag matches the read-only or
 * write mode, and then initCtrl wires the list, fills the ID spinner, settles the current item and
 * shows that item's address. The outer mSelectedNodeKey field is shared with the adapter, which
 * reads it to highlight a row. onItemClick updates the item, the address label and the highlight.
 * Static helpers turn an ID or item index into display text, an icon resource or a "dev_cc"
 * parameter string.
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

public class SetDXLCtrl extends LinearLayout implements AdapterView.OnItemClickListener {
	//ListView Ctrl
	private ListView mListView;
	private DXLCtrlAdapter mAdapter;
    private String mSelectedNodeKey;
    //Put the ID
    private Spinner mIdSpinner;
    private final int StartID=0;  
    private final int LastID=252;
    private int DefaultID=1;
    private String mItemIdx;
    private TextView mTextView;
    private String mLastType="";

    public SetDXLCtrl(Context context, String vlttype){
    	super(context);
    	mLastType=vlttype;
    	// The two-argument form always lists writable items, with no preset item or ID.
    	mAdapter = new DXLCtrlAdapter(vlttype,false);//WriteOnly

    	initCtrl(context,vlttype,false,null,null);
    }
    public SetDXLCtrl(Context context, String vlttype, boolean readOnly, String _id,String itemidx){
    	super(context);
    	mLastType=vlttype;
    	mAdapter = new DXLCtrlAdapter(vlttype,readOnly);
    	initCtrl(context,vlttype,readOnly,_id,itemidx);
    }
    private void initCtrl(Context context,String vlttype,boolean readOnly, String _id, String itemidx){
    	setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    	
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    	

    	View layout = inflater.inflate(R.layout.set_mortor_ctrl, null);
    	layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    	//ListView
    	mListView = (ListView) layout.findViewById(R.id.listView1);
    	mTextView = (TextView) layout.findViewById(R.id.textView1);
    	mIdSpinner = (Spinner) layout.findViewById(R.id.spinner1);
    	mListView.setAdapter(mAdapter);
    	mListView.setOnItemClickListener(this);
    	// Both calls fall back to the first listed item when itemidx is not among the keys: the
    	// key sets the highlighted row and the position is used to scroll that row to the top.
    	mAdapter.setSelectedNodeKey(itemidx);
    	mAdapter.setSelectedNodePos(itemidx);
    	mListView.setSelectionFromTop(mAdapter.getSelectedNodePos(), 0);
    	//ID Spinner
    	String []StringID;
    	// Read-only lists "0".."252" (253 entries). Otherwise one more entry is made, whose slot
    	// is then relabelled as the broadcast ID.
    	if(readOnly){
    		// 252 - 0 + 1 = 253 entries.
    		StringID=new String[LastID-StartID+1];
    	}
    	else{
			// 254 entries, "0".."253"; index 253 then gets the broadcast label.
			StringID=new String[LastID-StartID+2];
    	}
		// Because StartID is 0, the index of each entry equals its ID, so "7" sits at index 7.
		for (int i = 0; i < StringID.length; i++) {
			StringID[i] = Integer.toString(i + StartID);
		}
    	
    	if(!readOnly){
    		StringID[StringID.length-1] = getContext().getString(R.string.broadcastID);
    	}
		ArrayAdapter<String> idAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,StringID);
		idAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mIdSpinner.setAdapter(idAdapter);
    	
    	// This must run before the address lookup below, which reads mItemIdx.
    	setItemIdx(itemidx);

		// The address shown is the "address" attribute of the item node whose itemidx matches.
		Node nSzNode = HWProperty.getDXLSingleNode(mLastType, "itemidx", mItemIdx);
		String strAddress=nSzNode.getAttributes().getNamedItem("address").getTextContent();
    	mTextView.setText(String.format(context.getString(R.string.address_with_value),strAddress));
    	
    	//Spinnerset
    	setID(_id,StringID);
   	
    	addView(layout);
    }
    /**
     * A missing, empty or non-numeric _id is replaced by the "default" attribute of the
     * //Device/BaseInfo/ID node. The result is then matched by exact string against the spinner
     * entries.
     */
    private void setID(String _id,String []StringID){
    	if( (_id==null)||(_id.length()<1)||(!TSKCommon.isNumber(_id))){
       		XPath xPath = XPathFactory.newInstance().newXPath();
    		 Node id_node=null;
    		 try {
    			 id_node = (Node) xPath.evaluate("//Device/BaseInfo/ID", HWProperty.getDXLDocument(mLastType),
    				XPathConstants.NODE);
    		 } catch (XPathExpressionException e) {
    			 e.printStackTrace();
    		 }
    		DefaultID=Integer.parseInt(id_node.getAttributes().getNamedItem("default").getTextContent());
    		_id=Integer.toString(DefaultID);
    	}
    	// Stored broadcast ID 254 is listed under its label, so it is matched by label. Read-only
    	// lists have no such entry and fall through to the default.
    	if("254".equals(_id)){
    		_id=getContext().getString(R.string.broadcastID);
    	}
    	// For example, "5" is found at index 5. A value not found, such as "253" in a read-only
    	// list, selects index 1, which is "1".
    	int pos=Arrays.asList(StringID).indexOf(_id);
		if(pos>=0){
			mIdSpinner.setSelection(pos);
		}
		else{
			mIdSpinner.setSelection(1);//Default
		}
    }
    /**
     * Turns the broadcast label back into "254". Every other entry is returned as its numeric
     * text.
     */
    public String getID() {
		String _id = (String) mIdSpinner.getSelectedItem();
		if(getContext().getString(R.string.broadcastID).equals(_id)){
			return "254";
		}
		return _id;
	}
    /**
     * Keeps itemidx only if it is numeric and is one of the adapter's keys. Otherwise the first
     * listed key is used.
     */
    private void setItemIdx(String itemidx){
    	if( (itemidx==null)||(itemidx.length()<1)||(!TSKCommon.isNumber(itemidx))){
        	mItemIdx=(String) mAdapter.getItemKey(0);
    	}
    	else{
    		int pos=mAdapter.key.indexOf(itemidx);
    		if(pos>=0){
    			mItemIdx=itemidx;
    		}
    		else{
    			mItemIdx=mAdapter.key.get(0);
    		}
    	}
    }
    public String getItemIdx() {
		return mItemIdx;
	}
    
    /**
     * Returns the drawable id that imageFileMap maps to the item's icon key, or to "motor" when
     * itemidx is unknown.
     */
    public static int getImage(String itemidx){
    	HWProperty.ControlItem mItem=HWProperty.controlItem.get(itemidx);
    	if(mItem!=null) return HWProperty.imageFileMap.get(mItem.icon);
    	else return HWProperty.imageFileMap.get("motor");
    }
    /**
     * For example, "3" gives "ID[3]: " and "254" gives "ID[" + the broadcast label + "]: ".
     */
    public static String toIDString(Context context,String _id){
    	String str="ID[";
    	if(_id.equals("254")){
    		str+=context.getResources().getString(R.string.broadcastID);
    	}
    	else{
    		str+=_id;
    	}
		return str+"]: ";
    }
    public static String toItemString(String itemidx){
    	HWProperty.ControlItem mItem=HWProperty.controlItem.get(itemidx);
    	if(mItem!=null) return mItem.name;
    	else return "UNKNOWN";
    }
    /**
     * The access width comes from the item's "length" attribute: 1 gives "b", 2 gives "w", and any
     * other value gives "dw". For example, length 2, ID "1" and address "30" give "dev_cc w 1 30".
     * Returns null when no item node matches itemidx.
     */
    public static String toASMParam(String vlttype,String _id, String itemidx) {
		
		String str = "dev_cc ";
		
		Node nSzNode = HWProperty.getDXLSingleNode(vlttype, "itemidx", itemidx);
		if (nSzNode != null) {
			// var
			int releng=Integer.parseInt(nSzNode.getAttributes().getNamedItem("length").getTextContent());
			if(releng==1){
				str+="b ";
			}
			else if(releng==2){
				str+="w ";
			}
			else{
				str+="dw ";
			}
			// ID
			str+=_id+" ";
			// address
			str+=nSzNode.getAttributes().getNamedItem("address").getTextContent();
			return str;
		}
		else {
			return null;
		}
	}
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions index the adapter's parallel key/value/icon lists directly, so the
		// position gives the item key.
		mItemIdx=(String) mAdapter.getItemKey(position);
		
		Node nSzNode = HWProperty.getDXLSingleNode(mLastType, "itemidx", mItemIdx);
		String strAddress=nSzNode.getAttributes().getNamedItem("address").getTextContent();
    	mTextView.setText(String.format(getContext().getString(R.string.address_with_value),strAddress));
		
		mSelectedNodeKey=(String) mAdapter.getItemKey(position);
		// Redraws the visible rows so getView moves the highlight to the new key.
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Holds three parallel lists, so the same index in key, value and icon describes one item.
	 * Rows appear in the document order of //Group/Item.
	 */
	public class DXLCtrlAdapter extends BaseAdapter {
		ArrayList<String> key =new ArrayList<String>();//for value
		ArrayList<String> value=new ArrayList<String>();//for list name
		ArrayList<String> icon=new ArrayList<String>();//icon key
		/**
		 * Taken from a freshly inflated row after the medium appearance is applied. It restores
		 * unselected rows, because a recycled row may still be black from being selected.
		 */
		private ColorStateList mBackupTextColor;
		/**
		 * Also updated by getView whenever it draws the selected row.
		 */
		int selectedChildPos;//index of selected child
		String[] items = null;

		DXLCtrlAdapter(String vlttype,boolean readOnly) {
			super();
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList nodelist=null;
			try {
				nodelist = (NodeList) xpath.evaluate("//Group/Item", HWProperty.getDXLDocument(vlttype),XPathConstants.NODESET);
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
			if(nodelist!=null){
				String _itemidx;
				HWProperty.ControlItem mItem;
				for(int i=0;i<nodelist.getLength();i++){
					_itemidx=nodelist.item(i).getAttributes().getNamedItem("itemidx").getTextContent();
					// The rw, name and icon come from HWProperty's controlItem map, looked up by
					// the node's itemidx attribute.
					mItem=HWProperty.controlItem.get(_itemidx);
					// When readOnly is true, items whose rw contains R are kept; otherwise
					// items whose rw contains W.
					if( (readOnly&&mItem.rw.contains("R")) || (!readOnly&&mItem.rw.contains("W")) ){
						key.add(mItem.itemidx);
						value.add(mItem.name);
						icon.add(mItem.icon);
					}
				}//for
			}//if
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// The panel's context is cast to Activity to get its inflater.
				convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.list_item, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.item_image);
				holder.tv = (TextView) convertView.findViewById(R.id.item_text);
				holder.tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
				mBackupTextColor = holder.tv.getTextColors();
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.iv.setImageResource(HWProperty.imageFileMap.get(icon.get(position)));
			holder.tv.setText(" " + getItem(position).toString());

			// mSelectedNodeKey here is the outer panel's field.
			if (key.get(position).equals(mSelectedNodeKey)) {
				convertView.setBackgroundColor(getResources().getColor(R.color.selected_bg_color));
				holder.tv.setTextColor(Color.BLACK);
				selectedChildPos=position;
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
				holder.tv.setTextColor(mBackupTextColor);
			}
			return convertView;
		}

		/**
		 * A null nodeKey never matches, so it falls back to the first key, just like a key that is
		 * not listed.
		 */
		public void setSelectedNodeKey(String nodeKey) {
			int ix=0;
			for( ix=0;ix<key.size();ix++){
				if(nodeKey!=null&&nodeKey.equals(key.get(ix))){
					break;
				}
			}
			if(ix<key.size()){
				mSelectedNodeKey=nodeKey;
			}
			else{
				mSelectedNodeKey=key.get(0);
			}
		}
		public void setSelectedNodePos(String nodeKey) {
			int t_pos=key.indexOf(nodeKey);
			if(t_pos>=0){
				selectedChildPos=key.indexOf(nodeKey);
			}
			else{
				selectedChildPos=0;
			}
		}

		public int getSelectedNodePos() {
			return selectedChildPos;
		}

		class ViewHolder {
			ImageView iv;
			TextView tv;
		}

	}//DXLCtrlAdpater
}
