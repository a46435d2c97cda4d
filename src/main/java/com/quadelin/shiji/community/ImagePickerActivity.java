/*
 * Lets the user pick images from on-device albums or take a new photo, then passes the chosen
 * paths to a clipping or editing screen and relays their results back to the caller. onCreate
 * reads the launch extras, builds the views and the grid adapter, and checks the storage
 * permission. It then loads folders through ImageModel, fills the album list and shows the first
 * folder. A single selection goes straight to ClipImageActivity. A multiple selection is mirrored
 * in mSelectedImages and a horizontal thumbnail strip, and the next button sends those paths to
 * ImageEditActivity. The camera path checks the camera permission, creates a file in the public
 * Pictures directory, hands the camera app a FileProvider URI, then sends the photo to the media
 * scanner and on to clipping or editing.
 */
package com.quadelin.shiji.community;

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
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.os.EnvironmentCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.eventbus.EventBusHelper;
import com.quadelin.eventbus.EventBusMessage;
import com.quadelin.shiji.AppBaseActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.community.adapter.ImageThumbAdapter;
import com.quadelin.shiji.imagesearch.ClipImageActivity;
import com.quadelin.shiji.imagesearch.adapter.FolderAdapter;
import com.quadelin.shiji.imagesearch.adapter.ImageAdapter;
import com.quadelin.shiji.imagesearch.entry.Folder;
import com.quadelin.shiji.imagesearch.entry.Image;
import com.quadelin.shiji.imagesearch.model.ImageModel;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.PermissionUtil;
import com.quadelin.utils.SpUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImagePickerActivity extends AppBaseActivity {
    /**
     * When the activity is launched, onCreate replaces both defaults with the "is_single" and
     * "is_view_image" extras, which become false if the keys are absent.
     */
    private boolean isSingleSelect = true;
    private boolean canPreview = true;
    private RecyclerView rvImage;
    /**
     * Grid for the image thumbnails: 3 columns in portrait, 5 in any other orientation, chosen in
     * initAllImage.
     */
    private GridLayoutManager mLayoutManager;
    /**
     * mPanelImage and mPanelAlbum are shown one at a time by showAlbumPanel.
     */
    private View mPanelImage;
    private View mPanelAlbum;
    /**
     * mPanelPreview and mPanelTakeType are shown one at a time by showSelectedImage and
     * initPageStatus.
     */
    private View mPanelPreview;
    private View mPanelTakeType;
    private RecyclerView mRclAlbum;
    private View mBtnBack;
    private View mBtnBackInner;
    private TextView mTxtChoose;
    private TextView mBtnNext;
    private TextView mBtnAlbum;
    private TextView mBtnAlbumInner;
    private ImageView mIcArrow;
    private ImageView mIcArrowInner;
    private TextView mCbxMedia;
    private TextView mCbxPhoto;
    private RecyclerView mRclThumb;
    /**
     * Absolute path of the file handed to the camera app; it is saved in onSaveInstanceState so
     * onActivityResult can still read it if the activity is recreated while the camera is in
     * front.
     */
    private String mPhotoPath;
    /**
     * Request codes passed to startActivityForResult and requestPermissions;
     * onRequestPermissionsResult and onActivityResult branch on them.
     */
    public static final int CAMERA_REQUEST_CODE = 0x0010;
    public static final int PERMISSION_CAMERA_REQUEST_CODE = 0x0012;
    public static final int PERMISSION_WRITE_EXTERNAL_REQUEST_CODE = 0x0011;
    public static final int PERMISSION_OPEN_CAMERA_REQUEST_CODE = 0x0012;
    public static final int SELECT_IMAGE_REQUEST_CODE = 0x0015;
    public static final int SELECT_MUT_IMAGE_REQUEST_CODE = 0x0016;

    /**
     * Upper limit for multiple selection, passed to ImageAdapter and shown in the "selected/max"
     * counter; onCreate overwrites it with the "max_select_count" extra, which falls back to 0.
     */
    private int mMaxCount = 1;
    /**
     * Folder currently shown in the grid; setFolder compares against it with equals so that
     * choosing the same folder again does nothing.
     */
    private Folder mCrtFolder = null;
    private FolderAdapter mFolderAdapter = null;
    /**
     * Replaced wholesale by the list that ImageModel delivers in loadImageForSDCard.
     */
    private ArrayList<Folder> mAlbumList = new ArrayList<>();
    private ImageAdapter mImageAdapter = null;
    private ImageThumbAdapter mSelectedImageAdapter = null;
    /**
     * Paths that the caller wants preselected, taken from the "selected" extra; null when that
     * extra is absent.
     */
    private ArrayList<String> mReceiveSelectedImages = null;
    /**
     * Mirror of the adapter's current multiple selection, also used as the thumbnail adapter's
     * data source, so it is cleared and refilled in place rather than reassigned.
     */
    private ArrayList<Image> mSelectedImages = new ArrayList<>();

    /**
     * Set to 2 when the photo button is tapped; if the editor later returns a negative result
     * code, onActivityResult reopens the camera once and sets this back to 1.
     */
    private int mPhotoType = 1;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera file path across process death or recreation; onCreate reads it
        // back under the same key.
        outState.putString("photo_path", mPhotoPath);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString("photo_path");
        }
        // Registers for EventBus messages handled in onMessageEvent; onDestroy passes false to
        // undo this.
        EventBusHelper.register(this, true);
        setContentView(R.layout.activity_imagepicker);
        if (getIntent() != null) {
            // Keys match those written by dataPackages; absent keys fall back to 0, false or null.
            Bundle dataBundle = getIntent().getExtras();
            mMaxCount = dataBundle.getInt("max_select_count", 0);
            isSingleSelect = dataBundle.getBoolean("is_single", false);
            canPreview = dataBundle.getBoolean("is_view_image", false);
            mReceiveSelectedImages = dataBundle.getStringArrayList("selected");
        }
        // Pushes this activity onto the shared community list and stores its 1-based position,
        // which is the list size after the add; for example, the third activity pushed gets index
        // 3. onDestroy removes it by this index, and message tag 111 compares against it.
        MyApplication.getCommunityActivities().add(this);
        setInCommunityStackIndex(MyApplication.getCommunityActivities().size());
        // setupViews must run first because initAllImage uses rvImage and mRclThumb. initAllImage
        // must create mImageAdapter before loading, because the load callback calls setFolder,
        // which calls refresh on that adapter.
        setupViews();
        initAllImage();
        checkPermissionAndLoadImages();
        initPageStatus();
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.register(this, false);
        // Removes this activity's entry using the index recorded in onCreate, before the base
        // class tears down.
        MyApplication.removeCommunityActivitiesByIndex(getInCommunityStackIndex());
        super.onDestroy();
    }

    @NonNull
    public static Bundle dataPackages(boolean isSingle, boolean isViewImage, boolean isCamera, int maxCount, ArrayList<String> selectedImages) {
        Bundle dataBundle = new Bundle();
        dataBundle.putBoolean("is_single", isSingle);
        dataBundle.putBoolean("is_view_image", isViewImage);
        dataBundle.putBoolean("is_camera", isCamera);
        dataBundle.putInt("max_select_count", maxCount);
        dataBundle.putStringArrayList("selected", selectedImages);
        return dataBundle;
    }

    /**
     * Launches the picker without expecting a result back.
     */
    public static void startActivity(Activity mActivity, boolean isSingle, boolean permitPreview, boolean isCamera,
                                     int maxCount, ArrayList<String> selectedImages) {
        Intent intent = new Intent(mActivity, ImagePickerActivity.class);
        Bundle dataBundle = dataPackages(isSingle, permitPreview, isCamera, maxCount, selectedImages);
        intent.putExtras(dataBundle);
        mActivity.startActivity(intent);
    }

    /**
     * Launches the picker for a result; the caller's onActivityResult receives requestCode
     * together with the code this activity sets before finishing.
     */
    public static void openActivity(Activity mActivity, int requestCode, boolean isSingle, boolean permitPreview, boolean isCamera,
                                    int maxCount, ArrayList<String> selectedImages) {
        Intent intent = new Intent(mActivity, ImagePickerActivity.class);
        Bundle dataBundle = dataPackages(isSingle, permitPreview, isCamera, maxCount, selectedImages);
        intent.putExtras(dataBundle);
        mActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Cordova variant: the result is routed to cordovaPlugin's onActivityResult under requestCode
     * instead of to an Activity.
     */
    public static void openActivity(CordovaInterface cordova, CordovaPlugin cordovaPlugin, int requestCode, boolean isSingle,
                                    boolean permitPreview, boolean isCamera, int maxCount, ArrayList<String> selectedImages) {
        Intent intent = new Intent(cordova.getContext(), ImagePickerActivity.class);
        Bundle dataBundle = dataPackages(isSingle, permitPreview, isCamera, maxCount, selectedImages);
        intent.putExtras(dataBundle);
        cordova.startActivityForResult(cordovaPlugin, intent, requestCode);
    }

    /**
     * Loads images only when external storage is mounted; otherwise nothing is requested and the
     * grid stays empty. API 33 and above checks READ_MEDIA_IMAGES, and older versions check
     * WRITE_EXTERNAL_STORAGE.
     */
    private void checkPermissionAndLoadImages() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            int ret;
            if (Build.VERSION.SDK_INT >= 33) {
                ret = ContextCompat.checkSelfPermission(this.getApplication(), Manifest.permission.READ_MEDIA_IMAGES);
            } else {
                ret = ContextCompat.checkSelfPermission(this.getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // 0 is PackageManager.PERMISSION_GRANTED, so images load at once when the permission
            // is already held.
            if (ret == 0) {
                loadImageForSDCard();
            } else {
                // Stays false until the user cancels the explanation dialog or denies the system
                // request. Once it is true, the explanation is skipped and the system request is
                // made directly.
                boolean isFirst = (boolean) SpUtils.getBoolean(MyApplication.getAppContext(), "key_notification_permission_storage_image_picker");
                if (!isFirst) {
                    try {
                        // Shows an in-app explanation first. Confirming triggers the system
                        // request, whose answer arrives in onRequestPermissionsResult under
                        // PERMISSION_WRITE_EXTERNAL_REQUEST_CODE on both API branches.
                        PermissionUtil.showAndRequestPermissionDialog(
                                ImagePickerActivity.this,
                                getResources().getString(R.string.permission_media_storage_request),
                                getResources().getString(R.string.permission_media_storage_request_msg),
                                new PermissionUtil.OnPermissionDialogCallback() {
                                    @Override
                                    public void OnConfirmClick() {
                                        if (Build.VERSION.SDK_INT >= 33) {
                                            ActivityCompat.requestPermissions(ImagePickerActivity.this,
                                                    new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                                                    PERMISSION_WRITE_EXTERNAL_REQUEST_CODE);
                                        } else {
                                            ActivityCompat.requestPermissions(ImagePickerActivity.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    PERMISSION_WRITE_EXTERNAL_REQUEST_CODE);
                                        }
                                    }

                                    @Override
                                    public void OnCancelClick() {
                                        // Remembers the refusal so later visits go straight to the
                                        // system request.
                                        SpUtils.putBoolean(MyApplication.getAppContext(), "key_notification_permission_storage_image_picker", true);
                                    }
                                });
                    } catch (Exception e) {
                        // A failure while showing the dialog is only printed, which leaves the
                        // grid empty.
                        e.printStackTrace();
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 33) {
                        ActivityCompat.requestPermissions(ImagePickerActivity.this,
                                new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                                PERMISSION_WRITE_EXTERNAL_REQUEST_CODE);
                    } else {
                        ActivityCompat.requestPermissions(ImagePickerActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSION_WRITE_EXTERNAL_REQUEST_CODE);
                    }
                }
            }
        }
    }


    /**
     * onSuccess assigns mAlbumList on whichever thread ImageModel calls back on. It then posts the
     * adapter and view work to the UI thread, because RecyclerView and its adapters must only be
     * touched there.
     */
    private void loadImageForSDCard() {
        ImageModel.loadImageForSDCard(this, new ImageModel.DataCallback() {
            @Override
            public void onSuccess(ArrayList<Folder> folders) {
                mAlbumList = folders;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty folder list leaves the grid and album panel untouched.
                        if (mAlbumList != null && !mAlbumList.isEmpty()) {
                            initFolderList();
                            // The first folder in the loaded list is the one shown initially.
                            setFolder(mAlbumList.get(0));

                            if (mSelectedImages != null && mImageAdapter != null) {
                                // Hands the caller's preselected paths to the grid adapter, then
                                // empties the local mirror so it is rebuilt from the adapter's
                                // next selection callback.
                                mImageAdapter.setSelectedImages(mReceiveSelectedImages);
                                mSelectedImages.clear();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * The initial state shows the take-photo panel and hides the selection preview; each
     * visibility change is also reported to VdsAgent.
     */
    private void initPageStatus() {
        // 默认相机页面
        this.mPanelTakeType.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(this.mPanelTakeType, View.VISIBLE);
        this.mPanelPreview.setVisibility(View.GONE);
        VdsAgent.onSetViewVisibility(this.mPanelPreview, View.GONE);
    }

    /**
     * Builds a fresh vertical FolderAdapter over mAlbumList. Picking a folder shows its images and
     * closes the album panel.
     */
    private void initFolderList() {
        if (mAlbumList == null || mAlbumList.isEmpty()) {
            return;
        }
        mRclAlbum.setLayoutManager(new LinearLayoutManager(this));
        FolderAdapter folderAdapter = new FolderAdapter(this, this.mAlbumList);
        folderAdapter.setOnFolderSelectListener(new FolderAdapter.OnFolderSelectListener() {
            @Override
            public void OnFolderSelect(Folder folder) {
                setFolder(folder);
                showAlbumPanel(false);
            }
        });
        mRclAlbum.setAdapter(folderAdapter);
    }

    private void setFolder(Folder folder) {
        // Guards against null, against no loaded albums, and against reselecting the current
        // folder, so reselecting does not reset the scroll position.
        if (folder == null || mAlbumList == null || folder.equals(mCrtFolder)) {
            return;
        }
        mCrtFolder = folder;
        mBtnAlbum.setText(folder.getName());
        rvImage.scrollToPosition(0);
        // Passes the folder's images and its isUseCamera flag to the grid adapter.
        mImageAdapter.refresh(folder.getImages(), folder.isUseCamera());
    }

    private void showSelectedImages(ArrayList<Image> paramList) {
    }

    /**
     * Binds the panels and buttons. Every clickable view shares mOnClickListener, which switches
     * on the view id.
     */
    @Override
    protected void setupViews() {
        mPanelImage = findViewById(R.id.panel_images);
        mPanelAlbum = findViewById(R.id.panel_album);
        mPanelPreview = findViewById(R.id.panel_preview);
        mPanelTakeType = findViewById(R.id.panel_take_photo);
        mRclThumb = findViewById(R.id.rv_image_thumb);

        mBtnBack = findViewById(R.id.panel_back);
        mBtnBack.setOnClickListener(mOnClickListener);

        mBtnBackInner = findViewById(R.id.btn_back_inner);
        mBtnBackInner.setOnClickListener(mOnClickListener);

        mRclAlbum = findViewById(R.id.rv_album);

        mTxtChoose = findViewById(R.id.txt_choose);
        mBtnNext = findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(mOnClickListener);

        mBtnAlbum = findViewById(R.id.btn_title);
        mBtnAlbum.setOnClickListener(mOnClickListener);
        mIcArrow = findViewById(R.id.ic_down);
        mBtnAlbumInner = findViewById(R.id.btn_title_inner);
        mBtnAlbumInner.setOnClickListener(mOnClickListener);
        mIcArrowInner = findViewById(R.id.ic_down_inner);

        rvImage = findViewById(R.id.rv_image);

        mCbxMedia = findViewById(R.id.btn_media);
        mCbxMedia.setOnClickListener(mOnClickListener);

        mCbxPhoto = findViewById(R.id.btn_photo);
        mCbxPhoto.setOnClickListener(mOnClickListener);

        Configuration config = this.getResources().getConfiguration();
        // Logs the country and display language of the activity's configuration and then the
        // application's, so the two locales can be compared.
        LogUtil.d("local1111---" + config.locale.getCountry() + " lang:" + config.locale.getDisplayLanguage());
        Configuration config2 = MyApplication.getAppContext().getResources().getConfiguration();
        LogUtil.d("local2222---" + config2.locale.getCountry() + " lang:" + config2.locale.getDisplayLanguage());
    }

    private void initAllImage() {
        int orientation = this.getResources().getConfiguration().orientation;
        // 1 is Configuration.ORIENTATION_PORTRAIT; landscape and undefined orientations both take
        // the 5-column branch.
        if (orientation == 1) {
//          竖屏
            mLayoutManager = new GridLayoutManager(this, 3);
        } else {
//          横屏
            mLayoutManager = new GridLayoutManager(this, 5);
        }

        rvImage.setLayoutManager(mLayoutManager);

        // The adapter enforces mMaxCount and single selection itself and reports changes through
        // the listener set below.
        mImageAdapter = new ImageAdapter(this, mMaxCount, isSingleSelect, canPreview);
        rvImage.setAdapter(mImageAdapter);
        // Horizontal strip of the thumbnails of the currently selected images.
        mRclThumb.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        ((SimpleItemAnimator) rvImage.getItemAnimator()).setSupportsChangeAnimations(false);
        // Appends an "all images" folder only when the list already holds folders at this point.
        if (mAlbumList != null && !mAlbumList.isEmpty()) {
            Folder allFolder = new Folder(getResources().getString(R.string.community_imagepicker_all_image));
            mAlbumList.add(allFolder);
        }
        mImageAdapter.setOnImageSelectListener(new ImageAdapter.OnImageSelectListener() {
            @Override
            public void OnImageSelect(ArrayList<Image> images, Image image, boolean select, int selCount) {
                if (isSingleSelect) {
                    doSingleSelect(image);
                } else {
                    //更新已选择tab
                    mSelectedImages.clear();
                    mSelectedImages.addAll(images);
                    // For example, 2 selected with a maximum of 9 shows "2/9".
                    mTxtChoose.setText(images.size() + "/" + mMaxCount);
                    // The thumbnail adapter is created lazily on the first multiple selection and
                    // later only has its data source reset.
                    if (mSelectedImageAdapter == null) {
                        mSelectedImageAdapter = new ImageThumbAdapter(ImagePickerActivity.this, mSelectedImages);
                        mSelectedImageAdapter.setOnThumbDeleteListener(new ImageThumbAdapter.OnThumbDeleteListener() {
                            @Override
                            public void onThumbDelete(ArrayList<Image> images, Image newImage, int operatePosition) {
                                mSelectedImages.clear();
                                mSelectedImages.addAll(images);
                                mImageAdapter.unSelectImage(operatePosition);
                            }
                        });
                    } else {
                        mSelectedImageAdapter.setDataSource(mSelectedImages);
                    }
                    mRclThumb.setAdapter(mSelectedImageAdapter);
                    // With at least one selection the preview strip replaces the take-photo panel;
                    // when the count drops to 0 the take-photo panel comes back.
                    if (selCount > 0) {
                        showSelectedImage(true);
                    } else {
                        showSelectedImage(false);
                    }
                }
            }
        });
    }

    private void showSelectedImage(boolean show) {
        if (show) {
            this.mPanelPreview.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(this.mPanelPreview, View.VISIBLE);
            this.mPanelTakeType.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(this.mPanelTakeType, View.GONE);
        } else {
            this.mPanelPreview.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(this.mPanelPreview, View.GONE);
            this.mPanelTakeType.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(this.mPanelTakeType, View.VISIBLE);
        }
    }

    /**
     * Wraps the single path in a list for ClipImageActivity; its result comes back through
     * onActivityResult.
     */
    private void doSingleSelect(Image image) {
        ArrayList<String> selectedImages = new ArrayList<>();
        selectedImages.add(image.getPath());
        ClipImageActivity.openActivity(this, ClipImageActivity.CLIPIMAGE_REQUEST_CODE, true, false, selectedImages);
    }

    private void showAlbumPanel(boolean show) {

        if (show) {
            mPanelAlbum.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(mPanelAlbum, View.VISIBLE);
            mPanelImage.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(mPanelImage, View.GONE);
        } else {
            mPanelAlbum.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(mPanelAlbum, View.GONE);
            mPanelImage.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(mPanelImage, View.VISIBLE);
        }
    }

    /**
     * Returns RESULT_OK with the launching intent itself as the data, so the caller receives its
     * own extras back.
     */
    private void finishPicker() {
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array, as on an interrupted request, is treated as a denial.
        // grantResults[0] >= 0 matches PERMISSION_GRANTED (0), while a denial is PERMISSION_DENIED
        // (-1).
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] >= 0) {
                    loadImageForSDCard();
                } else {
                    // On a storage denial the user is offered the settings screen, and the flag is
                    // stored so later visits skip the explanation dialog.
                    showExceptionDialog(true);
                    SpUtils.putBoolean(MyApplication.getAppContext(), "key_notification_permission_storage_image_picker", true);
                }
                break;
            case PERMISSION_OPEN_CAMERA_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] >= 0) {
                    openCamera();
                } else {
                    // On a camera denial only the settings dialog is shown; no flag is stored, so
                    // the next photo tap explains the permission again.
                    showExceptionDialog(false);
                }
                break;
        }
    }

    /**
     * isImage chooses between the storage wording and the camera wording. Confirming opens the
     * app's system settings page through startAppSettings; cancelling does nothing.
     */
    private void showExceptionDialog(boolean isImage) {
        String message, title;
        title = isImage ? "获取存储权限失败" : "获取相机权限失败";
        message = isImage ? getApplicationContext().getString(R.string.permission_storage) : getApplicationContext().getString(R.string.permission_camera);
        AlertDialog permissionDialog = makePermissionDialog(title, message, "去设置", "取消",
                new AppBaseActivity.onPermissionRequestClick() {
                    @Override
                    public void onConfirmClick() {
                        startAppSettings();
                    }

                    @Override
                    public void onCancelClick() {
                    }
                });
        permissionDialog.show();
        VdsAgent.showDialog(permissionDialog);
    }


    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            // Reports the click to VdsAgent before the id switch runs.
            VdsAgent.onClick(this, v);
            switch (v.getId()) {
                case R.id.btn_photo: {
                    // Marks that the camera path started here, so a negative result from the
                    // editor can reopen the camera.
                    mPhotoType = 2;
                    checkPermissionAndCamera();
                }
                break;
                case R.id.panel_back: {
                    // When a publish page already exists the picker closes at once; otherwise the
                    // user must confirm abandoning the selection first.
                    if (MyApplication.hasPublistPage()) {
                        finishPicker();
                    } else {
                        AlertDialog dialog = makeDialog(getResources().getString(R.string.community_imagepicker_abort) ,
                        getResources().getString(R.string.ok),
                        new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                finishPicker();
                            }
                        }, getResources().getString(R.string.cancel));
                        dialog.show();
                        VdsAgent.showDialog(dialog);
                    }
                }
                break;
                // The inner back and inner title views both close the album panel, while the outer
                // title opens it.
                case R.id.btn_back_inner:
                case R.id.btn_title_inner: {
                    showAlbumPanel(false);
                }
                break;
                case R.id.btn_title: {
                    showAlbumPanel(true);
                }
                break;
                case R.id.btn_next: {
                    // Collects the paths of the adapter's selected images in the order it returns
                    // them and opens the editor at index 0.
                    ArrayList<String> selectedImages = new ArrayList<>();
                    List<Image> list = mImageAdapter.getSelectImages();
                    for (Image image : list) {
                        selectedImages.add(image.getPath());
                    }
                    ImageEditActivity.startImagePage(ImagePickerActivity.this, selectedImages, 0, null);
                }
                break;
            }
        }
    };

    /**
     * Opens the camera directly when the permission is held. Otherwise an explanation dialog comes
     * first, and only its confirm button issues the system request; cancelling leaves the screen
     * as it is.
     */
    private void checkPermissionAndCamera() {
        int hasCameraPermission = ContextCompat.checkSelfPermission(getApplication(),
                Manifest.permission.CAMERA);
        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
            LogUtil.d("checkPermissionAndCamera openCamera");
            openCamera();
        } else {
            LogUtil.d("checkPermissionAndCamera");
            PermissionUtil.showAndRequestPermissionDialog(
                    ImagePickerActivity.this,
                    getResources().getString(R.string.permission_camera_request),
                    getResources().getString(R.string.permission_camera_request_msg),
                    new PermissionUtil.OnPermissionDialogCallback() {
                        @Override
                        public void OnConfirmClick() {
                            ActivityCompat.requestPermissions(ImagePickerActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    PERMISSION_OPEN_CAMERA_REQUEST_CODE);
                        }

                        @Override
                        public void OnCancelClick() {
                        }
                    });
        }
    }

    /**
     * Does nothing when no app can handle ACTION_IMAGE_CAPTURE, or when the file cannot be
     * created; in neither case is the user told.
     */
    private void openCamera() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        //判断是否有相机应用
        if (intent.resolveActivity(getPackageManager()) != null) {
            File file = null;
            try {
                file = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (file != null) {
                // The path is stored before launching the camera because the camera app writes to
                // the URI and returns no path; onActivityResult reads it from here.
                mPhotoPath = file.getAbsolutePath();
                //FileProvider是一个特殊的内容提供者,兼容与Android N
                Uri fileUri = FileProvider.getUriForFile(this,getPackageName()+ ".fileprovider", file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                //启动指定Activity并且带回结果
                startActivityForResult(intent, CAMERA_REQUEST_CODE);
            }
        }
    }

    /**
     * Builds a path of the form JPEG_<yyyyMMdd>_<HHmmss>.jpg under the public Pictures directory,
     * so names are unique only to the second. The file itself is not created here; the camera app
     * writes it.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = String.format("JPEG_%s.jpg", new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.getDefault()).format(new Date()));
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            // mkdir creates only the last path segment, not any missing parents.
            storageDir.mkdir();
        }
        File tempFile = new File(storageDir, imageFileName);
        // Returns null when the storage holding this file is not mounted, which makes openCamera
        // skip the launch.
        if (!Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(tempFile))) {
            return null;
        }
        return tempFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d("Picker requesetCode" + requestCode + "   resultCode:" + resultCode);
        // The checks run in order. A clip result code from any request, or any result from the
        // multiple-select request, is forwarded with result code 31 and closes the picker, taking
        // precedence over the camera branch below.
        if (resultCode == ClipImageActivity.CLIPIMAGE_RESULT_CODE || requestCode == SELECT_MUT_IMAGE_REQUEST_CODE) {
            setResult(31, data);
            finish();
        } else if (requestCode == CAMERA_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Notify system to add to the photo library
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(mPhotoPath);
                Uri contentUri = Uri.fromFile(f);
                mediaScanIntent.setData(contentUri);
                this.sendBroadcast(mediaScanIntent);
                ArrayList<String> photoPaths = new ArrayList<>();
                photoPaths.add(mPhotoPath);


                ArrayList<String> selectedImages = new ArrayList<>();
                selectedImages.add(mPhotoPath);
                // A single selection sends the photo to clipping, and a multiple selection sends
                // it to the editor, just as a grid selection would.
                if (isSingleSelect) {
                    ClipImageActivity.openActivity(this, ClipImageActivity.CLIPIMAGE_REQUEST_CODE, true, false, selectedImages);
                } else {
                    ArrayList<String> sList = new ArrayList<>();
                    sList.add(mPhotoPath);
                    ImageEditActivity.startImagePage(ImagePickerActivity.this, sList, 0, null);
                }
            }
        } else if (resultCode == 103) {
            setResult(103);
            finish();
        } else if (requestCode == ImageEditActivity.IMAGE_PICKER_OVER) {
            // A non-negative code from the editor closes the picker with RESULT_OK. A negative one
            // reopens the camera only if the last action was the photo button, and then sets
            // mPhotoType back to 1 so this happens only once.
            if (resultCode >= 0) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                if (mPhotoType == 2){
                    checkPermissionAndCamera();
                    mPhotoType = 1;
                }
            }
        }
    }

    /**
     * Runs on the main thread. Tag 110 always closes the picker. Tag 111 closes it only when it
     * sits at stack index 3 or lower and MyApplication reports a page with this class's simple
     * name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusMessage paramEventBusMessage) {
        switch (paramEventBusMessage.tag) {
            case 110: {
                finish();
            }
            break;
            case 111: {
                if (this.getInCommunityStackIndex() <= 3 && MyApplication.hasSamePage(getClass().getSimpleName())) {
                    finish();
                }
            }
            default:
                break;
        }
    }
}
