/*
 * Lets the logged-in client replace the profile picture with a square 256×256 image, either
 * captured with the camera or cropped from an image path passed in. onCreate reads "TYPE" and
 * "IMAGE" from the "bundle" extra and finds the client with IsLogged true; TYPE 0 starts capture
 * and TYPE 1 starts a crop. A camera result (request 3) registers the photo with the media scanner
 * and launches the crop; a crop result (request 2) supplies the preview bitmap and its bytes.
 * saveAction writes them to the Client row, tries to delete the captured file and, when a network
 * is available, runs sendPictureToServer, which closes the screen on status 200 or 201.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.data.exposed.UserToSend;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import org.apache.http.HttpStatus;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CapturedPhotoActivity extends Activity {

    private final String Tag = getClass().getName();
    private static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Request codes matched in onActivityResult: dispatchTakePictureIntent asks for
     * CAMERA_CAPTURE_SDCARD and performCrop asks for PIC_CROP.
     */
    final int CAMERA_CAPTURE = 1;
    final int PIC_CROP = 2;
    final int CAMERA_CAPTURE_SDCARD = 3;
    /**
     * Source image for the crop: built from the "IMAGE" extra, or from photoFile once the camera
     * has written it.
     */
    private Uri picUri;
    /**
     * Absolute path of the file made by createImageFile; galleryAddPic, the low-memory fallback in
     * setPic and the delete in saveAction all read it, so it is null until a capture has started.
     */
    private String mCurrentPhotoPath;
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private File photoFile = null;
    private ImageView imageView;
    /**
     * pictureBitmap and pictureBytes are always assigned together in onActivityResult and setPic,
     * so saveAction stores a matching pair.
     */
    private Bitmap pictureBitmap;
    private String fileName;
    private byte[] pictureBytes;
    private LinearLayout progressContainer;
    private TextView title;
    private DatabaseHelper dbHelper;
    private Dao<Client, Integer> clientDao;
    private Client client;
    private Gson mGson;
    private TextView saveBtn, cancelBtn;
    /**
     * Bundle.getInt returns 0 when "TYPE" is missing, so a bundle without it starts a camera
     * capture.
     */
    private int action;
    private Networking networking;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.captured_photo_layout);
        mGson = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class,
                new ByteArrayToBase64TypeAdapter()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        networking = new Networking();
        Intent incoming = getIntent();
        if (incoming != null) {
            Bundle fromPreviousActivityBundle = incoming.getBundleExtra("bundle");
            if (fromPreviousActivityBundle != null) {
                action = fromPreviousActivityBundle.getInt("TYPE");
                String image = fromPreviousActivityBundle.getString("IMAGE");
                if (image != null && !image.isEmpty()) {
                    picUri = Uri.parse("file://" + image);
                }
            }
        }

        // Views and the logged-in client are set up before any camera or crop activity is
        // launched, because the results and the confirm button depend on both.
        initUi();
        initDb();

        switch (action) {
            case 0: {
                Log.d(getPackageName(), "do capture");
                takePicture();
            }
            break;
            case 1: {
                Log.d(getPackageName(), "do crop " + picUri.toString());
                performCrop();
            }
            break;
            default:
                break;
        }
    }

    private DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return dbHelper;
    }

    /**
     * Releases the helper only if getDbHelper obtained one, and clears the field, so each
     * getHelper is matched by exactly one releaseHelper.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) {
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
    }

    /**
     * Caches the Client DAO used by initDb for the lookup and by saveAction for the update.
     */
    private Dao<Client, Integer> getClientDao() throws SQLException {
        if (clientDao == null) {
            clientDao = getDbHelper().getClientDao();
        }
        return clientDao;
    }

    private void initUi() {

        title = (TextView) findViewById(R.id.popup_header_text);
        title.setText("Confirmation");

        imageView = (ImageView) findViewById(R.id.captured_image);
        cancelBtn = (TextView) findViewById(R.id.captured_cancel_btn);
        saveBtn = (TextView) findViewById(R.id.captured_ok_btn);
        progressContainer = (LinearLayout) findViewById(R.id.captured_progress_layout);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAction();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAction();
            }
        });
    }

    /**
     * Takes the first Client whose IsLogged column is true; when none exists the toast warns but
     * the screen stays open, and saveAction later shows please_log_in.
     */
    private void initDb() {
        try {
            QueryBuilder<Client, Integer> queryBuilder = getClientDao().queryBuilder();
            Where<Client, Integer> where = queryBuilder.where();
            where.eq("IsLogged", true);
            client = queryBuilder.queryForFirst();
            if (client == null) {
                Toast.makeText(this, "no logged user, you shouldn't be here!!",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts the camera capture; a toast is shown if no activity can handle it.
     */
    public void takePicture() {
        try {
            dispatchTakePictureIntent();
        } catch (ActivityNotFoundException anfe) {
            //display an error message
            String errorMessage = "Whoops - your device doesn't support capturing images!";
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Steps run in order: require a client, require a picture (else toast and leave), update the
     * row, show the saved toast, delete the captured file, then upload or leave. The saved toast
     * appears even when the update throws, because the SQLException is only printed.
     */
    private void saveAction() {
        try {
            if (client != null) {
                if (pictureBitmap == null) {
                    Toast.makeText(this, "new image is null", Toast.LENGTH_SHORT).show();
                    onBackPressed();
                    return;
                }
                client.PictureBmp = pictureBitmap;
                client.Picture = pictureBytes;
                try {
                    getClientDao().update(client);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                Toast.makeText(CapturedPhotoActivity.this, getString(R.string.profile_image_saved),
                        Toast.LENGTH_SHORT).show();
                try {
                    Log.d("", "file path " + mCurrentPhotoPath);
                    // In the TYPE 1 crop path mCurrentPhotoPath is null, so new File throws
                    // NullPointerException, which the catch logs, and nothing is deleted.
                    File f = new File(mCurrentPhotoPath);
                    if (f.exists()) {
                        f.delete();
                    }
                } catch (Exception ioe) {
                    Log.e("", "io", ioe);
                }
                //check if internet enabled
                if (Helper.isNetworkAvailable(CapturedPhotoActivity.this)
                        || Helper.isMobileNetworkAvailable(CapturedPhotoActivity.this)) {
                    // The server identifies the user by the client's Email; the screen stays open
                    // with the progress bar until the response arrives, whereas without a network
                    // it closes right after the local save.
                    new sendPictureToServer(client.Email).execute(pictureBitmap);
                } else {
                    Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    onBackPressed();
                }
            } else {
                Toast.makeText(this, getString(R.string.please_log_in), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelAction() {
        onBackPressed();
    }

    //related to camera (take picture or gallery get bitmap to crop it)

    private void performCrop() {
        // take care of exceptions
        try {
            // call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // indicate image type and Uri
            cropIntent.setDataAndType(picUri, "image/*");
            // set crop properties
            cropIntent.putExtra("crop", "true");
            // indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            // Equal aspectX and aspectY keep the crop frame square.
            cropIntent.putExtra("aspectY", 1);
            // indicate output X and Y
            cropIntent.putExtra("outputX", 256);
            // With return-data set, the crop activity returns the 256×256 bitmap inline in the
            // result's "data" extra rather than as a file; the PIC_CROP branch of onActivityResult
            // reads it from there.
            cropIntent.putExtra("outputY", 256);
            // retrieve data on return
            cropIntent.putExtra("return-data", true);
            // start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, PIC_CROP);
        }
        // respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            // display an error message
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            // Any other failure is only logged, and the screen stays open with no preview.
            Log.e(getPackageName(), "exception corp", e);
        }
    }

    /**
     * Results other than RESULT_OK, such as a cancelled camera or crop, are ignored and leave all
     * fields unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case CAMERA_CAPTURE: {
                    // get the Uri for the captured image
                    picUri = data.getData();
                    // carry out the crop operation
                    performCrop();
                    setPic();
                }
                break;
                case PIC_CROP:
                    // Reads the bitmap the crop activity placed under "data" because performCrop
                    // asked for return-data.
                    Bundle extras = data.getExtras();
                    // get the cropped bitmap and set it to the image view
                    Bitmap thePic = extras.getParcelable("data");
                    imageView.setImageBitmap(thePic);
                    pictureBitmap = thePic;
                    // The bytes are computed here so saveAction can store the bitmap and its byte
                    // form together.
                    pictureBytes = Helper.BitmapToArray(thePic);
                    break;
                case CAMERA_CAPTURE_SDCARD:
                    // Because the camera was told to write into photoFile through EXTRA_OUTPUT,
                    // the crop source comes from that file and not from the result Intent.
                    galleryAddPic();
                    picUri = Uri.fromFile(photoFile);
                    Log.d(getPackageName(), "picUri = " + picUri);
                    performCrop();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the framework's view state is saved here; fields such as photoFile, picUri and
     * mCurrentPhotoPath are not written to the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void goBack(View view) {
        onBackPressed();
    }

    /**
     * Creates a uniquely named file in the public Pictures directory: createTempFile adds a unique
     * suffix, so two captures in the same second still get different files. The path is kept in
     * mCurrentPhotoPath for the scan, delete and fallback steps.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Broadcasts a media-scanner request for the captured file so it shows up in gallery apps.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Decodes photoFile at reduced size in two passes: the first pass reads only the dimensions,
     * and the second decodes with inSampleSize = min(width / 350, height / 350) using integer
     * division. For a 3264×2448 photo that is min(9, 6) = 6; BitmapFactory rounds this down to 4,
     * giving 816×612. A photo under 350 pixels on a side gives 0, which the decoder treats as 1.
     */
    private void setPic() {
        // Get the dimensions of the View
        int targetW = 350;
        int targetH = 350;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoFile.getPath(), bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        try {
            pictureBitmap = BitmapFactory.decodeFile(photoFile.getPath(), bmOptions);
            if (pictureBitmap != null) {
                pictureBytes = Helper.BitmapToArray(pictureBitmap);
            }
            imageView.setImageBitmap(pictureBitmap);
        } catch (OutOfMemoryError ofe) {
            try {
                BitmapFactory.Options bmOptions1 = new BitmapFactory.Options();
                bmOptions1.inSampleSize = 2;
                Bitmap bitmap =
                        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions1);
                imageView.setImageBitmap(bitmap);
            } catch (Exception de) {
                Log.e("", "", de);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when some activity handles ACTION_IMAGE_CAPTURE; otherwise it does nothing and
     * shows no message. The file is created first so the camera can write the full-size photo into
     * it through EXTRA_OUTPUT, and the result comes back under CAMERA_CAPTURE_SDCARD.
     */
    private void dispatchTakePictureIntent() {
        // Ensure that there's a camera activity to handle the intent
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e("", "exception image", ex);
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                    startActivityForResult(takePictureIntent, CAMERA_CAPTURE_SDCARD);
                } else {
                    // Reached when createImageFile threw and photoFile was still unset.
                    Toast.makeText(CapturedPhotoActivity.this,
                            getString(R.string.error_creating_profile_pic_file),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress layout, posts the email and the picture as JSON on a background thread,
     * then hides the progress and closes the screen on 200 or 201; any other result shows
     * server_error so the user can try again.
     */
    private class sendPictureToServer extends AsyncTask<Bitmap, Integer, Integer> {

        private String url = "https://203.0.113.10/resto/Api/RestoApi/UpdateUser";
        private String email;

        public sendPictureToServer(String email) {
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressContainer.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Bitmap... args) {
            UserToSend toSend = new UserToSend();
            toSend.Email = email;
            toSend.UserPicture = Helper.BitmapToStr(args[0]);
            // A plain Gson is enough because the picture is already a String produced by
            // Helper.BitmapToStr, so no byte[] adapter is needed.
            Gson gson = new Gson();
            try {
                networking.PostData(url, gson.toJson(toSend));

                if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return HttpStatus.SC_OK;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any status other than 200 is passed through: a 201 reaches this line and is returned
            // as 201, which onPostExecute also accepts. -1 is returned only when there is no
            // status line.
            return networking.getStatusLine() != null ?
                    networking.getStatusLine().getStatusCode() : -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressContainer.setVisibility(View.GONE);
            switch (result) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_CREATED:
                    onBackPressed();
                    break;
                default: {
                    Toast.makeText(CapturedPhotoActivity.this,
                            getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
