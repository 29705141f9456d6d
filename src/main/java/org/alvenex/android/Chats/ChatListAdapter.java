/*
 * Backs the chat screen's message list, binding each ChatMessage into a recycled row and starting
 * the image and audio transfers that rows trigger. getView builds or reuses a ViewHolder, then
 * hands it to bindMessage for one-to-one messages or bindRoomMessage for room messages; those
 * methods set every view's visibility, text and spans from the message's type, ownership, progress
 * and nick. A tap on a transfer or play button starts one of four AsyncTask subclasses, which
 * download into local storage or upload as a multipart POST, publish percentages and finally write
 * progress back to the message and MessageStore before calling notifyDataSetChanged so the rows
 * rebind. The static progressByMessage table, keyed by message id, is shared by all of them: a
 * present key means a transfer is running, blocks a second start, and supplies the live percentage
 * when a recycled row is bound again.
 */
package org.alvenex.android.Chats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.squareup.picasso.Picasso;
import com.hanks.htextview.rainbow.RainbowTextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mbanje.kurt.fabbutton.FabButton;

import org.alvenex.R;
import org.alvenex.android.MemberAdapter.profail.PageProfailShow;
import org.alvenex.android.MessageStore;
import org.alvenex.android.StoragePaths;
import org.alvenex.android.dbsqlitfor.MelodyProvider;
import org.alvenex.android.emoji.EmojiTextViewz;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.talk.MeloDyTalkApp;
import org.alvenex.imageslider.FullScreenViewActivity;

import other.melody.ejabberd.packet.Presence;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.MUCUser;

/**
 * Most state here is static, so creating a second adapter replaces activity, melodyService and
 * messages for every instance and for the inner tasks that read them. Rows are rebuilt from each
 * ChatMessage on every bind, so transfer and selection state must live on the message or in the
 * static tables, not in the views.
 */
public class ChatListAdapter extends ArrayAdapter<ChatMessage> {

    /**
     * Shared player read by bindRoomMessage, which shows a pause icon on every room audio row
     * while it plays, and polled by MediaProgressRunnable for its position and duration; this
     * adapter does not assign it.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * Created when the class loads with the no-argument constructor, so it posts to the looper of
     * that thread; MediaProgressRunnable reposts itself here every 100 ms while audio plays.
     */
    static final Handler mainHandler = new Handler();
    /**
     * Last playback percentage (0 to 100) computed by MediaProgressRunnable, kept as a double but
     * written from integer division.
     */
    public static double playbackProgress;
    /**
     * Message list for the open conversation, set by the constructor and again by loadHistory from
     * the service's list for the current account and member.
     */
    public static List<ChatMessage> messages;
    /**
     * Message id to percentage string for transfers in flight. Each task's onPreExecute puts "1"
     * if the key is absent, progress callbacks overwrite it, and completion removes it; both click
     * handlers refuse to start a task while the key exists, which stops double taps from launching
     * duplicate transfers. Binders strip non-digits before parsing, so "45" and "45 %" both read
     * as 45.
     */
    public static Hashtable<String, String> progressByMessage = new Hashtable<String, String>();
    public int[] counters = new int[1];
    /**
     * Room object for the member's jid, looked up once in the constructor; bindRoomMessage reads
     * occupant presence from it inside a NullPointerException catch.
     */
    MultiUserChat roomChat;
    private static MelodyService melodyService;
    private static Activity activity;
    /**
     * Emoji formatter obtained from MelodyService in the constructor and applied as the last
     * formatting step in both bind methods.
     */
    private org.alvenex.android.emojis.EmojiFormatter emojiHelper;
    private SharedPreferences preferences;
    /**
     * Text size from the "FontSize" preference; getView applies it to the body and nick on each
     * bind, with the rainbow nick one larger and room status lines three smaller.
     */
    private int fontSize;
    /**
     * Message id to playback percentage written by MediaProgressRunnable; bindMessage restores a
     * pause icon and that progress for a finished audio message whose id is present, and the
     * runnable removes the id when playback reaches the end.
     */
    public static Hashtable<String, Integer> playbackPositions = new Hashtable<String, Integer>();

