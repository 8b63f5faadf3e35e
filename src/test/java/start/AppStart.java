package start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.startup.InitializationProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import xltx.backend.BackendServer;

/**
 * The start, as Android would: the backend stand-in on 127.0.0.1 (named by the setting
 * xltx.backend), the manifest's Application, then its launcher activity at phone size.
 * The stand-in's certificate is the JVM's default trust, as on a device that has it installed.
 * Writes target/start.png and prints the texts on the screen (and on a dialog over it). With
 * -Dstart.signIn=PHONE:PASSWORD it first registers that member on the stand-in, signs in on the
 * form and shows the home tabs;
 * -Dstart.updates=PATH gives the stand-in its releases file (its --updates), and an offer's 更新 is tapped.
 * Run by the README's start command; surefire's default run leaves it out (its name is not a test's).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", application = io.trtc.tuikit.chat.demo.xltx.ClientApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Before the Application is made: BusinessApi reads the setting when it is created.
        backend = new BackendServer(0, line -> System.out.println("backend: " + line));
        backend.addInviteCode("START1");
        String updates = System.getProperty("start.updates", "");
        if (!updates.isEmpty()) backend.updates = new File(updates);
        System.setProperty("javax.net.ssl.trustStore", backend.trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", backend.trustPassword);
        System.setProperty("xltx.backend", backend.origin());
        System.out.println("Backend stand-in: " + backend.origin());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        System.clearProperty("xltx.backend");
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // robolectric.properties gives the kits' tests a plain Application; this start names the manifest's.
        Assert.assertEquals(app.getApplicationInfo().className, app.getClass().getName());
        System.out.println("Application: " + app.getClass().getName());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        if (launcher == null) {
            Assert.fail("The manifest names no launcher activity yet: there is no screen to start.");
        }
        Class<? extends Activity> type =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // Android starts the manifest's providers before any activity; Robolectric leaves that to the test.
        // androidx.startup's provider starts ProcessLifecycleOwner, which ClientApplication watches.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        String signIn = System.getProperty("start.signIn", "");
        if (!signIn.isEmpty()) {
            String[] member = signIn.split(":", 2);
            register(member[0], member[1]);
            System.out.println("Registered " + member[0] + " on the stand-in; the sign-in form shows:");
            printTexts(root);
            signIn(root, member[0], member[1]);
        }
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + type.getName() + ": " + png.getAbsolutePath());
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("A dialog over it (such as an update's offer):");
            printTexts(dialog.getWindow().getDecorView());
            if (positive(dialog).equals("更新")) {
                // 更新 downloads the package from the stand-in and runs the app's checks on it; the next dialog tells how they went.
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                for (int i = 0; i < 400 && positive(ShadowDialog.getLatestDialog()).matches("更新|"); i++) {
                    Thread.sleep(50);
                    ShadowLooper.idleMainLooper();
                }
                System.out.println("After 更新:");
                printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            }
        }
    }

    /** Fills the form's phone and password, taps 登录 and lets the sign-in run until the form is gone. */
    private static void signIn(View root, String phone, String password) throws InterruptedException {
        List<EditText> fields = new ArrayList<>();
        collect(root, EditText.class, fields);
        for (EditText field : fields) {
            int variation = field.getInputType() & InputType.TYPE_MASK_VARIATION;
            if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD) field.setText(password);
            else if ((field.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) field.setText(phone);
        }
        List<Button> buttons = new ArrayList<>();
        collect(root, Button.class, buttons);
        Button submit = null;
        for (Button button : buttons) if (button.getText().toString().equals("登录")) submit = button;
        Assert.assertNotNull("no 登录 button", submit);
        submit.performClick();
        for (int i = 0; i < 200 && submit.isAttachedToWindow(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The stand-in's own register call, as any HTTPS client would make it (through the default trust). */
    private static void register(String phone, String password) throws Exception {
        HttpsURLConnection http = (HttpsURLConnection) new URL(backend.origin() + "/api/v1/auth/register").openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "application/json");
        http.setDoOutput(true);
        String body = new JSONObject().put("phone", phone).put("password", password)
                .put("nickname", "用户" + phone.substring(phone.length() - 4)).put("inviteCode", "START1")
                .put("smsCode", "").toString();
        http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        if (http.getResponseCode() != 200) {
            Assert.fail("register refused: " + new String(http.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The text of an alert's positive button, or "" for none. */
    private static String positive(Dialog dialog) {
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) : null;
        return button == null || button.getVisibility() != View.VISIBLE ? "" : button.getText().toString();
    }

    private static <T extends View> void collect(View view, Class<T> kind, List<T> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (kind.isInstance(view)) into.add(kind.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), kind, into);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.println("  text: " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
