/*
 * Shows CollectItem magazines as 16:9 cards and routes the row actions: tapping a cover opens
 * WebpagePreview, and tapping an author avatar builds a UserProfileHandler. For type 1, the edit
 * and delete buttons are shown. Edit and delete requests go through request objects whose
 * callbacks post a Message to the adapter's Handler. That handler closes the loading dialog and
 * acts on the result by its what code: it opens an editor, drops a deleted item, or opens a user
 * screen. A delete records the row index in pendingPosition before the request starts, so the
 * result message knows which item to remove. The type given at construction decides whether author
 * views and buttons appear, and which argument name the delete request uses.
 */
package com.lz.social.mine.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lz.R;
import com.lz.social.model.CollectItem;
import com.lz.social.model.UserProfile;
import com.lz.social.square.handler.UserProfileHandler;
import com.bravilin.ui.activity.magazine.WebpagePreview;
import com.bravilin.ui.activity.magazine.classic.WebpageEditActivity;
import com.bravilin.ui.activity.magazine.dynamic.MagazineEditActivity;
import com.bravilin.ui.activity.mine.BusinessActivity;
import com.bravilin.ui.activity.mine.GuestActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.ui.handler.ClassicDetailHandler;
import com.bravilin.ui.handler.DynamicDetailHandler;
import com.bravilin.ui.handler.MagazineDeleteHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.ImageUtils;
import com.bravilin.util.MainUtils;
import com.bravilin.util.StringUtils;
import com.bravilin.view.CircularImage;
import com.bravilin.view.DeleteMagezineDialog;
import com.bravilin.view.RoundAngleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class MagazineListAdapter extends BaseAdapter implements DeleteMagezineDialog.DeleteHandler {

	private Context context;
	private List<CollectItem> items;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions faceOptions;
	private DisplayImageOptions avatarOptions;
	private int type = 0;
	/**
	 * Holds buttons keyed by row position. Entries are removed after a successful delete or a
	 * cancelled dialog, and clearButtons empties it.
	 */
	private Map<Integer, ImageButton> buttons = new HashMap<Integer, ImageButton>();
	/**
	 * Row index of the delete in flight. It is set to -1 after a successful delete.
	 */
	private int pendingPosition;
	private ImageButton pendingButton;
	/**
	 * Holds the most recent dialog from showLoading. Each call creates a new dialog and replaces
	 * this reference.
	 */
	private Dialog loadingDialog;
	// what: 1 user profile, 2 delete result, 3 delete cancelled, 10 dynamic detail, 20 classic detail
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every message closes the spinner first. The extra calls in cases 10 and 20 do
			// nothing, because dismissLoading checks isShowing.
			dismissLoading();
			String errorMsg = null;
			switch (msg.what) {
			case 1:
				UserProfileHandler userProfileHandler = (UserProfileHandler) msg.obj;
				errorMsg = userProfileHandler.getErrorMsg();
				// An empty error message means the request succeeded, but the profile itself can
				// still be null, which gets its own toast.
				if (StringUtils.isEmpty(errorMsg)) {
					UserProfile userProf = userProfileHandler.getUserProfile();
					if (userProf == null)
						DialogUtils.showLongToast((Activity) context, "访问用户信息失败!");
					else {
						UserProfile.UserInfo user = userProf.userInfo;
						String userID = userProfileHandler.getUserId();
						// A userType of 10 opens GuestActivity and any other value opens
						// BusinessActivity. Both receive the requested user id as attentionUid.
						if (user.userType == 10) {
							Intent intent = new Intent();
							intent.setClass(context, GuestActivity.class);
							intent.putExtra("attentionUid", userID);
							context.startActivity(intent);
							((Activity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						} else {
							Intent intent = new Intent();
							intent.setClass(context, BusinessActivity.class);
							intent.putExtra("attentionUid", userID);
							context.startActivity(intent);
							((Activity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						}
					}
				} else {
					DialogUtils.showLongToast((Activity) context, userProfileHandler.getErrorMsg());
				}
				break;
			case 2:
				MagazineDeleteHandler magazineDeleteHandler = (MagazineDeleteHandler) msg.obj;
				errorMsg = magazineDeleteHandler.getErrorMsg();
				if (StringUtils.isEmpty(errorMsg)) {
					String result = magazineDeleteHandler.getResult();
					// Only a result equal to "ok", ignoring case, counts as a successful delete.
					// Any other result shows a failure toast and leaves the list unchanged.
					if (result.equalsIgnoreCase("ok")) {
						if (pendingPosition >= 0) {
							if (buttons.containsKey(pendingPosition)) {
								// The int key autoboxes to Integer, so Map.remove(Object) removes
								// by key.
								buttons.remove(pendingPosition);
							}
							// Here the int selects List.remove(int), which removes by index. For
							// example, pendingPosition 2 in a list of five leaves four items, and
							// the old rows 3 and 4 move up to 2 and 3.
							items.remove(pendingPosition);
						}
						MagazineListAdapter.this.notifyDataSetChanged();
						pendingButton = null;
						pendingPosition = -1;
					} else {
						Toast.makeText(context, "删除失败!", Toast.LENGTH_LONG)
								.show();
					}
				} else {
					DialogUtils.showLongToast((Activity) context, magazineDeleteHandler.getErrorMsg());
				}
				break;
			case 3:
				// A cancelled dialog only drops the map entry for its position and leaves the list
				// untouched.
				ImageButton b = (ImageButton) msg.obj;
				int position = msg.arg1;
				if (buttons.containsKey(position))
					buttons.remove(position);
				break;
			case 10:
				dismissLoading();
				DynamicDetailHandler dynamicDetailHandler = (DynamicDetailHandler) msg.obj;
				// The edit screen opens only when there is no error and a magazine came back.
				// Otherwise the error message is shown as a toast.
				if (StringUtils.isEmpty(dynamicDetailHandler.getErrorMsg())
						&& dynamicDetailHandler.getMagazine() != null) {
					Intent intent = new Intent(context, MagazineEditActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("from", "mine");
					bundle.putSerializable("magazine", dynamicDetailHandler.getMagazine());
					intent.putExtras(bundle);
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else {
					DialogUtils.showLongToast((Activity) context, dynamicDetailHandler.getErrorMsg());
				}
				break;
			case 20:
				dismissLoading();
				ClassicDetailHandler classicDetailHandler = (ClassicDetailHandler) msg.obj;
				if (StringUtils.isEmpty(classicDetailHandler.getErrorMsg())) {
					// Opens the classic editor marked as a draft. When there is an error or no
					// magazine, nothing else happens after the dialog closes.
					if (classicDetailHandler.getMagazine() != null) {
						Intent intent = new Intent(context, WebpageEditActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("from", "mine");
						bundle.putBoolean("isdraft", true);
						bundle.putSerializable("magazine", classicDetailHandler.getMagazine());
						intent.putExtras(bundle);
						context.startActivity(intent);
						((Activity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The known types are 1, which shows the buttons and hides the author; 6, which hides the
	 * author; and 2, which changes the delete argument name. avatarOptions, with the
	 * default_loadimg placeholder, is the set applied to cover images. faceOptions, with the face
	 * placeholder, is applied to author avatars.
	 */
	public MagazineListAdapter(Context context, List<CollectItem> items, int type) {
		this.context = context;
		this.items = items;
		this.type = type;
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = ImageLoader.getInstance();
		this.avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_loadimg)
				.showImageForEmptyUri(R.drawable.default_loadimg).showImageOnFail(R.drawable.default_loadimg)
				.cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		this.faceOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.face).showImageForEmptyUri(R.drawable.face)
				.showImageOnFail(R.drawable.face).cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	/**
	 * Type 1 sends the id as "mids" and type 2 sends it as "mid". Any other type yields an empty
	 * bundle.
	 */
	private Bundle buildArgs(String magazineID) {
		Bundle bundle = new Bundle();
		if (type == 1) {
			bundle.putString("mids", magazineID);
		} else if (type == 2) {
			bundle.putString("mid", magazineID);
		}
		return bundle;
	}

	public CollectItem getItemAt(int position) {
		return this.items.get(position);
	}

	public void clearButtons() {
		this.buttons.clear();
	}

	public void setItems(List<CollectItem> items) {
		this.items = items;
	}

	public void showLoading() {
		loadingDialog = new AlertDialog.Builder(context).create();
		loadingDialog.show();
		// The custom layout is set after show(), once the dialog window exists, and it replaces
		// the default dialog content.
		loadingDialog.setContentView(R.layout.dialog_loading_process);
	}

	public void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void dialogCancel(int position, ImageButton button) {
		Message msg = new Message();
		msg.what = 3;
		msg.obj = button;
		msg.arg1 = position;
		handler.sendMessage(msg);
	}

	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int position) {
		return this.getItemAt(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// The cover URL is the raw cover value plus the suffix from ImageUtils; the avatar URL
		// below is built the same way.
		final String imageURL = this.getItemAt(position).cover + ImageUtils.getHorizontalImageUrl();
		final String mid = this.getItemAt(position).mid;
		final String title = this.getItemAt(position).title;
		String date = this.getItemAt(position).date;
		final int viewCount = this.getItemAt(position).viewCount;
		final int favorCount = this.getItemAt(position).favorCount;
		final int commentCount = this.getItemAt(position).commentCount;
		final String path = this.getItemAt(position).path;

		final String avatar = this.getItemAt(position).authorAvatar
				+ ImageUtils.getAvatarImageUrl();
		final String authorName = this.getItemAt(position).authorName;
		final String authorUid = this.getItemAt(position).authorUid;

		final MagazineViewHolder holder;
		if (convertView == null) {
			holder = new MagazineViewHolder();
			convertView = inflater.inflate(R.layout.hot_hor, null);

			convertView.setLayoutParams(new AbsListView.LayoutParams(MainUtils.wWidth, MainUtils.wWidth * 9 / 16));
			convertView.setPadding(16, 9, 16, 9);

			holder.image = (RoundAngleImageView) convertView.findViewById(R.id.image_view);
			// The image gets the full screen width at 16:9, the same size as the row before
			// padding.
			holder.image.setLayoutParams(new RelativeLayout.LayoutParams(MainUtils.wWidth, MainUtils.wWidth * 9 / 16));
			holder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete);
			holder.editButton = (ImageButton) convertView.findViewById(R.id.edit);
			holder.authorBg = (CircularImage) convertView.findViewById(R.id.auther_bg);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.viewCount = (TextView) convertView.findViewById(R.id.liulan);
			holder.favorCount = (TextView) convertView.findViewById(R.id.fl_id);
			holder.commentCount = (TextView) convertView.findViewById(R.id.pl_id);
			holder.authorName = (TextView) convertView.findViewById(R.id.auther_name);

			// Author visibility is set only when a row is inflated. This holds for recycled rows
			// too, because type stays fixed for the adapter's lifetime.
			if (type == 1 || type == 6) {
				holder.authorName.setVisibility(View.GONE);
				holder.authorBg.setVisibility(View.GONE);
			}
			convertView.setTag(holder);
		} else {
			holder = (MagazineViewHolder) convertView.getTag();
		}

		holder.title.setText(title);
		holder.date.setText(date);
		holder.viewCount.setText(viewCount + "人浏览");
		holder.favorCount.setText(favorCount + "");
		holder.commentCount.setText(commentCount + "");

		// The tag stores the raw cover value, so the image is reloaded only when the row now shows
		// a different cover.
		if (holder.image.getTag() == null
				|| !holder.image.getTag().equals(
						this.getItemAt(position).cover)) {
			imageLoader.displayImage(imageURL, holder.image, this.avatarOptions);
			holder.image.setTag(this.getItemAt(position).cover);
		}

		holder.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Preview arguments use a fixed type of 1 and from "4", with an empty nickName and
				// content.
				Intent intent = new Intent(context, WebpagePreview.class);
				Bundle bundle = new Bundle();
				bundle.putString("nickName", "");
				bundle.putString("path", path);
				bundle.putInt("type", 1);
				bundle.putString("title", title);
				bundle.putString("mid", mid);
				bundle.putString("content", "");
				bundle.putString("from", "4");
				intent.putExtras(bundle);
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		if (type == 1) {
			// For type 1, the long press is consumed by returning true, so no other long-click
			// handling runs for the image.
			holder.image.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.editButton.setVisibility(View.VISIBLE);
		} else {
			holder.deleteButton.setVisibility(View.GONE);
			holder.editButton.setVisibility(View.GONE);
		}
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The adapter is passed as the dialog's DeleteHandler, and it implements both
				// itemDelete and dialogCancel.
				new DeleteMagezineDialog(context, false, mid, position,
						holder.deleteButton, MagazineListAdapter.this).show();
			}
		});

		holder.editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading();
				// The mid is read at click time and routed by substring. An id containing
				// "dynamic" posts message 10 and one containing "classic" posts message 20. An id
				// with neither substring sends no request.
				String id = items.get(position).mid;
				Bundle bundle = new Bundle();
				bundle.putString("mid", id);
				if (id.indexOf("dynamic") != -1) {
					final DynamicDetailHandler dynamicDetailHandler = new DynamicDetailHandler();
					dynamicDetailHandler.request(context, bundle, new BaseHandler.IRequestCallBack() {
						@Override
						public void doingCallBack() {
							handler.sendMessage(handler.obtainMessage(10,
									dynamicDetailHandler));
						}
					});
				} else if (id.indexOf("classic") != -1) {
					final ClassicDetailHandler classicDetailHandler = new ClassicDetailHandler();
					classicDetailHandler.request(context, bundle, new BaseHandler.IRequestCallBack() {
						@Override
						public void doingCallBack() {
							handler.sendMessage(handler.obtainMessage(20, classicDetailHandler));
						}
					});
				}
			}
		});

		// This relies on the visibility set at inflation, so types 1 and 6 never load avatars or
		// attach the profile listener.
		if (holder.authorBg.getVisibility() == View.VISIBLE) {
			imageLoader.displayImage(avatar, holder.authorBg, this.faceOptions);
			holder.authorName.setText(authorName);
			holder.authorBg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("userid", authorUid);
					// The handler is built from the author uid, and no reference to it is kept
					// here.
					new UserProfileHandler(context, bundle, authorUid);
				}
			});
		}
		return convertView;
	}

	private class MagazineViewHolder {
		RoundAngleImageView image;
		ImageButton deleteButton;
		ImageButton editButton;
		CircularImage authorBg;
		TextView title;
		TextView date;
		TextView viewCount;
		TextView favorCount;
		TextView commentCount;
		TextView authorName;
	}

	@Override
	public void itemDelete(String magazineID, int position, ImageButton button) {
		// The position and button are stored before the request starts, so the what-2 result can
		// remove the right row.
		showLoading();
		pendingPosition = position;
		pendingButton = button;
		Bundle args = buildArgs(magazineID);
		// This local name shadows the adapter's Handler field, so the callback reaches the field
		// through MagazineListAdapter.this.handler. The adapter's type is passed as the request's
		// last argument.
		final MagazineDeleteHandler handler = new MagazineDeleteHandler();
		handler.request(context, args, new BaseHandler.IRequestCallBack() {

			@Override
			public void doingCallBack() {
				MagazineListAdapter.this.handler.sendMessage(MagazineListAdapter.this.handler
						.obtainMessage(2, handler));
			}
		}, this.type);
	}

}
