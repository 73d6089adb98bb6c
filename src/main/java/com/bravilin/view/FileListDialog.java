/*
 * Lets the user pick a storage folder by moving through a folder tree that starts from a list of
 * root folders. onCreate opens at the current cacheDir. Row taps go through goToChild into
 * getChildFileDir, and the back button goes through getParentFileDir. Both rebuild the shared name
 * list and a fresh FileNameAdapter from currentFolder. Leaving a root reaches a level keyed by a
 * File for /mnt/, where each row stands for one root by index. Create, rename and delete all
 * resolve typed or listed names against currentFolder, and the OK button is what finally writes
 * EZApplication.cacheDir.
 */
package com.bravilin.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.lz.imageview.download.CollatorComparator;
import com.lz.imageview.download.FileNameAdapter;
import com.lz.imageview.share.ImageInfoReader;
import com.bravilin.util.DialogUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Lets the user browse writable folders under the given roots and pick one as
 * EZApplication.cacheDir. Folders can be created, renamed, deleted or inspected only directly
 * inside a root; deeper levels are shown without the footer or long-click options.
 */
public class FileListDialog extends Dialog {

	ListView list;
	View foot;
	ImageView add_file_icon;
	Button ok;
	Button cancel;
	Button back;
	TextView folderText;
	/**
	 * Row labels shared by every adapter built here. At the /mnt/ level each entry matches
	 * rootPath by index; at any other level each entry is a child folder name that is resolved
	 * against currentFolder.
	 */
	ArrayList<String> name = new ArrayList<String>();
	/**
	 * The constructor replaces this list with the caller's list; membership tests on it decide
	 * whether the footer and long-click options are shown.
	 */
	ArrayList<File> rootPath = new ArrayList<File>();
	FileNameAdapter adapter;
	/**
	 * Folder whose rows are displayed; onCreate sets it to cacheDir and the navigation methods
	 * move it. A File for /mnt/ marks the level that lists the roots.
	 */
	File currentFolder = null;

	/**
	 * Seeds name with the root folder names, but onCreate's getChildFileDir clears and rebuilds it
	 * whenever cacheDir exists and is writable.
	 */
	public FileListDialog(Context context, ArrayList<File> rootPath) {
		super(context, R.style.ContentOverlay);
		this.rootPath = rootPath;
		for (int i = 0; i < rootPath.size(); i++) {
			name.add(rootPath.get(i).getName());
		}
	}

