/*
 * Presents a read-only text field with a drop-down button. Tapping the button scans for Wi-Fi
 * networks and lists their SSIDs in a dialog. Picking one writes the SSID into the field, enables
 * or clears an optional linked password field, and reports the network's security type (WPA2, WPA,
 * WEP or NONE) to the SelectedListener. The SSID list items and the scan results wcList are shared
 * by the scan, the adapter and the click handler. They stay index-aligned, with a blank entry at
 * index 0 meaning no network.
 */
package com.bravilin.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.R;
import com.lz.imageview.ImageUtils2;

import java.util.ArrayList;
import java.util.List;

public class MySpinner extends RelativeLayout {
	EditText editText;
	ImageView imageView;
	SelectedListener selectedListener;
	/**
	 * SSID labels shown in the dialog. After a scan, index i matches wcList index i, and index 0
	 * is the blank choice.
	 */
	List<String> items = new ArrayList<String>();
	Context context;
	EditText password;
	WifiManager wifiManager;
	/**
	 * Scan results behind the list, with a null placeholder at index 0 so positions line up with
	 * items.
	 */
	List<ScanResult> wcList = new ArrayList<ScanResult>();
	/**
	 * Makes setSpinner add the child views once per instance. Field initializers run before each
	 * constructor body, so it is false when checked there.
	 */
	boolean load = false;
	

	public interface SelectedListener {
		void onSelected(MySpinner arg0, String wifiPass);
	}

	public RelativeLayout getMySpinner() {
		return this;
	}
	
	public SpinnerAdapter getSpinnerAdapter(){
		return new SpinnerAdapter();
	}
	
	
	/**
	 * Returns whatever the field holds: the SSID from a pick, or text given to setText.
	 */
	public String getText(){
		return editText.getText().toString();
		
	}

