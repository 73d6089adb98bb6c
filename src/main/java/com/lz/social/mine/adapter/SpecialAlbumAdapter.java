/*
 * Backs a grid of a user's albums, where each cell shows the album title and a nested grid of
 * covers. When built with fromType 3, position 0 is an extra tile that creates an album, so every
 * album sits one position later and getAlbum subtracts one. Long-pressing a cell reveals its
 * delete button and records it in deleteButtons, and the delete dialog receives this adapter as
 * its callback. Add results, delete results and cancels all reach AlbumHandler as messages, which
 * updates albums, the selection map and editMode before refreshing the grid.
 */
package com.lz.social.mine.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.R;
import com.lz.social.model.AlbumInfo;
import com.lz.social.mine.handler.AlbumAddHandler;
import com.lz.view.MTouchInterceptGridView;
import com.bravilin.ui.activity.mine.AlbumsDialogActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.MagazineDeleteHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.DeleteMagezineDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class SpecialAlbumAdapter extends BaseAdapter implements
		DeleteMagezineDialog.DeleteHandler {
	private List<AlbumInfo> albums;
	private Context context;
	private LayoutInflater inflater;
	private boolean fromCenter;
	private String uid;
	private int fromType;
	/**
	 * Set true by a long press that reveals a delete button, and cleared by resetDeleteState or
	 * when no revealed button remains; this class never reads it.
	 */
	public boolean editMode = false;

	private AlbumHandler handler;

	/**
	 * Position and button of the delete in flight, set by itemDelete and used when its result
	 * arrives; deletePosition becomes -1 after a successful delete.
	 */
	private int deletePosition;
	private ImageButton deleteButton;

	/**
	 * Maps the text after the four-character new-album prefix to the full name, so a default-named
	 * album ending in 2 is stored under key "2"; nextNewAlbumName probes these keys.
	 */
	private Map<String, String> albumNames = new HashMap<String, String>();
	/**
	 * Maps an adapter position to the delete button revealed there. getView restores visibility
	 * from these keys because cells are recycled.
	 */
	private Map<Integer, ImageButton> deleteButtons = new HashMap<Integer, ImageButton>();

	private Dialog loadingDialog;

	public SpecialAlbumAdapter(Context context, List<AlbumInfo> albums,
			String uid, int fromType) {
		this.context = context;
		this.albums = albums;
		this.uid = uid;
		this.fromType = fromType;
		// Only fromType 3 adds the leading create tile, the position offset and long-press delete.
		this.fromCenter = (fromType == 3);

		inflater = LayoutInflater.from(context);
		handler = new AlbumHandler();

		buildNameMap();
	}

	private void cacheNewAlbumName(String name) {
		if (name.startsWith("新建专辑")) {
			String nkey = name.substring(4);
			if (!albumNames.containsKey(nkey)) {
				albumNames.put(nkey, name);
			}
		}
	}

	private void buildNameMap() {
		albumNames.clear();

		for (AlbumInfo album : albums) {
			if (album.name.startsWith("新建专辑")) {
				String nkey = album.name.substring(4);
				albumNames.put(nkey, album.name);
			}
		}
	}

	/**
	 * The server result comes back to AlbumHandler as WHAT_ADD, carrying the request object, which
	 * also remembers the chosen name.
	 */
	private void createAlbum() {
		Bundle params = new Bundle();

		final String name = nextNewAlbumName();
		params.putString("name", name);

		final AlbumAddHandler addHandler = new AlbumAddHandler();
		addHandler.addAlbum(context, params, new BaseHandler.IRequestCallBack() {
			public void doingCallBack() {
				handler.sendMessage(handler.obtainMessage(
						AlbumHandler.WHAT_ADD, addHandler));
			}
		}, name);
	}

	/**
	 * Returns the prefix plus the smallest positive integer that is not already a key: with keys
	 * 1, 2 and 4 it stops at 3.
	 */
	private String nextNewAlbumName() {
		int i = 1;
		while (albumNames.containsKey("" + i)) {
			i++;
		}

		return "新建专辑" + i;
	}

	public AlbumInfo getAlbum(int pos) {
		// When the create tile is present, adapter position 1 is album 0, so position 0 must not
		// be passed in that mode.
		if (fromCenter) {
			return albums.get(pos - 1);
		}
		return albums.get(pos);
	}

	@Override
	public int getCount() {
		return fromCenter ? albums.size() + 1 : albums.size();
	}

	@Override
	public Object getItem(int position) {
		return getAlbum(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private class ViewHolder {
		TextView title;
		MTouchInterceptGridView contentGrid;
		ImageButton deleteButton;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The create tile is inflated anew each time and carries no tag. If it is recycled into an
		// album cell, the tag check below inflates a fresh cell.
		if (fromCenter && position == 0) {
			convertView = inflater.inflate(R.layout.special_add, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					MainUtils.wWidth / 2, MainUtils.wWidth / 2));
			Button add = (Button) convertView.findViewById(R.id.add);
			add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createAlbum();
				}
			});
		} else {
			final ViewHolder vh;
			if (convertView != null && convertView.getTag() != null) {
				vh = (ViewHolder) convertView.getTag();
			} else {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_mine_special, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						MainUtils.wWidth / 2 - 20, MainUtils.wWidth / 2));
				vh.title = (TextView) convertView.findViewById(R.id.title_text);
				vh.contentGrid = (MTouchInterceptGridView) convertView
						.findViewById(R.id.gv_special_content);
				vh.deleteButton=(ImageButton) convertView.findViewById(R.id.delete_speclia);
				convertView.setTag(vh);
			}

			// A recycled cell shows its button only if its current position is recorded, whatever
			// state the view had before.
			if (deleteButtons.containsKey(position)) {
				vh.deleteButton.setVisibility(View.VISIBLE);
			} else {
				vh.deleteButton.setVisibility(View.GONE);
			}

			vh.title.setText(getAlbum(position).name);

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Activity activity = (Activity) context;
					Intent intent = new Intent(context,
							AlbumsDialogActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("albumid", getAlbum(position).id);
					bundle.putString("album", getAlbum(position).name);
					bundle.putString("uid", uid);
					bundle.putBoolean("isfromcenter", fromCenter);
					intent.putExtras(bundle);
					activity.startActivityForResult(intent, 33);
				}
			});

			if (fromCenter) {
				final ViewHolder longPressHolder = vh;
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Only a hidden button is revealed and recorded, so repeating the long
						// press changes nothing. Returning true consumes the event, so no click
						// follows.
						if (longPressHolder.deleteButton.getVisibility() == View.GONE) {
							longPressHolder.deleteButton
									.setVisibility(View.VISIBLE);
							deleteButtons.put(position,
									longPressHolder.deleteButton);
							editMode = true;
						}
						return true;
					}
				});
			}
			final ViewHolder clickHolder = vh;
			// The dialog gets the album id, position, button and this adapter as its
			// DeleteHandler, which can be reached through itemDelete or dialogCancel.
			vh.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					(new DeleteMagezineDialog(context, true,
							getAlbum(position).id, position, clickHolder.deleteButton,
							SpecialAlbumAdapter.this)).show();
				}
			});

			AlbumCoverAdapter contentAdapter = new AlbumCoverAdapter(
					this.context, getAlbum(position).covers);
			vh.contentGrid.setAdapter(contentAdapter);
		}

		return convertView;
	}

	public void exitEditMode() {
		resetDeleteState();
	}

	@Override
	public void itemDelete(String id, int position, ImageButton deleteButton) {
		showLoading();
		deletePosition = position;
		this.deleteButton = deleteButton;

		Bundle params = new Bundle();
		params.putString("albumid", id);
		final MagazineDeleteHandler deleteHandler = new MagazineDeleteHandler();
		deleteHandler.request(context, params, new BaseHandler.IRequestCallBack() {
			public void doingCallBack() {
				handler.sendMessage(handler.obtainMessage(
						AlbumHandler.WHAT_DELETE, deleteHandler));
			}
		}, fromType);
	}

	/**
	 * Built in the adapter's constructor, so it handles messages on that thread's Looper. Each
	 * message first hides the loading dialog, including adds and cancels, which never showed one.
	 */
	public class AlbumHandler extends Handler {
		public static final int WHAT_ADD = 0x1;
		public static final int WHAT_DELETE = 0x2;
		public static final int WHAT_CANCEL = 0x3;

		@Override
		public void handleMessage(Message msg) {
			hideLoading();

			switch (msg.what) {
			case WHAT_ADD:
				AlbumAddHandler addHandler = (AlbumAddHandler) msg.obj;
				if (StringUtils.isEmpty(addHandler.getErrorMsg())) {
					// Success needs an empty error message and status ok. The new album goes to
					// index 0, so with the create tile it shows at position 1.
					if (addHandler.getResult().status.equals("ok")) {
						String name = addHandler.getAlbumName();
						AlbumInfo album = new AlbumInfo();
						album.name = name;
						album.id = addHandler.getResult().albumId;

						albums.add(0, album);

						cacheNewAlbumName(name);

						// The insert shifts positions, so recorded selections are dropped rather
						// than remapped.
						resetDeleteState();

						notifyDataSetChanged();
					} else {
						DialogUtils.showLongToast((Activity) context, "添加专辑失败");
					}
				} else {
					DialogUtils.showLongToast((Activity) context,
							addHandler.getErrorMsg());
				}
				break;
			case WHAT_DELETE:
				MagazineDeleteHandler dh = (MagazineDeleteHandler) msg.obj;

				if (StringUtils.isEmpty(dh.getErrorMsg())) {
					if (dh.getResult().equalsIgnoreCase("ok")) {
						if (deleteButton != null) {
							deleteButton.setVisibility(View.GONE);
						}
						// Position 0 is the create tile, so only positions from 1 upward map to an
						// album.
						if (deletePosition >= 1) {
							if (deleteButtons.containsKey(deletePosition)) {
								deleteButtons.remove(deletePosition);
							}
							// Keys above the deleted position move down by one: with selections at
							// 2 and 5, deleting 2 leaves a single selection at 4.
							Map<Integer, ImageButton> shifted = new HashMap<Integer, ImageButton>();
							for (Map.Entry<Integer, ImageButton> e : deleteButtons.entrySet()) {
								int key = e.getKey();
								shifted.put(key > deletePosition ? key - 1 : key, e.getValue());
							}
							deleteButtons.clear();
							deleteButtons.putAll(shifted);
							if (isDeleteSelectionEmpty()) {
								editMode = false;
							}

							// The list index is one less than the position because of the create
							// tile.
							albums.remove(deletePosition - 1);
						}

						notifyDataSetChanged();

						deleteButton = null;
						deletePosition = -1;

					} else {
						Toast.makeText(context, "删除失败!", Toast.LENGTH_LONG).show();
					}
				} else {
					DialogUtils.showLongToast((Activity) context,
							dh.getErrorMsg());
				}
				break;
			case WHAT_CANCEL:
				ImageButton deleteButton = (ImageButton) msg.obj;
				deleteButton.setVisibility(View.GONE);
				int position = msg.arg1;

				if (deleteButtons.containsKey(position)) {
					deleteButtons.remove(position);
				}
				if (isDeleteSelectionEmpty()) {
					editMode = false;
				}

				break;
			}
		}
	}

	public boolean isDeleteSelectionEmpty() {
		return deleteButtons.isEmpty();
	}

	@Override
	public void dialogCancel(int position, ImageButton deleteButton) {
		// Packs the button into obj and its position into arg1, which WHAT_CANCEL unpacks on the
		// handler's thread.
		Message msg = new Message();
		msg.what = AlbumHandler.WHAT_CANCEL;
		msg.obj = deleteButton;
		msg.arg1 = position;
		handler.sendMessage(msg);
	}

	/**
	 * Buttons that are already visible stay so until their cell is rebound, when getView hides any
	 * position no longer recorded.
	 */
	public void resetDeleteState() {
		deleteButtons.clear();
		editMode = false;
	}

	/**
	 * Does not notify the grid. The name map is rebuilt so that new default names stay unique
	 * against the new list.
	 */
	public void setAlbums(List<AlbumInfo> albums) {
		this.albums = albums;
		buildNameMap();
	}

	public void showLoading() {
		// Each call creates a new dialog and replaces the reference, so hideLoading reaches only
		// the latest one.
		loadingDialog = new AlertDialog.Builder(context).create();
		loadingDialog.show();
		loadingDialog.setContentView(R.layout.dialog_loading_process);
	}

	public void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
}
