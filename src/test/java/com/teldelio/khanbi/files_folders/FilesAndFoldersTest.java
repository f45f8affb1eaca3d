/*
 * Robolectric tests that drive the "My folders" page (FilesAndFoldersFragment) from start to
 * finish. Each test writes files under the user's folder on disk and logs in. It then waits for
 * the page's rows to match, taps rows, swipe menus and dialogs, and checks both the shown names
 * and the files on disk. The helpers find the page, rows, dialogs and dialog fragments through the
 * support fragment manager and ShadowDialog. Every step waits with the inherited waitFor, so each
 * action follows an await of the state it needs. State passes between steps through the files on
 * disk and Robolectric's record of shown dialogs and started activities.
 */
package com.teldelio.khanbi.files_folders;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.daimajia.swipe.SwipeLayout;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.ServerTestCase;
import com.teldelio.khanbi.entities.DialogListViewItem;
import com.teldelio.khanbi.previews.AudioPreviewActivity;
import com.teldelio.khanbi.previews.ExcelPreviewActivity;
import com.teldelio.khanbi.previews.ImagePreviewActivity;
import com.teldelio.khanbi.previews.PDFViewActivity;
import com.teldelio.khanbi.previews.PowerPointPreview;
import com.teldelio.khanbi.previews.VideoPreviewActivityNew;
import com.teldelio.khanbi.upload.UploadDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Uses the inherited dataDir, COMPANY, USER, context, login, loginScreen, waitFor, texts, crumbs,
 * sorted, next and swipeOpen; none of them are defined here.
 */
public class FilesAndFoldersTest extends ServerTestCase {

    /**
     * The on-disk folder the page lists as its root. For example, put("Projects/2024/report.txt")
     * writes dataDir/users/COMPANY/USER/files/Projects/2024/report.txt, and "Projects" then shows
     * as a root row.
     */
    private File home() {
        return new File(dataDir, "users/" + COMPANY + "/" + USER + "/files");
    }

    /**
     * Creates any missing parent folders first, so nested paths need no setup. Files.write with no
     * options creates or truncates the file. The File is returned so a caller can change its
     * modified time.
     */
    private File put(String path, byte[] bytes) throws Exception {
        File f = new File(home(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    /**
     * Scans the activity's support fragments and returns the first FilesAndFoldersFragment. It
     * throws rather than returning null, so a caller never gets a missing page.
     */
    private static FilesAndFoldersFragment page(Activity main) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof FilesAndFoldersFragment) {
                return (FilesAndFoldersFragment) f;
            }
        }
        throw new AssertionError("no My folders page");
    }

    /**
     * The folderName texts found in the page's view; await compares them with order included.
     */
    private static List<String> names(Activity main) {
        return texts(page(main).getView(), R.id.folderName);
    }

    /**
     * Passes only when the names equal the given list exactly. A missing row, an extra row or a
     * different order keeps it waiting, so each await also checks the sort order.
     */
    private static void await(Activity main, String... names) {
        waitFor(() -> names(main).equals(Arrays.asList(names)));
    }

