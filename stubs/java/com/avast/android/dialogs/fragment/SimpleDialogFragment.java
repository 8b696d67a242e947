// Stand-in for the dialogs library's simple dialog fragment: an AlertDialog with title, message and
// buttons from its arguments; button clicks go to the activity when it implements ISimpleDialogListener.
package com.avast.android.dialogs.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.avast.android.dialogs.iface.ISimpleDialogListener;

public class SimpleDialogFragment extends DialogFragment {
    private static final String TITLE = "title", MESSAGE = "message", POSITIVE = "positive",
            NEGATIVE = "negative", REQUEST_CODE = "request_code", TAG = "simple_dialog";

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final int requestCode = args.getInt(REQUEST_CODE);
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Only the activity receives clicks in this stub, whereas the library also passes
                // them to a target fragment that implements the listener.
                if (!(getActivity() instanceof ISimpleDialogListener)) return;
                ISimpleDialogListener listener = (ISimpleDialogListener) getActivity();
                if (which == DialogInterface.BUTTON_POSITIVE) listener.onPositiveButtonClicked(requestCode);
                else if (which == DialogInterface.BUTTON_NEGATIVE) listener.onNegativeButtonClicked(requestCode);
                else listener.onNeutralButtonClicked(requestCode);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getCharSequence(TITLE)).setMessage(args.getCharSequence(MESSAGE));
        if (args.getCharSequence(POSITIVE) != null) builder.setPositiveButton(args.getCharSequence(POSITIVE), click);
        if (args.getCharSequence(NEGATIVE) != null) builder.setNegativeButton(args.getCharSequence(NEGATIVE), click);
        return builder.create();
    }

    public static class SimpleDialogBuilder {
        private final Context context;
        private final FragmentManager fragmentManager;
        // Each text is a CharSequence or an Integer resource id, resolved when the dialog is built.
        private Object title, message, positive, negative;
        private int requestCode;
        private boolean cancelable = true;

        SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        public SimpleDialogBuilder setTitle(CharSequence title) { this.title = title; return this; }

        public SimpleDialogBuilder setTitle(int titleResId) { title = titleResId; return this; }

        public SimpleDialogBuilder setMessage(CharSequence message) { this.message = message; return this; }

        public SimpleDialogBuilder setMessage(int messageResId) { message = messageResId; return this; }

        public SimpleDialogBuilder setPositiveButtonText(int positiveResId) { positive = positiveResId; return this; }

        public SimpleDialogBuilder setPositiveButtonText(CharSequence positive) { this.positive = positive; return this; }

        public SimpleDialogBuilder setNegativeButtonText(int negativeResId) { negative = negativeResId; return this; }

        /**
         * Ignored in this stub: no theme changes, unlike the library, which switches the dialog to
         * its light theme.
         */
        public SimpleDialogBuilder useLightTheme() { return this; }

        public SimpleDialogBuilder setRequestCode(int requestCode) { this.requestCode = requestCode; return this; }

        public SimpleDialogBuilder setCancelable(boolean cancelable) { this.cancelable = cancelable; return this; }

        private CharSequence text(Object value) {
            return value instanceof Integer ? context.getText((Integer) value) : (CharSequence) value;
        }

        public DialogFragment show() {
            Bundle args = new Bundle();
            args.putCharSequence(TITLE, text(title));
            args.putCharSequence(MESSAGE, text(message));
            args.putCharSequence(POSITIVE, text(positive));
            args.putCharSequence(NEGATIVE, text(negative));
            args.putInt(REQUEST_CODE, requestCode);
            SimpleDialogFragment dialog = new SimpleDialogFragment();
            dialog.setArguments(args);
            dialog.setCancelable(cancelable);
            // This stub always commits allowing state loss, so show() and showAllowingStateLoss()
            // act alike. In the library, show() uses a plain commit, which throws once the host's
            // state is saved.
            fragmentManager.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
            return dialog;
        }

        public DialogFragment showAllowingStateLoss() { return show(); }
    }
}
