/*
 * Checks that resource IDs taken from several R classes resolve to resources of the expected names
 * under the app's package. It also checks that those resources load: a formatted string, a color,
 * a font, a style, a view ID, a library's string and dimension, and a styleable with its
 * attribute. Each assertion pairs an R field with what the merged resources return for it.
 */
package io.trtc.tuikit.chat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Xml;
import androidx.core.content.res.ResourcesCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ids that the first commit's R classes give stand for the resources of those names. */
@RunWith(RobolectricTestRunner.class)
public class PinnedResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void givenIdsNameTheirResources() {
        assertEquals("com.xinliantianxia.app:string/xltx_packet_open_description",
                context.getResources().getResourceName(R.string.xltx_packet_open_description));
        // The string takes one format argument, which lands after the colon.
        assertEquals("红包：新年快乐", context.getString(R.string.xltx_packet_open_description, "新年快乐"));
        assertEquals(0xFFF5A524, context.getColor(R.color.xltx_packet_orange));
        // Only checks that the font loads at all.
        assertNotNull(ResourcesCompat.getFont(context, R.font.xltx_material_rounded));
        assertEquals("com.xinliantianxia.app:style/Theme.XinLianTianXia",
                context.getResources().getResourceName(R.style.Theme_XinLianTianXia));
        assertEquals("com.xinliantianxia.app:id/packet_card_greeting",
                context.getResources().getResourceName(R.id.packet_card_greeting));
        assertEquals("com.xinliantianxia.app:string/app_name",
                context.getResources().getResourceName(com.tencent.liteav.sdk.R.string.app_name));
        // A 16dp dimension equals 16 times the display density, rounded; at density 2.0 it would
        // be 32 pixels.
        assertEquals(context.getResources().getDimensionPixelSize(io.trtc.tuikit.atomicx.albumpicker.R.dimen.spacing_16),
                Math.round(16 * context.getResources().getDisplayMetrics().density));
    }

    @Test
    public void givenStyleableReadsItsAttribute() {
        // The attribute set comes from the layout's parser, and only the styleable's size is read
        // from the result.
        TypedArray values = context.obtainStyledAttributes(
                Xml.asAttributeSet(context.getResources().getLayout(R.layout.xltx_red_packet_card)),
                io.trtc.tuikit.atomicxcore.R.styleable.LiveCoreView);
        // One entry means the LiveCoreView styleable holds a single attribute.
        assertEquals(1, values.length());
        // A TypedArray is recycled once read.
        values.recycle();
        assertEquals("com.xinliantianxia.app:attr/viewType",
                context.getResources().getResourceName(io.trtc.tuikit.atomicxcore.R.attr.viewType));
    }
}
