package com.ralmetro.util.dlg.file;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralmetro.util.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Distributes the files to the file dialog list view.
 */
public class FileListAdapter extends BaseAdapter {

	/**
	 * The android context to use.
	 */
	private final Context context;

	/**
	 * The list of files managed by this adapter.
	 */
	private final ArrayList<FileData> items;

	/**
	 * Constructs a new list adapter.
	 * @param context The android context to use.
	 * @param items The list of files.
	 */
	public FileListAdapter(Context context, List<FileData> items) {

		super();
		// The list must be an ArrayList, as listFiles produces.
		this.items = (ArrayList<FileData>)items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Returns the position. FileDialog relies on this to recognise the up-folder row as id 0.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FileData file = items.get(position);
		TextViewWithImage textView = new TextViewWithImage(context);
		textView.setText(file.getName());
		int imageId;
		switch(file.getType()){
		case 0: imageId = R.drawable.up_folder; break;
		case 1: imageId = R.drawable.folder; break;
		case 2: imageId = R.drawable.file; break;
		// Unknown types map to -1, which hides the icon.
		default: imageId = -1;
		}
		textView.setImageResource(imageId);

		return textView;
	}
}
