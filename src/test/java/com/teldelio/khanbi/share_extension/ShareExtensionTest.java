/*
 * Drives the share extension end to end under Robolectric. Another app's files are shared to
 * ShareActivity, which shows SelectUploadLocationDialog. The location is picked in a folder or
 * team picker activity, whose result done feeds back. Pressing the dialog's OK uploads, and an
 * alert's OK closes the activity. The tests check the stored bytes, names and folder under
 * dataDir, the per-row progress, the end of the ticker threads, deletion of a finished row during
 * uploads, and state kept across a rotation; waitFor polls a condition while settle advances the
 * main looper's clock.
 */
package com.teldelio.khanbi.share_extension;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.ServerTestCase;
import com.teldelio.khanbi.dialogs.RokhAlertDialog;
import com.teldelio.khanbi.upload.UploadAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareExtensionTest extends ServerTestCase {

    @Test
    public void sharedFilesAreUploadedToTheChosenFolderUnderTheirNames() throws Exception {
        login();
        File a = file("a.txt", "first"), b = file("b.txt", "second");
        OtherAppsFiles.file = b;
        Robolectric.buildContentProvider(OtherAppsFiles.class).create("other.app.files");
        // The content URI carries no file name, so the listed name b.txt has to come from the
        // OtherAppsFiles provider.
        ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(Uri.fromFile(a), Uri.parse("content://other.app.files/1")));
        Intent shared = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        // The share intent must resolve to ShareActivity first, which checks the manifest offers
        // it for multiple text streams.
        assertEquals(ShareActivity.class.getName(),
                context.getPackageManager().queryIntentActivities(shared, 0).get(0).activityInfo.name);
        Activity share = Robolectric.buildActivity(ShareActivity.class, shared).setup().get();
        Dialog dialog = dialog(share);
        assertEquals(Arrays.asList("a.txt", "b.txt"), texts(dialog.getWindow().getDecorView(), R.id.file_name));

        Activity folders = choose(share, R.id.folder_button);
        settle();
        folders.findViewById(R.id.new_button).performClick();
        Dialog folderName = ShadowDialog.getLatestDialog();
        ((EditText) folderName.findViewById(R.id.dialog_input_text)).setText("Inbox");
        folderName.findViewById(R.id.dialog_ok_button).performClick();
        // Creating the folder ends in an alert whose OK is pressed before the new folder is waited
        // for in the list.
        waitFor(() -> alert(folders) != null);
        alert(folders).getDialog().findViewById(R.id.ok_button).performClick();
        waitFor(() -> texts(folders.getWindow().getDecorView(), R.id.folderName).contains("Inbox"));
        ((SwipeLayout) folders.findViewById(R.id.folderSwipeListView)).getSurfaceView().performClick();
        waitFor(() -> "Inbox".equals(((TextView) folders.findViewById(R.id.path_heading)).getText().toString()));
        done(share, folders);
        // The location label joins the My folders label and the opened path: my_folder_label +
        // "/Inbox".
        assertEquals(share.getString(R.string.my_folder_label) + "/Inbox", ((TextView) dialog.findViewById(R.id.choose_folder)).getText().toString());

        // Row 0 is a.txt, so that file is stored as renamed.txt while b.txt keeps the name from
        // the provider.
        row(dialog, 0).findViewById(R.id.rename_btn).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_input_text)).setText("renamed.txt");
        rename.findViewById(R.id.dialog_ok_button).performClick();
        dialog.findViewById(R.id.dialog_ok_button).performClick();
        waitFor(() -> alert(share) != null);
        // Two statuses, both upload_complete_msg, one per shared file.
        assertEquals(Arrays.asList(share.getString(R.string.upload_complete_msg), share.getString(R.string.upload_complete_msg)),
                texts(dialog.getWindow().getDecorView(), R.id.upload_status));
        alert(share).getDialog().findViewById(R.id.ok_button).performClick();
        waitFor(share::isFinishing);

        File inbox = new File(dataDir, "users/ACME/alice/files/Inbox");
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(inbox, "renamed.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(inbox, "b.txt").toPath()));
    }

    @Test
    public void aFolderChosenAfterATeamTakesTheSharedFileOutOfTheTeam() throws Exception {
        login();
        File a = file("a.txt", "shared");
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a));
        Activity share = Robolectric.buildActivity(ShareActivity.class, shared).setup().get();
        Dialog dialog = dialog(share);

        Activity teams = choose(share, R.id.team_button);
        settle();
        teams.findViewById(R.id.new_button).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.dialog_input_text)).setText("Sales");
        name.findViewById(R.id.dialog_ok_button).performClick();
        waitFor(() -> alert(teams) != null);
        alert(teams).getDialog().findViewById(R.id.ok_button).performClick();
        waitFor(() -> texts(teams.getWindow().getDecorView(), R.id.teamName).contains("Sales"));
        ((SwipeLayout) teams.findViewById(R.id.teamSwipeListView)).getSurfaceView().performClick();
        settle();
        done(share, teams);
        // A team location is labelled team_heading + "/Sales/", with a trailing slash unlike the
        // folder label.
        assertEquals(share.getString(R.string.team_heading) + "/Sales/", ((TextView) dialog.findViewById(R.id.choose_folder)).getText().toString());

        Activity folders = choose(share, R.id.folder_button);
        settle();
        // Done on the folder picker without opening a folder picks the root of My folders, which
        // replaces the team chosen before.
        done(share, folders);
        dialog.findViewById(R.id.dialog_ok_button).performClick();
        waitFor(() -> alert(share) != null);
        alert(share).getDialog().findViewById(R.id.ok_button).performClick();
        waitFor(share::isFinishing);

        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(dataDir, "users/ACME/alice/files/a.txt").toPath()));
        // The first team folder's files folder is empty, so nothing was stored under Sales.
        assertArrayEquals(new String[0], new File(dataDir, "teams").listFiles()[0].toPath().resolve("files").toFile().list());
    }

    @Test
    public void everyNextFileShowsProgressAndTheTickerEndsWithTheDialog() throws Exception {
        login();
        long tickers = tickerThreads();
        // Each file's ticker ticks every 50 ms (its size in kB); the next file's first tick comes at 100 ms.
        File[] files = new File[4];
        for (int i = 0; i < files.length; i++) {
            // 50000 characters of 'x', written as 50000 bytes.
            files[i] = file(i + ".txt", new String(new char[50000]).replace('\0', 'x'));
        }
        Dialog dialog = shareToMyFolders(null, files);
        UploadAdapter rows = (UploadAdapter) ((RecyclerView) dialog.findViewById(R.id.recyclerView)).getAdapter();
        synchronized (server) {
            dialog.findViewById(R.id.dialog_ok_button).performClick();
            for (int i = 1; i < files.length; i++) {
                // For each later file: once the file before it is uploaded, 300 ms of real time
                // and a settled looper must have drawn progress above zero on its row.
                untilUploaded(rows, i - 1);
                Thread.sleep(300);
                settle();
                assertTrue(rows.getItem(i).getProgress() > 0);
            }
        }
        Activity share = dialog.getOwnerActivity();
        waitFor(() -> alert(share) != null);
        alert(share).getDialog().findViewById(R.id.ok_button).performClick();
        waitFor(share::isFinishing);
        // The count of scheduler threads must fall back to the count taken before the share, so
        // the tickers started for the uploads end once the dialog closes.
        waitFor(() -> tickerThreads() == tickers);
    }

    @Test
    public void aFileDeletedWhileTheNextUploadsLeavesTheRestToUpload() throws Exception {
        login();
        Dialog dialog = shareToMyFolders(null, file("a.txt", "1"), file("b.txt", "2"), file("c.txt", "3"));
        UploadAdapter rows = (UploadAdapter) ((RecyclerView) dialog.findViewById(R.id.recyclerView)).getAdapter();
        synchronized (server) {
            dialog.findViewById(R.id.dialog_ok_button).performClick();
            untilUploaded(rows, 0);
            // The next file's progress runs to 100 and stops redrawing the list, which holds still for the swipe.
            Thread.sleep(300);
            settle();
            // a.txt is uploaded and b.txt uploading: a.txt's row is deleted.
            swipeOpen(dialog.getWindow().getDecorView(), row(dialog, 0), 200).findViewById(R.id.delete_btn).performClick();
            settle();
        }
        Activity share = dialog.getOwnerActivity();
        waitFor(() -> alert(share) != null);
        // Only the b.txt and c.txt rows remain, and both finish.
        assertEquals(Arrays.asList(share.getString(R.string.upload_complete_msg), share.getString(R.string.upload_complete_msg)),
                texts(dialog.getWindow().getDecorView(), R.id.upload_status));
        // Deleting a.txt's row after its upload leaves a.txt stored; the two other files upload
        // beside it.
        assertArrayEquals(new String[]{"a.txt", "b.txt", "c.txt"}, sorted(new File(dataDir, "users/ACME/alice/files").list()));
    }

    @Test
    public void theSharedFilesTheirNamesAndFolderOutliveARotation() throws Exception {
        // Inbox exists on disk before login, so the picker can list it without creating it.
        new File(dataDir, "users/ACME/alice/files/Inbox").mkdirs();
        login();
        Dialog dialog = shareToMyFolders("Inbox", file("a.txt", "1"), file("b.txt", "2"));
        swipeOpen(dialog.getWindow().getDecorView(), row(dialog, 0), 200).findViewById(R.id.rename_btn).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_input_text)).setText("renamed.txt");
        rename.findViewById(R.id.dialog_ok_button).performClick();

        // The activity's shadow keeps the ActivityController that built it in a private field;
        // reading it lets the test recreate the same activity.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(dialog.getOwnerActivity()), "controller");
        RuntimeEnvironment.setQualifiers("+land");
        // Switching to landscape and applying the configuration change recreates ShareActivity;
        // the dialog must come back with the chosen folder and the renamed row.
        Activity share = controller.configurationChange().get();
        Dialog restored = dialog(share);
        assertEquals(share.getString(R.string.my_folder_label) + "/Inbox", ((TextView) restored.findViewById(R.id.choose_folder)).getText().toString());
        assertEquals(Arrays.asList("renamed.txt", "b.txt"), texts(restored.getWindow().getDecorView(), R.id.file_name));
        restored.findViewById(R.id.dialog_ok_button).performClick();
        waitFor(() -> alert(share) != null);
        alert(share).getDialog().findViewById(R.id.ok_button).performClick();
        waitFor(share::isFinishing);
        // Both files land in Inbox, the first under its new name.
        assertArrayEquals(new String[]{"b.txt", "renamed.txt"}, sorted(new File(dataDir, "users/ACME/alice/files/Inbox").list()));
    }

    /** Shares the files from another app and chooses the folder of My folders (null: its root); returns the upload dialog. */
    private static Dialog shareToMyFolders(String folder, File... files) {
        ArrayList<Uri> streams = new ArrayList<>();
        for (File f : files) {
            streams.add(Uri.fromFile(f));
        }
        Intent shared = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        Activity share = Robolectric.buildActivity(ShareActivity.class, shared).setup().get();
        Dialog dialog = dialog(share);
        Activity folders = choose(share, R.id.folder_button);
        settle();
        // null leaves the picker at the root of My folders.
        if (folder != null) {
            waitFor(() -> texts(folders.getWindow().getDecorView(), R.id.folderName).contains(folder));
            ((SwipeLayout) folders.findViewById(R.id.folderSwipeListView)).getSurfaceView().performClick();
            waitFor(() -> folder.equals(((TextView) folders.findViewById(R.id.path_heading)).getText().toString()));
        }
        done(share, folders);
        return dialog;
    }

    /** Live threads of scheduled executors, the kind that runs the upload progress ticks. */
    private static long tickerThreads() {
        // Prefix matching also counts nested classes such as the delayed work queue, where an idle
        // worker thread waits, so idle scheduler threads are counted too.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(ScheduledThreadPoolExecutor.class.getName()))).count();
    }

    /** Another app's file provider: a content link with a display name and no file path behind it. */
    public static class OtherAppsFiles extends ContentProvider {
        /**
         * Set by the test before the provider is created; being static, every instance serves this
         * one file for any URI.
         */
        static File file;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only a projection of exactly DISPLAY_NAME gets a row, holding the file's name; any
            // other column list gets an empty cursor.
            if (Arrays.asList(projection).equals(Arrays.asList(OpenableColumns.DISPLAY_NAME))) {
                cursor.addRow(new Object[]{file.getName()});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is opened read-only whatever mode and URI are asked for.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    private File file(String name, String text) throws Exception {
        // Files go under the rule's temporary root; a repeated name overwrites the earlier file,
        // and text is encoded in the platform default charset.
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    private static Dialog dialog(Activity share) {
        // Waits until the dialog fragment is attached, then settles the looper so pending UI work
        // runs before its dialog is returned.
        waitFor(() -> fragment(share, SelectUploadLocationDialog.class) != null);
        settle();
        return fragment(share, SelectUploadLocationDialog.class).getDialog();
    }

    /** Opens the location choice, presses its folder or team button and starts the picker. */
    private static Activity choose(Activity share, int button) {
        fragment(share, SelectUploadLocationDialog.class).getDialog().findViewById(R.id.choose_folder).performClick();
        // The latest dialog is the one choose_folder just opened, which holds the folder and team
        // buttons.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return next(share);
    }

    /** Presses the picker's Done and hands its result back as Android would. */
    private static void done(Activity share, Activity picker) {
        picker.findViewById(R.id.done_button).performClick();
        // A finished picker has set its result, which is then read from its shadow.
        assertTrue(picker.isFinishing());
        // Passing the picker's start intent lets Robolectric match the result to the request share
        // started it with.
        shadowOf(share).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    private static RokhAlertDialog alert(Activity share) {
        // null until a RokhAlertDialog fragment is attached, which is what the waitFor calls poll
        // for.
        return fragment(share, RokhAlertDialog.class);
    }

    private static android.view.View row(Dialog dialog, int position) {
        // Only positions the layout manager has laid out are found; any other position gives null.
        return ((RecyclerView) dialog.findViewById(R.id.recyclerView)).getLayoutManager().findViewByPosition(position);
    }

    private static void settle() {
        // Advances the main looper's clock by 600 ms, running every task posted or falling due
        // within that time, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
