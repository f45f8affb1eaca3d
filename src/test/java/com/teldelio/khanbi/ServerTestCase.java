package com.teldelio.khanbi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.teldelio.khanbi.activity.login.LoginActivity;
import com.teldelio.khanbi.entities.ResponseParameters;
import com.teldelio.khanbi.entities.Token;
import com.teldelio.khanbi.network.InvokeWebserviceVolley;
import com.teldelio.khanbi.network.RequestParams;
import com.teldelio.khanbi.interfaces.ValueCallback;
import com.teldelio.khanbi.settings.AppSettings;
import com.teldelio.khanbi.upload.UploadAdapter;
import com.teldelio.khanbi.upload.UploadItem;
import com.teldelio.khanbi.utils.RequestKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the server replacement on a free port with two accounts and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    /**
     * These match the accounts written in startServer; both accounts share COMPANY and PASSWORD.
     */
    protected static final String COMPANY = "ACME";
    protected static final String USER = "alice";
    protected static final String PASSWORD = "secret";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected StubServer server;
    protected File dataDir;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // TemporaryFolder gives every test a fresh data folder, so no test sees another's files.
        dataDir = tmp.newFolder("server");
        String accounts = "[" + account(USER, "Alice") + "," + account("bob", "Bob") + "]";
        Files.write(new File(dataDir, "accounts.json").toPath(), accounts.getBytes(StandardCharsets.UTF_8));
        server = new StubServer(dataDir);
        int port = server.start(0);
        context = RuntimeEnvironment.getApplication();
        // This is saved before any activity is built, so every screen a test starts reads this
        // address.
        AppSettings.saveAPIEndPointURL(context, "http://127.0.0.1:" + port + "/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The token request as LoginFragment sends it; the token is saved as LoginFragment saves it. */
    protected String requestToken(String password) {
        // The form is an OAuth password grant; the company goes in as the scope.
        HashMap<String, String> form = new HashMap<>();
        form.put("username", USER);
        form.put("password", password);
        form.put("grant_type", "password");
        form.put("scope", COMPANY);
        RequestParams params = new RequestParams();
        params.setWebMethodName("token");
        params.setRequestKey(RequestKeys.TOKEN_KEY);
        params.setHttpMethod(Request.Method.POST);
        params.setEndpointUrl(AppSettings.getRootEndPoint(context));
        params.setRequestParams(form);
        Reply reply = new Reply();
        new InvokeWebserviceVolley<String>(reply, context, params).execute(false);
        reply.await();
        // On an error the value stays null and no token is saved. A success saves "type token",
        // e.g. "bearer abc".
        if (reply.value != null) {
            Token token = new Gson().fromJson(reply.value, Token.class);
            AppSettings.saveAccessToken(context, token.getToken_type() + " " + token.getAccess_token());
        }
        return reply.value;
    }

    private static String account(String user, String name) {
        // Image is a file name next to accounts.json, e.g. "alice.png"; a test writes that file to
        // show a user picture.
        return "{\"Company\":\"" + COMPANY + "\",\"UserName\":\"" + user + "\",\"Password\":\"" + PASSWORD
                + "\",\"Image\":\"" + user + ".png\",\"Name\":\"" + name + "\",\"Surname\":\"Test\",\"Email\":\"" + user + "@acme.test\"}";
    }

    /** Fills the login page of the given login screen and presses the login button. */
    public static void submitLogin(Activity login, String user, String password, String company) {
        ((EditText) login.findViewById(R.id.userNameText)).setText(user);
        ((EditText) login.findViewById(R.id.passwordText)).setText(password);
        ((EditText) login.findViewById(R.id.companyCodeText)).setText(company);
        login.findViewById(R.id.loginBtn).performClick();
    }

    /** Logs in through the login page as a user does and starts the screen the login opens. */
    protected Activity login() {
        return loginScreen().get();
    }

    /** As login(), with the controller of the screen the login opens (to recreate it, as a turn of the device does). */
    protected ActivityController<? extends Activity> loginScreen() {
        // The extra opens the login page directly instead of the server page.
        Intent intent = new Intent(context, LoginActivity.class)
                .putExtra(LoginActivity.KEY_SCREEN_TO_DISPLAY, LoginActivity.LOGIN_SCREEN);
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        submitLogin(login, USER, PASSWORD, COMPANY);
        return nextScreen(login);
    }

    /** Starts, as Android would, the activity that the given one started last. */
    public static Activity next(Activity activity) {
        return nextScreen(activity).get();
    }

    public static ActivityController<? extends Activity> nextScreen(Activity activity) {
        // The start is recorded only after the login call answers. peek leaves it in place;
        // getNext consumes it, so a later call waits for a new start.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        try {
            // The started class is built with the same intent, so its extras reach the new screen.
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, started).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of every shown TextView with the given id below the view, in layout order. */
    public static List<String> texts(View view, int id) {
        List<String> found = new ArrayList<>();
        if (view.getId() == id && view instanceof TextView && view.isShown()) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    /** The breadcrumb bar's entries, in order. */
    public static List<String> crumbs(Activity main) {
        return texts(main.findViewById(R.id.folder_nav_container), R.id.tv_title);
    }

    /**
     * Drags the list row (a SwipeLayout) from one edge by dx through the window, a drawn frame
     * between moves, as a finger opens its menu: right (dx > 0) for the left menu, left for the
     * right one. Robolectric draws no frames, so this draws them (the page and the row settle there).
     */
    public static View swipeOpen(View window, View row, int dx) {
        // One canvas the size of the window is reused for every drawn frame.
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // 30 frames of 16 ms each (480 ms of clock) let the page settle before the finger goes
        // down.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(frame);
        }
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The touch starts 10 px inside the edge the drag leaves from: the left edge for dx > 0,
        // the right edge otherwise.
        float x = at[0] + (dx > 0 ? 10 : row.getWidth() - 10);
        float y = at[1] + row.getHeight() / 2f;
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // There are ten equal steps at 16, 32 ... 160 ms. With dx = 200 the finger passes
            // x+20, x+40 ... x+200.
            window.dispatchTouchEvent(MotionEvent.obtain(0, 16 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y, 0));
        }
        // The finger lifts at the full distance, 10 ms after the last move.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 170, MotionEvent.ACTION_UP, x + dx, y, 0));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(frame);
        }
        // This fails the test when the drag did not open the row.
        assertEquals(SwipeLayout.Status.Open, ((SwipeLayout) row).getOpenStatus());
        return row;
    }

    /** The first fragment of the given type that the activity holds, or null. */
    public static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        // The first match in the fragment manager's list wins; a later fragment of the same type
        // is never returned.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The message of the alert on screen, which is then closed. */
    public static String alertMessage(FragmentActivity main) {
        String tag = "RokhAlertDialog";
        // The alert is found by its tag. After OK the wait for it to go keeps a later alertMessage
        // from reading this same alert.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        String message = ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString();
        dialog.findViewById(R.id.ok_button).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) == null);
        return message;
    }

    /**
     * Called with the server's lock held, so that a call waits at the server: lets calls through and runs
     * main-thread tasks one at a time until the upload list's row is uploaded; the next row's upload then
     * waits at the server.
     */
    protected void untilUploaded(UploadAdapter rows, int row) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (rows.getItem(row).getUploadStatus() != UploadItem.STATUS_COMPLETE) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // wait releases the server's lock for up to 10 ms, letting a waiting call through.
            // Without the lock held it throws IllegalMonitorStateException.
            server.wait(10);
            // Only one main-thread task runs per turn, so the uploads advance a step at a time and
            // stop right after the row completes.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** The names in alphabetical order (a folder's listing comes in no set order). */
    protected static String[] sorted(String[] names) {
        // The array is sorted in place; the same array is returned.
        Arrays.sort(names);
        return names;
    }

    /** Runs the main looper until the condition holds (Volley answers on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is 20 s of real time, whatever the Robolectric clock says.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Each turn advances the Robolectric clock by 50 ms, so delayed main-thread tasks
            // become due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // This real pause gives the threads that answer calls time to post their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Tasks already due when the condition turned true still run. waitFor(() -> true)
        // therefore only idles the looper once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what a service call hands back. */
    public static class Reply implements ValueCallback<String> {
        /**
         * These are volatile because the answer is written on another thread and read by await's
         * loop.
         */
        public volatile String value;
        public volatile String error;
        public RequestKeys key;
        public ResponseParameters params;

        @Override
        public void onReceiveValue(String value, RequestKeys key) {
            this.key = key;
            this.value = value;
        }

        @Override
        public void onReceiveValue(String value, RequestKeys key, ResponseParameters params) {
            this.params = params;
            // params are kept; then the answer is recorded as in the two-argument form.
            onReceiveValue(value, key);
        }

        @Override
        public void onReceiveError(String error, RequestKeys key) {
            this.key = key;
            this.error = error;
        }

        public String await() {
            waitFor(() -> value != null || error != null);
            // null means an error arrived; it is kept in error.
            return value;
        }
    }
}
