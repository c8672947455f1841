/*
 * Runs the settings screen: it shows the stored nickname and avatar, sends taps to other screens,
 * logs the user out, checks for a newer app version and lets the user replace the avatar. Avatar
 * replacement starts in the PhotoDialog callbacks onShot and onGallery. Each checks a runtime
 * permission first; if the permission is missing, onRequestPermissionsResult resumes the same
 * launch once it is granted. The camera or picker result arrives in onActivityResult, which finds
 * a file path, checks its size, builds a small square JPEG with createThumbnail, stores its path
 * in mImagePath and hands it to setupImage, which displays and uploads it. A successful upload
 * saves the returned avatar URL in shared preferences and posts an event on the bus, while
 * nickname changes come back through a bus subscriber.
 */
package com.cyvenia.security;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.cyvenia.data.ResponseData;
import com.cyvenia.eventbus.HeaderimgChangeEvent;
import com.cyvenia.eventbus.NickNameSuccessEvent;
import com.cyvenia.nets.CyHttpInterface;
import com.cyvenia.ui.PhotoDialog;
import com.cyvenia.utils.OkhttpUtils;
import com.cyvenia.utils.Utility;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity implements View.OnClickListener,PhotoDialog.DialogClick{

    /**
     * Compile-time switch that gates every Log call in this class, so turning it off removes the
     * logging without touching the logic.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "SettingsActivity";
    /**
     * Runtime-permission request codes, kept apart from the activity-result codes below;
     * onRequestPermissionsResult uses them to decide whether to resume the camera launch or the
     * gallery launch.
     */
    private static final int MSG_REQUEST_PERMISSION = 100;
    private static final int MSG_REQUEST_EXTERNAL_PERMISSION = 101;

    /**
     * Activity-result codes passed to startActivityForResult and matched again in
     * onActivityResult.
     */
    public static final int REQCODECAMERA = 10;//拍照
    public static final int REQCODEPIC = 11;//相册

    /**
     * Name of the full-size camera output, written under getCacheDirectory(); the thumbnail name
     * below goes into the app's own cache directory instead.
     */
    private static final String IMGNAME = "gato_header.jpg";
    private static final String IMGNAME_THUMBNAIL = "gato_header_thumbnail.jpg";

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. Picked files larger than this are rejected, and the same
     * value is passed to the camera as EXTRA_SIZE_LIMIT.
     */
    private static final long MAX_PHOTO_SIZE = 5 * 1024 * 1024;

    /**
     * 200 * 1024 = 204,800 bytes. Files at or below this size skip thumbnail processing entirely,
     * and the JPEG quality loop keeps compressing until its output fits under it.
     */
    private static final int UPLOAD_FILE_SIZE_LIMIT = 200 * 1024;// 200k
    /**
     * Target edge length in pixels; createThumbnail divides the shorter image edge by it to choose
     * the decode sample size.
     */
    private static final int UPLOAD_FILE_RESOLUTION_LIMIT = 200;// 200*200

    private Dialog mPhotoDialog;

    /**
     * Both dialogs are created lazily on first use and then reused. mUpdateUrl is read by the
     * update dialog's confirm button only when it is clicked, so a later version check with a new
     * URL takes effect without rebuilding the dialog.
     */
    private AlertDialog mDialog;
    private AlertDialog mUpdateDialog;
    private String mUpdateUrl;

    /**
     * Appended to the external storage root, and used only on the pre-FROYO branch of
     * getCacheDirectory.
     */
    private static final String DEFAULT_DIR = "/data/com.caiyi.funds/";

    private SimpleDraweeView mUserImg;

    private TextView mNickName;

    @Override
    protected void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_settings);
        initView();
    }

    /**
     * Sets up the toolbar and click listeners, then fills the name and avatar from shared
     * preferences; an empty or missing nickname is shown as "~".
     */
    private void initView(){
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getSupportActionBar().setTitle(getString(R.string.me_settings));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);

        findViewById(R.id.settings_checkversion).setOnClickListener(this);
        findViewById(R.id.settings_free).setOnClickListener(this);
        findViewById(R.id.settings_contract).setOnClickListener(this);
        findViewById(R.id.settings_feedback).setOnClickListener(this);
        findViewById(R.id.settings_exit).setOnClickListener(this);
        findViewById(R.id.settings_modifylockpwd).setOnClickListener(this);

        findViewById(R.id.user_header).setOnClickListener(this);
        findViewById(R.id.user_name).setOnClickListener(this);

        mNickName = (TextView)findViewById(R.id.me_name_value);
        // The preference keys "USER_NICK_NAME" and "USER_IMG_URL" are shared with the logout
        // branch, the upload callback and the nickname subscriber, so all of them must use the
        // same spelling.
        String nickname = Utility.getSpData(SettingsActivity.this,"USER_NICK_NAME");
        mNickName.setText(TextUtils.isEmpty(nickname)?"~":nickname);

        mUserImg = (SimpleDraweeView)findViewById(R.id.usercenter_photo);
        updateUserImage();

    }

    private void showPhotoDialog(){
        PhotoDialog.showDialog(getSupportFragmentManager(),SettingsActivity.this);
    }

    private void updateUserImage(){
        // Shows whatever avatar URL was last stored, either at login or by a successful upload in
        // changePhoto.
        String url = Utility.getSpData(SettingsActivity.this,"USER_IMG_URL");
        if(DEBUG){
            Log.i(TAG,"更新用户头像~");
            Log.i(TAG,"url:"+url);
        }
        mUserImg.setImageURI(Uri.parse(url));
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a context that is not an
     * Activity.
     */
    public static void startSettingsActivity(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.user_name:
                SetUserNameActivity.startSetUserPage(SettingsActivity.this, Utility.getSpData(SettingsActivity.this,"USER_NICK_NAME"));
                break;
            case R.id.user_header:
                showPhotoDialog();
                break;
            case R.id.settings_modifylockpwd:
                startActivity(LockPwdActivity.getResetPwdIntent(SettingsActivity.this));
                break;
            case R.id.settings_checkversion:
                checkUpdate(SettingsActivity.this);
                break;
            case R.id.settings_free:
                PushSettingsActivity.startPushSet(SettingsActivity.this);
                break;
            case R.id.settings_contract:
                contactUs();
                break;
            case R.id.settings_feedback:
                FeedBackActivity.startFb(SettingsActivity.this);
                break;
            // Logout clears the token, avatar URL and nickname before opening the intro screen;
            // finish() removes this screen so Back cannot return to a logged-out settings page.
            case R.id.settings_exit:
                Utility.setUserToken(SettingsActivity.this,null);
                Utility.setSpData(SettingsActivity.this,"USER_IMG_URL",null);
                Utility.setSpData(SettingsActivity.this,"USER_NICK_NAME",null);
                IntroActivity.startIntroActivity(SettingsActivity.this);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The contact dialog is built only on the first call; later calls show the same instance
     * again.
     */
    private void contactUs(){
        if(mDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utility.makeCall(SettingsActivity.this, "4000000000");
                }
            });
            builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            mDialog = builder.create();
            mDialog.setTitle("联系我们");
            mDialog.setMessage("拨打电话:4000000000");
            mDialog.show();
        }else{
            mDialog.show();
        }
    }

    /**
     * Does nothing when offline. Otherwise it posts a fixed version string and reads the reply
     * code: 0 means the app is current, and 1 means the content is JSON with "content" and "url"
     * fields that feed showUpdateDialog. Any other code just closes the progress dialog.
     */
    private void checkUpdate(Context context){
        if(!isNetConneted()){
            return;
        }
        showDialog();
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("appVersion", "1.5.0");
        OkhttpUtils.postRequest(context, "http://api.app.example:8088/start.do", formEncodingBuilder, new CyHttpInterface(){
            @Override
            public void postResult(ResponseData msg) {
                try{
                    // The progress dialog is dismissed first so it closes on every branch,
                    // including codes that match neither case.
                    dismissDialog();
                    if(DEBUG) Log.i(TAG, msg.toString());
                    if (msg.getCode() == 0) {
                        showToast("当前版本1.5.0,您已经是最新版本!");
                    }else if(msg.getCode() == 1){
                        JSONObject jsonObject = new JSONObject(msg.getContent());
                        String content = jsonObject.optString("content");
                        String url = jsonObject.optString("url");
                        showUpdateDialog(content,url);
                    }
                }catch (JSONException jex){
                    if(DEBUG) Log.e(TAG,jex.toString());
                }catch (NullPointerException ex){
                    if(DEBUG) Log.e(TAG,ex.toString());
                }
            }
        });
    }

    /**
     * Returns without showing anything once the activity has stopped, or when either field is
     * empty, because a dialog with no text or no link would be useless.
     */
    protected void showUpdateDialog(String content,String url){
        if(isStop()) return;
        if(TextUtils.isEmpty(content) || TextUtils.isEmpty(url)){
            return;
        }
        mUpdateUrl = url;
        if(mUpdateDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the download link in whatever app handles ACTION_VIEW for it,
                            // usually a browser.
                            Uri uri = Uri.parse(mUpdateUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            mUpdateDialog = builder.create();
            mUpdateDialog.setCancelable(true);
        }
        // Each ';'-separated segment becomes one line, so "Fix A;Fix B" is shown as "Fix A\nFix B"
        // with no newline after the last segment; String.split drops trailing empty segments, so
        // "Fix A;" gives just "Fix A".
        String[] cs = content.split(";");
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < cs.length;i++){
            sb.append(cs[i]);
            if(i!=cs.length -1){
                sb.append("\n");
            }
        }
        mUpdateDialog.setTitle("版本升级");
        mUpdateDialog.setMessage(sb.toString());
        mUpdateDialog.show();
    }

    /**
     * Returns true only when the camera permission is already granted. Otherwise it fires the
     * system request and returns false, and the launch continues in onRequestPermissionsResult.
     */
    private boolean checkCameraPermission(){
        boolean flag = false;
        if(ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(SettingsActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    MSG_REQUEST_PERMISSION);
        }else{
            flag = true;
        }
        return flag;
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE decides whether a request is needed, but the request asks for
     * both read and write together so one prompt covers them.
     */
    private boolean checkMediaPermission(){
        boolean flag = false;
        String[] PERMISSIONS_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE };
        int permission = ActivityCompat.checkSelfPermission(SettingsActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permission != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(SettingsActivity.this,PERMISSIONS_STORAGE,MSG_REQUEST_EXTERNAL_PERMISSION);
        }else{
            flag = true;
        }
        return flag;
    }

    /**
     * For the camera request, only the first result is checked, because exactly one permission was
     * asked for. For the storage request, every entry must be granted before the album opens; any
     * denial leaves the user where they were.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == MSG_REQUEST_PERMISSION){
            if(DEBUG) Log.i(TAG,"result:"+permissions+grantResults);
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                openCameraForPhoto(REQCODECAMERA);
            }
        }else if(requestCode == MSG_REQUEST_EXTERNAL_PERMISSION){
            boolean granted = true;
            for(int i = 0; i < grantResults.length;i++){
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    granted = false;
                    break;
                }
            }
            if(granted){
                openAlbumForPhoto(REQCODEPIC);
            }
            return;
        }
    }

    /**
     * resolveActivity guards against an ActivityNotFoundException when no installed app can handle
     * the pick intent, and shows a toast instead.
     */
    protected void openAlbumForPhoto(int requestCode){
        Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, requestCode);
        } else {
            showToast("手机中未安装相册应用");
        }
    }

    @SuppressLint("InlinedApi")
    protected void openCameraForPhoto(int requestCode){
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(getCacheDirectory(), IMGNAME);
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The read and write URI grants let the camera app write to the file Uri handed to it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_PHOTO_SIZE);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, REQCODECAMERA);
            } else {
                showToast("手机中未安装拍照应用.");
            }
        } else {
            showToast("无法访问SD卡");
        }
    }

    @SuppressLint("NewApi")
    private File getCacheDirectory(){
        File dir = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        }else{
            dir = new File(Environment.getExternalStorageDirectory() + DEFAULT_DIR);
            if(!dir.exists()){
                dir.mkdirs();
            }
        }
        return dir;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode){
                case REQCODECAMERA:
                    // A null result Intent means the camera wrote straight to the EXTRA_OUTPUT
                    // file, so the photo is read back from that known path; if the file does not
                    // exist the capture is treated as failed.
                    if(data == null){
                        final File file = new File(getCacheDirectory(), IMGNAME);
                        if(!file.exists()){
                            showToast("获取照片失败");
                            return;
                        }else{
                            String path = file.getAbsolutePath();
                            mImagePath = createThumbnail(path, IMGNAME_THUMBNAIL, true);
                            setupImage(mImagePath);
                        }
                    }else{
                        // Some camera apps return a Uri instead; it goes through the same path
                        // lookup and 5 MB check as a gallery pick.
                        final Uri uri = data.getData();
                        if (uri != null) {
                            String path = getFilePathFromUri(uri);
                            if(path == null){
                                showToast("获取图片失败");
                                return;
                            }else{
                                File file = new File(path);
                                long size = file.length();
                                // Example: a 6,000,000-byte file is larger than 5,242,880, so the
                                // toast is shown and nothing is uploaded.
                                if(size > MAX_PHOTO_SIZE){
                                    showToast("图片尺寸不能超过5M");
                                    return;
                                }else{
                                    mImagePath = createThumbnail(path, IMGNAME_THUMBNAIL, true);
                                    setupImage(mImagePath);
                                }
                            }
                        } else {
                            showToast("获取照片失败");
                            return;
                        }
                    }
                break;
                // A gallery pick always arrives with a Uri, which is turned into a file path
                // before the size check.
                case REQCODEPIC://相册
                    Uri uri = data.getData();
                    if(uri != null){
                        String path = getFilePathFromUri(uri);
                        if(path == null){
                            showToast("获取图片失败");
                            return;
                        }else{
                            File file = new File(path);
                            long size = file.length();
                            if(size > MAX_PHOTO_SIZE){
                                showToast("图片尺寸不能超过5M");
                                return;
                            }else{
                                mImagePath = createThumbnail(path,IMGNAME_THUMBNAIL, true);
                                setupImage(mImagePath);
                            }
                        }
                    }
                break;
            }
        }
    }

    private String getFilePathFromUri(Uri uri){
        String res = null;
        if(uri.toString().startsWith("file:///")){
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(uri.getPath(), options);
                res = uri.getPath();
            } catch (Exception e) {
                showToast("无法读取该文件夹图片，请选择其他图片");
            }
        }else{
            String[] mProjection = { MediaStore.Images.ImageColumns.DATA };
            Cursor cursor = SettingsActivity.this.getContentResolver().query(uri, mProjection, null, null, null);
            if(cursor != null){
                if(cursor.moveToFirst()){
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    res = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Returns the path of a smaller square JPEG, or sourcePath unchanged when the file is already
     * small or a step fails. Example: a 4000x3000, 2 MB photo. Its shorter edge is 3000, so
     * inSampleSize is ceil(3000/200) = 15. BitmapFactory rounds that down to a power of two, 8,
     * which gives a 500x375 decode. That is then cropped to a 374x374 square, rotated by its EXIF
     * angle and compressed until it is at most 204,800 bytes.
     */
    private String createThumbnail(String sourcePath, String imgName, boolean dealTurn) {
        File sourceFile = new File(sourcePath);
        long fileLength = sourceFile.length();
        // Files at or below 204,800 bytes are returned as they are: no crop, no rotation, no
        // recompression.
        if (fileLength > UPLOAD_FILE_SIZE_LIMIT) {
            // The thumbnail always gets the same name in the app's cache directory, so each new
            // avatar overwrites the last one.
            File cacheDir = getCacheDir();
            File destFile = new File(cacheDir, imgName);
            OutputStream out = null;
            try {
                // The output stream is opened before any decoding, so a file that cannot be
                // created falls back to uploading the original.
                out = new FileOutputStream(destFile);
            } catch (FileNotFoundException e) {
                if (DEBUG) Log.e(TAG, "createThumbnail FileOutputStream failed!");
                return sourcePath;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Bitmap bMap = null;
            int quality = 100;
            // 先缩小再压缩
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true; // 设置flag，使得不分配内存
            BitmapFactory.decodeFile(sourcePath, opts);
            int srcWidth = opts.outWidth;
            int srcHeight = opts.outHeight;
            // A bounds decode that reports zero width or height means the file is not a readable
            // image, so the original path is returned.
            if (srcWidth == 0 || srcHeight == 0) {//decode failed, donothing
                return sourcePath;
            } else if (srcWidth > srcHeight) {//get image edge
                opts.outWidth = opts.outHeight;
            } else {
                opts.outHeight = opts.outWidth;
            }
            int edgeLimit = UPLOAD_FILE_RESOLUTION_LIMIT;
            // Both ceil terms are equal after the squaring above, so the max simply picks that
            // value.
            opts.inSampleSize = (int) Math.max(Math.ceil(opts.outWidth * 1.0f / edgeLimit),
                    Math.ceil(opts.outHeight * 1.0f / edgeLimit));
            opts.inJustDecodeBounds = false;
            bMap = BitmapFactory.decodeFile(sourcePath, opts);
            // Cropping happens before rotation; since the result is square, rotating it by 90 or
            // 270 degrees leaves its size unchanged.
            bMap = centerSquareScaleBitmap(bMap);// 切成正方形
            if(dealTurn){
                int degree = readPictureDegree(sourcePath);
                bMap = rotateBitmap(degree,bMap);
            }
            // Starts at quality 100 and drops by 10 per pass while the encoded bytes exceed
            // 204,800. baos.reset() clears the previous attempt before each new one.
            bMap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            int options = 100;
            while (baos.toByteArray().length > UPLOAD_FILE_SIZE_LIMIT) {
                options -= 10;
                baos.reset(); // 重置baos即清空baos
                bMap.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
            }
            try {
                out.write(baos.toByteArray());// 把压缩后的数据写入文件
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                return sourcePath;
            }
            // The bitmap is recycled only after its bytes have been written, since the write no
            // longer needs the pixels.
            bMap.recycle();
            return destFile.getAbsolutePath();
        } else {
            return sourcePath;
        }
    }

    /**
     * Creates a centered square bitmap whose edge is one pixel shorter than the source's shorter edge.
     *
     * @param srcBitmap	  The original bitmap
     * @return The new scaled bitmap, the source bitmap if no scaling is required, or null on failure
     */
    private Bitmap centerSquareScaleBitmap(Bitmap srcBitmap) {
        if(srcBitmap == null){
            return null;
        }else{
            Bitmap dstBitmap = srcBitmap;
            int srcWidth = srcBitmap.getWidth();
            int srcHeight = srcBitmap.getHeight();

            // Example from the 500x375 decode: edgeLength = 374, destLength = 500 * 374 / 375 =
            // 498 with integer division, so the bitmap is scaled to 498x374. Then cx = (498 - 374)
            // / 2 = 62 and cy = 0, which crops a centred 374x374 square.
            int edgeLength = (Math.min(srcWidth, srcHeight)) - 1;

            // Because edgeLength is one less than the shorter side, this condition holds for any
            // bitmap of at least one pixel.
            if (srcWidth > edgeLength && srcHeight > edgeLength) {

                int shortLength = Math.min(srcWidth, srcHeight);
                int longLength = Math.max(srcWidth, srcHeight);
                int destLength = longLength * edgeLength / shortLength;

                int dx = srcWidth > srcHeight ? destLength : edgeLength;
                int dy = srcWidth > srcHeight ? edgeLength : destLength;

                try {
                    srcBitmap = android.graphics.Bitmap.createScaledBitmap(srcBitmap, dx, dy, true);
                } catch (Exception ex) {
                    return null;
                }

                int cx = (dx - edgeLength) / 2;
                int cy = (dy - edgeLength) / 2;

                try {
                    dstBitmap = android.graphics.Bitmap.createBitmap(srcBitmap, cx, cy, edgeLength, edgeLength);
                    // Recycles only the intermediate scaled copy; the bitmap the caller passed in
                    // is not recycled here.
                    srcBitmap.recycle();
                } catch (Exception ex) {
                    return null;
                }
            }
            return dstBitmap;
        }
    }

    /**
     * Maps the EXIF orientation tag to a clockwise angle of 90, 180 or 270. Any other value,
     * including the mirrored orientations, a missing tag or a file that cannot be read, gives 0.
     */
    public static int readPictureDegree(String path) {
        int degree  = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * A null input is passed through as null so the caller's chain survives a failed decode.
     * Otherwise it returns a new bitmap rotated about the origin, with filtering turned on.
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        if(bitmap == null){
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        System.out.println("angle2=" + angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true);
    }

    /**
     * The thumbnail path is reused for every avatar, so the Fresco cache entry for that file Uri
     * must be evicted first; otherwise the old image would be shown for the same Uri.
     */
    private void setupImage(String localimgname){
        Fresco.getImagePipeline().evictFromCache(Uri.fromFile(new File(localimgname)));
        mUserImg.setImageURI(Uri.fromFile(new File(localimgname)));
        changePhoto();
    }

    /**
     * Uploads the file at mImagePath as the multipart part "file". Code 10000 counts as success,
     * and the returned "headImg" URL is stored only when it is non-empty and differs from the
     * saved one; only then is HeaderimgChangeEvent posted through Gato.getBus(). On failure the
     * server's description is shown, or a generic message when it is empty.
     */
    private void changePhoto(){
        showDialog();
        MultipartBuilder requestBuilder = new MultipartBuilder();
        requestBuilder.addFormDataPart("file", mImagePath,RequestBody.create(MediaType.parse("image/jpeg"), new File(mImagePath)));

        OkhttpUtils.postFileRequest(getApplicationContext(), "http://api.app.example:8088/user/uploadHeadImg.do", requestBuilder,new CyHttpInterface() {
            @Override
            public void postResult(ResponseData result) {
                dismissDialog();
                if(result.getCode() == 10000){
                    showToast("头像上传成功!");
                    try{
                        if(DEBUG){
                            Log.d(TAG,"result:"+result.getContent());
                        }
                        JSONObject jsonObject = new JSONObject(result.getContent());
                        String url = jsonObject.optString("headImg");
                        if(!TextUtils.isEmpty(url) && !url.equals(Utility.getSpData(SettingsActivity.this,"USER_IMG_URL"))){
                            Utility.setSpData(SettingsActivity.this,"USER_IMG_URL",url);
                            Gato.getBus().post(new HeaderimgChangeEvent());
                        }
                    }catch (JSONException jex){
                        if(DEBUG) Log.e(TAG,jex.toString());
                    }
                }else{
                    String errMsg = result.getDesc();
                    if (!TextUtils.isEmpty(errMsg)){
                        showToast(errMsg);
                    }else{
                        showToast(getString(R.string.friendly_error_toast));
                    }
                }
            }
        });
    }

    /**
     * When the permission is already granted the camera opens at once; otherwise it opens later
     * from onRequestPermissionsResult.
     */
    @Override
    public void onShot(){
        if(checkCameraPermission()){
            openCameraForPhoto(REQCODECAMERA);
        }
    }

    @Override
    public void onGallery(){
        if(checkMediaPermission()){
            openAlbumForPhoto(REQCODEPIC);
        }
    }

    /**
     * Written in onActivityResult just before setupImage, and read by changePhoto for the upload,
     * so it always holds the path that was last shown.
     */
    private String mImagePath;

    @Subscribe
    public void onNickNameSuccessEvent(NickNameSuccessEvent event){
        if(!TextUtils.isEmpty(event.getNickname())){
            mNickName.setText(event.getNickname());
            Utility.setSpData(SettingsActivity.this,"USER_NICK_NAME",event.getNickname());
        }
    }

}
