/*
 * Checks the track-info dialog that Audio75005 shows for the first row, both for a bundled asset
 * track and for a live stream. For assets, Robolectric's metadata retriever is given tags keyed by
 * the asset's file descriptor and offset. For streams, a local HTTP server answers /7.html with
 * the status code and page held in fields, which each test sets before choosing the item. setUp
 * starts the server on a free port, launchWithStream saves a one-track playlist pointing at it
 * before launching, and tearDown stops it.
 */
package com.evretec.golfing.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final ServiceHost host = new ServiceHost();
    private HttpServer server;
    /**
     * The handler reads these at request time, so a test can change them between requests on the
     * same server.
     */
    private int code;
    private String page;

    /** Chooses "track info" (context group 6) on the first row. */
    private void choose(Audio75005 activity) {
        ServiceHost.choose(activity, 6, 0);
        host.run();
    }

    /**
     * Also used by RingtoneTest; the saved playlist has one LIVE_STREAM track titled Golf Radio.
     */
    static void savePlaylist(String streamUrl) throws Exception {
        ServiceHost.savePlaylist(new AudioItem(streamUrl, "Golf Radio", null, AudioItem.TrackType.LIVE_STREAM));
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which launchWithStream reads back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            // Sends the exact body length, so the response has a fixed size rather than chunks.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Audio75005 launchWithStream() throws Exception {
        // The track URL points at this server, whose only answered path is /7.html, the page the
        // dialog's figures come from.
        savePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/live;stream.mp3");
        return host.launch().get();
    }

    /**
     * Returns null for a view that is not visible, so a test can assert that a section was hidden.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void showsTheTagsOfAnAssetTrack() throws Exception {
        // Makes the retriever key file descriptors as asset@offset, so the source built here
        // equals the one made when the app opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = host.app.getAssets().openFd("golf_swing.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Swing");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pro");
        // 65000 ms must be shown as 1:05, minutes and two-digit seconds.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        fd.close();
        choose(host.launch().get());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title: Swing\nArtist: Pro\nDuration: 1:05", text(dialog, android.R.id.message));
    }

    @Test
    public void showsAStreamsFiguresFromItsStatusPage() throws Exception {
        code = 200;
        // Read against the expected text below: 12 listeners, 20 unique, 30 peak, 100 max, 128
        // kbps, and the last field becomes the song line.
        page = "<html><body>12,1,30,100,20,128,Tiger Tees Off</body></html>";
        choose(launchWithStream());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String nl = System.lineSeparator();
        // Title, a blank line, then the song, all joined with the platform line separator.
        assertEquals("Golf Radio" + nl + nl + "Tiger Tees Off", text(dialog, R.id.title_text));
        assertEquals(String.join(nl, "Online", "Listeners: 12 (20 unique)", "Peak listeners: 30",
                "Max listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void showsNoFiguresForAnotherPage() throws Exception {
        Audio75005 activity = launchWithStream();
        // A 404, and a 200 page without figures, must both hide the figures and show only the
        // title, while the raw page is kept in lastBad7Html.
        Object[][] answers = {{404, "<html><body>Not Found</body></html>"}, {200, "<html><body>Listen in</body></html>"}};
        for (Object[] answer : answers) {
            code = (Integer) answer[0];
            page = (String) answer[1];
            choose(activity);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Golf Radio", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertEquals(page, activity.lastBad7Html);
        }
    }
}
