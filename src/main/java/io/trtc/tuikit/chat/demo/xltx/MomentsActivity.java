/*
 * Shows a friends-only moments feed, either full screen in this activity or as a view embedded
 * elsewhere through timeline(). The Timeline view swaps a feed page and a composer page in and out
 * of itself. A feed load first reads the IM friend list, then posts those friend IDs to the
 * backend feed endpoint on a background pool and keeps only posts by friends or the signed-in
 * user. Cover uploads, publishing, likes, comments and deletes all go through mutate, which runs
 * one write at a time, cancels any running load and restarts it afterwards. The loading, busy and
 * composing flags and a load generation counter are shared, UI-thread state; background results
 * are posted back with runOnUiThread and dropped when stale or when the host is finishing.
 */
package io.trtc.tuikit.chat.demo.xltx;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.tencent.imsdk.v2.V2TIMFriendInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import io.trtc.tuikit.chat.app.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Friend-visible 朋友圈 (moments) timeline. */
public final class MomentsActivity extends AppCompatActivity {
  /**
   * Intent extra key. When true, the activity opens straight into the composer and reports
   * RESULT_OK after a successful publish; the embedded timeline relies on this to refresh.
   */
  private static final String COMPOSE = "compose";
  /**
   * Stays null when onCreate returns early because requireSession failed, which is why the
   * lifecycle callbacks below check it.
   */
  private Timeline body;

  /**
   * Opens the full-screen feed, not the composer.
   */
  public static void open(Activity activity) {
    activity.startActivity(new Intent(activity, MomentsActivity.class));
  }

  /** Friend-visible timeline view that can be embedded outside this activity. */
  public static View timeline(
      @NonNull AppCompatActivity activity,
      @NonNull BusinessApi api,
      @NonNull BusinessApi.Session session) {
    // Embedded mode: not standalone, no direct composer and no saved state, so composing happens
    // in a separate MomentsActivity launch rather than inside this view.
    return new Timeline(activity, api, session, false, false, null);
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    var application = (ClientApplication) getApplication();
    // Nothing is built when requireSession returns false, so body stays null.
    if (!application.requireSession(this)) return;
    // Edge-to-edge drawing; the insets listener below pads the content back inside the system
    // bars.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
        .setAppearanceLightStatusBars(true);
    // Saved state lets the composing flag, draft text and chosen pictures survive recreation.
    body =
        new Timeline(
            this,
            application.api,
            application.session,
            true,
            getIntent().getBooleanExtra(COMPOSE, false),
            state);
    // Padding is applied to the whole timeline, so both the feed and the composer pages sit inside
    // the bars.
    ViewCompat.setOnApplyWindowInsetsListener(
        body,
        (view, insets) -> {
          // The IME inset is included so the composer's text field and picture grid are pushed
          // above the keyboard.
          var bars =
              insets.getInsets(
                  WindowInsetsCompat.Type.systemBars()
                      | WindowInsetsCompat.Type.displayCutout()
                      | WindowInsetsCompat.Type.ime());
          view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
          // Insets are returned unconsumed, so child views still receive them.
          return insets;
        });
    setContentView(body);
  }

  @Override
  protected void onSaveInstanceState(@NonNull Bundle state) {
    // Guarded because body is null when the session check ended onCreate early.
    if (body != null) body.save(state);
    super.onSaveInstanceState(state);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Checks the session again on every return to the foreground, unless the activity is already
    // closing.
    if (!isFinishing()) ((ClientApplication) getApplication()).requireSession(this);
  }

  @Override
  public void onBackPressed() {
    // Timeline consumes back while a write is running or when leaving an in-activity composer;
    // otherwise the default back handling finishes the activity.
    if (body != null && body.handleBack()) return;
    super.onBackPressed();
  }

  /**
   * Root view holding exactly one page at a time, either the feed or the composer, swapped by
   * display(). It owns all feed data and UI state, and it must be used on the UI thread.
   */
  private static final class Timeline extends FrameLayout {
    private static final String MOMENTS = "/api/v1/moments";
    private static final int INK = 0xff192631, SUBTLE = 0xff536578, ACCENT = 0xff185bb4;
    private static final int BLUE = 0xff576b95, DIVIDER = 0xffd9e2ee, MEDIA_BACKGROUND = 0xfff1f5fa;
    /**
     * Upper bound on draft pictures, enforced in acceptImages and by the picker grid, which drops
     * its add tile at this count.
     */
    private static final int MAX_IMAGES = 9;
    /**
     * Combined size limit for one upload: 18 × 1024 × 1024 = 18,874,368 bytes, checked in
     * checkImageSizes.
     */
    private static final long MAX_IMAGE_BYTES = 18L * 1024L * 1024L;
    /** Background pool for API requests. */
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();

    private final AppCompatActivity activity;
    private final BusinessApi api;
    private final BusinessApi.Session session;
    private final boolean standalone;
    private final boolean directComposer;
    /**
     * Feed items as JSON objects from the server. like and comment update these objects in place,
     * and finishLoad replaces the whole list.
     */
    private final List<JSONObject> posts = new ArrayList<>();
    /**
     * Draft image URIs in the order chosen, without duplicates and at most MAX_IMAGES, because
     * acceptImages merges through a LinkedHashSet.
     */
    private final List<Uri> pictures = new ArrayList<>();
    /**
     * Avatar URLs and display names keyed by IM user ID. Both maps are swapped out together each
     * time a friend list fetch succeeds.
     */
    private final Map<String, String> faces = new HashMap<>();
    private final Map<String, String> friendNames = new HashMap<>();
    /**
     * IDs of posts whose long text is shown in full. The set survives adapter rebinds but is not
     * saved in instance state.
     */
    private final LinkedHashSet<Long> expandedPosts = new LinkedHashSet<>();
    /**
     * Last friend ID list that loaded. It is reused when a later friend-list fetch fails, and it
     * is sent as friendIds on like and comment requests.
     */
    private List<String> friendIds = Collections.emptyList();
    private MomentAdapter adapter;
    /**
     * Registered in onAttachedToWindow and unregistered on detach. imagePicker exists only in
     * standalone mode and composer only in embedded mode.
     */
    private ActivityResultLauncher<String[]> coverPicker;
    private ActivityResultLauncher<Intent> imagePicker;
    private ActivityResultLauncher<Intent> composer;
    /**
     * Only non-null while the composer page is shown; showFeed clears it.
     */
    private EditText draftField;
    private LinearLayout pictureList;
    private Button refreshButton;
    private Button publishButton;
    private ProgressBar feedProgress;
    private TextView feedStatus;
    private String coverUrl = "", displayName, ownerFace = "";
    private ImageView ownerAvatar, coverImage;
    private TextView ownerName, coverHint;
    /**
     * loading means a feed load is in flight, busy means a write from mutate is running, and
     * composing means the composer page is displayed.
     */
    private boolean loading, busy, composing;
    /**
     * Incremented by every fetch and by any write that cancels a running load. Each async step
     * carries its own number and stops if it no longer matches.
     */
    private int loadGeneration;
    /**
     * ID of the post whose action menu is open, or 0 when no menu is open.
     */
    private long actionPostId;
    private String draft = "";
    /**
     * Y of the last ACTION_DOWN while the list was scrolled to the top, or NaN when the touch
     * began elsewhere.
     */
    private float pullStart = Float.NaN;