    /** The row of that name, scrolling the list down to it. */
    private static View row(Activity main, String name) {
        // Only rows that are laid out can be found. After each failed pass the list scrolls by
        // half its height, for ten passes in all: with a 800 px list that is 400 px per pass. The
        // list is not scrolled back, so a later lookup starts from wherever this one left it.
        RecyclerView list = (RecyclerView) page(main).getView().findViewById(R.id.recyclerView);
        for (int tries = 0; tries < 10; tries++, list.scrollBy(0, list.getHeight() / 2)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (((TextView) row.findViewById(R.id.folderName)).getText().toString().equals(name)) {
                    return row;
                }
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Clicks the SwipeLayout's surface, the face of the row rather than its hidden menu. The tests
     * use this to enter a folder or to start a file's viewer.
     */
    private static void open(Activity main, String name) {
        ((SwipeLayout) row(main, name).findViewById(R.id.folderSwipeListView)).getSurfaceView().performClick();
    }

    /**
     * Clicks a menu button by id inside the row. performClick fires even though the row was not
     * swiped open.
     */
    private static void act(Activity main, String name, int button) {
        row(main, name).findViewById(button).performClick();
    }

    /** Waits until no request's progress dialog is shown. */
    private static Dialog settle() {
        // If no dialog was ever shown, the latest dialog is null and instanceof is false, so the
        // wait ends at once. A non-progress dialog or a closed progress dialog also ends it; the
        // latest dialog, possibly null, is returned.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the shown input dialog and presses OK. */
    private static void enter(String text) {
        // Assumes the latest dialog is the input dialog. If it has no dialog_input_text field, the
        // cast of null followed by setText throws a NullPointerException.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_input_text)).setText(text);
        d.findViewById(R.id.dialog_ok_button).performClick();
    }

    /** Taps the rows of the shown list dialog in turn, then OK. */
    private static void pick(String... rows) {
        // Settles first so that a progress dialog still loading is not mistaken for the picker.
        // Each tap in the picker may start another load, hence the settle after every row. For
        // example, pick("Archive", "2023") goes into Archive and then into 2023 before OK.
        settle();
        waitFor(() -> shownList() != null);
        Dialog d = shownList();
        ListView list = (ListView) d.findViewById(R.id.dialog_list_view_content);
        for (String name : rows) {
            waitFor(() -> texts(list, R.id.dialog_list_view_item_name).contains(name));
            // The index from texts is used as a child index. This relies on texts listing the
            // children in child order and on the row being laid out, since nothing scrolls here.
            View r = list.getChildAt(texts(list, R.id.dialog_list_view_item_name).indexOf(name));
            list.performItemClick(r, list.getPositionForView(r), 0);
            settle();
        }
        // OK is pressed on the dialog captured before the taps, even though its content has
        // changed since.
        d.findViewById(R.id.dialog_ok_button).performClick();
    }

    /** The list dialog shown last. */
    private static Dialog shownList() {
        // Keeps the last match in ShadowDialog's order, so the most recent showing list dialog
        // wins. Returns null when none is showing.
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.dialog_list_view_content) != null) {
                found = dialog;
            }
        }
        return found;
    }

    /** The message of the alert shown last, which is then closed. */
    private static String alert(Activity main) {
        // Waits for the "RokhAlertDialog" fragment to have a showing dialog, reads its message
        // before pressing OK, and only then returns it.
        waitFor(() -> alertFragment(main) != null);
        DialogFragment f = alertFragment(main);
        String message = ((TextView) f.getDialog().findViewById(R.id.dialog_msg)).getText().toString();
        f.getDialog().findViewById(R.id.ok_button).performClick();
        waitFor(() -> true);
        return message;
    }

    /**
     * A fragment that is still attached but whose dialog is absent or hidden counts as no alert.
     */
    private static DialogFragment alertFragment(Activity main) {
        DialogFragment f = shown(main, "RokhAlertDialog");
        return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f : null;
    }

