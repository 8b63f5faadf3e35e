/*
 * Builds the login or registration screen entirely in code for an AppCompatActivity and exposes
 * its fields, buttons and status text so the caller can wire up behaviour. The constructor picks
 * which blocks to attach from registerMode. Nickname, invite, SMS field and send button are
 * created in both modes but attached only when registering. The brand block, options divider and
 * form-switch button are attached only when logging in. Private helpers build styled views and
 * rounded GradientDrawables sized through dp(), and AuthIcon draws the stroke icons that the focus
 * listeners re-tint.
 */
package io.trtc.tuikit.chat.demo.xltx;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;

import io.trtc.tuikit.chat.app.R;

final class AuthLayout {

  /**
   * Package-visible, unlike the other colours; here it fills the background of the root frame.
   */
  static final int TOP_COLOR = 0xFFF1F5FA;

  private static final int ACCENT = 0xFF185BB4;
  private static final int INK = 0xFF192631;
  private static final int TEXT_SECONDARY = 0xFF536578;
  private static final int HINT_COLOR = 0xFF536578;
  private static final int LABEL_COLOR = 0xFF5A5A5A;
  private static final int ICON_COLOR = 0xFFA4A5A6;
  private static final int WHITE = 0xFFFFFFFF;
  /**
   * Shorthands for the LayoutParams sentinels, so they can be passed wherever rowLayout takes a
   * pixel size.
   */
  private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
  private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

  /**
   * Outermost FrameLayout of the screen; the constructor builds the tree but attaches it nowhere,
   * so the caller must place it.
   */
  final View root;
  final EditText phone;
  final EditText password;
  /**
   * nickname and invite always exist, but in login mode they are never added to the hierarchy and
   * stay off screen.
   */
  final EditText nickname;
  final EditText invite;
  /**
   * sms and sendSms start GONE in both modes, so even in register mode they remain hidden until a
   * caller changes their visibility.
   */
  final EditText sms;
  final Button sendSms;
  final Button submit;
  final Button switchForm;
  final TextView status;

  /**
   * Used as the Context for every created view and as the source of display density in dp().
   */
  private final AppCompatActivity activity;