	/**
	 * Reads the shared items list on every call, so it shows what the latest scan put there.
	 */
	public class SpinnerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return items.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			// Builds a new row on each call: a white label with 14dp text and 10dp padding.
			LinearLayout linearLayout = new LinearLayout(context);
			TextView textView = new TextView(context);
			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(params);
			textView.setText(items.get(arg0));
			textView.getPaint().setTextSize((int) ImageUtils2.dpToPx(context, 14));
			int padding = (int) ImageUtils2.dpToPx(context, 10);
			textView.setPadding(padding, padding, padding, padding);
			textView.setTextColor(Color.WHITE);
			linearLayout.addView(textView);
			return linearLayout;
		}
	}

	public MySpinner(final Context context, final AttributeSet attrs,
			SelectedListener selectedListener) {
		super(context, attrs);
		this.context = context;
		this.selectedListener = selectedListener;
		if (!load) {
			setSpinner();
		}
	}

	public MySpinner(Context context, SelectedListener selectedListener) {
		super(context);
		this.context = context;
		this.selectedListener = selectedListener;
		if (!load) {
			setSpinner();
		}
	}

	public void setItems(List<String> list) {
		this.items = list;
	}

	/**
	 * Adds a full-width disabled EditText that only displays the chosen SSID. A 40dp-wide drop
	 * button sits over its right end, and tapping it is the only way to open the list.
	 */
	private void setSpinner() {
		load = true;
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_VERTICAL);
		editText = new EditText(context);
		editText.setLayoutParams(params);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setEnabled(false);
		editText.setTextColor(Color.rgb(71, 71, 71));

		params = new LayoutParams(

		(int) ImageUtils2.dpToPx(context, 40),

		LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_RIGHT);
		params.addRule(CENTER_VERTICAL, TRUE);
		imageView = new ImageView(context);
		imageView.setLayoutParams(params);
		imageView.setImageResource(R.drawable.spinner_drop);
		imageView.setBackgroundColor(Color.argb(0, 255, 255, 255));
		int padding = (int) ImageUtils2.dpToPx(context, 6);
		imageView.setPadding(padding, padding, padding, padding);
		// listener is declared below, but instance field initializers run before the constructor
		// body calls this method, so it is already set.
		imageView.setOnClickListener(listener);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		this.addView(editText);
		this.addView(imageView);
	}

	View.OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Scans first so that items and wcList are filled before the dialog builds its adapter
			// over them.
			getWiFiList();
			new HotSpotDialog(context).show();
		}
	};

	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String ust = editText.getText().toString();
			if (password != null && ust.length() == 0) {
				password.setText("");
				password.setInputType(InputType.TYPE_NULL);
				password.setEnabled(false);
			} else if (password != null) {
				password.setInputType(InputType.TYPE_CLASS_TEXT);
				password.setEnabled(true);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	public void setPassword(EditText eText) {
		password = eText;
	}

	/**
	 * Sets the field without a scan. A linked password field is enabled with a visible-password
	 * input type, so typed characters show in the clear.
	 */
	public void setText(String text) {
		if (password != null) {
			password.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			password.setEnabled(true);
		}
		editText.setText(text);
	}

	private void getWiFiList() {
		// Both lists are cleared and rebuilt together so their indices stay paired.
		items.clear();
		wcList.clear();
		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// startScan only requests a scan. getScanResults returns the results the system holds now,
		// which may come from an earlier scan.
		wifiManager.startScan();
		wcList.addAll(wifiManager.getScanResults());
		// Placeholder matching the blank item added below, so dialog position n maps to wcList n.
		wcList.add(0, null);
		items.add(0, "");
		// Drops repeated SSIDs from both lists. A removal shifts later entries down, so i steps
		// back to recheck the same index. Example: results A, B, A give wcList null, A, B, A; at
		// i=3, A is found again and removed, leaving items "", A, B.
		for (int i = 1; i < wcList.size(); i++) {
			if (!items.contains(wcList.get(i).SSID)) {
				items.add(wcList.get(i).SSID);
			} else {
				wcList.remove(i);
				i--;
			}
		}
	}

	/**
	 * Shows the scanned SSIDs in a margined ListView whose adapter reads the same items list that
	 * getWiFiList fills.
	 */
	public class HotSpotDialog extends Dialog {

		public HotSpotDialog(Context context) {
			super(context, R.style.ContentOverlay);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			RelativeLayout relativeLayout = new RelativeLayout(getContext());
			ListView listView = new ListView(context);
			LayoutParams layoutParams = new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			layoutParams.leftMargin = (int) ImageUtils2.dpToPx(context, 3);
			layoutParams.rightMargin = (int) ImageUtils2.dpToPx(context, 3);
			layoutParams.topMargin = (int) ImageUtils2.dpToPx(context, 20);
			layoutParams.bottomMargin = (int) ImageUtils2.dpToPx(context, 20);
			listView.setPadding(5, 5, 5, 5);
			listView.setLayoutParams(layoutParams);
			listView.setBackgroundResource(R.drawable.popuwindow_shape1);
			listView.setDividerHeight(1);
			listView.setDivider(context.getResources().getDrawable(
					R.drawable.file_line));
			listView.setCacheColorHint(context.getResources().getColor(
					R.color.popuwindowback));

			relativeLayout.addView(listView);
			setContentView(relativeLayout);

			listView.setAdapter(new SpinnerAdapter());
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long id) {
					dismiss();
					editText.setText(items.get(arg2));
					// Stays empty for the blank row at position 0, so the listener then receives
					// an empty string.
					String cap = "";
					if (arg2 > 0) {
						cap = wcList.get(arg2).capabilities.toLowerCase();
						// wpa2 is tested before wpa because any text containing wpa2 also contains
						// wpa. "[WPA2-PSK-CCMP][ESS]" lowercased gives WPA2, and a network with
						// none of the three gives NONE.
						cap = cap.contains("wpa2") ? "WPA2"
								: cap.contains("wpa") ? "WPA"
										: cap.contains("wep") ? "WEP" : "NONE";
						// Compares the chosen SSID with the text just set, then enables and clears
						// the password field for new entry.
						if (items.get(arg2).equals(
								editText.getText().toString())
								&& password != null) {
							password.setEnabled(true);
							password.setText("");
							password.setInputType(InputType.TYPE_CLASS_TEXT);
						}
					} else {
						// Choosing the blank row clears and disables any linked password field.
						if (password != null) {
							password.setText("");
							password.setEnabled(false);
						}
					}
					if (selectedListener != null) {
						selectedListener.onSelected(MySpinner.this, cap);
					}
				}
			});
		}
	}
}