    /**
     * Looks the fragment up by tag and returns null when there is none. A fragment with that tag
     * that is not a DialogFragment fails the cast.
     */
    private static DialogFragment shown(Activity main, String tag) {
        return (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void opensFoldersAndFollowsTheBreadcrumbs() throws Exception {
        put("Projects/2024/report.txt", new byte[10]);
        put("readme.txt", new byte[10]);
        Activity main = login();
        // Seeds are written before login, so the first listing already shows them.
        await(main, "Projects", "readme.txt");
        open(main, "Projects");
        await(main, "2024");
        open(main, "2024");
        await(main, "report.txt");
        // One breadcrumb per level, root first, each shown as the name followed by "/ ".
        assertEquals(Arrays.asList("My folders/ ", "Projects/ ", "2024/ "), crumbs(main));
    }

    @Test
    public void createsRenamesAndDeletesFilesAndFolders() throws Exception {
        put("readme.txt", new byte[10]);
        Activity main = login();
        await(main, "readme.txt");
        // The add button reveals the create-folder button, which opens the input dialog that enter
        // fills in.
        main.findViewById(R.id.addBtn).performClick();
        main.findViewById(R.id.createFolderBtn).performClick();
        enter("Music");
        await(main, "Music", "readme.txt");
        assertTrue(new File(home(), "Music").isDirectory());

        act(main, "Music", R.id.folder_item_rename_btn);
        enter("Songs");
        await(main, "Songs", "readme.txt");
        // A file is renamed by typing the full name, extension included.
        act(main, "readme.txt", R.id.folder_item_rename_btn);
        enter("notes.txt");
        await(main, "Songs", "notes.txt");
        // File.list has no defined order, so the names are sorted before the comparison.
        assertArrayEquals(new String[]{"Songs", "notes.txt"}, sorted(home().list()));

        act(main, "notes.txt", R.id.folder_item_delete_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button).performClick();
        await(main, "Songs");
        act(main, "Songs", R.id.folder_item_delete_btn);
        // Cancelling the confirmation must leave the folder on disk.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel_button).performClick();
        assertTrue(new File(home(), "Songs").isDirectory());
        act(main, "Songs", R.id.folder_item_delete_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button).performClick();
        // The folder was empty, and once it is deleted the home folder holds nothing.
        waitFor(() -> home().list().length == 0);
    }

    @Test
    public void movesAFileThroughTheFolderPicker() throws Exception {
        put("Inbox/plan.txt", "plan".getBytes());
        new File(home(), "Archive/2023").mkdirs();
        Activity main = login();
        await(main, "Archive", "Inbox");
        open(main, "Inbox");
        await(main, "plan.txt");
        act(main, "plan.txt", R.id.folder_item_move_btn);
        // The move goes into the folder the picker has open when OK is pressed, here Archive/2023.
        pick("Archive", "2023");
        waitFor(() -> new File(home(), "Archive/2023/plan.txt").exists());
        // A move removes the source; a copy, checked in the next test, keeps it.
        assertFalse(new File(home(), "Inbox/plan.txt").exists());
    }

    @Test
    public void copiesAFileAndAFolder() throws Exception {
        put("Docs/b.txt", "b".getBytes());
        put("a.txt", "a".getBytes());
        new File(home(), "Backup").mkdirs();
        Activity main = login();
        await(main, "Backup", "Docs", "a.txt");
        act(main, "Docs", R.id.folder_item_copy_btn);
        pick("Backup");
        // Copying a folder copies what it contains, so b.txt appears under Backup/Docs.
        waitFor(() -> new File(home(), "Backup/Docs/b.txt").exists());
        act(main, "a.txt", R.id.folder_item_copy_btn);
        pick("Backup");
        waitFor(() -> new File(home(), "Backup/a.txt").exists());
        // Both sources are still in place after their copies.
        assertTrue(new File(home(), "a.txt").exists() && new File(home(), "Docs/b.txt").exists());
    }

    @Test
    public void searchResultsAreActedOnWhereTheyLieAndOpenWhereTheyAre() throws Exception {
        put("Projects/report.txt", new byte[10]);
        put("Projects/2024/old-report.txt", new byte[10]);
        put("Projects/2024/notes.txt", new byte[10]);
        put("readme.txt", new byte[10]);
        new File(home(), "Archive").mkdirs();
        Activity main = login();
        await(main, "Archive", "Projects", "readme.txt");
        main.findViewById(R.id.searchBtn).performClick();
        enter("report");
        // The search lists matches from every depth side by side: old-report.txt lies in
        // Projects/2024 and report.txt in Projects.
        await(main, "old-report.txt", "report.txt");

        act(main, "report.txt", R.id.folder_item_rename_btn);
        enter("final-report.txt");
        await(main, "final-report.txt", "old-report.txt");
        // A rename from the results acts in the file's real folder, Projects, not in the root.
        assertTrue(new File(home(), "Projects/final-report.txt").exists());
        act(main, "old-report.txt", R.id.folder_item_delete_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button).performClick();
        // After a delete from the results, the page is back at the root listing.
        await(main, "Archive", "Projects", "readme.txt");
        assertFalse(new File(home(), "Projects/2024/old-report.txt").exists());
        main.findViewById(R.id.searchBtn).performClick();
        enter("final");
        await(main, "final-report.txt");
        act(main, "final-report.txt", R.id.folder_item_move_btn);
        pick("Archive");
        // Moving a result into a root folder also returns the page to the root listing.
        await(main, "Archive", "Projects", "readme.txt");
        assertTrue(new File(home(), "Archive/final-report.txt").exists());

        main.findViewById(R.id.searchBtn).performClick();
        enter("2024");
        await(main, "2024");
        open(main, "2024");
        await(main, "notes.txt");
        // Opening a folder found by search enters its real location, with the full breadcrumb
        // trail.
        assertEquals(Arrays.asList("My folders/ ", "Projects/ ", "2024/ "), crumbs(main));
    }

    @Test
    public void sortsByNameAndDate() throws Exception {
        long now = System.currentTimeMillis();
        String[] order = {"b.txt", "c.txt", "a.txt"};
        for (int i = 0; i < order.length; i++) {
            // 86400000 ms is one day. b.txt is dated three days back, c.txt two and a.txt one, so
            // oldest-first is b, c, a and newest-first is a, c, b.
            Files.setLastModifiedTime(put(order[i], new byte[1]).toPath(), FileTime.fromMillis(now - 86400000L * (3 - i)));
        }
        Activity main = login();
        await(main, "a.txt", "b.txt", "c.txt");
        View row = row(main, "a.txt");
        // The row is swiped open before sorting, so the delete tap below hits a row that is open
        // but stale.
        swipeOpen(main.getWindow().getDecorView(), row, 200);
        main.findViewById(R.id.filterBtn).performClick();
        pick(main.getString(R.string.filter_z_a));
        // Captured so the assertSame below can tell whether the delete tap opened a dialog of its
        // own.
        Dialog filter = ShadowDialog.getLatestDialog();
        // a menu tapped on the open row before the next layout, while it has no adapter position: ignored
        row.findViewById(R.id.folder_item_delete_btn).performClick();
        assertSame(filter, ShadowDialog.getLatestDialog());
        await(main, "c.txt", "b.txt", "a.txt");
        sort(main, R.string.filter_oldest);
        assertEquals(Arrays.asList(order), names(main));
        sort(main, R.string.filter_newest);
        assertEquals(Arrays.asList("a.txt", "c.txt", "b.txt"), names(main));
        sort(main, R.string.filter_a_z);
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), names(main));
    }

