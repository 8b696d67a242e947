// Stand-in for the Mapbox marker icon: holds its bitmap.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Bitmap;

public class Icon {
    final Bitmap bitmap;

    Icon(Bitmap bitmap) { this.bitmap = bitmap; }
}
