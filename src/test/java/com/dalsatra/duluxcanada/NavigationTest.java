/*
 * Walks the drawer tabs and the back stack: the scan tab comes first, other tabs replace it, and a
 * colour detail is pushed above the library list. Back then pops the detail, returns to the first
 * tab and finally finishes the activity.
 */
package com.dalsatra.duluxcanada;

import com.dalsatra.duluxcanada.ui.ColorDetailFragment;
import com.dalsatra.duluxcanada.ui.LibraryBrowserFragment;
import com.dalsatra.duluxcanada.ui.ScanFragment;
import com.dalsatra.duluxcanada.ui.SwatchBrowserFragment;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class NavigationTest extends AppTest {

    @Test
    public void drawerTabsSwitchScreensAndBackReturnsToTheFirstTabThenLeaves() {
        startMain();
        ScanFragment scan = (ScanFragment) current();
        assertTrue(activity.findViewById(R.id.bottom_button).isShown());

        drawer(R.id.nav_swatches);
        assertTrue(current() instanceof SwatchBrowserFragment);
        drawer(R.id.nav_paint_library);
        LibraryBrowserFragment library = (LibraryBrowserFragment) current();
        assertFalse(upArrowShown());

        // a colour's detail is pushed above the list: the up arrow shows and back pops it
        android.widget.ListView list = library.getView().findViewById(R.id.library_list);
        list.performItemClick(null, 0, 0);
        assertTrue(current() instanceof ColorDetailFragment);
        assertTrue(upArrowShown());
        activity.onBackPressed();
        assertSame(library, current());
        assertFalse(upArrowShown());

        // back on another tab goes to the first tab, back there leaves
        activity.onBackPressed();
        // assertSame checks the very instance kept at the start, so the first tab's fragment is
        // reused, not rebuilt.
        assertSame(scan, current());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private boolean upArrowShown() {
        // The drawer toggle shows the up arrow exactly when its drawer indicator is turned off.
        return !activity.drawerToggle.isDrawerIndicatorEnabled();
    }
}
