/*
 * Logs in with agenda.txt and plan.pdf already in the user's files, then e-mails download links
 * from My folders through mail. The Shared tab's list is checked through SharedFragment's view.
 * links.json under dataDir is read to find a link by its original file name and to confirm a
 * deletion. Rows are located by their visible name, climbing to the SwipeLayout, so the checks
 * follow what a user sees. The filter is checked both before and after the list has loaded.
 */
package com.teldelio.khanbi.shared;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.ServerTestCase;
import com.teldelio.khanbi.activity.login.LoginActivity;
import com.teldelio.khanbi.files_folders.FilesAndFoldersFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S1-S4: the Shared tab lists the e-mailed links, shows a link's details, deletes and sorts them. */
public class SharedTabTest extends ServerTestCase {

    @Test
    public void linksAreListedWithTheirDetails() throws Exception {
        FragmentActivity main = loginWithFiles();
        mail(main, "agenda.txt", "dan@acme.test");
        // The link stored for agenda.txt downloads the file's own content.
        try (InputStream in = new URL(link("agenda.txt")).openStream()) {
            assertEquals("agenda", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        mail(main, "plan.pdf", "eve@example.test");
        View shared = page(main);
        waitFor(() -> texts(shared, R.id.sharedFolderName).size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("agenda.txt", "plan.pdf")), new HashSet<>(texts(shared, R.id.sharedFolderName)));
        // Both links list the logged-in user as creator; the e-mail field stays hidden while rows
        // are collapsed.
        assertEquals(Arrays.asList(USER, USER), texts(shared, R.id.sharedFolderCreatedBy));
        assertEquals(Collections.emptyList(), texts(shared, R.id.sharedEmail));
        // The side colour differs by link: app_main_color for the one sent to acme.test,
        // holo_red_dark for the one sent to example.test.
        assertEquals(ContextCompat.getColor(main, R.color.app_main_color), side(row(shared, "agenda.txt")));
        assertEquals(ContextCompat.getColor(main, R.color.holo_red_dark), side(row(shared, "plan.pdf")));

        View surface = row(shared, "agenda.txt").findViewById(R.id.swipe_shared_folder_row);
        surface.performClick();
        assertEquals(Collections.singletonList("dan@acme.test"), texts(shared, R.id.sharedEmail));
        // Expanded, the row shows the recipient and a timestamp of the form yyyy-MM-ddTHH:mm:ss,
        // with no zone or fraction.
        assertTrue(texts(shared, R.id.sharedSharedOn).get(0).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        // A second tap on the same surface collapses the row again.
        surface.performClick();
        assertEquals(Collections.emptyList(), texts(shared, R.id.sharedEmail));
    }

    @Test
    public void linkIsDeletedOnlyAfterConfirmation() throws Exception {
        FragmentActivity main = loginWithFiles();
        mail(main, "plan.pdf", "dan@acme.test");
        View shared = page(main);
        waitFor(() -> texts(shared, R.id.sharedFolderName).size() == 1);

        row(shared, "plan.pdf").findViewById(R.id.shared_remove_folder_btn).performClick();
        // Cancel closes the confirmation and the row stays listed.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel_button).performClick();
        waitFor(() -> true);
        assertEquals(Collections.singletonList("plan.pdf"), texts(shared, R.id.sharedFolderName));
        row(shared, "plan.pdf").findViewById(R.id.shared_remove_folder_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button).performClick();
        assertEquals("Successful", alertMessage(main));
        waitFor(() -> texts(shared, R.id.sharedFolderName).isEmpty());
        // Deleting the only link leaves an empty array in links.json.
        assertTrue(JsonParser.parseString(read("links.json")).getAsJsonArray().isEmpty());
    }

    @Test
    public void filterSortsTheList() throws Exception {
        FragmentActivity main = loginWithFiles();
        mail(main, "plan.pdf", "dan@acme.test");
        mail(main, "agenda.txt", "dan@acme.test");
        View shared = page(main);
        waitFor(() -> texts(shared, R.id.sharedFolderName).size() == 2);
        main.findViewById(R.id.sharedBtn).performClick();
        View row = row(shared, "agenda.txt");
        // The agenda.txt row is swiped open leftward before sorting.
        swipeOpen(main.getWindow().getDecorView(), row, -200);

        Dialog filter = openFilter(main);
        filter.findViewById(R.id.dialog_ok_button).performClick();
        // OK with no option picked gives the no_filter_selected_msg toast; the same dialog is then
        // used to pick Z-A.
        assertEquals(main.getString(R.string.no_filter_selected_msg), ShadowToast.getTextOfLatestToast());
        pick(filter, main.getString(R.string.filter_z_a));
        filter.findViewById(R.id.dialog_ok_button).performClick();
        // Remove tapped on the open row before the next layout, while it has no adapter position: ignored
        row.findViewById(R.id.shared_remove_folder_btn).performClick();
        // The latest dialog is still the filter, so the ignored remove opened no confirmation.
        assertSame(filter, ShadowDialog.getLatestDialog());
        // Z-A puts plan.pdf before agenda.txt; A-Z below reverses it.
        waitFor(() -> texts(shared, R.id.sharedFolderName).equals(Arrays.asList("plan.pdf", "agenda.txt")));
        filter = openFilter(main);
        pick(filter, main.getString(R.string.filter_a_z));
        filter.findViewById(R.id.dialog_ok_button).performClick();
        waitFor(() -> texts(shared, R.id.sharedFolderName).equals(Arrays.asList("agenda.txt", "plan.pdf")));
    }

    @Test
    public void filterOpensNothingBeforeTheListHasLoaded() {
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent(context, LoginActivity.class)
                .putExtra(LoginActivity.KEY_SCREEN_TO_DISPLAY, LoginActivity.LOGIN_SCREEN)).setup().get();
        submitLogin(login, USER, PASSWORD, COMPANY);
        // Login has gone through once the next activity has been started.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        FragmentActivity main;
        Dialog before;
        synchronized (server) {
            main = (FragmentActivity) next(login);
            main.findViewById(R.id.sharedBtn).performClick();
            before = ShadowDialog.getLatestDialog();
            main.findViewById(R.id.filterBtn).performClick();
            // Tapping the filter while the list has not loaded opens no dialog, so the latest
            // dialog is unchanged.
            assertSame(before, ShadowDialog.getLatestDialog());
        }
        RecyclerView list = (RecyclerView) page(main).findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null);
        // Once the adapter is set, the filter opens a new dialog.
        assertNotSame(before, openFilter(main));
    }

