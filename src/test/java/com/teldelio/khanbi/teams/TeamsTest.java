/*
 * Robolectric tests of the Teams tab, run against the server whose root AppSettings gives. Each
 * test seeds state either through the server's HTTP API or by writing files straight under
 * dataDir. It then drives the UI by clicking views and checks both the screen and the server.
 * teamsTab logs in and opens the tab, while row, dialog and pick find the views to tap. alert
 * closes the app's result alert and reports whether it was a success, and team, teamNames and api
 * talk to the server with a fresh token on every call.
 */
package com.teldelio.khanbi.teams;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.ServerTestCase;
import com.teldelio.khanbi.dialogs.RokhAlertDialog;
import com.teldelio.khanbi.previews.PdfPreviewActivity;
import com.teldelio.khanbi.settings.AppSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inherits login, waitFor, texts, swipeOpen, context, dataDir, USER, COMPANY and PASSWORD from
 * ServerTestCase; the helpers below build on them.
 */
public class TeamsTest extends ServerTestCase {

    // ---- T1-T6: the team list ----------------------------------------------------------------

    @Test
    public void teamsTabListsOnlyTheTeamsOfTheUser() throws Exception {
        // Created in reverse order and next to another user's team, so the list must both sort
        // (Alpha before Beta) and leave out the other user's team.
        team(USER, "Beta");
        team(USER, "Alpha");
        team("bob", "Bobs");
        Activity main = teamsTab();
        waitFor(() -> names(main, R.id.teamName).equals(Arrays.asList("Alpha", "Beta")));
        // At the top level the breadcrumb holds just the Teams entry, written with a trailing
        // slash and space.
        assertEquals(Collections.singletonList("Teams/ "), crumbs(main));
    }

    @Test
    public void addButtonCreatesATeam() throws Exception {
        Activity main = teamsTab();
        // The add button opens a panel on the activity rather than a dialog, so its input and
        // button are found through main.
        main.findViewById(R.id.addBtn).performClick();
        assertTrue(main.findViewById(R.id.team_view_add_btn_layout).isShown());
        ((TextView) main.findViewById(R.id.dialog_team_name_input)).setText("Sales");
        main.findViewById(R.id.dialog_team_add_button).performClick();
        // alert returns true only when the alert heading is the success title, and it dismisses
        // the alert before the list is checked.
        assertTrue(alert(main));
        waitFor(() -> names(main, R.id.teamName).equals(Collections.singletonList("Sales")));
        // Asks the server as well as the screen, so a row that exists only on screen would fail
        // here.
        assertEquals(Collections.singletonList("Sales"), teamNames(USER));
    }

    @Test
    public void renameTeamSendsTheTypedName() throws Exception {
        team(USER, "Sales");
        Activity main = teamsTab();
        row(main, R.id.teamName, "Sales").findViewById(R.id.team_rename_btn).performClick();
        // The rename dialog is found by the input view it holds, searching the newest shown dialog
        // first.
        Dialog dialog = dialog(R.id.dialog_input_text);
        ((TextView) dialog.findViewById(R.id.dialog_input_text)).setText("Marketing");
        dialog.findViewById(R.id.dialog_ok_button).performClick();
        assertTrue(alert(main));
        waitFor(() -> names(main, R.id.teamName).equals(Collections.singletonList("Marketing")));
    }

    @Test
    public void deleteTeamOnlyAfterConfirmation() throws Exception {
        String guid = team(USER, "Sales");
        Activity main = teamsTab();
        row(main, R.id.teamName, "Sales").findViewById(R.id.team_delete_btn).performClick();
        // The confirm dialog holds both buttons. Cancel is tried first, so the team must survive.
        dialog(R.id.dialog_cancel_button).findViewById(R.id.dialog_cancel_button).performClick();
        // Nothing on screen is expected to change after Cancel, so the condition is always true
        // and the server is asked directly next.
        waitFor(() -> true);
        assertEquals(Collections.singletonList("Sales"), teamNames(USER));

        row(main, R.id.teamName, "Sales").findViewById(R.id.team_delete_btn).performClick();
        dialog(R.id.dialog_ok_button).findViewById(R.id.dialog_ok_button).performClick();
        assertTrue(alert(main));
        waitFor(() -> names(main, R.id.teamName).isEmpty());
        // The team's folder under the server's data directory is gone, not just its entry in the
        // list.
        assertFalse(new File(dataDir, "teams/" + guid).exists());
    }

