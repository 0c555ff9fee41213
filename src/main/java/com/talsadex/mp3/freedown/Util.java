/*
 * Static helpers that build query, download and thumbnail URLs from string resources, convert
 * bitmaps, form file paths and names, and ask the media scanner to index a file. updateCheck
 * fetches the store page on a background thread and pulls the published version out of its HTML.
 * Back on the main thread it compares that version with the installed versionName through
 * versionCompare and shows an update dialog only when the store version is greater.
 */
package com.talsadex.mp3.freedown;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.talsadex.mp3.freedown.library.L;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Util {
	public static String generate4sharedQueryUrl(Context context, String keyword, int pageNumber)
			throws UnsupportedEncodingException {
		L.i("offset : " + pageNumber);
		// Only the keyword is URL-encoded, as UTF-8; pageNumber is sent verbatim as offset. For
		// example, "a b" and 20 give query=a+b and offset=20.
		return context.getString(R.string.api_request_url) + "?query=" + URLEncoder.encode(keyword, "UTF-8")
				+ "&category=1&sort=downloads,desc&limit=10&offset=" + String.valueOf(pageNumber) + "&addFields=id3";
	}

	public static String generate4sharedDlUrl(Context context, String file_id) {
		// The resource is used as a format string whose placeholder receives the file id.
		return String.format(context.getString(R.string.api_download_url), file_id);
	}

	public static String generate4sharedThumbnails(Context context, String thumbnails) {
		return SignOAuth.getMediaPath(context.getString(R.string.img_url) + thumbnails, context);
	}

	public static byte[] bitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// JPEG at quality 100 keeps the most detail, but any alpha channel is dropped.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();

	}

	public static String ExternalFilePath(String path) {
		// The path is joined to the storage root after one slash, so a leading slash in it yields
		// a double slash.
		return Environment.getExternalStorageDirectory().getPath() + "/" + path;
	}

	public static String sanitizeFilename(String inputName) {
		// Replaces each of : \ / * ? | < > with an underscore, then removes every case-sensitive
		// ".mp3", so "a/b.mp3" becomes "a_b".
		return inputName.replaceAll("[:\\\\/*?|<>]", "_").replaceAll("\\.mp3", "");
	}

	public static void startFileMediaScan(Context context, String downloadPath) {
		Uri uri = Uri.fromFile(new File(downloadPath));
		// The scan-file broadcast asks the media scanner to index this one file.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
	}

	public static void updateCheck(final Activity activity) {
		ConnectivityManager connectivityManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network nothing is fetched and no dialog can appear.
		boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
		if (isConnected) {

			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... voids) {
					String newVersion = null;
					String url = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
					// the store page shows the published version right after this attribute
					String versionMarker = "itemprop=\"softwareVersion\"> ";
					HttpURLConnection connection = null;
					try {
						connection = (HttpURLConnection) new URL(url).openConnection();
						BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						String line;
						while ((line = reader.readLine()) != null) {
							if (line.contains(versionMarker)) {
								// Keeps the text after the last marker on the line, cut at the
								// closing div sequence; a later matching line overwrites an
								// earlier result.
								newVersion = line.substring(line.lastIndexOf(versionMarker) + versionMarker.length())
										.split("  </div> </div>")[0];
							}
						}
						reader.close();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (connection != null) {
							connection.disconnect();
						}
					}
					// Stays null when the request fails or no line holds the marker, which
					// suppresses the dialog.
					return newVersion;
				}

				@Override
				protected void onPostExecute(String newVersion) {
					String currentVersion;
					try {
						currentVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						currentVersion = null;
					}
					// Both versions must be known. For example, store "1.10" against installed
					// "1.9" gives 1 and shows the dialog, while equal versions give 0.
					if (newVersion != null && currentVersion != null && versionCompare(newVersion, currentVersion) > 0) {
						final AlertDialog updateDialog = new AlertDialog.Builder(activity)
								.setCancelable(true)
								.setMessage("새로운 업데이트가 있습니다.\n" +
										" 업데이트 하시겠습니까?")
								.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Declining the update closes the calling activity.
										activity.finish();
									}
								})
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
									}
								}).create();
						updateDialog.show();
					}
				}
			}.execute();
		}
	}

	/**
	 * Returns -1, 0 or 1. Equal leading parts are skipped and the first differing part is compared
	 * as an integer, so "1.10" > "1.9". When one version is a prefix of the other, the longer
	 * wins: "1.2.1" > "1.2" and "1.0" > "1". A non-numeric differing part can't be compared and
	 * gives 0, so no update is offered for it.
	 */
	public static int versionCompare(String str1, String str2) {
		String[] vals1 = str1.split("\\.");
		String[] vals2 = str2.split("\\.");
		int i = 0;
		// Parts are matched as strings, so "01" and "1" stop the loop; the integer comparison then
		// rates them equal and returns 0.
		while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
			i++;
		}
		if (i < vals1.length && i < vals2.length) {
			try {
				int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
				return Integer.signum(diff);
			} catch (NumberFormatException e) {
				return 0;
			}
		} else {
			// Identical versions also end here, with equal lengths giving 0.
			return Integer.signum(vals1.length - vals2.length);
		}
	}
}
