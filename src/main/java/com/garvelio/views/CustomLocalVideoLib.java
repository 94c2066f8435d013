/*
 * Shows the app's locally stored MP4 videos in a list, with play, upload, rotate, save and delete
 * buttons on each row and a centered placeholder when the list is empty. Loading runs as a chain.
 * removeExtraVideos trims files on a worker thread and sends RELOAD_LOCAL_VIDEO. handleMessage
 * clears the adapter and calls loadLocalVideos, which hands the newest file paths to the media
 * scanner. Each onScanCompleted starts a LoadVideosTask that queries the scanned content URI and
 * adds the rows to the adapter on the UI thread. Worker threads and scanner callbacks all report
 * back through the one Handler held here.
 */
package com.garvelio.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvelio.ActivityPlayer;
import com.garvelio.R;
import com.garvelio.Settings;
import com.garvelio.utils.ImageDownloader;
import com.garvelio.utils.Log;
import com.garvelio.utils.Utils;
import com.garvelio.youtube.utils.NetUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Expects the list as child 0 and the inflated empty layout as child 1. It is its own click
 * listener, handler callback and scan listener, so row buttons and background results all come
 * back to this class.
 */
public class CustomLocalVideoLib extends RelativeLayout implements View.OnClickListener, Handler.Callback, MediaScannerConnection.OnScanCompletedListener {

	/**
	 * Handler message codes
	 */
	public static final int RELOAD_LOCAL_VIDEO = 0;
	public static final int VIDEO_DELETE_NOTIFY_DATASET_CHANGED = 1;

	/**
	 * Row position of the item a pending delete dialog refers to, where -1 means none is pending.
	 * The delete click sets it, and the VIDEO_DELETE_NOTIFY_DATASET_CHANGED message reads it and
	 * then resets it.
	 */
	private int videoPositionToDelete = -1;
	
	/**
	 * this is the List
	 */
	public ListView view;

	/**
	 * this will be shown when list is empty
	 */
	private View emptyView;

	/**
	 * Handler for sending message from different threads
	 */
	private Handler handler;

	/**
	 * MyAdapter for ListView's data
	 */
	private MyAdapter adapter;

