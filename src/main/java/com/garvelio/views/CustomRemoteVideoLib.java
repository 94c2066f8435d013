/*
 * Shows the signed-in user's uploaded videos in a pull-to-refresh list and handles playing,
 * sharing and deleting them. Each server call runs on its own thread, stores its raw reply in
 * videoDetailsFromNavcam and posts a message to a main-thread Handler, so all list and dialog work
 * happens in handleMessage. A message with what 0 means "parse the stored reply": a reply with
 * "status" is a delete result, and any other reply is a page of videos. Deleting is two steps:
 * remove from YouTube first, then, if that works, from the server.
 */
package com.garvelio.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garvelio.OpenYouTubePlayerActivity;
import com.garvelio.R;
import com.garvelio.Settings;
import com.garvelio.facebook.UtilsFacebook;
import com.garvelio.loader.AnimateFirstDisplayListener;
import com.garvelio.utils.Log;
import com.garvelio.youtube.OnCompleteListener;
import com.garvelio.youtube.YTException;
import com.garvelio.youtube.YoutubeMethods;
import com.garvelio.youtube.api.ApiService;
import com.garvelio.youtube.model.Data;
import com.garvelio.youtube.model.Thumbnails;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A layout holding one pull-to-refresh list; it is its own click listener for row buttons and its
 * own Handler callback for replies from background threads. The context must be an Activity,
 * because dialogs and sharing cast getContext() to Activity.
 */
public class CustomRemoteVideoLib extends RelativeLayout implements View.OnClickListener , Handler.Callback{
	private PullToRefreshListView ptrView = null;
	private ListView view = null;
	public MyAdapter adapter;
	private View emptyView;
	private DisplayImageOptions options;
	/**
	 * Bound to the thread that builds the view, so background callbacks reach handleMessage on
	 * that thread.
	 */
	private Handler handler;
	
	/**
	 * The last raw reply from the server, written by worker threads and read by handleMessage; it
	 * is cleared once it parses as a JSON object.
	 */
	private String videoDetailsFromNavcam;
	/**
	 * These message codes are all non-zero, so a plain new Message(), whose what is 0, falls to
	 * the parse branch of handleMessage.
	 */
	private static final int ERROR_DELETING_VIDEO = 98;
	private static final int ERROR_FETCHING_VIDEO_DETAIL = 99;
	private static final int DELETE_VIDEOID_FROM_SERVER = 100;
	
	
	// List position of the video selected for deletion, -1 if none.
	private Integer videoPositionToDelete = -1;

