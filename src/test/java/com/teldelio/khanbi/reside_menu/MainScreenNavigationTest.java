/*
 * Robolectric tests for main-screen navigation: tab buttons change the ViewPager page and
 * breadcrumbs, the breadcrumb and folder-list dialog move to a chosen level, the My folders button
 * goes up a level, and back asks before closing. start writes Projects/2024/report.txt for the
 * user and logs in, which gives two folder levels to walk. The helpers read page 0 of the pager
 * adapter as the My folders list and poll until it holds exactly the expected names. open clicks a
 * row's swipe surface to enter a folder.
 */
package com.teldelio.khanbi.reside_menu;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.ServerTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainScreenNavigationTest extends ServerTestCase {

    /** Logs in with My folders holding Projects/2024/report.txt. */
    private ResideMenuActivity start() throws Exception {
        // Creates both parent folders before writing the 10-byte file.
        File report = new File(dataDir, "users/" + COMPANY + "/" + USER + "/files/Projects/2024/report.txt");
        report.getParentFile().mkdirs();
        Files.write(report.toPath(), new byte[10]);
        ResideMenuActivity main = (ResideMenuActivity) login();
        // At the top level only Projects is listed.
        await(main, "Projects");
        return main;
    }

    private static View myFolders(ResideMenuActivity main) {
        // Page 0 of the main pager is My folders; page() below reports the current index.
        return main.mMainPagerAdapter.getFragment(0).getView();
    }

    private static void await(ResideMenuActivity main, String... names) {
        // Equality of the whole list in order, so extra or reordered names keep the wait going.
        waitFor(() -> texts(myFolders(main), R.id.folderName).equals(Arrays.asList(names)));
    }

    private static void open(ResideMenuActivity main, String name) {
        // Only rows laid out as RecyclerView children are checked, and nothing happens if the name
        // isn't among them.
        RecyclerView list = (RecyclerView) myFolders(main).findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.folderName)).getText().toString().equals(name)) {
                ((SwipeLayout) list.getChildAt(i).findViewById(R.id.folderSwipeListView)).getSurfaceView().performClick();
            }
        }
    }

    private static int page(Activity main) {
        return ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem();
    }

    @Test
    public void tabsSwitchPagesWithTheirBreadcrumbs() throws Exception {
        ResideMenuActivity main = start();
        // System.err is captured while tabs switch, so errors logged during breadcrumb layout can
        // be checked afterwards. The finally block restores it even when an assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // Page indexes: teams is 1 and Shared is 2; the border view marks the active tab.
            main.findViewById(R.id.teamBtn).performClick();
            assertEquals(1, page(main));
            assertTrue(main.findViewById(R.id.teamBtn_border).isShown());
            main.findViewById(R.id.sharedBtn).performClick();
            assertEquals(2, page(main));
            // Each crumb reads "<name>/ " with a trailing slash and space.
            assertEquals(Collections.singletonList("Shared/ "), crumbs(main));
            assertFalse(main.findViewById(R.id.addBtn).isShown());
            // Switches back and forth so breadcrumbs are rebuilt more than once before the final
            // check.
            main.findViewById(R.id.folderBtn).performClick();
            main.findViewById(R.id.sharedBtn).performClick();
            main.findViewById(R.id.folderBtn).performClick();
            waitFor(() -> true);
        } finally {
            System.setErr(err);
        }
        assertEquals(0, page(main));
        assertEquals(Collections.singletonList("My folders/ "), crumbs(main));
        assertTrue(main.findViewById(R.id.searchBtn).isShown());
        // Each page's breadcrumb views are laid out without a failure along the way.
        assertFalse(log.toString(), log.toString().contains("IllegalStateException"));
    }

    @Test
    public void breadcrumbAndFolderListGoToTheChosenFolder() throws Exception {
        ResideMenuActivity main = start();
        open(main, "Projects");
        await(main, "2024");
        open(main, "2024");
        await(main, "report.txt");
        assertEquals(Arrays.asList("My folders/ ", "Projects/ ", "2024/ "), crumbs(main));

        main.findViewById(R.id.navigation_briefcase_btn).performClick();
        // Polls until a DialogFragment is attached; only then is the newest dialog read.
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragment));
        Dialog list = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.nav_heading_my_folder), ((TextView) list.findViewById(R.id.dialog_heading)).getText().toString());
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
        // One row for each level of the current path: root, Projects and 2024.
        waitFor(() -> rows.getChildCount() == 3);
        assertEquals(Arrays.asList("My folders", "Projects", "2024"), texts(rows, R.id.folderName));
        // Row 1 is Projects. Choosing it lists Projects' contents, drops the 2024 crumb and closes
        // the dialog.
        rows.getChildAt(1).performClick();
        await(main, "2024");
        assertEquals(Arrays.asList("My folders/ ", "Projects/ "), crumbs(main));
        assertFalse(list.isShowing());

        ((android.view.ViewGroup) main.findViewById(R.id.folder_nav_container)).getChildAt(0).performClick();
        await(main, "Projects");
        assertEquals(Collections.singletonList("My folders/ "), crumbs(main));
    }

    @Test
    public void myFoldersButtonGoesUpOneLevel() throws Exception {
        ResideMenuActivity main = start();
        open(main, "Projects");
        await(main, "2024");
        open(main, "2024");
        await(main, "report.txt");
        // Inside a folder the My folders button goes up one level instead of to the root, and the
        // pager stays on page 0.
        main.findViewById(R.id.folderBtn).performClick();
        await(main, "2024");
        assertEquals(Arrays.asList("My folders/ ", "Projects/ "), crumbs(main));
        main.findViewById(R.id.folderBtn).performClick();
        await(main, "Projects");
        assertEquals(0, page(main));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        // Back first shows the exit confirmation. Cancel closes it and keeps the activity, and OK
        // on the second try finishes it.
        ResideMenuActivity main = start();
        main.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.exit_message), ((TextView) ask.findViewById(R.id.dialog_confirm_description)).getText().toString());
        ask.findViewById(R.id.dialog_cancel_button).performClick();
        assertFalse(ask.isShowing() || main.isFinishing());
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button).performClick();
        assertTrue(main.isFinishing());
    }
}
