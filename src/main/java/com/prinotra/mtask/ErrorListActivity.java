/*
 * Lists the entries of TSKCompiler.errorList and, when one is tapped, returns its line number to
 * the caller as a result and closes. Each entry is split on "::": the first part is the line, and
 * the second is parsed as an int and looked up as a string resource for the message text.
 */
package com.prinotra.mtask;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotra.mtask.sourcecontrol.TSKCompiler;

public class ErrorListActivity extends ListActivity
{
	
    public static final String LINE_NUMBER = "LineNumber";
    
      /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.error_list);
        
        ErrorArrayAdapter itemsAdapter = new ErrorArrayAdapter(this);
        setListAdapter(itemsAdapter);
        getListView().setScrollbarFadingEnabled(false);
               
        Button close = (Button)findViewById(R.id.close_btn);
        close.setOnClickListener(new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View v) 
			{
				// Closing this way sets no result, so the caller gets Activity's default
				// RESULT_CANCELED.
				finish();
			}
		});
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
    	super.onListItemClick(l, v, position, id);
    	// For an entry "12::N", tokens[0] is "12" and is returned as the int 12; a first part that
    	// is not a number makes parseInt throw.
    	String [] tokens = TSKCompiler.errorList.get(position).split("::");
    	
    	Intent data = new Intent();
    	data.putExtra(LINE_NUMBER, Integer.parseInt(tokens[0]));
    	setResult(RESULT_OK, data);
    	
    	finish();
    }
    
    class ViewHolder
    {
    	TextView tv_line;
    	TextView tv_string;
    }
    
    class ErrorArrayAdapter extends ArrayAdapter
    {
    	Context context;
    	
    	public ErrorArrayAdapter(Context context)
    	{
    		// The adapter is backed by the shared errorList itself, so the rows follow that list's
    		// order and count.
    		super(context, R.layout.errlist_row, TSKCompiler.errorList);
    		this.context = context;
    	}
    	
    	@Override
        public View getView(int position, View convertView, ViewGroup parent)
    	{
    		// A ViewHolder keeps references to children views to avoid unneccessary calls
    		// to findViewById() on each row.
    		
    		ViewHolder holder;
    		if (convertView == null)
    		{
    			holder = new ViewHolder();
    			
    			convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.errlist_row, null);
    			
    			holder.tv_line = (TextView)convertView.findViewById(R.id.err_line_num);  
    			holder.tv_string = (TextView)convertView.findViewById(R.id.err_string);  
               
    			convertView.setTag(holder);
    		}
    		else
    		{
    			holder = (ViewHolder)convertView.getTag();
    		}
    		
    		String [] tokens = TSKCompiler.errorList.get(position).split("::");
    		
    		// Line "0" means the error has no line, so the line view is left empty.
    		if (!tokens[0].equals("0"))
    		{
    			holder.tv_line.setText(tokens[0]);
    		}
    		else
    		{
    			holder.tv_line.setText("");
    		}
    		
    		// getText here resolves to the enclosing activity's getText(int), so tokens[1] must be
    		// a valid string resource id.
    		holder.tv_string.setText(getText(Integer.parseInt(tokens[1])));
    		
			return convertView;
    		
    	}
    }
}