    /**
     * Opens the filter dialog, picks the labelled order and presses OK.
     */
    private static void sort(Activity main, int label) {
        main.findViewById(R.id.filterBtn).performClick();
        pick(main.getString(label));
        waitFor(() -> true);
    }

    @Test
    public void downloadsTheFileIntoDownloadsRokh() throws Exception {
        byte[] bytes = new byte[5000];
        // A fixed seed gives the same 5000 non-zero bytes on every run, so the byte comparison
        // below is repeatable.
        new java.util.Random(1).nextBytes(bytes);
        put("Projects/plan.pdf", bytes);
        // The permission is granted before login, ahead of any download.
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity main = login();
        await(main, "Projects");
        open(main, "Projects");
        await(main, "plan.pdf");
        act(main, "plan.pdf", R.id.folder_item_download_btn);
        waitFor(() -> shown(main, "DownloadDialog") != null);
        DialogFragment download = shown(main, "DownloadDialog");
        assertEquals("plan.pdf", ((TextView) download.getDialog().findViewById(R.id.file_name)).getText().toString());
        ProgressBar progress = (ProgressBar) download.getDialog().findViewById(R.id.progress);
        assertEquals(main.getString(R.string.done), alert(main));
        // The progress bar is read after the done alert and must stand at 100.
        assertEquals(100, progress.getProgress());
        // The file is saved under ROKH in the public Downloads folder, with its name kept.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ROKH/plan.pdf");
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        waitFor(() -> !download.isAdded());

        // A download cancelled (and confirmed) before its transfer runs writes nothing and reports nothing.
        PausedExecutorService transfers = new PausedExecutorService();
        // From here on, AsyncTasks queue on this executor and run only when runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(transfers);
        act(main, "plan.pdf", R.id.folder_item_download_btn);
        // Waits until the transfer is queued but has not run, so the cancel comes first.
        waitFor(transfers::hasQueuedTasks);
        shown(main, "DownloadDialog").getDialog().findViewById(R.id.cancel_button).performClick();
        waitFor(() -> shown(main, "ConfirmationDialog") != null);
        shown(main, "ConfirmationDialog").getDialog().findViewById(R.id.ok_button).performClick();
        // Deleting the first download's file checks that it is still there. It also clears the
        // way, so any write by the cancelled transfer would show.
        assertTrue(saved.delete());
        // Runs the cancelled transfer only now, after the cancel has been confirmed.
        transfers.runAll();
        waitFor(() -> shown(main, "DownloadDialog") == null);
        assertFalse(saved.exists());
        assertEquals(null, alertFragment(main));
    }

