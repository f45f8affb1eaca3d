/*
 * Robolectric tests for sharing from My folders: a file and a folder are shared with a team and
 * with another user, a download link is e-mailed, and invalid e-mail forms are refused.
 * loginWithFiles writes a folder and a file under the logged-in user's files directory in dataDir,
 * logs in, and waits until both appear. Each test then works the UI by clicks, finding rows
 * through page, row and find, and list dialogs through rows and pick. The e-mail tests register
 * the nested Contacts provider so the contact picker reads an in-memory SQLite table. Results are
 * checked in the other user's list, the team and Shared pages, and links.json.
 */
package com.teldelio.khanbi.files_folders;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.ServerTestCase;
import com.teldelio.khanbi.activity.login.LoginActivity;
import com.teldelio.khanbi.shared.SharedFragment;
import com.teldelio.khanbi.teams.TeamsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** F13-F15: share with a team or a user and e-mail a download link, from My folders. */
public class ShareFromMyFoldersTest extends ServerTestCase {

    /**
     * Creates the team through the add dialog and shares both items with it, then opens the team
     * to check they are listed.
     */
    @Test
    public void fileAndFolderSharedWithATeamAreInTheTeam() throws Exception {
        FragmentActivity main = loginWithFiles();
        main.findViewById(R.id.teamBtn).performClick();
        main.findViewById(R.id.addBtn).performClick();
        ((EditText) main.findViewById(R.id.dialog_team_name_input)).setText("Design");
        main.findViewById(R.id.dialog_team_add_button).performClick();
        // The alert must read "Successful" before the Teams list is polled, so a failed creation
        // shows up here and not as a timeout.
        assertEquals("Successful", alertMessage(main));
        View teams = page(main, TeamsFragment.class);
        // Polls because the new team only appears once the Teams page reloads its list.
        waitFor(() -> texts(teams, R.id.teamName).contains("Design"));

        main.findViewById(R.id.folderBtn).performClick();
        // The file and the folder go through the same share-with-team flow, and each share must
        // get its own "Successful" alert.
        for (String name : new String[]{"plan.pdf", "Projects"}) {
            pickAndConfirm(main, name, R.id.folder_item_share_with_team_btn, "Design");
            assertEquals("Successful", alertMessage(main));
        }

        main.findViewById(R.id.teamBtn).performClick();
        ((View) find(teams, R.id.teamName, "Design").getParent()).performClick();
        // Waits for the count first so the exact comparison never runs against a half-filled list;
        // the expected order is exact, folder first.
        waitFor(() -> texts(teams, R.id.folderName).size() == 2);
        assertEquals(Arrays.asList("Projects", "plan.pdf"), texts(teams, R.id.folderName));
    }

