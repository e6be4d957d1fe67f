/*
 * Fetches a stream's status page off the main thread and turns it into TrackMetadata.
 * doInBackground builds the page url from the stream url's protocol, host and port, then reads the
 * body, or the error body on a non-200 reply. parse splits the body into its seven fields. The raw
 * text is kept in html so that onPostExecute can hand it to onNotFound when there is no result. On
 * cancel only onCancelled is called.
 */
package com.evretec.golfing.sounds;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a Shoutcast server's status page, http://host:port/7.html of the stream's url, whose body
 * is "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class ShoutcastTask extends AsyncTask<String, Void, TrackMetadata> {
    public interface CompletionListener {
        void onSuccess(TrackMetadata metadata);

        void onNotFound(String html);

        void onCancelled();
    }

    /**
     * DOTALL lets the body span lines, and the greedy group runs to the last closing body tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final CompletionListener listener;
    /**
     * Set on the worker thread and read in onPostExecute. It stays null when the request fails
     * before any body is read, or when there is no error stream.
     */
    private String html;

    public ShoutcastTask(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast serves the stream itself, not the page, to clients other than browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A timeout throws SocketTimeoutException, an IOException, so after 15 s without a
            // connect or a read the result is null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A non-200 body is kept for onNotFound but never parsed.
            boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            html = read(ok ? connection.getInputStream() : connection.getErrorStream());
            return ok ? parse(html) : null;
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            listener.onSuccess(metadata);
        } else {
            listener.onNotFound(html);
        }
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }

    /**
     * getErrorStream can return null, which gives null here. Otherwise the bytes are decoded as
     * UTF-8 and the stream is always closed.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static TrackMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas inside the song title: "5,1,9,100,4,128,Fore, Again" yields
        // the title "Fore, Again". A body with fewer than seven fields gives null.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Any number field that is not an integer gives null, so the page ends up in
            // onNotFound.
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