	/**
	 * Fixed view id given to the inner ListView.
	 */
	public static final int list_remote= 315611;
	public CustomRemoteVideoLib(Context context) {
		super(context);
		// Starts paging from the first page before the first request.
		ApiService.getInstanceOf().setNext("1");
		
		// BOTH lets the user pull from the top to fetch newly uploaded videos and from the bottom
		// to load the next page.
		ptrView = new PullToRefreshListView(context,PullToRefreshBase.Mode.BOTH);
		view = ptrView.getRefreshableView();
		view.setId(list_remote);
		ptrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The mode tells which edge was pulled: the start asks for the latest uploads
				// (true), and the end asks for the next page (false).
				switch (CustomRemoteVideoLib.this.ptrView.getCurrentMode()) {
					case PULL_FROM_START:
						Log.d("CustomRemoteVideoLib", "Refresh listView PULL_FROM_START");
						getVideoDetailsFromNavcam(true);
						
						break;
					case PULL_FROM_END:
						Log.d("CustomRemoteVideoLib", "Refresh listView PULL_FROM_END");
						getVideoDetailsFromNavcam(false);
						break;
					default:
						break;

				}
				
			}
		});

		// The list is added first, so it is child 0, the one onMeasure and onLayout size.
		addView(ptrView);
		initEmptyView();
		ptrView.setEmptyView(emptyView);

		// Resource id 0 is never inflated because getView builds every row itself.
		adapter = new MyAdapter(getContext(),0) ;
		view.setAdapter(adapter);
		view.setBackgroundColor(Color.WHITE);
		
		// Must exist before the first request below, whose callback posts to it.
		handler = new Handler(this);
		
		initDisplayOption();
		
		Log.d("CustomRemoteVideoLib", "Requesting data from navca server");
		// request for Video information from navcam server.
		getVideoDetailsFromNavcam(false);
	}
	

	private void initEmptyView(){
		LayoutInflater inflater= (LayoutInflater)getContext().getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the returned view is this layout, and the empty view and its
		// refresh button are looked up inside it.
		View rootView =inflater.inflate(R.layout.layout_empty, this, true);
		rootView.findViewById(R.id.btn_refresh).setOnClickListener(this);;
		emptyView =rootView.findViewById(R.id.empty_view);

	}
	private void initDisplayOption(){
		options = new DisplayImageOptions.Builder().
		showImageOnLoading(R.drawable.ic_stub).
		showImageForEmptyUri(R.drawable.ic_empty).
		showImageOnFail(R.drawable.ic_error).
		cacheInMemory(true).
		cacheOnDisc(true).
		displayer(new FadeInBitmapDisplayer(1000)).
		build();
	}
	/**
	 * Requests the video details from the navcam server on a background thread.
	 */
	private void getVideoDetailsFromNavcam(final boolean loadLatestUploadedVideo) {
		
	  // The network call runs off the UI thread; the result comes back only through the handler.
	  new Thread(new Runnable() {
		
		
		public void run() {
			ApiService.getInstanceOf().getVideoDetailsFromServer(new OnCompleteListener() {
				
				@Override
				public void onSuccess(final int key, final Object values) {
					// String.valueOf turns a null reply into the text "null", which
					// parseVideoDetailsFromNavcam treats as "no videos".
					videoDetailsFromNavcam =String.valueOf(values);
					// Sent with what 0, meaning "parse videoDetailsFromNavcam".
					handler.sendMessage(new Message());
				}
				
				@Override
				public void onError(int key, YTException error) {
					Message message= new Message();
					message.what = ERROR_FETCHING_VIDEO_DETAIL;
					handler.sendMessage(message);
				}
				
			}, Settings.getInstanceOf(getContext()).getUserId(false), null ,loadLatestUploadedVideo);
			
		}
	}).start();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Child 0 gets this view's own specs, and this view then takes the full spec sizes
		// whatever the mode.
		measureChild(getChildAt(0), widthMeasureSpec, heightMeasureSpec);
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * opens up the player for the video
	 * @param view the user clicked on
	 */
	private void openPlayerForVideo(View view) {
		String video_id = (String)view.getTag();
		Log.d("CustomRemoteVideoLib","going to play the video with id = "+video_id);
		if (video_id != null) {
			Intent lVideoIntent = new Intent(null,
					Uri.parse("ytv://" + video_id), getContext(),
					OpenYouTubePlayerActivity.class);
			getContext().startActivity(lVideoIntent);
		}
	}

	/**
	 * adds the video details received from server to the list
	 * @param values json array containing the video details to show in list
	 * @param requestRefresh whether request is for more video or refresh request from validated user. 
	 */
	public void setAdapter(JSONArray values,boolean requestRefresh) {
		// JSON is turned into rows on a background thread; requestRefresh chooses between
		// prepending and appending.
		new LoadVideosTask(requestRefresh).
		execute(values);
	}
	/*
	 * Asynctask to get the Video Details 
	 * from the Json Array Object
	 */
	class LoadVideosTask extends AsyncTask<JSONArray, Object , Object>{
		boolean requestRefresh = false;
		public LoadVideosTask(boolean requestRefresh) {
			this.requestRefresh= requestRefresh;
		}
		protected Object doInBackground(JSONArray... params) {
			// Walks the array in order; an entry that throws JSONException is logged and skipped,
			// and the rest still load.
			for (int i=0; i<params[0].length(); i++) {
				try {
					String belong_to = "";
					if(params[0].getJSONObject(i).has("belong_to")){
						belong_to = params[0].getJSONObject(i).getString("belong_to");
					}
					// "belong_to" is optional, and an empty string is passed when it is missing.
					Data data = new Data(params[0].getJSONObject(i),belong_to,false);
					// Each row is handed to onProgressUpdate, which runs on the UI thread and is
					// the only place the adapter is changed.
					publishProgress(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			Log.d("CustomRemoteVideoLib.java  onProgressUpdate" ,"");
			// Refreshed videos go in at index 0 one by one, so a batch appears in reverse order. A
			// pending delete at position 3 becomes 5 after two inserts.
			if(requestRefresh){
				adapter.insert((Data)values[0], 0);
				// the row waiting for its delete moved down with it
				if(videoPositionToDelete != -1){
					videoPositionToDelete++;
				}
			}
			else{
				adapter.add((Data)values[0]);
			}
			
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs after every batch; the text only shows while the list is empty, because the
			// list owns this empty view.
			if(emptyView!=null){
				emptyView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
				emptyView.findViewById(R.id.btn_refresh).setVisibility(View.VISIBLE);
				((TextView)emptyView.findViewById(R.id.empty_text)).setText("No Video uploaded by you.");
			}
				
		}
	}
	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View view = getChildAt(0);
		// Only child 0 is laid out, and it fills this view's whole bounds.
		view.layout(0, 0, getWidth(), getHeight());
	}

	/**
	 * Holds the parsed Data rows and binds each one to a list_video row, wiring its buttons back
	 * to the outer view's onClick.
	 */
	class MyAdapter extends ArrayAdapter<Data> {
		
		private BitmapFactory.Options option;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		
		@SuppressLint({ "NewApi"})
		public MyAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);            
			option = new BitmapFactory.Options();
			option.inPurgeable = true;
			option.inDither= true;
			option.inPreferQualityOverSpeed= true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when there is no recycled row, so setConvertView must reset every
			// field and tag it uses.
			if (convertView == null) {
				LayoutInflater inflater= (LayoutInflater)getContext().getSystemService
					      (Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_video, null);
				// The share background is set once at inflation, and recycled rows keep it.
				convertView.findViewById(R.id.btn_upload_share).setBackgroundResource(R.drawable.share_n);
			}
			
			setConvertView(convertView, getItem(position),position);
			
			return convertView;
		}

		/*
		 * Sets Video Details in the List view
		 */
		private void setConvertView(View videoRow,Data values,int position) {
			
			ImageView imagePreview = (ImageView)videoRow.findViewById(R.id.thumbnailBack);
			
			// Thumbnails load asynchronously with the shared options: cached in memory and on
			// disk, with a one-second fade-in.
			ImageLoader.getInstance().
			displayImage(
					values.getThumbnails(Thumbnails.Thumbs.HIGH),
					imagePreview,options,animateFirstListener);
		
			
			if (values != null ) {
				Data data=values;
				TextView title = (TextView) videoRow.findViewById(R.id.txtVideoTitle);
				title.setText(data.getTitle());

				TextView duration = (TextView)videoRow.findViewById(R.id.txtVideoDuration);
				duration.setVisibility(View.GONE);
				
				TextView update = (TextView)videoRow.findViewById(R.id.txtVideoTime);
				update.setText(data.getUpdated());

				TextView belongsTo = (TextView)videoRow.findViewById(R.id.txtBelongsTo);
				belongsTo.setText(data.getBelongsTo());
				
				View btnShare= videoRow.findViewById(R.id.btn_upload_share);
				// The plain tag holds the video id, and the tag keyed by R.id.btn_delete holds the
				// row position; onClick reads both back.
				btnShare.setTag(data.getId());
				btnShare.setTag(R.id.btn_delete,position);
				btnShare.setOnClickListener(CustomRemoteVideoLib.this);
				
				View btnDelete= videoRow.findViewById(R.id.btn_delete);
				btnDelete.setTag(data.getId());
				btnDelete.setTag(R.id.btn_delete,position);
				// The delete button also carries belongs_to under the R.id.btn_upload_share key,
				// so the delete dialog can tell which kind of video it is.
				btnDelete.setTag(R.id.btn_upload_share,data.getBelongsTo());
				btnDelete.setOnClickListener(CustomRemoteVideoLib.this);

				View playOnPlayer= videoRow.findViewById(R.id.btn_play_video);
				playOnPlayer.setTag(data.getId());
				playOnPlayer.setOnClickListener(CustomRemoteVideoLib.this);
			}


		}

	}
	/**
	 * listener for various button inside list view. 
	 */
	public void onClick(View v) {
		// Routes by button id; each button carries in its tags the data it needs.
		switch (v.getId()) {
		case R.id.btn_refresh:
			
			if(emptyView!=null){
				emptyView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
				emptyView.findViewById(R.id.btn_refresh).setVisibility(View.GONE);
			}
			// A manual refresh restarts paging at page 1 and loads it from the top.
			ApiService.getInstanceOf().setNext("1");
			getVideoDetailsFromNavcam(false);
			break;
		case R.id.btn_play_video:
			
			openPlayerForVideo(v);
			break;
		case R.id.btn_upload_share:
			String videoId=String.valueOf(v.getTag());
			// The position tag gives the adapter row whose title goes into the share.
			int position =Integer.valueOf(String.valueOf(v.getTag(R.id.btn_delete)));
			Log.d("CustomRemoteVideoLib","sharing the video id  = "+videoId);
			
			String videoTitle =null;
			if(adapter!=null){
				videoTitle =adapter.getItem(position).getTitle();
			}
			// A logged-in Facebook user shares at once; otherwise login runs first and then the
			// share.
			if (UtilsFacebook.isLoggedIn()){
				Log.d("CustomLocalVideoLib","FB loged in");
				UtilsFacebook.shareVideo((Activity)getContext(),videoId,videoTitle);
			} else{
				Log.d("CustomLocalVideoLib","FB not loged in");
				UtilsFacebook.loginUserAndShare((Activity)getContext(),true,videoId,videoTitle);
			}
			break;
		case R.id.btn_delete:
			videoId=String.valueOf(v.getTag());
			String belongsTo = String.valueOf(v.getTag(R.id.btn_upload_share));
			// The position is saved before the dialog opens; deleteVideo is then expected to be
			// called from the Activity's dialog handling.
			videoPositionToDelete =Integer.valueOf(String.valueOf(v.getTag(R.id.btn_delete)));
			
			Bundle bundle = new Bundle();
			bundle.putString("videoId", videoId);
			bundle.putString("belongsTo", belongsTo);
			((Activity)getContext()).showDialog(getResources().getInteger(R.integer.dialogid_delete_upload),bundle);

			
		default:
			break;
		}
	}
	
	/**
	 * Deletes the video from YouTube; on success it is then deleted from the Navcam server.
	 * @param isNavcamVideo whether the video was shared through navcam or deleting normal video. 
	 * @param videoId id of the video to be deleted. 
	 */
	public void deleteVideo(boolean isNavcamVideo,String videoId) {
		// A null id skips the network, shows the error dialog and clears the pending position.
		if( videoId !=null){
			ArrayList<String> videoList =new ArrayList<String>();
			videoList.add(videoId);
			deleteVideoFromYouTube(videoList,isNavcamVideo);
		} else{
			((Activity)getContext()).showDialog(getResources().getInteger(R.integer.dialogid_delete_error),null);
			resetVideoDeletePosition();
		}
	
	}

	/**
	 * Communicates with Navcam server, to delete the video.
	 * @param videoIdList list of video id already deleted from youtube.
	 */
	private void deleteFromNavcam(final ArrayList<String> videoIdList) {
		 // The second delete step, reached only after YouTube reports success.
		 new Thread(new Runnable() {
				
			
				public void run() {
					
					ApiService.getInstanceOf().sendVideoDetailsForDeletion(new OnCompleteListener() {
						
						@Override
						public void onSuccess(final int key, final Object values) {
							// Like a fetch reply, this is stored and parsed on what 0; its
							// "status" key marks it as a delete result.
							videoDetailsFromNavcam = String.valueOf(values);
							handler.sendMessage(Message.obtain());
						}
						
						@Override
						public void onError(int key, YTException error) {
							Message message= new Message();
							message.what = ERROR_DELETING_VIDEO;
							handler.sendMessage(message);
						}
						
					},videoIdList);
					
				}
			}).start();
	}
	
	

	/**
	 * @param videoIdList list of video id, to be deleted from youtube. 
	 */
	private void deleteVideoFromYouTube(
			final ArrayList<String> videoIdList,final boolean isNavcamVideo) {
		 new Thread(new Runnable() {

			@Override
			public void run() {
				// The helper also gets the handler and the isNavcamVideo flag, along with the
				// completion listener used here.
				YoutubeMethods youtubeMethods =new YoutubeMethods(getContext(), isNavcamVideo, handler);
				youtubeMethods.deleteRemoteVideo(videoIdList,new OnCompleteListener() {
					
					@Override
					public void onSuccess(int Key, Object values) {
						// Carries the same id list to the main thread, which then starts
						// deleteFromNavcam.
						Message msg = Message.obtain(handler,DELETE_VIDEOID_FROM_SERVER,videoIdList );
						handler.sendMessage(msg);
					}
					
					@Override
					public void onError(int Key, YTException error) {
						Message message= new Message();
						message.what = ERROR_DELETING_VIDEO;
						handler.sendMessage(message);
						
					}
				});
			}
			 
		 }).start();
		
	}


	@Override
	public boolean handleMessage(Message msg) {
		Log.d("CustomRemoteVideoLib", "handleMessage, videoDetailsFromNavcam = " +videoDetailsFromNavcam+ ", msg.what = "+msg.what);
		
		// Ends any pull animation for every message, including delete results.
		ptrView.onRefreshComplete();
		
		if(msg.what== ERROR_DELETING_VIDEO){
			/*
			 * Error occurred, while deleting the video from YouTube or Navcam Server,
			 * Display dialog to the user. 
			 */
			resetVideoDeletePosition();
			Bundle bundle = new Bundle();
			bundle.putString("msg", getContext().getString(R.string.there_is_some_problem_while_deleting_video_please_try_after_some_time));
			((Activity)getContext()).showDialog(getResources().getInteger(R.integer.dialogid_delete_error),bundle);
		}else if(msg.what== ERROR_FETCHING_VIDEO_DETAIL){
			if(emptyView!=null){
				emptyView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
				((TextView)emptyView.findViewById(R.id.empty_text)).setText(R.string.no_remote_video);
				emptyView.findViewById(R.id.btn_refresh).setVisibility(View.VISIBLE);
			}
		} 
		else if(msg.what== DELETE_VIDEOID_FROM_SERVER){
			// The list is the one packed into the message by deleteVideoFromYouTube's success
			// callback.
			ArrayList<String> videoIdList =(ArrayList<String>) msg.obj; 
			Log.d("CustomRemoteVideoLib", "deleting video from navcam server = "+videoIdList);
			deleteFromNavcam(videoIdList);
		}
		else{
			// Code 0 from either server call: the stored reply is parsed here on the UI thread.
			parseVideoDetailsFromNavcam(videoDetailsFromNavcam);
		}
		return false;
	}

	/**
	 * Parses the response of the navcam server, either a delete status or the details of videos. 
	 * @param videoDetailsFromNavcam
	 */
	private void parseVideoDetailsFromNavcam(String videoDetailsFromNavcam) {
		// Both a Java null and the text "null" count as an empty reply.
		if(videoDetailsFromNavcam !=null && !videoDetailsFromNavcam.equalsIgnoreCase("null")){
			try {
				
				JSONObject lJsonObject = new JSONObject(videoDetailsFromNavcam);
				// Cleared as soon as the reply parses, so a later message cannot handle it twice.
				resetVideoDetailFromNavcam();
				
				JSONArray dumpVideoDetailArray= null;
				if(lJsonObject.has("status")){
					// delete details received from navcam server. 
					boolean status = Boolean.parseBoolean( lJsonObject.getString("status"));
					// Boolean.parseBoolean gives true only for the text "true", ignoring case;
					// anything else shows the error dialog.
					if(status){
						Bundle bundle = new Bundle();
						bundle.putString("msg", getContext().getString(R.string.video_deleted_successfully));
						((Activity)getContext()).showDialog(getResources().getInteger(R.integer.dialogid_delete_success),bundle);
						
						// delete the video from the list. 
						if(videoPositionToDelete !=-1){
							// Uses the position saved on click, which inserts during refresh have
							// already moved forward.
							adapter.remove(adapter.getItem(videoPositionToDelete));
							adapter.notifyDataSetChanged();
						}
					} else{
						Bundle bundle = new Bundle();
						bundle.putString("msg", getContext().getString(R.string.there_is_some_problem_while_deleting_video_please_try_after_some_time));
						((Activity)getContext()).showDialog(getResources().getInteger(R.integer.dialogid_delete_error),bundle);
					}
					// Runs for both success and failure, so each delete result ends the pending
					// delete.
					resetVideoDeletePosition();
				}else{
					// Updating the list of video to display.
					if(lJsonObject.has("dump")){
						dumpVideoDetailArray = lJsonObject.getJSONArray("dump");
					}

					Log.d("CustomRemoteVideoLib", "dumpVideoDetailArray = "+dumpVideoDetailArray);

					// getString throws when "totalVideos" is missing, and the catch below then
					// drops the whole reply.
					String string= lJsonObject.getString("totalVideos");
					ApiService.getInstanceOf().setTotal(string);

					// A reply with "next" is a page to append, and it stores the cursor for the
					// next pull from the end; a reply without it holds new uploads to prepend.
					if(lJsonObject.has("next")){
						string=lJsonObject.getString("next");
						ApiService.getInstanceOf().setNext(string);

						setAdapter(dumpVideoDetailArray,false); 
					}else{
						// Example: three new uploads are inserted at the top; zero shows only a
						// toast.
						if(dumpVideoDetailArray.length()>0){
							setAdapter(dumpVideoDetailArray,true);
						}else{
							Toast.makeText(getContext(),R.string.no_new_video, Toast.LENGTH_SHORT).show();
						}
					}
				}

			} catch (Exception e) {
				// A malformed reply is only logged, and the list stays as it was.
				Log.stacktrace(e);
			}
			
		} else{
			// no video fetched from server. 
			if(emptyView!=null){
				emptyView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
				emptyView.findViewById(R.id.btn_refresh).setVisibility(View.VISIBLE);
				((TextView)emptyView.findViewById(R.id.empty_text)).setText(R.string.no_remote_video);
			}
			// Shown for every empty reply, including the first load.
			Toast.makeText(getContext(),R.string.no_more_video, Toast.LENGTH_SHORT).show();
		}
		
	}


	/**
	 * clears the cached response of the navcam server. 
	 */
	private void resetVideoDetailFromNavcam() {
		 // Called once the reply is parsed, so the shared field does not keep a stale reply.
		 videoDetailsFromNavcam =null;
	}

	/**
	 * used to reset the videoPositionToDelete field . 
	 */
	public void resetVideoDeletePosition(){
		// -1 is the "nothing pending" value checked by onProgressUpdate and by the delete-success
		// branch.
		videoPositionToDelete =-1;
		
	}
}
