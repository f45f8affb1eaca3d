/*
 * Runs the login under a 1280 by 800 dp configuration and checks that TabMainActivity uses its
 * wide layout. Both side menus are shown in place, the slide menu and its buttons are absent, and
 * the user's name and picture appear. A red picture stored as USER.png under dataDir before login
 * must show in the header. The test then changes the picture through the Settings sub-menu,
 * ProfileImageDialog and a faked photo-picker result, and expects the header image to turn blue.
 */
package com.teldelio.khanbi.tab_ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.ServerTestCase;
import com.teldelio.khanbi.custom_reside_menu.ResideMenuItem;
import com.teldelio.khanbi.custom_reside_menu.ResideSubMenuItem;
import com.teldelio.khanbi.dialogs.ProfileImageDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tablet layout: the login opens TabMainActivity, whose menus stand at both sides on a wide screen. */
public class TabMainActivityTest extends ServerTestCase {

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void onAWideScreenTheMenusStandAtBothSidesWithoutTheSlideMenu() throws Exception {
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(dataDir, USER + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TabMainActivity main = (TabMainActivity) login();
        assertNotNull(main.findViewById(R.id.main_content_sw800));
        // No reside menu object exists in this layout.
        assertNull(main.getResideMenu());
        for (int id : new int[]{R.id.menuBtn, R.id.userImage, R.id.left_close_button, R.id.right_close_button}) {
            // All four slide-menu controls are gone.
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
        assertEquals(Arrays.asList(main.getString(R.string.file_management_title)), texts(main.findViewById(R.id.layout_left_menu), R.id.tv_title));
        assertEquals(Arrays.asList("Profile", "Language", "Settings", "Log out"), texts(main.findViewById(R.id.layout_right_menu), R.id.tv_title));
        assertEquals(Arrays.asList("Alice Test"), texts(main.getWindow().getDecorView(), R.id.user_name));
        ImageView image = (ImageView) main.findViewById(R.id.user_image);
        assertTrue(image.isShown());
        // Pixel (4, 4) is the centre of the 8 by 8 picture saved before login.
        assertEquals(Color.RED, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(4, 4));

        row(main.findViewById(R.id.layout_right_menu), "Settings").performClick();
        View changePicture = row(main.findViewById(R.id.layout_right_menu), "Change picture");
        // After Settings is tapped, its Change picture sub-item is shown.
        assertTrue(changePicture instanceof ResideSubMenuItem && changePicture.isShown());
        changePicture.performClick();
        waitFor(() -> fragment(main, ProfileImageDialog.class) != null);
        Dialog dialog = fragment(main, ProfileImageDialog.class).getDialog();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageView preview = (ImageView) dialog.findViewById(R.id.profilePic);
        // The old drawable is kept so the wait below can tell when the preview is replaced.
        android.graphics.drawable.Drawable before = preview.getDrawable();
        preview.performClick();
        // The same bitmap is turned blue and saved as a new file, the one the faked picker
        // returns.
        picture.eraseColor(Color.BLUE);
        File photo = tmp.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the activity that the preview tap started with RESULT_OK and the chosen path
        // under SELECTED_PHOTOS.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("SELECTED_PHOTOS", new ArrayList<>(Arrays.asList(photo.getPath()))));
        waitFor(() -> preview.getDrawable() != null && preview.getDrawable() != before);
        dialog.findViewById(R.id.ok_button).performClick();
        assertEquals("Successful", alertMessage(main));
        // After OK, the header image shown since login reads blue at its centre pixel.
        assertEquals(Color.BLUE, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(4, 4));
    }

    /** The menu row (item or sub-item) whose title is the given text. */
    private static View row(View root, String title) {
        // Matches a tv_title view with this exact text, then climbs to the enclosing menu item or
        // sub-item.
        if (root.getId() == R.id.tv_title && title.equals(((TextView) root).getText().toString())) {
            View row = root;
            while (!(row instanceof ResideMenuItem) && !(row instanceof ResideSubMenuItem)) {
                row = (View) row.getParent();
            }
            return row;
        }
        if (root instanceof android.view.ViewGroup) {
            // Depth first; the first matching row wins, and null means no title matched.
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = row(((android.view.ViewGroup) root).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
