/*
 * Lets a fragment get a profile picture from the camera or the gallery, then crops it to a centred
 * square, scales it to 512x512, rotates it upright and stores it as a JPEG in one temp file under
 * the app's external data folder. displaySelector starts the camera or picker for a result, and
 * the host must pass its onActivityResult arguments to onResult, which does the processing and
 * saving. downloadImage fills the same file from a URL instead. availableTemp, getTempPath and
 * getTemp then read it. Each pick or download first deletes the previous file.
 */
package it.drabevan.gogojobo.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.helpers.generic.InitHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

public class UserPictureHelper {

	/**
	 * Name of the single shared file, appended to getEXTDATAPATH; the camera writes into it, the
	 * processed image overwrites it, and the readers read it.
	 */
	private static final String		IMAGE_TEMP			= "profile_image_temp";
	/**
	 * onResult only reacts to these two codes, so the host must pass on the request code it
	 * received unchanged; any other code is ignored.
	 */
	private static final int		PICK_PHOTO_CODE		= 10456;
	private static final int		TAKE_PHOTO_CODE		= 10123;
	/**
	 * JPEG quality on the 0-100 scale, used by saveTemp and downloadImage.
	 */
	private static final int		JPEG_COMPR			= 70;
	
	/**
	 * The neutral button has no listener, so it only closes the dialog and leaves any existing
	 * temp file in place.
	 */
	public static void displaySelector(final Fragment frg)
	{		
		// create alert
		new AlertDialog.Builder(frg.getActivity())
				.setMessage(frg.getActivity().getString(R.string.myprofile_picture_message))
				.setNeutralButton(R.string.abort, null)
				.setPositiveButton(R.string.myprofile_picture_camera, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();

						// delete temp
						deleteTemp(frg.getActivity());
						// The empty file is created first and its file Uri is passed as
						// EXTRA_OUTPUT, so the camera writes the full image to the path that
						// onResult later decodes; a failure to create it is only logged.
						File tempFile = new File(InitHelpers.getEXTDATAPATH(frg.getActivity()) + IMAGE_TEMP);

						// new file
						try {
							tempFile.createNewFile();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// start camera
						Uri uri = Uri.fromFile(tempFile);
						Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						takePicture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						frg.startActivityForResult(takePicture, TAKE_PHOTO_CODE);
					}
				})
				.setNegativeButton(R.string.myprofile_picture_gallery,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								// delete temp
								deleteTemp(frg.getActivity());
								Intent pickPhoto = new Intent(Intent.ACTION_PICK,
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								frg.startActivityForResult(pickPhoto, PICK_PHOTO_CODE);
							}
						}).create().show();
	}

	/**
	 * On RESULT_OK the temp file ends up holding the 512x512 JPEG; on cancel it is deleted, and on
	 * any failure it is deleted and an error toast is shown.
	 */
	public static void onResult(final Context ctx, int requestCode, int resultCode, Intent intentData)
	{		
		switch (requestCode) {
			case PICK_PHOTO_CODE:
				if (resultCode == Activity.RESULT_OK) {
					try {
						Bitmap photoSelected = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(),
								intentData.getData());
						if ((photoSelected = cutAndScaleBitmap(photoSelected)) != null) {
							// EXIF is tried first; a result of 0 (no tag, normal orientation or
							// unreadable) falls back to the MediaStore ORIENTATION column, which
							// already holds degrees.
							int orientation = getOrientationFromExif(ctx, intentData.getData().toString());
							if (orientation <= 0)
								orientation = getOrientationFromMediaStore(ctx, intentData.getData());
							// -1, no MediaStore row, is an unknown orientation: no rotation.
							if (orientation > 0)
								photoSelected = rotateBitmap(photoSelected, orientation);
							saveTemp(ctx, photoSelected);
						} else {
							deleteTemp(ctx);
							Toast.makeText(ctx, R.string.myprofile_picture_retrieve_error, Toast.LENGTH_SHORT)
									.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						deleteTemp(ctx);
						Toast.makeText(ctx, R.string.myprofile_picture_retrieve_error, Toast.LENGTH_SHORT)
								.show();
					}
				} else
					deleteTemp(ctx);
				break;
			case TAKE_PHOTO_CODE:
				if (resultCode == Activity.RESULT_OK) {
					try {
						// The camera wrote into the temp file itself, so it is decoded from there
						// and then overwritten by saveTemp.
						Bitmap photoSelected = BitmapFactory.decodeFile(InitHelpers.getEXTDATAPATH(ctx)
								+ IMAGE_TEMP);
						if ((photoSelected = cutAndScaleBitmap(photoSelected)) != null) {
							int orientation = getOrientationFromExif(ctx,
									InitHelpers.getEXTDATAPATH(ctx) + IMAGE_TEMP);
							// The camera path takes the EXIF angle alone, with no MediaStore
							// fallback; an angle of 0 leaves the image's orientation as it was.
							photoSelected = rotateBitmap(photoSelected, orientation);
							saveTemp(ctx, photoSelected);
						} else {
							deleteTemp(ctx);
							Toast.makeText(ctx, R.string.myprofile_picture_retrieve_error, Toast.LENGTH_SHORT)
									.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						deleteTemp(ctx);
						Toast.makeText(ctx, R.string.myprofile_picture_retrieve_error, Toast.LENGTH_SHORT)
								.show();
					}
				} else
					deleteTemp(ctx);
				break;
		}
	}

	/**
	 * Only the three rotation tags map to 90, 180 and 270; every other value, including mirrored
	 * orientations, and any read error give 0.
	 */
	private static int getOrientationFromExif(Context ctx, String path)
	{
		int angle = 0;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					angle = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					angle = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					angle = 270;
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return angle;
	}

	/**
	 * Returns the ORIENTATION column of the first row, or -1 when the query returns no cursor or
	 * no row.
	 */
	private static int getOrientationFromMediaStore(Context context, Uri imageUri)
	{
		String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };

		Cursor cursor = context.getContentResolver().query(imageUri, projection, null, null, null);
		if (cursor == null)
			return -1;

		if (cursor.moveToFirst()) {
			int orientation = cursor.getInt(0);
			cursor.close();
			return orientation;
		} else {
			cursor.close();
			return -1;
		}
	}

	/**
	 * The matrix makes createBitmap work out the new bounds, so 90 degrees turns 800x600 into
	 * 600x800; the 512x512 inputs used here stay 512x512.
	 */
	public static Bitmap rotateBitmap(Bitmap bmp, float degree)
	{
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}

	/**
	 * Center-crops to a square on the shorter side, then scales to 512x512. For example, 1200x800
	 * gives x offset 600-400=200 and an 800x800 crop. The input is recycled unless it is square
	 * (then it is the crop itself), so callers must not use it afterwards. Returns null on failure.
	 */
	private static Bitmap cutAndScaleBitmap(Bitmap bitmap)
	{
		try {
			Bitmap croppedBitmap = null;
			// The >= sends square images to this branch with offset 0; a 600x900 portrait goes to
			// the other branch with y offset 450-300=150 and a 600x600 crop.
			if (bitmap.getWidth() >= bitmap.getHeight())
				croppedBitmap = Bitmap.createBitmap(bitmap,
						bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(),
						bitmap.getHeight());
			else
				croppedBitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
						bitmap.getWidth(), bitmap.getWidth());
			if (croppedBitmap != bitmap)
				bitmap.recycle();
			return Bitmap.createScaledBitmap(croppedBitmap, 512, 512, true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A null bitmap is routed into the catch block, so it also deletes the file and shows the
	 * error toast; the old file is deleted before the new one is written.
	 */
	public static void saveTemp(Context ctx, Bitmap bitmap)
	{
		File output = new File(InitHelpers.getEXTDATAPATH(ctx) + IMAGE_TEMP);
		try {
			if (bitmap == null)
				throw new Exception();
			deleteTemp(ctx);
			FileOutputStream out = new FileOutputStream(output);
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_COMPR, out);
			out.close();
		} catch (Exception e) {
			// error
			e.printStackTrace();
			output.delete();
			Toast.makeText(ctx, R.string.myprofile_picture_retrieve_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * loadImageSync blocks the calling thread until the image is loaded; a null result fails at
	 * compress, ends in the catch and deletes the file, without the toast saveTemp shows.
	 */
	public static void downloadImage(final Context ctx, String path)
	{
		File output = new File(InitHelpers.getEXTDATAPATH(ctx) + IMAGE_TEMP);
		try {
			Bitmap image = ImageLoader.getInstance().loadImageSync(path);
			deleteTemp(ctx);
			FileOutputStream out = new FileOutputStream(output);
			image.compress(Bitmap.CompressFormat.JPEG, JPEG_COMPR, out);
			out.close();
		} catch (Exception e) {
			// error
			e.printStackTrace();
			output.delete();
		}
	}

	public static boolean availableTemp(Context ctx)
	{
		// Only checks that the file exists, so the empty file made before the camera starts counts
		// until onResult runs.
		return (new File(InitHelpers.getEXTDATAPATH(ctx) + IMAGE_TEMP)).exists();
	}

	public static void deleteTemp(Context ctx)
	{
		try {
			new File(InitHelpers.getEXTDATAPATH(ctx) + IMAGE_TEMP).delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getTempPath(Context ctx)
	{
		return "file://" + InitHelpers.getEXTDATAPATH(ctx) + IMAGE_TEMP;
	}

	/**
	 * Reads the whole file into memory; returns null if it is missing or unreadable.
	 */
	public static byte[] getTemp(Context ctx)
	{
		try {
			FileInputStream in = new FileInputStream(new File(InitHelpers.getEXTDATAPATH(ctx) + IMAGE_TEMP));
			try {
				return IOUtils.toByteArray(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
