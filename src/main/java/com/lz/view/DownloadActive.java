/*
 * Lists download tasks in two groups and drives the download queue from a self-rescheduling
 * message loop. The first group is the static downFile list of queued entries, and the second
 * holds finished entries loaded from fileService. onCreate loads the stored lists and posts
 * message 1, whose pass moves entries with downloader status 5 or 8 into the finished group, then,
 * if no downloader has status 0, runs a worker thread that creates downloaders for new entries and
 * starts at most one. Message 3 drains the static manydown list through runAddTask and add, which
 * picks a non-clashing file name and stores the task. Position i in downFile,
 * DownloadService.downloads and downStatus is treated as the same entry, and isFinish runs
 * parallel to downloaded.
 */
package com.lz.view;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.dowload.DownloadProgressListener;
import com.lz.dowload.DownloadService;
import com.lz.dowload.ExAdapter;
import com.lz.dowload.FileDownloader;
import com.lz.dowload.FileService;
import com.lz.share.EZFile;
import com.lz.share.AlveTia;
import com.lz.share.ImageExifInfo;
import com.bravilin.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadActive extends BaseActivity {

	/**
	 * Static so other screens can post to it; handleMessage ignores a message unless this field
	 * still points at the receiving handler, and runAddTask locks on whatever handler it holds.
	 */
	public static Handler mHandler;
	/**
	 * Entries waiting to be queued; message 3 drains it from the front through add, or clears it
	 * when external storage is not mounted.
	 */
	public static ArrayList<EZFile> manydown=new ArrayList<EZFile>();
	/**
	 * Group-0 entries; position i here is matched with the same position in
	 * DownloadService.downloads and downStatus throughout this class.
	 */
	public static ArrayList<EZFile> downFile=new ArrayList<EZFile>();
	/**
	 * Replaced in onCreate by the stored finished list; downFinished inserts newly finished
	 * entries at index 0, so the newest come first.
	 */
	private ArrayList<EZFile> downloaded=new ArrayList<EZFile>();
	/**
	 * Parallel to downloaded: true for entries finished with status 5, false for status 8; local
	 * files are only deleted for entries whose flag is true.
	 */
	public  static ArrayList<Boolean> isFinish=new  ArrayList<Boolean>();
	private ExpandableListView exdown;	
	private ExAdapter mAdapter;
	/**
	 * Set by the context-menu listener from the long-pressed position and read later by downView,
	 * so downView acts on the last long-pressed row.
	 */
	int groupId,type;        
	/**
	 * Written by the checkbox from addDialogView and reset by downView; the finished-group confirm
	 * handlers read it at click time.
	 */
	private boolean delLocalFile=false;
	private AlveTia alveTia=EZApplication.alveTia;
	/**
	 * Copied from PhotoHostActive in onCreate, which calls it straight away, so that static must
	 * already be set.
	 */
	FileService fileService;

	ImageExifInfo sizeinfo;
	/**
	 * True from the end of onCreate until onDestroy; handleMessage does nothing while it is false,
	 * which ends the self-reposting message-1 loop.
	 */
	public static boolean isStart=false;
	/**
	 * Per-position saved states; when the worker creates a downloader for a position, "pause"
	 * becomes status 1 and "error" becomes status 4.
	 */
	public static ArrayList<String> downStatus=new ArrayList<String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadlist);
		Intent intent=new Intent("android.intent.action.DOWNLOAD");	
		// The connection callbacks are empty; BIND_AUTO_CREATE creates the service if needed, and
		// this class then uses DownloadService only through its static members.
		bindService(intent,new myServiceConnection(), Context.BIND_AUTO_CREATE);

		fileService=PhotoHostActive.fileService; 
		// These three loads replace the field initial values; downFile is not reloaded and keeps
		// whatever earlier code put into the static list.
		downloaded=fileService.getDownFinish();
		isFinish=fileService.getDownFinishStatus();
		downStatus=fileService.getDownloadingStatus();

		ArrayList<String> groups = new ArrayList<String>();        //组列表
		ArrayList<List<EZFile>> children = new ArrayList<List<EZFile>>();  //子列表
		groups.add(getResources().getString(R.string.downloding_title));
		groups.add(getResources().getString(R.string.downlod_finish_title));

		// The adapter receives these same list objects, so later add and remove calls on them
		// appear after notifyDataSetChanged without rebuilding the groups.
		children.add(downFile);
		children.add(downloaded);

		exdown=(ExpandableListView)this.findViewById(R.id.ex_downfile);		

		mAdapter = new ExAdapter(this,groups,children,exdown);	
		exdown.setAdapter(mAdapter);
		// Assigning the static field makes any handler from an earlier instance fail the
		// mHandler==this check and stop its loop.
		mHandler=new DownHandler();
		exdown.setOnChildClickListener(childClickListener);
		exdown.setOnCreateContextMenuListener(contextMenuListener);	
		// First queue pass after one second; each later pass is scheduled by the previous one.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 1000);
		// Must be true before message 1 arrives, which the one-second delay allows.
		isStart=true;
	}

	@Override
	protected void onPause() {
		// Only the first downloader has its progress bar cleared; the size check keeps get(0) from
		// running on an empty list.
		if(DownloadService.MyBinder.getDownloadlistSize()>0){
			DownloadService.downloads.get(0).setProcessBar(null);
		}
		super.onPause();
	}


	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// The static lists may have changed while the screen was hidden, so the list is redrawn on
		// return.
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Clearing isStart also makes handleMessage discard messages that a still-running worker
		// thread posts after this point.
		isStart=false;
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	ChildClick childClickListener=new ChildClick();
	// Tapping a downloading item pauses it; tapping any other item re-queues it depending on the device connection
	class ChildClick implements  ExpandableListView.OnChildClickListener{
		@Override
		public boolean onChildClick(ExpandableListView parent, View source, int groupPosition, int childPosition, long id) {
			// Rows past the downloader count have not yet been picked up by the worker and are
			// ignored here.
			if(groupPosition==0&&childPosition<DownloadService.MyBinder.getDownloadlistSize()){
				FileDownloader downer=DownloadService.downloads.get(childPosition);
				if(downer.getStatus()==0&&downer.isThreadRun()){
					downer.setThreadRun(false);
					DownloadService.MyBinder.pause(childPosition); 	
					// Saving "pause" means that if the downloader is recreated later, the worker
					// restores it to status 1.
					fileService.updateDownloadingStatus(downFile.get(childPosition).getImgURL(), downFile.get(childPosition).getName(),"pause");
					mAdapter.notifyDataSetChanged();
				}else if(downer.getStatus()!=0&&downer.getStatus()!=0){
					// A status-1 download whose thread flag is still set, or a status-4 one, is
					// stopped and saved as "complete"; its status is then overwritten below.
					if((downer.getStatus()==1&&downer.isThreadRun())
							||downer.getStatus()==4){	
						downer.setThreadRun(false);
						downer.setStatus(2); 
						fileService.updateDownloadingStatus(downFile.get(childPosition).getImgURL(), downFile.get(childPosition).getName(),"complete");					
					}
					// Example: isShare() false gives status 6; true with a matching or null MAC on
					// either side gives status 2, which the worker's next pass treats as ready to
					// start; a different MAC gives 7.
					if(alveTia.isShare()){
						String mac=alveTia.deviceMac();
						if(mac==null||downFile.get(childPosition).getMac()==null){
							downer.setStatus(2);
						}else if(downFile.get(childPosition).getMac().equals(alveTia.deviceMac())){
							downer.setStatus(2);
						}else{
							downer.setStatus(7);
						}	
					}else{
						downer.setStatus(6);
					}
					mAdapter.notifyDataSetChanged();
				} 
			} 
			// Returning false leaves the click unconsumed, so the list's default handling still
			// runs.
			return false;
		}
	}

	View.OnCreateContextMenuListener contextMenuListener=new View.OnCreateContextMenuListener(){
		@Override
		public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo) {
			ExpandableListView.ExpandableListContextMenuInfo info=(ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
			// type and groupId are kept in fields for downView; childId is only used here to pick
			// popuSelect.
			type=ExpandableListView.getPackedPositionType(info.packedPosition);
			groupId = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childId=ExpandableListView.getPackedPositionChild(info.packedPosition);

			// Long-pressing a group header opens no popup.
			if (type==ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

				if(groupId==0){
					popuSelect=downFile.get(childId);
				}else{
					popuSelect=downloaded.get(childId);
				}
				// The grid positions 0, 1 and 2 of these three entries are the popuNum values
				// downView switches on: delete one, clear the group, show details.
				DownloadPopuWindow dw = new DownloadPopuWindow(v); 
				dw.title = new String[]{getResources().getString(R.string.pop_delete),
						getResources().getString(R.string.pop_clear),
						getResources().getString(R.string.pop_details)};   

				dw.images = new int[]{R.drawable.pop_clear,R.drawable.pop_clear,
						R.drawable.pop_properties};
				dw.onCreate();
				dw.showInCenter(0, 0);
			}
		}
	};

	/**
	 * Entry last long-pressed; the dialogs find it again with indexOf, so if it has been removed
	 * meanwhile the index is -1 and the action is skipped.
	 */
	private EZFile popuSelect;

	/**
	 * Queues a copy of ezFile unless the same name and create time is already queued or a file of
	 * the expected size exists. On a name clash it tries numbered names built from the image URL:
	 * for imgURL "p?f=IMG.JPG&x", the split steps give "IMG" and "JPG", so candidates run
	 * "IMG(1).JPG", "IMG(2).JPG", and so on until one is free.
	 */
	private void add(EZFile ezFile){

		boolean isSame=false;

		// Only a single path component is accepted, so the target File stays directly inside
		// EZApplication.fileDir.
		if(!isPlainFileName(ezFile.getName())){
			return;
		}

		// Same name and create time means already queued; same name with another create time marks
		// a clash that forces renaming.
		for(int i=0;i<downFile.size();i++){

			if(ezFile.getName().equals(downFile.get(i).getName())){
				if(ezFile.getCreateTime().equals(downFile.get(i).getCreateTime())){
					return;
				}else{
					isSame=true;
				}
			}
		}

		File newFile=new File(EZApplication.fileDir,ezFile.getName());

		EZFile task=new EZFile();
		task.setCreateTime(ezFile.getCreateTime());
		task.setImgURL(ezFile.getImgURL());
		task.setName(ezFile.getName());
		task.setSize(ezFile.getSize());
		task.setThumbURL(ezFile.getThumbURL());
		task.setType(ezFile.getType());
		task.setMac(ezFile.getMac());


		// An existing file whose length equals the expected size ends here with nothing queued; a
		// missing file has length 0, so renaming happens only on a queued clash or a non-empty
		// file of another size.
		if(!newFile.exists()||newFile.length()!=ezFile.getSize()){
			if(isSame||newFile.length()>0){
				int j=1;
				while(true){
					// Reset each round because it now records a clash with the current candidate
					// name.
					isSame=false;
					String img[]=ezFile.getImgURL().split("&");
					String img1[]=img[0].split("=");
					String imgName[]=img1[1].split("\\.");

					String newName=imgName[0]+"("+j+")."+imgName[1];
					if(!isPlainFileName(newName)){
						return;
					}
					File newFile1=new File(EZApplication.fileDir,newName);
					for(int i=0;i<downFile.size();i++){
						if(newFile1.getName().equals(downFile.get(i).getName())){
							if(task.getCreateTime().equals(downFile.get(i).getCreateTime())){
								return;
							}else{
								isSame=true;
								break;
							}
						}
					}
					// A candidate file already at the expected size counts as downloaded and stops
					// the add; a candidate with no queued clash and no content is taken; any other
					// candidate moves on to j+1.
					if(newFile1.length()>0&&newFile1.length()==task.getSize()){
						return;
					}else if(isSame!=true&&newFile1.length()<=0){
						task.setName(newFile1.getName());
						break;
					}
					j++;
				}
			}		
		}else{
			return;
		}

		// Removes a matching finished entry, its isFinish flag and its stored record, so the task
		// is not listed in both groups.
		for(int i=0;i<downloaded.size();i++){
			if(task.getName().equals(downloaded.get(i).getName())&&task.getCreateTime().equals(downloaded.get(i).getCreateTime())){

				fileService.deleteDownFinish(downloaded.get(i).getImgURL(),downloaded.get(i).getName());
				downloaded.remove(i);
				isFinish.remove(i);
				break;
			}
		}

		// The directory stored here is what getDownloadingDir later returns when the worker and
		// downFinished rebuild file paths.
		fileService.saveDownloading(task,0,EZApplication.fileDir.getPath());

		// Appending past the downloader count is what makes the worker create a downloader for
		// this entry.
		downFile.add(task);
	}

	/**
	 * Example: "a.jpg" passes; "", ".", "..", "sub/a.jpg" and "..\\a.jpg" fail, and the final
	 * check rejects any name that File would reduce to another last component.
	 */
	private static boolean isPlainFileName(String name){
		return name!=null&&name.length()>0&&!name.equals(".")&&!name.equals("..")
				&&name.indexOf('/')<0&&name.indexOf('\\')<0&&name.equals(new File(name).getName());
	}

	/**
	 * Runs popup choice popuNum against the group recorded by the context menu; each dialog is
	 * built on getParent(), the activity hosting this one, and destructive choices ask for
	 * confirmation first.
	 */
	private void downView(int popuNum){ 
		// Reset so a checkbox ticked in an earlier dialog does not carry over to this one.
		delLocalFile=false;
		if(type==ExpandableListView.PACKED_POSITION_TYPE_CHILD){
			switch(groupId){
			case 0:
				switch(popuNum){
				case 0:
					// The partial-file path is built now, so the confirm handler deletes the .tmp
					// of the entry chosen when the menu opened.
					final File file=new File(fileService.getDownloadingDir(popuSelect.getImgURL(), popuSelect.getName())+"/"+popuSelect.getName()+".tmp");
					AlertDialog.Builder builder1=new AlertDialog.Builder(getParent());
					builder1.setTitle(R.string.save_setting_hint);
					builder1.setMessage(R.string.conform_delete);
					builder1.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {		
							// Looked up again at confirm time because downFinished may have
							// removed entries while the dialog was open.
							int index=downFile.indexOf(popuSelect);
							if(index>=0){					
								// The downloader at the same position is cancelled before the
								// lists shrink, keeping positions aligned.
								DownloadService.MyBinder.cancle(index);
								if(file.exists()){
									file.delete();
								}
								if(index<downStatus.size()){
									downStatus.remove(index);
								}			
								fileService.deleteDownloading(downFile.get(index).getImgURL(), downFile.get(index).getName());
								downFile.remove(index);
								mAdapter.notifyDataSetChanged();
							}
						}
					});
					builder1.setNegativeButton(getResources().getString(R.string.cancel),null);
					builder1.create().show();
					break; 
				case 1:
					AlertDialog.Builder builder2=new AlertDialog.Builder(getParent());
					builder2.setTitle(R.string.save_setting_hint);
					builder2.setMessage(R.string.conform_delete);
					builder2.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							DownloadService.MyBinder.cancleAll();
							// Each temp path joins a downFile entry's stored directory with the
							// downloader's file name at the same position, relying on the two
							// lists being aligned.
							for(int i=0;i<DownloadService.MyBinder.getDownloadlistSize();i++){
								File file1=new File(fileService.getDownloadingDir(downFile.get(i).getImgURL(), downFile.get(i).getName())+"/"+
										DownloadService.MyBinder.getFileName(i)+".tmp");
								if(file1.exists()){
									file1.delete();
								}
							}
							downStatus.clear();
							downFile.clear();	
							fileService.clearDownloading();															
							mAdapter.notifyDataSetChanged();
						}
					});
					builder2.setNegativeButton(getResources().getString(R.string.cancel),null);
					builder2.create().show();
					break; 	  
				case 2:
					// createTime must be a decimal string for Long.parseLong; a parse failure is
					// swallowed by the popup's catch and no dialog appears.
					sizeinfo=new ImageExifInfo();
					int index=downFile.indexOf(popuSelect);
					if(index>=0){
						AlertDialog.Builder builder3=new AlertDialog.Builder(getParent());
						builder3.setMessage(getResources().getString(R.string.filename)
								+popuSelect.getName()+"\n"+getResources().getString(R.string.filesize)+sizeinfo.getFileSize(popuSelect.getSize())+"\n"+
								getResources().getString(R.string.local_download_size)+sizeinfo.getFileSize(DownloadService.MyBinder.getDownloadProgress(index))+"\n"+
								getResources().getString(R.string.create_time)
								+alveTia.getDate(Long.parseLong(popuSelect.getCreateTime()))+"\n"+
								getResources().getString(R.string.download_url)+popuSelect.getImgURL());
						builder3.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								sizeinfo=null;
							}
						});
						builder3.create().show();
					}		 	     	 
					break;
				}
				break;
			case 1:
				switch(popuNum){
				case 0: 
					// Finished files have no .tmp suffix, unlike the group-0 path.
					final File dfile =new File(fileService.getDownFinishDir(popuSelect.getImgURL(), popuSelect.getName())+"/"+popuSelect.getName());
					AlertDialog.Builder builder1=new AlertDialog.Builder(getParent());
					builder1.setTitle(R.string.save_setting_hint);
					builder1.setView(addDialogView());
					builder1.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							int index=downloaded.indexOf(popuSelect);
							if(index>=0){
								if(delLocalFile){
									// The local file is only touched when its flag is true and its
									// length equals the recorded size, so status-8 entries and
									// replaced files are left alone; deletePic is set either way.
									if(isFinish.get(index)&&dfile.exists()&&dfile.length()==popuSelect.getSize()){	
										// The image loader's entry for this path is dropped before
										// the file is handed to the media store helper.
										PhotoHostActive.syncImageLoader.destroy(dfile.getPath());
										if(alveTia.isRAW(dfile.getName())){
											File cacheDir=StorageUtils.getRawCacheDirectory(DownloadActive.this);	
											// Example: "photo.raw" splits to "photo", so the
											// cached thumbnail "photo.thumb.jpg" in the raw cache
											// directory is removed.
											String[] sp=dfile.getName().split("\\.");
											File cacheFile=new File(cacheDir,sp[0]+".thumb.jpg");
											if(cacheFile.exists()){
												cacheFile.delete();
											}
										}
										AppUtil.deleteFromMediaDB(DownloadActive.this,dfile);
									}	
									LocalFolderActive.deletePic=true;
								}		
								// The flag is removed at the same index before the entry, keeping
								// isFinish parallel to downloaded.
								isFinish.remove(index);
								fileService.deleteDownFinish(downloaded.get(index).getImgURL(), downloaded.get(index).getName());
								downloaded.remove(index);
								mAdapter.notifyDataSetChanged();
							}				
						}
					});
					builder1.setNegativeButton(getResources().getString(R.string.cancel),null);
					builder1.create().show();
					break;	  
				case 1:
					AlertDialog.Builder builder2=new AlertDialog.Builder(getParent());
					builder2.setTitle(R.string.save_setting_hint);
					builder2.setView(addDialogView());
					builder2.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {	
							if(delLocalFile){
								// Example: with 4 finished entries each file goes through
								// deleteFromMediaDB; with 6 each is deleted directly and one
								// MEDIA_MOUNTED broadcast for the external storage root follows
								// the loop.
								int items=downloaded.size();
								for(int i=0;i<downloaded.size();i++){
									if(isFinish.get(i)){
										File file=new File(fileService.getDownFinishDir(downloaded.get(i).getImgURL(), downloaded.get(i).getName())+
												"/"+downloaded.get(i).getName());
										if(file.exists()&&file.length()==downloaded.get(i).getSize()){
											PhotoHostActive.syncImageLoader.destroy(file.getPath());
											if(alveTia.isRAW(file.getName())){
												File cacheDir=StorageUtils.getRawCacheDirectory(DownloadActive.this);	
												String[] sp=file.getName().split("\\.");
												File cacheFile=new File(cacheDir,sp[0]+".thumb.jpg");
												if(cacheFile.exists()){
													cacheFile.delete();
												}
											}
											if(items<=5){
												AppUtil.deleteFromMediaDB(DownloadActive.this,file);
											}else{
												file.delete();
											}
										}
									}
								}
								if(items>5){
									try {
										// A SecurityException from this broadcast is ignored, and
										// the lists are still cleared below.
										sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED",Uri.fromFile(Environment.getExternalStorageDirectory())));
									} catch (SecurityException e) {
									}
								}
								LocalFolderActive.deletePic=true;
							}				
							// Lists and stored records are cleared whether or not the checkbox was
							// ticked.
							downloaded.clear();
							isFinish.clear();
							fileService.clearDownFinish();								
							mAdapter.notifyDataSetChanged();
						}
					});
					builder2.setNegativeButton(getResources().getString(R.string.cancel),null);
					builder2.create().show();
					break;	  
				case 2:
					// Same details as group 0, without the downloaded-size line, since finished
					// entries have no downloader.
					sizeinfo=new ImageExifInfo();
					AlertDialog.Builder builder3=new AlertDialog.Builder(getParent());
					builder3.setMessage(getResources().getString(R.string.filename)
							+popuSelect.getName()+"\n"+getResources().getString(R.string.filesize)+sizeinfo.getFileSize(popuSelect.getSize())+"\n"+
							getResources().getString(R.string.create_time)
							+alveTia.getDate(Long.parseLong(popuSelect.getCreateTime()))+"\n"+
							getResources().getString(R.string.download_url)+popuSelect.getImgURL());
					builder3.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							sizeinfo=null;
						}
					});
					builder3.create().show();		 	     	 
					break; 
				}
				break;
			}
		}
	}

	/**
	 * A new view per dialog; its checkbox writes straight into delLocalFile, which the confirm
	 * handler reads when OK is pressed.
	 */
	private  LinearLayout addDialogView() {
		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams paramsLinear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsLinear.setMargins(5, 0, 5, 0);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView msgText = new TextView(this);
		msgText.setLayoutParams(paramsLinear);
		msgText.setTextColor(Color.WHITE);
		msgText.setTextSize(20f);
		msgText.setText(R.string.conform_delete);
		CheckBox checkBox = new CheckBox(this);
		checkBox.setLayoutParams(paramsLinear);
		checkBox.setText(R.string.delete_local_file);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				delLocalFile=isChecked;
			}
		});
		layout.addView(msgText);
		layout.addView(checkBox);
		return layout;
	}

	/**
	 * title and images must be set before onCreate, which builds the grid adapter from them.
	 */
	class DownloadPopuWindow extends BetterPopupWindow{
		public String[] title  =  null;
		public int[] images = null;
		GridView gridView;
		public DownloadPopuWindow(View anchor) {
			super(anchor);
		}

		@Override
		public void onCreate() {
			ViewGroup root = (ViewGroup) ((LayoutInflater) this.anchor
					.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.ex_popuwindow, null);
			this.setContentView(root);
			gridView = (GridView)root.findViewById(R.id.ex_popu);

			PopuAdapter adapter = new PopuAdapter(this.title,this.images,anchor.getContext());
			gridView.setAdapter(adapter);

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent,View view, int position, long id)
				{
					try{		
						// Any exception from downView is swallowed, and the popup is dismissed
						// either way.
						downView(position);
					}catch(Exception e){						
					}
					DownloadPopuWindow.this.dismiss();			  
				}		
			});

		}

		class Picture {
			private String title;
			private int imageId;
			public Picture() {

			}
			public Picture(String title, int imageId) {
				this.title = title;
				this.imageId = imageId;
			}
			public String getTitle() {
				return title;
			}
			public void setTitle(String title) {
				this.title = title;
			}
			public int getImageId() {
				return imageId;
			}
			public void setImageId(int imageId) {
				this.imageId = imageId;
			}
		}

		/**
		 * Pairs title[i] with images[i], so images needs at least as many items as title.
		 */
		class PopuAdapter  extends BaseAdapter{

			private LayoutInflater inflater;
			private List<Picture> pictures = new ArrayList<Picture>();

			public PopuAdapter(String[] title,int[] images,Context context){
				this.inflater = LayoutInflater.from(context);
				for (int i = 0; i < title.length; i++) {
					Picture picture = new Picture(title[i], images[i]);
					pictures.add(picture);
				}
			}
			@Override
			public int getCount() {
				return pictures.size();
			}
			@Override
			public Object getItem(int position) {
				return pictures.get(position);
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {		
				// A recycled row view is reused; only its text and image are replaced.
				if (convertView == null) 
					convertView = inflater.inflate(R.layout.ex_popuwindow_item, null);
				TextView title = (TextView) convertView.findViewById(R.id.pop_title);
				ImageView image = (ImageView) convertView.findViewById(R.id.pop_img);
				Picture pic = pictures.get(position);
				title.setText(pic.getTitle());
				image.setImageResource(pic.getImageId());
				return convertView;
			}		
		} 
	}

	/**
	 * Moves every entry with downloader status 5 or 8 to the front of the finished group and
	 * removes it from downFile, downStatus, DownloadService.downloads and the downloading store.
	 * Because i still advances after a removal, the entry that shifts into position i is checked
	 * on a later message-1 pass.
	 */
	private void downFinished(){
		if(DownloadService.MyBinder.getDownloadlistSize()==0){
			return;
		}
		boolean newPic=false;
		for(int i=0;i<DownloadService.MyBinder.getDownloadlistSize();i++){
			if(DownloadService.MyBinder.getDownloadStatus(i)==5||
					DownloadService.MyBinder.getDownloadStatus(i)==8){
				File fileDir=new File(fileService.getDownloadingDir(downFile.get(i).getImgURL(), downFile.get(i).getName()));
				EZFile down=downFile.get(i);
				downloaded.add(0, down);
				File file=new File(fileDir,down.getName()+".tmp");
				// Status 8 entries get a false flag, lose their temp file, and are stored with 1
				// instead of 0.
				if(DownloadService.MyBinder.getDownloadStatus(i)==8){
					isFinish.add(0,false);
					if(file.exists()){
						file.delete();
					}
					fileService.saveDownFinish(down, 1, fileDir.getPath());
				}else{
					// newPic marks a file appearing for the first time in the app's own directory,
					// which also shows PhotoHostActive's new-item indicator.
					File oldfFile=new File(fileDir,down.getName());
					if(!oldfFile.exists()){
						if(fileDir.equals(EZApplication.fileDir)){
							newPic=true;
							PhotoHostActive.localNew.setVisibility(View.VISIBLE);
						}
					}else{
						newPic=false;
					}
					isFinish.add(0, true);
					// Example: expected size 1000 and no existing target file (length 0) means the
					// temp file is renamed into place; if the target is already 1000 bytes the
					// temp file is just deleted.
					if(file.exists()&&oldfFile.length()!=down.getSize()){
						if(!alveTia.isVideo(oldfFile.getName())){
							AppUtil.deleteFromMediaDB(this,oldfFile);
						}
						file.renameTo(oldfFile);
						// A failed rename leaves the target missing, so the file is not announced
						// as new.
						if(!oldfFile.exists()){
							newPic=false;
						}
						// The new file is moved to the end of LocalFolderActive.newFileList,
						// dropping any earlier occurrence, but only while that screen is active.
						if(newPic&&LocalFolderActive.isActive){
							int index=LocalFolderActive.newFileList.indexOf(oldfFile);
							if(index>-1){
								LocalFolderActive.newFileList.remove(index);				
							}
							LocalFolderActive.newFileList.add(oldfFile);
						}
					}else if(file.exists()){
						file.delete();
					}
					fileService.saveDownFinish(down, 0, fileDir.getPath());
				}
				if(i<downStatus.size()){
					downStatus.remove(i);
				}			
				downFile.remove(i);
				DownloadService.downloads.remove(i);
				fileService.deleteDownloading(down.getImgURL(), down.getName());
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	class DownHandler extends android.os.Handler{

		public DownHandler(){
			super();
		}
		/**
		 * Holds the same lock as the worker thread and runAddTask, so while either runs, this
		 * method waits on the main thread.
		 */
		public synchronized void handleMessage(android.os.Message msg) {
			// A destroyed screen's handler, or one a newer screen has replaced, stops its loop here.
			if(!Thread.currentThread().isInterrupted()&&isStart&&mHandler==this)
				switch(msg.what){
				case 0:
					mAdapter.notifyDataSetChanged();//下载状态改变
					break;
				case 1:
					// A status-0 downloader means a download is running: its entry's size is
					// filled in if recorded as 0, and the pass retries in 2 seconds. Example:
					// statuses [2, 0] stop the scan at i=1.
					downFinished();
					boolean candown=true;
					for(int i=0;i<DownloadService.MyBinder.getDownloadlistSize();i++){
						FileDownloader downer=DownloadService.downloads.get(i);
						if(downer.getStatus()==0){
							EZFile file=downFile.get(i);					
							if(file.getSize()==0){
								long size= downer.getFileSize();
								file.setSize(size);
								downFile.set(i, file);
							}				
							candown=false;
							break;
						}
					}
					if(candown&&downFile.size()>0){
						// Scans the queue off the main thread; after the scan, the pass posts a
						// refresh and schedules the next pass in 3 seconds.
						new Thread(new Runnable(){
							public void run() { synchronized(DownHandler.this) { // the lock handleMessage and the add task hold too
								try{		
									for(int i=0;i<downFile.size();i++){
										//大于下载数量会抛出异常
										if(i>=downFile.size()){
											sendMessageDelayed(obtainMessage(1), 2000);
											return;
										}										
										FileDownloader downer=null;
										if(i>=DownloadService.MyBinder.getDownloadlistSize()){
											File dir=new File(fileService.getDownloadingDir(downFile.get(i).getImgURL(), downFile.get(i).getName()));
											// The new downloader is taken to be appended at
											// position i, matching downFile position i.
											DownloadService.MyBinder.addFileDownloadlist(DownloadActive.this,downFile.get(i), dir,fileService); 
											downer=DownloadService.downloads.get(i);
											if(i<downStatus.size()){
												downer.setThreadRun(true);		
												if(downStatus.get(i).equals("pause")){																						
													downer.setStatus(1); 
												}else if(downStatus.get(i).equals("error")){
													downer.setStatus(4); 
												}
											}	 		 	  										
										}
										if(downer==null){
											downer=DownloadService.downloads.get(i);
										} 										
										// Only status -1 or 2 entries are started. Not sharing
										// gives 6, no MAC gives 4, an entry without MAC adopts and
										// stores the current one, a different MAC gives 7.
										if(downer.getStatus()==-1||
												downer.getStatus()==2){	
											if(alveTia.isShare()){	
												// A second call is made when the first returns null;
												// two nulls in a row give status 4.
												String curMac=alveTia.deviceMac();
												if(curMac==null){
													curMac=alveTia.deviceMac();
												}
												if(curMac==null){
													downer.setStatus(4);
												}else{
													if(downFile.get(i).getMac()==null){
														downFile.get(i).setMac(curMac);
														fileService.updateDownloadingMac(downFile.get(i).getImgURL(),downFile.get(i).getName(),curMac);
													}
													if(curMac!=null&&downFile.get(i).getMac()!=null){
														if(downFile.get(i).getMac().equals(curMac)){
															File file=new File(fileService.getDownloadingDir(downFile.get(i).getImgURL(), 
																	downFile.get(i).getName())+"//"+downFile.get(i).getName());
															if(!(file.exists()&&file.length()==downFile.get(i).getSize())){
																// Status 0 is set before the thread starts, so the
																// next message-1 pass sees a running download and
																// does not start another.
																downer.setThreadRun(false);
																downer.setStatus(0); 						
																downer.setProgressListener(new DownloadProgressListener(){
																	public void onDownloadSize(FileDownloader downloader,int size) {			
																		// The downloader's position is looked up on each
																		// callback because positions shift when earlier
																		// entries finish.
																		int index=DownloadService.downloads.indexOf(downloader);
																		mAdapter.updateProgress(index,size);														
																	}			
																});								
																final Thread downThread=new Thread(downer);
																downThread.setPriority(Thread.MIN_PRIORITY);
																downThread.start();
																sendMessage(obtainMessage(0));
																// Both branches break, so a pass starts at most one
																// download and stops scanning at the first entry
																// whose MAC matches.
																break;
															}else{
																// A complete file already on disk gets status 5,
																// which the next pass's downFinished moves to the
																// finished group.
																downer.setStatus(5); 
																break;
															}
														}else{
															downer.setStatus(7); 
														}
													}else{
														downer.setStatus(4); 
													}
												}
											}else{
												downer.setStatus(6); 
											}
										 
										} 
									}
								}catch(Exception e){}
								sendMessage(obtainMessage(0));
								// Clears this worker thread's own interrupt flag before the next
								// pass is scheduled.
								Thread.interrupted();
								sendMessageDelayed(obtainMessage(1), 3000);
							}}
						}).start();
					}else{
						sendMessageDelayed(obtainMessage(1), 2000);
					}				
					break;
				case 2:
					// When sharing, entries at 6 or 7 are re-evaluated by MAC as in ChildClick;
					// otherwise the check repeats after 2 seconds. Example: connetTimes 0 and 1
					// repost, 2 resets to 0 and stops.
					if(alveTia.isShare()){
						connetTimes=0;
						String mac=alveTia.deviceMac();
						for(int i=0;i<DownloadService.downloads.size();i++){
							FileDownloader downer=DownloadService.downloads.get(i);
							if(downer.getStatus()==6||
									downer.getStatus()==7){
								if(mac==null||downFile.get(i).getMac()==null){
									downer.setStatus(2);
								}else if(mac.equals(downFile.get(i).getMac())){
									downer.setStatus(2);
								}else{
									downer.setStatus(7);
								}				
							}
						}
					}else{
						if(connetTimes<2){
							sendMessageDelayed(obtainMessage(2),2000);
							connetTimes++;
						}else{
							connetTimes=0;
						}
					}
					break;
				case 3:
					// With storage unmounted, pending manydown entries are dropped and
					// ThumbGridActive is told to refresh.
					if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						Toast.makeText(DownloadActive.this, getResources().getString(R.string.check_sdcard), 500).show();
						manydown.clear();
						ThumbGridActive.myHandler.sendMessage(ThumbGridActive.myHandler.obtainMessage(0));
					}else{
						// Skipped while a drain is already running, so two threads never drain
						// manydown at once.
						if(addTaskOk){
							new Thread(runAddTask).start();
						}
						Toast.makeText(DownloadActive.this,getResources().getString(R.string.add_task_manager), 5).show();

					}		
					break;
				}
		}
	}

	/**
	 * Empty callbacks; the bind in onCreate exists only to create the service and keep it bound.
	 */
	private final class myServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
		}
		public void onServiceDisconnected(ComponentName name) {
		}
	}

	/**
	 * False while runAddTask drains manydown; message 3 checks it.
	 */
	boolean addTaskOk=true;
	/**
	 * Number of repeated message-2 checks while not sharing; reset to 0 after two.
	 */
	private int connetTimes=0;
	Runnable runAddTask=new Runnable(){
		public void run(){ synchronized(mHandler){ // the handler's lock, which its messages and its worker hold too
			// When not sharing, nothing is drained and manydown keeps its entries for a later
			// message 3.
			if(alveTia.isShare()){
				addTaskOk=false;
				// i is never incremented, so the loop runs until manydown is empty, always taking
				// the first entry.
				for(int i=0;i<manydown.size();){
					add(manydown.get(0));
					manydown.remove(0);
				}	
				addTaskOk=true;
				// Redraws this list and tells ThumbGridActive to refresh once all entries are
				// queued.
				mHandler.sendMessage(mHandler.obtainMessage(0));
				ThumbGridActive.myHandler.sendMessage(ThumbGridActive.myHandler.obtainMessage(0));
			}
		}}

	};
}
