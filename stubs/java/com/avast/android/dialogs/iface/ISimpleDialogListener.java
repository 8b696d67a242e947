// Stand-in for the dialogs library's button listener, implemented by the hosting activity.
package com.avast.android.dialogs.iface;

public interface ISimpleDialogListener {
    void onNegativeButtonClicked(int requestCode);

    void onNeutralButtonClicked(int requestCode);

    void onPositiveButtonClicked(int requestCode);
}
