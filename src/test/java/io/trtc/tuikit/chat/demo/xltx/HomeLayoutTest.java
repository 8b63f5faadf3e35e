/*
 * Builds the home search entry in a Robolectric application context and checks its row: the first
 * child shows the icon in a typeface other than the default, the second shows the search hint, and
 * a click on the row runs the passed callback once.
 */
package io.trtc.tuikit.chat.demo.xltx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeLayoutTest {
    @Test
    public void searchEntryShowsItsIconInThePinnedFontAndOpensOnTap() {
        Context context = RuntimeEnvironment.getApplication();
        AtomicInteger opened = new AtomicInteger();
        ViewGroup root = (ViewGroup) HomeLayout.searchEntry(context, opened::incrementAndGet);
        ViewGroup row = (ViewGroup) root.getChildAt(0);
        Typeface icon = ((TextView) row.getChildAt(0)).getTypeface();
        assertNotNull(icon);
        assertNotEquals(Typeface.DEFAULT, icon);
        assertEquals("搜索聊天、联系人", ((TextView) row.getChildAt(1)).getText().toString());
        row.performClick();
        assertEquals(1, opened.get());
    }
}
