/*
 * Finds the apps installed on the device that can receive an image, matches them against
 * per-network package lists and opens the system chooser limited to the chosen apps. A call goes
 * through GetInstalledApps, which queries the package manager for ACTION_SEND handlers of the
 * image's MIME type, then through FilterAppsSuitable or FilterAppsBlacklist, and ends in
 * ShowCustomNativeIntent or a plain chooser. The network table comes from ShareAppBuilder, is
 * built on first use and is cached in m_SharePlatforms for the life of the object. The constructor
 * resets the VM StrictMode policy before any intent is sent.
 */
package com.calrilin.imagesharing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ImageSharing
{
    public enum E_ShareTarget { Facebook, Instagram, Twitter, GooglePlus, Tumblr, Pinterest };

    private Activity m_Activity = null;
    /**
     * Filled lazily by SharePlatforms(); every filter reads this same map, so it is built at most
     * once per instance.
     */
    private Map<E_ShareTarget, List<ShareApp>> m_SharePlatforms = null;

    public ImageSharing(Activity activity)
    {
        m_Activity = activity;
        SetPolicy();
    }

	/**
	 * The caller supplies the MIME type directly, so the result depends on which apps accept that
	 * exact type, for example "image/png".
	 */
	public boolean IsAppInstalled(E_ShareTarget sharePlatform, String mime) 
    {
		List<ShareApp> resInfo = GetInstalledApps(mime, false);

		List<ShareApp> suitableApps = FilterAppsSuitable(resInfo, sharePlatform);
		return suitableApps.size() > 0;
	}

    public boolean NativeIntentSpecificApp(E_ShareTarget sharePlatform, String pathToImage, String text, String subject, String chooserTitle)
    {
        List<ShareApp> resInfo = GetInstalledApps(GetMime(pathToImage), false);

        List<ShareApp> suitableApps = FilterAppsSuitable(resInfo, sharePlatform);
        if (suitableApps.size() > 0)
        {
            // Only the first match is kept. FilterAppsSuitable orders matches by the network's
            // option list, so if both com.twitter.android and com.hootsuite.droid.full are
            // installed, Twitter wins.
            suitableApps.subList(1, suitableApps.size()).clear();
            ShowCustomNativeIntent(suitableApps, pathToImage, text, subject, chooserTitle);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Shows every sorted image handler except the one app per network that NativeIntentSpecificApp
     * would pick; other matching apps for the same network, such as a second Facebook client,
     * still appear.
     */
    public void NativeIntentWithoutListedSocials(String pathToImage, String text, String subject, String chooserTitle)
	{
        List<ShareApp> allSuitableApps = AllMostSuitableApps(GetMime(pathToImage));
		NativeIntentBlacklisted(pathToImage, text, subject, chooserTitle, allSuitableApps);
	}

    /**
     * Uses ACTION_SENDTO with a mailto Uri so that only email clients resolve it, and still
     * attaches the image as EXTRA_STREAM.
     */
    public void NativeIntentEmail(String address, String subject, String text, String pathToImage, String chooserTitle)
    {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        emailIntent.putExtra(Intent.EXTRA_STREAM, GetUri(pathToImage));

        m_Activity.startActivity(Intent.createChooser(emailIntent, chooserTitle));
    }

    public void NativeIntent(String pathToImage, String text, String subject, String chooserTitle)
	{
		Intent shareIntent = CreateShareImageIntent(GetUri(pathToImage), GetMime(pathToImage), text, subject);

		m_Activity.startActivity(Intent.createChooser(shareIntent, chooserTitle));
	}

	public String GetExternalStoragePicturesFilepath(String subdir, String filename)
	{
		File filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (subdir != null)
			filepath = new File(filepath, subdir);
		// Creates the directory chain before the filename is appended, so the folder exists but
		// the file itself is not created. A null subdir uses the public Pictures root.
		filepath.mkdirs();
		if (filename != null)
			filepath = new File(filepath, filename);
		return filepath.toString();
	}

	public void InvokeMediaScanner(String pathToImage)
	{
		// A null MIME array lets the scanner infer each file's type from its extension; the
		// callback only logs the result.
		MediaScannerConnection.scanFile(m_Activity, new String[] { pathToImage }, null,
		new MediaScannerConnection.OnScanCompletedListener()
		{
			public void onScanCompleted(String path, Uri uri)
			{
				Log.i("MediaScanner", "Scanned: " + path + ", (" + uri + ")");
			}
		});
	}

	public void OpenStoreForApp(String packageName)
	{
		try
		{
			// The market: scheme opens the store app if one is installed. If no activity handles
			// it, the web URL below is tried instead, and that call can still throw.
			m_Activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		}
		catch (ActivityNotFoundException anfe)
		{
			m_Activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	private Map<E_ShareTarget, List<ShareApp>> SharePlatforms()
    {
		if (m_SharePlatforms != null)
            return m_SharePlatforms;

		m_SharePlatforms = new ShareAppBuilder()
			.AddApp(E_ShareTarget.Facebook)
			.AddApp(E_ShareTarget.Instagram)
			.AddApp(E_ShareTarget.Twitter)
			.AddApp(E_ShareTarget.GooglePlus)
			.AddApp(E_ShareTarget.Tumblr)
			.AddApp(E_ShareTarget.Pinterest)
			.Build();

        return m_SharePlatforms;
    }

	private void NativeIntentBlacklisted(String pathToImage, String text, String subject, String chooserTitle, List<ShareApp> blacklist)
	{
		// Sorting uses ShareApp's natural ordering, so the chooser lists the remaining apps in
		// that order, not in package-manager order.
		List<ShareApp> resInfo = GetInstalledApps(GetMime(pathToImage), true);
		List<ShareApp> filteredApps = FilterAppsBlacklist(resInfo, blacklist);
		ShowCustomNativeIntent(filteredApps, pathToImage, text, subject, chooserTitle);
	}

    /**
     * Walks the networks in the map's iteration order and takes the first installed match for
     * each, giving at most one entry per network; networks with no installed app add nothing.
     */
    private List<ShareApp> AllMostSuitableApps(String mime)
    {
        List<ShareApp> allSuitableApps = new ArrayList<ShareApp>();

        List<ShareApp> allApps = GetInstalledApps(mime, false);

        for (Map.Entry<E_ShareTarget, List<ShareApp>> entry : SharePlatforms().entrySet())
        {
            List<ShareApp> suitableApps = FilterAppsSuitable(allApps, entry.getKey());
            if (suitableApps.size() > 0)
            {
                allSuitableApps.add(suitableApps.get(0));
            }
        }

        return allSuitableApps;
    }

	/**
	 * Each ResolveInfo becomes a ShareApp holding its package name, activity class name and
	 * user-visible label; the label is loaded through the activity's PackageManager.
	 */
	private List<ShareApp> GetInstalledApps(String mime, boolean sort)
	{
		List<ResolveInfo> resolveInfo = GetResolveInfo(mime);

		List<ShareApp> apps = new ArrayList<ShareApp>();

		for (ResolveInfo resInfo : resolveInfo)
		{
			ShareApp app = new ShareApp(resInfo.activityInfo.packageName,
										resInfo.activityInfo.name,
										(String)resInfo.loadLabel(m_Activity.getPackageManager()));
			apps.add(app);
		}

		if (sort)
			Collections.sort(apps);

		return apps;
	}

	/**
	 * A blacklist entry removes an app when the package names are equal and the entry either has a
	 * null className, meaning the whole package, or the same class name.
	 */
	private List<ShareApp> FilterAppsBlacklist(List<ShareApp> apps, List<ShareApp> blacklist)
	{
		List<ShareApp> filteredApps = new ArrayList<ShareApp>();

		for (ShareApp app : apps)
		{
			boolean blacklisted = false;

			for (ShareApp bapp : blacklist)
			{
				if (app.packageName.equals(bapp.packageName) &&
					(bapp.className == null || bapp.className.equals(app.className)))
				{
					blacklisted = true;
					break;
				}
			}

			if (!blacklisted)
				filteredApps.add(app);
		}

		return filteredApps;
	}

	/**
	 * The outer loop runs over the network's options, so the results follow the option list's
	 * priority rather than the installed order. A null className in an option matches every
	 * activity of that package.
	 */
	private List<ShareApp> FilterAppsSuitable(List<ShareApp> apps, E_ShareTarget sharePlatform)
    {
        List<ShareApp> options = SharePlatforms().get(sharePlatform);
        List<ShareApp> filteredApps = new ArrayList<ShareApp>();
        for (ShareApp optApp : options)
        {
            for (ShareApp app : apps)
            {
                if (app.packageName.equals(optApp.packageName) &&
                    (optApp.className == null || optApp.className.equals(app.className)))
                {
					filteredApps.add(app);
                }
            }
        }
        return filteredApps;
    }

    /**
     * Builds one explicit intent per app, targeted by both package and class, so the chooser can
     * offer only those activities. An empty list starts nothing.
     */
    private void ShowCustomNativeIntent(List<ShareApp> appsToShow, String pathToImage, String text, String subject, String chooserTitle)
    {
        List<Intent> intents = new ArrayList<Intent>();

        for (ShareApp app : appsToShow)
        {
			Intent intent = CreateShareImageIntent(GetUri(pathToImage), GetMime(pathToImage), text, subject);
			intent.setPackage(app.packageName);
			intent.setClassName(app.packageName, app.className);
			intents.add(intent);
        }

        if (intents.size() > 0)
        {		
			// The last intent becomes the chooser's main target and the rest go in
			// EXTRA_INITIAL_INTENTS; with one app, the initial-intents array is empty.
			Intent chooserIntent = Intent.createChooser(intents.remove(intents.size() - 1), chooserTitle);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
			m_Activity.startActivity(chooserIntent);
		}
    }

	private List<ResolveInfo> GetResolveInfo(String mime)
	{
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mime);
		// Flag 0 returns every matching activity, not only those that handle the default category.
		return m_Activity.getPackageManager().queryIntentActivities(intent, 0);
	}

    private static Intent CreateShareImageIntent(Uri uri, String mime, String text, String subject)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mime);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        return shareIntent;
    }

    private static void SetPolicy()
    {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }

    private static Uri GetUri(String path)
    {
        return Uri.parse("file:///" + path);
    }

    /**
     * Only an extension spelled exactly "png" gives image/png; for example "shot.png" has ext
     * "png". Any other extension, or a path with no dot after its first character, falls back to
     * image/jpeg.
     */
    private static String GetMime(String path)
    {
        String mime = "image/jpeg";
        int lastDot = path.lastIndexOf('.');
        if (lastDot > 0)
        {
            String ext = path.substring(lastDot + 1);
            if (ext.equals("png"))
                mime = "image/png";
        }
        return mime;
    }
}
