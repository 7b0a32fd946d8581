/*
 * Reports whether a package is installed: its package info is found only if it exists, and
 * NameNotFoundException means it does not.
 */
package it.drabevan.gogojobo.helpers.generic;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageHelpers {

	public static boolean isAppInstalled(Context ctx, String packageName)
	{
		try {
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
