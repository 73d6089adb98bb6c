/*
 * Shows a list of strings as rows, one per entry, by inflating setting_file_row when no recycled
 * row is given and putting the string in its file_text view. The list is held by reference, so
 * later changes show on the next layout pass. Each row's position is also its item id.
 */
package com.lz.imageview.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lz.R;

import java.util.ArrayList;
import java.util.List;

public class FileNameAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private List<String> fileNames;	
	private List<Object> placeholders = new ArrayList<>();
	
	public FileNameAdapter(Context context, List<String> file) {
		this.inflater = LayoutInflater.from(context);	
		this.fileNames = file;		
	}

	public int getCount() {
		return fileNames.size();
	}

	public Object getItem(int position) {
		return fileNames.get(position);
	}

	public long getItemId(int pos) {
	    return pos;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.setting_file_row, null);
		}
		TextView fileName = (TextView) convertView.findViewById(R.id.file_text);		
		fileName.setText(fileNames.get(position));			
		return convertView;
	}
}
