/*
 * A square Drawable that shows a user's initials in white, centred text on a dark grey background.
 * Size, colours and the text paint are static, loaded from resources by the first instance and
 * shared by all later ones.
 */
package it.drabevan.gogojobo.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.parse.ParseUser;

import it.drabevan.gogojobo.R;

public class UserPlaceholderDrawable extends Drawable {
    private static int SIZE;
    private static int BG_COLOR;
    private static TextPaint pText;

    private String letters;

    /**
     * A null or empty value becomes "-", so a user with a name but no surname shows, for example,
     * "M-".
     */
    private static String trimFirstChar(String source) {
        if (source == null || source.length() <= 0)
            return "-";
        else
            return source.substring(0, 1);
    }

    public UserPlaceholderDrawable(Context ctx, ParseUser user) {
        this(ctx,
                trimFirstChar(user.getString("name")),
                trimFirstChar(user.getString("surname"))
        );
    }

    @SuppressLint("DefaultLocale") public UserPlaceholderDrawable(Context ctx, String left, String right) {
        // For example "m" and "r" become "MR" after upper-casing in the default locale.
        letters = left + right;
        letters = letters.toUpperCase();

        // Only the first construction reads the resources; later contexts do not change the shared
        // size, colour or paint.
        if (pText == null) {
            SIZE = ctx.getResources().getDimensionPixelSize(R.dimen.user_placeholder_size);
            BG_COLOR = ctx.getResources().getColor(R.color.grigio_scuro);

            pText = new TextPaint();
            pText.setAntiAlias(true);
            pText.setColor(ctx.getResources().getColor(R.color.white));
            pText.setTextAlign(Paint.Align.CENTER);
            pText.setStyle(Paint.Style.FILL_AND_STROKE);
            pText.setTextSize(ctx.getResources().getDimension(R.dimen.user_placeholder_font));
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return SIZE;
    }

    @Override
    public int getIntrinsicWidth() {
        return SIZE;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(BG_COLOR);
        // x is the centre of the square because the paint is centre-aligned; the baseline drops by
        // a third of the text size to centre the glyphs vertically, e.g. SIZE 96 and text size 36
        // give a baseline at 48 + 12 = 60.
        canvas.drawText(letters, SIZE / 2, (SIZE / 2) +(pText.getTextSize() / 3), pText);
    }

    @Override
    public void setAlpha(int alpha) {
        // not implemented
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // not implemented
    }

    @Override
    public int getOpacity() {
        // draw fills the whole canvas with the opaque background colour.
        return PixelFormat.OPAQUE;
    }
}
