// Stand-in for the dialogs library's button listener, implemented by the hosting activity.
package com.avast.android.dialogs.c;

public interface h_2 {
    void a(int requestCode); // negative button

    void b(int requestCode); // neutral button

    void c(int requestCode); // positive button
}