	/**
	 * Constructor of CustomLocalVideoLib, this will initialize the list, its empty view and the video folders
	 * @param context
	 * 				the context in which to create this component
	 */
	public CustomLocalVideoLib(final Context context) {
		super(context);

		// create a ListView and set some properties on it set SmoothScrollbarEnabled to true
		view = new ListView(context);
		view.setSmoothScrollbarEnabled(true);
		
		// add ListView to this Component
		addView(view);

		// create and add a emptyView to this Component
		emptyView = ((Activity) context).getLayoutInflater().inflate(R.layout.layout_empty, this, true).findViewById(R.id.empty_view);
		// The ListView shows emptyView by itself whenever the adapter has no items. Because the
		// inflate above attaches to this view, the empty layout becomes child 1, the index that
		// onMeasure and onLayout read.
		view.setEmptyView(emptyView);
		
		// create folders for storing recorded videos and saved videos
		String app_folder = context.getResources().getString(R.string.app_name);
		String saved_folder = context.getResources().getString(R.string.savedvideo);
		// The saved folder sits inside the app folder on external storage. Both names come from
		// string resources, and getFileListPath rebuilds the same two paths from them.
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), app_folder);
		File mediaStorageSavedDir = new File(Environment.getExternalStorageDirectory(), app_folder + File.separator + saved_folder);
		// A failed mkdirs is only logged; construction carries on.
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d(""+app_folder, "failed to create directory");
			}
		}
		if (!mediaStorageSavedDir.exists()) {
			if (!mediaStorageSavedDir.mkdirs()) {
				Log.d(""+app_folder, "failed to saved video create directory");
			}
		}
		// Must be created before removeExtraVideos below, because that worker thread sends
		// RELOAD_LOCAL_VIDEO through getHandler, which returns this field.
		handler = new Handler(this);

		// Resource id 0 is passed because getView inflates its own row layout and never uses the
		// ArrayAdapter default.
		adapter = new MyAdapter(getContext(), 0);
		view.setAdapter(adapter);
		// Starts the first load: trimming runs first, and its reload message then fills the list.
		removeExtraVideos();
	}
	
	/**
	 * this will load the videos
	 */
	public void loadLocalVideos() {
		ArrayList<String> fileList = getFileListPath();
		if(fileList.size() > 0) {
			// Each path is scanned and reported separately, so the list is filled by several
			// LoadVideosTask runs, one per scanned file. With no files, the empty view switches
			// straight to the no-videos text.
			MediaScannerConnection.scanFile(getContext(), fileList.toArray(new String[fileList.size()]), null, this);
		} else {
			setEmptyView(false);
		}
	}

	/**
	 * this will give you the list of file's path, newest first
	 * @return
	 */
	private ArrayList<String> getFileListPath() {
		// Lists files whose names end with the MP4 suffix from a string resource. listFiles reads
		// one level only, so files in the saved subfolder come only from this first call.
		File[] savedfileList = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator+getContext().getString(R.string.app_name)+File.separator+ getContext().getString(R.string.savedvideo)).listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.getName().endsWith(getContext().getString(R.string.mp4))) {
					return true;
				}
				return false;
			}
		});
		File[] fileList = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator+getContext().getString(R.string.app_name)).listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.getName().endsWith(getContext().getString(R.string.mp4))) {
					return true;
				}
				return false;
			}
		});

		// Saved files are copied in first and app-folder files after them; the sort below reorders
		// them all.
		File[] mergedFileList = new File[savedfileList.length + fileList.length];
		System.arraycopy(savedfileList, 0, mergedFileList, 0, savedfileList.length);
		System.arraycopy(fileList, 0, mergedFileList, savedfileList.length, fileList.length);

		// Negating the comparison puts the newest lastModified first.
		Arrays.sort(mergedFileList, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified()) * -1;
			}
		});

		ArrayList<String> fileNameList = new ArrayList<String>();
		// Keeps every file when the total is at most the stored-video limit plus the saved count;
		// otherwise it keeps only the newest entries up to the limit, which may include saved
		// ones. With a limit of 5: 3 saved plus 4 others gives 7, which is at most 8, so all 7 are
		// kept. 3 saved plus 6 others gives 9, which is over 8, so only the newest 5 are kept.
		for (int i = 0; i < (mergedFileList.length <= Settings.getInstanceOf(getContext()).getMaxNumOfVideosStoredLocally() + savedfileList.length ? mergedFileList.length : Settings.getInstanceOf(getContext()).getMaxNumOfVideosStoredLocally()); i++) {
			File file = mergedFileList[i];
			Log.d("CustomLocalVideoLib", "file path = " + file.getAbsolutePath());
			fileNameList.add(file.getAbsolutePath());
		}
		return fileNameList;
	}

	/*****************************************************************/
	/************ functions for UI and MEASURING, LAYOUTING **********/
	/*****************************************************************/
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Both children are measured with the parent's own specs, and this view then takes the
		// full spec sizes whatever its content.
		measureChild(getChildAt(0), widthMeasureSpec, heightMeasureSpec);
		measureChild(getChildAt(1), widthMeasureSpec, heightMeasureSpec);

		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		View view;

		view = getChildAt(0);
		// The list is pinned to the top-left corner at its measured size.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

		view = getChildAt(1);
		// The empty view is centered. For example, a 480-wide parent and a 200-wide child give
		// left 140 and right 340.
		view.layout(getWidth() / 2 - view.getMeasuredWidth() / 2, getHeight() / 2 - view.getMeasuredHeight() / 2, getWidth() / 2 + view.getMeasuredWidth() / 2, getHeight() / 2 + view.getMeasuredHeight() / 2);
	}
	/*****************************************************************/
	/********************** End of UI and MEASURING *****************/
	/*****************************************************************/

	/**
	 * this will open the player with the given data, the uri should hold the video id
	 * @param view
	 * 				the clicked view, its tag holds the video id
	 */
	private void openPlayerForVideo(View view) {
		// The tag is the MediaStore _ID set in setConvertView. Appending it to the external video
		// content URI gives that video's item URI for the player.
		String video_id = (String) view.getTag();
		Uri uri = Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + File.separator + video_id);
		Intent intent = new Intent(getContext(), ActivityPlayer.class);
		intent.setData(uri);
		getContext().startActivity(intent);
	}

	public MyAdapter getAdapter() {
		return adapter;
	}

	/**
	 * this will read the rows of the cursor into list items
	 */
	public ArrayList<MyListItem> loadData(Cursor cursor) {
		// Reads the cursor from its current position to the end. It does not close the cursor;
		// doInBackground does that.
		ArrayList<MyListItem> items = new ArrayList<MyListItem>();
		while (cursor.moveToNext()) {
			MyListItem item = new MyListItem();

			item._ID = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
			item.date_taken = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN));
			item.data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
			item.duration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
			item.title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE));
			// thumbUri takes the same DATA column as data, which is the file path.
			item.thumbUri = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
			Log.d("CustomLocalVideoLib", "file title = " + item.title + ", file path = " + item.data + ", thumb_uri = " + item.thumbUri + ", video id = " + item._ID);
			items.add(item);
		}
		return items;
	}

	/**
	 * This method will set EmptyView for adapter when adapter is empty
	 * @param forLocalVideo
	 * 				if true show the progress bar and the loading text, otherwise the text for no local videos
	 * */
	public void setEmptyView(boolean forLocalVideo) {
		// Only an empty adapter changes the placeholder, so a call made after rows have arrived
		// leaves it alone.
		if (adapter != null && adapter.isEmpty()) {
			if (forLocalVideo) {
				emptyView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
				((TextView) emptyView.findViewById(R.id.empty_text)).setText(R.string.loading);
			} else {
				emptyView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
				((TextView) emptyView.findViewById(R.id.empty_text)).setText(R.string.no_local_video);
			}
		}
	}

	public void setAdapter(final Uri uri) {
		// Called from scan callbacks. Posting through the handler starts the AsyncTask on the
		// handler's thread, the one that built this view, instead of on the scanner's callback
		// thread.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				new LoadVideosTask().execute(uri);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Each button's tag was set in setConvertView: the play button holds the _ID, and the
		// other buttons hold the file path.
		switch (v.getId()) {
		case R.id.btn_play_video:
				openPlayerForVideo(v);
				break;

		case R.id.btn_upload_share:
				// With the wifi-only setting on, a non-wifi connection blocks the upload.
				// Otherwise any connection is accepted, checked by passing -1 as the type.
				if (Settings.getInstanceOf(getContext()).isUploadingStartsOnWifiOnly()) {
					if (!NetUtils.isNetWorkAccessedViaType(getContext(), ConnectivityManager.TYPE_WIFI)) {
						Toast.makeText(getContext(), "Wifi is not Connected!", Toast.LENGTH_SHORT).show();
						return;
					}
				} else {
					// check for Internet connectivity
					if (!NetUtils.isNetWorkAccessedViaType(getContext(), -1)) {
						Toast.makeText(getContext(), "Internet Not Available!", Toast.LENGTH_SHORT).show();
						return;
					}
				}

				Bundle bundle = new Bundle();
				bundle.putString("app_file", String.valueOf(v.getTag()));
				((Activity) getContext()).showDialog(getResources().getInteger(R.integer.dialogid_upload), bundle);
				break;

		case R.id.btn_delete:
				bundle = new Bundle();
				bundle.putString("app_file", String.valueOf(v.getTag()));
				// The row position stored under the R.id.btn_delete key is kept, so the later
				// delete-done message removes the right adapter item.
				videoPositionToDelete = Integer.valueOf(String.valueOf(v.getTag(R.id.btn_delete)));
				((Activity) getContext()).showDialog(getResources().getInteger(R.integer.dialogid_delete), bundle);
				break;

		case R.id.btn_rotate:
				bundle = new Bundle();
				bundle.putString("msg", getContext().getString(R.string.rotating));
				((Activity) getContext()).showDialog(getResources().getInteger(R.integer.dialogid_progressbar), bundle);

				// Rotation runs off the UI thread. The finishing message is sent even when the
				// rotation throws, so the progress dialog is always dismissed; its arg1 is 1 then.
				new Thread(new Runnable() {

					@Override
					public void run() {
						int failed = 1;
						try {
							String filePath = String.valueOf(v.getTag());
							Utils.rotateVideo(getContext(), filePath, filePath);
							failed = 0;
							// failed is cleared before this pause, so an interruption during the
							// sleep still reports success.
							Thread.sleep(1000);
						} catch (Exception e) {
							Log.stacktrace(e);
						}
						// The message code is a resource integer and is handled after the switch
						// in handleMessage.
						getHandler().obtainMessage(getResources().getInteger(R.integer.dialogid_remove_progressbar), failed, 0).sendToTarget();
					}
				}).start();
				break;

		case R.id.btn_save:
				new Thread(new Runnable() {

					@Override
					public void run() {
						String filePath = String.valueOf(v.getTag());
						// After the move, RELOAD_LOCAL_VIDEO rebuilds the list so the row shows as
						// saved.
						Utils.moveFileToSaveFolder(getContext(), filePath);
						getHandler().sendEmptyMessage(RELOAD_LOCAL_VIDEO);
					}
				}).start();
				break;
			default:
			break;
		}

	}

	/**
	 * @see android.os.Handler.Callback#handleMessage(android.os.Message)
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case RELOAD_LOCAL_VIDEO:
				Log.d("CustomLocalVideoLib", "Reloading local video");
				if (adapter != null) {
					// Clearing before loadLocalVideos avoids duplicate rows, because each scan
					// result only appends to the adapter.
					adapter.clear();
					adapter.notifyDataSetChanged();
					loadLocalVideos();
				}
				break;

		case VIDEO_DELETE_NOTIFY_DATASET_CHANGED:
				Log.d("CustomLocalVideoLib", "Notifying dataset changed");
				// Relies on videoPositionToDelete still holding the position recorded by the
				// delete click. Resetting it afterwards marks that no delete is pending.
				adapter.remove(adapter.getItem(videoPositionToDelete));
				adapter.notifyDataSetChanged();
				// If that was the last row, the empty view shows the no-videos text.
				setEmptyView(false);
				resetVideoDeletePosition();
				break;

		default:
			break;
		}
		// Compared outside the switch because the code is read from a resource at run time and so
		// cannot be a case label.
		if (msg.what == getResources().getInteger(R.integer.dialogid_remove_progressbar)) {
			((Activity) getContext()).showDialog(getResources().getInteger(R.integer.dialogid_remove_progressbar), null);
			Context context = getContext();
			// An arg1 of 1 picks the error text. Otherwise the success text and a play hint are
			// shown, joined by the line separator.
			Utils.showToast(context, msg.arg1 == 1 ? context.getString(R.string.unknown_error) : context.getString(R.string.video_rotated_successfully) +
					System.getProperty("line.separator") + context.getString(R.string.please_play_the_video));

		}
		// Returning false lets the Handler's own handleMessage run as well, which does nothing on
		// a plain Handler.
		return false;
	}

	/**
	 * @see android.media.MediaScannerConnection.OnScanCompletedListener#onScanCompleted(java.lang.String, android.net.Uri)
	 */
	@Override
	public void onScanCompleted(String path, Uri uri) {
		Log.d("CustomLocalVideoLib", "path = " + path + ", uri = " + uri);
		// Each scanned file brings one call here and one query for its URI.
		setAdapter(uri);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The static flag is cleared on the first attach after a settings change, so the trim runs
		// once per change, and only when the list holds more rows than the limit.
		if (SettingView.isVideoStoredChanged) {
			Log.d("CustomLocalVideoLib", "SettingView.isVideoStoredChanged = " + SettingView.isVideoStoredChanged);
			SettingView.isVideoStoredChanged = false;
			Log.d("CustomLocalVideoLib", "SettingView.isVideoStoredChanged = " + SettingView.isVideoStoredChanged);
			if (adapter != null && adapter.getCount() > Settings.getInstanceOf(getContext()).getMaxNumOfVideosStoredLocally()) {
				removeExtraVideos();
			}
		}
	}

	/**
	 * This method will remove extra video files from local videos directory according to max num of videos stored limit
	 * */
	public void removeExtraVideos() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Utils.removeExtraFile(getContext(), false, null);
				Log.d("CustomLocalVideoLib", "sending messge to handler");
				// The reload is sent even if nothing was removed, which is why this method also
				// serves as the initial load.
				getHandler().sendEmptyMessage(RELOAD_LOCAL_VIDEO);
			}
		}).start();
	}

	@Override
	public Handler getHandler() {
		// Returns the field instead of View's own handler, so callers can use it before the view
		// is attached, as the constructor does.
		return handler;
	}

	/**
	 * this class will load the videos in background thread
	 */
	class LoadVideosTask extends AsyncTask<Uri, ArrayList<MyListItem>, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Uri... params) {
			ArrayList<MyListItem> loadData = null;

			// Only the first URI is used; setAdapter passes exactly one.
			Uri uri = params[0];
			String[] projection = { MediaStore.Video.VideoColumns.DATE_TAKEN,
					MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DATE_MODIFIED, MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.TITLE, MediaStore.Video.VideoColumns.RESOLUTION, MediaStore.Video.VideoColumns.DATA };

			Log.d("CustomLocalVideoLib", "uri = " + uri);

			// No selection or sort order is given, so every row the URI addresses is returned in
			// provider order.
			Cursor cursor = getContext().getContentResolver().query(uri, projection, null, null, null);

			loadData = loadData(cursor);
			// publishProgress hands the list to onProgressUpdate on the UI thread, where changing
			// the adapter is allowed.
			publishProgress(loadData);

			cursor.close();

			return null;
		}

		@Override
		protected void onProgressUpdate(ArrayList<MyListItem>... values) {
			super.onProgressUpdate(values);
			// addAll appends, so rows from several scan results build up in the adapter.
			adapter.addAll(values[0]);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Once a load finishes with an empty adapter, the placeholder changes from the loading
			// text to the no-videos text.
			if (emptyView != null) {
				setEmptyView(false);
			}
		}
	}

	/**
	 * this is the list Item
	 */
	class MyListItem {
		/**
		 * Every field holds a raw cursor string. setConvertView parses date_taken and duration as
		 * long.
		 */
		String _ID;
		String date_taken;
		String data;
		String duration;
		String title;
		String thumbUri;
	}

	/**
	 * this is Adapter for the CustomLocalVideoLib
	 */
	public class MyAdapter extends ArrayAdapter<MyListItem> {
		@SuppressWarnings("unused")
		private BitmapFactory.Options option;
		/**
		 * The shared downloader is keyed by video _ID, and bitmap is the stub placeholder decoded
		 * once per adapter.
		 */
		ImageDownloader imageDownloader = ImageDownloader.getImageDownloader(getContext());
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stub);

		@SuppressLint("NewApi")
		public MyAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so a row is inflated only when none is reused, and setConvertView
			// rebinds every field and visibility each time.
			if (convertView == null) {
				convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_video, parent, false);
				convertView.findViewById(R.id.btn_upload_share).setBackgroundResource(R.drawable.upload);
			}
			setConvertView(convertView, position);
			return convertView;
		}

		private void setConvertView(View view, int position) {
			((TextView) view.findViewById(R.id.txtVideoTitle)).setText(getItem(position).title);

			View v = view.findViewById(R.id.btn_play_video);
			String _ID = getItem(position)._ID;
			v.setTag(_ID);
			v.setOnClickListener(CustomLocalVideoLib.this);

			v = view.findViewById(R.id.btn_upload_share);
			v.setTag(getItem(position).data);
			v.setOnClickListener(CustomLocalVideoLib.this);
			v = view.findViewById(R.id.btn_rotate);
			// Rotate is shown on every row and tagged with the file path.
			v.setVisibility(View.VISIBLE);
			v.setTag(getItem(position).data);

            		v.setOnClickListener(CustomLocalVideoLib.this);

            		ImageView imageThumbnail = (ImageView) view.findViewById(R.id.thumbnailBack);
            		// The stub is set first, so a recycled row drops the previous row's image
            		// before the download for this _ID is requested.
            		imageThumbnail.setImageBitmap(bitmap);
            		imageDownloader.download(_ID, imageThumbnail, false);

            		// A path containing the saved-folder name marks a saved video, which gets the
            		// label and the delete button; other videos get the save button instead. Both
            		// branches set all three views because rows are reused.
            		if (getItem(position).data != null && getItem(position).data.contains(getContext().getString(R.string.savedvideo))) {
				view.findViewById(R.id.btn_save).setVisibility(View.GONE);
				view.findViewById(R.id.txtBelongsTo).setVisibility(View.VISIBLE);
				((TextView)view.findViewById(R.id.txtBelongsTo)).setText(getContext().getString(R.string.savedvideo));
				view.findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
				view.findViewById(R.id.btn_delete).setTag(getItem(position).data);
				// The position goes under a second tag key, so onClick can read both the path and
				// the position.
				view.findViewById(R.id.btn_delete).setTag(R.id.btn_delete, position);
				view.findViewById(R.id.btn_delete).setOnClickListener(CustomLocalVideoLib.this);
			} else {
				view.findViewById(R.id.txtBelongsTo).setVisibility(View.GONE);
				view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
				view.findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
				view.findViewById(R.id.btn_save).setTag(getItem(position).data);
				view.findViewById(R.id.btn_save).setOnClickListener(CustomLocalVideoLib.this);
			}

			String date_taken = getItem(position).date_taken;
			// date_taken is parsed as a long and formatted with the file-created pattern and the
			// current locale.
			String date = Utils.getDateInGivenFormat(Long.parseLong(date_taken), getContext().getString(R.string.format_file_created), getResources().getConfiguration().locale);
			((TextView) view.findViewById(R.id.txtVideoTime)).setText(date);

			// duration is parsed as a long before Utils.getTime formats it.
			String duration = Utils.getTime(Long.parseLong(getItem(position).duration));
			((TextView) view.findViewById(R.id.txtVideoDuration)).setText(duration);
		}
	}

	public void resetVideoDeletePosition() {
		// -1 marks that no delete is pending.
		videoPositionToDelete = -1;
	}
}
