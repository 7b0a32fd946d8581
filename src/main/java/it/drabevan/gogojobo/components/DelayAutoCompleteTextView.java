/*
 * Debounces filtering. Each call of performFiltering shows the indicator and reschedules one
 * message. The handler runs the real filtering only when no new text has arrived for 500 ms, and
 * onFilterComplete hides the indicator again.
 */
package it.drabevan.gogojobo.components;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * An AutoCompleteTextView that filters only after a pause in typing, showing a loading indicator
 * until the filter answers.
 */
public class DelayAutoCompleteTextView extends AutoCompleteTextView {
    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final int AUTOCOMPLETE_DELAY_MS = 500;

    private ProgressBar loadingIndicator;

    /**
     * The main looper makes the delayed filtering run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        loadingIndicator = progressBar;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (loadingIndicator != null)
            loadingIndicator.setVisibility(View.VISIBLE);
        // Each keystroke restarts the wait.
        handler.removeMessages(MESSAGE_TEXT_CHANGED);
        // The text is copied to a String so later edits of the field don't change it; keyCode
        // travels in arg1.
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0, text.toString()), AUTOCOMPLETE_DELAY_MS);
    }

    @Override
    public void onFilterComplete(int count) {
        // The indicator is optional; without one, only the filtering is delayed.
        if (loadingIndicator != null)
            loadingIndicator.setVisibility(View.GONE);
        super.onFilterComplete(count);
    }
}
