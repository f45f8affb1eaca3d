/*
 * Runs the app against a local stub server so its screens can be inspected by hand. A data folder
 * is seeded with one account and a few files unless it already holds accounts.json, and the server
 * is started on it. The login activity is then driven through the server-address step, and
 * optionally through a login. After each step, show waits for the UI to settle, dumps every
 * visible text, and renders the window to a PNG.
 */
package com.teldelio.khanbi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.teldelio.khanbi.activity.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the server replacement on a data folder with the README's account, opens the
 * launcher activity in Robolectric, sets the server address on its first screen as a user does, prints
 * the texts on screen and writes target/screen.png. With -Dstart.login=user/password/company it also
 * logs in and shows the main screen. Left out of the test suite; run with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The data folder comes from the start.data property and otherwise defaults to
        // target/server-data, so it survives between runs.
        File data = new File(System.getProperty("start.data", "target/server-data"));
        File accounts = new File(data, "accounts.json");
        // Seeding happens only when accounts.json is missing, so an existing folder, and any
        // changes made to it, is reused as it is.
        if (!accounts.exists()) {
            data.mkdirs();
            Files.write(accounts.toPath(), ("[{\"Company\":\"ACME\",\"UserName\":\"alice\",\"Password\":\"secret\","
                    + "\"Name\":\"Alice\",\"Surname\":\"Smith\",\"Email\":\"alice@acme.test\"}]").getBytes(StandardCharsets.UTF_8));
            new File(data, "users/ACME/alice/files/Documents").mkdirs();
            Files.write(new File(data, "users/ACME/alice/files/welcome.txt").toPath(), "Welcome\n".getBytes(StandardCharsets.UTF_8));
        }
        StubServer server = new StubServer(data);
        // The start.port property picks the port (default 0), and the port the server reports is
        // the one put into the address below.
        int port = server.start(Integer.getInteger("start.port", 0));
        try {
            Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            show(activity, "first screen");
            ((EditText) activity.findViewById(R.id.server_name_input)).setText("http://127.0.0.1:" + port + "/");
            activity.findViewById(R.id.save_server_name_button).performClick();
            // Saving the address opens a confirmation dialog, and the address is only taken once
            // its OK button is pressed.
            ServerTestCase.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
            // A condition that already holds skips the wait loop, so this only runs the main
            // looper until idle and lets the confirmation finish.
            ServerTestCase.waitFor(() -> true);
            String login = System.getProperty("start.login", "");
            // Without start.login the run stops on the login page, which still gets its own dump
            // and screenshot.
            if (login.isEmpty()) {
                show(activity, "server saved, login page");
                return;
            }
            // The value must have exactly user/password/company order; with fewer than three parts
            // the indexing below throws.
            String[] parts = login.split("/");
            ServerTestCase.submitLogin(activity, parts[0], parts[1], parts[2]);
            Activity main = ServerTestCase.next(activity);
            // The main screen counts as loaded once at least one shown folderName text exists,
            // which needs the server's listing to arrive.
            ServerTestCase.waitFor(() -> !ServerTestCase.texts(main.getWindow().getDecorView(), R.id.folderName).isEmpty());
            show(main, "main screen");
        } finally {
            // The server is stopped even when a step fails or times out.
            server.stop();
        }
    }

    /**
     * Each call overwrites the same target/screen.png, so only the last screen's picture remains.
     */
    private static void show(Activity activity, String title) throws Exception {
        // a page the pager slides to moves as the clock runs: let it settle before the picture
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/screen.png");
    }

    /**
     * Walks the view tree depth-first in child order. A hidden view returns before its children
     * are visited, so nothing under it is printed.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty field prints its hint in brackets instead, so an empty field with hint
            // "Password" shows as "[Password]".
            if (text.length() == 0 && ((TextView) view).getHint() != null) {
                text = "[" + ((TextView) view).getHint() + "]";
            }
            if (text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
