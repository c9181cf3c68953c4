/*
 * Checks registered Android packages against a JSON version manifest on a download server and,
 * when asked, downloads the newer APK and hands it to the system installer. Callers register
 * packages with addPackage and then call startUpdateCheck, which gives each package its own
 * DownloadJsonTask. That task's onPostExecute reads the installed version through PackageManager,
 * compares it with the manifest and reports the outcome through the UpdateCallback. The same
 * comparison fills in the package's downloadUrl, so startDownloadAndUpdate only has work to do
 * after a check has found a newer version. All per-package state lives in the shared mMap, and
 * each task looks its package up there again by name when it finishes.
 */
package com.priratia.sdl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class UpdateManager{
	private static final String TAG = "UpdateManager";
	private static final boolean DEBUG = false;
	
	/**
	 * Base URL for the default manifest; addPackage appends "<package>/upgrade.info" to it.
	 */
	private static final String UPGRADE_INFO_URL = "http://updates.example:8180/download/sdl/";
    /**
     * Base for APK downloads; the final URL is "<base><package>/<verName>/<apkName>".
     */
    private static final String DOWNLOAD_URL = "http://updates.example:8180/download/sdl/"; 
    private static final String UPGRADE_FILE = "upgrade.info";

    private Context mContext;
    /**
     * Keyed by package name. Tasks look entries up here when they complete, so removing an entry
     * (as reset does) drops that package's callback.
     */
    private HashMap<String, MyPackageInfo> mMap = null;
    private static UpdateManager mInstance = null;
    /**
     * Refreshed by updateConnectedFlags at the start of each check or download run.
     */
    private boolean wifiConnected = false;
    private boolean mobileConnected = false;
    private final ConnectivityManager mConnectivityManager;
    private final PackageManager mPackageManager;

    public UpdateManager(Context context) {
		this.mContext = context;
		mMap = new HashMap<String, MyPackageInfo>();
        mPackageManager = mContext.getPackageManager();
        mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}    

    /**
     * Creates one shared instance on first use; the context from that first call is kept and
     * contexts passed later are ignored.
     */
    public static UpdateManager getInstance(Context context){
		if (mInstance == null){
			mInstance = new UpdateManager(context);
		}
		return mInstance;
	}
    
    /**
     * Results are delivered from AsyncTask.onPostExecute, so callbacks run on the main thread.
     */
    public interface UpdateCallback {
        public static final int VERCHECK_ERROR = -1;
        public static final int VERCHECK_OK_SAME_VERSION = 0;
        public static final int VERCHECK_OK_NEED_UPDATE = 1;
        public static final int VERCHECK_OK_NEED_FORCE_UPDATE = 2;
        
        /**
         * The only value ever passed to onUpdateResult; a successful download launches the
         * installer instead of calling back.
         */
        public static final int UPD_DOWNLOAD_ERROR = -1;
        
        public void onVersionCheckResult(String pname, int result, String info);        
        public void onUpdateResult(String pname, int result);
    }
    
    /**
     * Per-package record. versionCode stays -1 and pname stays empty until the package is found
     * installed, and downloadUrl stays empty until a check finds a newer version.
     */
    private class MyPackageInfo{
		private String pname = "";
		private String versionName = "";
		private int versionCode = -1;
		private String versionCheckUrl = "";
		private String downloadUrl = "";

		private UpdateCallback callback = null;
		private DownloadJsonTask mDownloadJsonTask = null;
		private DownloadAppTask mDownloadAppTask = null;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("MyPackageInfo:\n");
			sb.append("\t pname: " + pname);
			sb.append("\t versionName: " + versionName);
			sb.append("\t versionCode: " + versionCode);
			sb.append("\t versionCheckUrl: " + versionCheckUrl);
			sb.append("\t downloadUrl: " + downloadUrl);
			sb.append("\t callback: " + callback);
			return sb.toString();
		}
	}
    
    /**
     * A null name is ignored. A null or empty URL falls back to the default manifest path, e.g.
     * package "a.b" gives ".../download/sdl/a.b/upgrade.info". Adding the same name again replaces
     * its record and discards any downloadUrl found earlier.
     */
    public void addPackage(String packageName, String versionCheckUrl){
		if (packageName == null)
			return;
		
		MyPackageInfo myPInfo = new MyPackageInfo();

        if (versionCheckUrl == null || versionCheckUrl.isEmpty()) {
            myPInfo.versionCheckUrl =
                    new StringBuilder(UPGRADE_INFO_URL).append(packageName).append("/").append(UPGRADE_FILE).toString();
        } else {
            myPInfo.versionCheckUrl = versionCheckUrl;
        }
		
		mMap.put(packageName, myPInfo);
	}
    
    /**
     * Returns -1 without starting anything when neither Wi-Fi nor mobile is the active connected
     * network. Otherwise it starts one manifest download per registered package and returns 0
     * before any result arrives. The same callback is stored on every record and is later also
     * used for download errors.
     */
    public int startUpdateCheck(UpdateCallback callback) {
        updateConnectedFlags();
        if (!mobileConnected && !wifiConnected) {
            Log.e(TAG, "No network connection...");
            return -1;
        }
        Iterator<Map.Entry<String, MyPackageInfo>> iter = mMap.entrySet().iterator();
        
        while (iter.hasNext()) {
        	Map.Entry<String, MyPackageInfo> entry = iter.next();
        	String pname = entry.getKey();
        	MyPackageInfo myPInfo = entry.getValue();
        	 
        	myPInfo.callback = callback;
        	myPInfo.mDownloadJsonTask = new DownloadJsonTask();
        	// The package name travels with the task so onPostExecute can find the record again by
        	// key.
        	myPInfo.mDownloadJsonTask.execute(myPInfo.versionCheckUrl, pname);
        }
        return 0;
    }
    
    /**
     * Meant to follow a completed check: only records whose downloadUrl was set by a newer-version
     * result are downloaded, and the rest are just logged. Returns 0 even if nothing was started.
     */
    public int startDownloadAndUpdate(){
		updateConnectedFlags();
		if (!mobileConnected && !wifiConnected) {
			Log.e(TAG, "No network connection...");
			return -1;
		}    
		Iterator<Map.Entry<String, MyPackageInfo>> iter = mMap.entrySet().iterator();       
        
        while (iter.hasNext()){
        	Map.Entry<String, MyPackageInfo> entry = iter.next();
            String pname = entry.getKey();
            MyPackageInfo myPInfo = entry.getValue();
            
            if (myPInfo.downloadUrl.length() > 0){
				myPInfo.mDownloadAppTask = new DownloadAppTask();
				myPInfo.mDownloadAppTask.execute(myPInfo.downloadUrl, pname);
            } else {
				Log.e(TAG, "No downloadUrl...");
			}
        }
        return 0;
    }
    
    /**
     * cancel(true) interrupts running downloads; AsyncTask then calls onCancelled instead of
     * onPostExecute, so cancelled tasks deliver no callback.
     */
    public void cancel(){
		Iterator<Map.Entry<String, MyPackageInfo>> iter = mMap.entrySet().iterator();
        
        while (iter.hasNext()){
			Map.Entry<String, MyPackageInfo> entry = iter.next();
            MyPackageInfo myPInfo = entry.getValue();
            
            if (myPInfo.mDownloadJsonTask != null){
				myPInfo.mDownloadJsonTask.cancel(true);
				myPInfo.mDownloadJsonTask = null;
			}
			if (myPInfo.mDownloadAppTask != null){
				myPInfo.mDownloadAppTask.cancel(true);
				myPInfo.mDownloadAppTask = null;
			}
        }
	}
    
    /**
     * Tasks still running keep going, but when they finish they find no record and only log.
     */
    public void reset(){
		mMap.clear();
	}
    
    private class DownloadJsonTask extends AsyncTask<String, Void, String>{
		private String pname = "";
		
		@Override
		protected void onPreExecute(){
		}
		
		@Override
		protected String doInBackground(String... urls){
			// urls[0] is the manifest URL and urls[1] is the map key.
			pname = urls[1];
            try {
				return loadJsonFromNetwork(urls[0]);
			} catch (Exception e){
				Log.e(TAG, "DownloadJsonTask", e);
				// Any failure becomes a null result, which onPostExecute reports as
				// VERCHECK_ERROR.
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			MyPackageInfo myPInfo = mMap.get(pname);
			if (myPInfo == null){
				Log.e(TAG, "Value not exist for " + pname);
				return;
			}
			// The installed version is read fresh here rather than at registration, so an install
			// made since addPackage is seen. If the package is not installed, versionCode stays -1
			// and any valid manifest counts as an update.
			updatePackageInfo(pname, myPInfo);
			
			if (result != null && !"".equals(result)){
				JSONObject jObject = null;
				String verName = "";
				int verCode = -1;
				String apkName = "";
				String info = "";
				int force = -1;
				
                try {
					// All five keys are required; a missing or mistyped one throws JSONException
					// and is reported as an error.
					jObject = new JSONObject(result);
					verName = jObject.getString("verName");
					verCode = jObject.getInt("verCode");
					apkName = jObject.getString("apkName");
					info = jObject.getString("info");
					force = jObject.getInt("force");
				} catch (JSONException e){
					Log.e(TAG, "onPostExecute", e);
					notifyVersionCheckResult(myPInfo, UpdateCallback.VERCHECK_ERROR, "");
					return;
				}
				
				// A manifest is rejected when verCode is not positive, apkName is empty, or force
				// names a version above verCode.
				if (verCode <= 0 || apkName.isEmpty() || (force > verCode)){
					Log.e(TAG, "check error verName: "+verName+" verCode:"+verCode+" apkName:"+apkName+" force:"+force);
					notifyVersionCheckResult(myPInfo, UpdateCallback.VERCHECK_ERROR, "");
					return;
				}
				
				// Example: installed 3, verCode 5 and force 4 give a forced update, since 3 <= 4;
				// installed 4 with force 3 gives a normal update. An installed version newer than
				// verCode falls through to the error branch below.
				if (myPInfo.versionCode < verCode){
                    myPInfo.downloadUrl =
                            new StringBuilder(DOWNLOAD_URL).append(myPInfo.pname)
                                .append("/").append(verName).append("/").append(apkName).toString();
					// Installed versions at or below "force" must update
					if(myPInfo.versionCode <= force){
						notifyVersionCheckResult(myPInfo, UpdateCallback.VERCHECK_OK_NEED_FORCE_UPDATE, info);
					} else {
						notifyVersionCheckResult(myPInfo, UpdateCallback.VERCHECK_OK_NEED_UPDATE, info);
					}				
				} else if (myPInfo.versionCode == verCode) {
					notifyVersionCheckResult(myPInfo, UpdateCallback.VERCHECK_OK_SAME_VERSION, "");
				} else {
					notifyVersionCheckResult(myPInfo, UpdateCallback.VERCHECK_ERROR, "");
				}
			} else {
				Log.e(TAG, "json result failed...");
				notifyVersionCheckResult(myPInfo, UpdateCallback.VERCHECK_ERROR, "");
			}
			
		}
		
		private void notifyVersionCheckResult(MyPackageInfo myPInfo, int result, String info){
			// With no callback stored, the result is dropped.
			if (myPInfo.callback != null) {
				myPInfo.callback.onVersionCheckResult(myPInfo.pname, result, info);
			}
		}
	}
	
	private class DownloadAppTask extends AsyncTask<String, Void, File> {
		private String pname = "";
		
		@Override
		protected void onPreExecute(){
		}

		@Override
		protected File doInBackground(String... urls){
			pname = urls[1];
            try {
				return loadRawDataFromNetwork(urls[0]);
			} catch (Exception e){
				Log.e(TAG, "DownloadAppTask", e);
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(File result) {
			MyPackageInfo myPInfo = mMap.get(pname);
			if (myPInfo == null){
				Log.e(TAG, "Value not exist for " + pname);
				return;
			}
			
			// On success no callback is made; the file goes straight to the installer.
			if (result != null && result.exists()){
				installApplication(result);
			} else {
				Log.e(TAG, "apk result failed...");
				notifyUpdateResult(myPInfo, UpdateCallback.UPD_DOWNLOAD_ERROR);
			}
		}
		
		private void notifyUpdateResult(MyPackageInfo myPInfo, int result){
			if (myPInfo.callback != null){
				myPInfo.callback.onUpdateResult(myPInfo.pname, result);
			}
		}
	}
	
	/**
	 * Leaves the record unchanged when the package is not installed, so versionCode keeps its
	 * previous value (-1 for a fresh record).
	 */
	private void updatePackageInfo(String pname, MyPackageInfo myPInfo){
		PackageInfo packageInfo = null;
		try {
			packageInfo = mPackageManager.getPackageInfo(pname, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "updatePackageInfo could not find package: " + pname, e);
			packageInfo = null;
		}
		if (packageInfo != null){
			myPInfo.pname = packageInfo.packageName;
			myPInfo.versionName = packageInfo.versionName;
			myPInfo.versionCode = packageInfo.versionCode;
		}
	}
	
	private void updatePackageInfos(){
		Iterator<Map.Entry<String, MyPackageInfo>> iter = mMap.entrySet().iterator();       
        
        while (iter.hasNext()){
        	Map.Entry<String, MyPackageInfo> entry = iter.next();
            String pname = entry.getKey();
            MyPackageInfo myPInfo = entry.getValue();
            updatePackageInfo(pname, myPInfo);
        }
	}
	
	/**
	 * Only an active connection of type Wi-Fi or mobile sets a flag. Any other active type leaves
	 * both false, so the start methods refuse to run.
	 */
	private void updateConnectedFlags() {
        NetworkInfo activeInfo = mConnectivityManager.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
            mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        } else {
            wifiConnected = false;
            mobileConnected = false;
        }
    }
	
	private String loadJsonFromNetwork(String urlString) throws IOException {
        InputStream stream = null;
        try {
            stream = downloadUrl(urlString);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null){
                // Lines are rejoined with "\n", so non-empty text always ends with a newline.
                sb.append(line + "\n");
            }
            return sb.toString();
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }
	
	/**
	 * Saves the response body into the public Downloads directory and returns the file.
	 * IOExceptions propagate to the task, which turns them into null.
	 */
	private File loadRawDataFromNetwork(String urlString) throws IOException {
        InputStream stream = null;
        FileOutputStream fos = null;
        try {
            stream = downloadUrl(urlString);
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			path.mkdirs();
			
			// Use the last URL segment as the file name
			int index = urlString.lastIndexOf('/');
			String filename;
			// Example: ".../a.b/1.2/app.apk" is saved as "app.apk". The timestamped name is used
			// only when the URL has no '/' after its first character.
			if (index > 0){
				filename = urlString.substring(index + 1);
			}else {
				filename = "update-"+SystemClock.elapsedRealtime()+".apk";
			}
			
			File result = new File(path, filename);
			if (result.exists()){
				result.delete();
			}
			fos = new FileOutputStream(result);
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = stream.read(buffer)) != -1)
			{
				fos.write(buffer, 0, len);
			}
            return result;
        } finally {
            if (stream != null){
                stream.close();
            }
            if (fos != null){
				fos.close();
			}
        }
    }
	
	/**
	 * Opens a GET with a 15 s connect timeout and a 30 s read timeout. HttpURLConnection throws
	 * from getInputStream on HTTP error statuses, so callers see those as IOException. Callers
	 * close the returned stream.
	 */
	private InputStream downloadUrl(String urlString) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(30000);
		conn.setConnectTimeout(15000);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.connect();
		return conn.getInputStream();
	}
	
	private void uninstallApplication(String packageName){
		Uri packageURI = Uri.parse(packageName);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		mContext.startActivity(uninstallIntent);
	}
	
	/**
	 * Asks the system to open the APK with the package installer. FLAG_ACTIVITY_NEW_TASK is needed
	 * because mContext need not be an Activity.
	 */
	private void installApplication(File result){
		Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.fromFile(result);
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
	}
}
