/*
 * Tests the moments tab and its composer on a 411 by 2000 dp screen, so a long feed fits. Posts
 * are made through the backend multipart API, image pickers are answered through the activity
 * shadow, and a drag gesture triggers the refresh. LargeImages is a content provider registered in
 * one test to report a picture over the size limit.
 */
package io.trtc.tuikit.chat.demo.xltx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.OpenableColumns;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

/** The 朋友圈 tab and its composer: the feed of self and friends, posting, the cover, likes and comments. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = ClientApplication.class, qualifiers = "w411dp-h2000dp")
public class MomentsActivityTest extends ScreenTest {
    private void post(BusinessApi.Session author, String text, List<Uri> images) throws Exception {
        // Posts the text as a form field and the images under the files part name.
        api.multipart(author, "/api/v1/moments", Collections.singletonMap("text", text), "files", images);
    }

    /** Answers the picker that the current screen started last with these images. */
    private void pick(Uri... images) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        // The first image always goes in the data URI; two or more also go in ClipData, which
        // starts with the first one and gets the rest added in order.
        Intent data = new Intent().setData(images[0]);
        if (images.length > 1) {
            ClipData clip = ClipData.newRawUri("", images[0]);
            for (int i = 1; i < images.length; i++) clip.addItem(new ClipData.Item(images[i]));
            data.setClipData(clip);
        }
        shadow.receiveResult(request, Activity.RESULT_OK, data);
        settle();
    }

    /** A drag down from below the cover picture (the picture itself takes taps: it sets the cover). */
    private void pullDown() {
        ListView list = first(ListView.class, 0);
        long now = SystemClock.uptimeMillis();
        // Down at y 320, below the cover, and up 50 ms later at y 1000, a 680 pixel drag with no
        // move events between.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 320, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 1000, 0));
        settle();
    }

    @Test
    public void feedShowsSelfAndFriendsAndPullsNewPosts() throws Exception {
        BusinessApi.Session friend = member("13500000002", "乙");
        BusinessApi.Session stranger = member("13500000003", "丙");
        BusinessApi.Session me = member("13500000001", "甲");
        befriend(me.userId, friend.userId);
        post(friend, "乙的动态", Collections.emptyList());
        post(stranger, "丙的动态", Collections.emptyList());
        post(me, "甲的动态", Collections.emptyList());
        signedIn(me);
        tap("朋友圈");
        await("乙的动态");
        await("甲的动态");
        // The stranger is not a friend, so their post is left out of my feed.
        assertFalse(texts(screen()).contains("丙的动态"));

        post(friend, "乙的新动态", Collections.emptyList());
        pullDown();
        await("乙的新动态");
    }

    @Test
    public void composerPostsTextAndImagesWithinItsLimits() throws Exception {
        Robolectric.setupContentProvider(LargeImages.class, LargeImages.AUTHORITY);
        signedIn("13500000011", "丁");
        tap("朋友圈");
        await("轻触设置封面");
        tap("发表朋友圈");
        follow(MomentsActivity.class);
        EditText text = first(EditText.class, 0);
        text.setText("长".repeat(600));
        // The field caps input at 500 characters: 600 are typed, 500 remain.
        assertEquals(500, text.length());
        text.setText("今天天气好");

        tap("选择图片");
        Uri[] ten = new Uri[10];
        for (int i = 0; i < 10; i++) ten[i] = png("pick" + i + ".png");
        pick(ten);
        // Ten picks exceed the nine-image limit.
        await("最多可选 9 张图片");
        tap("选择图片");
        pick(Uri.parse("content://" + LargeImages.AUTHORITY + "/big.png"));
        first(Button.class, 0).performClick();
        // The provider reports 19 × 1024 × 1024 = 19,922,944 bytes, over the 18 MB total.
        await("图片总大小请控制在 18 MB 以内");
        tap("移除图片 1");
        tap("选择图片");
        pick(ten[0], ten[1]);
        first(Button.class, 0).performClick();
        await("已发布");
        // After posting, the composer finishes with RESULT_OK; that result is passed back to the
        // main screen, which must then show the new post.
        assertTrue(activity.isFinishing());

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        activity = main;
        Intent composer = Shadows.shadowOf(main).peekNextStartedActivityForResult().intent;
        Shadows.shadowOf(main).receiveResult(composer, Activity.RESULT_OK, null);
        await("今天天气好");
    }

    @Test
    public void coverIsSetFromAPickedImage() throws Exception {
        signedIn("13500000021", "戊");
        tap("朋友圈");
        await("轻触设置封面");
        tap("轻触设置封面");
        pick(png("cover.png"));
        await("封面已更新");
        // Once a cover is set, the hint changes from setting to changing the cover.
        await("轻触更换封面");
    }

    @Test
    public void likeCommentReplyViewAndDeleteOwnPost() throws Exception {
        BusinessApi.Session me = member("13500000031", "己");
        post(me, "己的动态", Collections.singletonList(png("mine.png")));
        signedIn(me);
        tap("朋友圈");
        await("己的动态");

        tap("动态操作");
        tap("赞");
        awaitCount("己", 3); // the cover, the post and its likes line
        tap("动态操作");
        tap("取消");
        // Unliking removes the likes line, leaving the cover and the post.
        awaitCount("己", 2);
        tap("动态操作");
        tap("评论");
        first(EditText.class, 0).setText("好");
        tap("发送");
        // Comments show as name：text, and replies as name回复name：text.
        await("己：好");
        tap("己：好");
        await("回复 己");
        first(EditText.class, 0).setText("谢谢");
        tap("发送");
        await("己回复己：谢谢");

        tap("查看动态图片 1");
        await("动态图片预览，轻触关闭");
        tap("动态图片预览，轻触关闭");

        tap("动态操作");
        // The first 删除 is the menu item, the second confirms it.
        tap("删除");
        tap("删除");
        await("已删除");
        assertFalse(texts(screen()).contains("己的动态"));
    }

    /** A document provider whose one picture is 19 MB large. */
    public static final class LargeImages extends ContentProvider {
        static final String AUTHORITY = "xltx.test.large";

        @Override public boolean onCreate() { return true; }

        /**
         * Ignores the URI and columns and returns one row holding only the size column, so every
         * picture here reads as 19 MB.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.SIZE});
            // The long literal keeps the product in long arithmetic.
            cursor.addRow(new Object[] {19L * 1024 * 1024});
            return cursor;
        }

        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * The provider is read-only: insert, delete and update change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
