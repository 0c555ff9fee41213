/*
 * End-to-end download checks. Each test signs in through AppHost, searches for "rain" against the
 * local test server and taps row 2's download button. The helpers chain: download grants storage,
 * fills the dialog's name and returns the started-service intent found by sentDownload; saved then
 * runs ServiceControl with that intent and waits for the completion notification before building
 * the expected file path. Outcomes are read through Robolectric shadows of the activity,
 * notification manager, toasts and dialogs, and jaudiotagger reads back the written tags.
 * AppHost.server() points the proxy back at the test server on every startSignedIn, which undoes
 * the time-out test's proxy change.
 */
package com.talsadex.mp3.freedown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * AppHost.search waits only for a row count; this also waits until at least three rows are
     * laid out, so getChildAt(2) exists.
     */
    private static ListView searchRain(MainActivity activity) throws Exception {
        ListView list = AppHost.search(activity, "rain");
        AppHost.idleUntil("rows on screen", () -> list.getChildCount() > 2);
        return list;
    }

    /** Taps row 2's download button ("Rain Dance: Club/Mix.mp3") and returns the dialog. */
    private static AlertDialog openDialog(ListView list) {
        list.getChildAt(2).findViewById(R.id.download).performClick();
        // The most recently shown dialog is returned, so the caller gets the one this tap opened,
        // not an earlier one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog's Download with the given name; returns the intent the app sent. */
    private static Intent download(MainActivity activity, String name) throws Exception {
        // Granting first lets the tap open the name dialog at once instead of requesting the
        // permission.
        shadowOf(activity).grantPermissions(STORAGE);
        AlertDialog dialog = openDialog(searchRain(activity));
        ((EditText) dialog.findViewById(R.id.file_name)).setText(name);
        dialog.findViewById(R.id.download).performClick();
        return sentDownload(activity);
    }

    /** The download request the app sent, passing over the ad SDK's bind to Play services. */
    private static Intent sentDownload(MainActivity activity) {
        Intent intent;
        do {
            // getNextStartedService hands out started intents in order. Intents without a
            // component, such as the ad-id bind, are passed over, leaving the app's explicit
            // start. Null means nothing more was started.
            intent = shadowOf(activity).getNextStartedService();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    private static ServiceController<ServiceControl> startService(Intent intent) {
        // create() and then startCommand with flags 0 and startId 1 run onCreate and
        // onStartCommand as for a first start.
        return Robolectric.buildService(ServiceControl.class, intent).create().startCommand(0, 1);
    }

    /** Runs the service for the request; returns the file once the notification says complete. */
    private static File saved(MainActivity activity, Intent intent, String name) throws Exception {
        startService(intent);
        String complete = activity.getString(R.string.file_download_complete);
        // String.valueOf turns a missing notification into the text "null", which avoids calling
        // contentEquals with null and simply keeps the wait going.
        AppHost.idleUntil("the finished download", () -> complete.contentEquals(String.valueOf(notificationText(activity))));
        // The path is built here as the given name plus .mp3 in the public Downloads directory,
        // not read from the service, so a file saved elsewhere fails the later reads.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name + ".mp3");
    }

    private static CharSequence notificationText(Context context) {
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Constants.NOTIFICATION_ID);
        // Null when nothing has been posted under NOTIFICATION_ID.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void downloadAsksPermissionThenConfirmsTheNameAndStartsTheService() throws Exception {
        MainActivity activity = AppHost.startSignedIn();
        ListView list = searchRain(activity);
        // Without the storage permission the tap shows a toast and requests WRITE_EXTERNAL_STORAGE
        // instead of opening the dialog.
        list.getChildAt(2).findViewById(R.id.download).performClick();
        assertEquals("권한을 허용해야 사용가능합니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(STORAGE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The test delivers the result callback itself with request code 1, first denied and then
        // granted after grantPermissions, and checks the toast each answer gives.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.alert_permission_denied), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.alert_permission_granted), ShadowToast.getTextOfLatestToast());

        AlertDialog dialog = openDialog(list);
        // The suggested name is the item name run through the sanitizer: ':' and '/' become '_'
        // and .mp3 is dropped, so "Rain Dance: Club/Mix.mp3" gives "Rain Dance_ Club_Mix".
        assertEquals("Rain Dance_ Club_Mix", ((EditText) dialog.findViewById(R.id.file_name)).getText().toString());
        String folder = Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DOWNLOADS;
        // The description must name the external Downloads folder where the file will go.
        assertTrue(((TextView) dialog.findViewById(R.id.tvDesc)).getText().toString().contains(folder));
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel closes the dialog and starts no service.
        assertNull(sentDownload(activity));

        dialog = openDialog(list);
        ((EditText) dialog.findViewById(R.id.file_name)).setText("Rain Dance");
        dialog.findViewById(R.id.download).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.download_add_msg), ShadowToast.getTextOfLatestToast());
        Intent intent = sentDownload(activity);
        assertEquals(ServiceControl.class.getName(), intent.getComponent().getClassName());
        // The intent carries the download URL built from the item id, and a DownloadItem whose id3
        // fields were copied from the search answer.
        assertEquals(Util.generate4sharedDlUrl(activity, "c1d2e3"), intent.getStringExtra(Constants.REQUEST_URL_ALIAS));
        DownloadItem item = intent.getParcelableExtra(Constants.DOWNLOAD_ITEM);
        assertEquals("Rain Dance", item.getFilename());
        assertEquals("c1d2e3", item.getId());
        assertEquals(List.of("DJ Sora", "Club Hits", "Dance", 3, 2020),
                List.of(item.getArtist(), item.getAlbum(), item.getGenre(), item.getTrack(), item.getYear()));
        // The image URL is the img_url base, then the id, then a query string.
        assertTrue(item.getImageUrl().startsWith(activity.getString(R.string.img_url) + "c1d2e3?"));
    }

    @Test
    public void serviceSavesTheFileWithItsTagsAndArtwork() throws Exception {
        MainActivity activity = AppHost.startSignedIn();
        File file = saved(activity, download(activity, "Rain Dance"), "Rain Dance");
        // jaudiotagger reads back what the service wrote; track and year come back as text.
        Tag tag = AudioFileIO.read(file).getTag();
        assertEquals(List.of("DJ Sora", "Club Hits", "Dance", "3", "2020"), List.of(tag.getFirst(FieldKey.ARTIST),
                tag.getFirst(FieldKey.ALBUM), tag.getFirst(FieldKey.GENRE), tag.getFirst(FieldKey.TRACK), tag.getFirst(FieldKey.YEAR)));
        // The artwork must be present as non-empty JPEG data.
        assertTrue(tag.getFirstArtwork().getBinaryData().length > 0);
        assertEquals("image/jpeg", tag.getFirstArtwork().getMimeType());

        // Only media-scan broadcasts are kept; the first must name the saved file.
        List<Intent> scans = new ArrayList<>();
        for (Intent broadcast : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction())) {
                scans.add(broadcast);
            }
        }
        assertEquals(Uri.fromFile(file), scans.get(0).getData());
    }

    @Test
    public void itemWithoutImageAddressIsSavedWithItsTags() throws Exception {
        MainActivity activity = AppHost.startSignedIn();
        Intent intent = download(activity, "No Cover");
        DownloadItem item = intent.getParcelableExtra(Constants.DOWNLOAD_ITEM);
        // The empty image URL goes into the parcelled item, which is put back in the intent before
        // the service starts, so only the artwork step sees a difference.
        item.setImageUrl("");
        Tag tag = AudioFileIO.read(saved(activity, intent.putExtra(Constants.DOWNLOAD_ITEM, item), "No Cover")).getTag();
        assertEquals("DJ Sora", tag.getFirst(FieldKey.ARTIST));
        // Without an image address the tags are still written, and no artwork is attached.
        assertNull(tag.getFirstArtwork());
    }

    @Test
    public void nameLeavingTheFolderIsRefused() throws Exception {
        MainActivity activity = AppHost.startSignedIn();
        // '../escape' would resolve to the parent of Downloads; the service must stop itself
        // without writing there.
        ServiceController<ServiceControl> service = startService(download(activity, "../escape"));
        AppHost.idleUntil("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertFalse(new File(downloads.getParentFile(), "escape.mp3").exists());
        // A null text shows that no notification was posted for this request.
        assertNull(notificationText(activity));
    }

    @Test
    public void connectTimeOutBroadcastsTimeOut() throws Exception {
        MainActivity activity = AppHost.startSignedIn();
        // The intent is captured while the proxy still points at the test server, since download()
        // needs a working search.
        Intent intent = download(activity, "Rain Dance");
        // a proxy whose accept queue is full: connections to it time out
        ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Backlog 1 and no accept() call: the loop opens sockets until one connect times out after
        // 500 ms, leaving the queue full. At most eight attempts are made; if none times out, the
        // loop just ends.
        List<Socket> waiting = new ArrayList<>();
        try {
            for (int i = 0; i < 8; i++) {
                Socket socket = new Socket();
                waiting.add(socket);
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), full.getLocalPort()), 500);
            }
        } catch (SocketTimeoutException queueFull) {
            // from here on every connection attempt waits
        }
        try {
            // With both proxy properties pointing at the full socket, the service's connection
            // attempt hangs until it gives up.
            AppHost.useProxy(full.getLocalPort());
            startService(intent);
            // The time-out is seen as the alert_time_out toast on the activity.
            AppHost.idleUntil("the time-out toast", () ->
                    activity.getString(R.string.alert_time_out).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Closing the sockets and the server frees the port; the next test's startSignedIn
            // sets the proxy back to the test server.
            for (Socket socket : waiting) {
                socket.close();
            }
            full.close();
        }
    }
}
