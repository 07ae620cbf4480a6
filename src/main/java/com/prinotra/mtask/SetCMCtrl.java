/*
 * A list picker for one item from the cm SubGroup of HWProperty's XML document, with the chosen
 * item's address shown above the list. The inner adapter builds parallel key, name and icon lists
 * from that document, keeping readable items in read-only mode and writable ones otherwise. The
 * outer control resolves the starting item index, highlights it through the shared
 * mSelectedNodeKey and scrolls to it. Clicks update the index, the address label and the
 * highlight. Static helpers turn an item index into a display name, an icon resource or an
 * assembler parameter string.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotra.mtask.sourcecontrol.HWProperty;
import com.prinotra.mtask.sourcecontrol.TSKCommon;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SetCMCtrl extends LinearLayout implements AdapterView.OnItemClickListener{
	/**
	 * Item index currently chosen; getItemIdx returns it.
	 */
	private String mItemIdx;
	private CMCtrlAdapter mAdapter;
	
	private ListView mListView;
	private TextView mTextView;
	/**
	 * Key that getView paints as selected; written both by onItemClick and by the adapter's
	 * setSelectedNodeKey.
	 */
	private String mSelectedNodeKey;
	
	public SetCMCtrl(Context context) {
		super(context);
		// This constructor does not call initCtrl, so nothing is inflated and mItemIdx stays null.
		mAdapter = new CMCtrlAdapter(false);
	}
	
	public SetCMCtrl(Context context, boolean bReadOnly, String itemidx) {
		super(context);
		mAdapter = new CMCtrlAdapter(bReadOnly);
		initCtrl(context, itemidx);
	}
	
	private void initCtrl(Context context, String itemidx) {
		
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.set_cm_ctrl, null);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        mListView = (ListView)view.findViewById(R.id.listView1);
        mTextView = (TextView)view.findViewById(R.id.textView1);
        
        // Validation needs mAdapter to be built already; the fallback reads key 0, so an empty key
        // list makes getItemKey throw IndexOutOfBoundsException here.
        setItemIdx(itemidx);
        Node node = HWProperty.getCMSingleNode("itemidx", this.mItemIdx);
        if (node != null) {
        	mTextView.setText(String.format(context.getString(R.string.address_with_value), 
        			node.getAttributes().getNamedItem("address").getTextContent()));
        }
        mTextView.setBackgroundColor(Color.GRAY);
        
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        
        // Both calls take the raw itemidx, not the validated mItemIdx. Each falls back to position
        // 0 when the key is not listed, which matches setItemIdx's fallback.
        mAdapter.setSelectedNodeKey(itemidx);
        mAdapter.setSelectedNodePos(itemidx);
        // Scrolls so the selected row sits at the top of the list.
        mListView.setSelectionFromTop(mAdapter.getSelectedNodePos(),0);
        
        addView(view);
	}
	
	private void setItemIdx(String itemidx) {
		// Example: null, "", "abc" or a number absent from the filtered keys all resolve to the
		// first listed key; "12" is kept only if the adapter holds it.
		if (itemidx == null || itemidx.length() < 1) {
			this.mItemIdx = (String) mAdapter.getItemKey(0);
		} else {
			if (TSKCommon.isNumber(itemidx) == false)
				this.mItemIdx = (String) mAdapter.getItemKey(0);
			else {
				if (mAdapter.key.contains(itemidx) == false)
					this.mItemIdx = (String) mAdapter.getItemKey(0);
				else
					this.mItemIdx = itemidx;
			}
				
		}
			
	}
	
	public String getItemIdx() {
		return this.mItemIdx;
	}
	
	public static String toString(String itemidx, Context context) {
		HWProperty.ControlItem item = HWProperty.controlItem.get(itemidx);
		if (item != null)
			return item.name;
		return "UNKNOWN";
	}
	
	public static int getImage(String itemidx) {
		HWProperty.ControlItem item = HWProperty.controlItem.get(itemidx);
		if (item != null)
			return HWProperty.imageFileMap.get(item.icon);
		return HWProperty.imageFileMap.get("motor");
	}
	
	/**
	 * Builds text like "dev_cc b 200 " followed by the address. The width token comes from the
	 * length attribute: 1 gives b, 2 gives w, and any other number gives dw, while cm_version
	 * "1.0" always uses w. Returns null when no node matches the index.
	 */
	public static String toASMParam(String itemidx) {
		String ret = "dev_cc ";
		Node node_item = HWProperty.getCMSingleNode("itemidx", itemidx);
		if (node_item == null) return null;
		
		if (TSKCommon.cm_version.equals("1.0")) {
			ret += "w 200 ";
		} else {
			int length = Integer.parseInt(node_item.getAttributes().getNamedItem("length").getTextContent());
			if (length == 1) {
				ret += "b 200 ";
			}
			else if (length == 2) {
				ret += "w 200 ";
			}
			else {
				ret += "dw 200 ";
			}
		}
					
		ret += node_item.getAttributes().getNamedItem("address").getTextContent();

		
		return ret;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		this.mItemIdx = (String) mAdapter.getItemKey(position);
		String address = HWProperty.getCMSingleNode("itemidx", this.mItemIdx).getAttributes().getNamedItem("address").getTextContent();
		this.mTextView.setText(String.format(this.getContext().getString(R.string.address_with_value), address));
		
		// Setting the key and then notifying makes getView rebind the visible rows, which moves
		// the highlight to the clicked item.
		this.mSelectedNodeKey = (String) mAdapter.getItemKey(position);
		mAdapter.notifyDataSetChanged();
	}
	
	public class CMCtrlAdapter extends BaseAdapter {

		class ViewHolder {
			ImageView iv;
			TextView tv;
		}

		private ColorStateList mBackupTextColor;
		/**
		 * Parallel lists: the same position in key, value and icon describes one item, so entries
		 * are always added to all three together.
		 */
		ArrayList<String> key = new ArrayList<String>();
		ArrayList<String> value = new ArrayList<String>();
		ArrayList<String> icon = new ArrayList<String>();
		
		
		String[] items = null;
		
		CMCtrlAdapter(boolean bReadOnly) {
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList nlist = null;
			try {
				// Selects every Item under the SubGroup whose key is cm; if evaluation fails,
				// nlist stays null and the adapter is left empty.
				nlist = (NodeList) xpath
						.evaluate("//Group/SubGroup[@key='cm']/Item",
								HWProperty.getCMDocument(),
								XPathConstants.NODESET);
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}

			if (nlist != null) {
				for (int i = 0; i < nlist.getLength(); i++) {
					String _itemidx = nlist.item(i).getAttributes().getNamedItem("itemidx").getTextContent();
					HWProperty.ControlItem item = HWProperty.controlItem.get(_itemidx);
					// Read-only mode keeps items whose rw text contains R, otherwise those
					// containing W, so an item marked "RW" appears in both modes.
					if ((bReadOnly == true && item.rw.contains("R"))
							|| (bReadOnly == false && item.rw.contains("W"))) {
						key.add(item.itemidx);
						value.add(item.name);
						icon.add(item.icon);
					}
				}
			}
		}

		public int getCount() {
			return value.size();
		}

		public Object getItem(int position) {
			return value.get(position);
		}
		
		public Object getItemKey(int position) {
			return key.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Rows are recycled: a new row inflates the layout and stores its views in a
			// ViewHolder tag, while a reused row just reads the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = ((Activity) getContext()).getLayoutInflater()
						.inflate(R.layout.list_item, null);
				holder.iv = (ImageView) convertView
						.findViewById(R.id.item_image);
				holder.tv = (TextView) convertView.findViewById(R.id.item_text);

				holder.tv.setTextAppearance(SetCMCtrl.this.getContext()
						, android.R.style.TextAppearance_Medium);
				// Saves the default text colour after the Medium style is applied, so unselected
				// rows can be restored after a selected row was turned black.
				this.mBackupTextColor = holder.tv.getTextColors();

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.iv.setImageResource(HWProperty.imageFileMap.get(icon.get(position)));
			holder.tv.setText(" " + getItem(position).toString());

			// Both branches set colours on every bind, because a recycled row may still carry
			// another item's highlight; binding the selected row also updates selectedChildPos.
			if (key.get(position).equals(SetCMCtrl.this.mSelectedNodeKey)) {
				convertView.setBackgroundColor(getResources().getColor(
						R.color.selected_bg_color));
				holder.tv.setTextColor(Color.BLACK);
				this.selectedChildPos = position;
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
				holder.tv.setTextColor(this.mBackupTextColor);
			}

			return convertView;
		}

		public void setSelectedNodeKey(String _key) {
			for (int i=0; i<key.size(); i++) {
				if (key.get(i).equals(_key) == true) {
					SetCMCtrl.this.mSelectedNodeKey = _key;
					return;
				}
			}
			
			// An unknown key selects the first item; with an empty key list this throws.
			SetCMCtrl.this.mSelectedNodeKey = key.get(0);
		}
		
		/**
		 * Position of the highlighted row, set by setSelectedNodePos and by getView when it binds
		 * the selected key; initCtrl reads it to scroll.
		 */
		int selectedChildPos;
		
		public void setSelectedNodePos(String _key) {
			if (this.key.indexOf(_key) >=0)		
				selectedChildPos = this.key.indexOf(_key);
			else
				selectedChildPos = 0;
		}
		
		public int getSelectedNodePos() {
			return this.selectedChildPos;
		}
	}

}