    Timeline(
        @NonNull AppCompatActivity activity,
        @NonNull BusinessApi api,
        @NonNull BusinessApi.Session session,
        boolean standalone,
        boolean directComposer,
        Bundle state) {
      super(activity);
      this.activity = activity;
      this.api = api;
      this.session = session;
      this.standalone = standalone;
      this.directComposer = directComposer;
      displayName = session.displayName;
      setBackgroundColor(Color.WHITE);
      // Restores a draft and its pictures only when the view is rebuilt from saved state.
      if (state != null) {
        draft = state.getString("draft", "");
        ArrayList<Uri> saved = state.getParcelableArrayList("pictures");
        if (saved != null) pictures.addAll(saved);
      }
      // Reads as directComposer || (state present && composing saved): a recreated standalone
      // composer reopens on the composer page.
      if (directComposer || state != null && state.getBoolean("composing")) showComposer();
      else showFeed();
    }

    @Override
    protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Registry keys differ between the two modes, so an activity page and an embedded tab
      // register under separate names.
      var prefix = standalone ? "xltx_moments_activity_" : "xltx_moments_tab_";
      // register without a LifecycleOwner can be called at any time but must be unregistered by
      // hand, which onDetachedFromWindow does.
      if (standalone)
        imagePicker =
            activity
                .getActivityResultRegistry()
                .register(
                    prefix + "images",
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                      if (result.getResultCode() == RESULT_OK)
                        acceptImages(result.getData());
                    });
      else
        composer =
            activity
                .getActivityResultRegistry()
                .register(
                    prefix + "compose",
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                      // The launched composer activity sets RESULT_OK only after a successful
                      // publish, so the feed reloads just then.
                      if (result.getResultCode() == RESULT_OK) fetchFeed();
                    });
      // OpenDocument hands the chosen URI, or null on cancel, to saveCover.
      coverPicker =
          activity.getActivityResultRegistry()
              .register(
                  prefix + "cover", new ActivityResultContracts.OpenDocument(), this::saveCover);
      // While the composer is showing there is no feed page to fill; showFeed starts the load once
      // the user returns.
      if (!composing) {
        fetchFeed();
        loadOwnProfile();
      }
    }

    @Override
    protected void onDetachedFromWindow() {
      // Unregistering here keeps a detached view from receiving results, and the nulled fields
      // make later launch attempts no-ops.
      if (imagePicker != null) imagePicker.unregister();
      if (composer != null) composer.unregister();
      if (coverPicker != null) coverPicker.unregister();
      imagePicker = null;
      composer = null;
      coverPicker = null;
      super.onDetachedFromWindow();
    }

    void save(@NonNull Bundle state) {
      // draftField exists only while composing; otherwise draft already holds the latest text.
      if (composing) draft = draftField.getText().toString();
      state.putBoolean("composing", composing);
      state.putString("draft", draft);
      // Copied into an ArrayList because the Bundle API takes an ArrayList of Parcelables.
      state.putParcelableArrayList("pictures", new ArrayList<>(pictures));
    }

    boolean handleBack() {
      // Back is swallowed while a write is running, so the user cannot leave the page halfway
      // through a request.
      if (busy) return true;
      // An in-activity composer goes back to the feed and keeps its text. A direct composer
      // returns false so that the activity itself finishes.
      if (composing && !directComposer) {
        draft = draftField.getText().toString();
        showFeed();
        return true;
      }
      return false;
    }

    /**
     * Async callbacks check this before touching views, so work finishing after the activity
     * closes is dropped.
     */
    private boolean hostAlive() {
      return !activity.isFinishing() && !activity.isDestroyed();
    }

    private LinearLayout page() {
      var page = column();
      page.setBackgroundColor(Color.WHITE);
      return page;
    }

    /**
     * Replaces the single child, so the old page and its views are discarded.
     */
    private void display(@NonNull View view) {
      removeAllViews();
      addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private LinearLayout toolbar(@NonNull String title) {
      var row = new LinearLayout(activity);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setBackgroundColor(MEDIA_BACKGROUND);
      row.addView(
          iconButton(
              R.drawable.xltx_moments_back,
              "返回",
              () -> {
                // Falls back to finishing the activity when handleBack had nothing to undo.
                if (!handleBack()) activity.finish();
              }),
          new LinearLayout.LayoutParams(dp(56), dp(56)));
      var heading = label(title, 17, INK);
      heading.setTypeface(null, Typeface.BOLD);
      row.addView(heading, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      return row;
    }

    /**
     * In standalone mode the composer replaces the feed page here. When embedded, the composer
     * opens as a separate activity, and nothing happens if the launcher is unregistered because
     * the view is detached.
     */
    private void launchComposer() {
      if (busy) return;
      if (standalone) showComposer();
      else if (composer != null) composer.launch(new Intent(activity, MomentsActivity.class).putExtra(COMPOSE, true));
    }

    /**
     * Rebuilds the entire feed page each time, reassigning feedProgress, feedStatus,
     * refreshButton, the cover views and the adapter, so older references point at discarded
     * views.
     */
    private void showFeed() {
      composing = false;
      draftField = null;
      var page = page();
      if (standalone) page.addView(toolbar("朋友圈"));
      else {
        var heading = label("朋友圈", 24, INK);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setPadding(dp(16), 0, dp(16), 0);
        heading.setBackgroundColor(MEDIA_BACKGROUND);
        ViewCompat.setAccessibilityHeading(heading, true);
        page.addView(heading, new LinearLayout.LayoutParams(MATCH_PARENT, dp(62)));
      }
      var list = new ListView(activity);
      list.setDivider(new ColorDrawable(DIVIDER));
      list.setDividerHeight(dp(1));
      list.setHeaderDividersEnabled(false);
      list.setFooterDividersEnabled(false);
      list.setSelector(android.R.color.transparent);
      list.setVerticalScrollBarEnabled(false);
      // The cover and the status block are non-selectable list headers, so tapping them never
      // selects a row.
      list.addHeaderView(cover(), null, false);
      // Status header holding the spinner, the status text and the refresh button that
      // setFeedState toggles.
      var state = column();
      state.setGravity(Gravity.CENTER_HORIZONTAL);
      feedProgress = new ProgressBar(activity);
      feedProgress.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
      var progressParams = new LinearLayout.LayoutParams(dp(22), dp(22));
      progressParams.topMargin = dp(48);
      state.addView(feedProgress, progressParams);
      feedStatus = label("", 14, SUBTLE);
      feedStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
      state.addView(feedStatus);
      refreshButton = button("刷新", this::fetchFeed);
      state.addView(refreshButton);
      list.addHeaderView(state, null, false);
      var spacer = new View(activity);
      spacer.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, dp(48)));
      list.addFooterView(spacer, null, false);
      // Pull to refresh without a library. The start is recorded only if the list is at the top,
      // and on release a load starts when the finger moved down more than 64dp and the list is
      // still at the top. With density 2, 64dp is 128px, so a press at y=100 released at y=240
      // (140px) reloads.
      list.setOnTouchListener(
          (view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
              pullStart = view.canScrollVertically(-1) ? Float.NaN : event.getY();
            else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && !Float.isNaN(pullStart)
                && event.getY() - pullStart > dp(64)
                && !view.canScrollVertically(-1)) fetchFeed();
            // Returns false so the ListView still scrolls and handles clicks normally.
            return false;
          });
      adapter = new MomentAdapter();
      list.setAdapter(adapter);
      page.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
      display(page);
      // Passes the current loading flag so a page rebuilt during a running load shows its spinner
      // again.
      setFeedState(loading, "", false);
      // During construction the view is not yet attached, so the first load comes from
      // onAttachedToWindow; on later returns from the composer this reloads, and fetchFeed ignores
      // the call if a load is already running.
      if (isAttachedToWindow()) fetchFeed();
    }

    /**
     * show controls only the spinner. The refresh button is enabled from the loading and busy
     * fields, whatever is passed in.
     */
    private void setFeedState(boolean show, @NonNull String text, boolean showRefresh) {
      feedProgress.setVisibility(show ? VISIBLE : GONE);
      feedStatus.setText(text);
      feedStatus.setVisibility(text.isEmpty() ? GONE : VISIBLE);
      refreshButton.setEnabled(!loading && !busy);
      refreshButton.setVisibility(showRefresh ? VISIBLE : GONE);
    }

    /**
     * Header 346dp tall: a 300dp painted scene with the cover image over it. The 76dp avatar frame
     * sits 14dp above the bottom, from 256dp to 332dp, so it overlaps the cover's lower edge.
     */
    private View cover() {
      var cover = new FrameLayout(activity);
      cover.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, dp(346)));
      cover.addView(
          new CoverScene(activity), new FrameLayout.LayoutParams(MATCH_PARENT, dp(300)));
      // Transparent background so the CoverScene painting shows through until a cover image loads.
      coverImage = image("朋友圈封面");
      coverImage.setBackgroundColor(Color.TRANSPARENT);
      cover.addView(coverImage, new FrameLayout.LayoutParams(MATCH_PARENT, dp(300)));
      coverImage.setOnClickListener(
          view -> {
            // Cover changes are blocked while a write runs or while the picker is unregistered.
            if (!busy && coverPicker != null) coverPicker.launch(new String[] {"image/*"});
          });
      coverImage.setFocusable(true);
      coverHint = label("", 13, 0xb3ffffff);
      coverHint.setShadowLayer(dp(6), 0, 0, 0x88000000);
      var hintParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.START);
      hintParams.setMarginStart(dp(16));
      hintParams.topMargin = dp(228);
      cover.addView(coverHint, hintParams);
      var camera =
          iconButton(
              R.drawable.xltx_moments_camera, "发表朋友圈", this::launchComposer);
      var cameraParams = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.TOP | Gravity.END);
      cameraParams.topMargin = dp(6);
      cameraParams.setMarginEnd(dp(12));
      cover.addView(camera, cameraParams);
      var avatarFrame = new FrameLayout(activity);
      // The white rounded frame is 4dp larger than the 72dp avatar, which gives a 2dp border.
      avatarFrame.setBackground(rounded(Color.WHITE, 14));
      avatarFrame.addView(
          ownerAvatar = avatar("我的头像", ownerFace),
          new FrameLayout.LayoutParams(dp(72), dp(72), Gravity.CENTER));
      var avatarParams =
          new FrameLayout.LayoutParams(dp(76), dp(76), Gravity.BOTTOM | Gravity.END);
      avatarParams.setMarginEnd(dp(12));
      avatarParams.bottomMargin = dp(14);
      cover.addView(avatarFrame, avatarParams);
      ownerName = label(displayName.isEmpty() ? "我" : displayName, 18, Color.WHITE);
      ownerName.setSingleLine();
      ownerName.setEllipsize(TextUtils.TruncateAt.END);
      ownerName.setTypeface(null, Typeface.BOLD);
      ownerName.setGravity(Gravity.END);
      ownerName.setShadowLayer(dp(6), 0, 0, 0x88000000);
      var nameParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
      nameParams.setMarginStart(dp(16));
      // A 100dp end margin keeps the name clear of the avatar, which takes 76dp plus a 12dp
      // margin.
      nameParams.setMarginEnd(dp(100));
      nameParams.topMargin = dp(278);
      cover.addView(ownerName, nameParams);
      renderCover();
      return cover;
    }

    /** Loads the signed-in user's nickname and avatar for the cover. */
    private void loadOwnProfile() {
      // Asks the IM SDK for the signed-in user's profile. Results are posted to the UI thread, and
      // errors are ignored, so the name from the session remains.
      V2TIMManager.getInstance()
          .getUsersInfo(
              Collections.singletonList(session.userId),
              new V2TIMValueCallback<>() {
                @Override
                public void onSuccess(List<V2TIMUserFullInfo> users) {
                  if (users == null || users.isEmpty()) return;
                  var profile = users.get(0);
                  activity.runOnUiThread(
                      () -> {
                        // Skipped while composing because the feed views it would update are not
                        // on screen.
                        if (!hostAlive() || composing) return;
                        var nickname = profile.getNickName();
                        // An empty nickname keeps the previous display name; a null face URL
                        // becomes "" so later https checks fail cleanly.
                        if (!TextUtils.isEmpty(nickname)) displayName = nickname;
                        ownerFace = profile.getFaceUrl();
                        if (ownerFace == null) ownerFace = "";
                        ownerName.setText(displayName.isEmpty() ? "我" : displayName);
                        loadAvatar(ownerAvatar, ownerFace);
                        // Own posts read ownerFace and displayName at bind time, so rows are
                        // rebound to pick them up.
                        adapter.notifyDataSetChanged();
                      });
                }

                @Override
                public void onError(int code, String message) {}
              });
    }

    /**
     * Only an https URL with a host is loaded. Otherwise any pending Glide request is cleared and
     * the image emptied, revealing the painted scene, and the hint switches between its change and
     * set wording.
     */
    private void renderCover() {
      var loaded = isHttps(coverUrl);
      coverHint.setText(loaded ? "轻触更换封面" : "轻触设置封面");
      coverImage.setContentDescription(coverHint.getText());
      if (loaded)
        Glide.with(activity)
            .load(coverUrl)
            .centerCrop()
            .into(coverImage);
      else {
        Glide.with(activity).clear(coverImage);
        coverImage.setImageDrawable(null);
      }
    }

    /**
     * A null URI means the picker was cancelled. Uploads are refused while another write runs,
     * while composing, or once the host is closing.
     */
    private void saveCover(Uri uri) {
      if (uri == null || busy || composing || !hostAlive()) return;
      mutate(
          "封面保存失败",
          () -> {
            var files = Collections.singletonList(uri);
            // Runs on the network thread. An over-limit file throws an IOException whose message
            // mutate shows as the toast.
            checkImageSizes(files);
            return api.multipart(
                session, MOMENTS + "/cover", Collections.emptyMap(), "file", files);
          },
          result -> {
            // A missing cover field throws JSONException, which mutate turns into a generic error
            // toast.
            coverUrl = result.getString("cover");
            renderCover();
            toast("封面已更新");
          });
    }

    /**
     * First step of a load: fetch the friend list, then loadFeed, then finishLoad. Each step
     * checks the generation taken here.
     */
    private void fetchFeed() {
      if (loading || busy || composing || !hostAlive()) return;
      loading = true;
      var generation = ++loadGeneration;
      // The spinner shows only when there are no posts yet, so a refresh keeps the current posts
      // visible.
      setFeedState(posts.isEmpty(), "", false);
      // 20-second watchdog. If this same load is still running, it ends with a timeout message,
      // and a late response is dropped because loading is then false.
      feedStatus.postDelayed(
          () -> {
            if (hostAlive() && loading && generation == loadGeneration)
              finishLoad(generation, null, "加载超时，请刷新重试");
          },
          20_000);
      V2TIMManager.getFriendshipManager()
          .getFriendList(
              new V2TIMValueCallback<>() {
                @Override
                public void onSuccess(List<V2TIMFriendInfo> infos) {
                  var nextFaces = new HashMap<String, String>();
                  var nextNames = new HashMap<String, String>();
                  var ids = new LinkedHashSet<String>();
                  if (infos != null)
                    for (var info : infos) {
                      if (info == null) continue;
                      var id = info.getUserID();
                      // The signed-in user and empty IDs are left out; own posts are allowed
                      // separately by isVisibleAuthor.
                      if (TextUtils.isEmpty(id) || session.userId.equals(id)) continue;
                      ids.add(id);
                      var profile = info.getUserProfile();
                      var preferred = info.getFriendRemark();
                      // Name preference: non-blank friend remark, then profile nickname, then the
                      // raw user ID.
                      if ((preferred == null || preferred.trim().isEmpty()) && profile != null)
                        preferred = profile.getNickName();
                      if (TextUtils.isEmpty(preferred)) preferred = id;
                      nextNames.put(id, preferred);
                      if (profile != null) nextFaces.put(id, profile.getFaceUrl());
                    }
                  activity.runOnUiThread(
                      () -> {
                        // Drops the result if a write cancelled this load or a newer load replaced
                        // it.
                        if (!loading || generation != loadGeneration) return;
                        faces.clear();
                        faces.putAll(nextFaces);
                        friendNames.clear();
                        friendNames.putAll(nextNames);
                        friendIds = new ArrayList<>(ids);
                        // Cached posts by authors who are no longer friends are removed right
                        // away, before the feed request returns. Walking backwards keeps removals
                        // from shifting unvisited indices.
                        for (var index = posts.size() - 1; index >= 0; index--)
                          if (!isVisibleAuthor(posts.get(index), ids)) posts.remove(index);
                        if (!composing) adapter.notifyDataSetChanged();
                        loadFeed(generation, friendIds);
                      });
                }

                @Override
                public void onError(int code, String message) {
                  activity.runOnUiThread(
                      () -> {
                        // A failed friend-list fetch falls back to the previous friend IDs. Only a
                        // first-ever failure ends the load with an error and the refresh button.
                        if (friendIds.isEmpty())
                          finishLoad(generation, null, "好友列表加载失败，请刷新重试");
                        else loadFeed(generation, friendIds);
                      });
                }
              });
    }

    /**
     * Posts the friend IDs as {"friendIds": [...]} on the background pool and hands the response
     * to finishLoad on the UI thread.
     */
    private void loadFeed(int generation, @NonNull List<String> ids) {
      if (!loading || generation != loadGeneration || !hostAlive()) return;
      NETWORK.execute(
          () -> {
            try {
              var body = new JSONObject().put("friendIds", new JSONArray(ids));
              var feed = api.post(session, MOMENTS + "/feed", body);
              activity.runOnUiThread(
                  () -> {
                    if (loading && generation == loadGeneration) finishLoad(generation, feed, null);
                  });
            } catch (Exception error) {
              // The error path does not check the generation here; finishLoad rejects stale calls
              // itself.
              activity.runOnUiThread(
                  () -> finishLoad(generation, null, message(error, "动态加载失败")));
            }
          });
    }

    /**
     * On success it replaces posts with items by the user or a current friend, and sets coverUrl
     * from selfCover, or "" if absent. For example, with friends {a, b} and self s, items by a, c
     * and s keep a and s. On error the old posts stay and the message is shown with a refresh
     * button.
     */
    private void finishLoad(int generation, @Nullable JSONObject feed, @Nullable String error) {
      if (!loading || generation != loadGeneration || !hostAlive()) return;
      loading = false;
      if (feed != null) {
        var items = feed.optJSONArray("items");
        var authorized = new HashSet<>(friendIds);
        posts.clear();
        for (var index = 0; items != null && index < items.length(); index++) {
          var item = items.optJSONObject(index);
          if (item != null && isVisibleAuthor(item, authorized)) posts.add(item);
        }
        coverUrl = feed.optString("selfCover", "");
      }
      // While composing the feed views are not displayed, so only the data is updated.
      if (!composing) {
        renderCover();
        setFeedState(false, error == null ? "" : error, error != null);
        adapter.notifyDataSetChanged();
      }
    }

    /**
     * Builds the composer page: toolbar with a publish button, a multi-line field prefilled from
     * draft, and the picture grid. Setting composing first stops loads and feed-only callbacks.
     */
    private void showComposer() {
      composing = true;
      var page = page();
      var header = toolbar("发表");
      publishButton = button("发表", this::publish);
      var publishParams = new LinearLayout.LayoutParams(dp(64), dp(36));
      publishParams.setMarginEnd(dp(12));
      header.addView(publishButton, publishParams);
      page.addView(header);
      var scroll = new ScrollView(activity);
      var content = column();
      content.setPadding(dp(16), dp(8), dp(16), dp(24));
      draftField = new EditText(activity);
      draftField.setHint("这一刻的想法…");
      draftField.setHintTextColor(SUBTLE);
      draftField.setInputType(
          InputType.TYPE_CLASS_TEXT
              | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
              | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      // Caps the draft at 500 characters as counted by the input filter.
      draftField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(500)});
      draftField.setGravity(Gravity.TOP | Gravity.START);
      draftField.setLines(6);
      draftField.setTextSize(16);
      draftField.setBackgroundColor(Color.TRANSPARENT);
      draftField.setPadding(0, dp(4), 0, 0);
      draftField.setText(draft);
      draftField.setTextColor(INK);
      draftField.addTextChangedListener(
          new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
              // Re-checks the publish button on every edit so it tracks whether there is anything
              // to send.
              updatePublish();
            }

            @Override
            public void afterTextChanged(Editable editable) {}
          });
      content.addView(draftField, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
      pictureList = column();
      var pictureParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      pictureParams.topMargin = dp(8);
      content.addView(pictureList, pictureParams);
      // Tile size depends on the grid's width, so the grid is rebuilt when that width changes; the
      // first build uses a width estimated from the display.
      pictureList.addOnLayoutChangeListener(
          (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft) showDraftPictures();
          });
      showDraftPictures();
      scroll.addView(content);
      page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
      display(page);
    }

    /**
     * Enabled when not busy and there is non-blank text or at least one picture. While busy the
     * button stays accent-coloured but disabled, beside its in-progress label.
     */
    private void updatePublish() {
      var enabled =
          !busy && (!draftField.getText().toString().trim().isEmpty() || !pictures.isEmpty());
      publishButton.setEnabled(enabled);
      publishButton.setTextColor(enabled || busy ? Color.WHITE : SUBTLE);
      publishButton.setBackground(rounded(enabled || busy ? ACCENT : DIVIDER, 4));
    }

    /**
     * Only standalone mode registers imagePicker, so nothing happens when it is missing. A device
     * without a document picker gets a toast instead of a crash.
     */
    private void pickImages() {
      if (busy || imagePicker == null) return;
      var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/*");
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      intent.putExtra(
          Intent.EXTRA_MIME_TYPES, new String[] {"image/jpeg", "image/png", "image/gif", "image/webp"});
      try {
        imagePicker.launch(intent);
      } catch (ActivityNotFoundException error) {
        toast("设备无法打开图片选择器");
      }
    }

    /**
     * Merges new picks after the existing ones, dropping duplicates. A single pick arrives in
     * getData and a multiple pick in ClipData. If the merged set would exceed MAX_IMAGES, the
     * whole new pick is rejected: 7 held plus 3 new distinct images makes 10, so the draft stays
     * at 7.
     */
    private void acceptImages(Intent result) {
      if (result == null || !composing) return;
      var merged = new LinkedHashSet<Uri>(pictures);
      var clip = result.getClipData();
      if (clip == null) {
        if (result.getData() != null) merged.add(result.getData());
      } else for (var index = 0; index < clip.getItemCount(); index++) {
        var uri = clip.getItemAt(index).getUri();
        if (uri != null) merged.add(uri);
      }
      if (merged.size() > MAX_IMAGES) {
        toast("最多可选 9 张图片");
        return;
      }
      pictures.clear();
      pictures.addAll(merged);
      showDraftPictures();
    }

    /**
     * Lays out the draft pictures in rows of three plus one add tile, which disappears at nine
     * pictures. Tiles are (width − 16dp) / 3, the 16dp covering two 8dp gaps, and at least 48dp: a
     * 1000px grid at density 2.5 gives (1000 − 40) / 3 = 320px tiles.
     */
    private void showDraftPictures() {
      pictureList.removeAllViews();
      var width = pictureList.getWidth();
      if (width <= 0) width = getResources().getDisplayMetrics().widthPixels - dp(32);
      var gap = dp(8);
      var tileSize = Math.max(dp(48), (width - dp(16)) / 3);
      var total = Math.min(MAX_IMAGES, pictures.size() + 1);
      LinearLayout row = null;
      for (var index = 0; index < total; index++) {
        if (index % 3 == 0) {
          row = new LinearLayout(activity);
          var params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
          if (index > 0) params.topMargin = gap;
          pictureList.addView(row, params);
        }
        var params = new LinearLayout.LayoutParams(tileSize, tileSize);
        if (index % 3 > 0) params.setMarginStart(gap);
        // The slot just after the last picture is the add tile; it only exists while fewer than
        // MAX_IMAGES are chosen.
        if (index == pictures.size()) {
          var add = iconButton(R.drawable.xltx_moments_add, "选择图片", this::pickImages);
          add.setBackgroundColor(MEDIA_BACKGROUND);
          add.setScaleType(ImageView.ScaleType.CENTER);
          row.addView(add, params);
        } else {
          var uri = pictures.get(index);
          var cell = new FrameLayout(activity);
          cell.setBackground(rounded(MEDIA_BACKGROUND, 2));
          cell.setClipToOutline(true);
          var picture = image("已选图片 " + (index + 1));
          cell.addView(picture, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
          Glide.with(activity).load(uri).centerCrop().into(picture);
          var remove =
              iconButton(
                  R.drawable.xltx_moments_remove,
                  "移除图片 " + (index + 1),
                  () -> {
                    if (busy) return;
                    // Removes by URI rather than by index, so the handler stays right after
                    // earlier removals, then rebuilds the grid.
                    pictures.remove(uri);
                    showDraftPictures();
                  });
          remove.setBackgroundColor(0x88000000);
          cell.addView(
              remove, new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.TOP | Gravity.END));
          row.addView(cell, params);
        }
      }
      // The picture count affects whether publishing is allowed.
      updatePublish();
    }

    /**
     * Sends the trimmed text, but keeps the untrimmed text in draft so a failed publish leaves the
     * composer content as typed.
     */
    private void publish() {
      var text = draftField.getText().toString().trim();
      if (text.isEmpty() && pictures.isEmpty()) {
        toast("请输入文字或选择图片");
        return;
      }
      draft = draftField.getText().toString();
      // The request uses its own copy of the picture list.
      var files = new ArrayList<>(pictures);
      mutate(
          "发布失败",
          () -> {
            checkImageSizes(files);
            // Multipart upload with a text field and the images as files parts. The created post
            // is read from the response's item field.
            return api.multipart(
                    session,
                    MOMENTS,
                    Collections.singletonMap("text", text),
                    "files",
                    files)
                .getJSONObject("item");
          },
          created -> {
            // Shows the new post at once; the reload started by showFeed then replaces the list
            // with server data.
            posts.add(0, created);
            draft = "";
            pictures.clear();
            toast("已发布");
            // A direct composer closes with RESULT_OK so the embedded timeline that launched it
            // reloads.
            if (directComposer) {
              activity.setResult(RESULT_OK);
              activity.finish();
            } else {
              showFeed();
              loadOwnProfile();
            }
          });
    }

    /**
     * Sums the sizes the content resolver reports and throws once the total would pass
     * MAX_IMAGE_BYTES. Files with no size row or a null size are not counted. Comparing size
     * against the remaining budget avoids adding first: at 15 MB used, a 4 MB file exceeds the 3
     * MB left and fails.
     */
    private void checkImageSizes(@NonNull List<Uri> files) throws IOException {
      var total = 0L;
      for (var uri : files)
        try (var cursor =
            activity.getContentResolver().query(uri, new String[] {OpenableColumns.SIZE}, null, null, null)) {
          if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
            var size = cursor.getLong(0);
            if (size > MAX_IMAGE_BYTES - total)
              throw new IOException("图片总大小请控制在 18 MB 以内");
            // Zero or negative sizes are not counted.
            if (size > 0) total += size;
          }
        }
    }

    /**
     * Sends the like request with the current friend IDs. The returned likes array replaces the
     * post's own copy, and the action menu closes.
     */
    private void like(@NonNull JSONObject post) {
      var path = postPath(post) + "/like" + friendQuery();
      mutate(
          "点赞失败",
          () -> api.post(session, path, new JSONObject()),
          result -> {
            post.put("likes", result.getJSONArray("likes"));
            actionPostId = 0;
            adapter.notifyDataSetChanged();
          });
    }

    /**
     * Opens a dialog for a new comment or, when reply is given, a reply to that comment, titled
     * with its author's current name.
     */
    private void comment(@NonNull JSONObject post, @Nullable JSONObject reply) {
      if (busy) return;
      var input = new EditText(activity);
      input.setHint("写评论");
      input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(500)});
      var wrapper = column();
      wrapper.setPadding(dp(20), 0, dp(20), 0);
      wrapper.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
      var dialog =
          new AlertDialog.Builder(activity)
              .setTitle(reply == null ? "发表评论" : "回复 " + name(reply))
              .setView(wrapper)
              .setNegativeButton("取消", null)
              .setPositiveButton("发送", null)
              .create();
      // The send handler is replaced after show so an empty comment can show an error without the
      // dialog closing, as a default positive button would.
      dialog.setOnShowListener(
          ignored -> {
            var send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            send.setOnClickListener(
                view -> {
                  var text = input.getText().toString().trim();
                  if (text.isEmpty()) {
                    input.setError("请输入评论");
                    return;
                  }
                  // Send stays disabled during the request; the rollback re-enables it if the
                  // request fails.
                  send.setEnabled(false);
                  var path = postPath(post) + "/comments" + friendQuery();
                  mutate(
                      "评论发送失败",
                      () -> {
                        var body = new JSONObject().put("text", text);
                        // Replies send the target comment's id and its stored author name, not the
                        // friend remark used for display.
                        if (reply != null) {
                          body.put("replyToId", reply.optLong("id"));
                          body.put("replyToName", savedName(reply));
                        }
                        return api.post(session, path, body).getJSONObject("item");
                      },
                      created -> {
                        // Appends the server's new comment locally, creating the comments array if
                        // the post had none.
                        var comments = post.optJSONArray("comments");
                        if (comments == null) {
                          comments = new JSONArray();
                          post.put("comments", comments);
                        }
                        comments.put(created);
                        dialog.dismiss();
                        adapter.notifyDataSetChanged();
                      },
                      () -> send.setEnabled(true));
                });
          });
      dialog.show();
    }

    /**
     * Asks for confirmation first; on success the post is removed from the local list by identity.
     */
    private void confirmDelete(@NonNull JSONObject post) {
      if (busy) return;
      new AlertDialog.Builder(activity)
          .setTitle("删除这条动态？")
          .setMessage("这条动态、点赞和评论将从朋友圈移除。")
          .setNegativeButton("取消", null)
          .setPositiveButton(
              "删除",
              (ignored, which) ->
                  mutate(
                      "删除失败",
                      () -> api.delete(session, postPath(post)),
                      result -> {
                        posts.remove(post);
                        adapter.notifyDataSetChanged();
                        toast("已删除");
                      }))
          .show();
    }

    /**
     * A post without an id yields an ID of 0 in the path.
     */
    private String postPath(@NonNull JSONObject post) {
      return MOMENTS + "/" + post.optLong("id");
    }

    /**
     * Comma-joined friend IDs, URL-encoded: IDs u1 and u2 give "?friendIds=u1%2Cu2".
     */
    private String friendQuery() {
      return "?friendIds=" + Uri.encode(TextUtils.join(",", friendIds));
    }

    /**
     * Variant with no rollback for writes that have nothing to undo in the UI.
     */
    private void mutate(
        @NonNull String failureTitle,
        @NonNull Mutation work,
        @NonNull MutationResult result) {
      mutate(failureTitle, work, result, () -> {});
    }

    /**
     * Runs one write at a time. A running load is cancelled by bumping the generation and
     * restarted when the write ends. work runs on the pool; result runs on the UI thread, and if
     * it throws JSONException the rollback runs and a generic error is shown. If work throws, the
     * rollback runs and the exception message, or failureTitle, is toasted.
     */
    private void mutate(
        @NonNull String failureTitle,
        @NonNull Mutation work,
        @NonNull MutationResult result,
        @NonNull Runnable rollback) {
      if (busy) return;
      var cancelledLoad = loading;
      if (loading) {
        loadGeneration++;
        loading = false;
      }
      busy = true;
      if (composing) {
        publishButton.setText("发表中");
        updatePublish();
      } else setFeedState(false, "正在保存…", false);
      NETWORK.execute(
          () -> {
            try {
              var response = work.execute();
              activity.runOnUiThread(
                  () -> {
                    if (!hostAlive()) return;
                    finishMutation();
                    try {
                      result.show(response);
                    } catch (JSONException error) {
                      rollback.run();
                      toast("服务器返回的数据无法显示，请刷新");
                    }
                    // Restarts the load this write cancelled, now that busy is clear again.
                    if (cancelledLoad) fetchFeed();
                  });
            } catch (Exception error) {
              activity.runOnUiThread(
                  () -> {
                    if (!hostAlive()) return;
                    finishMutation();
                    rollback.run();
                    toast(message(error, failureTitle));
                    if (cancelledLoad) fetchFeed();
                  });
            }
          });
    }

    /**
     * Clears busy before the result handler runs, so handlers such as publish can call showFeed
     * and fetchFeed.
     */
    private void finishMutation() {
      busy = false;
      if (composing) {
        publishButton.setText("发表");
        updatePublish();
      } else setFeedState(false, "", false);
    }

    /**
     * Uses the exception's own message when present, otherwise the given fallback title.
     */
    private String message(Exception error, String fallback) {
      var text = error.getMessage();
      return TextUtils.isEmpty(text) ? fallback : text;
    }

    /**
     * Full-screen black viewer for one image; a tap anywhere closes it. The window is sized to
     * match the screen after show().
     */
    private void showPicture(@NonNull String url) {
      var dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
      var picture = image("动态图片预览，轻触关闭");
      picture.setBackgroundColor(Color.BLACK);
      picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
      picture.setOnClickListener(view -> dialog.dismiss());
      dialog.setContentView(picture);
      dialog.show();
      if (dialog.getWindow() != null) dialog.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
      Glide.with(activity).load(url).fitCenter().into(picture);
    }

    /**
     * Builds a fresh row on every getView call and ignores the recycled view, so each rebind
     * reflects the current posts, maps and expanded or menu state.
     */
    private final class MomentAdapter extends BaseAdapter {
      @Override
      public int getCount() {
        return posts.size();
      }

      @Override
      public JSONObject getItem(int position) {
        return posts.get(position);
      }

      @Override
      public long getItemId(int position) {
        // Post IDs come from the JSON id field, 0 when missing.
        return getItem(position).optLong("id");
      }

      @Override
      public View getView(int position, View reused, ViewGroup parent) {
        var post = getItem(position);
        var postId = getItemId(position);
        // A post is the user's own when its author ID matches the session user. Own rows use
        // ownerFace and get long-press delete; others use the friend avatar map.
        var self = session.userId.equals(post.optString("authorImUserId"));
        var row = new LinearLayout(activity);
        row.setPadding(dp(12), dp(16), dp(12), dp(12));
        var avatarUrl = self ? ownerFace : faces.get(post.optString("authorImUserId"));
        row.addView(avatar(name(post) + "的头像", avatarUrl), new LinearLayout.LayoutParams(dp(42), dp(42)));
        var content = column();
        var params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        params.setMarginStart(dp(10));
        row.addView(content, params);
        if (self) row.setOnLongClickListener(view -> {confirmDelete(post); return true;});
        var authorName = label(name(post), 16, BLUE);
        authorName.setTypeface(null, Typeface.BOLD);
        content.addView(authorName);
        var text = post.optString("text", "");
        if (!text.isEmpty()) {
          var body = label(text, 16, INK);
          body.setLineSpacing(0, 1.35f);
          // Counted in code points, so emoji made of surrogate pairs count once. Text over 120
          // code points is cut to six lines with a toggle.
          var longText = text.codePointCount(0, text.length()) > 120;
          var expanded = expandedPosts.contains(postId);
          if (longText && !expanded) {
            body.setMaxLines(6);
            body.setEllipsize(TextUtils.TruncateAt.END);
          }
          addWithGap(content, body, 6);
          if (longText) {
            var toggle = label(expanded ? "收起" : "全文", 16, BLUE);
            toggle.setOnClickListener(
                view -> {
                  // expanded is captured when the row is built; the toggle flips membership and
                  // rebinds all rows.
                  if (expanded) expandedPosts.remove(postId);
                  else expandedPosts.add(postId);
                  notifyDataSetChanged();
                });
            toggle.setFocusable(true);
            addWithGap(content, toggle, 4);
          }
        }
        showImages(post.optJSONArray("images"), content, parent.getWidth());
        var likes = post.optJSONArray("likes");
        var likeNames = new StringBuilder();
        var liked = false;
        // Builds the comma-separated liker names and notes whether the user is among them, so the
        // menu offers to remove the like rather than add one.
        for (var index = 0; likes != null && index < likes.length(); index++) {
          var like = likes.optJSONObject(index);
          if (like == null) continue;
          if (session.userId.equals(like.optString("authorImUserId"))) liked = true;
          if (likeNames.length() > 0) likeNames.append("，");
          likeNames.append(name(like));
        }
        var actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        var time = label(date(post), 13, SUBTLE);
        actions.addView(time, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The inline action menu appears only on the post whose ID matches actionPostId; posts
        // with ID 0 never show it.
        if (postId > 0 && actionPostId == postId) {
          var actionMenu = new LinearLayout(activity);
          actionMenu.setBackground(rounded(0xff4c4c4c, 4));
          actionMenu.addView(menuItem(liked ? "取消" : "赞", () -> like(post)));
          // Closes the menu before opening the comment dialog.
          actionMenu.addView(menuItem("评论", () -> {actionPostId = 0; notifyDataSetChanged(); comment(post, null);}));
          if (self) actionMenu.addView(menuItem("删除", () -> confirmDelete(post)));
          actions.addView(actionMenu, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(34)));
        }
        var more = iconButton(R.drawable.xltx_moments_more, "动态操作", () -> {
          if (busy) return;
          // Tapping the same post's button closes its menu; tapping another post moves the menu
          // there.
          actionPostId = actionPostId == postId ? 0 : postId;
          notifyDataSetChanged();
        });
        more.setScaleType(ImageView.ScaleType.CENTER);
        actions.addView(more, new LinearLayout.LayoutParams(dp(42), dp(36)));
        addWithGap(content, actions, 6);
        var comments = post.optJSONArray("comments");
        // The grey box appears only when there are likes or comments.
        if (likeNames.length() > 0 || comments != null && comments.length() > 0) {
          var commentBox = column();
          commentBox.setBackgroundColor(MEDIA_BACKGROUND);
          commentBox.setPadding(dp(8), dp(6), dp(8), dp(4));
          if (likeNames.length() > 0) {
            var likeLine = label(likeNames.toString(), 14, BLUE);
            likeLine.setTypeface(null, Typeface.BOLD);
            likeLine.setCompoundDrawablesWithIntrinsicBounds(R.drawable.xltx_moments_heart, 0, 0, 0);
            likeLine.setCompoundDrawablePadding(dp(4));
            commentBox.addView(likeLine);
          }
          for (var index = 0; comments != null && index < comments.length(); index++) {
            var comment = comments.optJSONObject(index);
            if (comment == null) continue;
            var line = label("", 14, INK);
            var rich = new SpannableStringBuilder();
            // Each comment reads author, then optional reply marker and reply target, then a colon
            // and the text, with names in bold blue.
            addName(rich, name(comment));
            var replyName = comment.optString("replyToName").trim();
            if (!replyName.isEmpty()) {
              rich.append("回复");
              addName(rich, replyName);
            }
            rich.append("：").append(comment.optString("text"));
            line.setText(rich);
            line.setLineSpacing(0, 1.3f);
            // Tapping a comment opens a reply to that comment.
            line.setOnClickListener(view -> comment(post, comment));
            line.setFocusable(true);
            addWithGap(commentBox, line, 3);
          }
          addWithGap(content, commentBox, 2);
        }
        return row;
      }

      /**
       * Shows only https image URLs. Four images form a 2 × 2 grid and other counts use three
       * columns. The space left of the text is 76dp: 24dp row padding, 42dp avatar and 10dp
       * margin. At density 1 with width 360, available is 284: one image is min(168, 156) = 156px,
       * and a grid tile is min(92, max(68, 92), 92) = 92px.
       */
      private void showImages(JSONArray images, LinearLayout content, int width) {
        var urls = new ArrayList<String>();
        for (var index = 0; images != null && index < images.length(); index++) {
          var imageUrl = images.optString(index);
          if (isHttps(imageUrl)) urls.add(imageUrl);
        }
        if (width <= 0) width = getResources().getDisplayMetrics().widthPixels;
        var available = width - dp(76);
        var columns = urls.size() == 4 ? 2 : 3;
        var gap = dp(4);
        var tileSize =
            urls.size() == 1
                ? Math.min(dp(168), (int) (available * 0.55))
                : Math.min(
                    dp(92),
                    Math.min(
                        Math.max(dp(68), (available - dp(8)) / 3),
                        (available - gap * (columns - 1)) / columns));
        LinearLayout row = null;
        for (var index = 0; index < urls.size(); index++) {
          if (index % columns == 0) {
            row = new LinearLayout(activity);
            // The first row gets an 8dp gap below the text, later rows 4dp.
            addWithGap(content, row, index == 0 ? 8 : 4);
          }
          var url = urls.get(index);
          var imageView = image("查看动态图片 " + (index + 1));
          var params = new LinearLayout.LayoutParams(tileSize, tileSize);
          if (index % columns > 0) params.setMarginStart(gap);
          row.addView(imageView, params);
          Glide.with(activity)
              .load(url)
              .centerCrop()
              .into(imageView);
          imageView.setOnClickListener(view -> showPicture(url));
          imageView.setFocusable(true);
        }
      }
    }

    /**
     * Own posts always pass; others pass only if their author is in the given friend set.
     */
    private boolean isVisibleAuthor(@NonNull JSONObject item, @NonNull Set<String> friends) {
      var author = item.optString("authorImUserId");
      return session.userId.equals(author) || friends.contains(author);
    }

    /** Resolve identity at render time so friend remarks never stay stale in cached posts. */
    private String name(@NonNull JSONObject item) {
      // Order: own display name, then the current friend name, then the name stored on the item,
      // then a generic placeholder.
      var id = item.optString("authorImUserId");
      if (session.userId.equals(id) && !TextUtils.isEmpty(displayName)) return displayName;
      var current = friendNames.get(id);
      return TextUtils.isEmpty(current) ? savedName(item) : current;
    }

    /**
     * Trimmed authorName from the item, or a generic placeholder when blank.
     */
    private String savedName(@NonNull JSONObject item) {
      var name = item.optString("authorName").trim();
      return name.isEmpty() ? "用户" : name;
    }

    /**
     * Normalises ISO 8601 for SimpleDateFormat's Z pattern: fractional seconds before the zone are
     * dropped, a trailing Z becomes +0000 and +08:00 becomes +0800. The result is a relative
     * label.
     */
    private String date(JSONObject post) {
      try {
        var normalized =
            post.optString("createdAt")
                .replaceFirst("\\.\\d+(?=Z|[+-])", "")
                .replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
        var parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        var parsed = parser.parse(normalized);
        if (parsed == null) return "";
        var now = Calendar.getInstance();
        var postTime = Calendar.getInstance();
        postTime.setTime(parsed);
        // Whole minutes elapsed; future times give a negative count and fall into the
        // under-a-minute case.
        var minutes = (now.getTimeInMillis() - postTime.getTimeInMillis()) / 60_000L;
        if (minutes < 1) return "刚刚";
        if (minutes < 60) return minutes + "分钟前";
        // Same calendar day shows whole hours, so 90 minutes ago today shows 1.
        if (postTime.get(Calendar.YEAR) == now.get(Calendar.YEAR)
            && postTime.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
          return minutes / 60 + "小时前";
        // The current year is read before now is moved back a day, so the year prefix is judged
        // against today.
        var currentYear = now.get(Calendar.YEAR);
        now.add(Calendar.DAY_OF_YEAR, -1);
        if (postTime.get(Calendar.YEAR) == now.get(Calendar.YEAR)
            && postTime.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) return "昨天";
        // Calendar months start at 0. Addition runs left to right, so month + 1 is computed as a
        // number before the text is appended.
        var dateText = postTime.get(Calendar.MONTH) + 1 + "月" + postTime.get(Calendar.DATE) + "日";
        return currentYear == postTime.get(Calendar.YEAR)
            ? dateText
            : postTime.get(Calendar.YEAR) + "年" + dateText;
      } catch (ParseException error) {
        // An unparsable or missing timestamp shows no time.
        return "";
      }
    }

    /**
     * Appends the name and spans only that appended range with blue and bold.
     */
    private void addName(@NonNull SpannableStringBuilder target, @NonNull String name) {
      var start = target.length();
      target.append(name);
      target.setSpan(
          new ForegroundColorSpan(BLUE), start, target.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      target.setSpan(
          new StyleSpan(Typeface.BOLD),
          start,
          target.length(),
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * White label filling the menu's height, used as one action in the inline post menu.
     */
    private TextView menuItem(String text, Runnable action) {
      var item = label(text, 13, Color.WHITE);
      item.setPadding(dp(12), 0, dp(12), 0);
      item.setGravity(Gravity.CENTER);
      item.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
      item.setOnClickListener(view -> action.run());
      item.setFocusable(true);
      return item;
    }

    /**
     * Runs on the network pool and may throw anything; mutate reports the failure.
     */
    private interface Mutation {
      JSONObject execute() throws Exception;
    }

    /**
     * Runs on the UI thread. A JSONException here makes mutate run the rollback.
     */
    private interface MutationResult {
      void show(JSONObject result) throws JSONException;
    }

    private static final class CoverScene extends View {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      private final Path ridge = new Path();
      private Shader sky;

      CoverScene(AppCompatActivity context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      }

      @Override
      protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The gradient spans the view's height, so it is rebuilt on each size change; Math.max
        // keeps its length positive when height is 0.
        sky =
            new LinearGradient(
                0,
                0,
                0,
                Math.max(1, height),
                new int[] {0xff6e93b0, 0xffd7c3a4, 0xffe7d3b4},
                new float[] {0f, .62f, 1f},
                Shader.TileMode.CLAMP);
      }

      @Override
      protected void onDraw(Canvas canvas) {
        var width = getWidth();
        var height = getHeight();
        paint.setShader(sky);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
        paint.setColor(0xfff6e2b8);
        // Sun centred at 78% of the width and 28% of the height, with a radius of 8% of the width.
        canvas.drawCircle(width * .78f, height * .28f, width * .08f, paint);
        // Ridges are drawn back to front, each lower and darker, so nearer hills cover farther
        // ones.
        drawRidge(canvas, width, height, 0xff8a9faf, .58f, .16f);
        drawRidge(canvas, width, height, 0xff587590, .70f, .14f);
        drawRidge(canvas, width, height, 0xff364e69, .82f, .10f);
      }

      /**
       * Closed shape from the left edge at base, through two quadratic curves to the right edge,
       * then down and along the bottom. With base .58 and amplitude .16, the left edge starts at
       * 58% of the height and the first control point is at 42%.
       */
      private void drawRidge(
          Canvas canvas,
          float width,
          float height,
          int colour,
          float base,
          float amplitude) {
        // Reuses one Path object instead of allocating one per draw.
        ridge.rewind();
        ridge.moveTo(0, height * base);
        ridge.quadTo(
            width * .25f,
            height * (base - amplitude),
            width * .50f,
            height * (base - amplitude * .35f));
        ridge.quadTo(
            width * .78f, height * (base + amplitude * .20f), width, height * (base - amplitude * .55f));
        ridge.lineTo(width, height);
        ridge.lineTo(0, height);
        ridge.close();
        paint.setColor(colour);
        canvas.drawPath(ridge, paint);
      }
    }

    private ImageView avatar(String description, String url) {
      var face = image(description);
      face.setBackground(rounded(MEDIA_BACKGROUND, 4));
      face.setClipToOutline(true);
      loadAvatar(face, url);
      return face;
    }

    /**
     * A non-https URL is loaded as null so Glide shows the fallback mark. The same mark serves
     * while loading and on error.
     */
    private void loadAvatar(ImageView target, String url) {
      Glide.with(activity)
          .load(isHttps(url) ? url : null)
          .placeholder(io.trtc.tuikit.atomicx.R.drawable.xltx_blue_mark)
          .fallback(io.trtc.tuikit.atomicx.R.drawable.xltx_blue_mark)
          .error(io.trtc.tuikit.atomicx.R.drawable.xltx_blue_mark)
          .centerCrop()
          .into(target);
    }

    /**
     * Requires an https scheme, in any case, and a non-null host.
     */
    private boolean isHttps(String value) {
      if (TextUtils.isEmpty(value)) return false;
      var uri = Uri.parse(value);
      return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
    }

    private ImageButton iconButton(int icon, String description, Runnable action) {
      var button = new ImageButton(activity);
      button.setPadding(0, 0, 0, 0);
      button.setBackgroundColor(Color.TRANSPARENT);
      button.setImageResource(icon);
      button.setContentDescription(description);
      button.setOnClickListener(view -> action.run());
      return button;
    }

    /**
     * Corner radius is given in dp and converted here.
     */
    private GradientDrawable rounded(int color, int radiusDp) {
      var shape = new GradientDrawable();
      shape.setColor(color);
      shape.setCornerRadius(dp(radiusDp));
      return shape;
    }

    private ImageView image(String description) {
      var view = new ImageView(activity);
      view.setScaleType(ImageView.ScaleType.CENTER_CROP);
      view.setBackgroundColor(MEDIA_BACKGROUND);
      view.setContentDescription(description);
      return view;
    }

    private LinearLayout column() {
      var view = new LinearLayout(activity);
      view.setOrientation(LinearLayout.VERTICAL);
      return view;
    }

    private Button button(String text, Runnable action) {
      // Borderless style with a 48dp minimum height, and text not forced to capitals.
      var view = new Button(activity, null, android.R.attr.borderlessButtonStyle);
      view.setAllCaps(false);
      view.setTextColor(ACCENT);
      view.setMinHeight(dp(48));
      view.setText(text);
      view.setOnClickListener(ignored -> action.run());
      return view;
    }

    private TextView label(String text, int size, int colour) {
      var view = new TextView(activity);
      view.setTextColor(colour);
      view.setTextSize(size);
      view.setText(text);
      // Without font padding, the margins set in dp alone control the spacing.
      view.setIncludeFontPadding(false);
      return view;
    }

    private void addWithGap(LinearLayout parent, View child, int topDp) {
      var params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      params.topMargin = dp(topDp);
      parent.addView(child, params);
    }

    /**
     * Rounds to the nearest pixel: 16dp at density 2.75 is 44px.
     */
    private int dp(int value) {
      return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void toast(String text) {
      Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
  }
}
