/*
 * Waits for the email sign-up button before it reads the screen, so the printed texts and the
 * picture both show the login choice. The decor view is measured and laid out before it is drawn,
 * because draw paints at whatever size layout gave it.
 */
package it.drabevan.gogojobo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: starts the launcher activity under Robolectric, prints the texts on
 * screen and saves a picture of it as target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		final ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class).setup();
		idleUntil("the login choice", () -> controller.get().findViewById(R.id.btEmailSignup) != null);
		View root = controller.get().getWindow().getDecorView();
		printTexts(root);
		// Fixes the decor view at exactly 480x800 so its bounds match the bitmap made below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen saved as target/start-screen.png");
	}

	private static void printTexts(View view) {
		// Skips a hidden view together with all its children, so no text under an INVISIBLE or
		// GONE parent is printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Leaves out TextViews whose text is empty.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("screen: " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