	/* 条目点击事件 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row position is passed unchanged; goToChild decides whether it indexes rootPath
			// or name.
			goToChild(position);
		}
	};

	AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// Options open only while the listing is a root, so every rename or delete target is a
			// folder directly inside a root. Returning true consumes the long press, so no
			// ordinary item click follows it.
			if (rootPath.contains(currentFolder)) {
				optionsList(position);
			}
			return true;
		}
	};

	/* 按钮点击事件 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_to_parent:
				getParentFileDir(currentFolder);
				break;
			case R.id.add_file_icon:
				setFolderName(null);
				break;
			case R.id.file_ok:
				// When the chosen folder already matches cacheDir by path, nothing is stored and
				// the dialog just closes.
				if (!currentFolder.getPath().equals(
						EZApplication.cacheDir.getPath())) {
					// Example: with roots [internal, external] on API level 19 (Android 4.4) or
					// higher, a folder whose path starts with rootPath.get(1) triggers a
					// confirmation first. The break skips dismiss(), so this dialog stays open
					// until the user confirms in the alert.
					if (rootPath.size() > 1
							&& EZApplication.sdkVersion >= 19
							&& currentFolder.getAbsolutePath().startsWith(
									rootPath.get(1).getPath())) {
						new AlertDialog.Builder(getContext())
								.setMessage(
										"检测到您的Android系统为4.4或以上，因系统原因，下载到外置SD卡的文件，卸载ez Share后会被系统清空，确定要选择该目录吗？")
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												EZApplication.cacheDir = currentFolder;
												ImageUtils2.setStorageFolder(
														getContext(),
														currentFolder.getPath());
												dismiss();
											}
										}).setNegativeButton(R.string.cancel, null)
								.create().show();
						break;
					}
					// Every other case stores the choice directly and hands its path to
					// ImageUtils2.setStorageFolder.
					EZApplication.cacheDir = currentFolder;
					ImageUtils2.setStorageFolder(getContext(),
							currentFolder.getPath());
				}
				dismiss();
				break;
			case R.id.file_cancel:
				dismiss();
				break;
			}
		}
	};

	/* 显示子目录 */
	private void getChildFileDir(File file) {
		// The listing changes only for a folder that exists and is writable. Otherwise name and
		// currentFolder keep their old values, and the steps below rebuild the list from those old
		// rows.
		if (file.exists() && file.canWrite()) {
			name.clear();
			currentFolder = file;
			folderText.setText(currentFolder.getPath());
			// Child directories are gathered only when the folder is itself a root. Below that
			// level name is left empty, so entering a first-level folder shows no rows.
			if (rootPath.contains(currentFolder)) {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						name.add(files[i].getName());
					}
				}
				if (name.size() > 0) {
					// The list is sorted with CollatorComparator before display.
					Collections.sort(name, new CollatorComparator());
				}
			}
		}
		// The footer and the long-click options go together, and only at root level. The count
		// checks keep the footer from being added twice or removed when it is absent.
		if (rootPath.contains(currentFolder)) {
			list.setOnItemLongClickListener(longClickListener);
			if (list.getFooterViewsCount() == 0) {
				list.addFooterView(foot);
			}
		} else {
			list.setOnItemLongClickListener(null);
			if (list.getFooterViewsCount() > 0) {
				list.removeFooterView(foot);
			}
		}
		// A new adapter is built on every move instead of notifying the old one, so the list
		// always reflects the current contents of name.
		adapter = new FileNameAdapter(getContext(), name);
		list.setAdapter(adapter);
	}

	/* 显示父目录 */
	private void getParentFileDir(File file) {
		// Backing out of a root leads to the /mnt/ level. Back and OK are disabled there, because
		// no folder can be chosen at that level.
		if (rootPath.contains(file)) {
			currentFolder = new File("/mnt/");
			name.clear();
			back.setEnabled(false);
			back.setTextColor(Color.GRAY);
			ok.setEnabled(false);
			folderText.setText("");
			// Example: with three roots, the rows are "alveTia (SDCrad)", "alveTia (ExtSDCrad)",
			// and then "alveTia (" followed by the name of the third root's parent folder and ")".
			// Row order matches rootPath order, which goToChild depends on.
			for (int i = 0; i < rootPath.size(); i++) {
				if (i == 0) {
					name.add("alveTia (SDCrad)");
				} else if (i == 1) {
					name.add("alveTia (ExtSDCrad)");
				} else {
					name.add("alveTia ("
							+ rootPath.get(i).getParentFile().getName() + ")");
				}
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			// Anywhere else, the move goes to the parent only if it exists and is writable. Unlike
			// getChildFileDir, this branch always lists the parent's child directories.
			File parent = file.getParentFile();
			if (parent.exists() && parent.canWrite()) {
				name.clear();
				currentFolder = parent;
				folderText.setText(currentFolder.getPath());
				File[] files = parent.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						name.add(files[i].getName());
					}
				}
				if (name.size() > 0) {
					Collections.sort(name, new CollatorComparator());
				}
			}
		}
		// At the /mnt/ level currentFolder is not in rootPath, so the footer is removed and long
		// clicks are switched off.
		if (rootPath.contains(currentFolder)) {
			list.setOnItemLongClickListener(longClickListener);
			if (list.getFooterViewsCount() == 0) {
				list.addFooterView(foot);
			}
		} else {
			list.setOnItemLongClickListener(null);
			if (list.getFooterViewsCount() > 0) {
				list.removeFooterView(foot);
			}
		}
		adapter = new FileNameAdapter(getContext(), name);
		list.setAdapter(adapter);
	}

	/**
	 * At the /mnt/ level the position picks a root directly. Everywhere else the row's name is
	 * resolved inside currentFolder.
	 */
	private void goToChild(int position) {
		File file;
		if (currentFolder.equals(new File("/mnt/"))) {
			file = rootPath.get(position);
		} else {
			file = new File(currentFolder, name.get(position));
		}
		// A root that does not exist is created with mkdir, which makes only that single level.
		if (rootPath.contains(file)) {
			if (!file.exists()) {
				file.mkdir();
			}
		}
		// Only writable directories can be entered. Back and OK are re-enabled here because they
		// were turned off at the /mnt/ level.
		if (file.canWrite() && file.isDirectory()) {
			back.setEnabled(true);
			back.setTextColor(Color.BLACK);
			ok.setEnabled(true);
			getChildFileDir(file);
		}
	}

	/**
	 * Opens an alert titled with the long-pressed row's name, offering delete, rename and details.
	 * position refers to name as it stood at the time of the long press.
	 */
	private void optionsList(final int position) {
		ListView listView = new ListView(getContext());
		listView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		DialogAdapter dadapter = new DialogAdapter();
		dadapter.strings.add(getContext().getResources().getString(R.string.folder_delete));
		dadapter.strings.add(getContext().getResources().getString(R.string.folder_rename));
		dadapter.strings.add(getContext().getResources().getString(R.string.pop_details));
		listView.setAdapter(dadapter);
		String[] options = { 
				getContext().getResources().getString(R.string.folder_delete), 
				getContext().getResources().getString(R.string.folder_rename),
				getContext().getResources().getString(R.string.pop_details)};
		final Dialog dialog = new AlertDialog.Builder(getContext())
				.setTitle(name.get(position))
				.setItems(options, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, final int which) {
						// currentFolder is a root here, because options open only at root level,
						// so this resolves to a first-level folder.
						final File folder = new File(currentFolder, name
								.get(position));
						switch (which) {
						case 0:
							// Deletion asks for confirmation first and runs only from the positive
							// button.
							new AlertDialog.Builder(getContext())
									.setTitle(R.string.save_setting_hint)
									.setMessage(R.string.conform_delete)
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													try {
														ArrayList<String> paths = new ArrayList<String>();
														// File paths are gathered before deletion, because
														// the folder can no longer be listed once it is
														// gone.
														collectFiles(folder, paths);
														if (ImageUtils2.deleteFile(
																getContext(),
																folder, true)) {
															// When the deleted folder was the storage folder,
															// storage falls back to its parent, which is the
															// root being shown.
															if (EZApplication.cacheDir
																	.equals(folder)) {
																EZApplication.cacheDir = folder
																		.getParentFile();
																ImageUtils2.setStorageFolder(
																		getContext(),
																		EZApplication.cacheDir
																				.getPath());
															}
															// The row is removed only when deletion reports
															// success, keeping name in step with the disk.
															name.remove(position);
															adapter
																	.notifyDataSetChanged();
														}
														// Scanning the paths collected before deletion asks the
														// media scanner to update them, so removed files drop out
														// of galleries.
														scanPaths(paths);
													} catch (Exception e) {
													}
												}
											}).setNegativeButton(R.string.cancel, null)
									.create().show();
							break;
						case 1:
							try {
								// Opens the rename form with the folder prefilled.
								setFolderName(folder);
								break;
							} catch (Exception e) {
								break;
							}
						case 2:
							// Opens the details view for the folder.
							showDetails(folder);
							break;
						}
					}
				}).create();
		dialog.show();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int which, long id) {
				final File folder = new File(currentFolder, name.get(position));
				switch (which) {
				case 0:
					new AlertDialog.Builder(getContext())
							.setTitle(R.string.save_setting_hint)
							.setMessage(R.string.conform_delete)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												if (ImageUtils2.deleteFile(
														getContext(), folder,
														true)) {
													if (EZApplication.cacheDir
															.equals(folder)) {
														EZApplication.cacheDir = folder
																.getParentFile();
														ImageUtils2.setStorageFolder(
																getContext(),
																EZApplication.cacheDir
																		.getPath());
													}
												}
												name.remove(position);
												adapter.notifyDataSetChanged();
											} catch (Exception e) {
											}
										}
									}).setNegativeButton(R.string.cancel,
									null).create().show();
					break;
				case 1:
					try {
						setFolderName(folder);
						break;
					} catch (Exception e) {
						break;
					}
				case 2:
					showDetails(folder);
					break;
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * A null selectFile means create a new folder; a non-null one means rename that folder. Either
	 * way the typed name is trimmed and resolved inside currentFolder.
	 */
	private void setFolderName(final File selectFile) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView tipText = new TextView(getContext());
		tipText.setLayoutParams(params);
		tipText.setText(R.string.create_new_folder_hint);
		tipText.setTextColor(Color.WHITE);
		final EditText editText = new EditText(getContext());
		editText.setLayoutParams(params);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		// Strips the character just before the cursor when it is one of / \ : < > * ? | ".
		// Example: typing "a/" leaves the cursor at 2; the "/" at index 1 is deleted, leaving "a".
		// Only the character just before the cursor is checked.
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					if (!TextUtils.isEmpty(s.toString())
							&& editText.getSelectionStart() != 0) {
						String lastChar = s.toString().substring(
								editText.getSelectionStart() - 1,
								editText.getSelectionStart());
						if (lastChar.equals("/") || lastChar.equals("\\")
								|| lastChar.equals(":") || lastChar.equals("<")
								|| lastChar.equals(">") || lastChar.equals("*")
								|| lastChar.equals("?") || lastChar.equals("|")
								|| lastChar.equals("\"")) {
							editText.getText().delete(
									editText.getSelectionStart() - 1,
									editText.getSelectionStart());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		layout.addView(tipText);
		layout.addView(editText);

		String title = null;
		if (selectFile == null) {
			title = getContext().getResources().getString(R.string.create_new_folder);
		} else {
			title = getContext().getResources().getString(R.string.folder_rename);
			// Renaming starts from the current name with the cursor placed at its end.
			editText.setText(selectFile.getName());
			editText.setSelection(editText.length());
		}
		new AlertDialog.Builder(getContext())
				.setTitle(title)
				.setView(layout)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Empty input closes the form without doing anything.
								if (editText.getText() == null
										|| editText.getText().toString()
												.equals("")) {
								} else {
									File newFolder = new File(currentFolder,
											editText.getText().toString()
													.trim());
									// Work happens only when the target name is free.
									if (!newFolder.exists()) {
										if (selectFile == null) {
											newFolder.mkdir();
										} else {
											// The cacheDir match and the old file paths are taken
											// before renameTo, because the old paths stop existing
											// once the rename succeeds.
											boolean isCurrentFolder = EZApplication.cacheDir
													.equals(selectFile);
											ArrayList<String> paths = new ArrayList<String>();
											collectFiles(selectFile, paths);
											boolean renameSuccess = selectFile
													.renameTo(newFolder);
											if (renameSuccess
													&& isCurrentFolder) {
												EZApplication.cacheDir = newFolder;
												ImageUtils2
														.setStorageFolder(
																getContext(),
																EZApplication.cacheDir
																		.getPath());
											}
											try {
												if (renameSuccess) {
													// Both old and new paths are scanned together, so
													// the media scanner can drop the old entries and
													// pick up the new ones.
													collectFiles(newFolder, paths);
													scanPaths(paths);
												}
											} catch (Exception e) {
											}
										}
										// Reloads the listing of currentFolder, which is a root
										// here, so the new or renamed folder shows up in sorted
										// order.
										getChildFileDir(currentFolder);
									} else if (selectFile == null
											|| !selectFile.getName().equals(
													editText.getText()
															.toString().trim())) {
										if (selectFile == null) {
											DialogUtils.showShortToast(
													getOwnerActivity(),
													getOwnerActivity()
															.getString(
																	R.string.folder_already_exist));
										} else {
											DialogUtils.showShortToast(
													getOwnerActivity(),
													getOwnerActivity()
															.getString(
																	R.string.folder_name_already_exist));
										}
									}

								}
							}
						}).setNegativeButton(R.string.cancel, null).create()
				.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_file_list);

		back = (Button) findViewById(R.id.back_to_parent);
		back.setOnClickListener(listener);
		ok = (Button) findViewById(R.id.file_ok);
		ok.setOnClickListener(listener);
		cancel = (Button) findViewById(R.id.file_cancel);
		cancel.setOnClickListener(listener);
		folderText = (TextView) findViewById(R.id.current_folder);
		folderText.setText("");
		// Browsing starts at the current storage folder, and mkdirs creates any missing parents so
		// the first listing has something to open.
		currentFolder = EZApplication.cacheDir;
		if (!currentFolder.exists()) {
			currentFolder.mkdirs();
		}
		list = (ListView) findViewById(R.id.file_list);
		foot = getLayoutInflater().inflate(R.layout.foot, null, false);
		add_file_icon = ((ImageView) foot.findViewById(R.id.add_file_icon));
		add_file_icon.setOnClickListener(listener);
		foot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFolderName(null);
			}
		});
		// The footer is added before the first setAdapter call, because older ListView versions
		// accept footers only before an adapter is set.
		list.addFooterView(foot);
		list.setOnItemClickListener(itemClickListener);
		adapter = new FileNameAdapter(getContext(), name);
		list.setAdapter(adapter);
		// This replaces the root names seeded by the constructor with the cacheDir listing, and
		// sets the footer and long-click state to match.
		getChildFileDir(currentFolder);
	}

	/**
	 * Plain string adapter. Each row is a new white layout holding black text in a view 80 px high
	 * with a 5 px left margin; convertView is not reused.
	 */
	class DialogAdapter extends BaseAdapter {
		ArrayList<String> strings = new ArrayList<String>();

		public int getCount() {
			return strings.size();
		}

		public Object getItem(int position) {
			return strings.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LinearLayout layout = new LinearLayout(getContext());
			layout.setBackgroundColor(Color.WHITE);
			TextView textView = new TextView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80);
			params.leftMargin = 5;
			textView.setLayoutParams(params);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(16);

			textView.setText(strings.get(position));
			layout.addView(textView);
			return layout;
		}

	}

	/**
	 * Builds one row with a label and a value side by side, taken from s[0] and s[1], so s must
	 * hold at least two entries.
	 */
	private LinearLayout detailView(String[] s) {
		LinearLayout view = new LinearLayout(getContext());
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		view.setOrientation(LinearLayout.HORIZONTAL);
		view.setPadding(5, 5, 5, 5);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		TextView textViewName = new TextView(getContext());
		textViewName.setLayoutParams(params);
		textViewName.setTextSize(16);
		textViewName.setTextColor(Color.WHITE);
		textViewName.setText(s[0]);
		TextView textViewSize = new TextView(getContext());
		textViewSize.setLayoutParams(params);
		textViewSize.setTextSize(16);
		textViewSize.setTextColor(Color.WHITE);
		textViewSize.setText(s[1]);
		view.addView(textViewName);
		view.addView(textViewSize);
		return view;
	}

	/**
	 * Shows four rows: name, recursive-looking size from ImageUtils2.getFileSize, photo and video
	 * counts, and the last-modified date.
	 */
	private void showDetails(File file) {
		LinearLayout details = new LinearLayout(getContext());
		details.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		details.setOrientation(LinearLayout.VERTICAL);
		details.addView(detailView(new String[] { getContext().getResources().getString(R.string.filename),
				file.getName() + "" }));
		details.addView(detailView(new String[] { getContext().getResources().getString(R.string.filesize),
				ImageInfoReader.formatFileSize(ImageUtils2
						.getFileSize(file))
						+ "" }));
		int counts[] = getCounts(file);
		details.addView(detailView(new String[] {
				getContext().getResources().getString(R.string.folder_content),
				getContext().getResources().getString(R.string.photo_gallery) + counts[0] + ", "
						+ getContext().getResources().getString(R.string.video_gallery) + counts[1] }));
		details
				.addView(detailView(new String[] { getContext().getResources().getString(R.string.folder_lastmodified),
						ImageUtils2.formatDate(new Date(file.lastModified()))
								+ "" }));
		new AlertDialog.Builder(getContext()).setTitle(R.string.pop_details)
				.setView(details).setNegativeButton(R.string.ok, null).create()
				.show();
	}

	/**
	 * Walks the tree depth first and adds only file paths, never directory paths. A null listing,
	 * such as for a non-directory or unreadable folder, adds nothing.
	 */
	private void collectFiles(File dir, ArrayList<String> paths) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				collectFiles(f, paths);
			} else {
				paths.add(f.getPath());
			}
		}
	}

	/**
	 * All paths go in a single request with no MIME types and no completion callback.
	 */
	private void scanPaths(ArrayList<String> paths) {
		MediaScannerConnection.scanFile(getContext(),
				paths.toArray(new String[paths.size()]), null, null);
	}

	/**
	 * Returns [photos, videos] counted among direct children only; files in subfolders are not
	 * counted.
	 */
	private int[] getCounts(File file) {
		return new int[] { file.listFiles(new MyFileFilter(0)).length,
				file.listFiles(new MyFileFilter(1)).length };
	}

	/**
	 * Type 0 accepts photos and type 1 accepts videos; any other type, and any directory, is
	 * rejected.
	 */
	private class MyFileFilter implements FileFilter {
		int type = 0;

		public MyFileFilter(int type) {
			this.type = type;
		}

		@Override
		public boolean accept(File file) {
			if (file.isDirectory()) {
				return false;
			} else {
				if (type == 0) {
					// The lower-cased name check means "IMG.JPG" counts even if isPhotoFile
					// rejects it; any name ending in "jpg" matches.
					return (EZApplication.shareManager.isPhotoFile(file.getName()) || file
							.getName().toLowerCase().endsWith("jpg"));
				} else if (type == 1) {
					return EZApplication.shareManager.isVideoFile(file.getName());
				}
			}
			return false;
		}
	}
}
