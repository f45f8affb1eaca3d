/*
 * Tests the login screen against the stub server and accounts that ServerTestCase sets up. Each
 * test opens LoginActivity on a chosen pager page through start, acts as a user would, and checks
 * saved settings, toasts, dialogs, the current page, or the activity started next. The last test
 * follows the login into the main screen and checks the listing, the user name and the picture the
 * server supplies.
 */
package com.teldelio.khanbi.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.ServerTestCase;
import com.teldelio.khanbi.dialogs.UpdateDialog;
import com.teldelio.khanbi.settings.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends ServerTestCase {

    /**
     * The page index passed as an extra selects which pager page the activity opens on.
     */
    private LoginActivity start(int page) {
        Intent intent = new Intent(context, LoginActivity.class).putExtra(LoginActivity.KEY_SCREEN_TO_DISPLAY, page);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Reads the pager's current item, which the tests compare with SERVER_CONFIGURATION or
     * LOGIN_SCREEN.
     */
    private static int page(Activity activity) {
        return ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem();
    }

    @Test
    public void serverAddressIsSavedOnlyAfterConfirmation() {
        // Stores a token first so the test can show that confirming a new address clears it.
        AppSettings.saveAccessToken(context, "bearer old");
        LoginActivity activity = start(LoginActivity.SERVER_CONFIGURATION);
        EditText input = (EditText) activity.findViewById(R.id.server_name_input);
        String address = AppSettings.getRootEndPoint(context);
        // The address field is prefilled with the address ServerTestCase saved for the stub
        // server.
        assertEquals(address, input.getText().toString());

        // An empty address must open no confirmation dialog and must leave the pager on the server
        // page.
        input.setText("");
        activity.findViewById(R.id.save_server_name_button).performClick();
        waitFor(() -> true);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(LoginActivity.SERVER_CONFIGURATION, page(activity));

        // The new address differs from the saved one only in the host name, so it is a distinct
        // value.
        String other = address.replace("127.0.0.1", "localhost");
        input.setText(other);
        activity.findViewById(R.id.save_server_name_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        waitFor(() -> true);
        assertEquals(other, AppSettings.getRootEndPoint(context));
        // Confirming the new address replaced the saved one and cleared the old token to an empty
        // string.
        assertEquals("", AppSettings.getAccessToken(context));
        assertEquals(LoginActivity.LOGIN_SCREEN, page(activity));
    }

    @Test
    public void loginPageGoesBackToTheServerPage() {
        LoginActivity activity = start(LoginActivity.LOGIN_SCREEN);
        activity.findViewById(R.id.request_server_change_button).performClick();
        assertEquals(LoginActivity.SERVER_CONFIGURATION, page(activity));
    }

    @Test
    public void loginRefusesEmptyFieldsWrongPasswordsAndAServerThatDoesNotAnswer() throws Exception {
        LoginActivity activity = start(LoginActivity.LOGIN_SCREEN);
        // The empty-field toast is checked without waiting, since it comes before any request is
        // sent.
        submitLogin(activity, USER, "", COMPANY);
        assertEquals(activity.getString(R.string.fill_all_fields_msg), ShadowToast.getTextOfLatestToast());

        submitLogin(activity, USER, "wrong", COMPANY);
        // The count reaches two because the earlier empty-field toast is counted too. The third
        // toast below relies on the same count.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);

        // a server that takes the request and never answers: after the 15 s timeout the error shows
        try (ServerSocket silent = new ServerSocket(0)) {
            AppSettings.saveAPIEndPointURL(context, "http://127.0.0.1:" + silent.getLocalPort() + "/");
            submitLogin(activity, USER, PASSWORD, COMPANY);
            waitFor(() -> ShadowToast.shownToastCount() == 3);
        }
        // After the timeout, the last dialog shown is no longer showing, and no next activity was
        // started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newerServerVersionShowsTheUpdateDialogAndStops() throws Exception {
        // Writes version.txt into the server data before login, and the test then expects the
        // update dialog instead of the main screen.
        Files.write(new File(dataDir, "version.txt").toPath(), "4".getBytes());
        LoginActivity activity = start(LoginActivity.LOGIN_SCREEN);
        submitLogin(activity, USER, PASSWORD, COMPANY);
        // The dialog is looked up by the tag equal to UpdateDialog's simple class name.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(UpdateDialog.class.getSimpleName()) != null);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(UpdateDialog.class.getSimpleName())).getDialog();
        assertEquals(activity.getString(R.string.update_title), ((TextView) dialog.findViewById(R.id.dialog_heading)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rememberedCredentialsAreFilledOnTheNextStart() {
        LoginActivity activity = start(LoginActivity.LOGIN_SCREEN);
        // The remember-me box is ticked before logging in, and next then starts the main screen so
        // the login completes.
        activity.findViewById(R.id.rememberMeCheckBox).performClick();
        submitLogin(activity, USER, PASSWORD, COMPANY);
        next(activity);

        // A fresh login activity must come up with all three fields refilled from what was
        // remembered.
        LoginActivity again = start(LoginActivity.LOGIN_SCREEN);
        assertEquals(USER, ((EditText) again.findViewById(R.id.userNameText)).getText().toString());
        assertEquals(PASSWORD, ((EditText) again.findViewById(R.id.passwordText)).getText().toString());
        assertEquals(COMPANY, ((EditText) again.findViewById(R.id.companyCodeText)).getText().toString());
    }

    @Test
    public void mainScreenShowsTheUserAndMyFolders() throws Exception {
        // An 8×8 red picture is saved as alice.png, the file named in the account's Image field.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(dataDir, USER + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File files = new File(dataDir, "users/" + COMPANY + "/" + USER + "/files");
        new File(files, "Projects").mkdirs();
        // A 2048-byte file is expected to show as "2 KB", while the folder shows an empty size.
        Files.write(new File(files, "plan.pdf").toPath(), new byte[2048]);

        Activity main = login();
        waitFor(() -> texts(main.getWindow().getDecorView(), R.id.folderName).size() == 2);
        assertEquals(Arrays.asList("Projects", "plan.pdf"), texts(main.getWindow().getDecorView(), R.id.folderName));
        assertEquals(Arrays.asList("", "2 KB"), texts(main.getWindow().getDecorView(), R.id.fileSize));
        // "Alice Test" joins the account's Name and its Surname, "Test".
        assertEquals("Alice Test", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((ImageView) main.findViewById(R.id.userImage)).getDrawable()).getBitmap();
        // The centre pixel being red shows the picture came from the server, not from a
        // placeholder.
        assertEquals(Color.RED, shown.getPixel(4, 4));
    }
}
