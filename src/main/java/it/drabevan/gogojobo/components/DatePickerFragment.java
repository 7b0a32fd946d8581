package it.drabevan.gogojobo.components;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Date;

public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener callback;
    private Date selectedDate = new Date();

    /**
     * Copies only the millis, so later changes to dt do not move the picker. A null dt keeps the
     * current date.
     */
    public static DatePickerFragment createInstance(Date dt, DatePickerDialog.OnDateSetListener cb) {
        DatePickerFragment frg = new DatePickerFragment();
        if (dt != null)
            frg.selectedDate.setTime(dt.getTime());
        frg.callback = cb;
        return frg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the system, for example on rotation, the picker has no listener left for
        // the date: it closes, and the user opens it again.
        if (callback == null)
            dismiss();
    }

    /**
     * Date months are zero-based like the picker's, but Date years count from 1900, hence the
     * +1900.
     */
    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the selected date (the current date if none was given) as the default date in the picker
        return new DatePickerDialog(getActivity(), callback,
                (selectedDate.getYear() + 1900), selectedDate.getMonth(), selectedDate.getDate()
        );
    }
}
