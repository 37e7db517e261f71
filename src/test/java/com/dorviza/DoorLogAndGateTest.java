/*
 * Drives the door log and the gate commands against the local home server from TestSupport,
 * started in @Before. openDoorLog goes through MainActivity's "Historia" menu entry and launches
 * the snapshot screen from the intent it records. The probe test instead runs a raw socket server,
 * so that a cut-off or silent reply must give 404. The gate test counts server requests before the
 * menu taps and compares only the new ones.
 */
package com.dorviza;

import static com.dorviza.TestSupport.*;
import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorviza.intercom.IntercomSnapshotActivity;
import com.dorviza.server.ServerProbe;
import com.dorviza.server.ServerUrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/** Jobs 13 and 14: the door log and the gate, from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class DoorLogAndGateTest {

    @Before
    public void server() throws Exception {
        // Later calls to homeServer in a test read its request list.
        homeServer();
    }

    private static IntercomSnapshotActivity openDoorLog() {
        MainActivity main = startApp();
        // Takes whatever MainActivity started during creation, so the started call after the menu
        // tap returns the history screen's intent.
        started(main);
        menu(main, "Historia");
        return launch(IntercomSnapshotActivity.class, started(main));
    }

    @Test
    public void doorLogShowsEachSnapshotUnderItsTimeAndZoomsOnTap() {
        serverSettings(PASSWORD, "localhost", "localhost");
        IntercomSnapshotActivity log = openDoorLog();

        LinearLayout list = log.findViewById(R.id.snapshotsLayout);
        // The first child is the snapshot's time label and the second its decoded image, which
        // must be 64 pixels wide as served.
        assertEquals(2, list.getChildCount());
        assertEquals("2026-12-16 08-15", ((TextView) list.getChildAt(0)).getText().toString());
        BitmapDrawable image = (BitmapDrawable) ((ImageView) list.getChildAt(1)).getDrawable();
        assertEquals(64, image.getBitmap().getWidth());

        // The layout root: the first tap must scale it to 2 and the second back to 1.
        View screen = ((ViewGroup) log.findViewById(android.R.id.content)).getChildAt(0);
        screen.performClick();
        assertEquals(2f, screen.getScaleX(), 0f);
        screen.performClick();
        assertEquals(1f, screen.getScaleY(), 0f);
    }

    @Test
    public void doorLogIsEmptyWhenTheServerRefuses() {
        serverSettings("wrong", "localhost", "localhost");
        IntercomSnapshotActivity log = openDoorLog();

        // A refused request adds nothing to the list.
        assertEquals(0, ((LinearLayout) log.findViewById(R.id.snapshotsLayout)).getChildCount());
    }

    @Test
    public void probeFailsWhenTheBodyBreaksOffOrNeverComes() throws Exception {
        serverSettings(PASSWORD, "localhost", "localhost");
        // Port 0 picks a free port; the server listens on loopback only, with a backlog of 50.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket cut = server.accept()) {
                // The request is read first, so the client has finished sending before the broken
                // reply arrives.
                cut.getInputStream().read(new byte[4096]);
                // The chunk header announces 9 bytes, but only 4 follow before the socket closes,
                // so the body breaks off.
                cut.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n9\r\n{\"a\"".getBytes());
            } catch (IOException ignored) {
            }
            // The second connection is read without any reply. The 8000 ms read timeout bounds the
            // thread, and the try-with-resources also closes the listening socket afterwards.
            try (server; Socket silent = server.accept()) {
                silent.setSoTimeout(8000);
                while (silent.getInputStream().read() >= 0) {
                }
            } catch (IOException ignored) {
            }
        }).start();
        ServerProbe doorLog = new ServerProbe(new ServerUrl(ServerUrl.Protocol.HTTP, "127.0.0.1:" + server.getLocalPort() + "/intercom/door-log"));

        assertEquals(404, doorLog.probe());
        long start = System.currentTimeMillis();
        // The silent case must also give 404 in under 6000 ms. That is below the thread's 8000 ms
        // timeout, so the probe's own limit must end the wait.
        assertEquals(404, doorLog.probe());
        assertTrue(System.currentTimeMillis() - start < 6000);
    }

    @Test
    public void gateMenuSetsTheGateForTheSipUser() throws Exception {
        serverSettings(PASSWORD, "localhost", "localhost");
        settings("sipUser", SIP_USER);
        MainActivity main = startApp();
        // Counted after startApp, so requests made during startup are excluded from the
        // comparison.
        int seen = homeServer().requests().size();

        menu(main, "Brama");
        menu(main, "Furtka");

        // One request per tap, in tap order, each answered with status 200.
        assertEquals(List.of("GET /http-gate/set/brama-panel 200", "GET /http-gate/set/furtka-panel 200"), requestsSince(seen));
    }
}
