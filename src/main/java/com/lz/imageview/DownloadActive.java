/*
 * Shows downloads as an expandable list grouped by folder, working directly on three parallel
 * lists owned by DownloadService: folders, download infos and download tasks, each with one entry
 * per group. onCreate attaches a progress listener to every task, and onStatusChanged finds the
 * task's info in its group to update that adapter row. A child click toggles the row's check in
 * mode 1 and otherwise moves the task to a new state. A long press records the pressed group and
 * item, then opens a popup whose chosen position goes to performMenuAction for delete, clear all
 * or details. The static instance, handler and adapter let other classes reach the live screen,
 * and handler message 1 attaches the listener to a newly added task.
 */
package com.lz.imageview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lz.EZApplication;
import com.lz.R;
import com.lz.view.BaseActivity;

import com.lz.imageview.download.DownloadAdapter;
import com.lz.imageview.download.DownloadDatabase;
import com.lz.imageview.download.DownloadEventListener;
import com.lz.imageview.download.DownloadInfo;
import com.lz.imageview.download.DownloadService;
import com.lz.imageview.download.DownloadTask;
import com.lz.imageview.share.ImageInfoReader;
import com.lz.service.UpdatePhotoService;
import com.lz.share.DeviceClient;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadActive extends BaseActivity {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to the activity being
	 * destroyed.
	 */
	public static DownloadActive instance;	
	public static DownloadActive getInstance() {
		return instance;
	}
	private ExpandableListView listView;
	public static DownloadAdapter downloadAdapter;
	DownloadDatabase downloadManager;
	List<File> groupFiles;
	List<List<DownloadTask>> groupItems;
	List<List<DownloadInfo>> groupTasks;
	public static Handler handler;
	/**
	 * True from the end of onCreate until the registered instance is destroyed.
	 */
	public static boolean isDataLoaded = false;
	/**
	 * Taken from the intent extra "mode" with a default of 0; 1 is multi-select, where child
	 * clicks only toggle checks.
	 */
	private int mode;
	private DeviceClient appConfig = EZApplication.shareManager;
	DownloadEventListener downloadListener =
		new DownloadEventListener() {
		@Override
		public void onStatusChanged(DownloadTask sender, int status) {
    	// Counts groups with groupItems but searches groupTasks, so the two lists must stay
    	// parallel; the index of the sender's info inside its group is the adapter row to update.
    	for( int iGroup = 0; iGroup < groupItems.size(); iGroup++ ) {
    		int position = 	groupTasks.get(iGroup).indexOf(sender.getDownloadInfo());
    		if(position>-1) {
        	 if(downloadAdapter != null ) {
        		 downloadAdapter.updateProgress(iGroup,position,status);
        	 }
    		}
    	} 	    
		}
	};
	ImageInfoReader shareHelper;
	// child click: toggles the check in multi-select mode (1), otherwise changes the download state
	ExpandableListView.OnChildClickListener childClickListener =
		new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent,
					                 View v, int groupPosition, int childPosition, long id) {
				if(mode==1) {
					if(downloadAdapter.isChecked(groupPosition, childPosition)) {
						downloadAdapter.setUnchecked(groupPosition, childPosition);
					}
					else {
						downloadAdapter.setChecked(groupPosition, childPosition);
					}
					downloadAdapter.notifyDataSetChanged();
				}
				else {
					// Bounds are checked first because deletions from the popup can shrink the
					// shared lists while the list is still on screen.
					if(groupPosition<groupItems.size()&&childPosition<groupItems.get(groupPosition).size()) {
					DownloadTask currentTask = groupItems.get(groupPosition).get(childPosition);
				    // A task in state 0 with a pending stop request is paused, and its stored
				    // status becomes "pause".
				    if(currentTask.getState()==0 &&
			    		   currentTask.isStopRequested()) {
		    		   currentTask.setStopRequested(false);
		    		   currentTask.pause();
		    		   downloadManager.updateStatus(groupTasks.get(groupPosition).get(childPosition).getReferer(),groupTasks.get(groupPosition).get(childPosition).getTitle(),"pause", groupTasks.get(groupPosition).get(childPosition).getSaveDirectory());
		    		   downloadAdapter.notifyDataSetChanged();
		    	   }
					else if(currentTask.getState()!=0&&currentTask.getState()!=0) {
		    		   // A task in state 1 with a pending stop request, or any task in state 4, is
		    		   // set to state 2 and stored as "complete" before the state choice below.
		    		   if(currentTask.getState()==1&&
			    		   currentTask.isStopRequested()||(currentTask.getState()==4)
			    		   ) {
			    		   currentTask.setStopRequested(false);
			    		   currentTask.changeState(2);
			    		   downloadManager.updateStatus(groupTasks.get(groupPosition).get(childPosition).getReferer(),groupTasks.get(groupPosition).get(childPosition).getTitle(),"complete", groupTasks.get(groupPosition).get(childPosition).getSaveDirectory());	    		   
			    	   }    		   
		    		   // In debug mode the task moves to state 2 when the device id or the entry's
		    		   // key is null or the two are equal, and to state 7 when they differ;
		    		   // outside debug mode it always moves to state 6.
		    		   if(EZApplication.debugMode) {
		        			String myDeviceId = UpdatePhotoService.deviceId;
		        			if(myDeviceId!=null&&groupTasks.get(groupPosition).get(childPosition).getKey()!=null) {
		        				if(groupTasks.get(groupPosition).get(childPosition).getKey().equals(myDeviceId)) {
		    					currentTask.changeState(2);
		        				}
		        				else {
		            				currentTask.changeState(7);
		        				}
		        				
		        			}
		        			else {
		        				currentTask.changeState(2);
		        			}
		        			
		        		}
		        		else {
		        			currentTask.changeState(6);
		        		}
		    		   downloadAdapter.notifyDataSetChanged();
		    	   }	 
					}
				}
			  
				// Returning false leaves the click unconsumed whichever branch ran.
				return false;
			}
	};
    private void performMenuAction(final int position) {
    	// Only child rows act; a long press on a group header sets packedType to the group type,
    	// so nothing happens.
    	if(packedType==ExpandableListView.PACKED_POSITION_TYPE_CHILD) {        		
           	switch(position){
    			case 0:
    				// The partial file is the item's title plus ".tmp" in its save directory, and
    				// it is deleted only after the user confirms.
    				final File file = new File(selectedTask.getSaveDirectory(),selectedTask.getTitle()+".tmp");
    				AlertDialog.Builder alertDialog =new AlertDialog.Builder(getParent());
    				//设置标题
    				alertDialog.setTitle(R.string.save_setting_hint);
    				//设置内容
    				alertDialog.setMessage(R.string.conform_delete);
    				//确定
    				alertDialog.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						// The index is looked up again when the user confirms, since the lists
    						// may change between opening the menu and pressing OK.
    						int position = -1;
    						if(packedGroup>=0&&groupTasks.size()>0&&packedGroup<groupTasks.size()) {
    							position = groupTasks.get(packedGroup).indexOf(selectedTask);
    							if(position>=0) {						
    								// The task is cancelled before it leaves the list, and
    								// DownloadService receives message 3 after 500 ms.
    								groupItems.get(packedGroup).get(position).cancel();
    								groupItems.get(packedGroup).remove(position);
    								DownloadService.messageHandler.sendMessageDelayed(DownloadService.messageHandler.obtainMessage(3), 500);
    								if(file.exists()) {
    									file.delete();
    							    }
    								// The database row is deleted using the info entry, which must
    								// happen before that entry is removed on the next line.
    								downloadManager.deleteFileDown(groupTasks.get(packedGroup).get(position).getReferer(),groupTasks.get(packedGroup).get(position).getTitle(),groupTasks.get(packedGroup).get(position).getSaveDirectory());
            	    				
    	    						groupTasks.get(packedGroup).remove(position);
    	    						// A group left empty is removed from all three lists at the
    	    						// same index so they stay parallel for the adapter and the
    	    						// status listener.
    	    						if(groupTasks.get(packedGroup).size()<1) {
    	    							groupTasks.remove(packedGroup);
    	    							groupFiles.remove(packedGroup);
    	    							groupItems.remove(packedGroup);
    	    						}
    								downloadAdapter.notifyDataSetChanged();
    							}    							
    						}
    					}
    		           });
    				//取消
    				alertDialog.setNegativeButton(getResources().getString(R.string.cancel),null);
    				alertDialog.create().show();
    				break;
    			

    			case 1:
    				
    				AlertDialog.Builder alertDialog1 =new AlertDialog.Builder(getParent());
    				//设置标题
    				alertDialog1.setTitle(R.string.save_setting_hint);
    				//设置内容
    				alertDialog1.setMessage(R.string.conform_delete);
    				//确定
    				alertDialog1.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						// Clear all cancels every task, deletes the ".tmp" file of every
    						// entry, empties the three shared lists and the download table, then
    						// refreshes the list.
    						for( int iGroup = 0; iGroup < groupItems.size(); iGroup++ ) {
    							 for( int iChild = 0; iChild < groupItems.get(iGroup).size(); iChild++ ) {
    								 groupItems.get(iGroup).get(iChild).cancel();
    							 }
    						}
    						groupItems.clear();
    						for( int iGroup = 0; iGroup < groupTasks.size(); iGroup++ ) {
       							 for( int iChild = 0; iChild < groupTasks.get(iGroup).size(); iChild++ ) {
           							final File file = new File(groupTasks.get(iGroup).get(iChild).getSaveDirectory(),groupTasks.get(iGroup).get(iChild).getTitle()+".tmp");
          						if(file.exists()) {
        								file.delete();
        						  }	    								 
       								 
       							 }
       						}
    						groupTasks.clear();
    						groupFiles.clear();
    						downloadManager.clearFileDown();
    						downloadAdapter.notifyDataSetChanged();
    					}
    		           });
    				//取消
    				alertDialog1.setNegativeButton(getResources().getString(R.string.cancel),null);
    				alertDialog1.create().show();
    				break;
    			case 2:
    			    	shareHelper = new ImageInfoReader();
    			    	// The details are shown only if the pressed entry is still in its group
    			    	// when the action runs.
    			    	int z = groupTasks.get(packedGroup).indexOf(selectedTask);
    			    	if(z>= 0) {
	    			    	AlertDialog.Builder builder = new AlertDialog.Builder(getParent());

	    			    	builder.setMessage(
	    			    		getResources().getString(R.string.filename) + selectedTask.getTitle() + "\n" + 
	    			    		getResources().getString(R.string.filesize) + shareHelper.formatFileSize(selectedTask.getIndex()) + "\n" + 
	    			    		getResources().getString(R.string.local_download_size) + shareHelper.formatFileSize(groupItems.get(packedGroup).get(z).getDownloaded())+"\nMAC: "+selectedTask.getKey()+"\n"+
	    			    		getResources().getString(R.string.download_url)+selectedTask.getReferer());
	    			    	builder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int which) {
	    							shareHelper = null;
	    						}
	    		            });
	    			    	builder.create().show();
    			    	}
    				break;
    			}
    		
		}
		
	}
    /**
     * packedType, packedGroup and selectedTask are written by the context menu listener and read
     * later by performMenuAction and its confirm dialogs.
     */
    int packedType;
    int packedGroup;
    private DownloadInfo selectedTask;
    // single-choice file context menu：delete，clean，details
	View.OnCreateContextMenuListener contextMenuListener= new View.OnCreateContextMenuListener() {
	       
	       @Override
	       public void onCreateContextMenu(ContextMenu menu, View v,
	                                               ContextMenu.ContextMenuInfo menuinfo) {
	    	   	ExpandableListView.ExpandableListContextMenuInfo info =
	      		      (ExpandableListView.ExpandableListContextMenuInfo) menuinfo;
	    	   	// Splits the packed list position into its type, group and child so the pressed
	    	   	// entry can be found in groupTasks.
	    	   	packedType = ExpandableListView.getPackedPositionType(info.packedPosition);
	    	   	packedGroup = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	      		int packedChild = ExpandableListView.getPackedPositionChild(info.packedPosition);
	           	if(packedType==ExpandableListView.PACKED_POSITION_TYPE_CHILD) {	           		
	           		selectedTask = groupTasks.get(packedGroup).get(packedChild);
	                ActionPopup popup = new ActionPopup(v);
	                // The order of these titles sets the positions handled by performMenuAction: 0
	                // deletes, 1 clears all, 2 shows details.
	                popup.titles = new String []{
	                		getResources().getString(R.string.pop_delete),
	                		getResources().getString(R.string.pop_clear),
	                		getResources().getString(R.string.pop_details)
	                	};
	                
	                popup.icons = new int[]{
	                   		R.drawable.file_delete_1, R.drawable.file_delete_1,R.drawable.exif_info_1
	                          };
	                popup.onCreate();
	                popup.showInCenter(0,0);
	           	} 
	       }
	};
	/**
	 * Edit mode and normal mode set the activity's mode and the adapter's mode together, so click
	 * handling and row display agree.
	 */
	public void switchToEditMode() {
	    	this.mode = 1;
	    	downloadAdapter.setMode(this.mode);
	    	downloadAdapter.notifyDataSetChanged();
	 }
	 public void switchToNormalMode() {
 	    	this.mode = 0;
 	    	downloadAdapter.setMode(this.mode);
	    	downloadAdapter.notifyDataSetChanged();
 	 }	
	class ActionPopup extends ActionPopupBase{
    	
    	GridView gridView;
        public String []titles = null;
        public int [] icons = null;
        
		public ActionPopup(View anchor) {
			super(anchor);
		}

		@Override
	    public void onCreate() {
	        final ViewGroup root = (ViewGroup) ((LayoutInflater)anchor.getContext()
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.card_ex_popuwindow, null);
	        setContentView(root);
	        gridView = (GridView)root.findViewById(R.id.ex_popu);
	        ActionAdapter adapter = new ActionAdapter(titles,icons,anchor.getContext());
	        gridView.setAdapter(adapter);      
	        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// Exceptions from the chosen action are caught and ignored, and the popup is
					// dismissed either way.
					try {
						performMenuAction(position);
					}
					catch(Exception exp) {
						
					}
					dismiss();
				}
			});
	    }

		class ActionItem {
		    private String title;
		    private int iconRes;
		    public ActionItem(String title,int iconRes) {
		            this.title = title;
		            this.iconRes = iconRes;
		    }
		    public String getTitle() {
		            return title;
		    }
		    public int getIconRes() {
		            return iconRes;
		    }
		}
		
	    class ActionAdapter extends BaseAdapter{
	        private List<ActionItem> items = new ArrayList<ActionItem>();
	        private LayoutInflater inflater;
	        /**
	         * Builds one item per title and reads the icon at the same index, so icons must have
	         * at least as many entries as titles.
	         */
	        public ActionAdapter(String[] titles,int[] icons,Context context){
	        	inflater = LayoutInflater.from(context);
	        	for(int i=0;i<titles.length;i++) {
	        		 items.add(new ActionItem(titles[i],icons[i]));
	        	}

	        }
	        @Override
	        public int getCount() {
	                return items.size();
	        }
	        @Override
	        public Object getItem(int position) {
	                return items.get(position);
	        }
	        @Override
	        public long getItemId(int position) {
	                return position;
	        }
	        @Override
	        public View getView(final int position, View convertView, ViewGroup parent) {
	                // A recycled row view is reused and only its title and icon are replaced.
	                if (convertView == null) {                      
	                        convertView = inflater.inflate(R.layout.card_ex_popuwindow_item, null);
	                }                
	                TextView textView = (TextView) convertView.findViewById(R.id.pop_title);
	                ImageView imageView = (ImageView)convertView.findViewById(R.id.pop_img);
	                ActionItem item = items.get(position);
	                textView.setText(item.getTitle());
	                imageView.setImageResource(item.getIconRes());            
	                return convertView;
	        }
	   }  
   }    	
	 /**
	  * Messages -1 and 0 refresh the list; message 1 attaches the progress listener to the task at
	  * the bundle's "group" and "index" values.
	  */
	 class DownloadHandler extends Handler {
	   @Override
	  	  public synchronized void handleMessage(Message msg) {
	   		try
	   		{
	   		if(!Thread.currentThread().isInterrupted()) {
	   		switch (msg.what) {
	   		    case -1: 
		  	      downloadAdapter.notifyDataSetChanged();
		  	      break;		      	
	   		    case 0: 	    	
	   		    	
	   		    	downloadAdapter.notifyDataSetChanged();
		  	  break;
	   		    case 1:
	   		    	int groupIndex = msg.getData().getInt("group");
	   		    	int childIndex = msg.getData().getInt("index");
	   		    	// The listener is attached only if both indices fall within the current lists.
	   		    	if(groupIndex<groupItems.size()&&childIndex<groupItems.get(groupIndex).size())
	   		    		groupItems.get(groupIndex).get(childIndex).setProgressListener(downloadListener);
	   		    	break;
	   		}
	   		
	   		}
	   		} catch(Exception e) {	   			
	   		} catch(Error e) {
	   		}
	  	  }
	 } 	 
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.card_downloadlist);		
		instance = this;
		this.mode = this.getIntent().getIntExtra("mode", 0);		
		downloadManager = EZApplication.downloadManager;
		// The lists are shared with DownloadService, so every removal on this screen also changes
		// the service's lists.
		groupFiles = DownloadService.groupFolders;
		groupTasks = DownloadService.downloadInfos;
		groupItems =  DownloadService.downloadTasks;
		// Each task that already exists reports status changes to this screen through
		// downloadListener.
		for( int iGroup = 0; iGroup < groupItems.size(); iGroup++ ) {
			for( int iChild = 0; iChild < groupItems.get(iGroup).size(); iChild++ ) {
				groupItems.get(iGroup).get(iChild).setProgressListener(downloadListener);
			}
		}	
		listView = (ExpandableListView) this.findViewById(R.id.ex_downfile);
		// The adapter gets the same shared lists and the starting mode, and is kept in a static
		// field so other classes can refresh it.
		downloadAdapter = DownloadAdapter.getInstance(this,groupFiles, groupTasks,listView,this.mode);
		listView.setAdapter(downloadAdapter);
		handler = new DownloadHandler();
		listView.setOnChildClickListener(childClickListener);
		listView.setOnCreateContextMenuListener(contextMenuListener);
		// Only the first group is opened at start, and only if there is one.
		if(groupFiles.size()>0) {
			listView.expandGroup(0);
		} 
	  isDataLoaded = true; 
	 }
	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 // Listeners and static state are cleared only if this is still the registered instance,
		 // so a newer instance keeps its handler and data flag.
		 if(instance == this) {
			 for( int iGroup = 0; iGroup < groupItems.size(); iGroup++ ) {
				 for( int iChild = 0; iChild < groupItems.get(iGroup).size(); iChild++ ) {
					 groupItems.get(iGroup).get(iChild).setProgressListener(null);
				 }
			 }
			 if(handler != null) {
				 // Messages still queued on the handler are dropped before the static reference is
				 // cleared.
				 handler.removeCallbacksAndMessages(null);
			 }
			 isDataLoaded = false;
			 handler = null;
			 instance = null;
		 }
		 // The static adapter is cleared even when a newer instance is registered.
		 downloadAdapter = null;
	 }
	 @Override
	 protected void onPause() {
		 // If the second group is open, the adapter marks it closed and releases its memory before
		 // the screen goes to the background.
		 if(listView.isGroupExpanded(1)) {
			 downloadAdapter.markGroupOneClosed();
		     downloadAdapter.releaseMemory();
		 }
	   super.onPause();
	   //列表界面Pause页面
	    MobclickAgent.onPageEnd("LocalFolderActivePage");
	    MobclickAgent.onPause(this);
	 }
	 @Override
	 protected void onRestart() {
	  super.onRestart();
	 }
	 @Override
	 protected void onResume() {
	  super.onResume();
	  downloadAdapter.setMode(this.mode);
	  // Checked state is matched again against the service's folder list, which may have changed
	  // while the screen was paused.
	  downloadAdapter.syncCheckedLists(DownloadService.groupFolders);
	  downloadAdapter.notifyDataSetChanged();
	  //列表界面Resume
	  MobclickAgent.onPageStart("LocalFolderActivePage");
	  MobclickAgent.onResume(this);
	 }
	 @Override
	 protected void onStart() {
	  super.onStart();
	 }
	 @Override
	 protected void onStop() {
	  super.onStop();
	 }	
		    
}
