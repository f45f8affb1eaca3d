/*
 * Robolectric tests for ResideMenuActivity's slide menus: the left menu from the menu button, the
 * right menu from the user picture, language change and restart, password change, picture change
 * and log out. Tests log in against the ServerTestCase setup, open the right menu, expand Language
 * or Settings, and act on the dialogs those items show. Dialog fragments are found by class among
 * added fragments. Alerts are read by the RokhAlertDialog tag and closed, with pending
 * transactions run so the next lookup sees fresh state. Pictures are checked by size and
 * centre-pixel colour, through solid-colour PNGs written by picture() and bitmaps read back by
 * bitmap().
 */
package com.teldelio.khanbi.reside_menu;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.ServerTestCase;
import com.teldelio.khanbi.activity.login.LoginActivity;
import com.teldelio.khanbi.custom_reside_menu.ResideMenu;
import com.teldelio.khanbi.dialogs.ChangePasswordDialog;
import com.teldelio.khanbi.dialogs.ConfirmationDialog;
import com.teldelio.khanbi.dialogs.LogoutDialog;
import com.teldelio.khanbi.dialogs.ProfileImageDialog;
import com.teldelio.khanbi.dialogs.RokhAlertDialog;
import com.teldelio.khanbi.settings.AppSettings;
import com.teldelio.khanbi.tab_ui.TabMainActivity;
import com.teldelio.khanbi.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The slide menus and what their items open: language, password, picture, log out. */
public class ResideMenuActivityTest extends ServerTestCase {

    @Test
    public void menuButtonAndPictureOpenTheMenusCloseButtonsCloseThem() throws Exception {
        // An 8x8 red PNG named after the user is placed in dataDir before login, so the right menu
        // shows red at its centre.
        picture(new File(dataDir, USER + ".png"), Color.RED, 8, 8);
        ResideMenuActivity main = (ResideMenuActivity) login();
        // Login lands on a TabMainActivity, and this layout has no main_content_sw800 container.
        assertTrue(main instanceof TabMainActivity);
        assertNull(main.findViewById(R.id.main_content_sw800));
        ResideMenu menu = main.getResideMenu();

        // The menu button opens only the left menu, and the right one stays GONE.
        main.findViewById(R.id.menuBtn).performClick();
        assertTrue(menu.isOpened());
        assertEquals(View.GONE, menu.getRightMenuView().getVisibility());
        assertEquals(Arrays.asList(main.getString(R.string.file_management_title)), texts(menu.getLeftMenuView(), R.id.tv_title));
        menu.getLeftMenuView().findViewById(R.id.left_close_button).performClick();
        assertFalse(menu.isOpened());
        // Polls because the menu is hidden only after it finishes closing, not right after the
        // click.
        waitFor(() -> menu.getLeftMenuView().getVisibility() == View.GONE);

        // The user picture opens the right menu only, with the user's name, picture and four
        // items.
        main.findViewById(R.id.userImage).performClick();
        assertTrue(menu.isOpened());
        assertEquals(View.GONE, menu.getLeftMenuView().getVisibility());
        assertEquals(Arrays.asList("Alice Test"), texts(menu.getRightMenuView(), R.id.user_name));
        assertEquals(Color.RED, bitmap(menu.getRightMenuView().findViewById(R.id.user_image)).getPixel(4, 4));
        assertEquals(Arrays.asList("Profile", "Language", "Settings", "Log out"), texts(menu.getRightMenuView(), R.id.tv_title));

        // Pressing Language expands its two options. English is marked as selected before any
        // change.
        main.itemLanguage.performClick();
        assertEquals(Arrays.asList("Language", "English", "T\u00fcrk\u00e7e"), texts(main.itemLanguage, R.id.tv_title));
        assertEquals(View.VISIBLE, main.itemLanguage.findViewById(R.id.selector).getVisibility());
        assertEquals(View.VISIBLE, main.menuItemEnglish.findViewById(R.id.item_selected_indicator).getVisibility());
        assertEquals(View.GONE, main.menuItemTurkish.findViewById(R.id.item_selected_indicator).getVisibility());
        // Settings expands its own two items, Change password and Change picture.
        main.itemSettings.performClick();
        assertEquals(Arrays.asList("Settings", "Change password", "Change picture"), texts(main.itemSettings, R.id.tv_title));

        menu.getRightMenuView().findViewById(R.id.right_close_button).performClick();
        assertFalse(menu.isOpened());
        waitFor(() -> menu.getRightMenuView().getVisibility() == View.GONE);
    }

