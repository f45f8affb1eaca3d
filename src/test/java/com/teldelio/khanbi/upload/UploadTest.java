/*
 * Robolectric tests of the upload flow. Files reach the upload dialog from the file picker's
 * result, from a camera capture or from the downloaded-files dialog; rows are then renamed or
 * deleted, a folder may be created, and the server's data directory is checked for the uploaded
 * bytes. pick answers the picker, uploadDialog finds the dialog fragment, settle runs 600 ms of
 * pending main-looper work, and closeAlert dismisses each alert the app shows. PictureStore
 * answers the media store's calls, so a capture has a file to write. Uploads go to the user's own
 * files or, after openNewTeam, to the open team's folder.
 */
package com.teldelio.khanbi.upload;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.ServerTestCase;
import com.teldelio.khanbi.dialogs.DownloadedFilesDialog;
import com.teldelio.khanbi.dialogs.RokhAlertDialog;
import com.teldelio.khanbi.files_folders.FilesAndFoldersFragment;
import com.teldelio.khanbi.teams.TeamsFragment;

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

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends ServerTestCase {

    @Test
    public void pickedPhotosAreRenamedRemovedAndUploadedIntoANewFolder() throws Exception {
        Activity main = login();
        File a = file("a.jpg", "first"), b = file("b.jpg", "second"), c = file("c.png", "third");
        // Photos come back under the SELECTED_PHOTOS extra, and other files under SELECTED_DOCS.
        pick(main, R.string.upload_photos, "SELECTED_PHOTOS", a, b, c);
        Dialog upload = uploadDialog(main);
        assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.png"), texts(upload.getWindow().getDecorView(), R.id.file_name));

        // Row 0 is a.jpg.
        row(upload, 0).findViewById(R.id.rename_btn).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_input_text)).setText("");
        rename.findViewById(R.id.dialog_ok_button).performClick();
        closeAlert(main);
        ((EditText) rename.findViewById(R.id.dialog_input_text)).setText("holiday.jpg");
        rename.findViewById(R.id.dialog_ok_button).performClick();
        // settle lets the list lay out again before row 2, c.png, is looked up.
        settle();
        row(upload, 2).findViewById(R.id.delete_btn).performClick();
        settle();
        // The rename shows in place, and c.png is gone.
        assertEquals(Arrays.asList("holiday.jpg", "b.jpg"), texts(upload.getWindow().getDecorView(), R.id.file_name));

        ((EditText) upload.findViewById(R.id.newFolderNameText)).setText("Trip");
        // Creating the folder answers with an alert, and so does the upload that follows.
        upload.findViewById(R.id.createFolderBtn).performClick();
        closeAlert(main);
        upload.findViewById(R.id.dialog_ok_button).performClick();
        closeAlert(main);
        waitFor(() -> texts(main.getWindow().getDecorView(), R.id.folderName).contains("Trip"));

        File trip = new File(dataDir, "users/ACME/alice/files/Trip");
        assertArrayEquals(new String[]{"b.jpg", "holiday.jpg"}, sorted(trip.list()));
        // holiday.jpg carries a.jpg's bytes, so a rename changes only the uploaded name.
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(trip, "holiday.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(trip, "b.jpg").toPath()));
    }

    @Test
    public void cameraPictureIsSavedAndUploadedUnderTheNameGiven() throws Exception {
        Activity main = login();
        // The capture flow gets camera and storage permissions before it starts.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registers an activity for the capture action, so the app finds a camera to start.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        // PictureStore is registered under the media authority, so the app's media store calls
        // land in it.
        Robolectric.setupContentProvider(PictureStore.class, "media");

        main.findViewById(R.id.uploadBtn).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.upload_camera));
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A 4 by 3 blue bitmap is returned as the data extra, the capture's thumbnail.
        Bitmap thumbnail = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.BLUE);
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        uploadDialog(main);
        // After the capture the newest dialog asks for the picture's name.
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.dialog_input_text)).setText("whiteboard.jpg");
        name.findViewById(R.id.dialog_ok_button).performClick();
        settle();
        // The upload dialog is fetched again from its fragment for the OK press.
        fragment(main, UploadDialog.class).getDialog().findViewById(R.id.dialog_ok_button).performClick();
        closeAlert(main);
        waitFor(() -> texts(main.getWindow().getDecorView(), R.id.folderName).contains("whiteboard.jpg"));

        // PictureStore handed out id 1 on insert, and its file method maps that id to picture1.jpg
        // in the cache.
        File saved = new File(main.getCacheDir(), "picture1.jpg");
        assertArrayEquals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(new File(dataDir, "users/ACME/alice/files/whiteboard.jpg").toPath()));
        // A width of 4 shows that the returned thumbnail is what was saved and uploaded.
        assertEquals(4, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    /** The phone's picture store (MediaStore): each inserted picture is a file, named in the _data column. */
    public static class PictureStore extends ContentProvider {
        /**
         * A content URI ending in id 1 maps to picture1.jpg in the app's cache directory.
         */
        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), "picture" + uri.getLastPathSegment() + ".jpg");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert yields id 1, so each test gets one picture file.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the cache file in the requested mode, so a writer fills the same file that
            // query names.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A single row with the DATA column, holding the file's path, is all a caller can
            // read.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[]{file(uri).getPath()});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Reports one row updated without storing anything.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    @Test
    public void downloadedFileIsUploadedToMyFoldersAndToTheOpenTeam() throws Exception {
        // The downloaded-files dialog lists this folder under the public Downloads directory.
        File rokh = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ROKH");
        rokh.mkdirs();
        File report = new File(rokh, "report.txt");
        Files.write(report.toPath(), "downloaded".getBytes());
        Activity main = login();
        settle();
        // The first upload runs from My folders into the user's root.
        uploadDownload(main, FilesAndFoldersFragment.class);
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(new File(dataDir, "users/ACME/alice/files/report.txt").toPath()));

        // Then the same file is uploaded again from the open team's page, into the team's root.
        File team = openNewTeam(main, "Sales");
        uploadDownload(main, TeamsFragment.class);
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(new File(team, "files/report.txt").toPath()));
    }

    /** The page's downloaded-files header, the dialog's upload button on the one file, and the upload. */
    private static void uploadDownload(Activity main, Class<? extends Fragment> page) {
        // The header menu opens the downloaded-files dialog.
        fragment(main, page).getView().findViewById(R.id.header_menu).performClick();
        settle();
        Dialog downloads = fragment(main, DownloadedFilesDialog.class).getDialog();
        // Exactly one downloaded file is listed.
        assertEquals(Arrays.asList("report.txt"), texts(downloads.getWindow().getDecorView(), R.id.file_name));
        downloads.findViewById(R.id.upload_btn).performClick();
        uploadDialog(main).findViewById(R.id.dialog_ok_button).performClick();
        closeAlert(main);
        waitFor(() -> texts(main.getWindow().getDecorView(), R.id.folderName).contains("report.txt"));
    }

    @Test
    public void everyFileShowsProgressWhileItUploads() throws Exception {
        Activity main = login();
        pick(main, R.string.upload_file, "SELECTED_DOCS", file("one.txt", "1"), file("two.txt", "2"));
        Dialog upload = uploadDialog(main);
        UploadAdapter rows = (UploadAdapter) ((RecyclerView) upload.findViewById(R.id.recyclerView)).getAdapter();
        upload.findViewById(R.id.dialog_ok_button).performClick();
        // One main-thread task at a time until the first file is done and the second has started;
        // then the main thread stands still while the second file uploads, as on a slow network.
        long end = System.currentTimeMillis() + 20000;
        // Also stops at the 20-second deadline. The assertions that follow then report whatever
        // state was reached.
        while (rows.getItem(0).getUploadStatus() != UploadItem.STATUS_COMPLETE && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // By the time the first file completes, the second has already begun.
        assertEquals(UploadItem.STATUS_UPLOADING, rows.getItem(1).getUploadStatus());
        // Real time passes while no main-thread tasks are run.
        Thread.sleep(400);
        closeAlert(main);
        assertEquals(UploadItem.STATUS_COMPLETE, rows.getItem(1).getUploadStatus());
        // A positive progress value was recorded for the second file.
        assertTrue(rows.getItem(1).getProgress() > 0);
    }

    @Test
    public void rowsDeletedBeforeOrDuringTheUploadLeaveTheOthersToUpload() throws Exception {
        Activity main = login();
        pick(main, R.string.upload_file, "SELECTED_DOCS", file("a.txt", "1"), file("b.txt", "2"), file("c.txt", "3"), file("d.txt", "4"));
        Dialog upload = uploadDialog(main);
        View window = upload.getWindow().getDecorView();
        UploadAdapter rows = (UploadAdapter) ((RecyclerView) upload.findViewById(R.id.recyclerView)).getAdapter();
        // Two quick taps on Delete: the second comes before the list is laid out again.
        View first = swipeOpen(window, row(upload, 0), 200);
        first.findViewById(R.id.delete_btn).performClick();
        // The second tap hits the same row view, which the list has not yet laid out again.
        first.findViewById(R.id.delete_btn).performClick();
        settle();
        // Only a.txt went: the double tap removed one row, not two.
        assertEquals(Arrays.asList("b.txt", "c.txt", "d.txt"), texts(window, R.id.file_name));

        synchronized (server) {
            upload.findViewById(R.id.dialog_ok_button).performClick();
            untilUploaded(rows, 0);
            // The next file's progress runs to 100 and stops redrawing the list, which holds still for the swipe.
            Thread.sleep(300);
            settle();
            // b.txt is uploaded and c.txt uploading: b.txt's row is deleted.
            swipeOpen(window, row(upload, 0), 200).findViewById(R.id.delete_btn).performClick();
            settle();
        }
        closeAlert(main);
        // b.txt stays on the server although its row was deleted after its upload, and a.txt,
        // deleted before the upload, never arrived.
        assertArrayEquals(new String[]{"b.txt", "c.txt", "d.txt"}, sorted(new File(dataDir, "users/ACME/alice/files").list()));
        // Row 0 is now c.txt, which finished uploading.
        assertEquals(UploadItem.STATUS_COMPLETE, rows.getItem(0).getUploadStatus());
    }

    @Test
    public void renamedAndDeletedRowsAndTheNewFolderOutliveARotation() throws Exception {
        Activity main = login();
        File team = openNewTeam(main, "Sales");
        pick(main, R.string.upload_file, "SELECTED_DOCS", file("a.txt", "1"), file("b.txt", "2"), file("c.txt", "3"));
        Dialog upload = uploadDialog(main);
        View window = upload.getWindow().getDecorView();
        // Row 0 is a.txt.
        swipeOpen(window, row(upload, 0), 200).findViewById(R.id.rename_btn).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_input_text)).setText("notes");
        // The name typed is notes, and it is shown below as notes.txt with the original extension.
        rename.findViewById(R.id.dialog_ok_button).performClick();
        settle();
        // Row 2 is c.txt.
        swipeOpen(window, row(upload, 2), 200).findViewById(R.id.delete_btn).performClick();
        ((EditText) upload.findViewById(R.id.newFolderNameText)).setText("Offers");
        upload.findViewById(R.id.createFolderBtn).performClick();
        closeAlert(main);

        // The activity's controller is read by reflection from its shadow, so a configuration
        // change can be driven.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        // Switching to landscape makes the change a rotation.
        RuntimeEnvironment.setQualifiers("+land");
        Activity rotated = controller.configurationChange().get();
        // The dialog comes back on the new activity and still holds its rows.
        Dialog restored = uploadDialog(rotated);
        assertEquals(Arrays.asList("notes.txt", "b.txt"), texts(restored.getWindow().getDecorView(), R.id.file_name));
        restored.findViewById(R.id.dialog_ok_button).performClick();
        closeAlert(rotated);
        // The upload goes into Offers inside the team, the folder created before the rotation.
        assertArrayEquals(new String[]{"b.txt", "notes.txt"}, sorted(new File(team, "files/Offers").list()));
    }

    @Test
    public void pickedFilesAreUploadedIntoANewFolderOfTheOpenTeam() throws Exception {
        Activity main = login();
        File team = openNewTeam(main, "Sales");
        File doc = file("offer.pdf", "%PDF offer");
        pick(main, R.string.upload_file, "SELECTED_DOCS", doc);
        Dialog upload = uploadDialog(main);
        ((EditText) upload.findViewById(R.id.newFolderNameText)).setText("Offers");
        upload.findViewById(R.id.createFolderBtn).performClick();
        closeAlert(main);
        upload.findViewById(R.id.dialog_ok_button).performClick();
        closeAlert(main);
        waitFor(() -> texts(main.getWindow().getDecorView(), R.id.folderName).contains("Offers"));

        // The bytes land under the team's new Offers folder.
        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(new File(team, "files/Offers/offer.pdf").toPath()));
        // The personal files root exists and stays empty.
        assertArrayEquals(new String[0], new File(dataDir, "users/ACME/alice/files").list());
    }

    /** Creates a team on the Teams page, opens it, and returns its folder on the server. */
    private File openNewTeam(Activity main, String name) {
        main.findViewById(R.id.teamBtn).performClick();
        settle();
        main.findViewById(R.id.addBtn).performClick();
        ((EditText) main.findViewById(R.id.dialog_team_name_input)).setText(name);
        main.findViewById(R.id.dialog_team_add_button).performClick();
        // Team creation answers with an alert, which is closed before the list is read.
        closeAlert(main);
        waitFor(() -> texts(main.getWindow().getDecorView(), R.id.teamName).contains(name));
        // Takes the first team row in the window. Each test here has created only this one team.
        View row = main.getWindow().getDecorView().findViewById(R.id.teamSwipeListView);
        ((com.daimajia.swipe.SwipeLayout) row).getSurfaceView().performClick();
        settle();
        // The team's folder is the first entry of teams/, which depends on it being the only team
        // on disk.
        return new File(dataDir, "teams").listFiles()[0];
    }

    private File file(String name, String text) throws Exception {
        // Source files are written to the test's temporary folder root.
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** The add button, the upload button, the bottom sheet's item, and the picker's answer. */
    private static void pick(Activity main, int item, String extra, File... files) {
        main.findViewById(R.id.addBtn).performClick();
        main.findViewById(R.id.uploadBtn).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(item));
        // The started picker is taken and answered with RESULT_OK, carrying the files' absolute
        // paths under the given extra key.
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals("droidninja.filepicker.FilePickerActivity", picker.getComponent().getClassName());
        ArrayList<String> paths = new ArrayList<>();
        for (File f : files) {
            paths.add(f.getAbsolutePath());
        }
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra(extra, paths));
    }

    private static boolean clickText(View view, String text) {
        // Depth-first search. The first TextView whose text equals text is clicked, and its
        // performClick result decides whether the search stops.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // Nothing in this branch read text, or no click was handled.
        return false;
    }

    private static Dialog uploadDialog(Activity main) {
        waitFor(() -> fragment(main, UploadDialog.class) != null);
        // The fragment may exist before its list is laid out, so the looper is run before the
        // dialog is returned.
        settle();
        return fragment(main, UploadDialog.class).getDialog();
    }

    private static View row(Dialog upload, int position) {
        // findViewByPosition returns null for a position that is not laid out, so callers settle
        // first.
        return ((RecyclerView) upload.findViewById(R.id.recyclerView)).getLayoutManager().findViewByPosition(position);
    }

    /** Runs the main looper for a while: layout passes and the dialogs' delayed posts. */
    private static void settle() {
        // idleFor advances the looper clock by 600 ms, running every task that falls due in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Waits for the alert message and presses its OK. */
    private static void closeAlert(Activity main) {
        waitFor(() -> fragment(main, RokhAlertDialog.class) != null);
        // Presses OK whatever the alert says, without checking its heading for success.
        fragment(main, RokhAlertDialog.class).getDialog().findViewById(R.id.ok_button).performClick();
        settle();
    }
}
