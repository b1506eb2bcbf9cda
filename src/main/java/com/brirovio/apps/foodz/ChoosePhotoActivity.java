/*
 * Two click handlers lead to one exit. takePicture goes straight to openCaptured.
 * chooseFromGallery waits for the picker's result and turns the returned Uri into a file path
 * before reaching openCaptured. openCaptured starts the next screen and then finishes this one, so
 * backing out of CapturedPhotoActivity does not come back to the chooser.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

/**
 * Profile picture picker: takes a new picture or picks one from the gallery, and hands it to
 * CapturedPhotoActivity (TYPE 0 = camera, TYPE 1 = crop the file at IMAGE).
 */
public class ChoosePhotoActivity extends Activity {

    /**
     * Request code that ties the gallery pick to its result. onActivityResult ignores results
     * carrying any other code.
     */
    private static final int PICK_IMAGE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_photo_activity);
    }

    public void takePicture(View v) {
        Bundle bundle = new Bundle();
        bundle.putInt("TYPE", 0);
        openCaptured(bundle);
    }

    public void chooseFromGallery(View v) {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request, or a result with no Uri stops here and leaves the
        // chooser open.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        Uri uri = data.getData();
        String path = null;
        // A file Uri already holds the path; for example, Uri.fromFile of /cache/chosen.png gives
        // back /cache/chosen.png. Any other Uri is queried for its DATA column. When the query
        // returns null or no row, path stays null and nothing opens.
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else {
            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    path = cursor.getString(0);
                cursor.close();
            }
        }
        if (path != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("TYPE", 1);
            bundle.putString("IMAGE", path);
            openCaptured(bundle);
        }
    }

    private void openCaptured(Bundle bundle) {
        Intent intent = new Intent(this, CapturedPhotoActivity.class);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
        finish();
    }

    public void goBack(View v) {
        finish();
    }
}
