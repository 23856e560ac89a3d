package com.brivilio.airoom.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivilio.airoom.R;

/**
 * The update dialog: title, version, message, a progress bar with its text and two buttons, which
 * stay hidden until they are set or enabled. The views exist from the Builder on, so the Handle
 * works the same before create() and after the dialog shows.
 */
public class UpdateDialog extends Dialog {
    /**
     * One Handle per dialog; the Builder hands out this same instance.
     */
    private final Handle mHandle = new Handle();

    private UpdateDialog(Activity activity) {
        super(activity);
        // Must come before setContentView, as window features cannot be requested once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_dialog);
        // Only the buttons close it, so a forced update cannot be skipped with the back key.
        setCancelable(false);
    }

    /**
     * The id must name a TextView in update_dialog, or the cast throws.
     */
    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private void setVisible(int id, boolean visible) {
        // GONE, not INVISIBLE, so a hidden view takes no room in the layout.
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static class Builder {
        private final UpdateDialog mDialog;

        public Builder(Activity activity) {
            mDialog = new UpdateDialog(activity);
        }

        public Builder setTitle(String title) {
            mDialog.setText(R.id.update_title, title);
            return this;
        }

        public Builder setMessage(String message) {
            mDialog.setText(R.id.update_message, message);
            return this;
        }

        public Builder setVersion(String version) {
            mDialog.setText(R.id.update_version, version);
            return this;
        }

        public Handle getHandle() {
            return mDialog.mHandle;
        }

        /**
         * Returns the dialog built in the constructor, so calling it twice gives the same
         * instance.
         */
        public UpdateDialog create() {
            return mDialog;
        }
    }

    public class Handle {
        /**
         * Shows the button with the listener; a null text keeps the button's own word.
         */
        private void setButton(int id, String text, View.OnClickListener listener) {
            if (text != null) setText(id, text);
            // Replaces any earlier listener on the button.
            findViewById(id).setOnClickListener(listener);
            setVisible(id, true);
        }

        public void setConfirmButton(String text, View.OnClickListener listener) {
            setButton(R.id.update_confirm, text, listener);
        }

        public void setCancelButton(String text, View.OnClickListener listener) {
            setButton(R.id.update_cancel, text, listener);
        }

        public void dismess() {
            dismiss();
        }

        public void setConfirmEnable(boolean enable) {
            // Hiding keeps the listener, so enabling again shows a working button.
            setVisible(R.id.update_confirm, enable);
        }

        public void setCancalEnable(boolean enable) {
            setVisible(R.id.update_cancel, enable);
        }

        public void setProgressEnable(boolean enable) {
            // The bar and its text always show and hide together.
            setVisible(R.id.update_progress, enable);
            setVisible(R.id.update_progress_text, enable);
        }

        public void setProgress(int percent, String text) {
            ((ProgressBar) findViewById(R.id.update_progress)).setProgress(percent);
            setText(R.id.update_progress_text, text);
        }

        /**
         * The progress is full and the confirm button closes the dialog through the listener.
         */
        public void setProgressComplete(View.OnClickListener listener) {
            setProgress(100, "更新完成");
            // The confirm button gets fixed text and the new listener; the cancel button keeps
            // whatever state it had.
            setButton(R.id.update_confirm, "确定", listener);
        }
    }
}
