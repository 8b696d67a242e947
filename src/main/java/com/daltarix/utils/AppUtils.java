/*
 * Static helpers shared across the app: they read text out of chat messages, show dialogs, switch
 * screens, build and download map direction requests, and turn prices, flags and ride status ids
 * into strings. They also shrink and rotate photos and format or parse timestamps. SessionManager
 * stores its booleans through booleanToFlag and flagToBoolean, and getStatusMessage compares
 * against the RideStatus ids.
 */
package com.daltarix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.daltarix.R;
import com.daltarix.ui.LoginActivity;
import com.daltarix.ui.UpdateAppAcitvity;
import com.parse.LogOutCallback;
import com.parse.ParseUser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AppUtils {
	static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Joins each text/plain part, decoded as UTF-8 and followed by a newline, so parts "hi" and
	 * "ok" give "hi\nok\n". Other MIME types are skipped, and a message with no text part yields
	 * an empty string.
	 */
	public static String extractText(Message message) {
		String result = "";
		List<MessagePart> parts = message.getMessageParts();
		for (int i = 0; i < message.getMessageParts().size(); i ++) {
			MessagePart part = parts.get(i);
			// We only want to handle text/plain messages in this app.
			if (!part.getMimeType().equalsIgnoreCase("text/plain")) continue;
			try {
				result +=  new String(part.getData(), "UTF-8") + "\n";
			} catch (UnsupportedEncodingException e) {
			}
		}
		return result;
	}

	/**
	 * The request code is attached to the dialog so a result listener can tell which dialog
	 * answered. showAllowingStateLoss lets the dialog appear even after the activity has saved its
	 * state.
	 */
	public static void showAlertDialog (Context context, FragmentManager fragmentManager, String title, String message, int requestCode) {

		SimpleDialogFragment.createBuilder(context, fragmentManager)
				.useLightTheme()
				.setTitle(title)
				.setMessage(message)
				.setPositiveButtonText(R.string.bt_ok)
				.setRequestCode(requestCode)
				.showAllowingStateLoss();

	}

	/**
	 * Starts the update screen and finishes the calling activity, so the caller does not remain
	 * underneath it.
	 */
	public static void openUpdateScreen (Activity activity)
	{
		Intent intent = new Intent(activity,
				UpdateAppAcitvity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.getBaseContext().startActivity(intent);
		activity.finish();
	}


    /**
     * For origin (1.5, 2.5) and destination (3.0, 4.0), the query becomes
     * origin=1.5,2.5&destination=3.0,4.0&sensor=false, with JSON output.
     */
    public static String buildDirectionsUrl(LatLng origin, LatLng dest){

        // Origin of route
        String str_origin = "origin="+origin.getLatitude()+","+origin.getLongitude();

        // Destination of route
        String str_dest = "destination="+dest.getLatitude()+","+dest.getLongitude();

        // Sensor enabled
        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = str_origin+"&"+str_dest+"&"+sensor;

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/directions/"+output+"?"+parameters;

        return url;
    }


    /**
     * Performs a blocking GET, so it has to run off the main thread. Lines are concatenated
     * without their line breaks. A failure while connecting or reading is only logged, and the
     * method returns an empty string; an IOException can escape only from the close calls in
     * finally.
     */
    public static String fetchUrlContent(String strUrl) throws IOException {
    	    String data = "";
    	    InputStream iStream = null;
    	    HttpURLConnection urlConnection = null;
    	    try{
    	        URL url = new URL(strUrl);

    	        // Creating an http connection to communicate with url
    	        urlConnection = (HttpURLConnection) url.openConnection();

    	        // Connecting to url
    	        urlConnection.connect();

    	        // Reading data from url
    	        iStream = urlConnection.getInputStream();

    	        BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

    	        StringBuffer sb  = new StringBuffer();

    	        String line = "";
    	        while( ( line = br.readLine())  != null){
    	            sb.append(line);
    	        }

    	        data = sb.toString();

    	        br.close();

    	    }catch(Exception e){
    	        Log.d("Exception while downloading url", e.toString());
    	    }finally{
    	        if (iStream != null) {
    	            iStream.close();
    	        }
    	        if (urlConnection != null) {
    	            urlConnection.disconnect();
    	        }
    	    }
    	    return data;
    	}


	/**
	 * Uses the Brazilian Portuguese currency instance, which gives the real symbol, dot grouping
	 * and comma decimals.
	 */
	public static String formatCurrency (float value)
	{
		java.text.NumberFormat format = java.text.NumberFormat.getCurrencyInstance(new java.util.Locale("pt","BR"));
		String output = format.format(value);
		return output;
	}

	public static String booleanToFlag(boolean value)
	{
		return value ? "1" : "0";

	}

	/**
	 * Only the exact string "1" reads as true; "0", "true" and "" read as false.
	 */
	public static boolean flagToBoolean (String value)
	{
		return value.equals("1") ? true : false;
	}


	/**
	 * Only the two cancelled states, finished and unfinished have labels; any other id, such as
	 * requested or accepted, gives an empty string.
	 */
	public static String getStatusMessage (String statusId)
	{
		String result = "";

		if (statusId.equals(RideStatus.driverCancelledId))
			result = "Mototaxista Cancelou";
		else if (statusId.equals(RideStatus.finishedId))
			result = "Corrida Finalizada";
		else if (statusId.equals(RideStatus.unfinishedId))
			result = "Não finalizada";
		else if (statusId.equals(RideStatus.passengerCancelledId))
			result = "Cancelada";

		return result;

	}


	/**
	 * The login screen opens only after the callback reports success; if logout fails, the current
	 * screen stays. NEW_TASK lets a non-activity context start it.
	 */
	public static void logout (final Context context) {
		ParseUser.logOutInBackground(new LogOutCallback() {
			public void done(com.parse.ParseException e) {
				if(e == null){

					Intent intent = new Intent(context, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);

				}
			}
		});
	}


	// Scales the image file so its longer side is 400px, keeping the aspect ratio
	public static Bitmap scaleImageFile(String photoPath, int height,int width) {
		Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
		int initW = bitmap.getWidth();
		int initH = bitmap.getHeight();

		int newWidth = 400;
		int newHeight = 400;

		// Landscape images fix the width, while square and portrait ones fix the height. For
		// example, 1200x800 becomes 400x266, because 800*400/1200 truncates. Smaller images are
		// enlarged too: 200x100 becomes 400x200.
		if (initW > initH) {
			newWidth = 400;
			newHeight = (initH * 400) / initW;
		} else  {
			newHeight = 400;
			newWidth = (initW * 400) / initH;
		}
		Bitmap qualityBitmap = Bitmap.createScaledBitmap(bitmap, newWidth,
				newHeight, false);

		return qualityBitmap;
	}

	/**
	 * Reads the image twice from fresh streams: first only its bounds, then its pixels with a
	 * sample size based on those bounds. It then rotates the result and round-trips it through PNG
	 * or JPEG bytes, chosen by the content type.
	 */
	public static Bitmap loadRotatedBitmap(final Context context, final Uri photoUri) throws IOException {
		InputStream input = context.getContentResolver().openInputStream(photoUri);
		int h,w;

		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		onlyBoundsOptions.inJustDecodeBounds = true;
		// Only outWidth and outHeight are filled here, and the stream is used up, which is why a
		// second one is opened below.
		BitmapFactory.decodeStream(input, null, onlyBoundsOptions);

		input.close();

		int orientation = getExifOrientation(context, photoUri);
		// At 90 or 270 degrees the stored image lies sideways, so width and height are swapped to
		// describe the upright picture.
		if(orientation == 90 || orientation == 270) {
			h = onlyBoundsOptions.outWidth;
			w = onlyBoundsOptions.outHeight;
		} else {
			w = onlyBoundsOptions.outWidth;
			h = onlyBoundsOptions.outHeight;
		}

		// Image larger than 400px on either side: downsample while decoding
		input = context.getContentResolver().openInputStream(photoUri);
		Bitmap bitmap;
		if (w > 400 || h > 400) {
			// The larger side ratio is truncated. A 1200x900 image gives max(3.0, 2.25) = 3. A
			// 700x500 image gives 1.75, which truncates to 1, so no reduction happens.
			float scale = Math.max(w/400.0f, h/400.0f);
			BitmapFactory.Options resizeOptions = new BitmapFactory.Options();
			resizeOptions.inSampleSize = (int)scale;
			bitmap = BitmapFactory.decodeStream(input, null, resizeOptions);
		} else {
			bitmap = BitmapFactory.decodeStream(input);
		}
		input.close();

		// Rotate if needed
		if(orientation > 0) {
			// Reached only for positive angles; -1 from getExifOrientation and 0 both keep the
			// decoded bitmap as it is.
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);

			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}

		// Re-encode the bitmap and decode it again from the byte array
		String mime = context.getContentResolver().getType(photoUri);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Only PNG and JPEG content types are written; for any other type nothing goes into the
		// buffer.
		if(mime.equals("image/png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		} else if(mime.equals("image/jpg") || mime.equals("image/jpeg")) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		}

		byte[] bitmapdata = baos.toByteArray();
		baos.close();
		bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);

		return bitmap;
	}

	/**
	 * Reads the media provider's ORIENTATION column in degrees; if the query returns anything
	 * other than exactly one row, the result is -1.
	 */
	public static int getExifOrientation(Context context, final Uri photoUri) {
		String orientation_column[] = {MediaStore.Images.ImageColumns.ORIENTATION};
		Cursor cur = context.getContentResolver().query(photoUri, orientation_column, null, null, null);
		int orientation = -1;
		if (cur.getCount() != 1) {
			cur.close();
			return -1;
		}
		cur.moveToFirst();
		orientation = cur.getInt(0);
		cur.close();

		return orientation;
	}


	/**
	 * The GMT wall-clock text is parsed back in the device's zone, and milliseconds are dropped.
	 * At UTC-3, for example, 15:00:00 GMT comes back as 15:00:00 local time.
	 */
	public static Date getCurrentDate () {

		return parseDate (formatNow());

	}


	public static String formatNow () {
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		String utc = formatter.format(new Date());
		return utc;
	}

	/**
	 * Parses in the default time zone; an unparseable string yields null.
	 */
	public static Date parseDate(String dateString) {
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN);
		Date date = null;
		try {
			date = formatter.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}

}
