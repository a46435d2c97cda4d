/*
 * Lets the user pick photos or videos from device storage, or take one with the camera, then
 * uploads the result and returns the uploaded URLs to the caller as JSON. onCreate reads the
 * launch extras and builds the grid for the chosen media type. After a storage or camera
 * permission check, it loads folders through ImageModel or VideoModel and shows the first one. In
 * multi-select, changes flow from the grid adapter into mSelectedImages or mSelectedVideos and a
 * thumbnail strip; in single select, a tap hands off to ClipImageActivity. The next button uploads
 * the selection through TencentCosUpload on a small thread pool, and each CosFileUploadCallback
 * records its outcome and decrements remainingTasks until the last one builds the result intent
 * and finishes.
 */
package com.quadelin.shiji.imagesearch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.gson.Gson;
import com.quadelin.authlogin.tencent.cos.TencentCosUpload;
import com.quadelin.shiji.AppBaseActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.community.adapter.ImageThumbAdapter;
import com.quadelin.shiji.imagesearch.adapter.FolderAdapter;
import com.quadelin.shiji.imagesearch.adapter.ImageAdapter;
import com.quadelin.shiji.imagesearch.adapter.VideoAdapter;
import com.quadelin.shiji.imagesearch.adapter.VideoThumbAdapter;
import com.quadelin.shiji.imagesearch.entry.Folder;
import com.quadelin.shiji.imagesearch.entry.Image;
import com.quadelin.shiji.imagesearch.entry.Video;
import com.quadelin.shiji.imagesearch.model.ImageModel;
import com.quadelin.shiji.imagesearch.model.VideoModel;
import com.quadelin.shiji.imagesearch.utils.StringUtils;
import com.quadelin.utils.FileSizeUtil;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.PermissionUtil;
import com.quadelin.utils.SimpleDateFormatUtil;
import com.quadelin.utils.SpUtils;
import com.quadelin.utils.ToastUtil;
import com.quadelin.utils.VideoCompressorUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.Data;

public class MediaPickerActivity extends AppBaseActivity {

    // 拍照/录像输出文件路径
    private String mediaPath;
    /**
     * Request code for a capture that is uploaded right away. Both onRequestPermissionsResult and
     * onActivityResult branch on it, so a camera permission grant reopens the camera with the same
     * code.
     */
    public static final int CAMERA_REQUEST_CODE = 16;
    /**
     * Shared by the image and video storage permission requests. The result handler calls
     * loadMediaForSDCard, which picks the loader from mMediaType.
     */
    public static final int PERMISSION_WRITE_EXTERNAL_REQUEST_CODE = 17;
    public static final int PERMISSION_CAMERA_REQUEST_CODE = 18;
    /**
     * Request code for a capture started from the picker's camera button. Its result only rescans
     * the new file and reloads the image grid; nothing is uploaded.
     */
    public static final int MEDIA_PICKER_CAMERA_REQUEST_CODE = 19;
    /**
     * When this request returns, onActivityResult forwards its data to the caller with result code
     * 31 and finishes, whatever the result code.
     */
    public static final int SELECT_MUT_IMAGE_REQUEST_CODE = 22;

    /**
     * 选择图片
     */
    public final static int MEDIA_TYPE_PHOTO = 1;//图片
    public final static int MEDIA_TYPE_VIDEO = 2;//视频
    public final static int MEDIA_TYPE_CAMERA = 3;//直接拍照
    // 拍照类型：1-照片，2-视频
    public static final int CAPTURE_TYPE_PHOTO = 1;
    public static final int CAPTURE_TYPE_VIDEO = 2;

    /**
     * Launch extras in onCreate overwrite these defaults. isSingleSelect sends any tap to
     * ClipImageActivity instead of the thumbnail strip. mMaxCount is the denominator of the count
     * label: 2 chosen with a maximum of 9 shows "2/9".
     */
    private boolean isSingleSelect = true;
    private boolean canPreview = true;
    private int mMaxCount = 1;
    /**
     * Folders from the last storage scan. A loader callback replaces the whole list, and its first
     * entry is the folder shown after loading.
     */
    private ArrayList<Folder> mAlbumList = new ArrayList<>();
    /**
     * Folder now shown in the grid. setFolder compares against it so that picking the same folder
     * again reloads nothing.
     */
    private Folder mCrtFolder = null;

    /**
     * mPanelImage and mPanelAlbum are switched as a pair by showAlbumPanel, so the grid and the
     * folder list are never both visible.
     */
    private View mPanelImage;
    private View mPanelAlbum;
    /**
     * mPanelPreview and mPanelTakeType are switched as a pair by showSelectedImage. The preview
     * strip shows while anything is selected; the capture panel shows otherwise.
     */
    private View mPanelPreview;
    private View mPanelTakeType;
    private RecyclerView mRclThumb;
    private View mBtnBack;
    private TextView mBtnTitle;
    private TextView mBtnTitleInner;
    private View mBtnBackInner;
    private TextView mBtnNext;
    private RecyclerView mRclAlbum;
    private TextView mTxtChoose;

    private ImageAdapter mImageAdapter = null;
    private VideoAdapter mVideoAdapter = null;

    private ImageThumbAdapter mSelectedImageAdapter = null;
    private VideoThumbAdapter mSelectedVideoAdapter = null;
    /**
     * Items passed in under "selected". They are handed to the grid adapter after each load so
     * earlier choices appear checked.
     */
    private ArrayList<String> mReceiveSelected = null;
    /**
     * Mirrors of the adapter's selection. Each change clears and refills the same list object, so
     * a thumbnail adapter holding that object sees the new contents.
     */
    private ArrayList<Image> mSelectedImages = new ArrayList<>();
    private List<Video> mSelectedVideos = new ArrayList<>();

