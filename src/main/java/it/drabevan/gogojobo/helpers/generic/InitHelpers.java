/*
 * Builds the app's folder paths on external storage and creates them; the cache folder sits inside
 * the data folder.
 */
package it.drabevan.gogojobo.helpers.generic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class InitHelpers {

	/**
	 * Returns the app's versionCode, or 0 if its package info cannot be found.
	 */
	public static int getCurrentVersioneCode(Context c)
	{
		int vers = 0;
		try {
			vers = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		return vers;
	}
	
	public static void initEXTDATAPATH(Context ctx)
	{
		(new File(getEXTDATAPATH(ctx))).mkdirs();
	}
	
	/**
	 * Ends with a slash so callers can append file names directly, as UserPictureHelper does.
	 */
	public static String getEXTDATAPATH(Context ctx)
	{
		return Environment.getExternalStorageDirectory()
				+ "/Android/data/"
				+ ctx.getPackageName() + "/";
	}
	
	public static void initCACHEDATAPATH(Context ctx)
	{
		(new File(getCACHEDATAPATH(ctx))).mkdirs();
	}
	
	public static String getCACHEDATAPATH(Context ctx)
	{
		return getEXTDATAPATH(ctx) + "cache/";
	}
}