    @Test
    public void turkishIsSavedTheAppRestartsAndServerMessagesFollowAfterLogin() {
        ResideMenuActivity main = (ResideMenuActivity) login();
        main.findViewById(R.id.userImage).performClick();
        main.itemLanguage.performClick();
        main.menuItemTurkish.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.language_change_message, "T\u00fcrk\u00e7e"),
                ((TextView) dialog.findViewById(R.id.dialog_confirm_description)).getText().toString());
        dialog.findViewById(R.id.dialog_ok_button).performClick();
        assertEquals(100, AppSettings.getSelectedLanguageCode(context));

        Activity launcher = next(main);
        assertTrue(launcher instanceof LoginActivity);
        submitLogin(launcher, USER, PASSWORD, COMPANY);
        ResideMenuActivity again = (ResideMenuActivity) next(launcher);
        again.findViewById(R.id.userImage).performClick();
        again.itemLanguage.performClick();
        assertEquals(View.VISIBLE, again.menuItemTurkish.findViewById(R.id.item_selected_indicator).getVisibility());
        fillPasswords(openPasswordDialog(again), "wrong", "new1", "new1");
        confirm(again);
        assertEquals("Mevcut Parolan\u0131z Hatal\u0131", alert(again).get(1));
    }

    @Test
    public void passwordDialogChecksItsFieldsBeforeAskingTheServer() {
        ResideMenuActivity main = (ResideMenuActivity) login();
        ChangePasswordDialog dialog = openPasswordDialog(main);
        // Each case gives old, new and retyped password and the name of the expected string
        // resource. A case fails only at its first missing or mismatched field, and getIdentifier
        // resolves the name at run time.
        String[][] cases = {{"", "", "", "input_old_password_msg"}, {"old", "", "", "input_new_password_msg"},
                {"old", "new1", "", "retype_password_msg"}, {"old", "new1", "new2", "passwords_do_not_match"}};
        for (String[] c : cases) {
            fillPasswords(dialog, c[0], c[1], c[2]);
            int id = main.getResources().getIdentifier(c[3], "string", main.getPackageName());
            assertEquals(Arrays.asList(main.getString(R.string.error_dialog_title), main.getString(id)), alert(main));
        }
        // No confirmation dialog is added at the end, so these checks all stop before the server
        // would be asked.
        assertNull(find(main, ConfirmationDialog.class));
    }

    @Test
    public void confirmedPasswordChangeReplacesThePasswordAndAWrongOldOneIsRefused() {
        ResideMenuActivity main = (ResideMenuActivity) login();
        ChangePasswordDialog dialog = openPasswordDialog(main);
        // A wrong old password passes the local checks and the confirmation, so the refusal comes
        // from the server. The dialog stays added for another try.
        fillPasswords(dialog, "wrong", "fresh", "fresh");
        confirm(main);
        assertEquals(Arrays.asList("Error", "Current password is incorrect"), alert(main));
        assertTrue(dialog.isAdded());

        // The correct old password succeeds, and the dialog is removed.
        fillPasswords(dialog, PASSWORD, "fresh", "fresh");
        confirm(main);
        assertEquals(Arrays.asList("Information", "Successful"), alert(main));
        assertFalse(dialog.isAdded());

        // The old password must no longer yield a token, and the new one must let a fresh login
        // through.
        assertNull(requestToken(PASSWORD));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(login, USER, "fresh", COMPANY);
        assertTrue(next(login) instanceof TabMainActivity);
    }

    @Test
    public void pickedPictureIsScaledUploadedShownAndReturnedOnTheNextLogin() throws Exception {
        ResideMenuActivity main = (ResideMenuActivity) login();
        main.findViewById(R.id.userImage).performClick();
        main.itemSettings.performClick();
        main.itemChangeImage.performClick();
        waitFor(() -> find(main, ProfileImageDialog.class) != null);
        Dialog dialog = find(main, ProfileImageDialog.class).getDialog();

        // The first tap asks for storage access (the system's permission screen); once it is
        // granted the picker opens.
        dialog.findViewById(R.id.profilePic).performClick();
        // The first started activity is the permission screen. Reading it here takes it off the
        // queue, so the next read returns the picker.
        assertNotNull(shadowOf(main).getNextStartedActivity());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
        // The grant result is delivered by calling onRequestPermissionsResult directly, which
        // opens the picker.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals("droidninja.filepicker.FilePickerActivity", picker.getComponent().getClassName());

        // A 300x200 blue image; the preview must come out 128x128 and blue at its centre (64, 64).
        File photo = picture(tmp.newFile("photo.png"), Color.BLUE, 300, 200);
        ArrayList<String> picked = new ArrayList<>(Arrays.asList(photo.getAbsolutePath()));
        ImageView preview = (ImageView) dialog.findViewById(R.id.profilePic);
        android.graphics.drawable.Drawable before = preview.getDrawable();
        // Returns the chosen path under the SELECTED_PHOTOS key as the picker's result.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", picked));
        // Waits until the preview's drawable is replaced, not just non-null, since one may already
        // be set.
        waitFor(() -> preview.getDrawable() != null && preview.getDrawable() != before);
        assertEquals(Arrays.asList(128, 128), Arrays.asList(bitmap(preview).getWidth(), bitmap(preview).getHeight()));
        assertEquals(Color.BLUE, bitmap(preview).getPixel(64, 64));

        // OK uploads the picture. Both the toolbar picture and the right-menu picture must then
        // show the 128-pixel blue image.
        dialog.findViewById(R.id.ok_button).performClick();
        assertEquals(Arrays.asList("Information", "Successful"), alert(main));
        for (View shown : new View[]{main.findViewById(R.id.userImage), main.getResideMenu().getRightMenuView().findViewById(R.id.user_image)}) {
            assertEquals(128, bitmap(shown).getWidth());
            assertEquals(Color.BLUE, bitmap(shown).getPixel(64, 64));
        }

        // A new login must get the uploaded picture back.
        Activity again = login();
        assertEquals(128, bitmap(again.findViewById(R.id.userImage)).getWidth());
        assertEquals(Color.BLUE, bitmap(again.findViewById(R.id.userImage)).getPixel(64, 64));
    }

    @Test
    public void logoutAsksThenClearsTheSessionAndOpensTheLoginPage() {
        // Remember me is ticked before logging in, so the test can check that log out clears it.
        Activity first = Robolectric.buildActivity(LoginActivity.class, new Intent(context, LoginActivity.class)
                .putExtra(LoginActivity.KEY_SCREEN_TO_DISPLAY, LoginActivity.LOGIN_SCREEN)).setup().get();
        first.findViewById(R.id.rememberMeCheckBox).performClick();
        submitLogin(first, USER, PASSWORD, COMPANY);
        ResideMenuActivity main = (ResideMenuActivity) next(first);
        main.findViewById(R.id.userImage).performClick();
        main.itemLogout.performClick();
        waitFor(() -> find(main, LogoutDialog.class) != null);
        Dialog dialog = find(main, LogoutDialog.class).getDialog();
        assertEquals(main.getString(R.string.logout_message), ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
        // After OK, the token is empty, the stored user info is gone, and this activity finishes.
        // The login page opens on LOGIN_SCREEN with an empty user name, and logging in again still
        // works.
        dialog.findViewById(R.id.ok_button).performClick();

        assertEquals("", AppSettings.getAccessToken(context));
        assertNull(Utils.getUserInfo(context));
        assertTrue(main.isFinishing());
        Activity login = next(main);
        assertTrue(login instanceof LoginActivity);
        assertEquals(LoginActivity.LOGIN_SCREEN, ((ViewPager) login.findViewById(R.id.view_pager)).getCurrentItem());
        assertFalse(AppSettings.rememberMe(context));
        assertEquals("", ((EditText) login.findViewById(R.id.userNameText)).getText().toString());
        submitLogin(login, USER, PASSWORD, COMPANY);
        assertTrue(next(login) instanceof TabMainActivity);
        assertEquals("Alice Test", Utils.getUserInfo(context).getNameSurName());
    }

    /**
     * Settings is pressed only when Change password isn't shown, so a later call doesn't press it
     * on an already expanded list.
     */
    private static ChangePasswordDialog openPasswordDialog(ResideMenuActivity main) {
        main.findViewById(R.id.userImage).performClick();
        if (!main.itemChangePassword.isShown()) {
            main.itemSettings.performClick();
        }
        main.itemChangePassword.performClick();
        waitFor(() -> find(main, ChangePasswordDialog.class) != null);
        return find(main, ChangePasswordDialog.class);
    }

    /**
     * Empty strings clear a field. OK is pressed after all three fields are set.
     */
    private static void fillPasswords(ChangePasswordDialog dialog, String old, String neu, String confirm) {
        Dialog d = dialog.getDialog();
        ((EditText) d.findViewById(R.id.passwordText)).setText(old);
        ((EditText) d.findViewById(R.id.newPasswordText)).setText(neu);
        ((EditText) d.findViewById(R.id.renewPasswordText)).setText(confirm);
        d.findViewById(R.id.ok_button).performClick();
    }

    /** Presses OK on the confirmation the password dialog asks for. */
    private static void confirm(FragmentActivity activity) {
        // Running pending transactions after OK lets the confirmation's removal take effect before
        // anything looks for fragments again.
        waitFor(() -> find(activity, ConfirmationDialog.class) != null);
        find(activity, ConfirmationDialog.class).getDialog().findViewById(R.id.ok_button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /** The heading and message of the alert shown last, which is then closed. */
    private static List<String> alert(FragmentActivity activity) {
        // The alert is found by its simple class name as tag. The result is heading then message,
        // and closing it with pending transactions run keeps the next call from finding the same
        // alert.
        String tag = RokhAlertDialog.class.getSimpleName();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        List<String> shown = Arrays.asList(((TextView) dialog.findViewById(R.id.dialog_heading)).getText().toString(),
                ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
        dialog.findViewById(R.id.ok_button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        return shown;
    }

    /**
     * Only fragments still added count, so a dismissed dialog that is still in the list is not
     * returned; null if none.
     */
    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * A BitmapDrawable gives its own bitmap. Any other drawable is drawn at its intrinsic size
     * into a new ARGB bitmap. Null is returned for no drawable or a width of zero or less.
     */
    private static Bitmap bitmap(View image) {
        android.graphics.drawable.Drawable d = ((ImageView) image).getDrawable();
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        }
        if (d == null || d.getIntrinsicWidth() <= 0) {
            return null;
        }
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new android.graphics.Canvas(b));
        return b;
    }

    /**
     * Writes a solid-colour PNG of the given size to the file and returns the same file.
     */
    private static File picture(File file, int color, int width, int height) throws IOException {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
