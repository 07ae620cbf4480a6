/*
 * Lets the user browse folders and pick a .TSK file, or, in save mode, pick a folder and type a
 * file name, and hands the full path back as the RET_STRING_FILE_PATH result. mTitle holds the
 * current folder path and mCurrentFiles holds its filtered contents. Each navigation lists the
 * folder again, and getFilesList rebuilds mItems, where row 0 is ".." and row n is
 * mCurrentFiles[n-1], before a new MyArrayAdapter draws them. In mItems, directories carry a
 * leading "/", which marks them for the folder icon.
 */
package com.prinotra.mtask;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class ExplorerActivity extends ListActivity implements AdapterView.OnItemClickListener
{
	public static String RET_STRING_FILE_PATH = "return01";
	public static String EXTRA_PATH = "extra_path";
	public static String EXTRA_IS_SAVE_MODE = "extra_is_save_mode";
	
	private String mTitle;
	private String mPath;
	private boolean mSaveMode;
	
	private TextView mTitleView;
	private File[] mCurrentFiles;
	private String[] mItems;
	private FilenameFilter mFilter;
	private Comparator<File> mComparator;	
	
	private LinearLayout mFileNameLayout;
	private EditText mFileNameEdit;
	private Button mFileNameSave;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// A custom title must be requested before the content view is set; its layout is applied
		// further down with setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.explorer);
		
		if (getIntent() != null)
		{
			mPath = getIntent().getStringExtra(EXTRA_PATH);
			mSaveMode = getIntent().getBooleanExtra(EXTRA_IS_SAVE_MODE, false);
		}
		
		
		mFilter = new FilenameFilter()
		{
			public boolean accept(File dir, String filename)
			{
				File sel = new File(dir, filename);
				if (sel.isDirectory())
				{
					return true;
				}
				
				// Matching is case-insensitive, so "a.tsk" and "B.Tsk" both pass; every directory
				// passes so that it can be opened.
				return filename.toUpperCase().endsWith(".TSK");
			}
		};
		
		mComparator = new Comparator<File>()
		{

			@Override
			public int compare(File object1, File object2) 
			{
				// Prefixing directories with "/" makes them sort ahead of names that start with a
				// letter or digit, since '/' is below those characters: "/src" comes before
				// "a.tsk".
				String name1 = object1.isDirectory() ? "/" + object1.getName(): object1.getName();
				
				String name2 = object2.isDirectory() ? "/" + object2.getName(): object2.getName();

				return name1.compareToIgnoreCase(name2);
			}			
		};
		
		// Default start folder, replaced below when an EXTRA_PATH was passed.
		mTitle = Environment.getExternalStorageDirectory().getAbsolutePath() 
				 + File.separator + getString(R.string.home_folder1) + File.separator + getString(R.string.home_folder2);
		
		if (mPath != null)
		{
			mTitle = mPath;
		}
		
		if (mSaveMode)
		{
			mFileNameLayout = (LinearLayout)findViewById(R.id.filename_layout);
			mFileNameEdit = (EditText)findViewById(R.id.filename_edit);
			mFileNameSave = (Button)findViewById(R.id.filename_save);
			
			mFileNameLayout.setVisibility(View.VISIBLE);
			
			mFileNameSave.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent data = new Intent();
					// The typed name is appended unchanged to the folder now shown, e.g. ".../A"
					// and "prog.tsk" give ".../A/prog.tsk"; an empty field yields the folder path
					// with a trailing separator.
					data.putExtra(RET_STRING_FILE_PATH, mTitle + File.separator + mFileNameEdit.getText().toString());
					setResult(Activity.RESULT_OK, data);
					finish();
				}
			});			
		}
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.explorer_title);
		mTitleView = (TextView)findViewById(R.id.title);
		mTitleView.setText(mTitle);
		mTitleView.setSelected(true);

		// listFiles returns null for a missing or unreadable folder, and getFilesList then lists
		// only "..".
		mCurrentFiles = new File(mTitle).listFiles(mFilter);
		getFilesList();

		this.getListView().setOnItemClickListener(this);
	}
	
	private void getFilesList()
	{	
		// A null listing becomes an empty array, so the list still shows the ".." row.
		if (mCurrentFiles == null) mCurrentFiles = new File[0];
		if (mComparator == null)
		{
			return;
		}
		
		Arrays.sort(mCurrentFiles, mComparator);		
		
		int index = 1;			
		mItems = new String[mCurrentFiles.length + 1];
		mItems[0] = "..";		
		
		for (File file : mCurrentFiles)
		{						
			mItems[index++] = file.isDirectory() ? "/" + file.getName(): file.getName();
		}
		
		setListAdapter(new MyArrayAdapter(ExplorerActivity.this));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		Intent data = new Intent();
		
		if (position == 0)
		{
			// ".." does nothing at the external storage root, so browsing cannot go above it.
			if (mTitle.equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
			{
				return;
			}
			
			// Cuts off the last path segment: "/x/y/A/B" becomes "/x/y/A".
			mTitle = mTitle.substring(0, mTitle.lastIndexOf("/"));
			mTitleView.setText(mTitle);			
			
			mCurrentFiles = new File(mTitle).listFiles(mFilter);			
			getFilesList();
		}	
		else
		{
			// Rows are offset by one because row 0 is "..".
			if (mCurrentFiles[position - 1].isDirectory() == true)
			{
				mTitle = mCurrentFiles[position - 1].getAbsolutePath();
				mTitleView.setText(mTitle);
				
				mCurrentFiles = new File(mCurrentFiles[position - 1].getAbsolutePath()).listFiles(mFilter);				
				getFilesList();				
			}
			else
			{
				// In save mode, tapping a file does nothing; only the save button returns a path.
				if (!mSaveMode)
				{
					data.putExtra(RET_STRING_FILE_PATH, mCurrentFiles[position - 1].getAbsolutePath());
					setResult(Activity.RESULT_OK, data);
					finish();
				}				
			}
		}
	}
	
	class ViewHolder
	{
		ImageView iv;
		TextView tv;
	}
	
	class MyArrayAdapter extends ArrayAdapter
	{
		Context context;
		
		public MyArrayAdapter(Context context)
		{
			super(context, R.layout.list_item, mItems);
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
    			
    			convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.list_item, null);
    			
    			holder.iv = (ImageView)convertView.findViewById(R.id.item_image);                
                holder.tv = (TextView)convertView.findViewById(R.id.item_text);
                holder.tv.setTextSize(15);
                holder.tv.setTypeface(null, Typeface.BOLD);
                // getTextSize returns pixels, so the paddings scale with screen density: if 15sp
                // is 30 pixels, the row gets 30 on the left and 15 on the other sides, and the
                // text is indented by 30.
                int textSize = (int)holder.tv.getTextSize();
                holder.tv.setPadding(textSize, 0, 0, 0);
                holder.tv.setSingleLine();
                convertView.setPadding(textSize, textSize / 2, textSize / 2, textSize / 2);
                
                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                holder.iv.setLayoutParams(imgParams);
                
                convertView.setTag(holder);
    		}
    		else
    		{
    			holder = (ViewHolder)convertView.getTag();
    		}
    		
    		// Row 0 ("..") and the "/"-prefixed directory rows get the folder icon with the first
    		// "/" removed; ".." has no slash and is shown unchanged.
    		if (position != 0 && !mItems[position].startsWith("/"))
    		{
    			holder.iv.setImageResource(R.drawable.icon_tsk);
    			holder.tv.setText(mItems[position]);
    		}
    		else
    		{
    			holder.iv.setImageResource(R.drawable.icon_folder);
    			holder.tv.setText(mItems[position].replaceFirst("/", ""));
    		}
			
			return convertView;
    	}
	}
}
