/*
 * Robolectric test of the photo screen. It adds one image from a file-picker result and one from a
 * camera result, rotates the first, and describes and saves both. It then edits one photo and
 * removes one through the grid's long-press menu, checking the LocalDB image table after each
 * step. The helpers wrap the add-source chooser, the describe-and-save dialog and the long-press
 * menu. The test creates its own environment, which tearDown stops.
 */
package com.solrinix.gendopicking.view;

import static com.solrinix.gendopicking.view.ClosingFixture.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.gendopicking.R;
import com.solrinix.gendopicking.TestEnv;
import com.solrinix.gendopicking.control.BitmapDesc;
import com.solrinix.gendopicking.control.LocalDB;
import com.solrinix.genesis_core.camera.Camera2Activity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickUpPhotosTest {
    private TestEnv env;

    @After
    public void tearDown() {
        env.stop();
    }

    /**
     * Opens the add chooser, presses the given source button (file or camera) and returns the
     * intent the screen started for a result, so the test can answer it.
     */
    private static ShadowActivity.IntentForResult addFrom(PickUpPhotosActivity a, int source) {
        a.findViewById(R.id.btnAddLine).performClick();
        click(source);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /**
     * count is the image total expected after saving, so an edit that replaced a photo (count
     * unchanged) can be told from one that added a photo.
     */
    private static List<BitmapDesc> describeAndSave(LocalDB db, String desc, int count) {
        ((TextInputEditText) TestEnv.dialog().findViewById(R.id.edtDesc)).setText(desc);
        click(R.id.btnSave);
        TestEnv.waitFor("the photo saved", () -> db.getImages().size() == count && db.getImages().stream().anyMatch(p -> p.DESC.equals(desc)));
        return db.getImages();
    }

    /**
     * index picks the grid child and item picks the menu entry; this test uses item 0 to edit and
     * item 1 to remove.
     */
    private static void longPress(GridView grid, int index, int item) {
        grid.getChildAt(index).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    @Test // Add photos from a file and the camera, rotate, describe, save; edit and remove by long press.
    public void addRotateDescribeEditAndRemovePhotos() throws Exception {
        env = TestEnv.ready();
        SlipFixture.importOrder(env, "DEBQOT", "2001");
        LocalDB db = new LocalDB(env.context);
        PickUpPhotosActivity a = Robolectric.buildActivity(PickUpPhotosActivity.class).setup().get();
        GridView grid = a.findViewById(R.id.lstRecords);
        // Waiting for the empty form ensures the initial load has finished before any photo is
        // added.
        TestEnv.waitFor("the empty grid", () -> a.findViewById(R.id.EmptyForm).isShown());

        ShadowActivity.IntentForResult pick = addFrom(a, R.id.btnSelect);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // A 60x20 PNG written to the cache directory stands as the file the picker returns.
        File file = new File(env.context.getCacheDir(), "shelf.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestEnv.waitFor("the photo dialog", () -> TestEnv.dialog() != null);
        // Rotates the photo 90 degrees in the dialog before it is described.
        click(R.id.btn90);
        Bitmap saved = describeAndSave(db, "Shelf", 1).get(0).DATA;
        // The 90-degree turn swaps the sides, so the 60x20 source is stored 20 wide and 60 high.
        assertEquals(20, saved.getWidth());
        assertEquals(60, saved.getHeight());

        // With the default camera type, the capture button launches the system capture action.
        ShadowActivity.IntentForResult camera = addFrom(a, R.id.btnCapture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // INTERNAL switches capture to the in-app Camera2Activity, whose result returns JPEG bytes
        // in the IMAGE extra instead of a Uri.
        GLOBAL_SESSION.CAMERA_TYPE = "INTERNAL";
        camera = addFrom(a, R.id.btnCapture);
        assertEquals(Camera2Activity.class.getName(), camera.intent.getComponent().getClassName());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("IMAGE", jpeg.toByteArray()));
        TestEnv.waitFor("the photo dialog", () -> TestEnv.dialog() != null);
        describeAndSave(db, "Dock", 2);
        TestEnv.waitFor("the grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        // Editing the first photo replaces its description but keeps the image count at 2.
        longPress(grid, 0, 0);
        describeAndSave(db, "Shelf top", 2);
        TestEnv.waitFor("the grid", () -> grid.getAdapter().getCount() == 2 && ((BitmapDesc) grid.getAdapter().getItem(0)).DESC.equals("Shelf top"));
        // Removing the second photo leaves only the renamed first one.
        longPress(grid, 1, 1);
        TestEnv.waitFor("the photo removed", () -> db.getImages().size() == 1);
        assertEquals("Shelf top", db.getImages().get(0).DESC);
    }
}