  AuthLayout(AppCompatActivity activity, boolean registerMode) {
    this.activity = activity;

    FrameLayout frame = new FrameLayout(activity);
    frame.setBackgroundColor(TOP_COLOR);
    LinearLayout page = column();
    frame.addView(page, new FrameLayout.LayoutParams(MATCH, MATCH));
    root = frame;
    // Must be created before header() runs on the next lines, because in register mode header()
    // styles and adds this button; moving it later would hit a null field.
    switchForm =
        button(registerMode ? "" : "注册账号", ACCENT, 14);
    // With null content and a rounded mask the button has no fill at rest, and the ripple is
    // confined to a 12dp-cornered shape.
    switchForm.setBackground(
        new RippleDrawable(ColorStateList.valueOf(0x1F185BB4), null, rounded(WHITE, 12)));

    page.addView(header(registerMode), rowLayout(MATCH, dp(52)));

    // fillViewport stretches the centre frame to at least the viewport height, so the
    // Gravity.CENTER column sits vertically centred when the form is shorter than the screen.
    ScrollView scroll = new ScrollView(activity);
    scroll.setFillViewport(true);
    scroll.setVerticalScrollBarEnabled(false);

    FrameLayout center = new FrameLayout(activity);
    center.setPadding(0, 0, 0, dp(12));
    scroll.addView(center, new FrameLayout.LayoutParams(MATCH, WRAP));
    // Zero height with weight 1 makes the scroll view take all height left below the 52dp header.
    page.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));

    LinearLayout column = new LinearLayout(activity) {
      // Caps the form width at 420dp on wide screens.
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec is forced to EXACTLY at min(parent width, 420dp): a 1080px parent at density
        // 2.75 gives min(1080, 1155) = 1080, while a 2000px parent at density 2 is capped at 840px
        // and centred by the frame.
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
            Math.min(View.MeasureSpec.getSize(widthMeasureSpec), dp(420)),
            View.MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    };
    column.setOrientation(LinearLayout.VERTICAL);
    column.setPadding(dp(20), 0, dp(20), dp(28));
    // Children are not clipped, so the 2dp elevation a focused input row gains can still cast its
    // shadow over the padding.
    column.setClipToPadding(false);
    column.setClipChildren(false);
    center.addView(column, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER));

    if (!registerMode) {
      column.addView(brand(), rowLayout(MATCH, WRAP));
    }

    LinearLayout form = column();
    form.setPadding(dp(22), dp(26), dp(22), dp(24));
    form.setBackground(outline(WHITE, 0xFFD9E2EE, 16, 1));
    LinearLayout.LayoutParams formParams = rowLayout(MATCH, WRAP);
    formParams.topMargin = dp(8);
    column.addView(form, formParams);

    // Register mode shows a small-logo row with a title; login mode shows only the heading and
    // description.
    form.addView(
        registerMode
            ? registerIntro()
            : intro("欢迎回来", "使用本企业手机号与密码登录，消息与通讯录将自动同步。"));
    gap(form, 22);

    // The LengthFilter from input() stops typing after 11 characters; each setId call runs before
    // addField so the label's setLabelFor reads the final id.
    phone = input(InputType.TYPE_CLASS_PHONE, "请输入 11 位手机号", 11);
    phone.setId(R.id.xltx_auth_phone);
    addField(form, "手机号", phone, Icon.PHONE, false);

    nickname = input(InputType.TYPE_CLASS_TEXT, "朋友看到的名字，最多 20 字", 20);
    nickname.setId(R.id.xltx_auth_nickname);
    if (registerMode) {
      gap(form, 14);
      addField(form, "昵称", nickname, Icon.BADGE, false);
    }

    gap(form, 14);
    // A maxLength of 0 applies no length filter; password keeps the id generated in input(), which
    // addField's label then points at.
    password =
        input(
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
            registerMode ? "至少 6 位" : "请输入登录密码",
            0);
    addField(form, "密码", password, Icon.LOCK, true);

    invite = input(InputType.TYPE_CLASS_TEXT, "向业务账户索取", 0);
    invite.setId(R.id.xltx_auth_invite);
    if (registerMode) {
      gap(form, 14);
      addField(form, "邀请码（必填）", invite, Icon.GIFT, false);
    }

    sms = input(InputType.TYPE_CLASS_NUMBER, "短信验证码", 0);
    sms.setId(R.id.xltx_auth_sms);
    sendSms = button("发送验证码", ACCENT, 13);
    sms.setVisibility(View.GONE);
    sendSms.setVisibility(View.GONE);
    if (registerMode) {
      // sms has no addField row, so it gets the field outline, padding and focus re-styling
      // directly.
      sms.setBackground(fieldOutline(false));
      sms.setPadding(dp(14), 0, dp(14), 0);
      sms.setOnFocusChangeListener((view, focused) -> sms.setBackground(fieldOutline(focused)));
      LinearLayout.LayoutParams smsParams = rowLayout(MATCH, dp(52));
      smsParams.topMargin = dp(14);
      form.addView(sms, smsParams);

      sendSms.setBackground(rounded(0xFFE4EFFC, 12));
      LinearLayout.LayoutParams sendParams = rowLayout(MATCH, dp(48));
      sendParams.topMargin = dp(6);
      form.addView(sendSms, sendParams);
    }

    gap(form, 28);
    submit = button(registerMode ? "完成注册" : "登录", WHITE, 16);
    submit.setLetterSpacing(0.01875f);
    // The disabled entry must be added before the empty catch-all set, because the first matching
    // state wins; reversed, the disabled look would never show.
    StateListDrawable submitBackground = new StateListDrawable();
    submitBackground.addState(
        new int[] {-android.R.attr.state_enabled}, rounded(0xFF8EAED5, 12));
    submitBackground.addState(new int[] {}, rounded(ACCENT, 12));
    // The state list is the ripple's content, so the press ripple is bounded by the rounded button
    // shape.
    submit.setBackground(
        new RippleDrawable(
            ColorStateList.valueOf(0x24FFFFFF), submitBackground, null));
    form.addView(submit, rowLayout(MATCH, dp(50)));

    // status shows itself only while it holds text: setting an empty string hides it again.
    status =
        new TextView(activity) {
          @Override
          protected void onTextChanged(
              CharSequence text, int start, int lengthBefore, int lengthAfter) {
            super.onTextChanged(text, start, lengthBefore, lengthAfter);
            setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
          }
        };
    status.setTextSize(14);
    status.setGravity(Gravity.CENTER);
    status.setIncludeFontPadding(false);
    // A polite live region makes screen readers announce new status text without interrupting.
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.setVisibility(View.GONE);
    LinearLayout.LayoutParams statusParams = rowLayout(MATCH, WRAP);
    statusParams.topMargin = dp(10);
    form.addView(status, statusParams);

    if (!registerMode) {
      gap(form, 18);
      form.addView(optionsDivider(), rowLayout(MATCH, WRAP));
      gap(form, 6);
      LinearLayout.LayoutParams switchParams = rowLayout(WRAP, dp(44));
      switchParams.gravity = Gravity.CENTER_HORIZONTAL;
      form.addView(switchForm, switchParams);
    }

    // The page takes initial focus, so no input starts focused and none begins with the focused
    // outline.
    page.setFocusableInTouchMode(true);
    page.requestFocus();
  }

  private View header(boolean registerMode) {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(8), dp(4), dp(16), 0);
    if (registerMode) {
      // In register mode the switch button becomes a 48dp back control showing only a leading back
      // icon.
      switchForm.setCompoundDrawablesWithIntrinsicBounds(
          new AuthIcon(Icon.BACK, INK, dp(18)), null, null, null);
      switchForm.setContentDescription("返回登录");
      switchForm.setPadding(dp(14), 0, 0, 0);
      row.addView(switchForm, rowLayout(dp(48), dp(48)));
      row.addView(
          text("注册账号", 17, 600, INK),
          new LinearLayout.LayoutParams(0, WRAP, 1));
      return row;
    }
    // A weighted empty spacer pushes the badge to the right end of the header.
    row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
    LinearLayout badge = new LinearLayout(activity);
    badge.setGravity(Gravity.CENTER_VERTICAL);
    badge.setPadding(dp(10), dp(5), dp(10), dp(5));
    // A corner radius far larger than the badge gives it fully rounded ends.
    badge.setBackground(outline(0x1F185BB4, 0x38185BB4, 999, 1));
    ImageView badgeIcon = new ImageView(activity);
    badgeIcon.setImageDrawable(new AuthIcon(Icon.VERIFIED, ACCENT, dp(14)));
    badge.addView(badgeIcon, rowLayout(dp(14), dp(14)));
    LinearLayout.LayoutParams badgeTextParams = rowLayout(WRAP, WRAP);
    badgeTextParams.leftMargin = dp(4);
    badge.addView(text("企业专属", 12, 700, ACCENT), badgeTextParams);
    row.addView(badge, rowLayout(WRAP, WRAP));
    return row;
  }

  private View brand() {
    LinearLayout brand = column();
    brand.setGravity(Gravity.CENTER_HORIZONTAL);
    brand.setPadding(dp(8), dp(12), dp(8), dp(8));
    brand.setClipChildren(false);
    // The logo is 76dp square with 20dp corners.
    brand.addView(logo(76, 20), rowLayout(dp(76), dp(76)));

    gap(brand, 16);
    TextView name = text("星桥通讯", 26, 800, INK);
    name.setLetterSpacing(0.057692308f);
    name.setGravity(Gravity.CENTER);
    brand.addView(name, rowLayout(MATCH, WRAP));

    gap(brand, 6);
    TextView slogan = text("企业即时沟通", 13, 500, 0xFF989898);
    slogan.setGravity(Gravity.CENTER);
    brand.addView(slogan, rowLayout(MATCH, WRAP));
    return brand;
  }

  /**
   * Pairs a 44dp logo with an intro block that takes the remaining width through weight 1.
   */
  private View registerIntro() {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(logo(44, 12), rowLayout(dp(44), dp(44)));
    LinearLayout.LayoutParams introParams = new LinearLayout.LayoutParams(0, WRAP, 1);
    introParams.leftMargin = dp(12);
    row.addView(intro("星桥通讯", "创建账号后即可与同事即时沟通"), introParams);
    return row;
  }

  private LinearLayout intro(String title, String body) {
    LinearLayout intro = column();
    TextView heading = text(title, 24, 800, INK);
    heading.setLetterSpacing(-0.0125f);
    heading.setLineSpacing(0, 1.15f);
    intro.addView(heading, rowLayout(MATCH, WRAP));
    gap(intro, 8);
    TextView description = text(body, 14, 500, TEXT_SECONDARY);
    description.setLineSpacing(0, 1.45f);
    intro.addView(description, rowLayout(MATCH, WRAP));
    return intro;
  }

  /**
   * setClipToOutline clips the centre-cropped image to the rounded background, so the mark gets
   * the same corners.
   */
  private ImageView logo(int size, int radius) {
    ImageView image = new ImageView(activity);
    image.setImageResource(io.trtc.tuikit.atomicx.R.drawable.xltx_blue_mark);
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    image.setBackground(rounded(ACCENT, radius));
    image.setClipToOutline(true);
    return image;
  }

  /**
   * Adds a label, an 8dp gap and a row of leading icon, weighted field and optional reveal button;
   * setOnFocusChangeListener replaces any earlier listener on the field.
   */
  private void addField(
      LinearLayout parent, String label, EditText field, Icon fieldIcon, boolean supportsReveal) {
    TextView labelView = text(label, 13, 700, LABEL_COLOR);
    labelView.setLetterSpacing(0.015384615f);
    labelView.setLabelFor(field.getId());
    parent.addView(labelView, rowLayout(MATCH, WRAP));
    gap(parent, 8);

    LinearLayout inputRow = new LinearLayout(activity);
    inputRow.setGravity(Gravity.CENTER_VERTICAL);
    inputRow.setMinimumHeight(dp(52));
    inputRow.setBackground(fieldOutline(false));

    ImageView icon = new ImageView(activity);
    icon.setScaleType(ImageView.ScaleType.CENTER);
    icon.setImageDrawable(new AuthIcon(fieldIcon, ICON_COLOR, dp(20)));
    inputRow.addView(icon, rowLayout(dp(48), dp(48)));

    // Right padding is dropped when the reveal button fills the row's end, otherwise 14dp keeps
    // text off the outline.
    field.setPadding(0, dp(10), supportsReveal ? 0 : dp(14), dp(10));
    inputRow.addView(field, new LinearLayout.LayoutParams(0, WRAP, 1));

    if (supportsReveal) {
      ImageButton reveal = new AppCompatImageButton(activity);
      reveal.setBackground(new RippleDrawable(ColorStateList.valueOf(0x1F185BB4), null, rounded(WHITE, 12)));
      reveal.setImageDrawable(new AuthIcon(Icon.EYE, 0xFFA3A3A3, dp(20)));
      reveal.setContentDescription("显示密码");
      reveal.setOnClickListener(
          button -> {
            // If the field is masked now, the click unmasks it, and the reverse; the content
            // description and icon then follow the new state.
            boolean unmask =
                field.getTransformationMethod() instanceof PasswordTransformationMethod;
            // The cursor is saved because changing the transformation can move it; getSelectionEnd
            // returns -1 when there is none, which is skipped, and the restore is clamped to the
            // text length.
            int cursor = field.getSelectionEnd();
            field.setTransformationMethod(unmask ? null : PasswordTransformationMethod.getInstance());
            if (cursor >= 0) {
              field.setSelection(Math.min(cursor, field.length()));
            }
            reveal.setContentDescription(unmask ? "隐藏密码" : "显示密码");
            reveal.setImageDrawable(new AuthIcon(unmask ? Icon.EYE_OFF : Icon.EYE, 0xFFA3A3A3, dp(20)));
          });
      inputRow.addView(reveal, rowLayout(dp(48), dp(48)));
    }

    field.setOnFocusChangeListener(
        (view, focused) -> {
          // Focus swaps the outline, lifts the row by 2dp and re-tints the leading icon with the
          // accent colour; blur restores all three.
          inputRow.setBackground(fieldOutline(focused));
          inputRow.setElevation(focused ? dp(2) : 0);
          icon.setImageDrawable(
              new AuthIcon(fieldIcon, focused ? ACCENT : ICON_COLOR, dp(20)));
        });
    parent.addView(inputRow, rowLayout(MATCH, WRAP));
  }

  private View optionsDivider() {
    LinearLayout divider = new LinearLayout(activity);
    divider.setGravity(Gravity.CENTER_VERTICAL);
    View left = new View(activity);
    left.setBackgroundColor(0xFFEDEDED);
    divider.addView(left, new LinearLayout.LayoutParams(0, dp(1), 1));
    TextView label = text("更多选项", 12, 600, 0xFFAEAEAE);
    label.setPadding(dp(12), 0, dp(12), 0);
    divider.addView(label, rowLayout(WRAP, WRAP));
    View right = new View(activity);
    right.setBackgroundColor(0xFFEDEDED);
    divider.addView(right, new LinearLayout.LayoutParams(0, dp(1), 1));
    return divider;
  }

  /**
   * Every field gets a generated id first, so setLabelFor works even for fields the constructor
   * never re-ids.
   */
  private EditText input(int inputType, String hint, int maxLength) {
    AppCompatEditText field = new AppCompatEditText(activity);
    field.setId(View.generateViewId());
    field.setSingleLine(true);
    field.setInputType(inputType);
    field.setTypeface(weight(600));
    field.setTextSize(16);
    field.setTextColor(INK);
    field.setHintTextColor(HINT_COLOR);
    field.setHint(hint);
    field.setIncludeFontPadding(false);
    field.setGravity(Gravity.CENTER_VERTICAL);
    field.setBackground(null);
    // Only a positive maxLength installs a filter; 0 leaves the length unlimited.
    if (maxLength > 0) {
      field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    }
    // setTextCursorDrawable exists only from API 29, so older devices keep the default cursor;
    // here it is a 2dp by 20dp rounded bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      GradientDrawable cursor = rounded(ACCENT, 1);
      cursor.setSize(dp(2), dp(20));
      field.setTextCursorDrawable(cursor);
    }
    return field;
  }

  /**
   * Clears minimum sizes, all-caps, background tint and the state list animator, so only the
   * assigned background and layout size shape each button.
   */
  private Button button(String label, int textColor, int textSizeSp) {
    AppCompatButton button = new AppCompatButton(activity);
    button.setAllCaps(false);
    button.setText(label);
    button.setTextColor(textColor);
    button.setTypeface(weight(700));
    button.setTextSize(textSizeSp);
    button.setLetterSpacing(0);
    button.setIncludeFontPadding(false);
    button.setGravity(Gravity.CENTER);
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setPadding(dp(8), 0, dp(8), 0);
    button.setBackgroundTintList(null);
    button.setStateListAnimator(null);
    return button;
  }

  private TextView text(String value, int textSizeSp, int weight, int color) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(textSizeSp);
    view.setTypeface(weight(weight));
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    return view;
  }

  /**
   * From API 28 the numeric weight is used directly; below that, 600 and above maps to bold and
   * lower values to sans-serif-medium, so 500 gives medium and 700 gives bold.
   */
  private static Typeface weight(int value) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return Typeface.create(Typeface.DEFAULT, value, false);
    }
    return value >= 600
        ? Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        : Typeface.create("sans-serif-medium", Typeface.NORMAL);
  }

  /**
   * Focused: white fill with a 1.6dp accent stroke; otherwise a grey fill and 1dp grey stroke, all
   * with 12dp corners.
   */
  private GradientDrawable fieldOutline(boolean focused) {
    return outline(
        focused ? WHITE : 0xFFF5F6F7,
        focused ? ACCENT : 0xFFE7E9EB,
        12,
        focused ? 1.6f : 1);
  }

  private GradientDrawable rounded(int color, int radiusDp) {
    GradientDrawable value = new GradientDrawable();
    value.setColor(color);
    value.setCornerRadius(dp(radiusDp));
    return value;
  }

  private GradientDrawable outline(int fill, int stroke, int radiusDp, float strokeDp) {
    GradientDrawable value = rounded(fill, radiusDp);
    // The stroke width also goes through dp() rounding: 1.6dp at density 2 becomes 3px, and 1dp at
    // density 2.75 also becomes 3px.
    value.setStroke(dp(strokeDp), stroke);
    return value;
  }

  private LinearLayout column() {
    LinearLayout value = new LinearLayout(activity);
    value.setOrientation(LinearLayout.VERTICAL);
    return value;
  }

  /**
   * width and height are pixels or the MATCH/WRAP sentinels; no weight or margins are set.
   */
  private static LinearLayout.LayoutParams rowLayout(int width, int height) {
    return new LinearLayout.LayoutParams(width, height);
  }

  /**
   * A 1px-wide empty view serves as a vertical spacer of heightDp.
   */
  private void gap(LinearLayout parent, int heightDp) {
    parent.addView(new View(activity), rowLayout(1, dp(heightDp)));
  }

  /**
   * Scales by density and rounds to the nearest pixel: 420dp at density 2.625 is 1102.5, which
   * rounds to 1103.
   */
  private int dp(float value) {
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    return Math.round(value * metrics.density);
  }

  private enum Icon {
    BACK,
    PHONE,
    BADGE,
    LOCK,
    GIFT,
    EYE,
    EYE_OFF,
    VERIFIED
  }

  /** Stroke icons drawn on a 24x24 grid scaled to the bounds. */
  private static final class AuthIcon extends Drawable {
    /**
     * Which shape draw() renders; each tint change builds a new AuthIcon instead of mutating this
     * one.
     */
    private final Icon icon;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reported as both intrinsic width and height, which sizes the compound back icon and the
     * centred ImageView icons.
     */
    private final int size;

    AuthIcon(Icon icon, int color, int size) {
      this.icon = icon;
      this.size = size;
      paint.setColor(color);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      // The width is in grid units, applied after the canvas is scaled, so it scales too: on a
      // 20dp icon it is 1.8 x 20 / 24 = 1.5dp.
      paint.setStrokeWidth(1.8f);
    }

    @Override
    public void draw(Canvas canvas) {
      // Saving and restoring to this count keeps the translate and scale from leaking into the
      // caller's canvas.
      int saved = canvas.save();
      canvas.translate(getBounds().left, getBounds().top);
      // Maps the 24-unit grid onto the bounds: 48px-wide bounds give 2px per unit, and unequal
      // width and height stretch the icon.
      canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
      switch (icon) {
        case BACK:
          // Three points form the open chevron of the back arrow.
          path(canvas, 15, 5, 8, 12, 15, 19);
          break;
        case PHONE:
          canvas.drawRoundRect(7.5f, 2.7f, 16.5f, 21.3f, 1.6f, 1.6f, paint);
          canvas.drawLine(10.7f, 18.5f, 13.3f, 18.5f, paint);
          break;
        case BADGE:
          canvas.drawRoundRect(3, 7, 21, 20, 1.5f, 1.5f, paint);
          canvas.drawRoundRect(9, 4, 15, 9, 1.3f, 1.3f, paint);
          canvas.drawCircle(8, 12.8f, 1.4f, paint);
          // Start 180 with sweep 180 draws the upper half of the oval, since angles run clockwise
          // from three o'clock.
          canvas.drawArc(5.4f, 15, 10.6f, 18.2f, 180, 180, false, paint);
          canvas.drawLine(13.5f, 13, 18, 13, paint);
          canvas.drawLine(13.5f, 16, 18, 16, paint);
          break;
        case LOCK:
          canvas.drawRoundRect(5, 10, 19, 21, 1.6f, 1.6f, paint);
          // The shackle's upper half-arc ends at y=8 on x=8 and x=16, where the two short lines
          // carry it down to the body at y=10.
          canvas.drawArc(8, 3, 16, 13, 180, 180, false, paint);
          canvas.drawLine(8, 8, 8, 10, paint);
          canvas.drawLine(16, 8, 16, 10, paint);
          canvas.drawLine(12, 14.5f, 12, 17, paint);
          break;
        case GIFT:
          canvas.drawRoundRect(4, 8, 20, 20, 1.2f, 1.2f, paint);
          canvas.drawLine(4, 12, 20, 12, paint);
          canvas.drawLine(12, 8, 12, 20, paint);
          canvas.drawOval(7, 3.5f, 12, 8, paint);
          canvas.drawOval(12, 3.5f, 17, 8, paint);
          break;
        case EYE:
        case EYE_OFF:
          // EYE and EYE_OFF share this outline of four cubic curves and the pupil circle; only
          // EYE_OFF adds the diagonal strike.
          Path eye = new Path();
          eye.moveTo(2.5f, 12);
          eye.cubicTo(5.2f, 7.8f, 8.2f, 6, 12, 6);
          eye.cubicTo(15.8f, 6, 18.8f, 7.8f, 21.5f, 12);
          eye.cubicTo(18.8f, 16.2f, 15.8f, 18, 12, 18);
          eye.cubicTo(8.2f, 18, 5.2f, 16.2f, 2.5f, 12);
          canvas.drawPath(eye, paint);
          canvas.drawCircle(12, 12, 2.7f, paint);
          if (icon == Icon.EYE_OFF) {
            canvas.drawLine(4, 4, 20, 20, paint);
          }
          break;
        case VERIFIED:
          // A closed polyline that ends on its start point traces the badge edge; the second path
          // is the check mark inside it.
          path(
              canvas,
              12, 2, 14.4f, 4.3f, 18, 4.2f, 18.9f, 7.6f,
              22, 9.6f, 21, 13, 22, 16.1f, 18.8f, 17.8f,
              18, 21, 14.4f, 20.6f, 12, 22.4f, 9.4f, 20.6f,
              6, 21, 5.1f, 17.8f, 2, 16.1f, 3, 13,
              2, 9.6f, 5.1f, 7.6f, 6, 4.2f, 9.4f, 4.3f, 12, 2);
          path(canvas, 8.4f, 12.2f, 10.8f, 14.5f, 15.8f, 9.5f);
          break;
      }
      canvas.restoreToCount(saved);
    }

    /**
     * points are read as x,y pairs, the first used as moveTo; fewer than two values, or an odd
     * count, runs past the array end and throws.
     */
    private void path(Canvas canvas, float... points) {
      Path value = new Path();
      value.moveTo(points[0], points[1]);
      for (int index = 2; index < points.length; index += 2) {
        value.lineTo(points[index], points[index + 1]);
      }
      canvas.drawPath(value, paint);
    }

    @Override
    public int getIntrinsicWidth() {
      return size;
    }

    @Override
    public int getIntrinsicHeight() {
      return size;
    }

    @Override
    public void setAlpha(int alpha) {
      // Overrides the alpha taken from the colour passed to the constructor.
      paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
      paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
      // The strokes cover only part of the bounds, so the drawable reports itself as translucent.
      return PixelFormat.TRANSLUCENT;
    }
  }
}
