/*
 * Shows the photos stored in the local image table as a grid and lets the user add, rotate,
 * describe, save and remove them, while also making sure the current picking slip header exists
 * locally. onCreate sets up the session, LocalDB and controls in a fixed order. loadMain_Controls
 * then starts SetupPage, which loads the slip on an io thread and reloads the grid when the slip
 * is valid. New photos come from the in-app camera, the system camera or a content picker, all
 * launched through one ActivityResultLauncher whose callback decodes, optionally downsamples and
 * re-encodes the image before opening the edit dialog. Every database call runs on Schedulers.io,
 * delivers its result on the main thread and keeps its Disposable in the shared
 * CompositeDisposable that onDestroy clears.
 */
package com.solrinix.gendopicking.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.gendopicking.R;
import com.solrinix.gendopicking.SplashActivity;
import com.solrinix.gendopicking.control.BitmapDesc;
import com.solrinix.gendopicking.control.LocalDB;
import com.solrinix.gendopicking.view.widget.GridImageAdapter;
import com.solrinix.genesis_core.camera.Camera2Activity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.ORDPickSlipDet;
import com.solrinix.genesis_core.model.ORDPickSlipHdr;
import com.solrinix.genesis_core.model.STKBalance;
import com.solrinix.genesis_core.model.STKKitMaster;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.TempKitItem;
import com.solrinix.genesis_core.view.BoldDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Dialogs, Rx callbacks and the result launcher all share the screen's fields. LINES is the list
 * the grid adapter shows, localDB serves every image read and write, and curActivity must be set
 * in onCreate before any dialog or launcher callback uses it.
 */
public class PickUpPhotosActivity extends MyAppActivity {

  private static final String TAG = "PickUpPhotosActivity";

  /**
   * Finishes through curActivity, so it depends on onCreate having assigned it; both the header
   * back button and onBackPressed route here.
   */
  void Out() {
    curActivity.finish();
  }

  /**
   * Re-initialises the global session only when there is no current profile or its primary
   * database name is null or empty, and only then reloads the user's local parameters. When a
   * named database is already in place it returns at once and touches neither.
   */
  void DB_INI() {
    if (GLOBAL_SESSION.CurrentProfile==null)
      GLOBAL_SESSION.ini(curActivity, session.APP_ID);
    else if (GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty())
      GLOBAL_SESSION.ini(curActivity, session.APP_ID);
    else
      return;

    GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
  }

  void loadHeader_Controls() {
    TextView txtHeader = findViewById(com.solrinix.genesis_core.R.id.txtHeader);
    txtHeader.setText(Html.fromHtml("<b>Pickup Images</b>"));

    // The Done button gets a label but is set to GONE, so it stays hidden on this screen.
    Button btnDone  = findViewById(com.solrinix.genesis_core.R.id.btnDone);
    btnDone.setVisibility(View.GONE);
    btnDone.setText(Utils.fromHtml("Close Picking"));

    Button btnBack = findViewById(com.solrinix.genesis_core.R.id.btnBack);
    btnBack.setOnClickListener(v -> Out());
  }

