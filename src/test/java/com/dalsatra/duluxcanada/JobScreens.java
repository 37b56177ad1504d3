package com.dalsatra.duluxcanada;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import org.junit.Before;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** What a person sees and taps on the app's screens: toolbar items, list rows, labels, intents. */
public abstract class JobScreens extends AppTest {

    /** FileProvider caches each authority's folders statically: drop the previous test's files dir. */
    @Before
    public void forgetFileProviderPaths() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** An item of the toolbar menu as the shown screen has built it. */
    protected MenuItem menuItem(int id) {
        shadowOf(getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    protected void tapMenu(int id) {
        menuItem(id);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    /** A view of the shown screen. */
    protected <T extends View> T shown(int id) {
        return current().getView().findViewById(id);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** One label's text in each row of a list (headers left out), as its adapter draws the rows. */
    protected static List<String> rows(ListView list, int labelId) {
        List<String> texts = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            texts.add(text(list.getAdapter().getView(i, null, list), labelId));
        return texts;
    }

    protected static List<String> names(ListView list) {
        return rows(list, R.id.color_name_label);
    }

    protected void tapRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(getMainLooper()).idle();
    }

    /** Long-presses a row of the laid-out list (the row is the anchor of the popup it opens). */
    protected void longPressRow(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
        shadowOf(getMainLooper()).idle();
    }

    protected Intent startedIntent() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
