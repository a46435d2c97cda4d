/*
 * Runs a single-image pick from start to result. onCreate reads the action type and any saved
 * camera path, wires the panels and builds the grid, then loads the album folders or first asks
 * for storage access. A tap in the grid and a returned camera shot both end in onImagePicked,
 * which branches on mActionType to open the crop page, return the local path, or run the
 * compress-then-upload chain (uploadImage, upload, then finishWithImageUrl or uploadFailed).
 * mUploading is shared across that chain: it is set before compressing, cleared only by the two
 * outcome methods, and meanwhile turns picks and camera taps into no-ops.
 */
package com.quadelin.shiji.imagesearch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.model.AvatorInfo;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.imagesearch.adapter.FolderAdapter;
import com.quadelin.shiji.imagesearch.adapter.ImageAdapter;
import com.quadelin.shiji.imagesearch.entry.Folder;
import com.quadelin.shiji.imagesearch.entry.Image;
import com.quadelin.shiji.imagesearch.model.ImageModel;
import com.quadelin.shiji.simplecropview.RxActivity;
import com.quadelin.shiji.web.NetworkUtil;
import com.quadelin.shiji.web.OnNetworkResponse;
import com.quadelin.utils.ImageDownLoadUtil;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.PermissionUtil;
import com.quadelin.utils.ProgressDialogUtil;
import com.quadelin.utils.SpUtils;
import com.quadelin.utils.ToastUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Album (or camera) picker for one image, used by the H5 and RN entries. What happens to the
 * picked image depends on the "actionType" extra:
 * <ul>
 * <li>"search" (also the default): opens RxActivity with "select_result" for crop and image
 * search; this page stays open so another image can be picked.</li>
 * <li>"upload" / "newUpload": compresses the image, uploads it and finishes with RESULT_OK and
 * the image URL as "imageUrl" (request 104 at the callers).</li>
 * <li>"cos_upload": finishes with RESULT_OK and the local path as "cos_image_path"; the callers
 * (request 105) upload that file to COS themselves through TencentCosUpload.</li>
 * </ul>
 * Leaving without a pick gives RESULT_CANCELED with an empty intent.
 */
public class ImageSelectorActivity extends AppCompatActivity {

    /**
     * Accepted values of the actionType extra; any other non-empty value falls through the switch
     * default to the search branch.
     */
    private static final String EXTRA_ACTION_TYPE = "actionType";
    private static final String ACTION_SEARCH = "search";
    private static final String ACTION_UPLOAD = "upload";
    private static final String ACTION_NEW_UPLOAD = "newUpload";
    private static final String ACTION_COS_UPLOAD = "cos_upload";

    /**
     * UPLOAD_URL is the full POST target and UPLOAD_QUERY its path, and doHttpPost receives both
     * together.
     */
    private static final String UPLOAD_URL = "https://upload.example/imapptoc/center/upload/file/imappImgSearch";
    private static final String UPLOAD_QUERY = "imapptoc/center/upload/file/imappImgSearch";

    /**
     * These codes only need to differ from each other; onRequestPermissionsResult and
     * onActivityResult tell the answers apart by them.
     */
    private static final int PERMISSION_STORAGE_REQUEST_CODE = 0x0031;
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 0x0032;
    private static final int CAMERA_REQUEST_CODE = 0x0033;
    /**
     * Bundle key for mCameraPath, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_CAMERA_PATH = "camera_path";

    /**
     * Stays "search" when the extra is missing or empty.
     */
    private String mActionType = ACTION_SEARCH;

    private View mPanelImage;
    private View mPanelAlbum;
    private TextView mBtnTitle;
    private RecyclerView mRvImage;
    private RecyclerView mRvAlbum;