    @Test
    public void addedMemberSeesTheTeam() throws Exception {
        team(USER, "Sales");
        Activity main = teamsTab();
        row(main, R.id.teamName, "Sales").findViewById(R.id.team_add_user_btn).performClick();
        Dialog users = dialog(R.id.dialog_list_view_content);
        // The member is chosen by the text of a list entry, and the server is then asked which
        // teams that user sees.
        pick(users, "bob");
        users.findViewById(R.id.dialog_ok_button).performClick();
        assertTrue(alert(main));
        assertEquals(Collections.singletonList("Sales"), teamNames("bob"));
    }

    @Test
    public void removedMemberNoLongerSeesTheTeam() throws Exception {
        String guid = team(USER, "Sales");
        // Adds the member through the API, so the test starts with a two-member team without going
        // through the add dialog.
        api(USER, "File/AddTeamUser", "{\"TeamGuid\":\"" + guid + "\",\"TeamUser\":\"bob\"}");
        Activity main = teamsTab();
        row(main, R.id.teamName, "Sales").findViewById(R.id.team_delete_user_btn).performClick();
        Dialog members = dialog(R.id.dialog_list_view_content);
        pick(members, "bob");
        members.findViewById(R.id.dialog_ok_button).performClick();
        assertTrue(alert(main));
        assertEquals(Collections.emptyList(), teamNames("bob"));
        // Removing one member must leave the owner's membership in place.
        assertEquals(Collections.singletonList("Sales"), teamNames(USER));
    }

    @Test
    public void aMenuTapWhileTheListIsSortedAgainIsIgnored() throws Exception {
        team(USER, "Alpha");
        team(USER, "Beta");
        Activity main = teamsTab();
        View row = row(main, R.id.teamName, "Alpha");
        // Opens the row's swipe menu, so that its delete button can be tapped later.
        swipeOpen(main.getWindow().getDecorView(), row, 200);
        main.findViewById(R.id.filterBtn).performClick();
        Dialog order = dialog(R.id.dialog_list_view_content);
        pick(order, main.getString(R.string.filter_z_a));
        order.findViewById(R.id.dialog_ok_button).performClick();
        // Tapped before the next layout, while the row has no adapter position.
        row.findViewById(R.id.team_delete_btn).performClick();
        // No confirmation dialog opened: the sort dialog is still the latest one, so the stale tap
        // was dropped.
        assertSame(order, ShadowDialog.getLatestDialog());
        // Z to A puts Beta before Alpha.
        waitFor(() -> names(main, R.id.teamName).equals(Arrays.asList("Beta", "Alpha")));
    }

    // ---- T7: My folders jobs inside a team ----------------------------------------------------

    @Test
    public void teamFoldersOpenWithCrumbsAndBackDropsTheTeamCrumb() throws Exception {
        String guid = team(USER, "Sales");
        put(guid, "Docs/Q1/report.txt", "r");
        // An empty personal folder named like the team. Seeing Docs inside proves that the team's
        // files are listed and not this folder.
        new File(dataDir, "users/" + COMPANY + "/" + USER + "/files/Sales").mkdirs();
        Activity main = teamsTab();
        open(main, R.id.teamName, "Sales");
        waitFor(() -> names(main, R.id.folderName).equals(Collections.singletonList("Docs")));
        open(main, R.id.folderName, "Docs");
        waitFor(() -> names(main, R.id.folderName).equals(Collections.singletonList("Q1")));
        // One crumb per level: the team and then each opened folder, appended in order.
        assertEquals(Arrays.asList("Teams/ ", "Sales/ ", "Docs/ "), crumbs(main));

        // Inside a team the Teams button steps back one level at a time: Docs goes first, then
        // Sales, which returns the team list.
        main.findViewById(R.id.teamBtn).performClick();
        waitFor(() -> names(main, R.id.folderName).equals(Collections.singletonList("Docs")));
        assertEquals(Arrays.asList("Teams/ ", "Sales/ "), crumbs(main));
        main.findViewById(R.id.teamBtn).performClick();
        waitFor(() -> names(main, R.id.teamName).equals(Collections.singletonList("Sales")));
        assertEquals(Collections.singletonList("Teams/ "), crumbs(main));
    }

