/*
 * Lets the user pick a port and one of that port's auxiliary control items, both read from the XML
 * document that HWProperty.getCMDocument returns. AuxCtrlAdapter turns one port's comma-separated
 * item list into rows. In read-only mode it keeps only items whose rw flags contain "R", and
 * otherwise only those containing "W"; the spinner offers only ports that yield at least one row.
 * Picking a port rebuilds the adapter and reselects the current item, clicking a row records it,
 * and getPort and getItemIdx hand the choice back. The static helpers turn a port and item into a
 * label, an icon resource or a "dev_cc" command string.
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

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SetAuxCtrl extends LinearLayout implements AdapterView.OnItemClickListener {
	private ListView mListView;
	private Spinner mPortSpinner;
	private AuxCtrlAdapter mAdapter;
	/**
	 * Key of the highlighted row, written by the adapter's setSelectedNodeKey and by onItemClick
	 * and compared in getView to pick the row to highlight.
	 */
	private String mSelectedNodeKey;
	/**
	 * Item key reported by getItemIdx, set only through setItemIdx and onItemClick.
	 */
	private String mItemIdx;
	private boolean mReadOnly;
	
	public SetAuxCtrl(Context context, boolean readOnly, String port, String itemidx) {
		super(context);
		if(itemidx == null) itemidx = "";
		mReadOnly = readOnly;
		// A missing port falls back to "1" so the first adapter below can parse it as a Port node
		// index.
		if(port == null || port.length() < 1) port = "1";
		mAdapter = new AuxCtrlAdapter(mReadOnly, port);
		initCtrl(context, mReadOnly, port, itemidx);
	}
	
	private void initCtrl(Context context, boolean readOnly, String port, String itemidx) {
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.set_aux_ctrl, null);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mListView = (ListView)layout.findViewById(R.id.listView1);
		mPortSpinner = (Spinner)layout.findViewById(R.id.spinner1);
		
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// These calls only set the highlight and scroll position for this first adapter; mAdapter
		// is replaced further down.
		mAdapter.setSelectedNodeKey(itemidx);
		mAdapter.setSelectedNodePos(itemidx);
        mListView.setSelectionFromTop(mAdapter.getSelectedNodePos(), 0);
        
        ArrayList<String> portList = new ArrayList<String>();
        // len is read once from the first adapter, so the loop covers every Port node even though
        // mAdapter is reassigned inside it; port "n" is the n-th Port node. Example: with three
        // Port nodes where the second has no item usable in this mode, the list becomes {"1","3"}.
        for(int index=0, len=mAdapter.itemsByPort.length; index < len; index++) {
        	mAdapter = new AuxCtrlAdapter(mReadOnly, Integer.toString(index + 1));
        	if(mAdapter.key.isEmpty() == false) {
        		portList.add(Integer.toString(index + 1));
        	}
        }
        
        String[] ports = new String[portList.size()];
        for(int idx = 0; idx < ports.length; idx++) {
        	ports[idx] = portList.get(idx);
        }
        
        // setItemIdx below consults this adapter: the requested port's when that port has rows,
        // otherwise the first listed port's.
        if(portList.contains(port)) {
        	mAdapter = new AuxCtrlAdapter(mReadOnly, port);
        } else {
        	mAdapter = new AuxCtrlAdapter(mReadOnly, ports[0]);
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, ports);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPortSpinner.setAdapter(adapter);
        mPortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				String port = arg0.getItemAtPosition(arg2).toString();
				
				// A new adapter is built on every selection because each adapter holds the rows of
				// one port only.
				mAdapter = new AuxCtrlAdapter(mReadOnly, port);
				mListView.setAdapter(mAdapter);
				// An item this port lacks falls to the port's first item.
				setItemIdx(mItemIdx);
				mAdapter.setSelectedNodeKey(mItemIdx);
				mAdapter.setSelectedNodePos(mItemIdx);
		        mListView.setSelectionFromTop(mAdapter.getSelectedNodePos(), 0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
        // Selecting the port fires the listener above, which rebuilds the list for that port and
        // reselects mItemIdx. setItemIdx sets mItemIdx first, so the listener can reselect it.
        setItemIdx(itemidx);
        // indexOf gives -1 for a port absent from the list, and Math.max turns that into 0, the
        // same first port the adapter fell back to above.
        mPortSpinner.setSelection(Math.max(portList.indexOf(port), 0));
        
		addView(layout);
	}
	
	/**
	 * The spinner holds the port strings built in initCtrl, so this returns a 1-based port number
	 * as text.
	 */
	public String getPort() {
		return mPortSpinner.getSelectedItem().toString();
	}

	public void setPort() {
	}

	public String getItemIdx() {
		return mItemIdx;
	}

	/**
	 * Chooses the key mAdapter should report. An empty or null key picks the adapter's first row,
	 * or "" when it has none, and a key the adapter lists is kept and scrolled to. Nothing changes
	 * while mAdapter is null.
	 */
	private void setItemIdx(String itemidx) {
		if(mAdapter != null) {
			mItemIdx = "";
			if(itemidx == null || itemidx.length() < 1) {
				if(mAdapter.getCount() > 0) {
					mItemIdx = (String)mAdapter.getItemKey(0);
				}
			} else {
				int index = mAdapter.key.indexOf(itemidx);
				if(index >= 0) {
					mListView.setSelection(index);
					mItemIdx = itemidx;
				} else {
					mItemIdx = mAdapter.key.get(0);
				}
			}
		}
	}
	
	/**
	 * Looks the item's icon name up in HWProperty.imageFileMap, using the "aux_custom" entry when
	 * the item is unknown.
	 */
	public static int getImage(String itemidx) {
		HWProperty.ControlItem item = HWProperty.controlItem.get(itemidx);
		return item!=null ? HWProperty.imageFileMap.get(item.icon) : HWProperty.imageFileMap.get("aux_custom");
	}
	
	/**
	 * Example: port "2" and an item named Speed give "PORT[2]:Speed"; an unknown itemidx gives
	 * "UNKNOWN".
	 */
	public static String toString(String port, String itemidx) {
		HWProperty.ControlItem item = HWProperty.controlItem.get(itemidx);
		return item!=null ? "PORT["+port+"]:"+item.name : "UNKNOWN";
	}
	
	public static String toASMParam(String port, String itemidx) {
		String param = "dev_cc ";
		// Returns null when the document has no node with this itemidx.
		Node itemNode = HWProperty.getCMSingleNode("itemidx", itemidx);
		if(itemNode == null) return null;
		
        int length;
        // Under cm_version "1.0" every item counts as one unit wide and the "w" size is written.
        // Otherwise the "length" attribute picks "b" for 1, "w" for 2 and "dw" for any other
        // value.
        if("1.0".equals(TSKCommon.cm_version)) {
        	length = 1;
        	param += "w 200 ";
        } else {
            length = Integer.parseInt(itemNode.getAttributes().getNamedItem("length").getTextContent());
            if(length == 1) param += "b 200 ";
            else if(length == 2) param += "w 200 ";
            else param += "dw 200 ";
        }
        // Each port shifts the base address by one item width, up or down as given by "increase"
        int naddress = Integer.parseInt(itemNode.getAttributes().getNamedItem("address").getTextContent());
        // Example: address 100, length 2, port "3" gives 100 + 2*2 = 104 and "dev_cc w 200 104";
        // with increase "-" it gives 96 instead.
        if("-".equals(itemNode.getAttributes().getNamedItem("increase").getTextContent())) {
        	naddress = naddress - ((Integer.parseInt(port)-1) * length);
        } else {
        	naddress = naddress + ((Integer.parseInt(port)-1) * length);
        }
        
        param += naddress;
		return param;
	}

	/**
	 * Holds one port's rows as three parallel lists, key (itemidx), value (display name) and icon,
	 * all filled once in the constructor.
	 */
	public class AuxCtrlAdapter extends BaseAdapter {
		ArrayList<String> key = new ArrayList<String>();
		ArrayList<String> value = new ArrayList<String>();
		ArrayList<String> icon = new ArrayList<String>();
		/**
		 * Sized to the number of Port nodes, but only this adapter's own port entry is filled;
		 * initCtrl reads its length to count the ports.
		 */
		String[] itemsByPort = null;
		
		AuxCtrlAdapter(boolean readOnly, String port) {
			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xPath = xPathFactory.newXPath();
			NodeList nlistPort = null;
			NodeList nlistAux = null;
			try {
				nlistPort = (NodeList)xPath.evaluate("//PortInfo/Port", 
			            HWProperty.getCMDocument(), XPathConstants.NODESET);
				nlistAux = (NodeList)xPath.evaluate("//Group/SubGroup[@key='aux']/Item", 
			            HWProperty.getCMDocument(), XPathConstants.NODESET);
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
			
			Node node = null;
			if(nlistPort != null) {
				itemsByPort = new String[nlistPort.getLength()];
				// port is 1-based, so "1" reads the first Port node.
				int i = Integer.parseInt(port) - 1;
				node = nlistPort.item(i);
				itemsByPort[i] = node.getAttributes().getNamedItem("item").getTextContent();
				String[] items = itemsByPort[i].split(",");
				
				for(String item : items) {
					// Each listed item key is matched against the "key" attribute of the aux
					// SubGroup's Item nodes, so rows keep the order of the port's item list.
					for(int index=0; index<nlistAux.getLength(); index++) {
						if(item.equals(nlistAux.item(index).getAttributes().getNamedItem("key").getTextContent())) {
							String itemidx = nlistAux.item(index).getAttributes().getNamedItem("itemidx").getTextContent();
							HWProperty.ControlItem ctrlItem = HWProperty.controlItem.get(itemidx);
							// && binds tighter than ||, so this reads as (readOnly and rw has "R")
							// or (not readOnly and rw has "W").
							if(readOnly && ctrlItem.rw.contains("R") || 
									(readOnly == false) && ctrlItem.rw.contains("W")) {
								key.add(ctrlItem.itemidx);
								value.add(ctrlItem.name);
								icon.add(ctrlItem.icon);
							}
						}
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
		
		/**
		 * Default text colour taken from a newly inflated row and restored on rows that are not
		 * highlighted, so a recycled highlighted view loses its black text.
		 */
		private ColorStateList mBackupTextColor;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View rView;
			ViewHolder holder;
			
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = ((Activity)SetAuxCtrl.this.getContext()).getLayoutInflater().inflate(R.layout.list_item, null);
				holder.iv = (ImageView)convertView.findViewById(R.id.item_image);
				holder.tv = (TextView)convertView.findViewById(R.id.item_text);
				holder.tv.setTextAppearance(SetAuxCtrl.this.getContext(), android.R.style.TextAppearance_Medium);
				
				mBackupTextColor = holder.tv.getTextColors();
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			rView = convertView;
			holder.iv.setImageResource(HWProperty.imageFileMap.get(icon.get(position)));
			holder.tv.setText(" " + getItem(position).toString());
			
			// The row whose key equals the outer mSelectedNodeKey is highlighted, and its position
			// is stored in selectedChildPos while it is drawn.
			if(key.get(position).equals(mSelectedNodeKey)) {
				rView.setBackgroundColor(getResources().getColor(R.color.selected_bg_color));
				holder.tv.setTextColor(Color.BLACK);
				selectedChildPos = position;
			} else {
				rView.setBackgroundColor(Color.TRANSPARENT);
				holder.tv.setTextColor(mBackupTextColor);
			}
			
			return rView;
		}
		
		int selectedChildPos;
		/**
		 * Sets the outer mSelectedNodeKey to key when this adapter lists it, otherwise to the
		 * first row's key. With no rows it leaves the field unchanged.
		 */
		public void setSelectedNodeKey(String key) {
			if(this.key.size() == 0) return;
			for(int i=0; i<this.key.size(); i++) {
				if(key.equals(this.key.get(i))) {
					mSelectedNodeKey = key;
					return;
				}
			}
			mSelectedNodeKey = this.key.get(0);
			return;
		}
		/**
		 * selectedChildPos becomes the key's row, or 0 when the key is absent, ready for
		 * setSelectionFromTop.
		 */
		public void setSelectedNodePos(String key) {
			if(this.key.indexOf(key) >= 0) selectedChildPos = this.key.indexOf(key);
			else selectedChildPos = 0;
		}
		public int getSelectedNodePos() {
			return selectedChildPos;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Both the reported item and the highlight follow the clicked row; notifyDataSetChanged
		// makes getView redraw the rows so the highlight moves.
		mItemIdx = (String)mAdapter.getItemKey(arg2);
		mSelectedNodeKey = (String)mAdapter.getItemKey(arg2);
		mAdapter.notifyDataSetChanged();
	}
}
