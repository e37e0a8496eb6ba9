/*
 * Checks that an event saved without a connection reaches the server only after connectivity
 * returns. The test saves the active network info, clears it and broadcasts the loss, then adds an
 * event through the editor and confirms the server has none. It then restores the network info,
 * broadcasts again and polls the server until the queued event arrives.
 */
package ru.pelraro.calendar.jobs;

import static ru.pelraro.calendar.SignedIn.ANNA;
import static ru.pelraro.calendar.SignedIn.ANNA_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.SignedIn;
import ru.pelraro.calendar.activity.AddEntityActivity;

/** Job 15: an edit made without a connection is queued and sent when CONNECTIVITY_CHANGE reports it back. */
@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest {

    @Rule
    public final SignedIn app = new SignedIn();

    private JsonArray stored(String kind) throws Exception {
        return app.call(ANNA, ANNA_PASSWORD, "GET", "/api/v1/" + kind + "/", null).getAsJsonArray("data");
    }

    /**
     * The no-connectivity extra is the opposite of connected. Callers set the active network info
     * before each broadcast, so a receiver that asks the manager sees a matching state.
     */
    private static void connectivity(boolean connected) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
    }

    @Test
    public void eventAddedOfflineIsSentWhenTheConnectionComesBack() throws Exception {
        app.signIn(ANNA, ANNA_PASSWORD);
        ConnectivityManager cm = (ConnectivityManager) app.home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        connectivity(false);
        app.home.findViewById(R.id.ib__actionbar_main_right).performClick();
        AddEntityActivity add = SignedIn.follow(app.home, AddEntityActivity.class);
        ((EditText) add.findViewById(R.id.et__event_name)).setText("Offline lunch");
        add.findViewById(R.id.ib__actionbar_main_right).performClick();
        SignedIn.back(add, app.home);
        // Gives any send half a second, then checks that the server still has no event.
        SignedIn.idle(500);
        assertEquals(0, stored("event").size());

        // The network info is restored before the broadcast so the reconnect is visible when the
        // receiver runs.
        shadowOf(cm).setActiveNetworkInfo(online);
        connectivity(true);
        SignedIn.until(() -> stored("event").size() > 0);
        assertEquals("Offline lunch", stored("event").get(0).getAsJsonObject().get("summary").getAsString());
    }
}