    @Test
    public void createRenameAndDeleteInsideATeam() throws Exception {
        String guid = team(USER, "Sales");
        put(guid, "Docs/old.txt", "o");
        Activity main = teamsTab();
        open(main, R.id.teamName, "Sales");
        open(main, R.id.folderName, "Docs");
        main.findViewById(R.id.addBtn).performClick();
        // The add button opens a menu, and create folder then asks for a name.
        main.findViewById(R.id.createFolderBtn).performClick();
        // type fills the input dialog and presses OK.
        type(dialog(R.id.dialog_input_text), "Plans");
        assertTrue(alert(main));
        // The new folder is listed ahead of old.txt.
        waitFor(() -> names(main, R.id.folderName).equals(Arrays.asList("Plans", "old.txt")));

        row(main, R.id.folderName, "Plans").findViewById(R.id.folder_item_rename_btn).performClick();
        type(dialog(R.id.dialog_input_text), "Budget");
        assertTrue(alert(main));
        waitFor(() -> names(main, R.id.folderName).equals(Arrays.asList("Budget", "old.txt")));
        // The rename reached the team's folder on disk at the current path, Docs.
        assertTrue(new File(teamFiles(guid), "Docs/Budget").isDirectory());

        row(main, R.id.folderName, "old.txt").findViewById(R.id.folder_item_delete_btn).performClick();
        dialog(R.id.dialog_ok_button).findViewById(R.id.dialog_ok_button).performClick();
        assertTrue(alert(main));
        waitFor(() -> names(main, R.id.folderName).equals(Collections.singletonList("Budget")));
    }

    @Test
    public void moveAndCopyInsideATeam() throws Exception {
        String guid = team(USER, "Sales");
        // Archive is made directly on disk to serve as the copy and move target.
        new File(teamFiles(guid), "Archive").mkdirs();
        put(guid, "Old/a.txt", "a");
        put(guid, "note.txt", "n");
        Activity main = teamsTab();
        open(main, R.id.teamName, "Sales");
        row(main, R.id.folderName, "note.txt").findViewById(R.id.folder_item_copy_btn).performClick();
        // into opens Archive in the explorer dialog and confirms with OK.
        into(main, "Archive");
        // A copy leaves the current listing unchanged, so the check is made on disk.
        waitFor(() -> new File(teamFiles(guid), "Archive/note.txt").isFile());

        row(main, R.id.folderName, "Old").findViewById(R.id.folder_item_move_btn).performClick();
        into(main, "Archive");
        // After the move, Old is gone from the team root, while note.txt stays because it was only
        // copied.
        waitFor(() -> names(main, R.id.folderName).equals(Arrays.asList("Archive", "note.txt")));
        assertTrue(new File(teamFiles(guid), "Archive/Old/a.txt").isFile());
    }

