/*
 * Small view utilities: forcing a software layer through reflection, and showing or hiding the
 * soft keyboard through InputMethodManager.
 */
package it.drabevan.gogojobo.helpers.generic;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;

public class HardwareHelper {

	/**
	 * Sets View.LAYER_TYPE_SOFTWARE with no paint through reflection. Below API 14, or if the call
	 * fails, nothing happens.
	 */
	public static void forceDisableHwAcceleration(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				Method method = view.getClass().getMethod("setLayerType", int.class,
						Paint.class);
				method.invoke(view, View.LAYER_TYPE_SOFTWARE, null);
			}
			catch (Exception e) {}
		}
	}

	public static void openKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
		imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}

	public static void closeKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the view's window token, so any view in the target window works; flags 0 put no
		// condition on hiding.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