    /**
     * Shares both items with the user "bob", then logs in as that user in a new LoginActivity and
     * expects both in their My folders.
     */
    @Test
    public void fileAndFolderSharedWithAUserReachThatUser() throws Exception {
        FragmentActivity main = loginWithFiles();
        for (String name : new String[]{"plan.pdf", "Projects"}) {
            pickAndConfirm(main, name, R.id.folder_item_share_with_user_btn, "bob");
            assertEquals("Successful", alertMessage(main));
        }

        // The extra opens the LoginActivity pager on the login screen, so submitLogin finds the
        // fields it fills.
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent(context, LoginActivity.class)
                .putExtra(LoginActivity.KEY_SCREEN_TO_DISPLAY, LoginActivity.LOGIN_SCREEN)).setup().get();
        submitLogin(login, "bob", PASSWORD, COMPANY);
        FragmentActivity bob = (FragmentActivity) next(login);
        View files = page(bob, FilesAndFoldersFragment.class);
        waitFor(() -> texts(files, R.id.folderName).size() == 2);
        assertEquals(Arrays.asList("Projects", "plan.pdf"), texts(files, R.id.folderName));
    }

    @Test
    public void emailedLinkIsRecordedAndListedOnTheSharedTab() throws Exception {
        // Without READ_CONTACTS the picker could not query contacts. setupContentProvider sends
        // ContactsContract queries to the Contacts class below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Four contacts. The second repeats the first address with different case, and the third
        // has an empty address; the check below expects only two rows.
        contact("Carol", "carol@acme.test");
        contact("Carol Again", "CAROL@acme.test");
        contact("Nobody", "");
        contact("Dan", "dan@acme.test");
        FragmentActivity main = loginWithFiles();
        Dialog email = openEmail(main);

        // The add button opens the contact list dialog, which is the newest dialog at that point.
        email.findViewById(R.id.dialog_email_add_btn).performClick();
        Dialog contacts = ShadowDialog.getLatestDialog();
        // Case-insensitive duplicates and empty addresses are not listed, and each row reads "name
        // <address>".
        assertEquals(Arrays.asList("Carol <carol@acme.test>", "Dan <dan@acme.test>"), rows(contacts));
        pick(contacts, "Dan <dan@acme.test>");
        // a picked row keeps its name in a row view of its own too (as when the list scrolls)
        assertEquals(Arrays.asList("Carol <carol@acme.test>", "Dan <dan@acme.test>"), rows(contacts));
        // OK copies the picked address into the To field, so the field holds only that address.
        contacts.findViewById(R.id.dialog_ok_button).performClick();
        EditText to = (EditText) email.findViewById(R.id.dialog_email_name);
        assertEquals("dan@acme.test", to.getText().toString());
        // A second address typed by hand must be kept, joined to the picked one with ", ".
        to.append(", eve@example.test");
        ((EditText) email.findViewById(R.id.dialog_email_text_area)).setText("Here is the plan");
        ((EditText) email.findViewById(R.id.expiry_days_val)).setText("07");
        email.findViewById(R.id.dialog_header_email_button).performClick();
        assertEquals("Successful", alertMessage(main));

        // Reads the link record the server wrote under dataDir. The checks are plain substring
        // matches, so they depend on the exact key names and the ": " spacing.
        String links = new String(Files.readAllBytes(new File(dataDir, "links.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(links, links.contains("\"MailAdresi\": \"dan@acme.test, eve@example.test\""));
        assertTrue(links, links.contains("\"Mesaj\": \"Here is the plan\""));
        assertTrue(links, links.contains("\"DeleteDay\": 7"));
        View shared = page(main, SharedFragment.class);
        // The Shared tab must list only the file the link was sent for.
        waitFor(() -> texts(shared, R.id.sharedFolderName).equals(Collections.singletonList("plan.pdf")));
    }

    /**
     * The checks run in a fixed order: recipients, then message body, then expiry days. Each
     * refusal is one toast, which gives 2 + 3 = 5 toasts in total. The dialog stays open and no
     * link is recorded.
     */
    @Test
    public void sendIsRefusedUntilRecipientsMessageAndWholeDaysAreGiven() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        FragmentActivity main = loginWithFiles();
        Dialog email = openEmail(main);
        View send = email.findViewById(R.id.dialog_header_email_button);
        EditText days = (EditText) email.findViewById(R.id.expiry_days_val);

        send.performClick();
        assertEquals(main.getString(R.string.recipient_address_msg), ShadowToast.getTextOfLatestToast());
        ((EditText) email.findViewById(R.id.dialog_email_name)).setText("dan@acme.test");
        send.performClick();
        assertEquals(main.getString(R.string.empty_body_msg), ShadowToast.getTextOfLatestToast());
        ((EditText) email.findViewById(R.id.dialog_email_text_area)).setText("Hi");
        // Empty, zero and fractional day counts are all refused with the same message.
        for (String value : new String[]{"", "0", "1.5"}) {
            days.setText(value);
            send.performClick();
            // The tried value is the assertion message, so a failure names the case that slipped
            // through.
            assertEquals(value, main.getString(R.string.empty_expiry_days), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(5, ShadowToast.shownToastCount());
        assertTrue(email.isShowing());
        assertFalse(new File(dataDir, "links.json").exists());
    }

    // ---- helpers -----------------------------------------------------------------------------

    private FragmentActivity loginWithFiles() throws Exception {
        // Layout is users/<company>/<user>/files. Projects holds one text file, and plan.pdf is
        // 2048 zero bytes.
        File files = new File(dataDir, "users/" + COMPANY + "/" + USER + "/files");
        new File(files, "Projects").mkdirs();
        Files.write(new File(files, "Projects/brief.txt").toPath(), "brief".getBytes());
        Files.write(new File(files, "plan.pdf").toPath(), new byte[2048]);
        FragmentActivity main = (FragmentActivity) login();
        // Waits for exactly the two top-level entries; brief.txt is inside Projects and must not
        // appear at this level.
        waitFor(() -> texts(page(main, FilesAndFoldersFragment.class), R.id.folderName).size() == 2);
        return main;
    }

    /**
     * DISPLAY_NAME and Email.DATA are the column names display_name and data1, so insert stores
     * them straight into the provider's table.
     */
    private void contact(String name, String address) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Email.DATA, address);
        context.getContentResolver().insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, values);
    }

    /**
     * Presses the e-mail button on the plan.pdf row. This assumes the click has already shown the
     * dialog when the newest dialog is read.
     */
    private static Dialog openEmail(FragmentActivity main) {
        row(page(main, FilesAndFoldersFragment.class), "plan.pdf").findViewById(R.id.folder_item_email_btn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a row's share button, picks the entry in the list dialog that opens and confirms. */
    private static void pickAndConfirm(FragmentActivity main, String item, int button, String entry) {
        // The dialog showing before the click is kept, so the wait only ends on a new dialog that
        // also holds the list view.
        Dialog before = ShadowDialog.getLatestDialog();
        row(page(main, FilesAndFoldersFragment.class), item).findViewById(button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_view_content) != null);
        Dialog list = ShadowDialog.getLatestDialog();
        // pick needs the entry's text exactly as a row shows it.
        pick(list, entry);
        list.findViewById(R.id.dialog_ok_button).performClick();
    }

    /**
     * Builds a fresh row view for every adapter position (null convertView), so it reads all
     * entries, not only those on screen.
     */
    private static List<String> rows(Dialog dialog) {
        ListView list = (ListView) dialog.findViewById(R.id.dialog_list_view_content);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            found.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.dialog_list_view_item_name)).getText().toString());
        }
        return found;
    }

    /**
     * The text must match a row exactly; the position found is passed as both position and id of
     * the item click.
     */
    private static void pick(Dialog dialog, String text) {
        ListView list = (ListView) dialog.findViewById(R.id.dialog_list_view_content);
        int i = rows(dialog).indexOf(text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /**
     * Returns the view of the first support fragment of the given class. It throws AssertionError
     * with the class name when none is attached.
     */
    private static View page(FragmentActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * Climbs from the name TextView to the enclosing SwipeLayout, where the row's action buttons
     * are. The name must be shown, or find returns null and the walk fails.
     */
    private static View row(View root, String name) {
        View v = find(root, R.id.folderName, name);
        while (!(v instanceof SwipeLayout)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /**
     * Depth-first search in child order that returns the first shown view with the id and exact
     * text, or null. Any view with the id is cast to TextView. isShown skips copies on hidden
     * pages.
     */
    private static TextView find(View view, int id, String text) {
        if (view.getId() == id && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), id, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A contacts provider on an in-memory table, answering the query as the real one does (SQL). */
    public static class Contacts extends ContentProvider {
        /**
         * In-memory table with the columns the contact query may name. _id, display_name and data1
         * are filled by contact(); the other columns stay null.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives a fresh in-memory database, so each registered provider starts
            // empty.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE c (_id INTEGER PRIMARY KEY, display_name TEXT, photo_id INTEGER, data1 TEXT, contact_id INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Passes projection, selection, arguments and sort order straight to SQLite, so the
            // app's own filter and ordering run as SQL. No grouping is applied.
            return db.query("c", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every URI goes to the same table, and the given URI is returned rather than a row
            // URI.
            db.insert("c", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
