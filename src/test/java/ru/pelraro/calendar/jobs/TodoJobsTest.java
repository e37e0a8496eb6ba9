package ru.pelraro.calendar.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.SignedIn;
import ru.pelraro.calendar.activity.AddEntityActivity;
import ru.pelraro.calendar.activity.PreviewEntityActivity;

/** Job 9: todos made on the tasks page, completed, edited and deleted reach the server. */
@RunWith(RobolectricTestRunner.class)
public class TodoJobsTest {
    @Rule
    public final SignedIn app = new SignedIn();

    private JsonObject todo(String summary) throws Exception {
        JsonArray todos = app.call("anna@pelraro.ru", "anna-secret", "GET", "/api/v1/todo/", null).getAsJsonArray("data");
        for (int i = 0; i < todos.size(); i++) {
            if (todos.get(i).getAsJsonObject().get("summary").getAsString().equals(summary)) {
                return todos.get(i).getAsJsonObject();
            }
        }
        return null;
    }

    /** The date that many days from today, as a todo's dtend. */
    private static String day(int fromToday) {
        // Adds whole days of 86,400,000 ms each to the current time and formats the result as a
        // local date: day(0) is today, day(1) is tomorrow; the L suffix keeps the product in long.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
    }

    @Test
    public void todosAreAddedCompletedEditedAndDeleted() throws Exception {
        app.signIn("anna@pelraro.ru", "anna-secret");
        View page = app.home.findViewById(R.id.view_pager);
        // Switches to the Tasks tab; the idle lets its page appear before its views are used.
        SignedIn.text(app.home.findViewById(R.id.tabs), "Tasks").performClick();
        SignedIn.idle(100);
        page.findViewById(R.id.rl__base_add_quick_todo).performClick();
        ((EditText) page.findViewById(R.id.et__add_quick_todo)).setText("Buy milk");
        SignedIn.tap(page.findViewById(R.id.rb__today));
        page.findViewById(R.id.brb__add_quick_todo).performClick();
        SignedIn.until(() -> todo("Buy milk") != null);
        assertEquals("needs-action", todo("Buy milk").get("status").getAsString());
        // Choosing the today option must set dtend to today's date.
        assertEquals(day(0), todo("Buy milk").get("dtend").getAsString());

        app.home.findViewById(R.id.ib__actionbar_main_right).performClick();
        AddEntityActivity add = SignedIn.follow(app.home, AddEntityActivity.class);
        ((EditText) add.findViewById(R.id.et__todo_name)).setText("Call Boris");
        SignedIn.tap(add.findViewById(R.id.rb__tomorrow));
        add.findViewById(R.id.ib__actionbar_main_right).performClick();
        SignedIn.back(add, app.home);
        SignedIn.until(() -> todo("Call Boris") != null);
        // The tomorrow option on the full form must set dtend to day(1).
        assertEquals(day(1), todo("Call Boris").get("dtend").getAsString());

        SignedIn.until(() -> SignedIn.text(page, "Buy milk") != null);
        ((View) SignedIn.text(page, "Buy milk").getParent()).findViewById(R.id.status_image).performClick();
        SignedIn.until(() -> todo("Buy milk").get("status").getAsString().equals("completed"));
        assertEquals("completed", todo("Buy milk").get("status").getAsString());

        SignedIn.text(page, "Call Boris").performClick();
        PreviewEntityActivity preview = SignedIn.follow(app.home, PreviewEntityActivity.class);
        preview.findViewById(R.id.ib__actionbar_edit).performClick();
        AddEntityActivity edit = SignedIn.follow(preview, AddEntityActivity.class);
        ((EditText) edit.findViewById(R.id.et__todo_name)).setText("Call Boris again");
        SignedIn.tap(edit.findViewById(R.id.rb__today));
        edit.findViewById(R.id.ib__actionbar_main_right).performClick();
        SignedIn.back(edit, preview);
        SignedIn.until(() -> todo("Call Boris again") != null);
        // The due date is moved from tomorrow to today by the edit.
        assertEquals(day(0), todo("Call Boris again").get("dtend").getAsString());

        preview.findViewById(R.id.ib__actionbar_edit).performClick();
        edit = SignedIn.follow(preview, AddEntityActivity.class);
        // Removal asks for confirmation; after it the form and the preview both close back to
        // Home.
        edit.findViewById(R.id.btn__remove_todo).performClick();
        SignedIn.press("Delete");
        SignedIn.back(edit, preview);
        SignedIn.back(preview, app.home);
        SignedIn.until(() -> todo("Call Boris again") == null);
        assertEquals(null, todo("Call Boris again"));
    }

    @Test
    public void todoPreviewRestoredAfterTheAppWasStoppedStillRemovesIt() throws Exception {
        app.call("anna@pelraro.ru", "anna-secret", "POST", "/api/v1/todo/", "{\"summary\":\"Buy milk\",\"status\":\"needs-action\",\"tz\":\"UTC\"}");
        app.signIn("anna@pelraro.ru", "anna-secret");
        SignedIn.text(app.home.findViewById(R.id.tabs), "Tasks").performClick();
        SignedIn.idle(200);
        SignedIn.text(app.home.findViewById(R.id.view_pager), "Buy milk").performClick();
        PreviewEntityActivity preview = SignedIn.follow(app.home, PreviewEntityActivity.class);
        // the system ends the app behind the preview: its saved state comes back from a parcel
        Bundle state = new Bundle();
        // pause and stop come before saveInstanceState, as when the system stops the app.
        SignedIn.controller(preview).pause().stop().saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        // Writing the state to a Parcel and reading it back means the new activity gets a state
        // rebuilt from bytes, with no objects shared with the old instance.
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        // The new preview is built from the old intent and set up with the restored state, as the
        // system would recreate it.
        preview = Robolectric.buildActivity(PreviewEntityActivity.class, preview.getIntent())
                .setup(parcel.readBundle(PreviewEntityActivity.class.getClassLoader())).get();
        preview.findViewById(R.id.ib__actionbar_remove).performClick();
        SignedIn.press("OK");
        // the removal goes back to Home, which sends it
        assertEquals(todo("Buy milk").get("uid").getAsString(),
                shadowOf(preview).getResultIntent().getStringExtra("biz.cactussoft.mail.calendar.extras.UID"));
    }
}
