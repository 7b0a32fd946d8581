/*
 * Builds a fullscreen dialog around a single ImageView and loads the picture into it
 * asynchronously.
 */
package it.drabevan.gogojobo.components.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows a picture full screen; a tap closes it.
 */
public class ViewPictureDialog {

    public static void displayBigPicture(Context ctx, String url) {
        final Dialog dialog = new Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView img = new ImageView(ctx);
        // FIT_CENTER shows the whole picture, scaled to the screen with its proportions kept.
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(img);
        // The load may still be running when the dialog appears; the picture shows when it
        // arrives.
        ImageLoader.getInstance().displayImage(url, img);
        dialog.show();
    }
}
