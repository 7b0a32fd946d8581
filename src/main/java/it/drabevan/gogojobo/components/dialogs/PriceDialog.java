/*
 * Shows a price-entry dialog with minus and plus buttons around a text field, and lets the caller
 * validate and accept the number. A tap steps the value by one; a long press starts a runnable
 * that repeats the step every REP_DELAY milliseconds until the finger lifts. Flags and a Handler
 * held in static fields drive the repeat, so they are shared by every dialog from this class. The
 * positive button closes the dialog only once the caller's check passes.
 */
package it.drabevan.gogojobo.components.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import it.drabevan.gogojobo.R;

public class PriceDialog {

    /**
     * onPriceCheck decides whether a parsed value closes the dialog, and onPriceSet then receives
     * it. onPriceInvalid is called when parsing or either callback throws.
     */
    public interface PriceDialogListener {
        boolean onPriceCheck(int price);
        void onPriceSet(int price);
        void onPriceInvalid();
    }

    /**
     * At most one of these is true at a time. The long-click handler sets them, and the touch
     * handler clears both on release.
     */
    private static boolean mAutoIncrement = false;
    private static boolean mAutoDecrement = false;

    private static int REP_DELAY = 100;
    private static Handler repeatUpdateHandler = new Handler();

    /**
     * Each run steps the field once and reposts itself. Once both flags are false the run does
     * nothing and posts nothing, which ends the loop.
     */
    private static Runnable startRepeater(final EditText target) {
        return new Runnable() {
            @Override
            public void run() {
                if (mAutoIncrement) {
                    increment(target);
                    repeatUpdateHandler.postDelayed(this, REP_DELAY );
                }
                else if (mAutoDecrement) {
                    decrement(target);
                    repeatUpdateHandler.postDelayed(this, REP_DELAY);
                }
            }
        };
    }

    /**
     * Caps the value at 999: "998" becomes "999", and "999" stays. Empty or non-numeric text makes
     * parseInt throw, which is swallowed, so the field is left unchanged.
     */
    private static void increment(EditText target) {
        try {
            int priceT = Integer.parseInt(target.getText().toString());
            if (priceT < 999)
                target.setText(String.valueOf(priceT + 1));
        } catch (Exception e) {}
    }

    /**
     * Floors the value at 0, and any text that does not parse is left as it is.
     */
    private static void decrement(EditText target) {
        try {
            int priceT = Integer.parseInt(target.getText().toString());
            if (priceT > 0)
                target.setText(String.valueOf(priceT-1));
        } catch (Exception e) {}
    }

    @SuppressLint("InflateParams")
    public static void displayPriceDialog(final Context ctx, int layout, int okString, String preset, final PriceDialogListener callback)
    {
        View rootDia = LayoutInflater.from(ctx).inflate(layout, null);

        final EditText edOffer = (EditText) rootDia.findViewById(R.id.edText);

        View.OnLongClickListener longList = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The id of the pressed button picks the direction; the other flag is cleared, so
                // a repeat already running switches with it.
                mAutoIncrement = (view.getId()==R.id.btPlus);
                mAutoDecrement = (view.getId()==R.id.btMinus);
                repeatUpdateHandler.post( startRepeater(edOffer) );
                // Consumed, so releasing the button does not step once more as a click.
                return true;
            }
        };

        View.OnClickListener clickList = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btMinus:
                        decrement(edOffer);
                        break;
                    case R.id.btPlus:
                        increment(edOffer);
                        break;
                }
            }
        };

        View.OnTouchListener touchList = new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lifting or cancelling the touch clears both flags, which stops the repeater at
                // its next run.
                if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    mAutoIncrement = false;
                    mAutoDecrement = false;
                }
                // Not consuming the event lets the button still detect its click and long click.
                return false;
            }
        };

        // The inflated layout must contain btMinus, btPlus and edText, since each lookup assumes
        // it.
        for(int iR : new int [] {R.id.btMinus, R.id.btPlus}) {
            rootDia.findViewById(iR).setOnClickListener(clickList);
            rootDia.findViewById(iR).setOnLongClickListener(longList);
            rootDia.findViewById(iR).setOnTouchListener(touchList);
        }

        // With a null preset the field keeps whatever text the layout gives it.
        if (preset != null)
            edOffer.setText(preset);

        // The positive button gets no listener here; one is attached in onShow instead, so a tap
        // does not close the dialog on its own.
        final AlertDialog d = new AlertDialog.Builder(ctx)
                .setView(rootDia)
                .setNegativeButton(R.string.abort, null)
                .setPositiveButton(okString, null).create();

        d.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // The button is fetched in onShow because AlertDialog only creates its buttons
                // when the dialog is shown.
                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // A failed parse lands in the catch and calls onPriceInvalid, and the
                            // dialog stays open. If onPriceCheck returns false, nothing further
                            // happens.
                            int value = Integer.parseInt(edOffer.getText().toString());
                            if (callback.onPriceCheck(value)) {
                                d.dismiss();
                                callback.onPriceSet(value);
                            }
                        }
                        catch (Exception e) { callback.onPriceInvalid(); }
                    }
                });
            }
        });
        d.show();
        // The focus request is delayed half a second so that it runs after the dialog's window has
        // appeared.
        new Handler().postDelayed(new Runnable(){public void run(){edOffer.requestFocus();}}, 500);
    }
}
