package com.teldelio.khanbi.teams;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.ServerTestCase;
import com.teldelio.khanbi.dialogs.RokhAlertDialog;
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TeamsTest extends ServerTestCase {

    // ---- T1-T6: the team list ----------------------------------------------------------------

    @Test
    public void teamsTabListsOnlyTheTeamsOfTheUser() throws Exception {
        team(USER, "Beta");
        team(USER, "Alpha");
        team("bob", "Bobs");
        Activity main = teamsTab();
        waitFor(() -> names(main, R.id.teamName).equals(Arrays.asList("Alpha", "Beta")));
        assertEquals(Collections.singletonList("Teams/ "), crumbs(main));
    }

    @Test
    public void addButtonCreatesATeam() throws Exception {
        Activity main = teamsTab();
        main.findViewById(R.id.addBtn).performClick();
        assertTrue(main.findViewById(R.id.team_view_add_btn_layout).isShown());
        ((TextView) main.findViewById(R.id.dialog_team_name_input)).setText("Sales");
        main.findViewById(R.id.dialog_team_add_button).performClick();
        assertTrue(alert(main));
        waitFor(() -> names(main, R.id.teamName).equals(Collections.singletonList("Sales")));
        assertEquals(Collections.singletonList("Sales"), teamNames(USER));
    }

    @Test
    public void renameTeamSendsTheTypedName() throws Exception {
        team(USER, "Sales");
        Activity main = teamsTab();
        row(main, R.id.teamName, "Sales").findViewById(R.id.team_rename_btn).performClick();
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
        dialog(R.id.dialog_cancel_button).findViewById(R.id.dialog_cancel_button).performClick();
        waitFor(() -> true);
        assertEquals(Collections.singletonList("Sales"), teamNames(USER));

        row(main, R.id.teamName, "Sales").findViewById(R.id.team_delete_btn).performClick();
        dialog(R.id.dialog_ok_button).findViewById(R.id.dialog_ok_button).performClick();
        assertTrue(alert(main));
        waitFor(() -> names(main, R.id.teamName).isEmpty());
        assertFalse(new File(dataDir, "teams/" + guid).exists());
    }

    @Test
    public void addedMemberSeesTheTeam() throws Exception {
        team(USER, "Sales");
        Activity main = teamsTab();
        row(main, R.id.teamName, "Sales").findViewById(R.id.team_add_user_btn).performClick();
        Dialog users = dialog(R.id.dialog_list_view_content);
        pick(users, "bob");
        users.findViewById(R.id.dialog_ok_button).performClick();
        assertTrue(alert(main));
        assertEquals(Collections.singletonList("Sales"), teamNames("bob"));
    }

    @Test
    public void removedMemberNoLongerSeesTheTeam() throws Exception {
        String guid = team(USER, "Sales");
        api(USER, "File/AddTeamUser", "{\"TeamGuid\":\"" + guid + "\",\"TeamUser\":\"bob\"}");
        Activity main = teamsTab();
        row(main, R.id.teamName, "Sales").findViewById(R.id.team_delete_user_btn).performClick();
        Dialog members = dialog(R.id.dialog_list_view_content);
        pick(members, "bob");
        members.findViewById(R.id.dialog_ok_button).performClick();
        assertTrue(alert(main));
        assertEquals(Collections.emptyList(), teamNames("bob"));
        assertEquals(Collections.singletonList("Sales"), teamNames(USER));
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Logs in and shows the Teams tab once its list has arrived. */
    private Activity teamsTab() {
        Activity main = login();
        main.findViewById(R.id.teamBtn).performClick();
        waitFor(() -> teams(main).getView().findViewById(R.id.recyclerView) != null
                && ((RecyclerView) teams(main).getView().findViewById(R.id.recyclerView)).getAdapter() instanceof TeamsAdapter);
        return main;
    }

    private static TeamsFragment teams(Activity main) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof TeamsFragment) {
                return (TeamsFragment) f;
            }
        }
        throw new AssertionError("no Teams page");
    }

    private static List<String> names(Activity main, int id) {
        return texts(teams(main).getView(), id);
    }

    private static List<String> crumbs(Activity main) {
        return texts(main.findViewById(R.id.folder_nav_container), R.id.tv_title);
    }

    /** The shown row of the Teams page whose name view (id) reads name. */
    private static View row(Activity main, int id, String name) {
        RecyclerView list = (RecyclerView) teams(main).getView().findViewById(R.id.recyclerView);
        View[] found = new View[1];
        waitFor(() -> {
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
        waitFor(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) item.findViewById(R.id.dialog_list_view_item_name)).getText().toString())) {
                list.performItemClick(item, i, i);
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /** Waits for the app's alert, closes it and tells whether it reported success. */
    private static boolean alert(Activity main) {
        String tag = RokhAlertDialog.class.getSimpleName();
        waitFor(() -> ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment alert = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag);
        boolean ok = ((TextView) alert.getDialog().findViewById(R.id.dialog_heading)).getText().toString()
                .equals(main.getString(R.string.alert_dialog_title));
        alert.getDialog().findViewById(R.id.ok_button).performClick();
        waitFor(() -> ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag) == null);
        return ok;
    }

    /** Creates a team on the server as user and returns its guid. */
    private String team(String user, String name) throws IOException {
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
        String token = JsonParser.parseString(http(root + "token", null, form)).getAsJsonObject().get("access_token").getAsString();
        return http(root + "Api/" + method, "bearer " + token, json);
    }

    private static String http(String url, String auth, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (auth != null) {
            c.setRequestProperty("Authorization", auth);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }
}