    @Test
    public void infoListsTheItemsActions() throws Exception {
        put("readme.txt", new byte[10]);
        Activity main = login();
        await(main, "readme.txt");
        act(main, "readme.txt", R.id.folder_item_info_btn_left);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_view_content);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((DialogListViewItem) list.getAdapter().getItem(i)).getName());
        }
        // Ten actions, with export first and share-with-user last.
        assertEquals(10, rows.size());
        assertEquals(main.getString(R.string.info_dialog_export), rows.get(0));
        assertEquals(main.getString(R.string.info_dialog_share_user), rows.get(9));
    }

    /**
     * Built once when the class loads. The PDF viewer test expects it to report three pages.
     */
    private static final byte[] PDF = threePagePdf();

    private static byte[] threePagePdf() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Document document = new Document();
            PdfWriter.getInstance(document, out);
            document.open();
            for (int page = 1; page <= 3; page++) {
                document.newPage();
                document.add(new Paragraph("Page " + page));
            }
            document.close();
        } catch (DocumentException e) {
            // The checked DocumentException becomes an error, so the method can serve as a field
            // initializer.
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    private static byte[] png() {
        // A 4x4 solid blue bitmap, encoded as real PNG bytes so the image viewer can decode a
        // drawable. The quality value of 100 has no effect on PNG, which is lossless.
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Taps the file and starts, as Android would, the viewer it asked for. */
    private static Activity preview(Activity main, String name) {
        open(main, name);
        return next(main);
    }

    @Test
    public void previewStartsTheViewerForTheLinksType() throws Exception {
        // Names and viewers are paired by index; the .docx file also opens ExcelPreviewActivity.
        String[] names = {"a.png", "b.mp3", "c.pdf", "d.xlsx", "e.docx", "f.pptx", "g.mp4"};
        Class<?>[] viewers = {ImagePreviewActivity.class, AudioPreviewActivity.class, PDFViewActivity.class,
                ExcelPreviewActivity.class, ExcelPreviewActivity.class, PowerPointPreview.class, VideoPreviewActivityNew.class};
        for (String name : names) {
            put(name, new byte[1]);
        }
        // An extension with no viewer, used at the end to check the failure alert.
        put("h.xyz", new byte[1]);
        Activity main = login();
        // Waits only for a.png, not for the full list of eight.
        waitFor(() -> names(main).contains("a.png"));
        for (int i = 0; i < names.length; i++) {
            open(main, names[i]);
            waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            // Peeking and then getting consumes the intent, so the next loop pass sees only the
            // next start.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(viewers[i].getName(), started.getComponent().getClassName());
            // The link passed to the viewer ends with "-" and the file name.
            assertTrue(started.getStringExtra("KEY_PREVIEW_LINK").endsWith("-" + names[i]));
        }
        open(main, "h.xyz");
        assertEquals(main.getString(R.string.preview_failed_msg), alert(main));
    }

    @Test
    public void viewersShowPlayOrLoadTheLinkedFile() throws Exception {
        put("a.png", png());
        put("b.mp3", new byte[1]);
        put("c.pdf", PDF);
        put("d.xlsx", new byte[1]);
        put("g.mp4", new byte[1]);
        // Every media source reports 125000 ms, which the audio viewer shows as total "02:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        Activity main = login();
        // The five seeded files are listed.
        waitFor(() -> names(main).size() == 5);

        Activity image = preview(main, "a.png");
        waitFor(() -> ((ImageView) image.findViewById(R.id.photo_view)).getDrawable() != null);
        // The progress bar is hidden once the image has loaded.
        assertFalse(image.findViewById(R.id.progress_bar).isShown());

        Activity audio = preview(main, "b.mp3");
        waitFor(() -> audio.findViewById(R.id.player_layout).isShown());
        assertEquals("b.mp3", ((TextView) audio.findViewById(R.id.audio_title)).getText().toString());
        assertEquals("02:05", ((TextView) audio.findViewById(R.id.total_duration)).getText().toString());
        TextView position = (TextView) audio.findViewById(R.id.current_duration);
        // the label runs (how far it has got when looked at depends on the two clocks, the real one of
        // the update thread and the test's)
        waitFor(() -> position.getText().toString().matches("00:0[1-9]"));
        audio.findViewById(R.id.play_pause_button).performClick();
        // The label is read after more than a second of real time in pause and then used as a
        // baseline; resuming must move it.
        long paused = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() > paused + 1000);
        String pausedAt = position.getText().toString();
        audio.findViewById(R.id.play_pause_button).performClick();
        waitFor(() -> !position.getText().toString().equals(pausedAt));
        // As on a device, a released player refuses calls: an update posted just before the close makes none.
        MediaPlayer playing = ReflectionHelpers.getField(audio, "mMediaPlayer");
        // With ASSERT, the shadow fails on any call that is not valid in the player's state, such
        // as a call after release.
        shadowOf(playing).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Gives the update thread time to post a position update before the close.
        Thread.sleep(400);
        audio.findViewById(R.id.dialog_cancel_button).performClick();
        // Runs whatever was posted, so an update that touches the released player would fail under
        // ASSERT.
        shadowOf(Looper.getMainLooper()).idle();
        // END is the state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        Activity audioAgain = preview(main, "b.mp3");
        waitFor(() -> audioAgain.findViewById(R.id.player_layout).isShown());
        MediaPlayer pausedPlayer = ReflectionHelpers.getField(audioAgain, "mMediaPlayer");
        // Pauses and closes at once, checking that a paused player is released too.
        audioAgain.findViewById(R.id.play_pause_button).performClick();
        audioAgain.findViewById(R.id.dialog_cancel_button).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(pausedPlayer).getState());

        Activity pdf = preview(main, "c.pdf");
        waitFor(() -> pdf.findViewById(R.id.page_count_label).isShown());
        // The label reads page 1 of the 3 pages in PDF.
        assertEquals(pdf.getString(R.string.page_count, 1, 3), ((TextView) pdf.findViewById(R.id.page_count_label)).getText().toString());

        Activity excel = preview(main, "d.xlsx");
        String link = excel.getIntent().getStringExtra("KEY_PREVIEW_LINK");
        // The WebView loads a document-viewer address with the link encoded by Uri.encode as its
        // url parameter.
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(link),
                shadowOf((WebView) excel.findViewById(R.id.web_view)).getLastLoadedUrl());

        Activity video = preview(main, "g.mp4");
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.video_view));
        assertEquals(video.getIntent().getStringExtra("KEY_PREVIEW_LINK"), player.getVideoPath());
        // The video path is the link, and start was the last call made on the VideoView.
        assertEquals(ShadowVideoView.START, player.getPrevVideoState());
        // Prepared, the video plays and its position updates are posted; one posted just before the close does nothing.
        MediaPlayer prepared = new MediaPlayer();
        prepared.setDataSource(player.getVideoPath());
        // The prepared listener is called directly, with a player whose data source is the video
        // path.
        player.getOnPreparedListener().onPrepared(prepared);
        ((VideoView) video.findViewById(R.id.video_view)).start();
        // Gives the position updates time to be posted before the close.
        Thread.sleep(500);
        video.findViewById(R.id.close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the viewer finishes its activity.
        assertTrue(video.isFinishing());
    }

    @Test
    public void downloadedFilesOpenShareDeleteAndUpload() throws Exception {
        // The downloaded files' dialog lists this folder's contents.
        File rokh = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ROKH");
        rokh.mkdirs();
        // As on a device, the public Downloads folder lies in the external storage (the FileProvider's root).
        ShadowEnvironment.setExternalStorageDirectory(rokh.getParentFile().getParentFile().toPath());
        for (String name : new String[]{"photo.png", "sheet.xlsx", "old.txt", "report.pdf"}) {
            // photo.png gets real PNG bytes; the other files get the PDF bytes whatever their
            // extension.
            Files.write(new File(rokh, name).toPath(), name.equals("photo.png") ? png() : PDF);
        }
        new File(home(), "Inbox").mkdirs();
        // The controller is kept so the activity can be recreated at the end.
        ActivityController<? extends Activity> screen = loginScreen();
        Activity main = screen.get();
        await(main, "Inbox");
        open(main, "Inbox");
        // Two breadcrumbs means Inbox is open, so the later upload lands in Inbox.
        waitFor(() -> crumbs(main).size() == 2);

        View dialog = downloads(main);
        waitFor(() -> texts(dialog, R.id.file_name).size() == 4);

        ((SwipeLayout) downloadedRow(dialog, "photo.png").findViewById(R.id.uploadSwipeListView)).getSurfaceView().performClick();
        Intent image = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), image.getComponent().getClassName());
        // An image opens in the app's own viewer, with the file's absolute path as its link.
        assertEquals(new File(rokh, "photo.png").getAbsolutePath(), image.getStringExtra("KEY_PREVIEW_LINK"));

        ((SwipeLayout) downloadedRow(dialog, "sheet.xlsx").findViewById(R.id.uploadSwipeListView)).getSurfaceView().performClick();
        Intent office = shadowOf(main).getNextStartedActivity();
        // An office file is handed to an outside viewer through ACTION_VIEW, with a content URI
        // under the app's provider.
        assertEquals(Intent.ACTION_VIEW, office.getAction());
        assertEquals("content://com.teldelio.khanbi.provider/rokh_downloads/sheet.xlsx", office.getData().toString());

        downloadedRow(dialog, "photo.png").findViewById(R.id.share_button).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        // The share goes out as ACTION_SEND with type image/png and the same kind of content URI
        // as its stream.
        assertEquals("content://com.teldelio.khanbi.provider/rokh_downloads/photo.png", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Delete and Upload sit in the row's left menu, which a drag to the right opens.
        swipeOpen(dialog, "old.txt").findViewById(R.id.delete_btn).performClick();
        waitFor(() -> texts(dialog, R.id.file_name).size() == 3);
        assertFalse(new File(rokh, "old.txt").exists());

        swipeOpen(dialog, "report.pdf").findViewById(R.id.upload_btn).performClick();
        waitFor(() -> upload(main) != null);
        View up = upload(main).getDialog().getWindow().getDecorView();
        waitFor(() -> texts(up, R.id.file_name).size() == 1);
        up.findViewById(R.id.rename_btn).performClick();
        EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_text);
        // The rename input opens with the cursor after the full name: "report.pdf" gives position
        // 10.
        assertEquals("report.pdf".length(), name.getSelectionStart());
        // OK without edits keeps the name report.pdf.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button).performClick();
        up.findViewById(R.id.dialog_ok_button).performClick();
        // The upload lands in the folder open on the page, Inbox.
        waitFor(() -> new File(home(), "Inbox/report.pdf").exists());
        assertEquals(main.getString(R.string.upload_complete_msg), alert(main));
        // The page reloads and shows the uploaded file.
        await(main, "report.pdf");

        // Recreated, as a turn of the device does, the screen shows the dialog with the same files.
        waitFor(() -> texts(downloads(main), R.id.file_name).size() == 3);
        // recreate destroys and rebuilds the activity; the dialog fragment is then found again by
        // its tag in the new activity.
        screen.recreate();
        waitFor(() -> shown(screen.get(), "DownloadedFilesDialog").getDialog() != null);
        View recreated = shown(screen.get(), "DownloadedFilesDialog").getDialog().getWindow().getDecorView();
        waitFor(() -> texts(recreated, R.id.file_name).size() == 3);
    }

    /** Pulls the list down and taps the header that shows: the downloaded files' dialog. */
    private static View downloads(Activity main) {
        // A synthetic 400 px pull at x=100, from y=50 to y=450 over 100 ms, which makes the page's
        // header menu show.
        View list = page(main).getView().findViewById(R.id.swipe_refresh);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 450, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 450, 0));
        waitFor(() -> page(main).getView().findViewById(R.id.header_menu).isShown());
        page(main).getView().findViewById(R.id.header_menu).performClick();
        // Waits for both the fragment and its dialog, since the fragment can exist before its
        // dialog does.
        waitFor(() -> shown(main, "DownloadedFilesDialog") != null && shown(main, "DownloadedFilesDialog").getDialog() != null);
        return shown(main, "DownloadedFilesDialog").getDialog().getWindow().getDecorView();
    }

    /**
     * Returns the first UploadDialog whose dialog exists, or null when there is none.
     */
    private static DialogFragment upload(Activity main) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof UploadDialog && ((DialogFragment) f).getDialog() != null) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    /** Drags the row to the right, as a finger opens its left menu. */
    private static View swipeOpen(View dialog, String name) {
        // Passes a drag distance of 200, the same value the sort test uses for the page's rows.
        return swipeOpen(dialog, downloadedRow(dialog, name), 200);
    }

    /**
     * Unlike row, this never scrolls, so only rows already laid out are found; it throws when
     * there is no match.
     */
    private static View downloadedRow(View dialog, String name) {
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
