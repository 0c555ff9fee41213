/*
 * Downloads an MP3 named by an intent into the public Downloads folder, then tags it and announces
 * it to the media scanner. onHandleIntent hands the request URL and DownloadItem to handleMedia.
 * handleMedia's background step signs the URL with the stored OAuth token, streams the response to
 * disk while updating a progress notification, and probes the cover image URL. Its completion step
 * calls setMp3Tag, passing a Glide-loaded bitmap when the probe succeeded, and setMp3Tag ends with
 * a media scan and the completion notification. The notification fields and imageIsValid are set
 * during the download and read afterwards, so the helpers that use them work only after a 200
 * response.
 */
package com.talsadex.mp3.freedown;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.talsadex.mp3.freedown.library.Dispatch;
import com.talsadex.mp3.freedown.library.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.datatype.Artwork;
import org.jaudiotagger.tag.id3.valuepair.ImageFormats;
import org.jaudiotagger.tag.reference.PictureTypes;

public class ServiceControl extends IntentService {

    /**
     * Set in handleMedia only once the server answers 200, together with notificationBuilder.
     * sendNotification and onDownloadComplete both use these two fields and assume that has
     * already happened.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Written by the background step after it probes the cover URL. The completion step reads it
     * to choose between loading artwork and tagging without it.
     */
    private boolean imageIsValid = false;