    @SuppressLint("ResourceType")
    public ChatListAdapter(Activity chatActivity, org.alvenex.android.MemberAdapter.Member member) {
        // The id given to the superclass is not used to build rows, because getView inflates
        // row_chat_details itself; the lint suppression above covers passing an id where a layout
        // resource is expected.
        super(chatActivity, R.id.chat1);
        emojiHelper = MelodyService.getEmojiFormatter(chatActivity);
        activity = chatActivity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            // The preference is stored as a string, so a value such as "large" fails parsing and
            // the catch falls back to the DefaultFontSize resource parsed the same way.
            fontSize = Integer.parseInt(preferences.getString("FontSize", activity.getResources().getString(R.string.DefaultFontSize)));
        } catch (NumberFormatException e) {
            fontSize = Integer.parseInt(activity.getResources().getString(R.string.DefaultFontSize));
        }
        melodyService = MelodyService.getInstance();
        // Replaces the static messages list for all adapter instances with the service's list for
        // this member under the current account.
        messages = melodyService.getMessages(MelodyService.currentAccount, member.jid);
        roomChat = melodyService.getRoomChats(MelodyService.currentAccount).get(member.jid);
    }

    /**
     * Caches the row's view lookups so recycled rows skip findViewById; getView fills every field
     * once when it inflates a row and stores the holder as the row's tag.
     */
    static class ViewHolder {

        EmojiTextViewz contentText;
        ImageView contentImage;
        ImageView contentImageId;
        CardView threadCard;
        ImageView statusIcon;
        LinearLayout parentLayout;
        ImageView avatar;
        ImageView avatarMe;
        RainbowTextView rainbowNickText;
        TextView nickText;
        View usernameDivider;
        View selectionMark;
        CircularProgressButton transferButton;
        FabButton playButton;
        /**
         * Read by bindRoomMessage as the play button progress to show while mediaPlayer is
         * playing.
         */
        double progressValue = 0;
        double maxValue = 0;

        private ViewHolder() {
        }
    }

    /**
     * Downloads the image of an incoming message into StoragePaths.imageDir, shows percentages on
     * the row's transfer button, and on success points the message's uri at the local file so
     * later binds load it from disk. Run with execute(new String[0]) from the transfer button
     * click in getView.
     */
    public class FileDownloadTask extends AsyncTask {

        private ViewHolder holder;
        private ChatMessage message;

        public FileDownloadTask(ViewHolder holder, ChatMessage message) {

            this.holder = holder;
            this.message = message;
        }

        /**
         * Runs on the background thread and returns the local path on success or when the file is
         * already there, or "error" when the path leaves the image directory or any step of the
         * transfer throws; the URL is the upload base plus the message's uri.
         */
        protected String downloadFile(String... params) {

            String urlString = "https://messenger.example/upload/upload/" + message.getUri();
            URL url;
            // Local name is "0" followed by the remote uri, for example "abc.jpg" becomes
            // "0abc.jpg"; the existence check below uses this name to skip files already fetched.
            String fileName = "0" + message.getUri();
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.reset();
                digest.update(urlString.getBytes(Charset.forName("UTF8")));
                digest.digest();
            } catch (NoSuchAlgorithmException e) {
            }
            File directory = new File(StoragePaths.imageDir);
            // Creates the directory tree so that FileOutputStream can create the target file
            // below.
            if (!directory.exists()) {
                directory.mkdirs();
            }
            String path = StoragePaths.imageDir + fileName;
            File file = new File(path);
            // The uri comes from the message, so a value such as "/../../x" would make the path
            // resolve above imageDir; isInsideDirectory compares canonical paths and the task
            // returns "error" instead of writing elsewhere.
            if (!isInsideDirectory(directory, file)) {
                return "error";
            }
            // A file already on disk counts as complete and its path is returned without touching
            // the network.
            if (!file.exists()) {
                BufferedInputStream input = null;
                FileOutputStream output = null;
                try {
                    url = new URL(urlString);

                    // this will be useful so that you can show a typical 0-100% progress bar
                    int fileLength = url.openConnection().getContentLength();

                    // download the file
                    input = new BufferedInputStream(url.openStream());
                    output = new FileOutputStream(path);

                    byte data[] = new byte[1024];
                    // Kept as a long so total * 100 does not overflow int on files over about 21
                    // MB before the division.
                    long total = 0;
                    int count;
                    // Reads up to 1024 bytes at a time until end of stream; each chunk's
                    // percentage is published before the chunk is written, for example 51200 of
                    // 204800 bytes gives 25.
                    while ((count = input.read(data, 0, 1024)) != -1) {
                        total += count;
                        // publishing the progress....
                        publishProgress(new Integer[]{(int) (total * 100 / fileLength)});
                        output.write(data, 0, count);
                    }
                    // Streams are closed here only on the success path; the catch below closes
                    // them when an exception interrupts the loop.
                    input.close();
                    output.close();
                } catch (Exception e) {
                    // a partial file would count as downloaded next time
                    try {
                        if (input != null) input.close();
                        if (output != null) output.close();
                    } catch (Exception ex) {
                    }
                    // Deleting the partial file is what lets a later tap retry, since the
                    // existence check above would otherwise return it as finished.
                    file.delete();
                    return "error";
                }

            } else {
                // The early return for an existing file and the return after a successful copy
                // give the same path, so the completion handler treats both alike.
                return path;

            }
            return path;

        }

        /**
         * Runs on the UI thread through onPostExecute. Removing the id from progressByMessage
         * first re-enables the transfer button; success sets progress to 100 and the uri to the
         * local path, which bindMessage reads to hide the button and load the file, while failure
         * sets -1 so the row shows the placeholder and Download again. notifyDataSetChanged makes
         * every visible row rebind from the updated message.
         */
        protected void onFileDownloadComplete(String result) {

            super.onPostExecute(result);
            progressByMessage.remove(message.getId());
            holder.transferButton.setTextColor(activity.getResources().getColor(R.color.white));
            // Success means a non-empty string without "error", which is what downloadFile returns
            // for a local path; its failure returns are all "error".
            if (result != null && !result.isEmpty() && !result.contains("error")) {
                // done
                holder.transferButton.setProgress(0);
                message.setProgress(100);
                message.setUri(result);
                MessageStore.updateProgress(message.getMember().jid, message.getId(), ChatMessage.DeliveryStatus.send, 100, result);
            } else {
                // error
                holder.transferButton.setProgress(0);
                message.setProgress(-1);
                MessageStore.updateProgress(message.getMember().jid, message.getId(), ChatMessage.DeliveryStatus.none, -1, null);
            }
            notifyDataSetChanged();
        }

        /**
         * Called on the UI thread for each published percentage; it also writes the value to the
         * message and to progressByMessage so a row recycled and bound mid-download shows the same
         * number.
         */
        protected void onFileProgress(Integer... p) {
            super.onProgressUpdate(p);

            holder.transferButton.setTextColor(activity.getResources().getColor(R.color.white));
            holder.transferButton.setText(p[0] + " %");
            message.setProgress(p[0]);
            holder.transferButton.setProgress(p[0]);
            progressByMessage.put(message.getId(), p[0] + "");

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Callers pass new String[0], so the parameter array really is a String[] and the cast
            // holds; downloadFile does not read its parameters.
            return downloadFile((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onFileDownloadComplete((String) o);
        }

        @Override
        protected void onPreExecute() {

            // Marks the transfer as running on the UI thread before the background work starts, so
            // a second tap arriving before the first progress update still finds the key and
            // starts nothing.
            if (!progressByMessage.containsKey(message.getId())) {
                progressByMessage.put(message.getId(), "1");
            }
            // Progress 2 is neither 0, -1 nor 100, so a rebind before the first update takes the
            // in-progress branch in the bind methods instead of showing the Download label.
            holder.transferButton.setProgress(2);
            message.setProgress(2);

            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // publishProgress is always called with an Integer[] in downloadFile, which makes this
            // cast hold.
            onFileProgress((Integer[]) values);
        }
    }

    /**
     * Audio counterpart of FileDownloadTask: fetches the clip of an incoming audio message into
     * com.AudioPaths.audioDir under a "0"-prefixed name and reports progress on the row's
     * FabButton instead of the transfer button.
     */
    public class AudioDownloadTask extends AsyncTask {

        private ViewHolder holder;
        private ChatMessage message;

        public AudioDownloadTask(ViewHolder holder, ChatMessage message) {

            this.holder = holder;
            this.message = message;
        }

        /**
         * Same flow as downloadFile with the audio upload base and directory: existing file
         * returns its path, a path outside the directory or any failure returns "error", and a
         * partial file is deleted.
         */
        protected String downloadAudio(String... params) {

            String urlString = "https://messenger.example/upload/uploadaudio/" + message.getUri();
            URL url;
            String fileName = "0" + message.getUri();
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.reset();
                digest.update(urlString.getBytes(Charset.forName("UTF8")));
                digest.digest();
            } catch (NoSuchAlgorithmException e) {
            }
            File directory = new File(com.AudioPaths.audioDir);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            String path = com.AudioPaths.audioDir + fileName;
            File file = new File(path);
            if (!isInsideDirectory(directory, file)) {
                return "error";
            }
            if (!file.exists()) {
                BufferedInputStream input = null;
                FileOutputStream output = null;
                try {
                    url = new URL(urlString);

                    // this will be useful so that you can show a typical 0-100% progress bar
                    int fileLength = url.openConnection().getContentLength();

                    // download the file
                    input = new BufferedInputStream(url.openStream());
                    output = new FileOutputStream(path);

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data, 0, 1024)) != -1) {
                        total += count;
                        // publishing the progress....
                        publishProgress(new Integer[]{(int) (total * 100 / fileLength)});
                        output.write(data, 0, count);
                    }
                    input.close();
                    output.close();
                } catch (Exception e) {
                    // a partial file would count as downloaded next time
                    try {
                        if (input != null) input.close();
                        if (output != null) output.close();
                    } catch (Exception ex) {
                    }
                    file.delete();
                    return "error";
                }

            } else {
                return path;

            }
            return path;

        }

        /**
         * On success the play button goes to 100, the uri becomes the local path and MessageStore
         * records send with 100; on failure the message drops to -1, which makes the bind methods
         * show the download icon again. The map key is removed first so the play button can start
         * a new transfer.
         */
        protected void onDownloadComplete(String result) {

            super.onPostExecute(result);
            progressByMessage.remove(message.getId());
            if (result != null && !result.isEmpty() && !result.contains("error")) {
                // done
                holder.playButton.setProgress(100);
                message.setUri(result);
                MessageStore.updateProgress(message.getMember().jid, message.getId(), ChatMessage.DeliveryStatus.send, 100, result);
            } else {
                // error
                holder.playButton.setProgress(0);
                message.setProgress(-1);
                MessageStore.updateProgress(message.getMember().jid, message.getId(), ChatMessage.DeliveryStatus.none, -1, null);
            }
            notifyDataSetChanged();
        }

        /**
         * Mirrors each percentage onto the play button, the message and progressByMessage so
         * rebinding mid-download keeps the ring position.
         */
        protected void onDownloadProgress(Integer... p) {
            super.onProgressUpdate(p);

            holder.playButton.setProgress(p[0]);
            message.setProgress(p[0]);
            progressByMessage.put(message.getId(), "" + p[0]);

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadAudio((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onDownloadComplete((String) o);


        }

        @Override
        protected void onPreExecute() {

            if (!progressByMessage.containsKey(message.getId())) {
                progressByMessage.put(message.getId(), "1");
            }
            // Clears the current icon and switches the FabButton into progress mode at 1 so the
            // ring is visible before the first chunk arrives.
            holder.playButton.resetIcon();
            holder.playButton.showProgress(true);
            holder.playButton.setProgress(1);

            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onDownloadProgress((Integer[]) values);
        }
    }

    /**
     * Uploads an outgoing image from the local path in the message's uri as a multipart POST, then
     * takes the server's response text as the file reference and sends it as an "img" message,
     * through the service for one-to-one chats or ActivityChatDetails for rooms. Run from the
     * transfer button when the message is the user's own.
     */
    private class ImageUploadTask extends AsyncTask {

        private ViewHolder holder;
        /**
         * File length read on the UI thread in onPreExecute and used as the denominator of the
         * upload percentage; it is truncated to int.
         */
        private int fileSize = 0;
        private File file;
        private ChatMessage message;

        public ImageUploadTask(ViewHolder holder, ChatMessage message) {

            this.holder = holder;
            this.message = message;
        }

        /**
         * result is the concatenated response body from uploadImage, or null when the request
         * threw. A success posts the send to the main looper, so it runs on a later turn after
         * this method has updated MessageStore and refreshed the list; failure sets progress -1,
         * which bindMessage shows as Resend.
         */
        protected void onImageUploadComplete(String result) {

            super.onPostExecute(result);
            progressByMessage.remove(message.getId());
            holder.transferButton.setTextColor(activity.getResources().getColor(R.color.white));
            if (result != null && !result.isEmpty() && !result.contains("error")) {
                // done
                holder.transferButton.setProgress(0);

                // A local handler bound explicitly to the main looper, independent of the static
                // mainHandler field it hides here.
                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable sendFileMessage = new Runnable() {
                    @Override
                    public void run() {

                        // The message's isMuc flag decides the route, so a room message goes
                        // through ActivityChatDetails with its id and a one-to-one message through
                        // the service with the message object.
                        if (!message.isMuc()) {
                            MelodyService.getInstance().sendFile(message, result + "", "img");
                        } else {
                            ActivityChatDetails.sendFile(result + "", "img", message.getId());
                        }
                    }
                };
                mainHandler.post(sendFileMessage);
                MessageStore.updateProgress(message.getMember().jid, message.getId(), ChatMessage.DeliveryStatus.send, 100, null);
            } else {
                // error
                holder.transferButton.setProgress(0);
                message.setProgress(-1);
                MessageStore.updateProgress(message.getMember().jid, message.getId(), ChatMessage.DeliveryStatus.none, -1, null);
            }
            notifyDataSetChanged();
        }

        /**
         * Receives the percentage as a string; parseInt turns it back into the int stored on the
         * message, while progressByMessage keeps the string form that the bind methods parse.
         */
        protected void onImageUploadProgress(String... p) {

            holder.transferButton.setTextColor(activity.getResources().getColor(R.color.white));
            holder.transferButton.setText(p[0] + "");
            message.setProgress(Integer.parseInt(p[0] + ""));
            progressByMessage.put(message.getId(), "" + p[0]);
        }

        /**
         * Builds a multipart/form-data body by hand and streams it with a fixed length, so the
         * declared length must equal the bytes written exactly. The body is an empty "metadata"
         * part, then a "fileToUpload" part whose headers, file bytes and closing boundary follow;
         * the response lines are returned joined, and any exception returns null.
         */
        protected String uploadImage(String... params) {
            // setFollowRedirects is a static setting of HttpURLConnection, so this turns off
            // automatic redirects for every connection in the process, not only this request.
            HttpURLConnection.setFollowRedirects(false);

            HttpURLConnection connection = null;
            BufferedInputStream inStream = null;

            String urlServer = "https://messenger.example/upload/uploadimage.php";

            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "---------------------------boundary";
            int bytesRead, bufferSize;
            byte[] buffer;
            String name = file.getName();

            MelodyService.currentAccount.split("\\@");

            // The current time in milliseconds is put in front of the file name in the part
            // header, so uploads of the same file at different times carry different names.
            String stamp = System.currentTimeMillis() + "";
            try {

                connection = (HttpURLConnection) new URL(urlServer).openConnection();
                connection.setRequestMethod("POST");

                // Closing delimiter is CRLF, "--", the boundary, "--", CRLF, that is the boundary
                // length plus eight characters; it is written last and is counted in partLength.
                String closeBoundary = (lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                connection.setDoOutput(true);

                // Each part starts with "--" and the boundary declared in the Content-Type header
                // above; the metadata part carries an empty value.
                String metadataPart = "--" + boundary + lineEnd
                        + "Content-Disposition: form-data; name=\"metadata\"" + lineEnd + lineEnd
                        + "" + lineEnd;

                String fileHeader1 = "--" + boundary + lineEnd
                        + "Content-Disposition: form-data; name=\"fileToUpload\"; filename=\""
                        + stamp + name + "\"" + lineEnd
                        + "Content-Type: application/octet-stream"
                        + lineEnd + "Content-Transfer-Encoding: binary" + lineEnd;

                // file content plus the closing boundary
                long partLength = file.length() + closeBoundary.length();
                // Length in this part header is the file size plus the closing boundary, and the
                // blank line added after it ends the part's headers.
                String fileHeader2 = "Content-length: " + partLength + lineEnd;
                String fileHeader = fileHeader1 + fileHeader2 + lineEnd;
                String stringData = metadataPart + fileHeader;
                // Total length is every header character plus partLength; for a 10000-byte file it
                // is stringData.length() + 10000 + boundary length + 8.
                long requestLength = stringData.length() + partLength;
                connection.setRequestProperty("Content-length", "" + requestLength);
                // Fixed-length streaming sends the body without buffering it in memory; the
                // connection throws if the bytes written differ from this count.
                connection.setFixedLengthStreamingMode((int) requestLength);
                connection.connect();

                DataOutputStream request = new DataOutputStream(connection.getOutputStream());
                // writeBytes sends one byte per char (the low eight bits), so stringData.length()
                // is exactly the number of header bytes sent, even for a non-ASCII file name.
                request.writeBytes(stringData);
                request.flush();
                bufferSize = 1024;
                buffer = new byte[bufferSize];
                inStream = new BufferedInputStream(new FileInputStream(file));

                // Running total of file bytes sent; each chunk publishes uploaded * 100 / fileSize
                // as a string, for example 3072 of 10240 bytes gives 30.
                int uploaded = 0;
                while ((bytesRead = inStream.read(buffer)) != -1) {
                    request.write(buffer, 0, bytesRead);
                    request.flush();
                    uploaded += bytesRead;
                    publishProgress(new String[]{(uploaded * 100 / fileSize) + ""});
                }
                // Closing boundary goes after the last file chunk; its length was already included
                // in partLength, which keeps the fixed-length count exact.
                request.writeBytes(closeBoundary);
                request.flush();
                request.close();

                // Lines are appended without separators, so a multi-line response arrives as one
                // string, which becomes the file reference sent in the chat message.
                BufferedReader reader = new BufferedReader(new
                        InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                return response + "";

            } catch (Exception e) {

                return null;
            } finally {
                // The finally block runs after both the return and the null return, disconnecting
                // and closing the file stream; errors while closing are ignored.
                try {
                    if (connection != null)
                        connection.disconnect();
                    if (inStream != null)
                        inStream.close();
                } catch (Exception ex) {
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return uploadImage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onImageUploadComplete((String) o);
        }

        @Override
        protected void onPreExecute() {

            // The upload source is the local path held in the message's uri; file and fileSize are
            // set here on the UI thread before uploadImage reads them on the background thread.
            String path = message.getUri();
            file = new File(path);
            fileSize = (int) file.length();

            // Progress 50 shows an in-progress state at once and, being neither 0, -1 nor 100,
            // keeps bindMessage in its progress branch while the key stays in progressByMessage.
            holder.transferButton.setProgress(50);
            message.setProgress(50);
            if (!progressByMessage.containsKey(message.getId())) {

                progressByMessage.put(message.getId(), "1");
            }
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onImageUploadProgress((String[]) values);
        }
    }

    /**
     * Audio counterpart of ImageUploadTask: posts the local clip in the message's uri to the audio
     * endpoint and sends the response text as an "audio" message, showing progress on the
     * FabButton. Started from the play button when the user's own audio has not reached 100.
     */
    private class AudioUploadTask extends AsyncTask {

        private ViewHolder holder;
        private int fileSize = 0;
        private File file;
        private ChatMessage message;

        public AudioUploadTask(ViewHolder holder, ChatMessage message) {

            this.holder = holder;
            this.message = message;
        }

        /**
         * Three outcomes: a response without "error" sends the message and records 100, a response
         * containing "error" records -1, and a null or empty response records -1 too. The first
         * two return early, so the notifyDataSetChanged at the end runs only for the null or empty
         * case.
         */
        protected void onUploadComplete(String result) {

            super.onPostExecute(result);
            progressByMessage.remove(message.getId());
            if (result != null && !result.isEmpty()) {
                if (!result.contains("error")) {
                    // done
                    holder.playButton.setProgress(100);

                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable sendFileMessage = new Runnable() {
                        @Override
                        public void run() {

                            if (!message.isMuc()) {
                                MelodyService.getInstance().sendFile(message, result + "", "audio");
                            } else {
                                ActivityChatDetails.sendFile(result + "", "audio", message.getId());
                            }
                        }
                    };
                    mainHandler.post(sendFileMessage);
                    MessageStore.updateProgress(message.getMember().jid, message.getId(), ChatMessage.DeliveryStatus.send, 100, null);
                    return;
                }
                // error
                holder.playButton.setProgress(0);
                message.setProgress(-1);
                MessageStore.updateProgress(message.getMember().jid, message.getId(), ChatMessage.DeliveryStatus.none, -1, null);
                return;
            }
            // no response
            holder.playButton.setProgress(0);
            message.setProgress(-1);
            MessageStore.updateProgress(message.getMember().jid, message.getId(), ChatMessage.DeliveryStatus.none, -1, null);
            notifyDataSetChanged();
        }

        /**
         * Parses the same percentage string twice, for the ring and for the message, and stores
         * the raw string in progressByMessage.
         */
        protected void onUploadProgress(String... p) {

            holder.playButton.setProgress(Integer.parseInt(p[0] + ""));
            message.setProgress(Integer.parseInt(p[0] + ""));
            progressByMessage.put(message.getId(), p[0]);
        }

        /**
         * Same hand-built multipart request as uploadImage with the audio endpoint; the byte count
         * rules there apply here unchanged.
         */
        protected String uploadAudio(String... params) {
            HttpURLConnection.setFollowRedirects(false);

            HttpURLConnection connection = null;
            BufferedInputStream inStream = null;

            String urlServer = "https://messenger.example/upload/uploadaudio.php";

            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "---------------------------boundary";
            int bytesRead, bufferSize;
            byte[] buffer;
            String name = file.getName();

            MelodyService.currentAccount.split("\\@");

            String stamp = System.currentTimeMillis() + "";
            try {

                connection = (HttpURLConnection) new URL(urlServer).openConnection();
                connection.setRequestMethod("POST");

                String closeBoundary = (lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                connection.setDoOutput(true);

                String metadataPart = "--" + boundary + lineEnd
                        + "Content-Disposition: form-data; name=\"metadata\"" + lineEnd + lineEnd
                        + "" + lineEnd;

                String fileHeader1 = "--" + boundary + lineEnd
                        + "Content-Disposition: form-data; name=\"fileToUpload\"; filename=\""
                        + stamp + name + "\"" + lineEnd
                        + "Content-Type: application/octet-stream"
                        + lineEnd + "Content-Transfer-Encoding: binary" + lineEnd;

                // file content plus the closing boundary
                long partLength = file.length() + closeBoundary.length();
                String fileHeader2 = "Content-length: " + partLength + lineEnd;
                String fileHeader = fileHeader1 + fileHeader2 + lineEnd;
                String stringData = metadataPart + fileHeader;
                long requestLength = stringData.length() + partLength;
                connection.setRequestProperty("Content-length", "" + requestLength);
                connection.setFixedLengthStreamingMode((int) requestLength);
                connection.connect();

                DataOutputStream request = new DataOutputStream(connection.getOutputStream());
                request.writeBytes(stringData);
                request.flush();


                bufferSize = 1024;
                buffer = new byte[bufferSize];
                inStream = new BufferedInputStream(new FileInputStream(file));

                int uploaded = 0;
                while ((bytesRead = inStream.read(buffer)) != -1) {
                    request.write(buffer, 0, bytesRead);
                    request.flush();
                    uploaded += bytesRead;

                    // Percentage is integer arithmetic over fileSize from onPreExecute, for
                    // example 5000 of 20000 bytes gives 25.
                    publishProgress(new String[]{(uploaded * 100 / fileSize) + ""});

                }
                request.writeBytes(closeBoundary);
                request.flush();
                request.close();

                BufferedReader reader = new BufferedReader(new
                        InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                return response + "";

            } catch (Exception e) {

                return null;
            } finally {
                try {
                    if (connection != null)
                        connection.disconnect();
                    if (inStream != null)
                        inStream.close();
                } catch (Exception ex) {
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return uploadAudio((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onUploadComplete((String) o);
        }

        @Override
        protected void onPreExecute() {

            // Marks the upload as running before anything else, so the play button's click handler
            // will not start a second task.
            if (!progressByMessage.containsKey(message.getId())) {
                progressByMessage.put(message.getId(), "1");
            }
            // Reads the clip path and length on the UI thread, then switches the FabButton into
            // progress mode at 1 to mirror AudioDownloadTask.
            String path = message.getUri();
            file = new File(path);
            fileSize = (int) file.length();
            holder.playButton.resetIcon();
            holder.playButton.showProgress(true);
            holder.playButton.setProgress(1);

            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onUploadProgress((String[]) values);
        }
    }

    /**
     * Opens a room only when the service already holds a room chat for it under the current
     * account; otherwise the tap does nothing. An address without the conference suffix gets it
     * appended first, so "room" and "room" plus the suffix reach the same entry.
     */
    private void openRoom(String address) {
        String roomJid = address;
        if (!roomJid.contains("@conference.messenger.example")) {
            roomJid = roomJid + "@conference.messenger.example";
        }
        if (melodyService.getRoomChats(MelodyService.currentAccount).containsKey(roomJid)) {
            try {
                Intent intent = new Intent(activity, ActivityChatDetails.class);
                intent.putExtra("jid", roomJid);
                intent.putExtra("account", MelodyService.currentAccount);
                // CLEAR_TOP reuses an ActivityChatDetails already on the back stack and finishes
                // the activities above it instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    private void showAddContactDialog(String jid) {
        org.alvenex.android.MemberAdapter.RosterFragment.showAddDialog(activity, jid);
    }

    /**
     * Canonical paths resolve "..", "." and symlinks, and appending the separator stops a sibling
     * such as "/data/img2/x" from passing for "/data/img". An IOException while resolving returns
     * false, which callers treat as a path outside the directory.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public SpannableStringBuilder formatLinks(String text, TextView textView) {
        SpannableStringBuilder spanBuilder;

        final String[] words;
        spanBuilder = new SpannableStringBuilder(text);
        words = text.split(" ");
        Pattern p = Pattern.compile("(?:[^.\\s])+@(?:[^.\\s]+\\.)+\\w{2,}\\b");
        Matcher m = p.matcher(text);
        while (m.find()) {
            // LinkMovementMethod is what lets a TextView deliver taps to ClickableSpan; it is set
            // only when at least one address is found.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // The span range comes from the first occurrence of the matched text, so an address
            // repeated in one message maps every match onto that first position.
            final int start = text.indexOf(m.group());
            int end = start + m.group().length();
            final String address = m.group();
            spanBuilder.setSpan(new ClickableSpan() {

                // An address with the conference suffix opens the room; any other address opens
                // the add-contact dialog with it.
                public void onClick(View view) {
                    if (!address.contains("@conference.messenger.example")) {
                        showAddContactDialog(address);
                    } else {
                        openRoom(address);
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The absolute size is the view's current text size in pixels plus 5, so links stand
            // out whatever font size is set.
            spanBuilder.setSpan(new AbsoluteSizeSpan((int) (textView.getTextSize() + 5)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set size

            spanBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);             // set bold
            spanBuilder.setSpan(new TextAppearanceSpan(activity, R.style.MyTextAppearance), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#3344ff")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set color


        }
        // Words come from splitting on single spaces, so "#tag," keeps its comma and "#" alone is
        // skipped by the length check; each styled range starts at the first occurrence of that
        // word in text.
        for (String word : words) {
            if (word.startsWith("#")) {
                if (word.length() >= 2) {
                    int start = text.indexOf(word);
                    int end = start + word.length();
                    spanBuilder.setSpan(new AbsoluteSizeSpan((int) (textView.getTextSize() + 5)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
                    spanBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);             // set bold
                    spanBuilder.setSpan(new TextAppearanceSpan(activity, R.style.MyTextAppearance), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#3344ff")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set color
                }
            }
        }
        return spanBuilder;
    }

    /**
     * Same styling as formatLinks, except hashtags are taken from the words of tagSource while
     * their positions are still searched in text; bindRoomMessage passes the body for both.
     */
    public SpannableStringBuilder formatLinksAndHashtags(String text,String tagSource ,TextView textView) {
        SpannableStringBuilder spanBuilder;
        String[] words;
        spanBuilder = new SpannableStringBuilder(text);
        text.split(" ");
         words = tagSource.split(" ");

        Pattern p = Pattern.compile("(?:[^.\\s])+@(?:[^.\\s]+\\.)+\\w{2,}\\b");
        Matcher m = p.matcher(text);
        while (m.find()) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            final int start = text.indexOf(m.group());
            int end = start + m.group().length();
            final String address = m.group();
            spanBuilder.setSpan(new ClickableSpan() {

                public void onClick(View view) {
                    if (!address.contains("@conference.messenger.example")) {
                        showAddContactDialog(address);
                    } else {
                        openRoom(address);
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanBuilder.setSpan(new AbsoluteSizeSpan((int) (textView.getTextSize() + 5)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set size

            spanBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);             // set bold
            spanBuilder.setSpan(new TextAppearanceSpan(activity, R.style.MyTextAppearance), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#3344ff")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set color


        }

        for (String word : words) {
            if (word.startsWith("#")) {
                if (word.length() >= 2) {
                    int start = text.indexOf(word);
                    int end = start + word.length();
                    spanBuilder.setSpan(new AbsoluteSizeSpan((int) (textView.getTextSize() + 5)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
                    spanBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);             // set bold
                    spanBuilder.setSpan(new TextAppearanceSpan(activity, R.style.MyTextAppearance), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#3344ff")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set color
                }
            }
        }
        return spanBuilder;
    }

    /**
     * Attaches an image over the last character of the builder, so it needs at least one
     * character; the nick labels always end with the space added after the name, and the badge
     * drawable is drawn in place of that space.
     */
    public void appendImageSpan(final int resId, SpannableStringBuilder spanBuilder) {

        spanBuilder.setSpan(
                new ImageSpan(activity, resId, ImageSpan.ALIGN_BASELINE),
                spanBuilder.length() - 1,
                spanBuilder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    /**
     * Appends stored messages for this jid, ordered by _id, to the service's list and makes that
     * list the adapter's static messages. Unless pullUpFullHistory is set, only the last ten rows
     * are read: with 25 rows the cursor starts at position 15 and reads rows 15 to 24.
     */
    public void loadHistory(Context context, org.alvenex.android.MemberAdapter.Member member, boolean pullUpFullHistory) {

        List<ChatMessage> history = MelodyService.getInstance().getMessages(MelodyService.currentAccount, member.jid);

        Cursor cursor = context.getContentResolver().query(MelodyProvider.MESSAGES_URI, null, "jid = ?", new String[]{member.jid}, "_id");
        // With no cursor or no rows, the service still gets its existing list back so messages
        // ends up pointing at it either way.
        if (cursor != null && cursor.getCount() > 0) {
            if ((cursor.getCount() > 10) && (!pullUpFullHistory)) {
                cursor.moveToPosition(cursor.getCount() - 10);
            } else {
                cursor.moveToFirst();
            }


            do {

                String id = cursor.getString(cursor.getColumnIndex("id"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String msg = cursor.getString(cursor.getColumnIndex("body"));
                String time = cursor.getString(cursor.getColumnIndex("stamp"));
                String received = cursor.getString(cursor.getColumnIndex("received"));
                // The boolean columns hold strings; Boolean.valueOf returns true only for "true"
                // ignoring case, so null or any other value reads as false.
                boolean isMine = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("me")));
                boolean isMuc = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("ismuc")));
                int progress = cursor.getInt(cursor.getColumnIndex("progres"));
                String uri = cursor.getString(cursor.getColumnIndex("uri"));

                // DeliveryStatus.valueOf throws if the received column does not hold an exact enum
                // constant name; every loaded message starts unselected.
                history.add(new ChatMessage(id, time, member, msg, isMine, type, ChatMessage.DeliveryStatus.valueOf(received), false, isMuc, null, null, uri, progress, null));

            } while (cursor.moveToNext());
            cursor.close();
            melodyService.setMessages(MelodyService.currentAccount, member.jid, history);

        } else {
            melodyService.setMessages(MelodyService.currentAccount, member.jid, history);
        }
        messages = history;

    }

    /**
     * Rebuilds the adapter's items from the service's current list for jid, clearing first so
     * nothing appears twice; the local list hides the static messages field.
     */
    public void loadMessages(String jid) {

        clear();
        List<ChatMessage> messages = MelodyService.getInstance().getMessages(MelodyService.currentAccount, jid);
        for (int i = 0; i < messages.size(); i++) {

            add(messages.get(i));
        }

    }

    /**
     * Fills a one-to-one row. The body and a space-prefixed time are styled together, then emoji
     * formatting runs over the result; sent messages sit right with a delivery icon and received
     * ones left without one. The media part follows the message type: "img" uses the transfer
     * button and image, "audio" uses the play button, and anything else hides all three. Each
     * branch sets visibility explicitly because the holder may still show the previous message.
     */
    public void bindMessage(final ViewHolder holder, final ChatMessage message) {


        holder.avatar.setVisibility(View.GONE);
        holder.avatarMe.setVisibility(View.GONE);

        String timeStr = " " + ChatSource.formatTime(message.getStamp());
        String text = message.getBody() + timeStr;
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();

        spanBuilder.append(formatLinks(text, holder.contentText));

        // The time string is appended to the body, so indexOf finds it; the catch keeps a bad span
        // range from breaking the bind.
        int startIdx = text.indexOf(timeStr);
        try {
            // set gray color and smaller size for time.

            spanBuilder.setSpan(
                    new RelativeSizeSpan(0.7f),
                    startIdx,
                    startIdx + timeStr.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spanBuilder.setSpan(
                    new ForegroundColorSpan(Color.GRAY),
                    startIdx,
                    startIdx + timeStr.length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } catch (IndexOutOfBoundsException e) {
            // NOP
        }
        // Emoji formatting runs after all link and time spans are in place, on the combined
        // builder.
        SpannableStringBuilder formatted = emojiHelper.format(holder.contentText, spanBuilder, 0, MelodyService.currentAccount, message.getMember().jid);
        holder.contentText.setText(formatted);


        if (message.isMine()) {

            holder.contentText.setGravity(Gravity.RIGHT);
            holder.parentLayout.setPadding(100, 0, 15, 0);
            holder.parentLayout.setGravity(Gravity.RIGHT);
            holder.threadCard.setBackgroundResource(R.drawable.bg_chitchat_send);
            holder.statusIcon.setVisibility(View.VISIBLE);
            // Four statuses each map to their own icon; any other status leaves the icon from the
            // row's previous binding.
            if (message.getStatus() == ChatMessage.DeliveryStatus.none) {

                holder.statusIcon.setImageResource(R.drawable.msg_status_gray_waiting);
            }
            if (message.getStatus() == ChatMessage.DeliveryStatus.send) {

                holder.statusIcon.setImageResource(R.drawable.msg_status_server_receive);
            }
            if (message.getStatus() == ChatMessage.DeliveryStatus.stlam) {

                holder.statusIcon.setImageResource(R.drawable.msg_status_client_received);
            }
            if (message.getStatus() == ChatMessage.DeliveryStatus.red) {

                holder.statusIcon.setImageResource(R.drawable.message_got_read_receipt_from_target);
            }

        } else {
            // Received bubbles get a 10 px left margin and 1 px bottom margin; the sent branch
            // does not change these margins.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.threadCard.getLayoutParams();

            marginLayoutParams.setMargins(10, 0, 0, 1);
            holder.threadCard.setLayoutParams(marginLayoutParams);

            holder.contentText.setGravity(Gravity.LEFT);
            holder.parentLayout.setPadding(15, 0, 100, 0);
            holder.parentLayout.setGravity(Gravity.LEFT);
            holder.threadCard.setBackgroundResource(R.drawable.bg_chitchat_receive);
            holder.statusIcon.setVisibility(View.GONE);
        }


        // Outgoing images use progress as a state: 100 hides the button, -1 offers Resend, 0
        // offers Send, and any other value is a running upload whose percentage comes from
        // progressByMessage when present, else from the message. The local file in uri is loaded
        // either way.
        if (message.getType().contains("img")) {

            holder.transferButton.setTextColor(activity.getResources().getColor(R.color.white));
            holder.playButton.setVisibility(View.GONE);
            holder.transferButton.setVisibility(View.VISIBLE);
            holder.contentImage.setVisibility(View.VISIBLE);
            holder.transferButton.setIndeterminateProgressMode(true);

            if (message.isMine()) {

                if (message.getProgress() == 100) {

                    holder.transferButton.setVisibility(View.GONE);
                } else if (message.getProgress() == -1) {

                    holder.transferButton.setText(R.string.Resend);
                } else if (message.getProgress() == 0) {

                    holder.transferButton.setText(R.string.Send);
                } else {
                    if (progressByMessage.containsKey(message.getId())) {
                        int progress = 0;
                        try {
                            // The stored string is stripped to digits before parsing, so "37" and
                            // "37 %" both give 37.
                            progress = Integer.parseInt(progressByMessage.get(message.getId()).replaceAll("[\\D]", ""));
                        } catch (NumberFormatException e) {

                            progress = (int) System.currentTimeMillis();
                        }
                        holder.transferButton.setText(progress + "");
                        holder.transferButton.setProgress(progress);
                    } else {
                        holder.transferButton.setText(message.getProgress() + "");
                        holder.transferButton.setProgress(message.getProgress());
                    }
                }

                File file = new File(message.getUri());
                if (!activity.isFinishing()) {
                    Picasso.with(activity).load(file).resize(400, 400)
                            .into(holder.contentImage);
                }
            } else {
                // Incoming images start with the Download label; 100 hides the button and loads
                // the downloaded file, a value other than 0 and -1 shows the placeholder with a
                // running percentage, and 0 or -1 shows just the placeholder.
                holder.transferButton.setText(R.string.Download);
                if (message.getProgress() == 100) {

                    holder.transferButton.setVisibility(View.GONE);

                    File file = new File(message.getUri());
                    if (!activity.isFinishing()) {
                        Picasso.with(activity).load(file).resize(400, 400)
                                .into(holder.contentImage);
                    }

                } else {

                    if (message.getProgress() != -1 && message.getProgress() != 0) {

                        if (!activity.isFinishing()) {
                            Picasso.with(activity).load(R.drawable.attach_gallery)
                                    .resize(400, 400).into(holder.contentImage);
                        }

                        int progress = 0;
                        if (progressByMessage.containsKey(message.getId())) {
                            try {
                                progress = Integer.parseInt(progressByMessage.get(message.getId()).replaceAll("[\\D]", ""));
                            } catch (NumberFormatException e) {

                                progress = (int) System.currentTimeMillis();
                            }
                            holder.transferButton.setText(progress + "");
                            holder.transferButton.setProgress(progress);
                        } else {

                            holder.transferButton.setText(message.getProgress() + "");
                            holder.transferButton.setProgress(message.getProgress());
                        }

                    } else {

                        if (!activity.isFinishing()) {
                            Picasso.with(activity).load(R.drawable.attach_gallery)
                                    .resize(400, 400).into(holder.contentImage);
                        }
                    }
                }

            }
        } else if (message.getType().contains("audio")) {
            holder.transferButton.setVisibility(View.GONE);
            holder.contentImage.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.VISIBLE);

            // 0 or -1 means nothing has moved yet or the last transfer failed, so own clips show
            // the upload icon and received clips the download icon.
            if (message.getProgress() == -1 || message.getProgress() == 0) {

                if (message.isMine()) {
                    holder.playButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_up), activity.getResources().getDrawable(R.drawable.ic_up));

                } else {
                    holder.playButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_dwon), activity.getResources().getDrawable(R.drawable.ic_dwon));

                }


            }
            // A running transfer's percentage from progressByMessage takes priority; with no entry
            // the progress ring is hidden and reset to 0.
            if (progressByMessage.containsKey(message.getId())) {
                int progress = 0;
                try {
                    progress = Integer.parseInt(progressByMessage.get(message.getId()).replaceAll("[\\D]", ""));
                } catch (NumberFormatException e) {

                    progress = (int) System.currentTimeMillis();
                }
                holder.playButton.setProgress(progress);
            } else {
                holder.playButton.showProgress(false);
                holder.playButton.setProgress(0);
            }
            // A finished clip shows pause and its saved position if MediaProgressRunnable has an
            // entry for it, otherwise the play icon with the ring hidden.
            if (message.getProgress() == 100) {

                if (playbackPositions.containsKey(message.getId())) {

                    holder.playButton.showProgress(true);
                    holder.playButton.setProgress(playbackPositions.get(message.getId()));
                    holder.playButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_fab_paus), activity.getResources().getDrawable(R.drawable.ic_fab_paus));

                } else {
                    holder.playButton.showProgress(false);
                    holder.playButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_fab_play), activity.getResources().getDrawable(R.drawable.ic_fab_play));

                }
            }
            // The listener is replaced on every bind, so a recycled button acts on the message
            // bound now. Below 100 it starts an upload for own clips or a download for received
            // ones unless one is already running; at 100 it hands the message to
            // ActivityChatDetails to play.
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (message.getProgress() != 100) {

                        if (!progressByMessage.containsKey(message.getId())) {
                            if (message.isMine()) {

                                new AudioUploadTask(holder, message).execute(new String[0]);
                            } else {
                                new AudioDownloadTask(holder, message).execute(new String[0]);
                            }
                        }
                    } else {

                        ActivityChatDetails.playAudio(message);
                    }

                }
            });

        } else {
            // Text-only messages hide all media views, because the recycled row may have shown an
            // image or clip before.
            holder.playButton.setVisibility(View.GONE);
            holder.transferButton.setVisibility(View.GONE);
            holder.contentImage.setVisibility(View.GONE);
        }
    }

    /**
     * Fills a room row. Messages of type "status" are centered notices with no bubble; others get
     * a nick label with an optional badge and a color from the name style or the sender's room
     * affiliation. A run of messages from the same sender shows the nick and avatar only on its
     * first row, and rows without a nick are drawn as centered notices. The media part then
     * follows the same progress rules as bindMessage.
     */
    public void bindRoomMessage(final ViewHolder holder, final ChatMessage message, final int position) {

        holder.avatar.setVisibility(View.GONE);
        holder.avatarMe.setVisibility(View.GONE);
        holder.nickText.setVisibility(View.GONE);
        holder.rainbowNickText.setVisibility(View.GONE);
        holder.usernameDivider.setVisibility(View.GONE);

        // 50 dp converted to pixels, for example 100 px at density 2.0; used as the margin of
        // continuation rows that have no avatar.
        int indent = (int) (50 * activity.getResources().getDisplayMetrics().density);


        Presence participant = null;

        // Status notices are centered with a 30 px side padding, no background resource, a font
        // three sizes smaller and no media or delivery icon.
        if (message.getType().contains("status")) {

            String body = message.getBody();
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder();


            spanBuilder.append(body);


            holder.contentText.setText(spanBuilder);
            holder.contentText.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
            holder.parentLayout.setPadding(30, 0, 30, 0);
            holder.parentLayout.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
            holder.threadCard.setBackgroundResource(0);
            holder.statusIcon.setVisibility(View.GONE);


            holder.contentText.setTextSize(fontSize - 3);
            holder.transferButton.setVisibility(View.GONE);
            holder.contentImage.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.GONE);

            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.threadCard.getLayoutParams();
            marginLayoutParams.setMargins(20, 0, 20, 0);
            holder.threadCard.setLayoutParams(marginLayoutParams);
        } else {
            try {
                // Occupants are looked up by "room jid/nick"; when roomChat is null the exception
                // is caught and participant stays null, so the nick falls back to the default
                // color below.
                participant = roomChat.getOccupantPresence(message.getMember().jid + "/" + message.getNick());

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            holder.contentText.setTextSize(fontSize);
            String username = null;
            // A missing or empty nick is replaced by ":", which later selects the centered notice
            // layout instead of a normal bubble.
            if (message.getNick() != null && message.getNick().length() >= 1) {
                username = message.getNick();

            } else {
                username = ":";
            }
            String body = message.getBody();
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
            SpannableStringBuilder nickLabel = new SpannableStringBuilder();
            // Two copies of the label are built because only one view is shown: nickText for plain
            // styles and rainbowNickText when the name style asks for rainbow.
            nickLabel.append(username + " ");
            SpannableStringBuilder rainbowNickLabel = new SpannableStringBuilder();
            rainbowNickLabel.append(username + " ");
            spanBuilder.append(formatLinksAndHashtags(body , message.getBody(), holder.contentText));

            SpannableStringBuilder formattedBody = emojiHelper.format(holder.contentText, spanBuilder, 0, MelodyService.currentAccount, message.getMember().jid);


            if (username.equals(":")) {
                // Converting formattedBody to a String drops the spans added above, and
                // Html.fromHtml then reads any markup in the body.
                holder.contentText.setText(Html.fromHtml(formattedBody + ""), TextView.BufferType.SPANNABLE);

            } else {

                if (ActivityChatDetails.myNickname != null) {
                    // When a message from someone else contains the user's room nick, the whole
                    // body is drawn blue and bold; bodyStart is 0 because body and getBody() are
                    // the same string.
                    if (body.contains(ActivityChatDetails.myNickname)) {
                        if (!message.isMine()) {
                            int bodyStart = body.indexOf(message.getBody());
                            formattedBody.setSpan(new ForegroundColorSpan(Color.BLUE), bodyStart, bodyStart + message.getBody().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            formattedBody.setSpan(new StyleSpan(Typeface.BOLD), bodyStart, bodyStart + message.getBody().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                    }
                }
                holder.contentText.setText(formattedBody);
                // indexOf of a string in itself is 0, so the nick spans below cover the name from
                // index 0 and stop before the trailing space.
                int startIdx = username.indexOf(username);

                // Badges are picked by substring, checked in this order, and the first match wins;
                // a null badge or one containing "@" adds no image. The badge replaces the label's
                // trailing space through appendImageSpan.
                if (message.getBadge() != null && !message.getBadge().contains("@")) {

                    if (message.getBadge().contains("nawrs1")) {
                        appendImageSpan(R.drawable.nawrs1, nickLabel);

                    } else if (message.getBadge().contains("nawrs2")) {
                        appendImageSpan(R.drawable.nawrs2, nickLabel);

                    } else if (message.getBadge().contains("nawrs3")) {
                        appendImageSpan(R.drawable.nawrs3, nickLabel);

                    } else if (message.getBadge().contains("nawrs4")) {
                        appendImageSpan(R.drawable.nawrs4, nickLabel);

                    } else if (message.getBadge().contains("nawrs5")) {
                        appendImageSpan(R.drawable.nawrs5, nickLabel);

                    } else if (message.getBadge().contains("nawrs6")) {
                        appendImageSpan(R.drawable.nawrs6, nickLabel);

                    } else if (message.getBadge().contains("nawrs7")) {
                        appendImageSpan(R.drawable.nawrs7, nickLabel);

                    } else if (message.getBadge().contains("nawrs8")) {
                        appendImageSpan(R.drawable.nawrs8, nickLabel);

                    } else if (message.getBadge().contains("nawrs9")) {
                        appendImageSpan(R.drawable.nawrs9, nickLabel);

                    } else if (message.getBadge().contains("nawrsq")) {
                        appendImageSpan(R.drawable.nawrs10, nickLabel);

                    } else if (message.getBadge().contains("nawrsl")) {
                        appendImageSpan(R.drawable.nawrs11, nickLabel);

                    } else if (message.getBadge().contains("nawrsk")) {
                        appendImageSpan(R.drawable.nawrs12, nickLabel);

                    } else if (message.getBadge().contains("nawrsj")) {
                        appendImageSpan(R.drawable.nawrs13, nickLabel);

                    } else if (message.getBadge().contains("nawrsh")) {
                        appendImageSpan(R.drawable.nawrs14, nickLabel);

                    } else if (message.getBadge().contains("nawrsg")) {
                        appendImageSpan(R.drawable.nawrs15, nickLabel);

                    } else if (message.getBadge().contains("nawrsf")) {
                        appendImageSpan(R.drawable.nawrs16, nickLabel);

                    } else if (message.getBadge().contains("nawrsd")) {
                        appendImageSpan(R.drawable.nawrs17, nickLabel);

                    } else if (message.getBadge().contains("nawrsa")) {
                        appendImageSpan(R.drawable.nawrs18, nickLabel);

                    } else if (message.getBadge().contains("nawrsm")) {
                        appendImageSpan(R.drawable.nawrs19, nickLabel);

                    } else if (message.getBadge().contains("nawrsn")) {
                        appendImageSpan(R.drawable.nawrs20, nickLabel);

                    } else if (message.getBadge().contains("nawrsb")) {
                        appendImageSpan(R.drawable.nawrs21, nickLabel);

                    } else if (message.getBadge().contains("nawrsv")) {
                        appendImageSpan(R.drawable.nawrs22, nickLabel);

                    } else if (message.getBadge().contains("nawrsc")) {
                        appendImageSpan(R.drawable.nawrs23, nickLabel);

                    } else if (message.getBadge().contains("nawrsx")) {
                        appendImageSpan(R.drawable.nawrs24, nickLabel);

                    } else if (message.getBadge().contains("nawrsz")) {
                        appendImageSpan(R.drawable.nawrs25, nickLabel);

                    }
                }
                // Same badge chain for the rainbow label, so whichever label is shown carries the
                // same badge.
                if (message.getBadge() != null && !message.getBadge().contains("@")) {

                    if (message.getBadge().contains("nawrs1")) {
                        appendImageSpan(R.drawable.nawrs1, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrs2")) {
                        appendImageSpan(R.drawable.nawrs2, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrs3")) {
                        appendImageSpan(R.drawable.nawrs3, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrs4")) {
                        appendImageSpan(R.drawable.nawrs4, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrs5")) {
                        appendImageSpan(R.drawable.nawrs5, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrs6")) {
                        appendImageSpan(R.drawable.nawrs6, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrs7")) {
                        appendImageSpan(R.drawable.nawrs7, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrs8")) {
                        appendImageSpan(R.drawable.nawrs8, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrs9")) {
                        appendImageSpan(R.drawable.nawrs9, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrsq")) {
                        appendImageSpan(R.drawable.nawrs10, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrsl")) {
                        appendImageSpan(R.drawable.nawrs11, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrsk")) {
                        appendImageSpan(R.drawable.nawrs12, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrsj")) {
                        appendImageSpan(R.drawable.nawrs13, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrsh")) {
                        appendImageSpan(R.drawable.nawrs14, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrsg")) {
                        appendImageSpan(R.drawable.nawrs15, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrsf")) {
                        appendImageSpan(R.drawable.nawrs16, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrsd")) {
                        appendImageSpan(R.drawable.nawrs17, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrsa")) {
                        appendImageSpan(R.drawable.nawrs18, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrsm")) {
                        appendImageSpan(R.drawable.nawrs19, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrsn")) {
                        appendImageSpan(R.drawable.nawrs20, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrsb")) {
                        appendImageSpan(R.drawable.nawrs21, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrsv")) {
                        appendImageSpan(R.drawable.nawrs22, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrsc")) {
                        appendImageSpan(R.drawable.nawrs23, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrsx")) {
                        appendImageSpan(R.drawable.nawrs24, rainbowNickLabel);

                    } else if (message.getBadge().contains("nawrsz")) {
                        appendImageSpan(R.drawable.nawrs25, rainbowNickLabel);

                    }
                }
                // A name style without "@" picks a color by substring, first match wins, and any
                // other non-null style gets the last fallback color. Otherwise the color comes
                // from the occupant's room affiliation: owner and admin each get their own, and
                // anyone else, or a sender with no presence or MUC extension, gets the default.
                if (message.getNameStyle() != null && !message.getNameStyle().contains("@")) {

                    ForegroundColorSpan spanColor;
                    if (message.getNameStyle().contains("GREY")) {
                        spanColor = new ForegroundColorSpan(0xFFC7C7C7);
                    } else if (message.getNameStyle().contains("Deep_purple")) {
                        spanColor = new ForegroundColorSpan(0xFF7E1691);
                    } else if (message.getNameStyle().contains("BLUE")) {
                        spanColor = new ForegroundColorSpan(0xFF0099CC);
                    } else if (message.getNameStyle().contains("GREEN")) {
                        spanColor = new ForegroundColorSpan(0xFF4CAF50);
                    } else if (message.getNameStyle().contains("PURPLE")) {
                        spanColor = new ForegroundColorSpan(0xFF9933CC);
                    } else if (message.getNameStyle().contains("Pink")) {
                        spanColor = new ForegroundColorSpan(0xFFE91E63);
                    } else if (message.getNameStyle().contains("Golden")) {
                        spanColor = new ForegroundColorSpan(0xFFFF8800);
                    } else if (message.getNameStyle().contains("Dark_Red")) {
                        spanColor = new ForegroundColorSpan(0xFFAF1414);
                    } else if (message.getNameStyle().contains("Amber")) {
                        spanColor = new ForegroundColorSpan(0xFFDA5C2E);
                    } else if (message.getNameStyle().contains("Black")) {
                        spanColor = new ForegroundColorSpan(0xFF0F0F0F);
                    } else if (message.getNameStyle().contains("Star")) {
                        spanColor = new ForegroundColorSpan(0xFF009688);
                    } else {
                        spanColor = new ForegroundColorSpan(0xFFFF0000);
                    }


                    nickLabel.setSpan(spanColor, startIdx, startIdx + username.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                } else {
                    if (participant != null && participant.isAvailable()) {
                        Log.e("ppp", participant.toXML());
                        // Room presence carries the occupant's affiliation in the MUC user
                        // extension defined by the multi-user chat standard, read from its item.
                        MUCUser mucUser = (MUCUser) participant.getExtension("x", "http://jabber.org/protocol/muc#user");
                        if (mucUser != null) {
                            Log.e("mucUser", mucUser.toXML());
                            String affiliation = mucUser.getItem().getAffiliation();
                            Log.e("aff", affiliation);
                            ForegroundColorSpan spanColor;
                            if (affiliation != null && affiliation.equals("owner")) {
                                spanColor = new ForegroundColorSpan(0xffff0000);
                                nickLabel.setSpan(spanColor, startIdx, startIdx + username.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                            } else if (affiliation != null && affiliation.equals("admin")) {
                                spanColor = new ForegroundColorSpan(0xff0000ff);
                                nickLabel.setSpan(spanColor, startIdx, startIdx + username.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                            } else {
                                spanColor = new ForegroundColorSpan(0xff000000);
                                nickLabel.setSpan(spanColor, startIdx, startIdx + username.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                            }
                        } else {
                            Log.e("mucUser", "null");
                            ForegroundColorSpan spanColor = new ForegroundColorSpan(0xff000000);
                            nickLabel.setSpan(spanColor, startIdx, startIdx + username.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                        }
                    } else {
                        Log.e("pppzz", "null");
                        ForegroundColorSpan spanColor = new ForegroundColorSpan(0xff000000);
                        nickLabel.setSpan(spanColor, startIdx, startIdx + username.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                    }
                }

                // Bold covers only the name itself, from index 0 to the name's length, whatever
                // color branch ran.
                nickLabel.setSpan(new StyleSpan(Typeface.BOLD), startIdx, startIdx + username.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);


            }

            // Own room messages sit right with a delivery icon. When the previous row is also the
            // user's, the nick and avatar stay hidden and the bubble takes the indent as its right
            // margin; otherwise the nick label and the user's avatar are shown.
            if (message.isMine()) {

                holder.contentText.setGravity(Gravity.RIGHT);
                holder.parentLayout.setPadding(100, 10, 15, 0);
                holder.parentLayout.setGravity(Gravity.RIGHT);
                holder.threadCard.setBackgroundResource(R.drawable.room_message_bg);
                holder.statusIcon.setVisibility(View.VISIBLE);
                if (message.getStatus() == ChatMessage.DeliveryStatus.none) {

                    holder.statusIcon.setImageResource(R.drawable.msg_status_gray_waiting);
                }
                if (message.getStatus() == ChatMessage.DeliveryStatus.send) {

                    holder.statusIcon.setImageResource(R.drawable.msg_status_server_receive);
                }
                if (message.getStatus() == ChatMessage.DeliveryStatus.stlam) {

                    holder.statusIcon.setImageResource(R.drawable.msg_status_client_received);
                }
                ViewGroup.MarginLayoutParams marginLayoutParams;
                // position > 0 guards getItem(position - 1) on the first row, which always starts
                // a new run.
                if (position > 0 && getItem(position - 1).isMine()) {
                    holder.avatarMe.setVisibility(View.GONE);
                    marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.threadCard.getLayoutParams();

                    marginLayoutParams.setMargins(0, 0, indent, 0);

                } else {
                    holder.nickText.setVisibility(View.VISIBLE);
                    holder.usernameDivider.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5.0f);
                    params.setMargins(4, 2, 4, 2);
                    params.gravity = Gravity.RIGHT;
                    holder.nickText.setLayoutParams(params);
                    holder.rainbowNickText.setLayoutParams(params);
                    // rainbowNickText is used only for a non-null style without "@" that contains
                    // "rainbow"; every other case shows nickText with the plain label.
                    if (message.getNameStyle() != null) {
                        if (!message.getNameStyle().contains("@")) {
                            if (message.getNameStyle().contains("rainbow")) {
                                holder.nickText.setVisibility(View.GONE);
                                holder.rainbowNickText.setVisibility(View.VISIBLE);
                                holder.rainbowNickText.setText(rainbowNickLabel);
                            } else {
                                holder.nickText.setVisibility(View.VISIBLE);
                                holder.rainbowNickText.setVisibility(View.GONE);
                                holder.nickText.setText(nickLabel);

                            }
                        } else {
                            holder.nickText.setVisibility(View.VISIBLE);
                            holder.rainbowNickText.setVisibility(View.GONE);
                            holder.nickText.setText(nickLabel);

                        }
                    } else {
                        holder.nickText.setVisibility(View.VISIBLE);
                        holder.rainbowNickText.setVisibility(View.GONE);
                        holder.nickText.setText(nickLabel);

                    }

                    holder.avatarMe.setVisibility(View.VISIBLE);
                    // The user's avatar is read from the image cache under the account name; when
                    // no such file exists the default contact drawable is drawn instead.
                    String myAvatarPath = StoragePaths.imageCacheDir + "/" + MelodyService.currentAccount;
                    File file = new File(myAvatarPath);
                    if (file.exists()) {
                        if (!activity.isFinishing()) {
                            Picasso.with(activity).load(file)
                                    .resize(100, 100)
                                    .transform(new org.alvenex.android.mymenu.CircleTransform())
                                    .into(holder.avatarMe);
                        }
                    } else {
                        if (!activity.isFinishing()) {
                            Picasso.with(activity).load(R.drawable.avatar_contact)
                                    .resize(100, 100)
                                    .transform(new org.alvenex.android.mymenu.CircleTransform())
                                    .into(holder.avatarMe);
                        }
                    }


                    marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.threadCard.getLayoutParams();

                    marginLayoutParams.setMargins(10, 0, 10, 0);

                }

                holder.threadCard.setLayoutParams((marginLayoutParams));

            } else {

                // Rows with the ":" placeholder nick become centered notices with the hint color
                // as background, no avatar, no divider and no margins.
                if (username.equals(":")) {
                    holder.usernameDivider.setVisibility(View.GONE);
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.threadCard.getLayoutParams();
                    marginLayoutParams.setMargins(0, 0, 0, 0);
                    holder.threadCard.setLayoutParams(marginLayoutParams);
                    holder.avatar.setVisibility(View.GONE);

                    holder.contentText.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
                    holder.parentLayout.setPadding(0, 0, 0, 0);
                    holder.parentLayout.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
                    holder.threadCard.setBackgroundResource(R.color.hint);

                    holder.statusIcon.setVisibility(View.GONE);

                } else {
                    // The nick and avatar start a run when the nick is null, the row is first, or
                    // the nick differs from the previous row's; for nicks A, A, B they appear on
                    // rows 0 and 2.
                    if (!(getItem(position).getNick() != null && position > 0 && getItem(position).getNick().equals(getItem(position - 1).getNick()))) {
                        holder.nickText.setVisibility(View.VISIBLE);
                        holder.usernameDivider.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3.0f);
                        params.setMargins(4, 2, 4, 2);
                        params.gravity = Gravity.LEFT;
                        holder.nickText.setLayoutParams(params);

                        if (message.getNameStyle() != null) {
                            if (!message.getNameStyle().contains("@")) {
                                if (message.getNameStyle().contains("rainbow")) {
                                    holder.nickText.setVisibility(View.GONE);
                                    holder.rainbowNickText.setVisibility(View.VISIBLE);
                                    holder.rainbowNickText.setText(rainbowNickLabel);
                                } else {
                                    holder.nickText.setVisibility(View.VISIBLE);
                                    holder.rainbowNickText.setVisibility(View.GONE);
                                    holder.nickText.setText(nickLabel);

                                }
                            } else {
                                holder.nickText.setVisibility(View.VISIBLE);
                                holder.rainbowNickText.setVisibility(View.GONE);
                                holder.nickText.setText(nickLabel);

                            }
                        } else {
                            holder.nickText.setVisibility(View.VISIBLE);
                            holder.rainbowNickText.setVisibility(View.GONE);
                            holder.nickText.setText(nickLabel);

                        }


                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.threadCard.getLayoutParams();
                        marginLayoutParams.setMargins(10, 0, 0, 0);
                        holder.threadCard.setLayoutParams(marginLayoutParams);

                        holder.avatar.setVisibility(View.VISIBLE);
                        // Other occupants' avatars are cached under the room jid, "%", and the
                        // nick; the default contact drawable is used when no file is present.
                        String avatarPath = StoragePaths.imageCacheDir + "/" + message.getMember().jid + "%" + message.getNick();
                        File file = new File(avatarPath);


                        if (file.exists()) {

                            if (!activity.isFinishing()) {


                                Picasso.with(activity).load(file)
                                        .resize(100, 100)
                                        .transform(new org.alvenex.android.mymenu.CircleTransform())
                                        .into(holder.avatar);
                            }
                        } else {
                            if (!activity.isFinishing()) {
                                Picasso.with(activity).load(R.drawable.avatar_contact)
                                        .resize(100, 100)
                                        .transform(new org.alvenex.android.mymenu.CircleTransform())
                                        .into(holder.avatar);
                            }
                        }

                    } else {
                        // Continuation rows hide the avatar and use the indent as left margin so
                        // the bubble lines up under the first row's bubble.
                        holder.avatar.setVisibility(View.GONE);
                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.threadCard.getLayoutParams();

                        marginLayoutParams.setMargins(indent, 0, 10, 0);

                    }
                    holder.contentText.setGravity(Gravity.LEFT);
                    holder.parentLayout.setPadding(15, 10, 100, 0);
                    holder.parentLayout.setGravity(Gravity.LEFT);
                    holder.threadCard.setBackgroundResource(R.drawable.room_message_bg);
                    holder.statusIcon.setVisibility(View.GONE);
                }

            }

            // Same image states as bindMessage: 100 done, -1 Resend, 0 Send, anything else a
            // running percentage; the Download label is read through MeloDyTalkApp.getAppString.
            if (message.getType().contains("img")) {
                holder.transferButton.setTextColor(activity.getResources().getColor(R.color.white));
                holder.playButton.setVisibility(View.GONE);
                holder.transferButton.setVisibility(View.VISIBLE);
                holder.contentImage.setVisibility(View.VISIBLE);
                holder.transferButton.setIndeterminateProgressMode(true);

                if (message.isMine()) {

                    if (message.getProgress() == 100) {

                        holder.transferButton.setVisibility(View.GONE);
                    } else if (message.getProgress() == -1) {

                        holder.transferButton.setText(R.string.Resend);
                    } else if (message.getProgress() == 0) {

                        holder.transferButton.setText(R.string.Send);
                    } else {
                        if (progressByMessage.containsKey(message.getId())) {
                            int progress = 0;
                            try {
                                progress = Integer.parseInt(progressByMessage.get(message.getId()).replaceAll("[\\D]", ""));
                            } catch (NumberFormatException e) {

                                progress = (int) System.currentTimeMillis();
                            }
                            holder.transferButton.setText(progress + "");
                            holder.transferButton.setProgress(progress);
                        } else {
                            holder.transferButton.setText(message.getProgress() + "");
                            holder.transferButton.setProgress(message.getProgress());
                        }
                    }

                    File file = new File(message.getUri());
                    if (!activity.isFinishing()) {
                        Picasso.with(activity).load(file).resize(400, 400)
                                .into(holder.contentImage);
                    }
                } else {
                    holder.transferButton.setText(MeloDyTalkApp.getAppString(R.string.Download));
                    if (message.getProgress() == 100) {

                        holder.transferButton.setVisibility(View.GONE);

                        File file = new File(message.getUri());
                        if (!activity.isFinishing()) {
                            Picasso.with(activity).load(file).resize(400, 400)
                                    .into(holder.contentImage);
                        }

                    } else {

                        if (message.getProgress() != -1 && message.getProgress() != 0) {

                            if (!activity.isFinishing()) {
                                Picasso.with(activity).load(R.drawable.attach_gallery)
                                        .resize(400, 400).into(holder.contentImage);
                            }

                            int progress = 0;
                            if (progressByMessage.containsKey(message.getId())) {
                                try {
                                    progress = Integer.parseInt(progressByMessage.get(message.getId()).replaceAll("[\\D]", ""));
                                } catch (NumberFormatException e) {

                                    progress = (int) System.currentTimeMillis();
                                }
                                holder.transferButton.setText(progress + "");
                                holder.transferButton.setProgress(progress);
                            } else {

                                holder.transferButton.setText(message.getProgress() + "");
                                holder.transferButton.setProgress(message.getProgress());
                            }

                        } else {

                            if (!activity.isFinishing()) {
                                Picasso.with(activity).load(R.drawable.attach_gallery)
                                        .resize(400, 400).into(holder.contentImage);
                            }
                        }
                    }

                }

            } else if (message.getType().contains("audio")) {
                holder.transferButton.setVisibility(View.GONE);
                holder.contentImage.setVisibility(View.GONE);
                holder.playButton.setVisibility(View.VISIBLE);

                // Room audio shows play at 100, and upload or download icons at 0 or -1 depending
                // on ownership; a running transfer's percentage is restored from
                // progressByMessage.
                if (message.getProgress() == 100) {
                    holder.playButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_fab_play), activity.getResources().getDrawable(R.drawable.ic_fab_play));

                } else if (message.getProgress() == -1 || message.getProgress() == 0) {

                    if (message.isMine()) {
                        holder.playButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_up), activity.getResources().getDrawable(R.drawable.ic_up));

                    } else {
                        holder.playButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_dwon), activity.getResources().getDrawable(R.drawable.ic_dwon));

                    }


                }
                if (progressByMessage.containsKey(message.getId())) {
                    int progress = 0;
                    try {
                        progress = Integer.parseInt(progressByMessage.get(message.getId()).replaceAll("[\\D]", ""));
                    } catch (NumberFormatException e) {

                        progress = (int) System.currentTimeMillis();
                    }
                    holder.playButton.setProgress(progress);
                } else {
                    holder.playButton.showProgress(false);
                    holder.playButton.setProgress(0);
                }
                // While mediaPlayer is playing, every room audio row bound shows pause and
                // holder.progressValue, whichever message the player holds.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                    holder.playButton.showProgress(true);
                    holder.playButton.setProgress((float) holder.progressValue);
                    holder.playButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_fab_paus), activity.getResources().getDrawable(R.drawable.ic_fab_paus));

                }
                // Same click rule as in bindMessage: transfer when below 100 and nothing is
                // running for this id, play through ActivityChatDetails when complete.
                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (message.getProgress() != 100) {

                            if (!progressByMessage.containsKey(message.getId())) {
                                if (message.isMine()) {

                                    new AudioUploadTask(holder, message).execute(new String[0]);
                                } else {
                                    new AudioDownloadTask(holder, message).execute(new String[0]);
                                }
                            }
                        } else {

                            ActivityChatDetails.playAudio(message);
                        }

                    }
                });

            } else {
                holder.playButton.setVisibility(View.GONE);
                holder.transferButton.setVisibility(View.GONE);
                holder.contentImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds or reuses a row, applies font sizes, binds it with the room or one-to-one method,
     * then replaces every click listener so each captures the message and position bound now.
     * Listeners from the row's previous binding are overwritten, so none act on an old message.
     */
    @Override

    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        final ViewHolder holder;
        // A fresh row inflates row_chat_details without attaching it to parent, as list rows
        // require, and stores its view lookups in the tag; a recycled row gets its holder back
        // from that tag.
        if (rowView == null) {
            holder = new ViewHolder();
            rowView = LayoutInflater.from(activity).inflate(R.layout.row_chat_details, parent, false);
            holder.contentImage = rowView.findViewById(R.id.image_content);
            holder.contentImageId = rowView.findViewById(R.id.image_id_image);
            holder.nickText = rowView.findViewById(R.id.room_message_jid);
            holder.rainbowNickText = rowView.findViewById(R.id.room_message_jidnew);
            holder.usernameDivider = rowView.findViewById(R.id.username_message_divider);
            holder.avatar = rowView.findViewById(R.id.avater);
            holder.avatarMe = rowView.findViewById(R.id.avaterme);
            holder.contentText = rowView.findViewById(R.id.text_content);
            holder.threadCard = rowView.findViewById(R.id.lyt_thread);
            holder.parentLayout = rowView.findViewById(R.id.lyt_parent);
            holder.statusIcon = rowView.findViewById(R.id.image_status);
            holder.selectionMark = rowView.findViewById(R.id.viow);
            holder.playButton = rowView.findViewById(R.id.playaudio);
            holder.transferButton = rowView.findViewById(R.id.send);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ChatMessage message = getItem(position);

        holder.nickText.setTextSize(fontSize);
        holder.rainbowNickText.setTextSize(fontSize + 1);
        holder.contentText.setTextSize(fontSize);
        // One-to-one rows hide the nick views here, because bindMessage does not touch them and a
        // recycled room row may have left them visible.
        if (message.isMuc()) {
            bindRoomMessage(holder, message, position);
        } else {
            holder.nickText.setVisibility(View.GONE);
            holder.rainbowNickText.setVisibility(View.GONE);
            holder.usernameDivider.setVisibility(View.GONE);
            bindMessage(holder, message);
        }

        // Selection is stored on the message, so it survives recycling; the marker and the
        // background color are set from it on every bind.
        if (message.isSelected()) {
            holder.selectionMark.setVisibility(View.VISIBLE);
        } else {
            holder.selectionMark.setVisibility(View.GONE);

        }
        holder.parentLayout.setBackgroundColor(message.isSelected() ? activity.getResources().getColor(R.color.colorPrimaryvioe) : 0xFCF2F2);



        // Handles image transfers: own images upload and received images download, and nothing
        // starts while progressByMessage holds the message's id.
        holder.transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!progressByMessage.containsKey(message.getId())) {

                    if (message.isMine()) {

                        new ImageUploadTask(holder, message).execute(new String[0]);
                    } else {
                        new FileDownloadTask(holder, message).execute(new String[0]);
                    }
                }

            }
        });
        // Only "msg" and "status" messages react. Outside multi-select mode a tap opens the
        // message menu anchored on the bubble; in multi-select mode it toggles selection,
        // refreshes the list and dispatches event 16 with the room or contact jid.
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (message.getType().contains("msg") || message.getType().contains("status")) {
                    if (ActivityChatDetails.chatMode != ActivityChatDetails.ChatMode.multi) {
                        ActivityChatDetails.showMessageMenu(holder.threadCard, getItem(position).getBody(), getItem(position));

                    } else {

                        message.setSelected(!message.isSelected());
                        notifyDataSetChanged();

                        Bundle bundle = new Bundle();
                        bundle.putString("jid", message.getMember().jid);
                        org.alvenex.android.talk.AppState.eventDispatcher.dispatch(16, "", bundle, null);
                    }
                }


            }
        });

        // A long press switches the chat into multi-select mode and toggles this message;
        // returning true consumes the press so the click listener does not also fire.
        holder.parentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {

                if (message.getType().contains("msg") || message.getType().contains("status")) {

                    ActivityChatDetails.chatMode = ActivityChatDetails.ChatMode.multi;

                    if (message.isSelected()) {
                        message.setSelected(false);
                    } else {
                        message.setSelected(true);
                    }
                    notifyDataSetChanged();
                    Bundle bundle = new Bundle();
                    bundle.putString("jid", message.getMember().jid);
                    org.alvenex.android.talk.AppState.eventDispatcher.dispatch(16, "", bundle, null);

                }
                return true;
            }
        });
        // Opens the full-screen viewer, passing only the file name of the message's uri as the
        // "position" extra.
        holder.contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                File imgFile = new File(message.getUri());

                Intent i = new Intent(activity, FullScreenViewActivity.class);
                i.putExtra("position", imgFile.getName());
                activity.startActivity(i);
            }
        });

        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nicks of one character, including the ":" placeholder, are ignored; otherwise
                // the profile opens for the occupant address "room jid/nick".
                if ((message.getNick() != null) && (message.getNick().length() > 1)) {
                    String occupantJid = message.getMember().jid + "/" + message.getNick();
                    Intent intent = new Intent(activity, PageProfailShow.class);
                    intent.putExtra("jid", occupantJid);
                    activity.startActivity(intent);
                }

            }
        });

        holder.avatarMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same profile action as the occupant avatar, using the nick stored on the user's
                // own message.
                if ((message.getNick() != null) && (message.getNick().length() > 1)) {
                    String occupantJid = message.getMember().jid + "/" + message.getNick();
                    Intent intent = new Intent(activity, PageProfailShow.class);
                    intent.putExtra("jid", occupantJid);
                    activity.startActivity(intent);
                }

            }
        });

        return rowView;
    }

}
