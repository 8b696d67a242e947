/*
 * Robolectric tests of AppUtils, RideStatus, PaymentFormat and the Layer connection listener.
 * Image tests write real PNG temp files. A stub ContentProvider answers orientation queries and
 * stores its cursor in a static field so the test can check it was closed. The static file,
 * rotated and cursor fields are shared by png(), the provider, the stream supplier and the
 * assertions.
 */
package com.daltarix.utils;

import static com.daltarix.utils.AppUtils.*;
import static com.daltarix.utils.RideStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.net.Uri;

import com.daltarix.AppTest;
import com.daltarix.layer.AuthenticatingConnectionListener;
import com.daltarix.ui.LembrarSenha;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.*;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.*;
import java.text.SimpleDateFormat;
import java.util.*;

public class AppUtilsTest extends AppTest {
    /**
     * Holds the last PNG written. The stream supplier opens it on each read, so the most recent
     * png() call decides what the content uri serves.
     */
    static File file;
    static boolean rotated;
    static Cursor cursor;
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * query returns a cursor with the requested columns. It has one row of 90 when rotated is set
     * and no rows otherwise.
     */
    public static class Images extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            if (rotated) c.addRow(new Object[]{90});
            return cursor = c;
        }
        public String getType(Uri u) { return "image/png"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Writes a blank ARGB bitmap of the given size as a PNG file and returns its path.
     */
    static String png(int w, int h) throws Exception {
        file = File.createTempFile("img", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Message part with the given mime type and the text's UTF-8 bytes.
     */
    static MessagePart part(String mime, String text) {
        return new MessagePart() {
            public String getMimeType() { return mime; }
            public byte[] getData() { return text.getBytes(java.nio.charset.StandardCharsets.UTF_8); }
        };
    }

    static String size(Bitmap b) { return b.getWidth() + "x" + b.getHeight(); }

    /**
     * Counts authenticate calls on the overriding client.
     */
    int auths;

    @Test
    public void layerReauthenticatesOnConnectAndDisconnect() {
        assertEquals(1, ShadowLog.getLogsForTag("LayerClient").size()); // the app's client connected
        LayerClient c = new LayerClient(app, "x") {
            @Override public void authenticate() { auths++; }
        };
        AuthenticatingConnectionListener l = new AuthenticatingConnectionListener();
        c.registerConnectionListener(l);
        c.connect();
        // A connection error and a disconnect must each trigger exactly one new authenticate.
        l.onConnectionError(c, null);
        assertEquals(1, auths);
        l.onConnectionDisconnected(c);
        assertEquals(2, auths);
    }

    @Test
    public void extractTextJoinsPlainTextParts() {
        List<MessagePart> parts = new ArrayList<>(Arrays.asList(part("text/plain", "Olá"), part("image/png", "x"), part("TEXT/PLAIN", "b")));
        Message m = new Message() {
            public List<MessagePart> getMessageParts() { return parts; }
        };
        // Mime types match regardless of case, the image part is skipped, and each text part is
        // followed by a newline. With only the image part left, the result is "".
        assertEquals("Olá\nb\n", extractText(m));
        parts.remove(2);
        parts.remove(0);
        assertEquals("", extractText(m));
    }

    @Test
    public void alertDialogShowsAndPositiveCallsTheActivity() {
        LembrarSenha a = Robolectric.buildActivity(LembrarSenha.class).setup().get();
        // The positive button must finish the calling activity.
        showAlertDialog(a, a.getSupportFragmentManager(), "Título", "Texto", 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Título Texto", shadowOf(d).getTitle() + " " + shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
    }

    @Test
    public void formatsCurrencyFlagsStatusesAndUrls() {
        // Everything but digits, separators and "R$" is stripped, so the spacing the locale puts
        // after the symbol does not matter.
        assertEquals("R$1.234,50", formatCurrency(1234.5f).replaceAll("[^0-9,.R$]", ""));
        assertEquals("10", booleanToFlag(true) + booleanToFlag(false));
        assertTrue(flagToBoolean("1"));
        // Only "1" reads as true; "true" does not.
        assertFalse(flagToBoolean("0") || flagToBoolean("true"));
        String out = "";
        for (String id : new String[]{driverCancelledId, finishedId, unfinishedId, passengerCancelledId, requestedId, "x"})
            out += getStatusMessage(id) + "|";
        // requestedId and an unknown id both give an empty message.
        assertEquals("Mototaxista Cancelou|Corrida Finalizada|Não finalizada|Cancelada|||", out);
        assertEquals("https://maps.googleapis.com/maps/api/directions/json?origin=-23.5,-46.6&destination=-5.8,-35.2&sensor=false",
                buildDirectionsUrl(new LatLng(-23.5, -46.6), new LatLng(-5.8, -35.2)));
    }

    @Test
    public void fetchesUrlContentOrEmpty() throws Exception {
        assertEquals("{\"status\":\"ok\"}", fetchUrlContent("http://localhost:1337/parse/health"));
        // An unreachable port and a malformed URL both give "" instead of throwing.
        assertEquals("", fetchUrlContent("http://localhost:1/") + fetchUrlContent("no url"));
    }

    @Test
    public void datesAreWrittenInUtcAndReadInTheDeviceZone() throws Exception {
        long now = System.currentTimeMillis();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // parseDate reads "yyyy-MM-dd HH:mm:ss" in the default zone and returns null for shorter
        // input such as "2020".
        assertEquals(f.parse("2020-01-02 03:04:05"), parseDate("2020-01-02 03:04:05"));
        assertNull(parseDate("2020"));
        // getCurrentDate is shifted back by the zone offset, so now-local plus the offset returns
        // to now within 2 s.
        assertTrue(Math.abs(getCurrentDate().getTime() + TimeZone.getDefault().getOffset(now) - now) < 2000);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        // formatNow writes the current time as GMT.
        assertTrue(Math.abs(f.parse(formatNow()).getTime() - now) < 2000);
    }

    @Test
    public void scalesAndRotatesImages() throws Exception {
        // The longer side becomes 400 and the ratio is kept: 1200x800 gives 800 * 400 / 1200 =
        // 266.67, truncated to 266; 300x600 gives 200x400.
        assertEquals("400x266", size(scaleImageFile(png(1200, 800), 0, 0)));
        assertEquals("200x400", size(scaleImageFile(png(300, 600), 0, 0)));
        Robolectric.setupContentProvider(Images.class, "img");
        Uri uri = Uri.parse("content://img/1");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        // The uri now serves a 1600x1200 image.
        png(1600, 1200);
        // An empty cursor gives -1. Both queries must close their cursor.
        assertEquals(-1, getExifOrientation(app, uri));
        assertTrue(cursor.isClosed());
        rotated = true;
        assertEquals(90, getExifOrientation(app, uri));
        assertTrue(cursor.isClosed());
        // The 1600x1200 image is turned by the 90 degrees and reduced to a long side of 400,
        // giving 300x400.
        assertEquals("300x400", size(loadRotatedBitmap(app, uri)));
    }

    @Test
    public void statusPointersAndPaymentNames() {
        // Each getter must return a StatusCorrida pointer whose id matches the constant in the
        // same position.
        ParseObject[] p = {getRequestedStatus(), getFinishedStatus(), getDriverCancelledStatus(), getAcceptedStatus(),
                getUnfinishedStatus(), getArrivedStatus(), getPassengerCancelledStatus()};
        String[] ids = {requestedId, finishedId, driverCancelledId, acceptedId, unfinishedId, arrivedId, passengerCancelledId};
        for (int i = 0; i < 7; i++) assertEquals("StatusCorrida" + ids[i], p[i].getClassName() + p[i].getObjectId());
        // An unknown payment id formats as an empty string.
        assertEquals("Dinheiro Cartão ", PaymentFormat.format(PaymentFormat.cashId) + " " + PaymentFormat.format(PaymentFormat.cardId) + " " + PaymentFormat.format("x"));
    }
}