    private RecyclerView rvImage;
    private TextView mCbxMedia;
    private TextView mCbxPhoto;

    private GridLayoutManager mLayoutManager;
    /**
     * Set to 2 when a capture is requested, from camera mode or the camera button. The request-60
     * branch of onActivityResult reopens the camera only while it is 2, then sets it back to 1.
     */
    private int mPhotoType = MEDIA_TYPE_PHOTO;
    /**
     * Chooses which grid adapter initAllImage builds, which loader runs and which list the next
     * button uploads. Camera mode builds no grid adapter and goes straight to the camera
     * permission check.
     */
    private int mMediaType = MEDIA_TYPE_PHOTO;
    /**
     * Passed to openCamera on every capture path here. CAPTURE_TYPE_PHOTO uses
     * ACTION_IMAGE_CAPTURE; any other value uses ACTION_VIDEO_CAPTURE.
     */
    private int currentCaptureType = CAPTURE_TYPE_PHOTO;
    
    // 上传进度弹窗
    private AlertDialog mUploadingDialog;
    
    // 上传结果类
    @Data
    public static class UploadedResult {
        private Long id;
        /**
         * Comes from getUploadedType: 1 for an image MIME type, 2 for a video, null for anything
         * else.
         */
        private Integer type; // 1: 图片, 2: 视频
        private String url;

        /**
         * Local thumbnail file for videos. Uploads built with the three-argument callback
         * constructor leave it null.
         */
        private String thumbnailPath;

        public UploadedResult(Long id, Integer type, String url, String thumbnailPath) {
            this.id = id;
            this.type = type;
            this.url = url;
            this.thumbnailPath = thumbnailPath;
        }

        public UploadedResult() {
        }
    }
    
