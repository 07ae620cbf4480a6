/*
 * Shows task entries grouped in an expandable list and returns the chosen one to the caller. Group
 * titles come from one string array and each group's entries from their own array, in the order
 * the adapter's constructor adds them; a group's position picks the entry list at the same index.
 * Tapping an entry puts its value part into the "ReturnValue" extra, sets RESULT_OK and finishes.
 * On API 11 and above, touching outside the window also finishes it.
 */
package com.prinotra.mtask;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;

public class TskSelectActivity extends ExpandableListActivity {
    private ExpandableListAdapter mAdapter;

    public static final String RETURN_VALUE = "ReturnValue";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate installs the content.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        
        // Set up our adapter
        mAdapter = new TypeListAdapter();
        setListAdapter(mAdapter);

        ExpandableListView expListView = getExpandableListView();
        // Draws a light grey line between child rows.
        expListView.setChildDivider(new ColorDrawable(0xFFE0E0E0));
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(true);
        }
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
    		int groupPosition, int childPosition, long id) {

    		Intent intent = new Intent();
    		// Entries are "value::label"; for "a::Move" the returned string is "a".
    		intent.putExtra(RETURN_VALUE, mAdapter.getChild(groupPosition, childPosition).toString().split("::")[0]);
    		setResult(RESULT_OK, intent);
    		finish();
    		
    		// The result is already set and finish requested; the superclass return value is
    		// passed through.
    		return super.onChildClick(parent, v, groupPosition, childPosition, id);
    	}
    /**
     * Adapter listing the task groups and their entries, read from string array resources.
     * Each entry has the form "value::label".
     */
    public class TypeListAdapter extends BaseExpandableListAdapter {
    	ArrayList<String> groups = getNode(R.array.tsk_group);
    	ArrayList<ArrayList<String>> children = new ArrayList<ArrayList<String>>();
    	
    	/**
    	 * Entry arrays are added in a fixed order that must match the order of titles in the group
    	 * array; a null from getNode is skipped, which moves every later list up one index.
    	 */
    	TypeListAdapter() {
    		ArrayList<String> node = getNode(R.array.ollo_l2);
    		if(node != null) children.add(node);
    		
    		node = getNode(R.array.ollo_l3);
    		if(node != null) children.add(node);
    		
    		node = getNode(R.array.ollo_l4);
    		if(node != null) children.add(node);
    		
    		// Each of these three arrays sits in its own try block, so a lookup that throws leaves
    		// out only that group's entries and the adapter is still built.
    		try {
				node = getNode(R.array.dream_l2);
				if(node != null) children.add(node);			
    		} catch(Exception e) {}
    		try {
				node = getNode(R.array.dream_l3);
				if(node != null) children.add(node);			
    		} catch(Exception e) {}
    		try {
				node = getNode(R.array.dream_l4);
				if(node != null) children.add(node);			
    		} catch(Exception e) {}
    	}
    	/**
    	 * Copies a string array into a new list, creating the list on the first element, so an
    	 * empty array gives null rather than an empty list.
    	 */
    	private ArrayList<String> getNode(int rId) {
    		ArrayList<String> value = null;
    		for(String str : getResources().getStringArray(rId)) {
				if(value == null) value = new ArrayList<String>();				    					
				value.add(str);
    		}
    		return value;
    	}
    	@Override
    	public Object getChild(int groupPosition, int childPosition) {
    		return children.get(groupPosition).get(childPosition);
    	}
    	@Override
    	public long getChildId(int groupPosition, int childPosition) {
    		// Ids are plain positions, which hasStableIds reports as stable.
    		return childPosition;
    	}
    	@Override
    	public int getChildrenCount(int groupPosition) {
    		// Throws if groupPosition has no matching entry list.
    		return children.get(groupPosition).size();
    	}
    	
    	public TextView getGenericView() {
    		// Layout parameters for the ExpandableListView
    		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
    				ViewGroup.LayoutParams.FILL_PARENT, 
    				ViewGroup.LayoutParams.WRAP_CONTENT);
    		
    		TextView textView = new TextView(TskSelectActivity.this);
    		textView.setLayoutParams(lp);
    		// Center the text vertically
    		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    		return textView;
    	}
    	
    	@Override
    	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
    			ViewGroup parent) {				
    		// A recycled view keeps its text appearance; only padding, text and colours are set
    		// again below.
    		if(convertView == null) {
    			convertView = getGenericView();				
    			((TextView)convertView).setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium);
    		}

    		float dens = getResources().getDisplayMetrics().density;
    		// Left padding is 15 dp turned into pixels and rounded: at density 2.0, 15 * 2.0 + 0.5
    		// = 30.5 becomes 30. Top and bottom stay 10 raw pixels.
    		convertView.setPadding((int)(15 * dens + 0.5f), 10, 0, 10 );						
    		((TextView)convertView).setText(getChild(groupPosition, childPosition).toString().split("::")[1]);
    		((TextView)convertView).setTextColor(Color.BLACK);
    		convertView.setBackgroundColor(Color.WHITE);
    		return convertView;
    	}
    	
    	@Override
    	public Object getGroup(int groupPosition) {
    		return groups.get(groupPosition);
    	}
    	@Override
    	public int getGroupCount() {
    		return groups.size();
    	}
    	@Override
    	public long getGroupId(int groupPosition) {
    		return groupPosition;
    	}
    	@Override
    	public View getGroupView(int groupPosition, boolean isExpanded,
    			View convertView, ViewGroup parent) {				
    		// A new view is built for every group row; convertView is not reused.
    		TextView groupTextView = getGenericView();				
    		float dens = getResources().getDisplayMetrics().density;
    		// Groups are indented 35 dp, more than child rows; at density 1.5 this is 52.5 + 0.5 =
    		// 53 pixels.
    		groupTextView.setPadding((int)(35 * dens + 0.5f), 10, 0, 10 );
    		// Group titles use the same "value::label" form, and only the label is shown.
    		groupTextView.setText(getGroup(groupPosition).toString().split("::")[1]);				
    		groupTextView.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Large);
    		groupTextView.setTextColor(Color.BLACK);
    		groupTextView.setBackgroundColor(0xffeeeeee);
    		return groupTextView;
    	}
    	@Override
    	public boolean isChildSelectable(int groupPosition, int childPosition) {
    		return true;
    	}
    	
    	@Override
    	public boolean hasStableIds() {
    		return true;
    	}
    }
}
