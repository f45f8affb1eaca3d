/*
 * Runs one end-to-end path from the main screen returned by login(). The scan button's camera
 * permission request is answered as granted, which starts the scanner. A gallery photo then goes
 * through the corner screen and the result screen's PNG save, and each screen's answer is handed
 * back to the one that started it. The upload dialog must list the scanned file. After its OK and
 * the alert's OK, the file name shows in the folder list, and the copy under dataDir matches the
 * scanned file byte for byte.
 */
package com.android.cameratesting;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.ServerTestCase;
import com.teldelio.khanbi.upload.UploadDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C1-C5 joined to the main screen: the scan button opens the scanner and its file is uploaded. */
public class ScanUploadTest extends ServerTestCase {

    @Test
    public void pageScannedFromTheScanButtonIsUploadedToMyFolders() throws Exception {
        Activity main = login();
        main.findViewById(R.id.scanBtn).performClick();
        // The permission dialog is answered by hand: the permissions are granted in the shadow
        // application, then onRequestPermissionsResult is called with every one marked granted, as
        // the system would call it.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        // Peeked, not taken, so the started intent stays queued; it is also kept as the request
        // the scanner's answer is delivered against at the end.
        Intent scan = shadowOf(main).peekNextStartedActivity();
        MainActivity scanner = (MainActivity) next(main);

        scanner.findViewById(R.id.gallery_button).performClick();
        Intent pick = shadowOf(scanner).getNextStartedActivityForResult().intent;
        // The gallery answers with a file link to photo(), which makes the scanner start the
        // corner screen for a result.
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        Intent corners = shadowOf(scanner).getNextStartedActivityForResult().intent;
        ROISelActivity roi = Robolectric.buildActivity(ROISelActivity.class, corners).setup().get();
        // The corner screen must finish finding its corners (isOperatable) before Select is
        // pressed.
        waitFor(() -> roi.isOperatable);
        roi.findViewById(R.id.btnSelect).performClick();
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class,
                shadowOf(roi).getNextStartedActivityForResult().intent).setup().get();
        // Both fields must be set before Save, or the press would come before the result screen's
        // processing has finished.
        waitFor(() -> result.transformedBmp != null && result.isClickPossible);
        result.findViewById(R.id.btnSave).performClick();
        // Idling the main looper lets the save dialog appear before its PNG button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.png_buton).performClick();
        // The result screen was started with its result forwarded past the corner screen, so its
        // answer is delivered to the scanner under the request that opened the corner screen; that
        // makes the scanner finish with SCANNED_FILE_PATH.
        shadowOf(scanner).receiveResult(corners, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
        assertTrue(scanner.isFinishing());
        File scanned = new File(shadowOf(scanner).getResultIntent().getStringExtra("SCANNED_FILE_PATH"));
        assertTrue(scanned.getName().endsWith(".png"));

        shadowOf(main).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        waitFor(() -> fragment(main, UploadDialog.class) != null);
        // Exactly one row, the scanned file's name, so the path from the scanner's result reached
        // the upload dialog.
        assertEquals(Arrays.asList(scanned.getName()), texts(fragment(main, UploadDialog.class).getDialog().getWindow().getDecorView(), R.id.file_name));
        fragment(main, UploadDialog.class).getDialog().findViewById(R.id.dialog_ok_button).performClick();
        waitFor(() -> fragment(main, com.teldelio.khanbi.dialogs.RokhAlertDialog.class) != null);
        fragment(main, com.teldelio.khanbi.dialogs.RokhAlertDialog.class).getDialog().findViewById(R.id.ok_button).performClick();
        // The upload counts as done only once the folder list shows the name; only then are the
        // bytes compared.
        waitFor(() -> texts(main.getWindow().getDecorView(), R.id.folderName).contains(scanned.getName()));
        assertArrayEquals(Files.readAllBytes(scanned.toPath()),
                Files.readAllBytes(new File(dataDir, "users/ACME/alice/files/" + scanned.getName()).toPath()));
    }

    /** A light page on a dark table, as the gallery would hand it over. */
    private File photo() throws Exception {
        // A 600 x 800 JPEG at quality 95: a dark grey table with a near-white page from (110, 100)
        // to (490, 690), written to a new file under tmp.
        Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(0xff505050);
        Paint paint = new Paint();
        paint.setColor(0xfff4f4ee);
        canvas.drawRect(110, 100, 490, 690, paint);
        File file = tmp.newFile("page.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}
