/*
 * Identifies a share target by package, optionally by one activity class, and by a display label
 * used for sorting.
 */
package com.calrilin.imagesharing;

public class ShareApp implements Comparable<ShareApp>
{
    public ShareApp(String packageName)
    {
        this(packageName, null, null);
    }

    public ShareApp(String packageName, String className)
    {
        this(packageName, className, null);
    }

    public ShareApp(String packageName, String className, String label)
    {
        this.packageName = packageName;
        this.className = className;
        this.label = label;
    }

    /**
     * Orders by label, so both labels must be non-null; only instances given a label, as
     * GetInstalledApps does, can be sorted.
     */
    @Override
    public int compareTo(ShareApp o)
    {
        return label.compareTo(o.label);
    }

    public String packageName;
    public String className;
    public String label;
}