    public ServiceControl() {
        super("ServiceControl");
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The separator is appended to the base so that a sibling folder sharing the prefix does not
     * pass. With base /sdcard/Download, /sdcard/Download2/a.mp3 fails, and ../a.mp3 resolves to
     * /sdcard/a.mp3 and fails too. The base itself also fails. getCanonicalPath may throw
     * IOException, which propagates to the caller.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Setting max 0 removes the progress bar. Reusing the same notification id replaces the
     * progress notification instead of adding a second one.
     */
    private void onDownloadComplete() {
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentText(getString(R.string.file_download_complete));
        notificationManager.notify(Constants.NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * The bar is a percentage out of 100. The text shows the whole-megabyte sizes that the
     * download loop last stored on downloadItem.
     */
    private void sendNotification(String filename, DownloadItem downloadItem, int progress) {
        notificationBuilder.setProgress(100, progress, false);
        notificationBuilder.setContentText(filename + " " + getString(R.string.file_downloading) + " " +
                downloadItem.getCurrentFileSize() + "/" + downloadItem.getTotalFileSize() + "MB");
        notificationManager.notify(Constants.NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Reads the saved file back as MP3, replaces any artwork with the given bitmap, and writes
     * artist, album, genre, track and year, using "none" for empty text. Each listed exception,
     * OutOfMemoryError included, is only printed, so the media scan and the completion
     * notification still run when tagging fails.
     */
    private void setMp3Tag(final DownloadItem downloadItem, final String outputFilePath, final Bitmap downloadIcon) {
        try {
            TagOptionSingleton.getInstance()
                    .setAndroid(true);
            File f = new File(outputFilePath);
            if (!f.canWrite()) {
                f.setWritable(true);
            }

            // AudioFileIO picks its reader from the file's extension, which handleMedia has made
            // .mp3.
            final MP3File mp3 = (MP3File) AudioFileIO.read(f);
            Tag tag = mp3.getTagOrCreateDefault();
            // a file without tags gets the new one, which getTagOrCreateDefault leaves unset
            mp3.setTag(tag);
            Artwork artwork;
            if (downloadIcon != null) {
                byte[] bytes = Util.bitmapToByteArray(downloadIcon);
                // Existing artwork is removed first, so the file ends up with a single picture,
                // the downloaded one.
                tag.deleteArtworkField();
                L.i("downloaditem image : " + bytes.length);
                artwork = new Artwork();
                artwork.setBinaryData(bytes);
                // The MIME type comes from the image bytes' signature, not from the image URL.
                artwork.setMimeType(ImageFormats.getMimeTypeForBinarySignature(bytes));
                artwork.setPictureType(PictureTypes.DEFAULT_ID);
                tag.setField(artwork);
            }

            // Empty strings become "none" so that each field is written with a value.
            String artist = (downloadItem.getArtist().length() != 0) ?
                    downloadItem.getArtist() : "none";

            String album = (downloadItem.getAlbum().length() != 0) ?
                    downloadItem.getAlbum() : "none";

            String genre = (downloadItem.getGenre().length() != 0) ?
                    downloadItem.getGenre() : "none";

            L.i("artist : " + artist + ", album : " + album + ", genre : " + genre);

            // String.valueOf turns the stored value into text before it gets the same empty check
            // as the text fields.
            String track = String.valueOf(downloadItem.getTrack());
            track = (track.length() > 0) ? track : "none";
            L.i("track : " + track);

            String year = String.valueOf(downloadItem.getYear());
            year = (year.length() > 0) ? year : "none";
            L.i("year : " + year);
            tag.setField(FieldKey.ARTIST, artist);
            tag.setField(FieldKey.ALBUM, album);
            tag.setField(FieldKey.GENRE, genre);
            tag.setField(FieldKey.TRACK, track);
            tag.setField(FieldKey.YEAR, year);

            // Nothing reaches the file until this write, so an exception in any earlier step
            // leaves the file untagged.
            AudioFileIO.write(mp3);
        } catch (TagException te) {
            te.printStackTrace();
        } catch (ReadOnlyFileException rofe) {
            rofe.printStackTrace();
        } catch (CannotReadException cre) {
            cre.printStackTrace();
        } catch (InvalidAudioFrameException iafe) {
            iafe.printStackTrace();
        } catch (CannotWriteException cwe) {
            cwe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (OutOfMemoryError ome) {
            ome.printStackTrace();
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException aiae) {
            aiae.printStackTrace();
        }

        // Runs after the try whatever happened inside it, so the file appears in media apps even
        // when it is untagged.
        Util.startFileMediaScan(getApplicationContext(),
                outputFilePath);

        onDownloadComplete();
    }

    /**
     * Runs in two Dispatch stages. As used here, onWork does the network and disk work and yields
     * the saved file's absolute path. It yields null on a non-200 reply, a rejected name, a
     * timeout or an OAuth error. onComplete tags the file only for a non-null path. IOException
     * and IllegalArgumentException escaping block() are printed and not rethrown.
     */
    public void handleMedia(final String request, final DownloadItem downloadItem)
            throws IOException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
        OutputStreamWriter outputStream = new OutputStreamWriter(System.out);
        try {
            new Dispatch<String>() {

                @Override
                public String onWork() throws IOException {
                    try {
                        // The consumer carries the user's stored access token. A user who never
                        // completed the login flow therefore signs with empty token values.
                        final String authorizedRequest = SignOAuth.getConsumer(getApplicationContext())
                                .sign(request);
                        HttpURLConnection conn = (HttpURLConnection) new URL(authorizedRequest)
                                .openConnection();
                        conn.setRequestMethod("GET");
                        conn.setRequestProperty("Authorization", "OAuth");
                        conn.setRequestProperty("oauth_version", "1.0");
                        conn.setRequestProperty("Content-Type", "audio/mpeg");
                        conn.setRequestProperty("Accept-Ranges", "bytes");
                        conn.setRequestProperty("Content-Range", "bytes 100-64656926/64656927");
                        conn.setRequestProperty("mime-type", "audio/mpeg");
                        // The 10-second limit covers connecting. Exceeding it raises
                        // SocketTimeoutException, which is handled below.
                        conn.setConnectTimeout(10000);

                        final int responseCode = conn.getResponseCode();
                        // Any other status, 206 included, writes nothing, and onWork returns null.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            String outputFile = downloadItem.getFilename();
                            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            if (!root.exists()) {
                                root.mkdirs();
                            }

                            final String mp3Format = ".mp3";
                            // A name containing ".mp3" anywhere is kept as it is. For example,
                            // "song" becomes "song.mp3", while "a.mp3.part" stays unchanged.
                            final String fileName = outputFile.contains(mp3Format) ? outputFile : outputFile + mp3Format;
                            final File outputFilePath = new File(root, fileName);
                            // The file name comes from the item, so it must resolve inside
                            // Downloads before any file is created. A name such as ../x is refused
                            // and the connection is closed.
                            if (!isInsideDirectory(root, outputFilePath)) {
                                L.i("Invalid file name : " + fileName);
                                conn.disconnect();
                                return null;
                            }
                            // An existing file with the same name is truncated and overwritten.
                            FileOutputStream fileOutput = new FileOutputStream(outputFilePath);
                            InputStream inputStream = conn.getInputStream();

                            int BUFFER_SIZE = 4096;
                            byte[] buffer = new byte[BUFFER_SIZE];

                            int bufferLength;
                            long total = 0;
                            double totalProgress;
                            long startTime = System.currentTimeMillis();
                            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            // counts the seconds elapsed, so the notification is refreshed about once a second
                            int seconds = 1;
                            notificationBuilder = new NotificationCompat.Builder(getBaseContext())
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle(outputFile)
                                    .setContentIntent(PendingIntent.getActivity(getBaseContext(), 0,
                                            new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
                            notificationManager.notify(Constants.NOTIFICATION_ID, notificationBuilder.build());
                            long endTime;
                            int mbFileSize;
                            long length = conn.getContentLength();
                            try {
                                while ((bufferLength = inputStream.read(buffer)) > 0) {
                                    total += bufferLength;
                                    // For a 5,242,880-byte body after 2,621,440 bytes: mbFileSize
                                    // is 5, totalProgress is round(2.5) = 3, and progress is
                                    // 2,621,440*100/5,242,880 = 50. Sizes are whole megabytes, so
                                    // a file under half a megabyte shows 0.
                                    mbFileSize = ((int) (length / Math.pow(1024, 2)));
                                    totalProgress = Math.round(total / Math.pow(1024, 2));
                                    int progress = (int) ((total * 100) / length);
                                    endTime = System.currentTimeMillis() - startTime;
                                    downloadItem.setTotalFileSize(mbFileSize);
                                    // Fires when the elapsed time passes the next whole second,
                                    // then raises the threshold by one second. After a read that
                                    // stalls for several seconds, the following reads each fire
                                    // until the threshold catches up.
                                    if (endTime > 1000 * seconds) {
                                        downloadItem.setCurrentFileSize((int) totalProgress);
                                        sendNotification(outputFile, downloadItem, progress);
                                        seconds++;
                                    }
                                    fileOutput.write(buffer, 0, bufferLength);
                                }
                                fileOutput.flush();
                            } finally {
                                fileOutput.close();
                                inputStream.close();
                                conn.disconnect();
                            }
                            L.i("File Download");

                            L.i("download image url : " + downloadItem.getImageUrl());
                            // A separate request is made only to set imageIsValid; any 2xx reply
                            // counts as valid.
                            try {
                                HttpURLConnection conn2 = (HttpURLConnection) new URL(downloadItem.getImageUrl())
                                        .openConnection();
                                L.i("img Response : " + conn2.getResponseCode());
                                imageIsValid = conn2.getResponseCode() >= 200 && conn2.getResponseCode() < 300;
                                conn2.disconnect();
                            } catch (IOException ioe) {
                                // the song is saved: it gets its tags without artwork
                                imageIsValid = false;
                                ioe.printStackTrace();
                            }
                            // This absolute path is what the completion step tags.
                            return outputFilePath.getAbsolutePath();
                        } else L.i("No Such File ResponseCode : " + responseCode);
                    } catch (SocketTimeoutException ste) {
                        ste.printStackTrace();
                        // Timeouts are reported to receivers of the query_result action with the
                        // extra value time_out, and onWork then falls through to return null.
                        Intent intent = new Intent();
                        intent.setAction("query_result");
                        intent.putExtra("query_result", "time_out");
                        sendBroadcast(intent);
                    } catch (OAuthMessageSignerException oame) {
                        oame.printStackTrace();
                    } catch (OAuthExpectationFailedException oafe) {
                        oafe.printStackTrace();
                    } catch (OAuthCommunicationException oce) {
                        oce.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onComplete(final String result) throws IOException {
                    // A null result means nothing was saved, so neither tagging nor the completion
                    // notification happens.
                    if (result != null) {
                        if (imageIsValid) {
                            try {
                                // The bitmap arrives in Glide's callback, so tagging happens
                                // there. Only an exception thrown while starting the load falls
                                // back to tagging without artwork.
                                Glide.with(getBaseContext())
                                        .asBitmap()
                                        .load(downloadItem.getImageUrl())
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                setMp3Tag(downloadItem, result, resource);
                                            }

                                        });

                            } catch (Exception e) {
                                setMp3Tag(downloadItem, result, null);
                                e.printStackTrace();
                            }
                        } else setMp3Tag(downloadItem, result, null);
                    }
                }
            }.block();

            outputStream.close();
        } catch (IOException fnf) {
            fnf.printStackTrace();

        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    /**
     * Takes the URL from the REQUEST_URL extra and the item from the downloadItem extra.
     * handleMedia starts only for a non-empty URL. Each caught exception ends this request without
     * a retry, and IntentService then moves on to the next queued intent on its worker thread.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        String request = null;
        DownloadItem downloadItem = null;
        if (intent != null)
            request = intent.getStringExtra("REQUEST_URL");
        if (intent != null)
            downloadItem = intent.getParcelableExtra("downloadItem");
        if ((request != null) && (!request.isEmpty()) && (intent != null)) {
            try {
                handleMedia(request,
                        downloadItem);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OAuthCommunicationException e) {
                e.printStackTrace();

            } catch (OAuthExpectationFailedException e) {
                e.printStackTrace();

            } catch (OAuthMessageSignerException e) {
                e.printStackTrace();

            } catch (SecurityException se) {
                L.i("security exception : " + se.toString());

            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        } else L.e("Request cannot be empty");
    }

}
