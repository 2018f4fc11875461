package jp.ralnetro.android.smartphonebook.activity;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;

import java.util.ArrayList;

/** Waits (at most 5 s) until a list that loaders or threads fill shows the given number of rows. */
public final class ListSettling {

    private ListSettling() {
    }

    public static ListView settle(View root, int listId, int rows) throws InterruptedException {
        ListView list = null;
        for (int i = 0; i < 250 && (list == null || list.getChildCount() < rows); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            list = root.findViewById(listId);
        }
        return list;
    }

    /** Taps the one shown view that reads the given label, as a user picks a button by its word. */
    public static void tapLabel(Activity activity, int label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertTrue(found.get(0).isEnabled());
        found.get(0).performClick();
    }
}