    @Test
    public void searchAndFilterInsideATeamAndActOnResultsWhereTheyLie() throws Exception {
        String guid = team(USER, "Sales");
        put(guid, "Docs/report.pdf", "r");
        put(guid, "Docs/Q1/x.txt", "x");
        put(guid, "alpha.txt", "a");
        put(guid, "zeta.txt", "z");
        Activity main = teamsTab();
        open(main, R.id.teamName, "Sales");
        waitFor(() -> names(main, R.id.folderName).equals(Arrays.asList("Docs", "alpha.txt", "zeta.txt")));
        main.findViewById(R.id.filterBtn).performClick();
        Dialog order = dialog(R.id.dialog_list_view_content);
        pick(order, main.getString(R.string.filter_z_a));
        order.findViewById(R.id.dialog_ok_button).performClick();
        // Z to A ignores case: zeta, Docs, alpha. A case-sensitive order would give zeta, alpha,
        // Docs, since lowercase letters sort after uppercase ones.
        waitFor(() -> names(main, R.id.folderName).equals(Arrays.asList("zeta.txt", "Docs", "alpha.txt")));

        // The search button is offered inside a team.
        assertTrue(main.findViewById(R.id.searchBtn).isShown());
        main.findViewById(R.id.searchBtn).performClick();
        type(dialog(R.id.dialog_input_text), "REP");
        // The query REP finds report.pdf inside Docs, so matching ignores case and reaches below
        // the current folder.
        waitFor(() -> names(main, R.id.folderName).equals(Collections.singletonList("report.pdf")));
        // Opening a result starts the preview. The intent is peeked at while waiting and then
        // taken for the class check.
        open(main, R.id.folderName, "report.pdf");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(PdfPreviewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Renaming a result acts where the file lies, in Docs, not at the team root.
        row(main, R.id.folderName, "report.pdf").findViewById(R.id.folder_item_rename_btn).performClick();
        type(dialog(R.id.dialog_input_text), "summary.pdf");
        assertTrue(alert(main));
        // After the rename the listing is back to one that holds alpha.txt, a file at the team
        // root.
        waitFor(() -> names(main, R.id.folderName).contains("alpha.txt"));
        assertTrue(new File(teamFiles(guid), "Docs/summary.pdf").isFile());

        main.findViewById(R.id.searchBtn).performClick();
        type(dialog(R.id.dialog_input_text), "Q1");
        // The search matches folders as well as files.
        waitFor(() -> names(main, R.id.folderName).equals(Collections.singletonList("Q1")));
        open(main, R.id.folderName, "Q1");
        waitFor(() -> names(main, R.id.folderName).equals(Collections.singletonList("x.txt")));
        // Opening a found folder builds crumbs for its real path, including Docs, although Docs
        // was never opened.
        assertEquals(Arrays.asList("Teams/ ", "Sales/ ", "Docs/ ", "Q1/ "), crumbs(main));
    }

    @Test
    public void previewShowsTheTeamFile() throws Exception {
        String guid = team(USER, "Sales");
        put(guid, "Docs/plan.pdf", "team pdf");
        Activity main = teamsTab();
        open(main, R.id.teamName, "Sales");
        open(main, R.id.folderName, "Docs");
        open(main, R.id.folderName, "plan.pdf");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview link is fetched with no token and must return the team copy's bytes.
        assertEquals("team pdf", http(preview.getStringExtra("KEY_PREVIEW_LINK"), null, null));
    }

    @Test
    public void downloadSavesTheTeamFileNotAPersonalOne() throws Exception {
        String guid = team(USER, "Sales");
        put(guid, "Docs/plan.txt", "team");
        // A personal file at the same relative path but with other content, so the download must
        // pick the team's copy.
        File mine = new File(dataDir, "users/" + COMPANY + "/" + USER + "/files/Docs/plan.txt");
        mine.getParentFile().mkdirs();
        Files.write(mine.toPath(), "personal".getBytes(StandardCharsets.UTF_8));
        Activity main = teamsTab();
        open(main, R.id.teamName, "Sales");
        open(main, R.id.folderName, "Docs");
        row(main, R.id.folderName, "plan.txt").findViewById(R.id.folder_item_download_btn).performClick();
        assertTrue(alert(main));
        // Downloads land in the app's own folder under the public Downloads directory.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ROKH/plan.txt");
        assertEquals("team", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void emailSendsALinkToTheTeamFile() throws Exception {
        String guid = team(USER, "Sales");
        put(guid, "Docs/plan.txt", "team");
        Activity main = teamsTab();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        open(main, R.id.teamName, "Sales");
        open(main, R.id.folderName, "Docs");
        row(main, R.id.folderName, "plan.txt").findViewById(R.id.folder_item_email_btn).performClick();
        Dialog mail = dialog(R.id.dialog_email_name);
        ((TextView) mail.findViewById(R.id.dialog_email_name)).setText("carol@example.test");
        ((TextView) mail.findViewById(R.id.dialog_email_text_area)).setText("Here it is");
        ((TextView) mail.findViewById(R.id.expiry_days_val)).setText("3");
        // The send button sits in the dialog's header.
        mail.findViewById(R.id.dialog_header_email_button).performClick();
        assertTrue(alert(main));
        // The shared link is read back from the server's list for this user, and its first entry
        // must be the team file.
        JsonArray links = JsonParser.parseString(api(USER, "File/GetFileSharedList", null)).getAsJsonArray();
        assertEquals("plan.txt", links.get(0).getAsJsonObject().get("OrjinalFileName").getAsString());
    }

    @Test
    public void shareWithUserSharesTheTeamItems() throws Exception {
        String guid = team(USER, "Sales");
        put(guid, "Docs/Specs/s.txt", "s");
        put(guid, "Docs/plan.txt", "team");
        Activity main = teamsTab();
        open(main, R.id.teamName, "Sales");
        open(main, R.id.folderName, "Docs");
        // Shares one folder and one file, each through its own user dialog and alert.
        for (String item : new String[]{"Specs", "plan.txt"}) {
            row(main, R.id.folderName, item).findViewById(R.id.folder_item_share_with_user_btn).performClick();
            Dialog users = dialog(R.id.dialog_list_view_content);
            pick(users, "bob");
            users.findViewById(R.id.dialog_ok_button).performClick();
            assertTrue(alert(main));
        }
        File bobs = new File(dataDir, "users/" + COMPANY + "/bob/files");
        assertTrue(new File(bobs, "Specs/s.txt").isFile());
        // In the other user's files root, the shared folder keeps its contents and the file keeps
        // its team bytes.
        assertEquals("team", new String(Files.readAllBytes(new File(bobs, "plan.txt").toPath()), StandardCharsets.UTF_8));
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Taps the surface of the row (a team or a file/folder) whose name view reads name. */
    private static void open(Activity main, int id, String name) {
        // Team rows and file rows use different swipe layouts. The surface is the part of the row
        // shown while it is closed.
        View row = row(main, id, name);
        ((SwipeLayout) row.findViewById(id == R.id.teamName ? R.id.teamSwipeListView : R.id.folderSwipeListView))
                .getSurfaceView().performClick();
    }

    /** Types into the input dialog and presses OK. */
    private static void type(Dialog dialog, String text) {
        ((TextView) dialog.findViewById(R.id.dialog_input_text)).setText(text);
        dialog.findViewById(R.id.dialog_ok_button).performClick();
    }

    /** In the copy/move folder explorer: opens the folder, presses OK and expects success. */
    private static void into(Activity main, String folder) {
        // The copy and move explorer is a list dialog.
        Dialog explorer = dialog(R.id.dialog_list_view_content);
        pick(explorer, folder);
        // An empty listing is taken as the sign that the explorer has entered the chosen folder,
        // and only then is OK pressed.
        waitFor(() -> ((ListView) explorer.findViewById(R.id.dialog_list_view_content)).getAdapter().getCount() == 0);
        explorer.findViewById(R.id.dialog_ok_button).performClick();
        assertTrue(alert(main));
    }

    private File teamFiles(String guid) {
        // The server keeps each team's files at teams/<guid>/files under its data directory.
        return new File(dataDir, "teams/" + guid + "/files");
    }

    /**
     * Seeds a team file straight on disk, creating any missing parent folders, so setup needs no
     * upload through the app.
     */
    private void put(String guid, String path, String content) throws IOException {
        File f = new File(teamFiles(guid), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Logs in and shows the Teams tab once its list has arrived. */
    private Activity teamsTab() {
        Activity main = login();
        main.findViewById(R.id.teamBtn).performClick();
        // The list is ready once the recycler view exists and carries the team adapter. The same
        // view shows folder rows after a team is opened.
        waitFor(() -> teams(main).getView().findViewById(R.id.recyclerView) != null
                && ((RecyclerView) teams(main).getView().findViewById(R.id.recyclerView)).getAdapter() instanceof TeamsAdapter);
        return main;
    }

    private static TeamsFragment teams(Activity main) {
        // Looks through the support fragment manager's fragments and returns the first
        // TeamsFragment found.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof TeamsFragment) {
                return (TeamsFragment) f;
            }
        }
        throw new AssertionError("no Teams page");
    }

    private static List<String> names(Activity main, int id) {
        // Reads the text of every view with this id on the Teams page, whether that page shows
        // teams or files.
        return texts(teams(main).getView(), id);
    }

    /** The shown row of the Teams page whose name view (id) reads name. */
    private static View row(Activity main, int id, String name) {
        RecyclerView list = (RecyclerView) teams(main).getView().findViewById(R.id.recyclerView);
        // A one-slot array lets the lambda hand back the row, since a lambda cannot assign a local
        // variable.
        View[] found = new View[1];
        waitFor(() -> {
            // Only the rows currently attached to the list are searched, so the wanted row must be
            // laid out.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = (TextView) list.getChildAt(i).findViewById(id);
                if (text != null && name.equals(text.getText().toString())) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The newest shown plain dialog holding a view with the id. */
    private static Dialog dialog(int id) {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Walks from the newest dialog back and skips dismissed ones still in the shadow's
            // list. A dialog kind opened twice therefore resolves to its current instance.
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                    found[0] = shown.get(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Taps the row of a list dialog that reads text. */
    private static void pick(Dialog dialog, String text) {
        ListView list = (ListView) dialog.findViewById(R.id.dialog_list_view_content);
        // Entries may arrive after the dialog opens, so the adapter is waited on first.
        waitFor(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each entry's view from the adapter instead of reading on-screen children, so
            // entries that are not laid out can still be matched.
            View item = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) item.findViewById(R.id.dialog_list_view_item_name)).getText().toString())) {
                // The position and the id passed are both i.
                list.performItemClick(item, i, i);
                return;
            }
        }
        // Fails the test when no entry reads the text.
        throw new AssertionError(text + " not listed");
    }

    /** Waits for the app's alert, closes it and tells whether it reported success. */
    private static boolean alert(Activity main) {
        String tag = RokhAlertDialog.class.getSimpleName();
        // The alert is found by its fragment tag, which is the class's simple name.
        waitFor(() -> ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment alert = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag);
        // Success is judged by the heading alone: only the success title counts, and any other
        // heading returns false.
        boolean ok = ((TextView) alert.getDialog().findViewById(R.id.dialog_heading)).getText().toString()
                .equals(main.getString(R.string.alert_dialog_title));
        alert.getDialog().findViewById(R.id.ok_button).performClick();
        // Waits for the fragment to go, so the next alert call cannot find this one again.
        waitFor(() -> ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag) == null);
        return ok;
    }

    /** Creates a team on the server as user and returns its guid. */
    private String team(String user, String name) throws IOException {
        // The create call's reply is not used. The guid is read back from the team list by name,
        // and the first match wins when names repeat.
        api(user, "File/CreateTeam", "{\"FolderName\":\"" + name + "\"}");
        for (JsonElement t : JsonParser.parseString(api(user, "File/GetTeamList", null)).getAsJsonArray()) {
            if (t.getAsJsonObject().get("FolderName").getAsString().equals(name)) {
                return t.getAsJsonObject().get("Guid").getAsString();
            }
        }
        throw new AssertionError(name);
    }

    /** The names of the teams the server lists for user. */
    private List<String> teamNames(String user) throws IOException {
        List<String> out = new ArrayList<>();
        JsonArray teams = JsonParser.parseString(api(user, "File/GetTeamList", null)).getAsJsonArray();
        teams.forEach(t -> out.add(t.getAsJsonObject().get("FolderName").getAsString()));
        return out;
    }

    /** One server call as user: a GET without a body, else a POST of the JSON. */
    private String api(String user, String method, String json) throws IOException {
        String root = AppSettings.getRootEndPoint(context);
        String form = "grant_type=password&username=" + user + "&password=" + PASSWORD + "&scope=" + COMPANY;
        // Each call logs in afresh for its own token, so calls made as different users can be
        // mixed freely.
        String token = JsonParser.parseString(http(root + "token", null, form)).getAsJsonObject().get("access_token").getAsString();
        // A null json makes http send a body-less GET.
        return http(root + "Api/" + method, "bearer " + token, json);
    }

    private static String http(String url, String auth, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (auth != null) {
            c.setRequestProperty("Authorization", auth);
        }
        if (body != null) {
            // HttpURLConnection turns the request into a POST once output is enabled and the body
            // stream is opened.
            c.setDoOutput(true);
            // the token call (the one without a token) sends a form, the others JSON
            c.setRequestProperty("Content-Type", auth == null ? "application/x-www-form-urlencoded" : "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // An error status makes getInputStream throw an IOException, which fails the calling test.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads the whole response and decodes it as UTF-8.
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }
}
