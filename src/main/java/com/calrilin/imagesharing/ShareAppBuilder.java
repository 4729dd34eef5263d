/*
 * Builds the table that maps each share network to the package names, and sometimes activity
 * classes, of the apps that can post to it. Callers chain AddApp for each network they want and
 * then call Build to get the map.
 */
package com.calrilin.imagesharing;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ShareAppBuilder
{
    /**
     * An EnumMap, so iterating the built map visits networks in the enum's declaration order,
     * Facebook first and Pinterest last.
     */
    private Map<ImageSharing.E_ShareTarget, List<ShareApp>> m_ShareApps = null;

    /**
     * Adding the same network twice replaces its list with an equal new one. Networks for which
     * CreateApps returns null are skipped.
     */
    public ShareAppBuilder AddApp(ImageSharing.E_ShareTarget shareTarget)
    {
        if (m_ShareApps == null)
            m_ShareApps = new EnumMap<>(ImageSharing.E_ShareTarget.class);

        List<ShareApp> apps = CreateApps(shareTarget);
        if (apps != null)
            m_ShareApps.put(shareTarget, apps);

        return this;
    }

    /**
     * Returns the live map rather than a copy, or null if AddApp was never called.
     */
    public Map<ImageSharing.E_ShareTarget, List<ShareApp>> Build()
    {
        return m_ShareApps;
    }

    private List<ShareApp> CreateApps(ImageSharing.E_ShareTarget shareTarget)
    {
        switch (shareTarget)
        {
            case Facebook: return Facebook();
            case Instagram: return Instagram();
            case Twitter: return Twitter();
            case GooglePlus: return GooglePlus();
            case Tumblr: return Tumblr();
            case Pinterest: return Pinterest();
            default: return null;
        }
    }
    /**
     * The order of each list is its priority: ImageSharing picks the first installed package in
     * this order. The Arrays.asList lists have a fixed size.
     */
    private List<ShareApp> Facebook()
    {
        return Arrays.asList(
            new ShareApp("com.facebook.katana"),
            new ShareApp("app.fastfacebook.com"),
            new ShareApp("uk.co.senab.blueNotifyFree")
        );
    }

    private List<ShareApp> Instagram()
    {
        return Arrays.asList(
            new ShareApp("com.instagram.android")
        );
    }

    private List<ShareApp> Twitter()
    {
        return Arrays.asList(
            new ShareApp("com.twitter.android"),
            new ShareApp("com.handmark.tweetcaster"),
            new ShareApp("jp.r246.twicca"),
            new ShareApp("com.levelup.touiteur"),
            new ShareApp("com.hootsuite.droid.full")
        );
    }

    /**
     * The only entry with a class name, so only that one Google+ activity matches, not every share
     * activity in the package.
     */
    private List<ShareApp> GooglePlus()
    {
        return Arrays.asList(
            new ShareApp("com.google.android.apps.plus",
            "com.google.android.libraries.social.gateway.GatewayActivity")
        );
    }

	private List<ShareApp> Tumblr()
    {
        return Arrays.asList(
			new ShareApp("com.tumblr")
        );
    }

	private List<ShareApp> Pinterest()
    {
        return Arrays.asList(
			new ShareApp("com.pinterest")
        );
    }
}
