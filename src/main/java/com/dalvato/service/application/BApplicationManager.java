package com.dalvato.service.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.tools.PreferencesManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BApplicationManager extends BAbstractServiceComponent {

	/** BApplicationManager debug info */
	private static final String TAG = "BApplicationManager - ";

	/** Favorites application list */
	private static final String[] FAVORITE_NAMES = { "fr.bouyguestelecom", "fr.bytel.", "bytel." };

	/** Intent to enable or disable synchronized application */
	private static final String ACTION_ENABLE_LISTENER = "com.dalvato.service.application.phonebook.BApplicationManager.enablelistener";
	/** Extra names of the enable intent */
	private static final String ENABLE_PARAMETER = "enable";
	private static final String LAUNCH_SYNC_PARAMETER = "launchsync";
	/** Preferences 'enabled' key */
	public static final String PREFS_APPS_ENABLED = "appssettingenabled";
	/** Preferences 'initial backup done' key */
	public static final String PREFS_BACKUP_APPS_DONE = "backupappsdone";
	
	/** Intent to remove 'n' application references (deleted from another synchronization source) */
	private static final String ACTION_REMOVE_REFERENCE = "com.dalvato.service.application.phonebook.BApplicationManager.removereference";
	private static final String REFERENCES_PARAMETER = "references";
	
	private SyncManager.SyncShareObject mSyncManager = null;
	private boolean         mbStarted = false;
	private PackageManagerReceiver mPMReceiver = null;
	private PackageManagerListener mListener = null;
	private IntentFilter mIFPackManager = null;
	private IntentFilter mIFListener = null;
	private PackageManager mPacakgeManager = null;
	private boolean mEnabled = false;
	
	/** Context */
	protected Context mContext = null;

	/**
	 * Synchronize application ? 
	 * @param a_Context current context
	 * @param a_Enable true for synchronization is enabled, false otherwise
	 * @param a_LaunchSync Launch synchronization ?
	 */
	public static void enableListener(Context a_Context, boolean a_Enable, boolean a_LaunchSync) {
		a_Context.sendBroadcast(new Intent(ACTION_ENABLE_LISTENER).putExtra(ENABLE_PARAMETER, a_Enable).putExtra(LAUNCH_SYNC_PARAMETER, a_LaunchSync));
	}
	
	/**
	 * Remove list of application references
	 * @param a_Context current context
	 * @param a_Ids application unique ID array
	 */
	public static void removeReferences(Context a_Context, long[] a_Ids) {
		a_Context.sendBroadcast(new Intent(ACTION_REMOVE_REFERENCE).putExtra(REFERENCES_PARAMETER, a_Ids));
	}
	
	/**
	 * Launch applications synchronization
	 * @param a_Context  current context
	 */
	private void startAppSync(Context a_Context) {
		Intent i = new Intent("com.dalvato.sync.client.phonebook.startsync");
	    i.putExtra("synccmd",    SyncManager.SYNC_CMD_MULTI_DBS);
	    i.putExtra("databases",  new int[] { BConnectorFactory.APPS });
	    i.putExtra("syncmodes",  new int[] { 200 });
	    i.putExtra("synctype",   SyncManager.SYNC_TYPE_CLIENT_ALERT);
	    a_Context.sendBroadcast(i);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(IServiceManager serviceManager,
			ServiceParserConfig.TServiceParameters configParams, Map shareObjects) {
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "onCreate");
		mContext = serviceManager.getContext();
		mPacakgeManager = mContext.getPackageManager();
		mSyncManager = (SyncManager.SyncShareObject) shareObjects.get("SyncShareObject");
		
		mPMReceiver = new PackageManagerReceiver();
		
		mIFPackManager = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		mIFPackManager.addAction(Intent.ACTION_PACKAGE_REPLACED);
		mIFPackManager.addAction(Intent.ACTION_PACKAGE_REMOVED);
		mIFPackManager.addDataScheme("package");
		
		mListener = new PackageManagerListener();
		mIFListener = new IntentFilter(ACTION_ENABLE_LISTENER);
		mIFListener.addAction(ACTION_REMOVE_REFERENCE);
		
		mEnabled = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, PREFS_APPS_ENABLED, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onUpgrade(int oldVersion, int newVersion) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "onDestroy");
		close();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart(Object a_BundleParams) {
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "onStart");
		open();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isStarted() {
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "isStarted mbStarted " + mbStarted);
		return mbStarted;
	}

	/**
	 * Stop the manager and unregister its broadcast receivers
	 */
	protected void close() {
		mbStarted = false;
		unregisterPackManager();
		if (mListener != null) {
			mContext.unregisterReceiver(mListener);
			mListener = null;
		}
	}
	
	/**
	 * Register {@link PackageManagerReceiver} listener
	 */
	private void registerPackManager() {
		if (mPMReceiver != null)
			mContext.registerReceiver(mPMReceiver, mIFPackManager);
	}
	
	/**
	 * Unregister {@link PackageManagerReceiver} listener
	 */
	private void unregisterPackManager() {
		if (mPMReceiver != null) {
			mContext.unregisterReceiver(mPMReceiver);
			mPMReceiver = null;
		}
	}
	
	/**
	 * Synchronize application ?  
	 * @param a_Enable true for synchronization is enabled, false otherwise
	 * @param a_LaunchSync Launch synchronization ?
	 */
	private void enableManager(boolean a_Enable, boolean a_LaunchSync) {
		mEnabled = a_Enable;
		if ( mEnabled != PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, PREFS_APPS_ENABLED, false) ) 
			PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, PREFS_APPS_ENABLED, a_Enable);
		if (! a_Enable)
			mSyncManager.cleanMappingForDbs(new int[]{ BConnectorFactory.APPS });
		
		if (a_Enable && a_LaunchSync && PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, PREFS_BACKUP_APPS_DONE, false))
			startAppSync(mContext);
	}
	
	/**
	 * Open synchronization functionality
	 */
	protected void open() {
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "loadSettings");
		mbStarted = true;
		
		if (mListener!=null)
			mContext.registerReceiver(mListener, mIFListener, AppConfig.PERMISSION_BROADCAST, null);
		
		registerPackManager();
		importApplications();
	}
	
	/**
	 * Import applications in database 
	 */
	private void importApplications() {
		new Thread() {
			@Override
			public void run() {
				List<PackageInfo> packsInfo = mPacakgeManager.getInstalledPackages(0);
				if (packsInfo != null) {
					for(PackageInfo packInfo : packsInfo) {
						boolean bFav = isFavoriteApp(packInfo.packageName);
						if (bFav || (packInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
							if (BApplication.isApplicationExist(mContext, packInfo.packageName))
								treatPackageReplaced(packInfo.applicationInfo.uid, packInfo.packageName, false);
							else
								treatPackageAdded(packInfo.applicationInfo.uid, packInfo.packageName);
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Is application is a favorite (compliant with {@link BApplicationManager#FAVORITE_NAMES}) ?
	 * @param a_PackageName
	 * @return true if favorite, false otherwise
	 */
	public static boolean isFavoriteApp(String a_PackageName) {
		for (String fav : FAVORITE_NAMES)
			if (a_PackageName.toLowerCase().startsWith(fav))
				return true;

		return false;
	}
	
	
	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		ArrayList<IDatabaseComponent> components = new ArrayList<IDatabaseComponent>(1);

		components.add(new ApplicationProvider());

		return components;
	}

	/** 
	 * Get new application from package manager and returns byte array with application icon data   
	 * @param a_PackageName application package name 
	 * @return byte array output stream, if null, application icon can not be retrieved from package manager
	 * @throws PackageManager.NameNotFoundException if application is not found in package manager
	 */
	private ByteArrayOutputStream getApplicationIcon(String a_PackageName) throws PackageManager.NameNotFoundException {
		Drawable icon = mPacakgeManager.getApplicationIcon(a_PackageName);
		Bitmap bitmap = toBitmap(icon);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
			if (AppConfig.DEBUG)
				Log.d ("PHONEBOOK", TAG + "treatPackageAdded can not compress application icon in PNG format");
			stream.reset();
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
				if (AppConfig.DEBUG)
					Log.d ("PHONEBOOK", TAG + "treatPackageAdded can not compress application icon in JPEG format");
				stream = null;
			}
		}
		return stream;
	}
	
	/**
	 * Render any drawable into a bitmap
	 * @param a_Drawable drawable to render
	 * @return bitmap of the drawable
	 */
	private static Bitmap toBitmap(Drawable a_Drawable) {
		if (a_Drawable instanceof BitmapDrawable && ((BitmapDrawable) a_Drawable).getBitmap() != null)
			return ((BitmapDrawable) a_Drawable).getBitmap();
		int width = Math.max(1, a_Drawable.getIntrinsicWidth());
		int height = Math.max(1, a_Drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		a_Drawable.setBounds(0, 0, width, height);
		a_Drawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * New application installed on device, we add it in database
	 * @param a_Uid application uid, used when package name is empty
	 * @param a_PackageName application package name
	 * @return true if application has been added, false otherwise
	 */
	private boolean treatPackageAdded(int a_Uid, String a_PackageName) {
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "treatPackageAdded : PackageName = "+a_PackageName);
		ByteArrayOutputStream streamIcon = null;
		boolean bSend = false;
		
		if (a_PackageName == null || a_PackageName.length() == 0)
			a_PackageName = mPacakgeManager.getNameForUid(a_Uid);
		
		try {
			PackageInfo packInfo = mPacakgeManager.getPackageInfo(a_PackageName, 0);
			String name = mPacakgeManager.getApplicationLabel(packInfo.applicationInfo).toString();
			streamIcon = getApplicationIcon(packInfo.packageName);
			
			File file = new File(packInfo.applicationInfo.publicSourceDir);
			long installationDate = file.lastModified();
			
			Uri uri = BApplication.newApplication(mContext, 
							a_PackageName, 
							name, 
							(streamIcon == null) ? null : streamIcon.toByteArray(),
							packInfo.versionCode,
							installationDate,
							1);
			bSend = (uri != null);
		} catch (PackageManager.NameNotFoundException e) {
			if (AppConfig.DEBUG)
				Log.d ("PHONEBOOK", TAG + "treatPackageAdded "+e.toString());
		} finally {
			if (streamIcon != null)
				closeStream(streamIcon);
		}
		
		return bSend;
	}
	
	/**
	 * Reinstall or update application, then change is reported in database
	 * @param a_Uid application uid, used when package name is empty
	 * @param a_PackageName application package name
	 * @param a_UpdateModificationDate update modification date / time
	 * @return true if application has been updated, false otherwise
	 */
	private boolean treatPackageReplaced(int a_Uid, String a_PackageName, boolean a_UpdateModificationDate) {
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "treatPackageReplaced : PackageName = "+a_PackageName);
		int updated = 0;
		ByteArrayOutputStream streamIcon = null;
		
		if (a_PackageName == null || a_PackageName.length() == 0)
			a_PackageName = mPacakgeManager.getNameForUid(a_Uid);
		
		try {
			PackageInfo packInfo = mPacakgeManager.getPackageInfo(a_PackageName, 0);
			String name = mPacakgeManager.getApplicationLabel(packInfo.applicationInfo).toString();
			streamIcon = getApplicationIcon(packInfo.packageName);
			
			updated = BApplication.updateApplication(mContext, a_PackageName, name, 
					(streamIcon == null) ? null : streamIcon.toByteArray(), 
					packInfo.versionCode, 
					1,
					a_UpdateModificationDate);
		} catch (PackageManager.NameNotFoundException e) {
			if (AppConfig.DEBUG)
				Log.d ("PHONEBOOK", TAG + "treatPackageAdded "+e.toString());
		} finally {
			if (streamIcon != null)
				closeStream(streamIcon);
		}
		return updated > 0;
	}
	
	/**
	 * Close output stream, log potential IOException error 
	 * @param a_Stream stream to close
	 */
	private void closeStream(ByteArrayOutputStream a_Stream) {
		try {
			if (a_Stream != null)
				a_Stream.close();
		} catch (IOException e) {
			if (AppConfig.DEBUG)
				Log.d ("PHONEBOOK", TAG + "treatPackageAdded "+e.toString());
		}
	}
	
	/**
	 * Uninstall application, then change is report in database 
	 * @param a_Uid application uid, used when package name is empty
	 * @param a_PackageName application package name
	 * @return true if application has been marked as deleted, false otherwise
	 */
	private boolean treatPackageRemoved(int a_Uid, String a_PackageName) {
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "treatPackageRemoved : PackageName = "+a_PackageName);
		
		String szPackageName = a_PackageName;
		if (a_PackageName == null || a_PackageName.length() == 0)
			szPackageName = mPacakgeManager.getNameForUid(a_Uid);
		
		int updated = BApplication.deleteApplication(mContext, szPackageName, true);
		return updated > 0;
	}
	
	/**
	 * Remove application references (deleted from another synchronization source)
	 * @param a_Ids application reference array
	 * @return true if application references has been deleted, false otherwise
	 */
	private boolean treatRemoveReferences(long[] a_Ids) {
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "treatRemoveReferences");
		
		int deleted = BApplication.removeReferences(mContext, a_Ids);
		return deleted > 0;
	}
	
	/** Receives notifications of package installation change */
	public class PackageManagerReceiver extends BroadcastReceiver {

		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context a_Context, Intent a_Intent) {
			if (AppConfig.DEBUG)
				Log.d ("PHONEBOOK", TAG + "PackageManagerReceiver::onReceive");
			boolean startSync = false;
			if (a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)) {
				if (a_Intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) || BApplication.isApplicationExist(mContext, a_Intent.getData().getSchemeSpecificPart()))
					startSync = treatPackageReplaced(a_Intent.getIntExtra(Intent.EXTRA_UID, -1), a_Intent.getData().getSchemeSpecificPart(), true);
				else
					startSync = treatPackageAdded(a_Intent.getIntExtra(Intent.EXTRA_UID, -1), a_Intent.getData().getSchemeSpecificPart());
			} else if (a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED)) {
				startSync = treatPackageReplaced(a_Intent.getIntExtra(Intent.EXTRA_UID, -1), a_Intent.getData().getSchemeSpecificPart(), true);
			} else if (a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED)) {
				if (!a_Intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
					startSync = treatPackageRemoved(a_Intent.getIntExtra(Intent.EXTRA_UID, -1), a_Intent.getData().getSchemeSpecificPart()); 
				}
			}
			
			if ( mEnabled && startSync ) {
				
				startAppSync(a_Context);
				
			}
		}
	}

	/** Receives enable / remove reference requests for application synchronization */
	public class PackageManagerListener extends BroadcastReceiver {

		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context a_Context, Intent a_Intent) {
			if (AppConfig.DEBUG)
				Log.d ("PHONEBOOK", TAG + "PackageManagerListener::onReceive");
			if (a_Intent.getAction().equalsIgnoreCase(ACTION_ENABLE_LISTENER))
				enableManager(a_Intent.getBooleanExtra(ENABLE_PARAMETER, false), a_Intent.getBooleanExtra(LAUNCH_SYNC_PARAMETER, true));
			else if (a_Intent.getAction().equalsIgnoreCase(ACTION_REMOVE_REFERENCE))
				if (treatRemoveReferences(a_Intent.getLongArrayExtra(REFERENCES_PARAMETER)))
					startAppSync(mContext);
		}
	}

}
