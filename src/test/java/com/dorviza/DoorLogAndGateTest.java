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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Jobs 13 and 14: the door log and the gate, from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class DoorLogAndGateTest {

    @Before
    public void server() throws Exception {
        homeServer();
    }

    private static IntercomSnapshotActivity openDoorLog() {
        MainActivity main = startApp();
        started(main);
        menu(main, "Historia");
        return launch(IntercomSnapshotActivity.class, started(main));
    }

    @Test
    public void doorLogShowsEachSnapshotUnderItsTimeAndZoomsOnTap() {
        serverSettings(PASSWORD, "localhost", "localhost");
        IntercomSnapshotActivity log = openDoorLog();

        LinearLayout list = log.findViewById(R.id.snapshotsLayout);
        assertEquals(2, list.getChildCount());
        assertEquals("2026-12-16 08-15", ((TextView) list.getChildAt(0)).getText().toString());
        BitmapDrawable image = (BitmapDrawable) ((ImageView) list.getChildAt(1)).getDrawable();
        assertEquals(64, image.getBitmap().getWidth());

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

        assertEquals(0, ((LinearLayout) log.findViewById(R.id.snapshotsLayout)).getChildCount());
    }

    @Test
    public void gateMenuSetsTheGateForTheSipUser() throws Exception {
        serverSettings(PASSWORD, "localhost", "localhost");
        settings("sipUser", SIP_USER);
        MainActivity main = startApp();
        int seen = homeServer().requests().size();

        menu(main, "Brama");
        menu(main, "Furtka");

        assertEquals(List.of("GET /http-gate/set/brama-panel 200", "GET /http-gate/set/furtka-panel 200"), requestsSince(seen));
    }
}
