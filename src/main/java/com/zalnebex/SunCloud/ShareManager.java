/*
 * Holds app-wide mutable state in one eagerly created instance: the device token, server URL,
 * current view hierarchy, and flags that ask screens to reload or show a badge. reset restores the
 * defaults of every field except needShowMessagesBadge.
 */
package com.zalnebex.SunCloud;

public class ShareManager
{
	
	private static ShareManager ourInstance = new ShareManager();
	
	public  String deviceToken = null;

    public  boolean    needRefreshMessages = false;

    public  boolean    needRefreshCases = false;

    public  boolean    needRefreshCaseDetail = false;

    public  boolean    needShowMessagesBadge = false;

	public  MainActivity.ViewHierarchy    currentViewHierarchy = MainActivity.ViewHierarchy.Cases;

    public String   serverURL = null;

	public static ShareManager getInstance()
	{
		return ourInstance;
	}

	private ShareManager()
	{
	}

    public void reset() {

        deviceToken = null;

        needRefreshMessages = false;

        needRefreshCases = false;

        needRefreshCaseDetail = false;

        currentViewHierarchy = MainActivity.ViewHierarchy.Cases;

        serverURL = null;
    }

}
