// Stand-in for the dialogs library's simple dialog fragment: an AlertDialog with title, message and
// buttons from its arguments; button clicks go to the activity when it implements h_2.
package com.avast.android.dialogs.b;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.avast.android.dialogs.c.h_2;

public class d_2 extends DialogFragment {
    private static final String TITLE = "title", MESSAGE = "message", POSITIVE = "positive",
            NEGATIVE = "negative", REQUEST_CODE = "request_code", TAG = "simple_dialog";

    public static a_2 a(Context context, FragmentManager fragmentManager) {
        return new a_2(context, fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final int requestCode = args.getInt(REQUEST_CODE);
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                if (!(getActivity() instanceof h_2)) return;
                h_2 listener = (h_2) getActivity();
                if (which == DialogInterface.BUTTON_POSITIVE) listener.c(requestCode);
                else if (which == DialogInterface.BUTTON_NEGATIVE) listener.a(requestCode);
                else listener.b(requestCode);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getCharSequence(TITLE)).setMessage(args.getCharSequence(MESSAGE));
        if (args.getCharSequence(POSITIVE) != null) builder.setPositiveButton(args.getCharSequence(POSITIVE), click);
        if (args.getCharSequence(NEGATIVE) != null) builder.setNegativeButton(args.getCharSequence(NEGATIVE), click);
        return builder.create();
    }

    public static class a_2 {
        private final Context context;
        private final FragmentManager fragmentManager;
        // Each text is a CharSequence or an Integer resource id, resolved when the dialog is built.
        private Object title, message, positive, negative;
        private int requestCode;
        private boolean cancelable = true;

        a_2(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        public a_2 a(CharSequence title) { this.title = title; return this; }

        public a_2 b(int titleResId) { title = titleResId; return this; }

        public a_2 b(CharSequence message) { this.message = message; return this; }

        public a_2 c(int messageResId) { message = messageResId; return this; }

        public a_2 d(int positiveResId) { positive = positiveResId; return this; }

        public a_2 c(CharSequence positive) { this.positive = positive; return this; }

        public a_2 e(int negativeResId) { negative = negativeResId; return this; }

        public a_2 d() { return this; }

        public a_2 a(int requestCode) { this.requestCode = requestCode; return this; }

        public a_2 a(boolean cancelable) { this.cancelable = cancelable; return this; }

        private CharSequence text(Object value) {
            return value instanceof Integer ? context.getText((Integer) value) : (CharSequence) value;
        }

        public d_2 e() {
            Bundle args = new Bundle();
            args.putCharSequence(TITLE, text(title));
            args.putCharSequence(MESSAGE, text(message));
            args.putCharSequence(POSITIVE, text(positive));
            args.putCharSequence(NEGATIVE, text(negative));
            args.putInt(REQUEST_CODE, requestCode);
            d_2 dialog = new d_2();
            dialog.setArguments(args);
            dialog.setCancelable(cancelable);
            fragmentManager.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
            return dialog;
        }

        public void f() { e(); }
    }
}