    private ImageAdapter mImageAdapter;
    /**
     * Replaced as a whole by loadImages. It stays empty, and the folder list unbuilt, until
     * storage access is granted and at least one folder is found.
     */
    private ArrayList<Folder> mAlbumList = new ArrayList<>();
    /**
     * Absolute path of the file the camera was asked to write. It is set just before the capture
     * intent starts, is read in onActivityResult, and is null until the camera is first opened.
     */
    private String mCameraPath;
    /**
     * True from the start of a compress-and-upload until its outcome, so taps in between are
     * ignored.
     */
    private boolean mUploading = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagepicker);
        String actionType = getIntent().getStringExtra(EXTRA_ACTION_TYPE);
        // Only a non-empty extra replaces the default, so mActionType is never null or empty.
        if (!TextUtils.isEmpty(actionType)) {
            mActionType = actionType;
        }
        // A restored instance gets back the path of a capture still in progress.
        if (savedInstanceState != null) {
            mCameraPath = savedInstanceState.getString(STATE_CAMERA_PATH);
        }
        LogUtil.d("ImageSelector actionType:" + mActionType);
        // Views are found before the grid and the loaders use mRvImage, mBtnTitle and the panels,
        // so this order must hold.
        setupViews();
        initImageGrid();
        checkPermissionAndLoadImages();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this process; the path is needed when its result arrives.
        outState.putString(STATE_CAMERA_PATH, mCameraPath);
    }

    @Override
    protected void onDestroy() {
        // Hides the progress dialog only when an upload left it up, so a page closed mid-upload
        // does not leave it showing.
        if (mUploading) {
            ProgressDialogUtil.hideProgressDialog();
        }
        super.onDestroy();
    }

    private void setupViews() {
        mPanelImage = findViewById(R.id.panel_images);
        mPanelAlbum = findViewById(R.id.panel_album);
        mRvImage = findViewById(R.id.rv_image);
        mRvAlbum = findViewById(R.id.rv_album);
        mBtnTitle = findViewById(R.id.btn_title);

        // One image is picked by a tap, so there is no selection strip and no "next".
        findViewById(R.id.btn_next).setVisibility(View.GONE);
        findViewById(R.id.panel_preview).setVisibility(View.GONE);
        // The take-photo entry is shown whatever the permissions are; camera access is checked
        // only when it is tapped.
        findViewById(R.id.panel_take_photo).setVisibility(View.VISIBLE);

        findViewById(R.id.panel_back).setOnClickListener(v -> cancel());
        // The title and its arrow open the folder list; the inner back, the inner title and the
        // media button close it again.
        mBtnTitle.setOnClickListener(v -> showAlbumPanel(true));
        findViewById(R.id.ic_down).setOnClickListener(v -> showAlbumPanel(true));
        findViewById(R.id.btn_back_inner).setOnClickListener(v -> showAlbumPanel(false));
        findViewById(R.id.btn_title_inner).setOnClickListener(v -> showAlbumPanel(false));
        findViewById(R.id.btn_media).setOnClickListener(v -> showAlbumPanel(false));
        findViewById(R.id.btn_photo).setOnClickListener(v -> checkPermissionAndCamera());
    }

    private void initImageGrid() {
        // Three columns in portrait and five otherwise.
        int columns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 5;
        mRvImage.setLayoutManager(new GridLayoutManager(this, columns));
        mImageAdapter = new ImageAdapter(this, 1, true, false);
        mRvImage.setAdapter(mImageAdapter);
        ((SimpleItemAnimator) mRvImage.getItemAnimator()).setSupportsChangeAnimations(false);
        // Every select callback counts as a pick, whatever isAdd and selectedCount say; only the
        // tapped image's path is used.
        mImageAdapter.setOnImageSelectListener(new ImageAdapter.OnImageSelectListener() {
            @Override
            public void OnImageSelect(ArrayList<Image> images, Image image, boolean isAdd, int selectedCount) {
                // Single select: each tap is a pick.
                onImagePicked(image.getPath());
            }
        });
    }

    /**
     * Called only after folders have loaded, because the adapter is bound to the list mAlbumList
     * holds at that moment.
     */
    private void initFolderList() {
        mRvAlbum.setLayoutManager(new LinearLayoutManager(this));
        FolderAdapter folderAdapter = new FolderAdapter(this, mAlbumList);
        folderAdapter.setOnFolderSelectListener(new FolderAdapter.OnFolderSelectListener() {
            @Override
            public void OnFolderSelect(Folder folder) {
                // The grid is refreshed first, then the folder panel closes to reveal it.
                setFolder(folder);
                showAlbumPanel(false);
            }
        });
        mRvAlbum.setAdapter(folderAdapter);
    }

    private void setFolder(Folder folder) {
        mBtnTitle.setText(folder.getName());
        // Scrolls to the top before the new folder's images go in, so the grid does not open
        // partway down.
        mRvImage.scrollToPosition(0);
        mImageAdapter.refresh(folder.getImages(), folder.isUseCamera());
    }

    /**
     * The two panels exclude each other: after each call exactly one of them is visible.
     */
    private void showAlbumPanel(boolean show) {
        mPanelAlbum.setVisibility(show ? View.VISIBLE : View.GONE);
        mPanelImage.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open folder list, and only a second back leaves the page.
        if (mPanelAlbum.getVisibility() == View.VISIBLE) {
            showAlbumPanel(false);
            return;
        }
        cancel();
    }

    /**
     * The callers read their extras from the result intent without a null check, so even a
     * cancel carries one.
     */
    private void cancel() {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    // ---------------------------------------------------------------- picked image

    private void onImagePicked(String path) {
        // Ignores picks while a compress-and-upload runs, so only one upload is in flight at a
        // time.
        if (mUploading) {
            return;
        }
        // The path must name an existing regular file before any branch acts on it; otherwise a
        // toast appears and the page stays open.
        if (!new File(path).isFile()) {
            ToastUtil.show(getString(R.string.select_image_error));
            return;
        }
        // mActionType is never null here, so the string switch cannot throw.
        switch (mActionType) {
            case ACTION_UPLOAD:
            case ACTION_NEW_UPLOAD:
                uploadImage(path);
                break;
            case ACTION_COS_UPLOAD:
                // The local path is returned as it is; nothing is copied or compressed on this
                // branch.
                Intent data = new Intent();
                data.putExtra("cos_image_path", path);
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
            case ACTION_SEARCH:
            default:
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "图搜选择图片，进入裁剪页");
                Intent intent = RxActivity.createIntent(this);
                // The crop page reads a list extra, so the single path is wrapped in a one-element
                // ArrayList.
                intent.putStringArrayListExtra("select_result", new ArrayList<>(Collections.singletonList(path)));
                // Started without asking for a result, so this page stays underneath the crop
                // page.
                startActivity(intent);
                break;
        }
    }

    /**
     * Compresses like the search upload does (files up to 100 KB and GIFs are sent as they are)
     * and uploads the result. A failed compression uploads the original.
     */
    private void uploadImage(String path) {
        // Set before the dialog and the asynchronous compression, so any later tap is already
        // ignored.
        mUploading = true;
        ProgressDialogUtil.showProgressDialog(this);
        // source is kept so the upload callbacks can tell a compressed copy from the original.
        final File source = new File(path);
        ArrayList<File> files = new ArrayList<>();
        files.add(source);
        Luban.with(this)
                .load(files)
                .ignoreBy(100)
                .setTargetDir(getLubanDir())
                .setFocusAlpha(false)
                .filter(filePath -> !(TextUtils.isEmpty(filePath) || filePath.toLowerCase(Locale.US).endsWith(".gif")))
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file, String sourcePath) {
                        // file may be the original itself when compression was skipped;
                        // deleteCompressed compares paths, so the original is not removed then.
                        upload(file, source);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.d("ImageSelector compress failed: " + e.getMessage());
                        // Passing source as both arguments makes deleteCompressed keep the file
                        // after the upload.
                        upload(source, source);
                    }
                }).launch();
    }

    private void upload(final File file, final File source) {
        // If the page closes during compression, the upload is skipped; mUploading stays set, so
        // onDestroy still hides the dialog.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        // The stored login token goes along as a form parameter, and the file is sent under its
        // own name.
        params.put("token", SpUtils.getString(this, "token"));
        NetworkUtil.Companion.getInstance().doHttpPost(UPLOAD_URL, UPLOAD_QUERY, null, params, file, file.getName(), new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NotNull String response) {
                // The temporary compressed copy is removed in all three outcomes, before the
                // result is handled.
                deleteCompressed(file, source);
                String imageUrl = null;
                try {
                    // The reply is read as an AvatorInfo whose data field holds the image URL; a
                    // malformed body is logged and treated as having no URL.
                    AvatorInfo info = new Gson().fromJson(response, AvatorInfo.class);
                    imageUrl = info != null ? info.getData() : null;
                } catch (JsonParseException | IllegalStateException e) {
                    LogUtil.d("ImageSelector upload reply: " + e.getMessage());
                }
                // An empty or missing URL counts as a failure, so a caller never gets RESULT_OK
                // without imageUrl.
                if (TextUtils.isEmpty(imageUrl)) {
                    uploadFailed("上传图片返回无地址");
                } else {
                    finishWithImageUrl(imageUrl);
                }
            }

            @Override
            public void OnNetworkFail(@NotNull String response) {
                deleteCompressed(file, source);
                uploadFailed(response);
            }

            @Override
            public void OnNetworkServerError() {
                deleteCompressed(file, source);
                uploadFailed("服务器返回结果出错");
            }
        });
    }

    private void finishWithImageUrl(String imageUrl) {
        // Cleared before finishing, so onDestroy does not hide the dialog a second time.
        mUploading = false;
        ProgressDialogUtil.hideProgressDialog();
        Intent data = new Intent();
        // Callers read the URL under the key imageUrl.
        data.putExtra("imageUrl", imageUrl);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * The page stays open so the user can pick again.
     */
    private void uploadFailed(String reason) {
        // Clearing the flag lets the next tap start a new pick.
        mUploading = false;
        ProgressDialogUtil.hideProgressDialog();
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "上传图片Error:" + reason);
        // A page that is already finishing shows no toast.
        if (!isFinishing()) {
            ToastUtil.show(getString(R.string.upload_image_fail));
        }
    }

    private static void deleteCompressed(File file, File source) {
        // Compares absolute paths: when compression was skipped or failed, file is the user's own
        // image and must stay.
        if (!file.getAbsolutePath().equals(source.getAbsolutePath())) {
            file.delete();
        }
    }

    private String getLubanDir() {
        // Temporary output directory under the app's image cache, created on demand so the
        // compressor has somewhere to write.
        String path = MyApplication.getApplication().FILE_IMAGE_CACHE.getAbsolutePath() + MyApplication.PATH_TEMP_LUBAN;
        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return path;
    }

    // ---------------------------------------------------------------- album

    private String storagePermission() {
        // From API 33 on, image access is requested as READ_MEDIA_IMAGES; older versions use the
        // storage read permission.
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private void checkPermissionAndLoadImages() {
        // When access is already granted, images load at once; otherwise an explanation dialog
        // comes first and the system request follows only its confirm button.
        if (ContextCompat.checkSelfPermission(this, storagePermission()) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
            return;
        }
        PermissionUtil.showAndRequestPermissionDialog(this,
                getString(R.string.permission_media_storage_request),
                getString(R.string.permission_media_storage_request_msg),
                new PermissionUtil.OnPermissionDialogCallback() {
                    @Override
                    public void OnConfirmClick() {
                        // The answer arrives in onRequestPermissionsResult under
                        // PERMISSION_STORAGE_REQUEST_CODE.
                        ActivityCompat.requestPermissions(ImageSelectorActivity.this,
                                new String[]{storagePermission()}, PERMISSION_STORAGE_REQUEST_CODE);
                    }

                    @Override
                    public void OnCancelClick() {
                        // The camera still works without the album.
                    }
                });
    }

    private void loadImages() {
        ImageModel.loadImageForSDCard(this, new ImageModel.DataCallback() {
            @Override
            public void onSuccess(ArrayList<Folder> folders) {
                // Delivered on the loader's thread.
                runOnUiThread(() -> {
                    // The page may have closed while loading; a null or empty result leaves the
                    // grid and the folder list as they were.
                    if (isFinishing() || isDestroyed() || folders == null || folders.isEmpty()) {
                        return;
                    }
                    mAlbumList = folders;
                    initFolderList();
                    // The first folder is shown by default.
                    setFolder(mAlbumList.get(0));
                });
            }
        });
    }

    // ---------------------------------------------------------------- camera

    private void checkPermissionAndCamera() {
        // Like picks, the camera is blocked while an upload runs.
        if (mUploading) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
            return;
        }
        PermissionUtil.showAndRequestPermissionDialog(this,
                getString(R.string.permission_camera_request),
                getString(R.string.permission_camera_request_msg),
                new PermissionUtil.OnPermissionDialogCallback() {
                    @Override
                    public void OnConfirmClick() {
                        ActivityCompat.requestPermissions(ImageSelectorActivity.this,
                                new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
                    }

                    @Override
                    public void OnCancelClick() {
                    }
                });
    }

    /**
     * The photo goes to the app's own Pictures folder (a FileProvider path), which needs no
     * storage permission.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can handle the capture intent, only a toast appears.
        if (intent.resolveActivity(getPackageManager()) == null) {
            ToastUtil.show(getString(R.string.permission_camera));
            return;
        }
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Stops when external files storage is unavailable or the folder cannot be created.
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            ToastUtil.show(getString(R.string.select_image_error));
            return;
        }
        // The name comes from the capture time, formatted in Locale.US so the digits stay ASCII
        // whatever the device language is.
        String name = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        File photo = new File(dir, name);
        // Stored before launching, so onActivityResult and a restored instance know which file to
        // read.
        mCameraPath = photo.getAbsolutePath();
        // The authority must match the FileProvider declared as the package name plus
        // ".fileprovider"; getUriForFile throws otherwise.
        Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Lets the camera app write to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the camera request is handled here.
        if (requestCode != CAMERA_REQUEST_CODE) {
            return;
        }
        // An empty mCameraPath leaves photo null, and then nothing happens.
        File photo = TextUtils.isEmpty(mCameraPath) ? null : new File(mCameraPath);
        // A shot counts only with RESULT_OK and a file that has data; it then takes the same path
        // as a grid pick, so the action type applies.
        if (resultCode == Activity.RESULT_OK && photo != null && photo.length() > 0) {
            onImagePicked(photo.getAbsolutePath());
        } else if (photo != null && photo.length() == 0) {
            // The camera was left without a shot; drop the empty file.
            photo.delete();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array counts as a denial.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == PERMISSION_STORAGE_REQUEST_CODE) {
            if (granted) {
                loadImages();
            } else {
                // A denial offers the app's settings page instead of asking again.
                showSettingsDialog(R.string.permission_storage);
            }
        } else if (requestCode == PERMISSION_CAMERA_REQUEST_CODE) {
            if (granted) {
                openCamera();
            } else {
                showSettingsDialog(R.string.permission_camera);
            }
        }
    }

    private void showSettingsDialog(int messageId) {
        // A finishing page gets no dialog.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_failure)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok, (dialog, which) -> ImageDownLoadUtil.startAppSettings(this))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