    // ---- helpers -----------------------------------------------------------------------------

    private FragmentActivity loginWithFiles() throws Exception {
        File files = new File(dataDir, "users/" + COMPANY + "/" + USER + "/files");
        files.mkdirs();
        Files.write(new File(files, "agenda.txt").toPath(), "agenda".getBytes(StandardCharsets.UTF_8));
        // plan.pdf is 2048 zero bytes.
        Files.write(new File(files, "plan.pdf").toPath(), new byte[2048]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        FragmentActivity main = (FragmentActivity) login();
        // The main screen is ready when both seeded files show as rows in the view pager.
        waitFor(() -> texts(main.findViewById(R.id.view_pager), R.id.folderName).size() == 2);
        return main;
    }

    /** E-mails the file's download link from My folders as a user does. */
    private static void mail(FragmentActivity main, String file, String to) {
        View folders = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The last FilesAndFoldersFragment in the manager's list supplies the view that is
            // searched.
            folders = f instanceof FilesAndFoldersFragment ? f.getView() : folders;
        }
        find(folders, R.id.folderName, file, SwipeLayout.class).findViewById(R.id.folder_item_email_btn).performClick();
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.dialog_email_name)).setText(to);
        ((EditText) email.findViewById(R.id.dialog_email_text_area)).setText("Hi");
        ((EditText) email.findViewById(R.id.expiry_days_val)).setText("3");
        email.findViewById(R.id.dialog_header_email_button).performClick();
        assertEquals("Successful", alertMessage(main));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private String link(String file) throws Exception {
        for (JsonElement e : JsonParser.parseString(read("links.json")).getAsJsonArray()) {
            // Entries are matched by OrjinalFileName; a file with no entry fails with its name as
            // the message.
            if (e.getAsJsonObject().get("OrjinalFileName").getAsString().equals(file)) {
                return e.getAsJsonObject().get("Link").getAsString();
            }
        }
        throw new AssertionError(file);
    }

    private static Dialog openFilter(FragmentActivity main) {
        main.findViewById(R.id.filterBtn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void pick(Dialog dialog, String text) {
        ListView list = (ListView) dialog.findViewById(R.id.dialog_list_view_content);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh by the adapter, with no view to reuse, only to read its
            // title; the click passes i as both position and id.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.dialog_list_view_item_name)).getText().toString().equals(text)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError(text);
    }

    private static View page(FragmentActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The first SharedFragment found supplies the page; finding none fails the test.
            if (f instanceof SharedFragment) {
                return f.getView();
            }
        }
        throw new AssertionError();
    }

    private static View row(View shared, String name) {
        return find(shared, R.id.sharedFolderName, name, SwipeLayout.class);
    }

    private static int side(View row) {
        // The row's side colour is read from its ColorDrawable background.
        return ((ColorDrawable) row.findViewById(R.id.sharedFolderSideColor).getBackground()).getColor();
    }

    /** The nearest ancestor of the given type of the shown TextView with the id and text. */
    private static View find(View view, int id, String text, Class<?> type) {
        // A match needs the id, the exact text and a shown view, so hidden copies of a name are
        // skipped.
        if (view.getId() == id && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            View v = view;
            // Climbs parents until one is of the asked type, e.g. from the name TextView up to its
            // SwipeLayout row.
            while (!type.isInstance(v)) {
                v = (View) v.getParent();
            }
            return v;
        }
        // Children are searched depth first in order, so the first match in layout order wins;
        // null when nothing matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id, text, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
