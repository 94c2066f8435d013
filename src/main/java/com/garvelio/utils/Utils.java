package com.garvelio.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.util.Matrix;
import com.garvelio.R;
import com.garvelio.Settings;
import com.garvelio.youtube.YoutubeService;
import com.garvelio.youtube.utils.YTUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

	public static final int _1 = 1;

	/**
	 * 
	 * @param context
	 * @param find_which_map
	 * @return true - If Package name matches with Given parameter
	 */
	public static boolean isGoogleMap_Or_Waze_Installed(Context context,String find_which_map) {
		boolean isPackageNameMatches = false;
		List<ApplicationInfo> packages;
		PackageManager pm;
		pm = context.getPackageManager();
		// get a list of installed apps.
		packages = pm.getInstalledApplications(0);

		for (ApplicationInfo packageInfo : packages) {
			// Any value other than the Google Maps package name is treated as a request for Waze.
			if(find_which_map.equalsIgnoreCase(context.getString(R.string.gmaps_package_name) ))
			{
				if(packageInfo.packageName.equalsIgnoreCase(context.getString(R.string.gmaps_package_name)) ) {
					isPackageNameMatches = true;
					break;
				}	
			}
			else {
					if(packageInfo.packageName.equalsIgnoreCase(context.getString(R.string.waze_package_name)) ) {
						isPackageNameMatches = true;
						break;
					}

			}
		}
		return isPackageNameMatches;
	}


	/**
	 * Returns the Google accounts available through the AccountManager.
	 * @param context
	 * @return
	 */
	public static Account[] getGoogleAccount(Context context) {
		AccountManager accountManager = (AccountManager) context
				.getSystemService(Context.ACCOUNT_SERVICE);
		// Only accounts of the Google type are returned, and the array may be empty.
		return accountManager.getAccountsByType("com.google");
	}

	/**
	 * Opens the Google Maps page in the market, falling back to the web store link.
	 * @param context
	 */
	public static void downloadGMaps(Context context) {
		Intent intent = null;
		try
		{
			intent =
					new Intent(Intent.ACTION_VIEW,Uri.parse(context.getString(R.string.gmaps_market_link)) );
			// If no app handles the market link, the web store link is opened instead. A failure
			// there is not caught.
			context.startActivity(intent);
		}
		catch(ActivityNotFoundException activityNotFoundException) {
			intent =
					new Intent(Intent.ACTION_VIEW,Uri.parse(context.getString(R.string.http_play_google_com_store_apps_details_id_com_google_android_apps_maps)) );
			context.startActivity(intent);
		}
	}

	/**
	 * 
	 * @param context
	 * @param check
	 * @return true - If the given map is on top of stack and this app is running
	 */
	public static boolean isGoogleMaps_Or_Waze_InForeGround(Context context,String check) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> appProcesses = manager.getRunningTasks(1000);
		boolean navcamApp = false;
		boolean googleMapInForeground = false;
		boolean wazeInForeground = false;
		if(check.equalsIgnoreCase(context.getString(R.string.gmaps_package_name) )) {
			// Only the first entry of the running tasks, the most recent one, is checked for the
			// map, while this app may be in any task. An empty list throws here.
			if (appProcesses.get(0).topActivity.getPackageName().equalsIgnoreCase(context.getString(R.string.gmaps_package_name))) {
				googleMapInForeground = true;
			}
		}
		else {
			if (appProcesses.get(0).topActivity.getPackageName().equalsIgnoreCase(context.getString(R.string.waze_package_name))) {
				wazeInForeground = true;
			}
		}
		for (ActivityManager.RunningTaskInfo appProcess : appProcesses) {
			if (appProcess.topActivity.getPackageName().equalsIgnoreCase(context.getString(R.string.navcamfree_package_name))) {
				navcamApp = true;
			}
			if(googleMapInForeground && navcamApp)
				return true;
			else if(wazeInForeground && navcamApp)
				return true;
		}
		return false; 	
	}

	/**
	 * Launch Waze or Google Maps. For Google Maps, navigation to destinationAddress is requested.
	 * If parameter goToNewAddress is true, the activity is started in a new task.
	 * @param context
	 * @param destinationAddress
	 */
	public static void launchGoogle_Or_waze_Maps(boolean goToNewAddress,String destinationAddress,Context context,String which_map) {
		Intent intent;
		String uri = null;
		// For Waze only the app is opened, and destinationAddress is not used.
		if(which_map.equalsIgnoreCase(context.getString(R.string.waze_package_name))) {
			Log.d("waze_launched", "Hi");
			uri = "waze://";
		}
		else if(which_map.equalsIgnoreCase(context.getString(R.string.gmaps_package_name))) {
			Log.d("googlemap_launched", "Hi");
			uri = "http://maps.google.com/maps?&daddr= " + Uri.encode(destinationAddress);
		}
			intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		if(goToNewAddress)
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Any map other than Waze is sent to the Google Maps activity by explicit class name.
		if(!which_map.equalsIgnoreCase(context.getString(R.string.waze_package_name))) {
			intent.setClassName(context.getString(R.string.gmaps_package_name),context.getString(R.string.maps_activity));
		}
		context.startActivity(intent);
	}

	/**
	 * Returns the Date string in desired format
	 * @param milliSeconds
	 * @param dateFormat
	 * @return
	 */
	public static String getDateInGivenFormat(long milliSeconds, String dateFormat,Locale locale)
	{
		Calendar calendar = null;
		TimeZone tz = TimeZone.getDefault();
		// Create a DateFormatter object for displaying date in specified format. 
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat); 

		// Create a calendar object that will convert the date and time value in milliseconds to date. 
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		//If time is required, hours & min will have to subtracted, to remove time zone
		//difference. 
		if (dateFormat.equalsIgnoreCase("HH:mm:ss"))
		{
			// Subtracting the local offset makes a duration in milliseconds print as elapsed time.
			// Example: at UTC+5:30, 90000 ms would print 05:31:30, and after subtracting 5 h 30
			// min it prints 00:01:30.
			// The offset in force at milliSeconds itself, daylight saving included, as the calendar
			// applies it.
			int offset = tz.getOffset(milliSeconds);
			int offset_sec = offset / 1000;
			// For negative offsets both parts come out negative, so the subtraction moves the time
			// forward. For example, -3:30 gives hours -3 and minutes -30.
			int hours = offset_sec / 60 / 60;
			int minutes = offset_sec / 60 % 60;
			calendar.add(Calendar.HOUR_OF_DAY, -hours);
			calendar.add(Calendar.MINUTE, -minutes);
		}
		return formatter.format(calendar.getTime());
	}


	public static String getTime(long milliseconds){
	    // Example: 3725000 ms gives 01:02:05. Hours are not wrapped at 24, so 90000000 ms gives
	    // 25:00:00.
	    int seconds = (int) (milliseconds / 1000);
	    int hours = seconds / 3600;
	    int minutes = (seconds % 3600) / 60;
	    int secs = seconds % 60;

	    return String.format("%02d:%02d:%02d", hours, minutes, secs);
	}
	
	/**
	 * Returns the available bytes on the external storage.
	 */
	public static long getSdCardSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both factors are widened before multiplying. 4096-byte blocks times 1,000,000 blocks is
		// about 4.1 billion, which is past the int range.
		@SuppressWarnings("deprecation")
		long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
		return bytesAvailable;
	}


	public static void uploadVideo(final Context context,final String filePath,
			final ArrayList<String> tags,
			final String title,
			final boolean toYouTubeAcnt,final boolean toNavCamAcnt,final boolean toDropBoxAcnt)
	{
		int taskInQueue=YoutubeService.getTask();
		Log.d("taskInQueue","task before adding requested upload = "+taskInQueue);
		if(toYouTubeAcnt)
		{
			taskInQueue++;
		}
		if(toNavCamAcnt)
		{
			taskInQueue++;
		}
		if(toDropBoxAcnt)
		{
			taskInQueue++;
		}
		Log.d("taskInQueue","task after adding requested upload = "+taskInQueue);
		
		// At most six uploads are allowed: the queue size plus one per chosen destination.
		// Example: 4 queued plus YouTube and Dropbox gives 6 and is accepted. 4 queued plus all
		// three gives 7 and only shows the toast.
		if(taskInQueue>YoutubeService.MAX_REQUEST_LIMIT)
		{
			Utils.showToast(context,context.getString(R.string.maximum_uploading_limit_reached)+System.getProperty("line.separator")+
					context.getString(R.string.wait_for_a_while));
		}
		else
		{
			new Thread(new Runnable() {

				public void run() {

					File file = new File(filePath);
					Log.d("Utils","file = "+file.getAbsolutePath());
					// The cache copy is keyed by title alone. An existing file with that name is
					// reused and not rewritten.
					File fileInCache=new File(context.getExternalCacheDir().getAbsolutePath()+File.separator+title);
					if(!fileInCache.exists())
					{
						//If file is not found in Cache, then file write to cache.
						YTUtils.writeToFile(context, title, file);
					}
					// The queue is read again after the copy, since it may have changed in the
					// meantime. Here only the queue itself must be below the limit, without counting
					// this request.
					if(YoutubeService.getTask()<YoutubeService.MAX_REQUEST_LIMIT)
					{
						Intent intent=null;
						if(toYouTubeAcnt)
						{
							//Add Task for uploading video to YOUTUBE account
							intent = getUploadIntent(context, filePath, tags, title, YoutubeService.TO_YOUTUBE);
							context.startService(intent);
						}
						if(toNavCamAcnt)
						{
							
							//Add Task for uploading video to NAVCAM account
							intent = getUploadIntent(context, filePath, tags, title, YoutubeService.TO_NAVCAM);
							context.startService(intent);
						}
						//FOR DROPBOX
						if(toDropBoxAcnt)
						{
							//Add Task for uploading video to the Dropbox account
							intent = getUploadIntent(context, filePath, tags, title, YoutubeService.TO_DROPBOX);
							context.startService(intent);
						}
					}
				}


				private Intent getUploadIntent(Context context,final String filePath,
						final ArrayList<String> tags,
						final String title,
						final int toWhichAcnt) {
					Intent intent=new Intent(context,YoutubeService.class);
					// The service uploads the cached copy, and the original path goes along as
					// app_file.
					intent.putExtra(YoutubeService.INTENT_EXTRA_UPLOAD_FILE, context.getExternalCacheDir()+File.separator+title);
					intent.putExtra(YoutubeService.INTENT_EXTRA_APP_FILE, filePath);
					intent.putExtra(YoutubeService.INTENT_EXTRA_TAG, tags);
					intent.putExtra(YoutubeService.INTENT_EXTRA_TITLE, title);
					intent.putExtra(YoutubeService.INTENT_EXTRA_TO_WHICH_ACCOUNT, toWhichAcnt);
					return intent;
				}
			}).start();
		}
	}

	/**
	 * 
	 * @param context
	 * @return true,if GPS is Enabled.
	 */
	public static boolean isGPSEnabled(Context context)
	{
		boolean enabled=false;
		LocationManager locationManager=null;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if(locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER))
		{
			enabled=true;
		}
		return enabled;
	}

	/**
	 * This will return true, if the specified map and this app are both in memory
	 * @param context
	 * @return
	 */
	public static boolean isGoogleMapsInMemory(Context context,String which_map) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> appProcesses = manager
				.getRunningTasks(1000);
		boolean navcamApp = false;
		boolean googleMapInForeground = false;
		boolean wazeInForeground = false;
		// Unlike the foreground check, the map may be in any running task. The result is true once
		// both it and this app have been seen, in either order.
		for (ActivityManager.RunningTaskInfo appProcess : appProcesses) {
			Log.d("Utils","taskInfo.topActivity.getPackageName() = "+appProcess.topActivity.getPackageName());
			if(which_map.equalsIgnoreCase(context.getString(R.string.gmaps_package_name) )) {
				if (appProcess.topActivity.getPackageName().equalsIgnoreCase(context.getString(R.string.gmaps_package_name))) {
					googleMapInForeground = true;
				}
			}
			else {
				if (appProcess.topActivity.getPackageName().equalsIgnoreCase(context.getString(R.string.waze_package_name))) {
					wazeInForeground = true;
				}
			}
			if (appProcess.topActivity.getPackageName().equalsIgnoreCase(context.getString(R.string.navcamfree_package_name)))
			{
				navcamApp = true;
			}
			if(googleMapInForeground && navcamApp)
				return true;
			else if(wazeInForeground && navcamApp)
				return true;
		}
		return false; 
	}
	
	/**
	 * Mutes or unmutes the notification stream.
	 * @param mute
	 */
	public static void setMute(boolean mute,Context context)
	{
		AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int streamType;
		// Only the notification stream is affected.
		streamType = AudioManager.STREAM_NOTIFICATION;
		mgr.setStreamMute(streamType, mute);
	}

	/**
	 * Remove extra video files from the app's folder on external storage
	 */
	public synchronized static boolean removeExtraFile(final Context context,boolean isSaveVideo,String filePath)
	{
		// Synchronized so that two cleanups cannot work on the same listing at once. The result is
		// true once any delete was attempted, whether or not it succeeded.
		Log.d("Utils", "isSaveVideo = " + isSaveVideo);
		boolean isAnyFileDeleted=false;
		if(isSaveVideo)
		{
			//move the current video to the saved videos folder
			Log.d("Utils", "move video to save folder");
			moveFileToSaveFolder(context, filePath);
		}
		File cur_Dir=new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.app_name));
		//get the video files in the app's folder
		FileFilter filter = new FileFilter() {
		    public boolean accept(File pathname) {
		    	String pathName = pathname.getName();
		    	//skips over those files whose names do not end with the video extension
		        return (pathName.endsWith(context.getString(R.string.mp4)));
		    }
		};
		// Only direct children whose names end with the mp4 string are counted. A video moved into
		// the saved folder above therefore no longer counts toward the limit.
		File[] dirFiles =cur_Dir.listFiles(filter); 
		Log.d("Utils", "number of files = " + dirFiles.length);
		//until total number of files are not returned from 'getMaxNumOfVideosStoredLocally()',extra file will be deleted
		while(dirFiles.length>Settings.getInstanceOf(context).getMaxNumOfVideosStoredLocally())
		{	
			File fileToDelete=null;
			// Each pass deletes the file with the oldest last-modified time and then lists the
			// folder again. With 12 files and a maximum of 10, the two oldest go, one per pass. On
			// a tie the earlier entry in the listing is chosen, because the comparison is strict.
			long lastModifiedTime=dirFiles[0].lastModified();
			fileToDelete=dirFiles[0];
			
			//find the one having older timestamp among all files
			//check if any file is having older timestamp than 'lastModifiedTime'
			for(int i=1;i<dirFiles.length;i++) {
				if(dirFiles[i].lastModified() < lastModifiedTime) {
					lastModifiedTime=dirFiles[i].lastModified();
					fileToDelete=dirFiles[i];
				}
			}
			if(fileToDelete!=null) {
				//deleting file having older timestamp
				Log.d("Utils", "Deleting "+fileToDelete.getAbsolutePath());
				boolean deleted = fileToDelete.delete();
				isAnyFileDeleted=true;
				// A file that can't be deleted stays listed and the count never drops, so pruning
				// stops here.
				if(!deleted) {
					break;
				}
			}
			//get the actual list of files present after deleting 'fileToDelete'
			dirFiles =cur_Dir.listFiles(filter); 	
			Log.d("Utils", "number of files after delete = " + dirFiles.length);
		}
		return isAnyFileDeleted;
	}

	/**
	 * Move the given video into the saved videos folder next to it
	 */
	public static void moveFileToSaveFolder(Context context,String filePath) {
		File f=null;
		Log.d("Utils", "moving file = " + filePath);
		// A null path does nothing. The saved folder is created next to the file, one level deep
		// only.
		if(filePath!=null)
		{
			f = new File(filePath);
			File	svDir = new File(f.getParent()+File.separator+context.getString(R.string.savedvideo));
			if(!svDir.exists())
			{	
				svDir.mkdir();
			}
			Log.d("Utils", "moving video to save folder");
			f.renameTo(new File(svDir, f.getName()));
		}
	}
	/**
	 * Turns every track of the video back by a quarter turn and moves
	 * the result to filePathOfRotatedFile.
	 * @param context
	 * @param filePathToBeRotated
	 * @param filePathOfRotatedFile
	 * @throws Exception
	 */
	public static void rotateVideo(Context context,String filePathToBeRotated,String filePathOfRotatedFile)
			throws Exception
	{
		File fileToBeRotated=new File(filePathToBeRotated);
		IsoFile isoFile = new IsoFile(filePathToBeRotated);
		Log.d("ActivityHome", "filePathToBeRotated = "+filePathToBeRotated);
		Movie movie = new Movie();
		List<TrackBox> trackBoxes = isoFile.getMovieBox().getBoxes(TrackBox.class);

		for (TrackBox trackBox : trackBoxes) {
			Matrix matrix = trackBox.getTrackHeaderBox().getMatrix();
			// Each known orientation is turned back a quarter turn: 0 becomes 270, 90 becomes 0,
			// 180 becomes 90 and 270 becomes 180. Any other matrix is written back unchanged.
			if(matrix.equals(Matrix.ROTATE_0))
			{
				Log.d("ActivityHome", "Matrix = ROTATE_0");
				matrix=Matrix.ROTATE_270;
			}
			else if(matrix.equals(Matrix.ROTATE_90))
			{
				Log.d("ActivityHome", "Matrix = ROTATE_90");
				matrix=Matrix.ROTATE_0;
			}
			else if(matrix.equals(Matrix.ROTATE_180))
			{
				Log.d("ActivityHome", "Matrix = ROTATE_180");
				matrix=Matrix.ROTATE_90;
			}
			else if(matrix.equals(Matrix.ROTATE_270))
			{
				Log.d("ActivityHome", "Matrix = ROTATE_270");
				matrix=Matrix.ROTATE_180;
			}

			trackBox.getTrackHeaderBox().setMatrix(matrix);
			movie.addTrack(new Mp4TrackImpl(trackBox));
		}
		String tempFileName=fileToBeRotated.getName();
		Container out = new DefaultMp4Builder().build(movie);
		// The rebuilt movie is written under the source file's name into the app's external files
		// directory, so the output is a separate file while the tracks are still read from the
		// source.
		RandomAccessFile ra = new RandomAccessFile(context.getExternalFilesDir(null)+File.separator+tempFileName, "rw");
		FileChannel fc = ra.getChannel();
		out.writeContainer(fc);
		// The channel and both files are closed before the source is deleted and the output
		// renamed.
		fc.close();
		isoFile.close();
		ra.close();
		//delete the source file, the rotated copy takes its place
		fileToBeRotated.delete();
		// By this point the source is gone, so if the rename below fails the only copy stays in
		// the external files directory.
		File rotatedFile = new File(context.getExternalFilesDir(null)+File.separator+tempFileName);
		rotatedFile.renameTo(new File(filePathOfRotatedFile));
	}
	
	public static void showToast(Context context, int id) {
		Toast.makeText(context, id, Toast.LENGTH_LONG).show();
	}

	public static void showToast(Context context, String string) {
		Toast.makeText(context, string, Toast.LENGTH_LONG).show();
	}
}
