/*
 * Runs a multi-page screen, built entirely in code, for sending one text to many friends and
 * groups one by one and for browsing earlier sends. Each show method calls page(), which records
 * the current Page, clears the root and builds a fresh header and content area. The selected keys,
 * loaded targets, recipients, draft and search query live in fields, so they outlast page
 * switches, and most of them are written to the saved-state bundle. Targets load asynchronously
 * and are guarded by a load counter. A send runs through SendViewModel, whose LiveData the
 * activity observes to move to the progress page and then to the resulting record.
 */
package io.trtc.tuikit.chat.demo.xltx;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import io.trtc.tuikit.chat.app.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class BroadcastActivity extends AppCompatActivity {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Used for failed delivery lines on the details page and for picker load errors.
     */
    private static final int ERROR_COLOR = 0xFFA62E39;

    /**
     * page() stores the current value, back() and the target-load callback check it, and
     * onSaveInstanceState saves its name; restorePage never brings SENDING back, because the send
     * observer shows that page itself.
     */
    private enum Page { HISTORY, PICKER, COMPOSE, DETAILS, SENDING }

    /**
     * Passes no extras; the screen gets everything from the signed-in session and BroadcastStore.
     */
    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, BroadcastActivity.class));
    }

    private BroadcastStore store;
    private SendViewModel sendModel;
    private LinearLayout root;
    /**
     * Holder under the search field whose contents setPickerStatus replaces; it only exists while
     * the picker page is built.
     */
    private LinearLayout pickerExtra;
    /**
     * Both this field and nextButton are rebuilt by every showPicker call, so updateSelection may
     * only run after a picker page exists.
     */
    private TextView selectionLabel;
    private Button nextButton;
    /**
     * Set only while the compose page is showing; page() resets it to null, so the saved-state and
     * back code fall back to draft.
     */
    private EditText composer;
    private TextView sendLabel;
    private ProgressBar sendProgress;
    /**
     * Holds Target.key() values, and may contain keys that are not in available, for example keys
     * restored from state or preset by repeat before a load finishes; those count as awaiting
     * confirmation.
     */
    private final Set<String> selected = new HashSet<>();
    private List<BroadcastStore.Target> available = Collections.emptyList();
    /**
     * Snapshot built by the Next button in the order of available; it is not saved, so after
     * recreation it is empty until the picker is used again.
     */
    private List<BroadcastStore.Target> recipients = Collections.emptyList();
    private Page page;
    private String draft = "";
    private String query = "";
    private String currentRecordId;
    /**
     * Increases with each target load; a load callback whose token no longer matches is ignored.
     */
    private int targetLoad;

    @Override
    protected void onCreate(Bundle state) {
        // When requireSession reports false, the method returns before the store, model or any
        // view is set up, and page stays null.
        super.onCreate(state);
        ClientApplication app = (ClientApplication) getApplication();
        if (!app.requireSession(this)) {
            return;
        }
        store = new BroadcastStore(getApplicationContext(), app.session.userId);
        // ViewModelProvider returns the same SendViewModel across configuration changes, so a send
        // in progress is picked up again by the observer below.
        sendModel = new ViewModelProvider(this).get(SendViewModel.class);
        root = column();
        root.setBackgroundColor(0xFFF1F5FA);
        // Draws edge to edge; the listener pads root by the system bar, cutout and keyboard
        // insets, so the header stays below the status bar and the bottom buttons rise above the
        // keyboard.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets safe = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return insets;
        });
        setContentView(root);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), root);
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
        // Asks for insets at once so the padding is in place for the first layout.
        ViewCompat.requestApplyInsets(root);
        // Every system back press goes through back(), which ignores it while sending and
        // otherwise steps between pages.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                back();
            }
        });
        // The restored page is built first; LiveData only delivers once the activity is started,
        // so a running send then replaces it with the progress page.
        restorePage(state);
        sendModel.state.observe(this, status -> {
            if (status == null || isFinishing()) {
                return;
            }
            // Each progress update only refreshes the label and bar, because showSending reuses an
            // existing sending page.
            if (status.running) {
                showSending(status.completed, status.total);
                return;
            }
            // Clearing the finished status keeps a later recreation from repeating this navigation
            // and dialog; the null this posts is skipped by the check above.
            sendModel.state.setValue(null);
            if (status.record != null) {
                showDetails(status.record);
            } else if (recipients.isEmpty()) {
                showPicker(true);
            } else {
                showCompose();
            }
            if (status.error != null && !status.error.isEmpty()) {
                new AlertDialog.Builder(this).setMessage(status.error)
                        .setPositiveButton("知道了", null).show();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (page == null) {
            return;
        }
        state.putString("page", page.name());
        state.putString("draft", composer == null ? draft : composer.getText().toString());
        state.putString("query", query);
        state.putStringArrayList("selected", new ArrayList<>(selected));
        state.putString("recordId", currentRecordId);
    }

    /**
     * A PICKER or COMPOSE page comes back as a freshly loaded picker, because the loaded targets
     * and recipients are not in the bundle. A DETAILS page is looked up again by id in the stored
     * history, and falls back to history when that record is gone or the id is null. Any other
     * value shows history.
     */
    private void restorePage(Bundle state) {
        if (state == null) {
            showHistory();
            return;
        }
        draft = state.getString("draft", "");
        query = state.getString("query", "");
        ArrayList<String> saved = state.getStringArrayList("selected");
        if (saved != null) {
            selected.addAll(saved);
        }
        String savedPage = state.getString("page", "");
        if (Page.PICKER.name().equals(savedPage) || Page.COMPOSE.name().equals(savedPage)) {
            showPicker(true);
        } else if (Page.DETAILS.name().equals(savedPage)) {
            String id = state.getString("recordId");
            for (BroadcastStore.Record record : store.loadHistory()) {
                if (record.id.equals(id)) {
                    showDetails(record);
                    return;
                }
            }
            showHistory();
        } else {
            showHistory();
        }
    }

    private void showHistory() {
        LinearLayout content = scroll(page(Page.HISTORY, "群发助手", "新建群发", () -> {
            // A new broadcast starts clean, dropping the selection, draft and query left over from
            // an earlier flow.
            selected.clear();
            draft = "";
            query = "";
            showPicker(true);
        }));
        List<BroadcastStore.Record> records = store.loadHistory();
        if (records.isEmpty()) {
            content.addView(label("暂无群发记录", 16, 0xFF536578, false));
            return;
        }
        for (BroadcastStore.Record record : records) {
            LinearLayout row = column();
            row.setPadding(dp(12), dp(12), dp(12), dp(12));
            row.setMinimumHeight(dp(56));
            row.setFocusable(true);
            row.setBackgroundColor(0xFFFFFFFF);
            // Each row's listener captures its own record, so a tap opens that record even after
            // the list is rebuilt.
            row.setOnClickListener(view -> showDetails(record));
            TextView text = label(record.text, 16, 0xFF192631, true);
            text.setMaxLines(2);
            text.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(text);
            row.addView(label(timestamp(record.createdAt) + " · " + resultSummary(record),
                    13, 0xFF536578, false));
            content.addView(row, rowParams(0, 8));
        }
    }

    private void showDetails(BroadcastStore.Record record) {
        // Remembered so onSaveInstanceState can bring this record back after recreation.
        currentRecordId = record.id;
        LinearLayout shell = page(Page.DETAILS, "群发详情", null, null);
        LinearLayout content = scroll(shell);
        content.addView(label(timestamp(record.createdAt), 13, 0xFF536578, false));
        content.addView(label(record.text, 17, 0xFF192631, false), rowParams(10, 18));
        TextView summary = label(resultSummary(record), 16, 0xFF192631, true);
        ViewCompat.setAccessibilityHeading(summary, true);
        content.addView(summary, rowParams(0, 12));
        for (BroadcastStore.Result result : record.results) {
            LinearLayout item = column();
            item.setPadding(dp(12), dp(10), dp(12), dp(10));
            item.setBackgroundColor(0xFFFFFFFF);
            item.addView(label(result.target.name + (result.target.isGroup ? " · 群聊" : ""),
                    15, 0xFF192631, true));
            // SENT is shown in the accent blue, FAILED in the error colour, and PENDING or
            // NOT_SENT in grey.
            int color = result.delivery == BroadcastStore.DeliveryState.SENT ? 0xFF185BB4
                    : result.delivery == BroadcastStore.DeliveryState.FAILED ? ERROR_COLOR
                    : 0xFF536578;
            item.addView(label(deliveryLabel(result), 13, color, false));
            content.addView(item, rowParams(0, 4));
        }
        Button repeat = primary("再次发送");
        // Every target except those still PENDING is offered again; for results SENT, FAILED and
        // PENDING the first two keys are preselected, and the button is disabled when all are
        // pending.
        List<String> repeatable = new ArrayList<>();
        for (BroadcastStore.Result result : record.results) {
            if (result.delivery != BroadcastStore.DeliveryState.PENDING) {
                repeatable.add(result.target.key());
            }
        }
        repeat.setEnabled(!repeatable.isEmpty());
        repeat.setOnClickListener(view -> {
            // Opens a fresh picker with these keys and the old text; keys missing from the new
            // target list are dropped by retainAll once the load succeeds.
            selected.clear();
            selected.addAll(repeatable);
            draft = record.text;
            query = "";
            showPicker(true);
        });
        shell.addView(repeat, rowParams(8, 0));
    }

    /**
     * With reload the loaded list is cleared and a new async load starts; without it, as when
     * returning from compose, the loaded list and selection are reused and only filtered again.
     */
    private void showPicker(boolean reload) {
        if (reload) {
            available = Collections.emptyList();
        }
        LinearLayout content = page(Page.PICKER, "选择接收人", null, null);
        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setHint("搜索好友或群");
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        // The query is set before watch() attaches the listener, so restoring it does not trigger
        // a repopulate of its own.
        search.setText(query);
        content.addView(search, rowParams(0, 6));
        pickerExtra = column();
        content.addView(pickerExtra);
        ListView list = new ListView(this);
        list.setDividerHeight(dp(1));
        list.setItemsCanFocus(true);
        list.setBackgroundColor(0xFFFFFFFF);
        TargetAdapter adapter = new TargetAdapter();
        list.setAdapter(adapter);
        // Weight 1 lets the list take all the height between the search field and the bottom
        // controls.
        content.addView(list, new LinearLayout.LayoutParams(MATCH, 0, 1f));
        selectionLabel = label("", 14, 0xFF536578, false);
        content.addView(selectionLabel, rowParams(9, 0));
        nextButton = primary("下一步");
        // Recipients are the loaded targets whose keys are selected; selected keys that are not
        // loaded are left out, and if none remain the button does nothing.
        nextButton.setOnClickListener(view -> {
            recipients = new ArrayList<>();
            for (BroadcastStore.Target target : available) {
                if (selected.contains(target.key())) {
                    recipients.add(target);
                }
            }
            if (!recipients.isEmpty()) {
                WindowCompat.getInsetsController(getWindow(), search)
                        .hide(WindowInsetsCompat.Type.ime());
                showCompose();
            }
        });
        content.addView(nextButton, rowParams(5, 0));
        watch(search, text -> {
            query = text;
            adapter.populate();
        });
        // The content column takes focus so the search field is not focused on entry and the
        // keyboard stays closed.
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        updateSelection();
        if (!reload) {
            adapter.populate();
            return;
        }
        // Results of an older load or from another page are dropped.
        int token = ++targetLoad;
        setPickerStatus("正在读取好友和群聊…", false);
        // Next stays disabled until the load finishes and updateSelection runs again.
        nextButton.setEnabled(false);
        store.loadTargets((targets, error) -> {
            // The result is dropped if the activity is gone, the user has left the picker, or a
            // newer load has started since.
            if (isDestroyed() || page != Page.PICKER || token != targetLoad) {
                return;
            }
            // The list is taken even on error, so whatever came back can still be shown and
            // picked.
            available = targets;
            // The selection is pruned only after a successful load, so a failed load does not wipe
            // it; a friend or group that no longer exists loses its key here.
            if (error == null) {
                Set<String> current = new HashSet<>();
                for (BroadcastStore.Target target : targets) {
                    current.add(target.key());
                }
                selected.retainAll(current);
            }
            // A successful load with targets passes a null message, which clears the status area;
            // a successful empty load shows a hint, and an error shows its text with a retry
            // button.
            setPickerStatus(error == null && targets.isEmpty() ? "暂无可选的好友和群聊" : error,
                    error != null);
            adapter.populate();
            updateSelection();
        });
    }

    private void setPickerStatus(String message, boolean error) {
        // Replaces what was there before; a null or empty message leaves only the retry button, or
        // nothing.
        pickerExtra.removeAllViews();
        if (!TextUtils.isEmpty(message)) {
            pickerExtra.addView(label(message, 14, error ? ERROR_COLOR : 0xFF536578, false),
                    rowParams(2, 8));
        }
        if (error) {
            Button retry = new Button(this);
            retry.setText("重新加载");
            // Retry rebuilds the whole picker, which bumps the load token so any older callback
            // still in flight is ignored.
            retry.setOnClickListener(view -> showPicker(true));
            pickerExtra.addView(retry, new LinearLayout.LayoutParams(WRAP, WRAP));
        }
    }

    /**
     * Counts selected keys that appear in available; the rest are shown as awaiting confirmation.
     * For five selected keys with three loaded, the label reads "已选 3 个 · 2 个待确认" and Next is
     * enabled; while loading nothing is available, so Next is disabled.
     */
    private void updateSelection() {
        int current = 0;
        for (BroadcastStore.Target target : available) {
            if (selected.contains(target.key())) {
                current++;
            }
        }
        int unavailable = selected.size() - current;
        String text = "已选 " + current + " 个";
        if (unavailable > 0) {
            text += " · " + unavailable + " 个待确认";
        }
        selectionLabel.setText(text);
        nextButton.setEnabled(current > 0);
    }

    private void showCompose() {
        LinearLayout shell = page(Page.COMPOSE, "编辑群发文字", null, null);
        LinearLayout content = scroll(shell);
        // Computed once from recipients, which the Next button has made non-empty before this page
        // opens.
        String summary = recipientSummary(recipients);
        content.addView(label("发送给 " + summary, 16, 0xFF192631, true));
        composer = new EditText(this);
        composer.setMinLines(5);
        composer.setGravity(Gravity.TOP | Gravity.START);
        composer.setHint("输入要发送的文字");
        composer.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The filter caps typed and restored text at BroadcastStore.MAX_TEXT characters.
        composer.setFilters(new InputFilter[] {new InputFilter.LengthFilter(BroadcastStore.MAX_TEXT)});
        composer.setText(draft);
        content.addView(composer, rowParams(8, 4));
        TextView counter = label("", 13, 0xFF536578, false);
        content.addView(counter, rowParams(0, 16));
        List<String> chips = new ArrayList<>();
        for (BroadcastStore.Target target : recipients) {
            chips.add(target.name + (target.isGroup ? "（群）" : ""));
        }
        content.addView(label(TextUtils.join("、", chips), 14, 0xFF536578, false));
        Button send = primary("发送");
        shell.addView(send, rowParams(8, 0));
        TextChange refresh = text -> {
            counter.setText(text.length() + " / 1000");
            send.setEnabled(!text.trim().isEmpty() && !recipients.isEmpty());
        };
        // Run once by hand, because setText(draft) ran before the watcher was attached.
        refresh.onText(draft);
        watch(composer, refresh);
        send.setOnClickListener(view -> {
            // The untrimmed text is kept as the draft, but the trimmed text is what gets sent.
            draft = composer.getText().toString();
            String text = draft.trim();
            if (text.isEmpty() || recipients.isEmpty()) {
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("确认群发")
                    .setMessage("这条文字将分别发送给 " + summary + "。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("发送", (dialog, which) ->
                            sendModel.start(store, text, new ArrayList<>(recipients)))
                    .show();
        });
    }

    /**
     * The page is built only on the first call; later calls update the label and bar. For 3 of 10
     * the label reads "已处理 3 / 10 个接收人". The max is set before the progress because ProgressBar
     * clamps progress to the current max.
     */
    private void showSending(int completed, int total) {
        if (page != Page.SENDING) {
            LinearLayout content = page(Page.SENDING, "正在群发", null, null);
            sendLabel = label("", 16, 0xFF192631, true);
            content.addView(sendLabel, rowParams(0, 12));
            sendProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            sendProgress.setProgressTintList(ColorStateList.valueOf(0xFF185BB4));
            content.addView(sendProgress);
        }
        sendLabel.setText("已处理 " + completed + " / " + total + " 个接收人");
        sendProgress.setMax(total);
        sendProgress.setProgress(completed);
    }

    private void back() {
        // Back is ignored while a send runs, matching the hidden back button on that page.
        if (page == Page.SENDING) {
            return;
        }
        if (page == Page.COMPOSE) {
            // Keeps the draft and returns to the picker without reloading, so the loaded list and
            // the selection stay as they were.
            draft = composer.getText().toString();
            WindowCompat.getInsetsController(getWindow(), composer)
                    .hide(WindowInsetsCompat.Type.ime());
            showPicker(false);
        } else if (page == Page.PICKER || page == Page.DETAILS) {
            showHistory();
        } else {
            finish();
        }
    }

    /**
     * Sets page first, so async callbacks and back() see the new page at once. It also drops the
     * composer reference and rebuilds the 60dp header, the divider and a weighted content column,
     * which is returned for the caller to fill. action must be non-null whenever actionText is.
     */
    private LinearLayout page(Page target, String title, String actionText, Runnable action) {
        page = target;
        composer = null;
        root.removeAllViews();
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton back = new ImageButton(this);
        back.setImageResource(R.drawable.xltx_moments_back);
        back.setContentDescription("返回");
        // INVISIBLE rather than GONE keeps the title in the same place on the sending page.
        back.setVisibility(target == Page.SENDING ? View.INVISIBLE : View.VISIBLE);
        back.setOnClickListener(view -> back());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView titleView = label(title, 20, 0xFF192631, true);
        ViewCompat.setAccessibilityHeading(titleView, true);
        header.addView(titleView, new LinearLayout.LayoutParams(0, WRAP, 1f));
        if (actionText != null) {
            Button actionButton = primary(actionText);
            actionButton.setOnClickListener(view -> action.run());
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(WRAP, WRAP);
            params.setMarginEnd(dp(12));
            header.addView(actionButton, params);
        }
        root.addView(header, new LinearLayout.LayoutParams(MATCH, dp(60)));
        View divider = new View(this);
        divider.setBackgroundColor(0xFFD9E2EE);
        root.addView(divider, new LinearLayout.LayoutParams(MATCH, dp(1)));
        LinearLayout content = column();
        content.setPadding(dp(16), dp(12), dp(16), dp(12));
        root.addView(content, new LinearLayout.LayoutParams(MATCH, 0, 1f));
        return content;
    }

    /**
     * The ScrollView takes the remaining height of shell, so a button added to shell afterwards
     * stays pinned below the scrolling content.
     */
    private LinearLayout scroll(LinearLayout shell) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        LinearLayout content = column();
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH, WRAP));
        shell.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1f));
        return content;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView label(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    private Button primary(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(0xFFFFFFFF);
        button.setAllCaps(false);
        button.setMinimumHeight(dp(48));
        // ColorStateList uses the first set that matches, so the disabled entry comes first and
        // the empty set catches every other state.
        int[][] states = {new int[] {-android.R.attr.state_enabled}, new int[] {}};
        int[] colors = {0xFF536578, 0xFF185BB4};
        button.setBackgroundTintList(new ColorStateList(states, colors));
        return button;
    }

    private LinearLayout.LayoutParams rowParams(int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
        params.setMargins(0, dp(top), 0, dp(bottom));
        return params;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; 12dp at density 2.75 gives 33.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static String timestamp(long time) {
        // Short date and time in the device's default locale.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time));
    }

    private static String deliveryLabel(BroadcastStore.Result result) {
        switch (result.delivery) {
            case SENT:
                return "发送成功";
            case PENDING:
                return "发送结果未确认";
            case NOT_SENT:
                // NOT_SENT and the default branch, which covers FAILED, show the stored error text
                // when there is one.
                return TextUtils.isEmpty(result.error) ? "尚未发送" : result.error;
            default:
                return TextUtils.isEmpty(result.error) ? "发送失败" : result.error;
        }
    }

    /**
     * Success and failure counts always appear, even at zero, while the other two appear only when
     * present; two SENT, one FAILED and one PENDING give "成功 2 个 · 失败 1 个 · 未确认 1 个".
     */
    private static String resultSummary(BroadcastStore.Record record) {
        int sent = 0;
        int failed = 0;
        int pending = 0;
        int notSent = 0;
        for (BroadcastStore.Result result : record.results) {
            if (result.delivery == BroadcastStore.DeliveryState.SENT) {
                sent++;
            } else if (result.delivery == BroadcastStore.DeliveryState.PENDING) {
                pending++;
            } else if (result.delivery == BroadcastStore.DeliveryState.NOT_SENT) {
                notSent++;
            } else if (result.delivery == BroadcastStore.DeliveryState.FAILED) {
                failed++;
            }
        }
        String text = "成功 " + sent + " 个 · 失败 " + failed + " 个";
        if (pending > 0) {
            text += " · 未确认 " + pending + " 个";
        }
        return notSent > 0 ? text + " · 未发送 " + notSent + " 个" : text;
    }

    /**
     * Three friends and one group give "3 位好友和 1 个群"; an empty list counts zero friends and so
     * yields "0 个群".
     */
    private static String recipientSummary(List<BroadcastStore.Target> targets) {
        int friends = 0;
        for (BroadcastStore.Target target : targets) {
            if (!target.isGroup) {
                friends++;
            }
        }
        int groups = targets.size() - friends;
        if (friends == 0) {
            return groups + " 个群";
        }
        if (groups == 0) {
            return friends + " 位好友";
        }
        return friends + " 位好友和 " + groups + " 个群";
    }

    /**
     * Only onTextChanged forwards, passing the whole current text rather than the changed range.
     */
    private static void watch(EditText editText, TextChange listener) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                listener.onText(text.toString());
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
    }

    /**
     * state holds the latest SendStatus, or null when nothing is waiting to be shown. The
     * callbacks use setValue, which LiveData allows only on the main thread, so BroadcastStore is
     * expected to call them there.
     */
    public static final class SendViewModel extends ViewModel {
        private final MutableLiveData<SendStatus> state = new MutableLiveData<>();

        private void start(BroadcastStore store, String text,
                List<BroadcastStore.Target> targets) {
            SendStatus current = state.getValue();
            if (current != null && current.running) {
                return;
            }
            // The first status shows 0 of the target count before any callback arrives.
            state.setValue(new SendStatus(true, 0, targets.size(), null, null));
            store.send(text, targets, new BroadcastStore.SendCallback() {
                @Override
                public void onProgress(int completed, int total) {
                    state.setValue(new SendStatus(true, completed, total, null, null));
                }

                @Override
                public void onComplete(BroadcastStore.Record record, String error) {
                    // A finished status carries no counts; record may be null, in which case error
                    // explains why.
                    state.setValue(new SendStatus(false, 0, 0, record, error));
                }
            });
        }
    }

    /**
     * Either a running snapshot with counts, or a finished one with a record and/or an error.
     */
    private static final class SendStatus {
        final boolean running;
        final int completed;
        final int total;
        final BroadcastStore.Record record;
        final String error;

        SendStatus(boolean running, int completed, int total,
                BroadcastStore.Record record, String error) {
            this.running = running;
            this.completed = completed;
            this.total = total;
            this.record = record;
            this.error = error;
        }
    }

    private final class TargetAdapter extends BaseAdapter {
        /**
         * Mixes String rows, which are section titles or the no-match message, with Target rows.
         */
        private final List<Object> rows = new ArrayList<>();

        private void populate() {
            rows.clear();
            // An empty needle matches every target, since every string contains the empty string.
            String needle = query.trim().toLowerCase(Locale.ROOT);
            addTargets(false, "好友", needle);
            addTargets(true, "群聊", needle);
            // The no-match row appears only when something is loaded, so an empty or loading list
            // shows no rows at all.
            if (rows.isEmpty() && !available.isEmpty()) {
                rows.add("没有匹配的好友或群聊");
            }
            notifyDataSetChanged();
        }

        /**
         * A target matches on its name or its id; the section title is added just before the first
         * match, so empty sections get no title.
         */
        private void addTargets(boolean group, String sectionTitle, String needle) {
            boolean hasSection = false;
            for (BroadcastStore.Target target : available) {
                if (target.isGroup != group) {
                    continue;
                }
                if (target.name.toLowerCase(Locale.ROOT).contains(needle)
                        || target.id.toLowerCase(Locale.ROOT).contains(needle)) {
                    if (!hasSection) {
                        rows.add(sectionTitle);
                        hasSection = true;
                    }
                    rows.add(target);
                }
            }
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Separate view types keep headers and checkboxes in separate recycling pools. This
         * matters because a CheckBox is also a TextView, so the header branch would otherwise
         * accept a recycled checkbox.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof String ? 0 : 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Titles and the no-match row cannot be clicked; only target rows can.
            return getItemViewType(position) == 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object value = rows.get(position);
            if (value instanceof String) {
                TextView header = convertView instanceof TextView
                        ? (TextView) convertView : label("", 14, 0xFF536578, true);
                header.setPadding(dp(12), dp(10), dp(12), dp(9));
                header.setBackgroundColor(0xFFF1F5FA);
                header.setText((String) value);
                ViewCompat.setAccessibilityHeading(header, true);
                return header;
            }
            BroadcastStore.Target target = (BroadcastStore.Target) value;
            CheckBox check = convertView instanceof CheckBox
                    ? (CheckBox) convertView : new CheckBox(BroadcastActivity.this);
            check.setMinHeight(dp(52));
            check.setPadding(dp(10), dp(6), dp(12), dp(6));
            check.setTextSize(16);
            check.setTextColor(0xFF192631);
            check.setText(target.name);
            check.setContentDescription(target.name + "，"
                    + (target.isGroup ? "群聊" : "好友") + "，" + target.id);
            // Checked state comes from selected on every bind, because recycled rows otherwise
            // keep another target's state.
            check.setChecked(selected.contains(target.key()));
            check.setOnClickListener(view -> {
                // The CheckBox has already toggled when its click listener runs. The limit counts
                // every selected key, including ones not loaded, and a refused tick is undone at
                // once.
                if (check.isChecked()) {
                    if (selected.size() >= BroadcastStore.MAX_TARGETS) {
                        check.setChecked(false);
                        selectionLabel.setText("最多可选 200 个接收人");
                        return;
                    }
                    selected.add(target.key());
                } else {
                    selected.remove(target.key());
                }
                updateSelection();
            });
            return check;
        }
    }

    private interface TextChange {
        void onText(String text);
    }
}
