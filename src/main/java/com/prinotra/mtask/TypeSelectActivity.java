/*
 * Shows instruction types in an expandable list with every group opened, and returns the chosen
 * type together with the line number the screen was started with. Group titles come from one
 * string array and each group's types from their own arrays. Tapping a row returns the value in
 * "ReturnValue" and the line number in "LineNumber" with RESULT_OK; tapping a row's description
 * view shows the description as a toast instead.
 */
package com.prinotra.mtask;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.mtask.sourcecontrol.TSKCommon;

import java.util.ArrayList;

public class TypeSelectActivity extends ExpandableListActivity {
    private ExpandableListAdapter mAdapter;
    /**
     * Line number read from the starting intent, 0 when absent, and returned unchanged with the
     * result.
     */
    private int mLineNumber;

    public static final String RETURN_VALUE = "ReturnValue";
    public static final String LINE_NUMBER = "LineNumber";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        
        // Set up our adapter
        mAdapter = new TypeListAdapter();
        setListAdapter(mAdapter);
        mLineNumber = getIntent().getIntExtra(LINE_NUMBER, 0);
        // Runs after setListAdapter so the list already has groups to expand.
        expandAllGroups();
    }
    
    private void expandAllGroups(){
        ExpandableListView expListView = getExpandableListView();
        expListView.setChildDivider(new ColorDrawable(0xFFE0E0E0));
    	
        // Before any group is expanded the list shows only group rows, so this count equals the
        // number of groups.
        int groupCount = expListView.getCount();
        for (int pos = groupCount - 1; pos >= 0; pos--) {
            expListView.expandGroup(pos);
        }
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
    		int groupPosition, int childPosition, long id) {

    		Intent intent = new Intent();
    		// For an entry "x::Move::Moves" the returned value is "x".
    		intent.putExtra(RETURN_VALUE, mAdapter.getChild(groupPosition, childPosition).toString().split("::")[0]);
    		intent.putExtra(LINE_NUMBER, mLineNumber);
    		setResult(RESULT_OK, intent);
    		finish();
    		
    		return super.onChildClick(parent, v, groupPosition, childPosition, id);
    	}
    /**
     * Adapter listing the instruction type groups and their entries, read from string array resources.
     * Each entry has the form "value::label::description".
     */
    public class TypeListAdapter extends BaseExpandableListAdapter implements View.OnClickListener{
    	ArrayList<String> groups = getNode(R.array.types_group);
    	ArrayList<ArrayList<String>> children = new ArrayList<ArrayList<String>>();
    	
    	/**
    	 * Arrays are added in the order of the titles in types_group; a null list is skipped,
    	 * which moves every later list up one index.
    	 */
    	TypeListAdapter() {
    		ArrayList<String> node = getNode(R.array.general_types);
    		if(node != null) children.add(node);
    		
    		node = getNode(R.array.run_types);
    		if(node != null) children.add(node);
    		
    		node = getNode(R.array.condition_types);
    		if(node != null) children.add(node);
    		
    		node = getNode(R.array.loop_types);
    		if(node != null) children.add(node);
    		
    		node = getNode(R.array.function_types);
    		if(node != null) children.add(node);
    	}
    	/**
    	 * Creates the list on the first element, so only an empty array gives null; if the
    	 * platform filter drops every entry the result is an empty list, not null.
    	 */
    	private ArrayList<String> getNode(int rId) {
    		ArrayList<String> value = null;
    		for(String str : getResources().getStringArray(rId)) {
				if(value == null) value = new ArrayList<String>();				    					
				// callback entries are hidden on the CM-100 platform
				if(!"CM-100".equals(TSKCommon.platform) || !str.startsWith("callback"))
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
    		return childPosition;
    	}
    	@Override
    	public int getChildrenCount(int groupPosition) {
    		return children.get(groupPosition).size();
    	}
    	
    	/**
    	 * Builds a group row: full width, wrapped height, text left and vertically centred, a 35
    	 * dp left indent and a light grey background. At density 2.0 the indent is 35 * 2.0 + 0.5
    	 * = 70.5, truncated to 70 pixels.
    	 */
    	public TextView getGenericView() {
    		// Layout parameters for the ExpandableListView
    		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
    				ViewGroup.LayoutParams.FILL_PARENT, 
    				ViewGroup.LayoutParams.WRAP_CONTENT);
    		
    		TextView textView = new TextView(TypeSelectActivity.this);
    		textView.setLayoutParams(lp);
    		// Center the text vertically
    		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    		
    		float dens = getResources().getDisplayMetrics().density;
    		textView.setPadding((int)(35 * dens + 0.5f), 10, 0, 10 );
    		textView.setBackgroundColor(Color.argb(255, 238, 238, 238));
    		return textView;
    	}
    	
    	@Override
    	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
    			ViewGroup parent) {				
    		if(convertView == null) {
    			// Child rows come from the expandable_list_chid_row layout, which must hold the
    			// childRow and descRow text views.
    			LayoutInflater li = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			convertView = li.inflate(R.layout.expandable_list_chid_row, null);
    		}
    		
    		((TextView)convertView.findViewById(R.id.childRow)).setText(getChild(groupPosition, childPosition).toString().split("::")[1]);
    		TextView descTView = (TextView)convertView.findViewById(R.id.descRow);
    		// The description is kept in the view's tag, so every entry needs a third "::" part;
    		// the adapter itself is the click listener that reads it back.
    		descTView.setTag(getChild(groupPosition, childPosition).toString().split("::")[2]);
    		descTView.setOnClickListener(this);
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
    		// Text appearance and colour are set only when a new view is built; a recycled one
    		// keeps them.
    		if(convertView == null) {
    			convertView = getGenericView();				
    			((TextView)convertView).setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Large);
    			((TextView)convertView).setTextColor(Color.BLACK);
    		}
    		((TextView)convertView).setText(getGroup(groupPosition).toString().split("::")[1]);
    		return convertView;
    	}
    	@Override
    	public boolean isChildSelectable(int groupPosition, int childPosition) {
    		return true;
    	}
    	
    	@Override
    	public boolean hasStableIds() {
    		return true;
    	}
		@Override
		public void onClick(View arg0) {
			// Shows the tag stored in getChildView, which is that row's description.
			Toast.makeText(getApplicationContext(), arg0.getTag().toString(), Toast.LENGTH_SHORT).show();
		}
    }
}