  /**
   * Reads every stored image off the main thread, then on the main thread replaces LINES and
   * builds a new GridImageAdapter over that same list, so context-menu positions index the list
   * the grid is showing. An empty result switches to the empty view; a failure shows the error
   * message and leaves the previous grid as it was.
   */
  void MainDisplay() {

    Observable<List<BitmapDesc>> observable  = Observable.fromCallable(() -> localDB.getImages());

    observable.subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Observer<>() {
        @Override
        public void onSubscribe(@NonNull Disposable d) {
          disposables.add(d);
        }

        @Override
        public void onNext(@NonNull List<BitmapDesc> images) {
          PickUpPhotosActivity.this.LINES = images;

          GridImageAdapter adapter = new GridImageAdapter(PickUpPhotosActivity.this.curActivity, PickUpPhotosActivity.this.LINES);
          listDoc.setAdapter(adapter);
          ShowRecords(!LINES.isEmpty());
        }

        @Override
        public void onError(@NonNull Throwable throwable) {
          ErrorDialog(throwable.getMessage());
        }

        @Override
        public void onComplete() {
        }
      });
  }

  /**
   * Single entry point for a full reload, used from onStart and after the slip has loaded.
   */
  void DataRefresh() {
    MainDisplay();
  }

  private SwipeRefreshLayout swipeRefreshLayout;
  /**
   * Registered in the constructor; launches the camera, the in-app camera or the picker, and every
   * result goes to the callback defined there.
   */
  protected ActivityResultLauncher<Intent> launchActivity;

  private GridView listDoc;

  private View EmptyView;
  private TextView MessageEmpty;

  void loadEmpty_Controls() {
    EmptyView = findViewById(R.id.EmptyForm);
    MessageEmpty = findViewById(R.id.txtEmpty);
  }

  /**
   * Toggles between the grid and the empty-state view so exactly one of them is visible; the empty
   * message is set on every call, whichever branch runs.
   */
  private void ShowRecords(boolean show) {

    String strMsg = "No Images Found!!";
    MessageEmpty.setText(Html.fromHtml(strMsg));

    if(show) {
      listDoc.setVisibility(View.VISIBLE);
      EmptyView.setVisibility(View.GONE);

    } else {
      listDoc.setVisibility(View.GONE);
      EmptyView.setVisibility(View.VISIBLE);
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  void loadMain_Controls() {

    FloatingActionButton btnAddLine = findViewById(R.id.btnAddLine);

    listDoc = findViewById(R.id.lstRecords);
    swipeRefreshLayout = findViewById(R.id.swiperefresh);

    registerForContextMenu(listDoc);

    btnAddLine.setOnClickListener(v -> TakePic());

    SetupPage();

    swipeRefreshLayout.setOnRefreshListener( () -> {
      // The spinner is cleared straight away rather than when loading ends, so the pull gesture
      // only triggers a reload and shows no progress.
      swipeRefreshLayout.setRefreshing(false);
      MainDisplay();
    });
  }

  /**
   * Offers two image sources in a dialog; each button dismisses the dialog before launching, so it
   * is not left open behind the chosen screen.
   */
  private void TakePic() {
    final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
    dialog.setContentView(R.layout.dialog_browser_options);

    final ImageButton btnClose = dialog.findViewById(R.id.btnClose);
    final TextView    lblTitle = dialog.findViewById(R.id.lblTitle);
    final Button      btnSelect = dialog.findViewById(R.id.btnSelect);
    final Button      btnTake = dialog.findViewById(R.id.btnCapture);

    lblTitle.setText("Take Photo");

    btnClose.setOnClickListener(v -> dialog.dismiss());

    btnTake.setOnClickListener(v -> {
      dialog.dismiss();

      try {
        // Launch failures are logged and shown with a "[Start Camera]" prefix, falling back to the
        // exception's class name when it has no message.
        StartCamera();
      } catch (Exception err) {
        Log.e(TAG, "StartCamera error", err);
        ErrorDialog("[Start Camera] " + (err.getMessage() != null ? err.getMessage() : err.getClass().getSimpleName()));
      }
    });

    btnSelect.setOnClickListener(v -> {
      dialog.dismiss();

      try {
        // The intent is built with the capture action, but setAction replaces it, so what launches
        // is a content picker limited to openable image types; its reply is handled by the Uri
        // branch at the end of the launcher callback.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        launchActivity.launch(intent);
      } catch (Exception err) {
        ErrorDialog(err.getMessage());
      }
    });

    dialog.show();
  }

  /**
   * Edit dialog for a new image that is not yet stored. Each rotate button keeps the typed
   * description, dismisses this dialog and opens a fresh one with the rotated copy, so rotations
   * compound: pressing 90 twice shows the image turned 180. Because the dismiss listener reloads
   * the grid, each rotation also triggers a MainDisplay.
   */
  private void ManipulateImage(Bitmap bmp, String DESC) {
    final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
    dialog.setContentView(R.layout.dialog_result_image);

    final ImageButton btnClose = dialog.findViewById(R.id.btnClose);
    final TextView    lblTitle = dialog.findViewById(R.id.lblTitle);
    final ImageView   imgFile = dialog.findViewById(R.id.imgFile);
    final Button      btnRecapture = dialog.findViewById(R.id.btnRecapture);
    final Button      btnSave = dialog.findViewById(R.id.btnSave);
    final Button      btn90 = dialog.findViewById(R.id.btn90);
    final Button      btn180 = dialog.findViewById(R.id.btn180);
    final Button      btn270 = dialog.findViewById(R.id.btn270);
    final TextInputEditText edtDesc = dialog.findViewById(R.id.edtDesc);

    final Bitmap bitmap = bmp;

    lblTitle.setText(Html.fromHtml("Pick-Up Photo"));

    imgFile.setImageBitmap(bitmap);
    edtDesc.setText(DESC);

    btnClose.setOnClickListener(v -> dialog.dismiss());

    btn90.setOnClickListener(v -> {
      try {
        String temp_DESC = Objects.requireNonNull(edtDesc.getText()).toString();

        Bitmap bmp_90 = Utils.RotateBitmap(bitmap, 90);

        dialog.dismiss();

        ManipulateImage(bmp_90, temp_DESC);
      } catch (Exception e) {
        ErrorDialog(e.getMessage());
      }
    });

    btn180.setOnClickListener(v -> {
      try {
        String temp_DESC = Objects.requireNonNull(edtDesc.getText()).toString();

        Bitmap bmp_180 = Utils.RotateBitmap(bitmap, 180);

        dialog.dismiss();

        ManipulateImage(bmp_180, temp_DESC);
      } catch (Exception e) {
        ErrorDialog(e.getMessage());
      }
    });

    btn270.setOnClickListener(v -> {
      try {
        String temp_DESC = Objects.requireNonNull(edtDesc.getText()).toString();

        Bitmap bmp_270 = Utils.RotateBitmap(bitmap, 270);

        dialog.dismiss();

        ManipulateImage(bmp_270, temp_DESC);
      } catch (Exception e) {
        ErrorDialog(e.getMessage());
      }
    });

    // Recapture drops the current bitmap and returns to the source-choice dialog.
    btnRecapture.setOnClickListener(v -> {
      dialog.dismiss();

      try {
        TakePic();
      } catch (Exception err) {
        Toast.makeText(curActivity, "Button Close: " + err.getMessage(), Toast.LENGTH_LONG).show();
      }
    });

    // Save builds a new BitmapDesc holding only the bitmap and the description. While the
    // description is empty it is refused with a field error and the dialog stays open.
    btnSave.setOnClickListener(v -> {
      try {
        String temp_DESC = Objects.requireNonNull(edtDesc.getText()).toString();

        if (!temp_DESC.isEmpty()) {
          BitmapDesc desc = new BitmapDesc();

          desc.DATA = bitmap;
          desc.DESC = temp_DESC;

          SaveImage(desc);

          dialog.dismiss();
        } else
          edtDesc.setError("Please Enter File Description");

      } catch (Exception e) {
        ErrorDialog(e.getMessage());
      }
    });

    // Every dismissal reloads the grid, whether it comes from close, rotate, recapture or save.
    dialog.setOnDismissListener(dlg -> {
      MainDisplay();
    });

    edtDesc.requestFocus();

    dialog.show();
  }

  /**
   * Writes the image record through LocalDB on an io thread and reloads the grid once the write
   * returns. When called from an edit dialog, the dismiss listener reloads it as well, so one save
   * leads to two reads.
   */
  private void SaveImage(BitmapDesc desc) {
    Observable<Boolean> observable = Observable.fromCallable(() -> {
      localDB.updateImage(desc);

      return true;
    });

    observable.subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Observer<>() {
        @Override
        public void onSubscribe(@NonNull Disposable d) {
          disposables.add(d);
        }

        @Override
        public void onNext(@NonNull Boolean value) {
          MainDisplay();
        }

        @Override
        public void onError(@NonNull Throwable e) {
          ErrorDialog(e.getMessage());
        }

        @Override
        public void onComplete() {
        }
      });
  }

  /**
   * Deletes by the record ID taken from the LINES entry at the long-pressed position, then reloads
   * so that LINES and the adapter match the table again.
   */
  private void DeleteImage(int ID) {
    Observable<Boolean> observable = Observable.fromCallable(() -> {
      localDB.deleteImage(ID);

      return true;
    });

    observable.subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Observer<>() {
        @Override
        public void onSubscribe(@NonNull Disposable d) {
          disposables.add(d);
        }

        @Override
        public void onNext(@NonNull Boolean value) {
          MainDisplay();
        }

        @Override
        public void onError(@NonNull Throwable e) {
          ErrorDialog(e.getMessage());
        }

        @Override
        public void onComplete() {
        }
      });
  }

  /**
   * Edit dialog for an image already in the grid. Unlike the bitmap overload, it changes the
   * passed BitmapDesc in place, and that object is the one held in LINES, so the entry carries
   * rotations and description edits before Save. The reload on each dismiss then replaces LINES
   * from the database. Save here stores whatever description was typed, including an empty one.
   */
  private void ManipulateImage(BitmapDesc desc) {
    final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
    dialog.setContentView(R.layout.dialog_result_image);

    final ImageButton btnClose    = dialog.findViewById(R.id.btnClose);
    final TextView    lblTitle    = dialog.findViewById(R.id.lblTitle);
    final ImageView   imgFile     = dialog.findViewById(R.id.imgFile);
    final Button      btnRecapture  = dialog.findViewById(R.id.btnRecapture);
    final Button      btnSave       = dialog.findViewById(R.id.btnSave);
    final Button      btn90         = dialog.findViewById(R.id.btn90);
    final Button      btn180        = dialog.findViewById(R.id.btn180);
    final Button      btn270        = dialog.findViewById(R.id.btn270);
    final TextInputEditText edtDesc = dialog.findViewById(R.id.edtDesc);

    lblTitle.setText(Html.fromHtml("Pick-Up Photo"));

    imgFile.setImageBitmap(desc.DATA);
    edtDesc.setText(desc.DESC);

    btnClose.setOnClickListener(v -> dialog.dismiss());

    btn90.setOnClickListener(v -> {
      try {
        desc.DESC = Objects.requireNonNull(edtDesc.getText()).toString();

        // DATA is replaced by the rotated bitmap before the dialog reopens, so the next dialog and
        // a later save both see the turned image.
        desc.DATA = Utils.RotateBitmap(desc.DATA, 90);

        dialog.dismiss();

        ManipulateImage(desc);
      } catch (Exception e) {
        ErrorDialog(e.getMessage());
      }
    });

    btn180.setOnClickListener(v -> {
      try {
        desc.DESC = Objects.requireNonNull(edtDesc.getText()).toString();

        desc.DATA = Utils.RotateBitmap(desc.DATA, 180);

        dialog.dismiss();

        ManipulateImage(desc);
      } catch (Exception e) {
        ErrorDialog(e.getMessage());
      }
    });

    btn270.setOnClickListener(v -> {
      try {
        desc.DESC = Objects.requireNonNull(edtDesc.getText()).toString();

        desc.DATA = Utils.RotateBitmap(desc.DATA, 270);

        dialog.dismiss();

        ManipulateImage(desc);
      } catch (Exception e) {
        ErrorDialog(e.getMessage());
      }
    });

    btnRecapture.setOnClickListener(v ->
    {
      dialog.dismiss();

      try {
        TakePic();
      } catch (Exception err) {
        Toast.makeText(curActivity, "Button Close: " + err.getMessage(), Toast.LENGTH_LONG).show();
      }
    });

    btnSave.setOnClickListener(v -> {
      try {
        desc.DESC = Objects.requireNonNull(edtDesc.getText()).toString();

        SaveImage(desc);

        dialog.dismiss();

      } catch (Exception e) {
        ErrorDialog(e.getMessage());
      }
    });

    dialog.setOnDismissListener(dlg -> MainDisplay());

    edtDesc.requestFocus();

    dialog.show();
  }

  /**
   * Requests the camera permission under request code 1 when it is missing;
   * onRequestPermissionsResult treats codes 1 and 100 alike. With the permission held, a
   * CAMERA_TYPE of INTERNAL (compared case-insensitively) launches Camera2Activity, and any other
   * value launches the system camera, both through launchActivity.
   */
  void StartCamera() {

    String[] permissions = new String[]{Manifest.permission.CAMERA};
    if ( hasPermissions(this, permissions) ) {
      String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
      if ( hasPermissions(this, permissions) ) {
        // Permission has already been granted
        if (GLOBAL_SESSION.CAMERA_TYPE.equalsIgnoreCase("INTERNAL")) {
          Intent intent = new Intent(curActivity, Camera2Activity.class);

          launchActivity.launch(intent);
        } else {
          Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

          launchActivity.launch(intent);
        }
      } else {
        ActivityCompat.requestPermissions(this, perms, 100);
      }
    } else {
      ActivityCompat.requestPermissions(this, permissions, 1);
    }
  }

  /**
   * Returns false at the first permission that is not granted and true otherwise, including when
   * the context or the array is null or the array is empty. For example, CAMERA granted with a
   * second entry denied gives false.
   */
  public static boolean hasPermissions(Context context, String... permissions) {
    if (context != null && permissions != null) {
      for (String permission : permissions) {
        if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
          return false;
        }
      }
    }
    return true;
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Passes 20 × 1024 × 1024 = 20,971,520 bytes to the shared utility before this screen does any
    // database work.
    Utils.increaseCursorWindowSize(20 * 1024 * 1024);

    setContentView(R.layout.activity_pick_up_photos);

    try {
      Binding(SplashActivity.class);

      // Hides the system status bar for this window.
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

      curActivity   = this;
      session       = new LOCAL_SESSION(this);
      localDB       = new LocalDB(curActivity);

      DB_INI();
      loadStatus_Controls();
      loadHeader_Controls();
      loadEmpty_Controls();
      loadMain_Controls();

    } catch (Exception err) {
      Log.e(TAG, "SetupPage error", err);
      ErrorDialog("[Setup Page] " + (err.getMessage() != null ? err.getMessage() : err.getClass().getSimpleName()));
    }

  }

  /**
   * Reloads the grid each time the screen becomes visible, so images changed while it was hidden
   * appear on return.
   */
  @Override
  protected void onStart() {
    super.onStart();

    DataRefresh();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if (requestCode == 1 || requestCode == 100) {
      try {
        boolean granted = true;

        int count = 0;
        StringBuilder strPerms = new StringBuilder();
        for (int i=0; i<grantResults.length; i++) {
          if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
            count++;
            granted = false;

            strPerms.append(count).append(" - ").append("<b>").append(permissions[i]).append("</b>").append("<br>");
          }
        }

        if (!granted)
          ErrorDialog("<h2><font color='#ff0000'>Permission Required!</font></h2><br/>" + strPerms, new DialogListenerCallback() {
            @Override
            public void onClose() {
              Intent intent = new Intent();
              intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
              // A package: URI carrying this app's package name selects this app's details page in
              // system settings.
              Uri uri = Uri.fromParts("package", getPackageName(), null);
              intent.setData(uri);

              startActivity(intent);

              curActivity.finish();
            }

            @Override
            public void onError(Throwable throwable) {
            }
          });

      } catch (Exception err) {
        ErrorDialog(err.getMessage());
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();

    Out();
  }

  /**
   * Built on a long press on the grid, the only view registered for a context menu here, which is
   * why menuInfo can be cast to AdapterContextMenuInfo. The position is captured when the menu
   * opens. If a reload changes LINES before an item is chosen, the index may point at another
   * image or past the end, and the resulting exception is shown as an error.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

    int index = acmi.position;

    MenuItem edit = menu.add("Edit");
    edit.setOnMenuItemClickListener(menuItem -> {
      try {
        ManipulateImage(LINES.get(index));
      } catch (Exception err) {
        Log.e(TAG, "ManipulateImage error", err);
        ErrorDialog("[Edit Image] " + (err.getMessage() != null ? err.getMessage() : err.getClass().getSimpleName()));
      }
      return true;
    });

    MenuItem delete = menu.add("Remove");
    delete.setOnMenuItemClickListener(menuItem -> {
      try {
        DeleteImage(LINES.get(index).ID);
      } catch (Exception err) {
        Log.e(TAG, "deleteImage error", err);
        ErrorDialog("[Remove Image] " + (err.getMessage() != null ? err.getMessage() : err.getClass().getSimpleName()));
      }
      return true;
    });
  }

  /**
   * Recreates localDB when it is missing, for example when setup in onCreate threw before
   * assigning it.
   */
  @Override
  protected void onResume() {
    super.onResume();

    if (localDB==null)
      localDB = new LocalDB(this);
  }

  /**
   * Clearing the CompositeDisposable disposes every pending load, save and delete, so their
   * callbacks are no longer delivered after the screen is gone; localDB is closed only after that.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    disposables.clear();

    if (localDB!=null)
      localDB.close();
  }

  /**
   * Receives each subscription's Disposable in onSubscribe so that onDestroy can cancel them all
   * together.
   */
  private final CompositeDisposable disposables = new CompositeDisposable();

  /**
   * Set to this in onCreate and used by dialogs, the launcher callback and Out.
   */
  private MyAppActivity curActivity = null;

  private LocalDB localDB;

  private LOCAL_SESSION session;

  /**
   * Current images; MainDisplay replaces the whole list, and the context menu indexes it by grid
   * position.
   */
  private List<BitmapDesc>    LINES         = new ArrayList<>();
  /**
   * Picking slip header, filled on the io thread by SetupPage from the local table or from the
   * server.
   */
  private ORDPickSlipHdr      HEADER        = null;

  /**
   * Picks the largest power-of-two sample factor that keeps both halved dimensions at or above the
   * requested size, so the decoded image is not smaller than requested. Example: 4000×3000 with
   * 1000×750 requested gives halves of 2000×1500. Factor 2 leaves 1000×750 and passes the test,
   * factor 4 would leave 500×375 and fails it, so the loop stops at 4 and the decode yields
   * 1000×750. A zero or negative requested size, or an image already within bounds, gives 1.
   */
  private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    final int outHeight = options.outHeight;
    final int outWidth = options.outWidth;
    int inSampleSize = 1;

    if (reqWidth <= 0 || reqHeight <= 0) return inSampleSize; // no resize requested

    if (outHeight > reqHeight || outWidth > reqWidth) {
      final int halfHeight = outHeight / 2;
      final int halfWidth = outWidth / 2;
      while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
        inSampleSize *= 2;
      }
    }

    return inSampleSize;
  }

  /**
   * Two-pass decode: the bounds-only pass reads just the width and height, which
   * calculateInSampleSize turns into a factor, and the second pass decodes the pixels at that
   * reduced size, so no full-resolution bitmap is allocated.
   */
  private static Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, options);
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeByteArray(data, 0, data.length, options);
  }

  /**
   * Same two passes as decodeSampledBitmap, reading the file twice by its path.
   */
  private static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(path, options);
  }

  /**
   * The stream is opened twice because the bounds pass consumes it. Each opening is closed by its
   * own try-with-resources block, and an error opening the Uri propagates to the caller.
   */
  private Bitmap decodeSampledBitmapFromUri(Uri uri, int reqWidth, int reqHeight) throws Exception {
    // First decode with inJustDecodeBounds=true to check dimensions
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    try (InputStream is = getContentResolver().openInputStream(uri)) {
      BitmapFactory.decodeStream(is, null, options);
    }
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
    options.inJustDecodeBounds = false;
    try (InputStream is = getContentResolver().openInputStream(uri)) {
      return BitmapFactory.decodeStream(is, null, options);
    }
  }

  /**
   * Runs on an io thread and returns the local parameter array, where entry 0 equal to "0" marks
   * success. On failure, entries 0 and 1 are overwritten with E-0006 and a message, which onNext
   * then shows. With valid parameters it looks up the slip header locally by company, branch and
   * document number. Only when that fails does it fetch the header from the server connection and
   * rebuild the local order, pick slip and kit tables.
   */
  private void SetupPage() {
    Observable<SparseArray<String>> observable  = Observable.fromCallable(() -> {

      SparseArray<String> params = GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
      if (Utils.Number_Map_String(params, 0).equalsIgnoreCase("0")) {
        HEADER = GLOBAL_SESSION.myDB.getORDPickSlipHdr(session.LAST_CLIENT_CO, session.LAST_CLIENT_BRANCH, Utils.String2Int(session.CURRENT_DOCNO));
        if (HEADER==null) {
          try {
            HEADER = GLOBAL_SESSION.connection.GetPickSlipHdr(Utils.String2Int(session.CURRENT_DOCNO));

            boolean imported_Order_Updated_on_Master = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 183).equalsIgnoreCase("Y");
            boolean update_Order_Status = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 185).equalsIgnoreCase("Y");

            publishStatus("Getting Items...");
            // The local copy of the order lines is refreshed only when the server returned some,
            // so an empty reply leaves the previous lines in place.
            List<DOCDetails> Original_Items = GLOBAL_SESSION.connection.GetDocumentDetails(HEADER.CO, HEADER.Branch, HEADER.TxTp, HEADER.DocNo);
            List<ORDPickSlipDet> Details = new ArrayList<>();
            if (!Original_Items.isEmpty()) {
              GLOBAL_SESSION.myDB.clearORDDetails();
              GLOBAL_SESSION.myDB.createORDDetail(Original_Items);
            }

            StringBuilder ErrorItems = new StringBuilder();

            for (DOCDetails orderLine : Original_Items) {
              String link_Code = orderLine.LINKCODE;
              // For messages, an empty link code falls back to the stock code.
              if (link_Code.isEmpty()) link_Code = orderLine.STOCKCODE;

              boolean allow_MiscKitSer_to_be_Pick = Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param, 98).equalsIgnoreCase("Y");
              // Unless the user setting allows it, lines of stock type M or S are rejected with a
              // message and not picked.
              if (!allow_MiscKitSer_to_be_Pick)
                if ( orderLine.STOCKTYPE.equalsIgnoreCase("M") ||
                  orderLine.STOCKTYPE.equalsIgnoreCase("S") ) {
                  ErrorItems.append("Item[").append(link_Code).append(" - ").append(orderLine.DESCRIPTION1).append("] " + "Is Not Allowed To Be Picked!").append("<br/>");
                  continue;
                }

              // The summed detail supplies AlreadyPicked. The single detail, or a new one when
              // none exists, is overwritten with the header and order-line values and becomes the
              // line to pick.
              ORDPickSlipDet pickslip_Qty_Sum = GLOBAL_SESSION.connection.GetPickSlipDet_SUM(HEADER.TxTp, HEADER.DocNo, HEADER.PickSlipNo, orderLine.STOCKCODE, orderLine.LINKCODE, orderLine.QUANTITY);
              ORDPickSlipDet pickslip_Qty = GLOBAL_SESSION.connection.GetPickSlipDet(HEADER.TxTp, HEADER.DocNo, HEADER.PickSlipNo, orderLine.STOCKCODE, orderLine.LINKCODE, orderLine.QUANTITY);

              if (pickslip_Qty==null)
                pickslip_Qty = new ORDPickSlipDet();

              pickslip_Qty.CO           = HEADER.CO;
              pickslip_Qty.Branch       = HEADER.Branch;
              pickslip_Qty.Account      = HEADER.Account;
              pickslip_Qty.DocNo        = HEADER.DocNo;
              pickslip_Qty.TxTp         = HEADER.TxTp;
              pickslip_Qty.StockCode    = orderLine.STOCKCODE;
              pickslip_Qty.LinkCode     = orderLine.LINKCODE;
              pickslip_Qty.SERIALTRACK  = orderLine.SERIALTRACK;
              pickslip_Qty.Description1 = orderLine.DESCRIPTION1;
              pickslip_Qty.Description2 = orderLine.DESCRIPTION2;
              pickslip_Qty.OrdQty       = orderLine.QUANTITY;
              pickslip_Qty.Unit         = orderLine.UNITS;
              pickslip_Qty.StockType    = orderLine.STOCKTYPE;
              if (pickslip_Qty_Sum!=null)
                pickslip_Qty.AlreadyPicked = pickslip_Qty_Sum.PickQty;

              // Lines with nothing left to pick are dropped without a message; for example, OrdQty
              // 5 with AlreadyPicked 5 gives 0.
              if((pickslip_Qty.OrdQty - pickslip_Qty.AlreadyPicked) <= 0) continue;

              try {
                // Bin location and serial tracking come from the stock master when it is found,
                // and a non-empty serial track there replaces the order line's. A failed lookup is
                // only logged, and the line continues without them.
                StkMaster stock = GLOBAL_SESSION.connection.SearchStkMaster(pickslip_Qty.StockCode, pickslip_Qty.LinkCode, false);
                if (stock!=null) {
                  pickslip_Qty.BinLocation = stock.Binlocation;

                  if (!stock.SerialTrack.isEmpty())
                    pickslip_Qty.SERIALTRACK = stock.SerialTrack;
                }
              } catch (Exception err) {
                Log.e(TAG, "StockInfo lookup error", err);
              }

              // When this branch setting is on, lines other than types K, M and S must have
              // positive stock on hand to be kept.
              if (imported_Order_Updated_on_Master) {
                if ( pickslip_Qty.StockType.equalsIgnoreCase("K") ||
                  pickslip_Qty.StockType.equalsIgnoreCase("M") ||
                  pickslip_Qty.StockType.equalsIgnoreCase("S") ) {

                } else {
                  try {
                    // On-hand stock is converted to order units by dividing by Unit; for example,
                    // 24 on hand with Unit 6 gives 4. A failed lookup is logged and leaves OnHand
                    // unchanged.
                    STKBalance stk_onhand = GLOBAL_SESSION.connection.getSTKBalance(pickslip_Qty.StockCode, HEADER.WH, 0);
                    if (stk_onhand!=null)
                      pickslip_Qty.OnHand = stk_onhand.OnHand / pickslip_Qty.Unit;
                  } catch (Exception err) {
                    Log.e(TAG, "OnHand lookup error", err);
                  }

                  boolean allow_MiscKitItem_Before_OnHand_funt = Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param, 96).equalsIgnoreCase("Y");
                  if (allow_MiscKitItem_Before_OnHand_funt) {
                    if ( !orderLine.STOCKTYPE.equalsIgnoreCase("M") &&
                      !orderLine.STOCKTYPE.equalsIgnoreCase("S") ) { // M and S stock types skip the OnHand check
                      if (pickslip_Qty.OnHand <= 0) {
                        ErrorItems.append("Item[").append(link_Code).append(" - ").append(orderLine.DESCRIPTION1).append("] " + "Can Not Be Picked...<b>OnHand</b> Is <b>ZERO</b> or Less.").append("<br/>");
                        continue;
                      }
                    }
                  } else {
                    if (pickslip_Qty.OnHand <= 0) {
                      ErrorItems.append("Item[").append(link_Code).append(" - ").append(orderLine.DESCRIPTION1).append("] " + "Can Not Be Picked...<b>OnHand</b> Is <b>ZERO</b> or Less.").append("<br/>");
                      continue;
                    }
                  }

                  if ( (pickslip_Qty.OrdQty - pickslip_Qty.AlreadyPicked) <= 0 ) {
                    ErrorItems.append("Item[").append(link_Code).append(" - ").append(orderLine.DESCRIPTION1).append("] " + "Can Not Be Picked...<b>Nothing Left To be Picked</b>.").append("<br/>");
                    continue;
                  }
                }
              }

              Details.add(pickslip_Qty);
            }

            // Nothing is written when no line passed the checks.
            if (!Details.isEmpty()) {
              publishStatus("Updating Order...");

              List<TempKitItem> KITS = new ArrayList<>();

              String Successfully_Import = "2";
              // The order status is saved on the server before the local tables are rewritten. The
              // last argument is "N" when the status-update setting is Y and "Y" otherwise.
              GLOBAL_SESSION.connection.SaveOrderStatus(HEADER.TxTp, HEADER.DocNo, Successfully_Import, update_Order_Status?"N":"Y");

              // Local writes happen only for a header with a positive pick slip number, and that
              // number is stamped on every detail.
              if (HEADER.PickSlipNo>0) {
                for (ORDPickSlipDet ind_item : Details) {
                  ind_item.PickSlipNo = HEADER.PickSlipNo;

                  if (ind_item.StockType.equalsIgnoreCase("K")) {
                    List<STKKitMaster> localKits = GLOBAL_SESSION.connection.GetStockKits(HEADER.CO, HEADER.Branch, ind_item.StockCode);

                    for (STKKitMaster kitMaster : localKits) {
                      TempKitItem kit_Item = new TempKitItem();

                      kit_Item.CO            = ind_item.CO;
                      kit_Item.BRANCH        = ind_item.Branch;
                      kit_Item.TXTP          = "PICKSLIP";
                      kit_Item.DOCNO         = String.valueOf(ind_item.PickSlipNo);
                      kit_Item.PARENT        = ind_item.StockCode;
                      kit_Item.STOCKCODE     = kitMaster.KitStockCode;
                      kit_Item.LINKCODE      = kitMaster.KitLinkCode;
                      kit_Item.DESCRIPTION1  = kitMaster.Description1;
                      // Component quantity scales with what is still to pick: KitQty 2 with OrdQty
                      // 5 and AlreadyPicked 1 gives 2 × 4 = 8.
                      kit_Item.QUANTITY      = kitMaster.KitQty * (ind_item.OrdQty - ind_item.AlreadyPicked);
                      kit_Item.CAPTURE_QTY   = 0;
                      kit_Item.FIXEDCOST     = kitMaster.KitFixedCost;
                      kit_Item.PRODUCTITEM   = kitMaster.KitProdItem;
                      kit_Item.DTO           = "";

                      KITS.add(kit_Item);
                    }
                  }
                }

                // Save to Local
                GLOBAL_SESSION.myDB.updateORDPickSlipHdr(HEADER);

                // Existing detail and kit rows for this slip are deleted before the new ones are
                // created, so a re-import replaces them instead of adding duplicates.
                GLOBAL_SESSION.myDB.deleteORDPickSlipDet(HEADER.CO, HEADER.Branch, HEADER.PickSlipNo);
                GLOBAL_SESSION.myDB.createORDPickSlipDet(Details);

                GLOBAL_SESSION.myDB.deleteKitItems(HEADER.CO, HEADER.Branch, "PICKSLIP", String.valueOf(HEADER.PickSlipNo));
                GLOBAL_SESSION.myDB.createKitItems(KITS);
              }
            }

          } catch (Exception err) {
            Log.e(TAG, "Re-Import error", err);
            // Any failure during the re-import is reported through the parameter array rather than
            // onError, so the observable still emits normally.
            params.put(0, "E-0006");
            params.put(1, "[Re-Import] " + ((err.getMessage() != null) ? err.getMessage() : err.getClass().getSimpleName()));
          }
        }

        // If HEADER is still null, whether the server returned none or the fetch threw before
        // assigning it, this message replaces any earlier one.
        if (HEADER==null) {
          params.put(0, "E-0006");
          params.put(1, "Picking Slip[" + session.CURRENT_DOCNO + "] Not Found From Local DB");
        }
      }

      return params;
    });

    observable.subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Observer<>() {
        @Override
        public void onSubscribe(@NonNull Disposable d) {
          disposables.add(d);
        }

        @Override
        public void onNext(@NonNull SparseArray<String> params) {
          // Hides the status view before acting on the result.
          StatusView(false, "");

          try {
            boolean Valid = Utils.Number_Map_String(params, 0).equalsIgnoreCase("0");

            if (Valid) {
              MainDisplay();
              DataRefresh();

            } else
              ErrorDialog(Utils.Number_Map_String(params, 1));

          } catch (Exception err) {
            ErrorDialog("[Load Picking Slip] " + (err.getMessage() != null ? err.getMessage() : err.getClass().getSimpleName()));
          }
        }

        @Override
        public void onError(@NonNull Throwable throwable) {
          // Only exceptions thrown outside the inner try blocks, such as from loading the
          // parameters, arrive here.
          ErrorDialog("[Load Picking Slip] " + (throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getSimpleName()));
        }

        @Override
        public void onComplete() {
        }
      });
  }

  /**
   * The result callback is registered in the constructor because registerForActivityResult must be
   * called before the activity reaches STARTED. The callback tries sources in order: a byte array
   * under IMAGE, a file under FILE_IMAGE, then a Status code, and finally the camera thumbnail
   * under data or a picked Uri. Each image path ends in the edit dialog.
   */
  public PickUpPhotosActivity() {
    launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<>() {
      @Override
      public void onActivityResult(ActivityResult result) {
        session = new LOCAL_SESSION(curActivity);

        try {
          // A cancelled or failed result only reloads the grid.
          if (result.getResultCode() != Activity.RESULT_OK) {
            MainDisplay();
            return;
          }

          Intent data = result.getData();
          if (data == null)
            return;

          Bundle extra = data.getExtras();

          String AUTH_STATUS = "";
          String AUTH_DATA = "";

          // IMAGE starts as an empty array, and the check below also accepts a null from
          // getByteArray, so either one means there is no byte-array image.
          byte[] IMAGE = new byte[0];
          File FILE_IMAGE = null;

          if (extra != null) {
            if (extra.containsKey("Status"))
              AUTH_STATUS = extra.getString("Status");

            if (extra.containsKey("Message"))
              AUTH_DATA = extra.getString("Message");

            // MSG is read after Message, so when both are present MSG wins.
            if (extra.containsKey("MSG"))
              AUTH_DATA = extra.getString("MSG");

            if (extra.containsKey("IMAGE"))
              IMAGE = extra.getByteArray("IMAGE");

            if (extra.containsKey("FILE_IMAGE"))
              FILE_IMAGE = (File) extra.get("FILE_IMAGE");
          }

          // Image returned as a byte array
          if (IMAGE != null && IMAGE.length > 0) {
            Bitmap bm;

            // With compression on, the image is downsampled during decode, then resized, encoded
            // as PNG at COMPRESS_QUALITY and decoded again, so the edit dialog and the saved
            // record get the processed bitmap.
            if (GLOBAL_SESSION.COMPRESS_IMAGE)
              bm = decodeSampledBitmap(IMAGE, GLOBAL_SESSION.PHOTO_WIDTH, GLOBAL_SESSION.PHOTO_HEIGHT);
            else
              bm = BitmapFactory.decodeByteArray(IMAGE, 0, IMAGE.length);

            if (GLOBAL_SESSION.COMPRESS_IMAGE) {
              // Resize, then re-encode as PNG
              Bitmap out = Utils.resizeImage(bm, GLOBAL_SESSION.PHOTO_WIDTH, GLOBAL_SESSION.PHOTO_HEIGHT);

              ByteArrayOutputStream stream = new ByteArrayOutputStream();
              out.compress(Bitmap.CompressFormat.PNG, GLOBAL_SESSION.COMPRESS_QUALITY, stream);
              byte[] byteArray = stream.toByteArray();

              bm = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray));
            }

            ManipulateImage(bm, "");

            return;
          } else {
            // Image returned as a file
            if (FILE_IMAGE != null) {
              // Same processing as the byte-array case, reading the file by its absolute path.
              Bitmap bm;

              if (GLOBAL_SESSION.COMPRESS_IMAGE)
                bm = decodeSampledBitmapFromFile(FILE_IMAGE.getAbsolutePath(), GLOBAL_SESSION.PHOTO_WIDTH, GLOBAL_SESSION.PHOTO_HEIGHT);
              else
                bm = BitmapFactory.decodeFile(FILE_IMAGE.getAbsolutePath());

              if (GLOBAL_SESSION.COMPRESS_IMAGE) {
                // Resize, then re-encode as PNG
                Bitmap out = Utils.resizeImage(bm, GLOBAL_SESSION.PHOTO_WIDTH, GLOBAL_SESSION.PHOTO_HEIGHT);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                out.compress(Bitmap.CompressFormat.PNG, GLOBAL_SESSION.COMPRESS_QUALITY, stream);
                byte[] byteArray = stream.toByteArray();

                bm = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray));
              }

              String TITLE = "";
              try {
                // extra is non-null here because FILE_IMAGE is only ever set from it; a missing
                // TITLE leaves the description empty.
                if (extra.containsKey("TITLE"))
                  TITLE = extra.getString("TITLE");
              } catch (Exception e) {
                throw new RuntimeException(e);
              }

              ManipulateImage(bm, TITLE);

              return;
            } else {
              // With no image present, Status selects the action: 0 shows an optional success
              // message and reloads, 1 shows an optional error, x closes the screen and xx re-runs
              // DB_INI. Any other value, including the empty default, falls through to the
              // thumbnail and Uri handling below.
              switch (Objects.requireNonNull(AUTH_STATUS).toLowerCase()) {
                case "0" -> {
                  if (!Objects.requireNonNull(AUTH_DATA).isEmpty())
                    SuccessDialog(AUTH_DATA);

                  MainDisplay();
                  return;
                }

                case "1" -> {
                  if (!Objects.requireNonNull(AUTH_DATA).isEmpty())
                    ErrorDialog(AUTH_DATA);

                  return;
                }

                case "x" -> {
                  curActivity.finish();
                  return;
                }

                case "xx" -> {
                  DB_INI();
                  return;
                }
              }
            }
          }

          // Last resort: camera thumbnail in the extras, or a picked image Uri
          try {
            Bitmap bm;
            // Whenever the result has extras, only the thumbnail under data is tried, and the
            // method returns even when that is absent. The picked Uri is read only for results
            // that carry no extras.
            if (data.getExtras() != null) {
              bm = (Bitmap) data.getExtras().get("data");

              if (bm != null) {
                // The thumbnail is already a decoded bitmap, so it is only resized and re-encoded,
                // with no downsampling during decode.
                if (GLOBAL_SESSION.COMPRESS_IMAGE) {
                  // Resize, then re-encode as PNG
                  Bitmap out = Utils.resizeImage(bm, GLOBAL_SESSION.PHOTO_WIDTH, GLOBAL_SESSION.PHOTO_HEIGHT);

                  ByteArrayOutputStream stream = new ByteArrayOutputStream();
                  out.compress(Bitmap.CompressFormat.PNG, GLOBAL_SESSION.COMPRESS_QUALITY, stream);
                  byte[] byteArray = stream.toByteArray();

                  bm = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray));
                }

                String TITLE = "";
                if (extra != null && extra.containsKey("TITLE"))
                  TITLE = extra.getString("TITLE");

                ManipulateImage(bm, TITLE);
              }

              return;
            }

            Uri img_Uri = data.getData();
            if (img_Uri != null) {
              // The Uri is opened through the content resolver; without compression it is decoded
              // at full size.
              if (GLOBAL_SESSION.COMPRESS_IMAGE)
                bm = decodeSampledBitmapFromUri(img_Uri, GLOBAL_SESSION.PHOTO_WIDTH, GLOBAL_SESSION.PHOTO_HEIGHT);
              else {
                try (InputStream in = getContentResolver().openInputStream(img_Uri)) {
                  bm = BitmapFactory.decodeStream(in);
                }
              }

              if (bm != null) {
                if (GLOBAL_SESSION.COMPRESS_IMAGE) {
                  // Resize, then re-encode as PNG
                  Bitmap out = Utils.resizeImage(bm, GLOBAL_SESSION.PHOTO_WIDTH, GLOBAL_SESSION.PHOTO_HEIGHT);

                  ByteArrayOutputStream stream = new ByteArrayOutputStream();
                  out.compress(Bitmap.CompressFormat.PNG, GLOBAL_SESSION.COMPRESS_QUALITY, stream);
                  byte[] byteArray = stream.toByteArray();

                  bm = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray));
                }

                String TITLE = "";
                if (extra != null && extra.containsKey("TITLE"))
                  TITLE = extra.getString("TITLE");

                ManipulateImage(bm, TITLE);
              }
            }
          } catch (Exception err) {
            // Errors while decoding are logged and shown; errors elsewhere in the callback reach
            // the outer catch, which only logs them.
            Log.e(TAG, "Image processing error", err);
            ErrorDialog(err.getMessage());
          }

        } catch (Exception err) {
          Log.e(TAG, "Activity result error", err);
        }
      }
    });
  }
}