    /**
     * Filled by upload callbacks, which may run off the main thread. Each batch clears both lists
     * before any task is submitted, so results never mix across batches.
     */
    private final List<UploadedResult> uploadedResults = new ArrayList<>();
    private final List<UploadedResult> failedResults = new ArrayList<>();
    /**
     * Count of outstanding uploads in the current batch. Each batch sets it to its item count, and
     * each success or failure decrements it once. With three videos it goes 3, 2, 1, 0, and only
     * the third completion returns the result and finishes.
     */
    private final AtomicInteger remainingTasks = new AtomicInteger(0);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagepicker);
        // get data from intent
        if (getIntent() != null) {
            Bundle bdl = getIntent().getExtras();
            // Extras that are absent fall back to these defaults: a maximum of 0, multi-select, no
            // preview, and photo mode.
            mMaxCount = bdl.getInt("max_select_count", 0);
            isSingleSelect = bdl.getBoolean("is_single", false);
            canPreview = bdl.getBoolean("is_view_image", false);
            mReceiveSelected = bdl.getStringArrayList("selected");
            mMediaType = bdl.getInt("media_type", MEDIA_TYPE_PHOTO);
        }

        // setupViews must run first, because initAllImage sets the layout manager and adapter on
        // the rvImage found there.
        setupViews();
        initAllImage();
        if (mMediaType == MEDIA_TYPE_PHOTO) {
            checkPermissionAndLoadImages();
        } else if (mMediaType == MEDIA_TYPE_VIDEO) {
            checkPermissionAndLoadVideo();
        } else if (mMediaType == MEDIA_TYPE_CAMERA) {
            // Marks the camera as requested, so a return from request 60 with a negative result
            // opens it again.
            mPhotoType = 2;
            checkPermissionAndCamera(CAMERA_REQUEST_CODE);
        }
        // The page starts with the capture panel showing and the selection preview hidden.
        initPageStatus();
    }

    /**
     * initialize views
     */
    @Override
    protected void setupViews() {

        // Finds every panel and button and attaches the shared click listener. The title text and
        // button layout then depend on mMediaType, which onCreate has already read.
        mPanelImage = findViewById(R.id.panel_images);
        mPanelAlbum = findViewById(R.id.panel_album);
        mPanelPreview = findViewById(R.id.panel_preview);
        mPanelTakeType = findViewById(R.id.panel_take_photo);
        mRclThumb = (RecyclerView) findViewById(R.id.rv_image_thumb);

        mBtnBack = findViewById(R.id.panel_back);
        mBtnBack.setOnClickListener(mOnClickListener);

        mBtnBackInner = findViewById(R.id.btn_back_inner);
        mBtnBackInner.setOnClickListener(mOnClickListener);

        mRclAlbum = (RecyclerView) findViewById(R.id.rv_album);
        mTxtChoose = (TextView) findViewById(R.id.txt_choose);

        mBtnNext = (TextView) findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(mOnClickListener);

        mBtnTitle = (TextView) findViewById(R.id.btn_title);
        mBtnTitle.setOnClickListener(mOnClickListener);

        mBtnTitleInner = (TextView) findViewById(R.id.btn_title_inner);
        mBtnTitleInner.setOnClickListener(mOnClickListener);
        // Only photo and video modes set an inner title; camera mode keeps the layout's text.
        switch (mMediaType) {
            case MEDIA_TYPE_PHOTO:
                mBtnTitleInner.setText("图片");
                break;
            case MEDIA_TYPE_VIDEO:
                mBtnTitleInner.setText("视频");
                break;
        }

        rvImage = (RecyclerView) findViewById(R.id.rv_image);

        mCbxMedia = (TextView) findViewById(R.id.btn_media);
        mCbxMedia.setOnClickListener(mOnClickListener);
        mCbxPhoto = (TextView) findViewById(R.id.btn_photo);
        mCbxPhoto.setOnClickListener(mOnClickListener);
        // Video mode hides the camera button, so the media button loses its left alignment and
        // margin and is centred.
        if (mMediaType == MEDIA_TYPE_VIDEO) {
            mCbxPhoto.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layparams = (RelativeLayout.LayoutParams) mCbxMedia.getLayoutParams();
            layparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layparams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layparams.leftMargin = 0;
            mCbxMedia.setLayoutParams(layparams);
        }
    }

    /**
     * init all images
     */
    private void initAllImage() {

        // Three columns in portrait, five in landscape, decided once from the orientation at
        // creation.
        if (getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mLayoutManager = new GridLayoutManager(this, 3);
        } else {
            mLayoutManager = new GridLayoutManager(this, 5);
        }

        rvImage.setLayoutManager(mLayoutManager);

        // Only the adapter for the current media type is built and the other stays null, so every
        // use of mImageAdapter or mVideoAdapter is guarded by a mMediaType check.
        if (mMediaType == MEDIA_TYPE_PHOTO) {
            mImageAdapter = new ImageAdapter(this, mMaxCount, isSingleSelect, canPreview);
            rvImage.setAdapter(mImageAdapter);
            mImageAdapter.setOnImageSelectListener(onImageSelectListener());

        } else if (mMediaType == MEDIA_TYPE_VIDEO) {
            mVideoAdapter = new VideoAdapter(this, mMaxCount, isSingleSelect, canPreview);
            rvImage.setAdapter(mVideoAdapter);
            mVideoAdapter.setOnVideoSelectListener(onVideoSelectListener());
        }
        //selected images thumbnail
        mRclThumb.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // disable default animation
        ((SimpleItemAnimator) rvImage.getItemAnimator()).setSupportsChangeAnimations(false);

        if (mAlbumList != null && !mAlbumList.isEmpty()) {
            mAlbumList.add(new Folder(getResources().getString(R.string.community_imagepicker_all_image)));
        }

    }

    private void initFolderList() {
        // Returns early on an empty list so no empty folder panel is bound. Picking a folder shows
        // its media and switches back to the grid.
        if (mAlbumList == null || mAlbumList.isEmpty()) {
            return;
        }
        mRclAlbum.setLayoutManager(new LinearLayoutManager(this));
        FolderAdapter adapter = new FolderAdapter(this, mAlbumList, mMediaType);
        adapter.setOnFolderSelectListener(folder -> {
            setFolder(folder);
            showAlbumPanel(false);
        });
        mRclAlbum.setAdapter(adapter);
    }

    private void initPageStatus() {

        mPanelTakeType.setVisibility(View.VISIBLE);
        mPanelPreview.setVisibility(View.GONE);
    }

    /**
     * A null folder, or the folder already shown, is ignored. Otherwise the title, scroll position
     * and grid contents switch to the folder, and its isUseCamera flag goes to the adapter with
     * its items.
     */
    private void setFolder(Folder folder) {
        if (folder == null || mAlbumList == null || folder.equals(mCrtFolder)) {
            return;
        }
        mCrtFolder = folder;
        mBtnTitle.setText(folder.getName());
        rvImage.scrollToPosition(0);
        if (mMediaType == MEDIA_TYPE_PHOTO) {
            mImageAdapter.refresh(folder.getImages(), folder.isUseCamera());
        } else if (mMediaType == MEDIA_TYPE_VIDEO) {
            mVideoAdapter.refresh(folder.getVideos(), folder.isUseCamera());
        }
    }

    private void showAlbumPanel(boolean show) {
        if (show) {
            mPanelAlbum.setVisibility(View.VISIBLE);
            mPanelImage.setVisibility(View.GONE);
        } else {
            mPanelAlbum.setVisibility(View.GONE);
            mPanelImage.setVisibility(View.VISIBLE);
        }
    }

    private void showSelectedImage(boolean show) {
        if (show) {
            mPanelTakeType.setVisibility(View.GONE);
            mPanelPreview.setVisibility(View.VISIBLE);
        } else {
            mPanelPreview.setVisibility(View.GONE);
            mPanelTakeType.setVisibility(View.VISIBLE);
        }
    }

    private void finishPicker() {
        // Cancels with the launch intent as the result data, so the caller gets its own intent
        // back.
        setResult(Activity.RESULT_CANCELED, this.getIntent());
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_WRITE_EXTERNAL_REQUEST_CODE) {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so a first result of 0 or more
            // means granted.
            if (grantResults.length > 0 && grantResults[0] >= 0) {//允许
                loadMediaForSDCard();
            } else {//拒绝
                // A denial shows the settings dialog and sets the flag that makes later checks
                // skip the explanation dialog and request directly.
                showExceptionDialog(/*isStorage = */true);
                SpUtils.putBoolean(MyApplication.getAppContext(), "key_notification_permission_storage_image_picker", true);
            }
        } else if (requestCode == CAMERA_REQUEST_CODE || requestCode == MEDIA_PICKER_CAMERA_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Reopens the camera with the same request code, so onActivityResult can still
                // tell an uploading capture from a camera-button capture.
                openCamera(currentCaptureType, requestCode);
            } else {
                showExceptionDialog(/*isStorage = */false);
                SpUtils.putBoolean(MyApplication.getAppContext(), "key_notification_permission_storage_camera", true);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void showExceptionDialog(boolean isStorage) {
        // Title and message depend on which permission failed. The confirm button calls
        // startAppSettings; cancel only closes the dialog.
        String title = isStorage ? "获取存储权限失败" : "获取相机权限失败";
        String message = isStorage ? getApplicationContext().getString(R.string.permission_storage) : getApplicationContext().getString(R.string.permission_camera);
        AlertDialog dialog = makePermissionDialog(title, message, "去设置", "取消", new onPermissionRequestClick() {
            @Override
            public void onConfirmClick() {
                startAppSettings();
            }

            @Override
            public void onCancelClick() {

            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d("Picker, requestCode" + requestCode + " resultCode:" + resultCode);
        // Result codes are tested before request codes. A ClipImageActivity result, or any return
        // from the multi-image request, goes straight to the caller with code 31, whichever
        // request started it.
        if (resultCode == ClipImageActivity.CLIPIMAGE_RESULT_CODE || requestCode == SELECT_MUT_IMAGE_REQUEST_CODE) {
            setResult(31, data);
            finish();
        } else if (requestCode == MEDIA_PICKER_CAMERA_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                // Scanning adds the new photo to MediaStore. The grid reloads from the scan
                // callback, so the query runs after the file is indexed.
                MediaScannerConnection.scanFile(this, new String[]{new File(mediaPath).getAbsolutePath()}, new String[]{"image/jpeg"},
                        (path, uri) -> {
                            checkPermissionAndLoadImages();
                        });
            }
        } else if (requestCode == CAMERA_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Reads the file the camera wrote, at the path openCamera stored just before
                // launching it.
                File uploadedImage = new File(mediaPath);
                double capturedSize = FileSizeUtil.getFileOrFilesSize(uploadedImage, 3);
                // The size comes from FileSizeUtil in the unit picked by the argument 3, which the
                // toast calls MB. Anything above 25 skips the upload and closes the picker with
                // RESULT_CANCELED and no upload result.
                if (capturedSize <= 25) {
                    // A single capture is one task, so its one upload callback brings the counter
                    // to zero and returns the result.
                    remainingTasks.set(1);
                    uploadedResults.clear();
                    failedResults.clear();
                    MediaScannerConnection.scanFile(this, new String[]{uploadedImage.getAbsolutePath()}, new String[]{"image/jpeg"}, (path, uri) -> {
                        if (uri != null) {
                            // A MediaStore content URI ends in the row id, so a URI whose last
                            // segment is 57 gives image id 57. A missing or non-numeric segment
                            // returns without uploading.
                            String lastSubString = uri.getLastPathSegment();
                            if (lastSubString == null || !StringUtils.isNumeric(lastSubString)) {
                                return;
                            }
                            Long imageId = Long.parseLong(lastSubString);
                            // The scanner calls back on its own thread; the dialog needs this one's.
                            runOnUiThread(() -> showLoading(this, "图片上传中..."));
                            TencentCosUpload.getInstance().setContext(this);
                            // The callback records this photo with its MediaStore id and local
                            // path, in the same form as a gallery pick.
                            TencentCosUpload.getInstance().uploadFile(uploadedImage.getAbsolutePath(),
                                    new CosFileUploadCallback(imageId, "image/jpeg", uploadedImage.getAbsolutePath()));
                        }
                    });
                } else {
                    ToastUtil.show("CAMERA_REQUEST_CODE, 不支持超过25MB的图片");
                    finishPicker();
                }
            } else {
                // A cancelled or failed capture closes the picker.
                finishPicker();
            }
        } else if (resultCode == 103) {
            // Result code 103 is passed through to the caller unchanged, with no data.
            setResult(103);
            finish();
        } else if (requestCode == 60) {//打开相册设置页面
            // RESULT_OK is -1, so a negative code includes a normal OK return. With mPhotoType at
            // 2, the camera opens once and the flag resets so this does not repeat; any other code
            // finishes with RESULT_OK and no data.
            if (resultCode < 0) {
                if (mPhotoType == 2) {
                    checkPermissionAndCamera(MEDIA_PICKER_CAMERA_REQUEST_CODE);
                    mPhotoType = 1;
                }
            } else {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    private void checkPermissionAndCamera(int requestCode) {

        // If the permission is granted, the camera opens at once. If not, the first attempt shows
        // an explanation dialog whose confirm requests CAMERA. Once the user has cancelled that
        // dialog or denied a request, the flag is set and later attempts request directly. The
        // answer comes back to onRequestPermissionsResult with the same requestCode.
        if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera(currentCaptureType, requestCode);
        } else {
            if (!SpUtils.getBoolean(MyApplication.getAppContext(), "key_notification_permission_storage_camera")) {
                PermissionUtil.showAndRequestPermissionDialog(this, getResources().getString(R.string.permission_camera_request),
                        getResources().getString(R.string.permission_camera_request_msg), new PermissionUtil.OnPermissionDialogCallback() {
                            @Override
                            public void OnCancelClick() {
                                SpUtils.putBoolean(MyApplication.getAppContext(), "key_notification_permission_storage_camera", true);
                            }

                            @Override
                            public void OnConfirmClick() {
                                ActivityCompat.requestPermissions(MediaPickerActivity.this, new String[]{Manifest.permission.CAMERA}, requestCode);
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, requestCode);
            }
        }
    }

    private void checkPermissionAndLoadImages() {
        // Does nothing when external storage is not mounted. From API 33 it checks
        // READ_MEDIA_IMAGES, earlier WRITE_EXTERNAL_STORAGE, with the same explanation-dialog flag
        // scheme as the camera under its own key.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return;
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= 33) {
            granted = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        } else {
            granted = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            loadMediaForSDCard();
        } else {
            if (!SpUtils.getBoolean(MyApplication.getAppContext(), "key_notification_permission_storage_image_picker")) {
                // An exception while showing the dialog is only printed, and in that case no
                // permission is requested.
                try {
                    PermissionUtil.showAndRequestPermissionDialog(this, getResources().getString(R.string.permission_media_storage_request),
                            getResources().getString(R.string.permission_media_storage_request_msg), new PermissionUtil.OnPermissionDialogCallback() {
                                @Override
                                public void OnCancelClick() {
                                    SpUtils.putBoolean(MyApplication.getAppContext(), "key_notification_permission_storage_image_picker", true);
                                }

                                @Override
                                public void OnConfirmClick() {
                                    if (Build.VERSION.SDK_INT >= 33) {
                                        ActivityCompat.requestPermissions(MediaPickerActivity.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, PERMISSION_WRITE_EXTERNAL_REQUEST_CODE);
                                    } else {
                                        ActivityCompat.requestPermissions(MediaPickerActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_REQUEST_CODE);
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                if (Build.VERSION.SDK_INT >= 33) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, PERMISSION_WRITE_EXTERNAL_REQUEST_CODE);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_REQUEST_CODE);
                }
            }
        }
    }

    private void checkPermissionAndLoadVideo() {
        // Same flow as the image check, but with READ_MEDIA_VIDEO or READ_EXTERNAL_STORAGE and a
        // separate flag, so declining for videos leaves the image check unaffected.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return;
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= 33) {
            granted = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        } else {
            granted = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            loadMediaForSDCard();
        } else {
            if (!SpUtils.getBoolean(MyApplication.getAppContext(), "key_notification_permission_storage_video_picker")) {
                try {
                    PermissionUtil.showAndRequestPermissionDialog(this, getResources().getString(R.string.permission_media_storage_request),
                            getResources().getString(R.string.permission_media_storage_request_msg), new PermissionUtil.OnPermissionDialogCallback() {
                                @Override
                                public void OnCancelClick() {
                                    SpUtils.putBoolean(MyApplication.getAppContext(), "key_notification_permission_storage_video_picker", true);
                                }

                                @Override
                                public void OnConfirmClick() {
                                    if (Build.VERSION.SDK_INT >= 33) {
                                        ActivityCompat.requestPermissions(MediaPickerActivity.this, new String[]{Manifest.permission.READ_MEDIA_VIDEO}, PERMISSION_WRITE_EXTERNAL_REQUEST_CODE);
                                    } else {
                                        ActivityCompat.requestPermissions(MediaPickerActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_REQUEST_CODE);
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                if (Build.VERSION.SDK_INT >= 33) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_VIDEO}, PERMISSION_WRITE_EXTERNAL_REQUEST_CODE);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_REQUEST_CODE);
                }
            }
        }
    }

    private void loadMediaForSDCard() {
        // Camera mode loads image folders too. setFolder then refreshes no grid, because neither
        // adapter branch matches that mode.
        if (mMediaType == MEDIA_TYPE_PHOTO || mMediaType == MEDIA_TYPE_CAMERA) {
            loadImageForSDCard();
        } else if (mMediaType == MEDIA_TYPE_VIDEO) {
            loadVideoForSDCard();
        }
    }

    /**
     * load photos
     */
    private void loadImageForSDCard() {
        // The model's callback may arrive off the main thread. mAlbumList is replaced there, and
        // all view work is posted with runOnUiThread.
        ImageModel.loadImageForSDCard(this, new ImageModel.DataCallback() {
            @Override
            public void onSuccess(ArrayList<Folder> folders) {
                mAlbumList = folders;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAlbumList == null || mAlbumList.isEmpty()) {
                            return;
                        }

                        initFolderList();
                        // The first folder the model returns is the one shown.
                        setFolder(mAlbumList.get(0));

                        if (mSelectedImages != null && mImageAdapter != null) {
                            // Applies the preselected items after the grid is filled, then clears
                            // the local mirror; the next select event refills it.
                            mImageAdapter.setSelectedIds(mReceiveSelected);
                            mSelectedImages.clear();
                        }
                    }
                });
            }
        });
    }

    /**
     * load videos
     */
    private void loadVideoForSDCard() {
        VideoModel.loadVideoForSDCard(this, new VideoModel.DataCallback() {
            @Override
            public void onSuccess(List<Folder> videos) {
                // Same flow as loadImageForSDCard, using the video model and adapter.
                mAlbumList = (ArrayList<Folder>) videos;
                runOnUiThread(() -> {
                    if (mAlbumList == null || mAlbumList.isEmpty())  {
                        return;
                    }
                    initFolderList();
                    setFolder(mAlbumList.get(0));

                    if (mSelectedVideos != null && mVideoAdapter != null) {
                        mVideoAdapter.setSelectedIds(mReceiveSelected);
                        mSelectedVideos.clear();
                    }
                });
            }
        });
    }

    private ImageAdapter.OnImageSelectListener onImageSelectListener() {
        return new ImageAdapter.OnImageSelectListener() {
            @Override
            public void OnImageSelect(ArrayList<Image> images, Image image, boolean isAdd, int selectedCount) {
                // In single select, a tap opens the cropper for the tapped image, and the
                // adapter's selection list is ignored.
                if (isSingleSelect) {
                    doSingleSelect(image);
                } else {
                    mSelectedImages.clear();
                    mSelectedImages.addAll(images);
                    // The label shows the size of the adapter's list over the maximum, for example
                    // "3/9".
                    mTxtChoose.setText(images.size() + "/" + mMaxCount);
                    // The thumbnail adapter is built on the first multi-select event and reused.
                    // It is handed mSelectedImages itself, so later refills only need
                    // setDataSource.
                    if (mSelectedImageAdapter == null) {
                        mSelectedImageAdapter = new ImageThumbAdapter(MediaPickerActivity.this, mSelectedImages);
                        mSelectedImageAdapter.setOnThumbDeleteListener(new ImageThumbAdapter.OnThumbDeleteListener() {
                            @Override
                            public void onThumbDelete(ArrayList<Image> images, Image image, int pos) {
                                // A delete in the strip reports the remaining list and the
                                // position. The grid is told to unselect that position so both
                                // views agree.
                                mSelectedImages.clear();
                                mSelectedImages.addAll(images);
                                mImageAdapter.unSelectImage(pos);
                            }
                        });
                    } else {
                        mSelectedImageAdapter.setDataSource(mSelectedImages);
                    }
                    mRclThumb.setAdapter(mSelectedImageAdapter);
                    // The strip shows while selectedCount is above zero; at zero the capture panel
                    // comes back.
                    if (selectedCount > 0) {
                        showSelectedImage(true);
                    } else {
                        showSelectedImage(false);
                    }
                }
            }
        };
    }

    private VideoAdapter.OnVideoSelectListener onVideoSelectListener() {
        return new VideoAdapter.OnVideoSelectListener() {
            @Override
            public void OnVideoSelect(List<Video> videos, Video video, boolean isAdd, int selectedCount) {
                // Video version of the image listener, using VideoThumbAdapter, unSelectVideo and
                // mSelectedVideos in the same way.
                if (isSingleSelect) {
                    doSingleSelect(video);
                } else {
                    mSelectedVideos.clear();
                    mSelectedVideos.addAll(videos);
                    mTxtChoose.setText(videos.size() + "/" + mMaxCount);
                    if (mSelectedVideoAdapter == null) {
                        mSelectedVideoAdapter = new VideoThumbAdapter(MediaPickerActivity.this, mSelectedVideos);
                        mSelectedVideoAdapter.setOnThumbDeleteListener(new VideoThumbAdapter.OnThumbDeleteListener() {
                            @Override
                            public void onThumbDelete(List<Video> videos, Video video, int pos) {
                                mSelectedVideos.clear();
                                mSelectedVideos.addAll(videos);
                                mVideoAdapter.unSelectVideo(pos);
                            }
                        });
                    } else {
                        mSelectedVideoAdapter.setDataSource(mSelectedVideos);
                    }
                    mRclThumb.setAdapter(mSelectedVideoAdapter);
                    if (selectedCount > 0) {
                        showSelectedImage(true);
                    } else {
                        showSelectedImage(false);
                    }
                }
            }
        };
    }

    private void doSingleSelect(Image image) {
        // Wraps the single path in a list for ClipImageActivity. Its result returns through the
        // CLIPIMAGE_RESULT_CODE branch of onActivityResult and is forwarded with code 31.
        ArrayList<String> selectImages = new ArrayList<>();
        selectImages.add(image.getPath());
        ClipImageActivity.openActivity(this, ClipImageActivity.CLIPIMAGE_REQUEST_CODE, true, false, selectImages);
    }

    private void doSingleSelect(Video video) {
        // Videos are handed to ClipImageActivity in the same way as images.
        ArrayList<String> selectVideos = new ArrayList<>();
        selectVideos.add(video.getPath());
        ClipImageActivity.openActivity(this, ClipImageActivity.CLIPIMAGE_REQUEST_CODE, true, false, selectVideos);
    }

    private void openCamera(int type, int requestCode) {
        Intent intent;
        if (type == CAPTURE_TYPE_PHOTO) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // An EXTRA_VIDEO_QUALITY of 0 asks the camera app for low quality.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        }

        // If no installed app handles the capture intent, nothing starts and the picker stays
        // open.
        if (intent.resolveActivity(getPackageManager()) != null) {
            File tempFile = null;
            try {

                if (type == CAPTURE_TYPE_PHOTO) {
                    tempFile = createImageFile();
                } else if (type == CAPTURE_TYPE_VIDEO) {
                    tempFile = createVideoFile();
                }
            } catch (IOException e) {
                // If creating the file throws, tempFile stays null and no capture starts.
                e.printStackTrace();
            }

            if (tempFile != null) {
                //save the absolute path
                mediaPath = tempFile.getAbsolutePath();
                // The file is shared through the app's FileProvider under the package name plus
                // ".fileprovider", and the write grant lets the camera app fill it. mediaPath is
                // stored first so onActivityResult can find the file.
                Uri photoURI = FileProvider.getUriForFile(
                        this,
                        getPackageName() + ".fileprovider",
                        tempFile
                );
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, requestCode);
            }
        }
    }

    // 创建拍照图片文件
    private File createImageFile() throws IOException {
        // The file goes in the public Pictures directory, which is created if missing. The file is
        // only named here, not created on disk; the camera app writes it.
        String timeStamp = "JPEG_" + SimpleDateFormatUtil.generateTimestamp();
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        return new File(storageDir, "JPEG_" + timeStamp + ".jpg");
    }

    // 创建视频临时文件
    private File createVideoFile() throws IOException {
        // Unlike createImageFile, File.createTempFile creates an empty file at once, inserting a
        // generated part between the prefix and ".mp4".
        String timeStamp = "VIDEO_" + SimpleDateFormatUtil.generateTimestamp();
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        return File.createTempFile(timeStamp, ".mp4", storageDir);
    }
    
    private void processImage(List<Image> selectedImages) {
        // Runs at most three upload-starting tasks at a time. The counter and lists are reset
        // before any task is submitted, so callbacks from this batch find them ready.
        ExecutorService executor = Executors.newFixedThreadPool(3);
        
        remainingTasks.set(selectedImages.size());
        uploadedResults.clear();
        failedResults.clear();

        showLoading(this, "图片上传中...");
        for (Image image : selectedImages) {
            // 提交上传任务到线程池
            executor.execute(() -> {
                TencentCosUpload.getInstance().setContext(this);
                // Each task only starts an upload. Completion is reported through
                // CosFileUploadCallback, not by the task ending.
                TencentCosUpload.getInstance().uploadFile(image.getPath(), new CosFileUploadCallback(Long.valueOf(image.getId()), image.getMimeType(), image.getPath()));
            });
        }
        // shutdown lets the queued tasks run but accepts no new ones, so the pool's threads end
        // once the work is done.
        executor.shutdown();
    }

    // 处理视频：压缩 -> 上传 -> 等待所有任务完成
    public void processVideos(List<Video> selectedVideos) {
        // 创建固定大小线程池
        ExecutorService executor = Executors.newFixedThreadPool(3); // 可根据设备性能调整
        
        // Same batch reset as processImage, with one task per video, each counted once whether
        // compression fails, the upload fails or it succeeds.
        remainingTasks.set(selectedVideos.size());
        uploadedResults.clear();
        failedResults.clear();

        showLoading(this, "视频上传中...");

        for (Video video : selectedVideos) {
            // The thumbnail is built on the calling thread before the task is queued. It is null
            // when no frame could be read or the write failed, and the result then carries no
            // thumbnail.
            String thumbnailPath = generateVideoThumbnail(video.getPath()); // 同步生成缩略图
            LogUtil.d("COMPRESS", "videoPath: " + video.getPath() + "thumbnailPath: " + thumbnailPath);
            Uri videoUri = Uri.parse(video.getPath());
            // 提交压缩和上传任务到线程池
            executor.execute(() -> {
            
                try {
                    // Compressed output goes to a fresh temp file in the cache directory.
                    VideoCompressorUtil.compressVideo(
                        this,
                        videoUri,
                        createTempFile(), // 临时输出路径
                        VideoCompressorUtil.Quality.MEDIUM, // 选择适合的质量
                        new VideoCompressorUtil.CompressionCallback() {
                            @Override
                            public void onSuccess(File compressedFile) {
                                LogUtil.d("COMPRESS", "压缩成功, fileName: " + compressedFile.getName() + ", fileSize: " + compressedFile.length() + "file.path: " + compressedFile.getPath());
                                // 上传压缩后的文件
                                TencentCosUpload.getInstance().setContext(MediaPickerActivity.this);
                                // The compressed file is what gets uploaded, but the recorded id,
                                // MIME type and failure path still come from the original video.
                                TencentCosUpload.getInstance().uploadFile(compressedFile.getPath(), new CosFileUploadCallback(Long.valueOf(video.getId()), video.getMimeType(), video.getPath(), thumbnailPath));
                            }
        
                            @Override
                            public void onFailure(String error) {
                                LogUtil.e("COMPRESS", "压缩失败: " + error);
                                
                                // 压缩失败也算失败
                                handleUploadFail(video.getId(), video.getMimeType(), video.getPath(), thumbnailPath);
                            }
        
                        }
                    );
                } catch (Exception e) {
                    // If compressVideo or createTempFile throws, the original video is uploaded
                    // instead.
                    LogUtil.e("COMPRESS", "压缩失败, 直接上传原视频: " + e.getMessage());

                    TencentCosUpload.getInstance().setContext(this);
                    TencentCosUpload.getInstance().uploadFile(video.getPath(), new CosFileUploadCallback(Long.valueOf(video.getId()), video.getMimeType(), video.getPath(), thumbnailPath));
                }
            });
        }
        executor.shutdown();
        
    }
    
    // 上传失败回调处理
    private void handleUploadFail(Long videoId, String mimeType, String originalPath, String thumbnailPath) {
        // Records the failure with the original path as url and counts the task as completed.
        UploadedResult uploadedResult = new UploadedResult(videoId, this.getUploadedType(mimeType), originalPath, thumbnailPath);
        failedResults.add(uploadedResult);
        checkIfAllCompleted();
    }

    private void checkIfAllCompleted() {
        // decrementAndGet is atomic, so only one caller sees zero. The result is built and finish
        // is called once per batch.
        if (remainingTasks.decrementAndGet() == 0) {      
            
            LogUtil.d("MediaPicker", "成功数量：" + uploadedResults.size());
            LogUtil.d("MediaPicker", "失败数量：" + failedResults.size());

            // 只返回上传成功的结果，失败的不处理
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            JSONArray jsonArray = new JSONArray();
            try {
                for (UploadedResult uploadedResult: uploadedResults) {
                    JSONObject jsonObject = new JSONObject();
                    // JSONObject.put with a null value removes the key. So an entry with no
                    // thumbnail has no "uploadedImageUrl", and an unknown MIME type drops "type".
                    // A video entry looks like {"type":2,"uploadedUrl":remote URL,"id":media
                    // id,"uploadedImageUrl":local thumbnail path}.
                    jsonObject.put("type", uploadedResult.getType());
                    jsonObject.put("uploadedUrl", uploadedResult.getUrl());
                    jsonObject.put("id", uploadedResult.getId());
                    jsonObject.put("uploadedImageUrl", uploadedResult.getThumbnailPath());
                    jsonArray.put(jsonObject);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 放入extras
            bundle.putString("upload_result", jsonArray.toString());
            intent.putExtras(bundle);
            
            // The dialog is dismissed before finish.
            hideLoading();
            // 返回结果
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
    
    private Integer getUploadedType(String mimeType) {
        // Matches by prefix: "image/jpeg" gives 1, "video/mp4" gives 2, and anything else gives
        // null.
        if (mimeType.startsWith("image")) {
            return 1;
        } else if (mimeType.startsWith("video")) {
            return 2;
        }
        return null;
    }
    
    /**
     * One instance per uploaded file. It carries the original item's id, MIME type, local path
     * and, for videos, the thumbnail, so the outcome can be recorded without looking the item up
     * again. Both outcomes end in checkIfAllCompleted.
     */
    public class CosFileUploadCallback implements TencentCosUpload.CosFileUpload {
        private Long originalId;
        private String originalMimeType;
        private String originalPath;
        private String thumbnailPath;

        /**
         * Form used for photos; thumbnailPath stays null.
         */
        public CosFileUploadCallback(Long originalId, String originalMimeType, String originalPath) {
            this.originalId = originalId;
            this.originalMimeType = originalMimeType;
            this.originalPath = originalPath;
        }

        public CosFileUploadCallback(Long originalId, String originalMimeType, String originalPath, String thumbnailPath) {
            this.originalId = originalId;
            this.originalMimeType = originalMimeType;
            this.originalPath = originalPath;
            this.thumbnailPath = thumbnailPath;
        }

        @Override
        public void onUploadFail() {
            LogUtil.e("CosFileUploadCallback, onUploadFail");
            // On failure, the result keeps the local path as its url.
            UploadedResult uploadedResult = new UploadedResult(originalId, getUploadedType(originalMimeType), originalPath, thumbnailPath);
            failedResults.add(uploadedResult);
            checkIfAllCompleted();
        }

        @Override
        public void onUploadSuccess(String uploadedUrl) {
            LogUtil.d("CosFileUploadCallback, onUploadSuccess, url: " + uploadedUrl);
            // On success, the result stores the remote URL in place of the local path.
            UploadedResult uploadedResult = new UploadedResult(originalId, getUploadedType(originalMimeType), uploadedUrl, thumbnailPath);
            uploadedResults.add(uploadedResult);
            checkIfAllCompleted();
        }
    }

    private File createTempFile() throws IOException {
        // Output target for compression: a new file in the cache directory named compressed_, a
        // generated part, then .mp4.
        return File.createTempFile("compressed_", ".mp4", getCacheDir());
    }

    private String generateVideoThumbnail(String videoPath) {
        // Makes a MINI_KIND frame from the video. The JPEG goes to a thumbnails folder in the
        // cache directory, named by the current time in milliseconds, at quality 80.
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(
            videoPath,
            MediaStore.Images.Thumbnails.MINI_KIND
        );
        
        if (thumbnail != null) {
            File thumbDir = new File(getCacheDir(), "thumbnails");
            if (!thumbDir.exists()) {
                thumbDir.mkdirs();
            }
            
            File thumbFile = new File(thumbDir, "thumb_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(thumbFile)) {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, fos);

                return thumbFile.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();

                return null;
            }
        }

        return null;
    }

    public void showLoading(Activity activity, String message) {
        // Does nothing while the activity is finishing or destroyed. The message is set only when
        // the dialog is first built, so a reused dialog keeps its earlier text. It is not
        // cancelable and stays up until hideLoading.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            LogUtil.d("showLoading");
            if (mUploadingDialog == null) {
              View progressView = LayoutInflater.from(MyApplication.getAppContext()).inflate(R.layout.rn_progress_dialog, null);

              TextView progressText = progressView.findViewById(R.id.tv_precent);
              progressText.setText(message);

              AlertDialog.Builder builder = new AlertDialog.Builder(activity);
              builder.setView(progressView);
              mUploadingDialog = builder.create();

              mUploadingDialog.setCancelable(false);
            }  

            try {
              // Errors from showing the dialog are printed, and the upload continues without it.
              if (!mUploadingDialog.isShowing()) {
                  mUploadingDialog.show();
              }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.d("not show!");
        }
    }
    
    public void hideLoading() {
        // The field is reset only when the dialog was showing; a built but hidden dialog is kept
        // and reused.
        if (mUploadingDialog != null && mUploadingDialog.isShowing()) {
            mUploadingDialog.dismiss();
            mUploadingDialog = null;
        }
    }

    /**
     * One listener serves every button and dispatches on the view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.panel_back:
                    // Back from the grid cancels the picker. The inner back and title buttons only
                    // close the folder list.
                    finishPicker();
                    break;

                case R.id.btn_title:
                    showAlbumPanel(true);
                    break;

                case R.id.btn_title_inner:
                    showAlbumPanel(false);
                    break;

                case R.id.btn_back_inner:
                    showAlbumPanel(false);
                    break;

                case R.id.btn_next:
                    // Uploads whatever the grid adapter holds as selected in the current mode;
                    // camera mode matches neither branch and does nothing.
                    if (mMediaType == MEDIA_TYPE_PHOTO) {
                        ArrayList<Image> selectImages = mImageAdapter.getSelectImages();
                        LogUtil.d("selectImages: " + new Gson().toJson(selectImages));
                        processImage(selectImages);
                    } else if (mMediaType == MEDIA_TYPE_VIDEO) {
                        List<Video> selectVideos = mVideoAdapter.getSelectVideos();
                        LogUtil.d("selectVideos: " + new Gson().toJson(selectVideos));
                        processVideos(selectVideos);
                    }
                    break;

                case R.id.btn_photo:
                    // Marks the camera as requested. The capture uses
                    // MEDIA_PICKER_CAMERA_REQUEST_CODE, so the new photo is added to the grid
                    // rather than uploaded.
                    mPhotoType = 2;
                    checkPermissionAndCamera(MEDIA_PICKER_CAMERA_REQUEST_CODE);
                    break;

                default:
                    break;
            }
        }
    };
}
