/*
 * Screen for composing or editing a post made of images, a title, a content text and related
 * products, all shared with the other community screens through app-wide draft state in
 * MyApplication. On publish or save, uploadLocalImage uploads each upload-model entry whose key
 * does not start with "http", either directly or after Luban compression. Each returned URL is
 * written into both the upload model and the document's image label list, and publishDoc posts the
 * document JSON only once pendingUploadCount reaches zero with no failure recorded. Event-bus
 * messages rebuild the image strip, close the screen, or trim older copies of this page.
 */
package com.quadelin.shiji.community;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.eventbus.EventBusHelper;
import com.quadelin.eventbus.EventBusMessage;
import com.quadelin.model.DocumentModule;
import com.quadelin.model.ProductCard;
import com.quadelin.model.ProductLabel;
import com.quadelin.shiji.AppBaseActivity;
import com.quadelin.shiji.CommonCordovaActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.community.adapter.PublishImageAdapter;
import com.quadelin.shiji.web.NetworkUtil;
import com.quadelin.shiji.web.OnNetworkResponse;
import com.quadelin.utils.CheckVersionHelper;
import com.quadelin.utils.ImageUtils;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.ShareprefrenceHelper;
import com.quadelin.utils.SpUtils;
import com.quadelin.utils.ToastUtil;
import com.quadelin.utils.UIUtil;

import io.doist.recyclerviewext.dragdrop.DragDropHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class PublishActivity extends AppBaseActivity implements View.OnClickListener, View.OnLongClickListener, PublishImageAdapter.OnThumbOperateListener {

    /**
     * Event-bus tag that onMessageEvent answers by rebuilding the image strip from the shared
     * upload model.
     */
    public static final int EVENT_TAG_OBJECT = 109;
    /**
     * Request code used when opening the image editor from onThumbItemClick.
     */
    public final static int PUBLISH_REQUEST_CODE = 101;
    public final static int PUBLISH_RESULT_CODE = 102;
    /**
     * Result set after a successful publish; onActivityResult passes it on and finishes, so a
     * chain of stacked screens closes one after another.
     */
    public final static int PUBLISH_COMPLETE_RESULT_CODE = 103;
    /**
     * Tag posted when the draft is abandoned or cleared; every subscribed instance that receives
     * it finishes with RESULT_OK.
     */
    public static final int EVENT_TAG_FINISH = 110;
    /**
     * Tag posted from onCreate when MyApplication reports a page with this class name already
     * present; onMessageEvent decides from each instance's stack index whether it finishes.
     */
    public static final int EVENT_TAG_CLEAR_PAGE = 111;
    private RecyclerView mRclImages;
    /**
     * The upload model's values in the map's iteration order, rebuilt by refreshImage and handed
     * to the document as its image label list; onThumbAdd and onThumbItemClick read it as the
     * current image set.
     */
    private ArrayList<ProductLabel> mImageUrls = new ArrayList<>();
    private DocumentModule mPublishDoc;
    private ImageButton mBtnClose;
    private View mPanelClose;
    private EditText mEditTitle;
    private EditText mEditContent;
    private TextView mTvSave;
    private TextView mTvPublish;
    private LinearLayout mPanelProductsInfo;
    private LinearLayout mProductRootView;
    /**
     * Products whose spu ids are sent by publishDoc and rendered by refreshProduct; filled either
     * from the detail response or from the relation request.
     */
    private ArrayList<ProductCard> mFinalProducts = new ArrayList<>();
    private String mWearNo = "";
    private DragDropHelper mDragDropHelper;
    private PublishImageAdapter mImageAdapter;
    /**
     * Snapshot taken after an existing post loads: upload-model JSON, then selected-product JSON,
     * then title, then content. isEdited rebuilds the same concatenation and compares; the
     * snapshot stays "" when nothing was loaded.
     */
    private String mOriginEditContent="";
    /**
     * Read from preferences in initProductData; sent with the detail request and used to build the
     * homepage route after publishing.
     */
    private String mUserId = "";
    private TextView mTxtPolicyTitle;

    /**
     * Opens the community policy page in the Cordova web screen; the public signature with a
     * single View parameter is the form an XML onClick handler needs.
     */
    public void checkPolicy(View mView){
        Intent intent = new Intent(this, CommonCordovaActivity.class);
        intent.putExtra("url", "external://feature/homePage/homePage.html#/communityPolicy");
        startActivity(intent);
    }

    /**
     * operateType is carried unchanged into publishDoc; needCompress picks the Luban path
     * (CompressImage) or direct uploads. Keys not starting with "http" are treated as local file
     * paths; entries with remote keys get the key copied into imgUrl when imgUrl is empty, so the
     * posted document carries a URL for every image.
     */
    private void uploadLocalImage(final int operateType,boolean needCompress){
        // Progress is hidden by whichever upload callback brings the counter to zero, or by the
        // publishDoc callbacks.
        showProgress();
        //1分别上传本地图片，更新ImageLabel
        ArrayList<String> filePath = new ArrayList<>();
        for (Map.Entry<String, ProductLabel> entry : MyApplication.getUploadModel().entrySet()) {
            if (!entry.getKey().startsWith("http")) {
                filePath.add(entry.getKey());
            } else {
                ProductLabel tmp = entry.getValue();
                if (tmp.getImgUrl().isEmpty()) {
                    tmp.setImgUrl(entry.getKey());
                }
            }
        }
        // Both counters are reset per batch; each upload callback, success or failure, decrements
        // pendingUploadCount once.
        pendingUploadCount = filePath.size();
        uploadFailed = false;
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"uploadLocalImage Paths:"+ new Gson().toJson(filePath));
        // Example: three images that all have remote keys give a count of 0, so the document is
        // posted at once without any upload.
        if(pendingUploadCount==0){
            publishDoc(operateType);
        }else{
            // One-element array so the anonymous callbacks can set it; it belongs to this
            // uncompressed batch only, and any failure in the batch stops publishDoc from running.
            final boolean[] errorstatus = {false};
            if(needCompress) {
                // The image count lets CompressImage track how many compression results are still
                // outstanding.
                CompressImage(filePath,operateType,pendingUploadCount);
            }else{
                for (final String path : filePath) {
                    // The path string is also the upload-model key; the lookup below uses
                    // getAbsolutePath, which gives back the same string when the stored path is
                    // already absolute.
                    final File _imageFile = new File(path);
                    final Map<String, String> mHeaders = new HashMap<>();
                    mHeaders.put("token", SpUtils.getString(PublishActivity.this, "token"));
                    //2 上传所有本地图片
                    uploadImage(null, mHeaders, _imageFile, _imageFile.getName(), new OnNetworkResponse() {
                        @Override
                        public void OnNetworkSuccess(@NotNull String response) {
                            try {
                                JSONObject jsonRes = new JSONObject(response);
                                // A status other than 1 still counts the image as finished but
                                // leaves its imgUrl unchanged.
                                if (jsonRes.optInt("status") == 1) {
                                    String imageUrl = jsonRes.optString("data");
                                    //更新UploadModel
                                    ProductLabel productLabel = MyApplication.getUploadModel().get(_imageFile.getAbsolutePath());
                                    if (productLabel != null) {
                                        productLabel.setImgUrl(imageUrl);
                                    }
                                    //更新DraftModel
                                    for (ProductLabel tmpLabel : mPublishDoc.getImageLabelInfo()) {
                                        if (!tmpLabel.getOriPath().isEmpty() && tmpLabel.getOriPath().equals(_imageFile.getAbsolutePath())) {
                                            tmpLabel.setImgUrl(imageUrl);
                                        }
                                    }
                                }
                                // Decremented in both the success and the JSON-error branches so
                                // the counter can still reach zero.
                                pendingUploadCount--;
                            } catch (JSONException e) {
                                LogUtil.d("JSONException:" + e.getMessage());
                                e.printStackTrace();
                                pendingUploadCount--;
                            }
                            // Example: with three local images of which one fails, the counter
                            // goes 3, 2, 1, 0 in whatever order the callbacks arrive; the last one
                            // hides progress, and because errorstatus is set the document is not
                            // posted.
                            if (pendingUploadCount <= 0) {
                                 hideProgress();
                                if(!errorstatus[0]) {
                                    LogUtil.d("AppLog", "任务完成");
                                    publishDoc(operateType);
                                }
                            }
                        }

                        @Override
                        public void OnNetworkFail(@NotNull String error) {
                            // A failure toasts for that image, marks the batch failed and counts
                            // the image as done without touching the models.
                            errorstatus[0] = true;
                            ToastUtil.show(getResources().getString(R.string.community_publish_image_error));
                            pendingUploadCount--;
                            if (pendingUploadCount <= 0) {
                                hideProgress();
                            }
                        }

                        @Override
                        public void OnNetworkServerError() {
                            errorstatus[0] = true;
                            ToastUtil.show(getResources().getString(R.string.community_publish_image_error));
                            pendingUploadCount--;
                            if (pendingUploadCount <= 0) {
                                hideProgress();
                            }
                        }
                    });

                }
            }
        }
    }

    /** * 压缩图片列表 Listener 方式 */
    private void CompressImage(ArrayList<String> PublishImagePathList, final int operateType , int imageCount) {
        // Compresses the local paths with Luban into a temporary folder under the image cache,
        // then uploads each result through uploadImageFile keyed by the source path. Files below
        // the ignoreBy(1000) size threshold are not compressed. Completion is tracked by
        // pendingUploadCount, and failures go through the uploadFailed field.
        final boolean[] errorstatus = {false};
        final int[] remainingCompressions = {imageCount};
        // The target folder is created before launch so Luban has somewhere to write its output
        // files.
        String targetDir =MyApplication.getApplication().FILE_IMAGE_CACHE.getAbsolutePath()+ MyApplication.PATH_TEMP_LUBAN;
        java.io.File targetFile = new java.io.File(targetDir);
        if (!targetFile.exists()) {
            // 创建文件夹
            targetFile.mkdirs();
        }
        Luban.with(PublishActivity.this).load(PublishImagePathList)                                     // 传人要压缩的图片列表
                .ignoreBy(1000)
                .setTargetDir(targetDir).setFocusAlpha(false)
                .filter(new CompressionPredicate() { @Override public boolean apply(String path) { return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif")); } })
                .setCompressListener(new OnCompressListener() {
                    //设置回调
                    @Override
                    public void onStart() {
                        // 压缩开始前调用，可以在方法内启动 loading UI
                        LogUtil.d("AppLog","Iamge Task start");
                    }

                    @Override
                    public void onSuccess(File file, String mSourcePath) {
                        // remainingCompressions only counts the compression results. Whether the
                        // batch is complete is still decided by pendingUploadCount inside
                        // uploadImageFile.
                        --remainingCompressions[0];
                        // mSourcePath is passed as the model key because the compressed file lives
                        // in a different folder, often under a different name, from the original
                        // that keys the upload model.
                        uploadImageFile(file,mSourcePath,operateType,remainingCompressions[0]==0);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.d("AppLog", "Image error::" + e.getMessage());
                        // A failed compression means no upload will run for that image, so it is
                        // counted as done here and uploadFailed blocks publishing when the batch
                        // ends.
                        --remainingCompressions[0];
                        errorstatus[0] = true;
                        uploadFailed = true;
                        ToastUtil.show(getResources().getString(R.string.community_publish_image_error));
                        pendingUploadCount--;
                        if (pendingUploadCount <= 0) {
                            hideProgress();
                        }
                        // 当压缩过程出现问题时调用
                    }
                }).launch();
    }

    /**
     * Uploads one compressed file; pathMapKey is the original path that keys the upload model and
     * matches oriPath in the document labels. On success it stores the returned URL plus the width
     * and height read from the uploaded file, then the callback that brings pendingUploadCount to
     * zero publishes only if uploadFailed is still false.
     */
    private void uploadImageFile(final File _imageFile,String pathMapKey,int operateType,boolean isLast){
        final Map<String, String> mHeaders = new HashMap<>();
        mHeaders.put("token", SpUtils.getString(PublishActivity.this, "token"));
        //2 上传所有本地图片
        uploadImage(null, mHeaders, _imageFile, _imageFile.getName(), new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NotNull String response) {
                try {
                    JSONObject jsonRes = new JSONObject(response);
                    if (jsonRes.optInt("status") == 1) {
                        String imageUrl = jsonRes.optString("data");
                        //更新UploadModel
                        ProductLabel productLabel = MyApplication.getUploadModel().get(pathMapKey);
                        if (productLabel != null) {
                            // Size is measured on the compressed file, so the stored dimensions
                            // match the image that was actually uploaded; index 0 goes to width
                            // and index 1 to height.
                            String[] imgInfo = ImageUtils.getImageSize(_imageFile.getAbsolutePath());
                            productLabel.setWidth(imgInfo[0]);
                            productLabel.setHeight(imgInfo[1]);
                            productLabel.setImgUrl(imageUrl);
                        }
                        //更新DraftModel
                        for (ProductLabel tmpLabel : mPublishDoc.getImageLabelInfo()) {
                            if (!tmpLabel.getOriPath().isEmpty() && tmpLabel.getOriPath().equals(pathMapKey)) {
                                String[] imgInfo = ImageUtils.getImageSize(_imageFile.getAbsolutePath());
                                tmpLabel.setWidth(imgInfo[0]);
                                tmpLabel.setHeight(imgInfo[1]);
                                tmpLabel.setImgUrl(imageUrl);
                            }
                        }
                    }
                    pendingUploadCount--;
                } catch (JSONException e) {
                    pendingUploadCount--;
                    LogUtil.d("JSONException:" + e.getMessage());
                    e.printStackTrace();
                }
                // Example: two compressed images give a count of 2; the first success leaves 1,
                // and the second leaves 0, hides progress and calls publishDoc with the batch's
                // operateType.
                if (pendingUploadCount <= 0) {
                    hideProgress();
                    if(!uploadFailed) {
                        LogUtil.d("AppLog", "任务完成");
                        publishDoc(operateType);
                    }
                }
            }

            @Override
            public void OnNetworkFail(@NotNull String error) {
                ToastUtil.show(getResources().getString(R.string.community_publish_image_error));
                pendingUploadCount--;
                if (pendingUploadCount <= 0) {
                    hideProgress();
                }
                // The failure branch never publishes; the flag stops a later success callback from
                // publishing when that callback brings the counter to zero.
                uploadFailed = true;
            }

            @Override
            public void OnNetworkServerError() {
                ToastUtil.show(getResources().getString(R.string.community_publish_image_error));
                pendingUploadCount--;
                if (pendingUploadCount <= 0) {
                    hideProgress();
                }
                uploadFailed = true;
            }
        });
    }

    // 当前内容与加载时的原始内容一致时返回 true
    private boolean isEdited(){

        // Empty collections add "" rather than JSON text. When nothing was loaded the snapshot is
        // "", so the result is true only if both collections and both text fields are empty; an
        // unchanged loaded post matches only if the map iterates in the same order as at load
        // time.
        String sourceString = (MyApplication.getUploadModel().isEmpty()?"":new Gson().toJson(MyApplication.getUploadModel()))+
                (MyApplication.getSelectedProduct().isEmpty()?"":new Gson().toJson(MyApplication.getSelectedProduct()))
                + mEditTitle.getText().toString()
                + mEditContent.getText().toString();
        return mOriginEditContent.equals(sourceString);
    }

    /**
     * Resets the app-wide draft shared with the other community screens, including the list of
     * community activities. The wear type goes back to -1 only when clearWearType is true, and
     * that -1 lets initProductData read the type from the next launching intent.
     */
    private void clearModelInfo(boolean clearWearType){
        MyApplication.getSelectedProduct().clear();
        MyApplication.getUploadModel().clear();
        MyApplication.setWearTitle("");
        MyApplication.setWearContent("");
        MyApplication.getDownloadProducts().clear();
        MyApplication.setWearNo("");
        if(clearWearType){
            MyApplication.setWearType(-1);
        }
        MyApplication.getSelectedProduct().clear();
        MyApplication.getCommunityActivities().clear();
    }


    @Override
    @Instrumented
    public void onClick(View v) {
        // Close and the background panel share one branch; save and publish each check that at
        // least one image exists before any upload.
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            case R.id.tmp_panel:
            case R.id.btn_close:
                // Wear types 1 and 2 leave without a prompt and without clearing the shared draft,
                // so the previous screen still has it.
                if((MyApplication.getWearType()==1)||(MyApplication.getWearType()==2)){
                    //直接退出
                    setResult(RESULT_OK,getIntent());
                    finish();
                }else if(MyApplication.getWearType()>=3){
                    //新、编辑地址进行退出询问
                    if(isEdited()){
                        EventBusHelper.post("finish", EVENT_TAG_FINISH);
                        clearModelInfo(true);
                        setResult(RESULT_OK,getIntent());
                        finish();
                    }else {
                        AlertDialog dialog = makeDialog(getResources().getString(R.string.community_imagepicker_abort), getResources().getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                EventBusHelper.post("finish", EVENT_TAG_FINISH);
                                // At wear type 5 or above the wear type survives the reset; lower
                                // types reset it to -1.
                                if(MyApplication.getWearType()>=5) {
                                    clearModelInfo(false);
                                }else{
                                    clearModelInfo(true);
                                }
                                setResult(RESULT_OK,getIntent());
                                finish();
                            }
                        }, getResources().getString(R.string.cancel));
                        dialog.show();
                        VdsAgent.showDialog(dialog);
                    }
                }
                break;
            case R.id.btn_save:
                if (MyApplication.getUploadModel().isEmpty()){
                    ToastUtil.show(getResources().getString(R.string.community_publish_image_alert));
                    return;
                }
                AlertDialog dialog = makeDialog(getResources().getString(R.string.community_publish_stash_exit),getResources().getString(R.string.community_publish_save_exit), new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Saving runs the compressed upload path with operateType 4.
                        uploadLocalImage(4,true);
                    }
                },getResources().getString(R.string.cancel));
                dialog.show();
                VdsAgent.showDialog(dialog);
                break;
            case R.id.btn_publish:
                if(MyApplication.getUploadModel().isEmpty()){
                    ToastUtil.show(getResources().getString(R.string.community_publish_image_alert));
                    return;
                }
                // The content must contain non-whitespace text; the title may be empty.
                if(mEditContent.getText().toString().trim().length()==0){
                    ToastUtil.show( getResources().getString(R.string.community_publish_content_alert));
                    return;
                }
                // At wear type 4, publishing an unchanged post just closes the screen and clears
                // the draft instead of sending it again.
                if(MyApplication.getWearType()==4){
                    if(isEdited()){
                        EventBusHelper.post("finish", EVENT_TAG_FINISH);
                        clearModelInfo(true);
                        finish();
                    }else {
                        //2 按压缩点击-压缩模式上传图片
                        uploadLocalImage(3,true);
                    }
                }else {
                    //2 按压缩点击-压缩模式上传图片
                    uploadLocalImage(3,true);
                }
                break;
        }
    }
    /**
     * Outstanding uploads in the current batch; shared by both upload paths and decremented inside
     * network and compression callbacks.
     */
    int pendingUploadCount = 0;
    /**
     * Failure flag for the compressed path only; the uncompressed path keeps its own local flag.
     * Reset at the start of each batch.
     */
    boolean uploadFailed = false;

    /**
     * Fills the document from the screen and from shared state, serializes it with Gson and posts
     * it. With status 1 it clears the draft, sets PUBLISH_COMPLETE_RESULT_CODE and finishes; wear
     * types 5 and 6 also open the user's homepage. Network failures only toast and keep the
     * screen, so the user can retry.
     */
    private void publishDoc(int operateType) {
        ArrayList<String> spuIds = new ArrayList<>();
        //组装  SpuIds
        for (ProductCard spuID : mFinalProducts) {
            spuIds.add(spuID.getSpuId());
        }
        // Wear source is 1 for wear types 5 and 6, and 2 for every other type.
        if((MyApplication.getWearType()==5) || (MyApplication.getWearType()==6)){
            mPublishDoc.setWearSource(1);
        }else{
            mPublishDoc.setWearSource(2);
        }

        mPublishDoc.setSpuIds(spuIds);
        mPublishDoc.setTitle(mEditTitle.getText().toString());
        mPublishDoc.setContent(mEditContent.getText().toString());
        mPublishDoc.setOperateType(String.valueOf(operateType));
        // The expand JSON is copied only when present; otherwise the document keeps whatever value
        // it already had.
        if(MyApplication.getExpandJson()!=null) {
            mPublishDoc.setExpandJson(MyApplication.getExpandJson());
        }
        mWearNo = MyApplication.getWearNo();
        // operateType 1 or 5 sends an empty wear number; other values send the one stored in
        // MyApplication, which the detail load sets for an existing post.
        if((operateType==1) || (operateType==5)){
            mPublishDoc.setWearNo("");
        }else{
            mWearNo = MyApplication.getWearNo();
            mPublishDoc.setWearNo(mWearNo);
        }
        showProgress();
        Map<String, String> mHeaders = new ArrayMap<>();
        mHeaders.put("token", SpUtils.getString(this, "token"));

        // The whole DocumentModule is serialized, so its fields define the request body.
        String encodestr = new Gson().toJson(mPublishDoc);
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"publishDoc:"+encodestr);

        NetworkUtil.Companion.getInstance().doHttpPostString("https://api.example/imapptoc/wear/operation/update", "imapptoc/wear/operation/update", mHeaders, encodestr, new OnNetworkResponse() {
                    @Override
                    public void OnNetworkFail(@NotNull String error) {
                        hideProgress();
                        ToastUtil.show(getResources().getString(R.string.community_publish_upload_error));
                    }
                    @Override
                    public void OnNetworkServerError() {
                        hideProgress();
                        ToastUtil.show(getResources().getString(R.string.community_publish_upload_error));
                    }
                    @Override
                    public void OnNetworkSuccess(@NotNull String response) {
                        hideProgress();
                        try {
                            JSONObject oJsonObject = new JSONObject(response);
                            // A status other than 1 hides progress without a toast and keeps the
                            // screen open.
                            if (oJsonObject.optInt("status") == 1) {
                                    if((MyApplication.getWearType()==5) || (MyApplication.getWearType()==6)){
                                        Intent intent = new Intent(PublishActivity.this, CommonCordovaActivity.class);
                                        String key = "userHomepage;id=" + mUserId;
                                        // The route key is joined to a base page by getRealUrl,
                                        // for example "userHomepage;id=42" becomes the base URL
                                        // plus "#userHomepage;id=42".
                                        intent.putExtra("url", getRealUrl(key));
                                        startActivity(intent);

                                        clearModelInfo(false);
                                    }else {
                                        clearModelInfo(true);
                                    }
                                    setResult(PUBLISH_COMPLETE_RESULT_CODE,getIntent());
                                    finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features are requested before setContentView, which Android requires, and
        // setupViews runs before initProductData because the latter writes into the views. The
        // stack index equals the list size after adding, so the first community page gets 1;
        // onDestroy removes the entry by that index.
        super.onCreate(savedInstanceState);
        EventBusHelper.register(this,true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.activity_publish);
        mPublishDoc = new DocumentModule();
        MyApplication.getCommunityActivities().add(this);
        setInCommunityStackIndex(MyApplication.getCommunityActivities().size());
        if(MyApplication.hasSamePage(getClass().getSimpleName())){
            EventBusHelper.post("clearIndex", EVENT_TAG_CLEAR_PAGE);
        }
        setupViews();
        initProductData();
    }

    private void initProductData(){
        // Restores title and content first; the wear type is taken from the intent only while the
        // shared value is below zero. Types 1 and 2 show save and a back icon and render the local
        // draft. Types 3 to 6 show a close icon, hide save for type 4, and fetch the existing post
        // when no products are selected.
        mUserId = ShareprefrenceHelper.getUserId(MyApplication.getApplication());
        restoreModelInfo();
        if(getIntent()!=null){
            if(MyApplication.getWearType()<0){
                MyApplication.setWearType(getIntent().getIntExtra("wearType",-1));
            }
            if((MyApplication.getWearType()==1) || (MyApplication.getWearType()==2)){
                mTvSave.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(mTvSave, View.VISIBLE);
                mBtnClose.setImageResource(R.mipmap.ic_left_disable);
                refreshImage();
                requestReleationProduct();
            }else if ((MyApplication.getWearType()==4) || (MyApplication.getWearType()==3) || (MyApplication.getWearType()==5) || (MyApplication.getWearType()==6)){
                mBtnClose.setImageResource(R.mipmap.ic_x);
                if(MyApplication.getWearType()==4) {
                    mTvSave.setVisibility(View.GONE);
                    VdsAgent.onSetViewVisibility(mTvSave, View.GONE);
                }else {
                    mTvSave.setVisibility(View.VISIBLE);
                    VdsAgent.onSetViewVisibility(mTvSave, View.VISIBLE);
                }
                LogUtil.d("MyApplication.getSelectedProduct()---"+MyApplication.getSelectedProduct().size());
                // An empty product selection means the draft is not in memory yet, so the post is
                // loaded from the server by the wearNo passed in the intent.
                if(MyApplication.getSelectedProduct()==null || MyApplication.getSelectedProduct().isEmpty()) {
                    //编辑传递的是wearNo参数
                    String wearNo = getIntent().getStringExtra("wearNo");

                    Map<String, String> mHeaders = new ArrayMap<>();
                    mHeaders.put("token", SpUtils.getString(this, "token"));
                    String url = "https://api.example/imapptoc/wear/v2/detail/info";
                    Map<String, String> mBodyFields = new ArrayMap<>();
                    mBodyFields.put("wearNo", wearNo);
                    mBodyFields.put("userId", mUserId);
                    mBodyFields.put("source", "3");
                    LogUtil.d("body-----" + new Gson().toJson(mBodyFields));
                    NetworkUtil.Companion.getInstance().doHttpPostString(url, "imapptoc/wear/v2/detail/info", mHeaders, new Gson().toJson(mBodyFields), new OnNetworkResponse() {
                        @Override
                        public void OnNetworkSuccess(@NotNull String response) {
                            try {
                                JSONObject responseJSON = new JSONObject(response);
                                int status = responseJSON.getInt("status");
                                if (status == 1) {
                                    JSONObject dataJSON = responseJSON.optJSONObject("data");
                                    JSONArray wearInfoListJSON = dataJSON.optJSONArray("wearInfoList");
                                    LogUtil.d("wearInfoList::" + wearInfoListJSON.toString());
                                    // Only the first entry of wearInfoList is used; it fills the
                                    // text fields, the upload model, the selected and final
                                    // products, and finally the isEdited snapshot.
                                    if (wearInfoListJSON.length() > 0) {
                                        mProductRootView.setVisibility(View.VISIBLE);
                                        VdsAgent.onSetViewVisibility(mProductRootView, View.VISIBLE);
                                        JSONObject firstJSON = wearInfoListJSON.optJSONObject(0);
                                        mWearNo = firstJSON.getString("wearNo");
                                        MyApplication.setWearNo(mWearNo);
                                        //—————————Title&Content———————
                                        String title = firstJSON.getString("title");
                                        mEditTitle.setText(title);
                                        String content = firstJSON.getString("content");
                                        mEditContent.setText(content);
                                        // imageLabelInfo————— -
                                        String imageLabelInfo = firstJSON.getString("imageLabelInfo");
                                        LogUtil.d("model:" + new Gson().toJson(imageLabelInfo));
                                        List<ProductLabel> list = new Gson().fromJson(imageLabelInfo, new TypeToken<ArrayList<ProductLabel>>() {  }.getType());
                                        for (ProductLabel model : list) {
                                            // Loaded images are keyed by their URL, so when those
                                            // URLs start with "http" uploadLocalImage treats them
                                            // as remote and does not upload them again.
                                            MyApplication.getUploadModel().put(model.getImgUrl(),model);
                                        }
                                        LogUtil.d("PublishActivity model2:" + new Gson().toJson(MyApplication.getUploadModel()));
                                        //————————spuInfo—————————————
                                        MyApplication.getSelectedProduct().clear();
                                        String spuInfo = firstJSON.getString("spuInfo");
                                        MyApplication.getSelectedProduct().addAll(new Gson().fromJson(spuInfo, new TypeToken<ArrayList<ProductCard>>() {  }.getType()));
                                        mFinalProducts.clear();
                                        mFinalProducts.addAll(MyApplication.getSelectedProduct());
                                        refreshImage();
                                        refreshProduct();
                                        String imageModelContent = new Gson().toJson(MyApplication.getUploadModel());
                                        String productInfoContent = new Gson().toJson(MyApplication.getSelectedProduct());
                                        // Built in the same order as isEdited's concatenation; any
                                        // reordering of either breaks the comparison.
                                        mOriginEditContent = imageModelContent+productInfoContent+title+content;
                                    }else if (MyApplication.getWearType()==5 || MyApplication.getWearType()==6){
                                        mProductRootView.setVisibility(View.INVISIBLE);
                                        VdsAgent.onSetViewVisibility(mProductRootView, View.INVISIBLE);
                                        refreshImage();
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Network and server failures of the detail load are ignored, leaving the
                        // screen with only the restored text.
                        @Override
                        public void OnNetworkFail(@NotNull String error) {

                        }

                        @Override
                        public void OnNetworkServerError() {

                        }
                    });
                }else{
                    refreshImage();
                    requestReleationProduct();
                }
            }
        }
    }

    private void restoreModelInfo(){
        // Pairs with saveModelInfo: text stored in MyApplication before leaving for the picker or
        // editor is put back into the fields here.
        mEditTitle.setText(MyApplication.getWearTitle());
        mEditContent.setText(MyApplication.getWearContent());
    }

    private void saveModelInfo(){
        // Called before opening the image editor or picker, so the typed text survives if this
        // screen is recreated.
        MyApplication.setWearTitle(mEditTitle.getText().toString());
        MyApplication.setWearContent(mEditContent.getText().toString());
    }

    private void refreshImage() {
        // Rebuilds the adapter, drag helper and layout manager on each call. Example: four images
        // give an adapter list of five items, the last an empty ProductLabel used as the add tile
        // with the flag true; nine images give nine items, no add tile and the flag false.
        mImageUrls.clear();
        for (Map.Entry<String, ProductLabel> entry : MyApplication.getUploadModel().entrySet()) {
            mImageUrls.add(entry.getValue());
        }
        ArrayList<ProductLabel> mImageUrlsDeepClone = new ArrayList<>();
        // A second list holds the same labels plus the optional placeholder, so the placeholder
        // never reaches the document's label list.
        mImageUrlsDeepClone.addAll(mImageUrls);
        mPublishDoc.setImageLabelInfo(mImageUrls);
        if(mImageUrls.size()<9) {
            mImageUrlsDeepClone.add(new ProductLabel());
            mImageAdapter = new PublishImageAdapter(this, mImageUrlsDeepClone, true);
        }else{
            mImageAdapter = new PublishImageAdapter(this,mImageUrlsDeepClone,false);
        }
        mImageAdapter.setOnThumbDeleteListener(this);
        //3 设置拖拽帮助类
        mDragDropHelper = new DragDropHelper();
        // The drag helper is attached after the adapter is set, binding drag gestures to this
        // adapter instance.
        mImageAdapter.setDragDropHelper(mDragDropHelper);
        //4 设置列表默认样式
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRclImages.setLayoutManager(layoutManager);
        mRclImages.setAdapter(mImageAdapter);
        //5 拖拽帮助类绑定列表
        mDragDropHelper.attach(mRclImages,mImageAdapter);
    }

    @Override
    public void setupViews() {
        // Binds views and registers this activity as click listener for close, background panel,
        // save and publish.
        mBtnClose = findViewById(R.id.btn_close);
        mBtnClose.setOnClickListener(this);
        mPanelClose = findViewById(R.id.tmp_panel);
        mPanelClose.setOnClickListener(this);

        mRclImages = findViewById(R.id.main_recycler_view);

        mEditTitle = findViewById(R.id.edit_title);
        //设置分色
        SpannableString text = new SpannableString(getResources().getString(R.string.community_add_title));
        // The hint's first four characters are grey #808080 and the rest light grey #cccccc; the
        // resource string needs at least four characters or setSpan throws
        // IndexOutOfBoundsException.
        text.setSpan(new ForegroundColorSpan(Color.parseColor("#808080")),0,4,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(Color.parseColor("#cccccc")),4,text.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mEditTitle.setHint(text);
        mEditContent = findViewById(R.id.edit_content);
        mTvSave = findViewById(R.id.btn_save);
        mTvSave.setOnClickListener(this);
        mTvPublish = findViewById(R.id.btn_publish);
        mTvPublish.setOnClickListener(this);
        mPanelProductsInfo = findViewById(R.id.goods_container);
        mProductRootView = findViewById(R.id.panel_relation_goods);
        mTxtPolicyTitle = findViewById(R.id.txt_community_title);
        mTxtPolicyTitle.getPaint().setStrokeWidth(0.5f);
    }

    @Override
    public boolean onLongClick(View v) {
        // Same checks as the publish click, but it uploads without compression (operateType 3,
        // needCompress false). It returns true for any view, so the long click is consumed
        // everywhere.
        switch (v.getId()){
            case R.id.btn_publish:
                if(MyApplication.getUploadModel().isEmpty()){
                    ToastUtil.show(getResources().getString(R.string.community_publish_image_alert));
                    return true;
                }
                if(mEditContent.getText().toString().trim().length()==0){
                    ToastUtil.show(getResources().getString(R.string.community_publish_content_alert));
                    return true;
                }
                if(MyApplication.getWearType()==4){
                            if(isEdited()){
                                EventBusHelper.post("finish", EVENT_TAG_FINISH);
                                clearModelInfo(true);
                                finish();
                            }else {
                                //2 长按-不压缩直接上传图片
                                uploadLocalImage(3,false);
                            }
                }else {
                    //2 长按-不压缩直接上传图片
                    uploadLocalImage(3,false);
                }
                break;
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusMessage message){
        // Runs on the main thread, so it can touch views directly.
        if(message.tag==EVENT_TAG_OBJECT){
                refreshImage();
        }else if(message.tag==EVENT_TAG_FINISH){
            setResult(RESULT_OK,getIntent());
                this.finish();
        }else if(message.tag==EVENT_TAG_CLEAR_PAGE){
            // Example: with three community pages registered, the instance at index 1 finishes,
            // while index 3 (equal to the list size, the newest) stays, as does any index above 3.
            if(this.getInCommunityStackIndex()>3){

            }else if (this.getInCommunityStackIndex()>=MyApplication.getCommunityActivities().size()){

            }else {
                this.finish();
            }
        }
    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the event bus and removes this page's entry using the index stored in
        // onCreate.
        EventBusHelper.register(this, false);
        MyApplication.removeCommunityActivitiesByIndex(getInCommunityStackIndex());
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the publish-complete result acts; it is passed upward and this screen finishes too.
        if(resultCode==PUBLISH_COMPLETE_RESULT_CODE){
            setResult(PUBLISH_COMPLETE_RESULT_CODE,getIntent());
            finish();
        }
    }

    @Override
    public void onThumbItemClick(ArrayList<ProductLabel> list, ProductLabel productLabel, int position) {
        LogUtil.d("onThumbItemClick------");

        saveModelInfo();

        Intent intent = new Intent(PublishActivity.this, ImageEditActivity.class);
        intent.putExtra("DocumentModule", new Gson().toJson(mImageUrls));//传json串到下一页
        intent.putExtra("imageIndex", position);
        startActivityForResult(intent, PUBLISH_REQUEST_CODE);

    }

    @Override
    public void onThumbAdd() {
        saveModelInfo();
        // Remaining slots follow the nine-image limit, e.g. seven images leave two more for the
        // picker.
        int maxNum = 9 - mImageUrls.size();
        ArrayList<String> checkedPhotoPaths = new ArrayList<>();
        for (ProductLabel tmp : mImageUrls) {
            checkedPhotoPaths.add(tmp.getOriPath());
        }
        ImagePickerActivity.openActivity(PublishActivity.this, 22, false, false, false, maxNum, null);
    }

    @Override
    public void onThumbDelete(ArrayList<ProductLabel> list, ProductLabel productLabel, int position) {
//        限制上传图片大于1张
        boolean needAdd = mImageAdapter.isNeedAdd();
        if (MyApplication.getUploadModel().size() <= 1) {
            ToastUtil.show(getResources().getString(R.string.community_public_image_del_alert));
            return;
        }
        if (productLabel.getOriPath().isEmpty()) {
            //备用信息
            MyApplication.getUploadModel().remove(productLabel.getImgUrl());
        } else {
            //本地信息
            MyApplication.getUploadModel().remove(productLabel.getOriPath());
        }
        mPublishDoc.getImageLabelInfo().remove(position);
        mImageAdapter.getDataSource().remove(position);
        if (!needAdd) {
            mImageAdapter.getDataSource().add(new ProductLabel());
            mImageAdapter.setNeedAdd(true);
        }
        mImageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onThumbShift(int originalPosition, int targetPosition) {
        try {
            // Moves the label within the document list, then rebuilds the upload model in the new
            // order so refreshImage and publishing see it; the order holds only if the map
            // iterates in insertion order. Any exception, such as a position out of range, is
            // printed and ignored.
            ProductLabel shiftProduct = mPublishDoc.getImageLabelInfo().remove(originalPosition);
            mPublishDoc.getImageLabelInfo().add(targetPosition, shiftProduct);
            //同步Model
            MyApplication.getUploadModel().clear();
            for (ProductLabel model : mPublishDoc.getImageLabelInfo()) {
                // Uses the same key rule as onThumbDelete: oriPath for local images, imgUrl when
                // oriPath is empty.
                String key = model.getOriPath().isEmpty() ? model.getImgUrl() : model.getOriPath();
                MyApplication.getUploadModel().put(key, model);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getRealUrl(String url) {
        // Uses the local bundle URL when its version is newer than the asset version, otherwise
        // the asset launch URL; the route is appended after "#".
        String express;
        if(CheckVersionHelper.getInstance().getAssetVersion()<CheckVersionHelper.getInstance().getLocalVersion()){
            express = CheckVersionHelper.getInstance().getLocalUrl()+"#"+url;
        }else{
            express = CheckVersionHelper.getInstance().getAssetLanchUrl()+"#"+url;
        }
        return express;
    }

    public boolean canScroll(ScrollView scrollView, int y) {
        // True only when y is above 100, e.g. y = 100 gives false and y = 101 gives true.
        if (y > 100) {
            return true;
        } else {
            return false;
        }
    }

    private void refreshProduct() {
        // Replaces the product panel's rows with one inflated row per final product, showing
        // "category:" and the spu name; each row has a 5-pixel bottom margin.
        LogUtil.d("refreshProduct");
        mPanelProductsInfo.removeAllViews();
        LayoutInflater factory = getLayoutInflater();
        LinearLayout.LayoutParams childLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UIUtil.dp2px(MyApplication.getAppContext(), LinearLayout.LayoutParams.WRAP_CONTENT));
        childLayoutParams.setMargins(0,0,0,5);
        for (ProductCard model : mFinalProducts) {
            LinearLayout ll = (LinearLayout) factory.inflate(R.layout.linear_product_child, null, false);
            ll.setLayoutParams(childLayoutParams);
            TextView tvCategory = ll.findViewById(R.id.tv_product_category);
            tvCategory.setText(model.getCategoryName()+":");
            TextView tvDesc = ll.findViewById(R.id.tv_product_desc);
            tvDesc.setText(model.getSpuName());
            mPanelProductsInfo.addView(ll);
        }
    }

    private void requestReleationProduct() {
        // Sends the selected products' spu ids as a JSON array and, with status 1, replaces
        // mFinalProducts with the server's product list; an empty selection sends an empty array.
        String spuIds[] = new String[MyApplication.getSelectedProduct().size()];
        for (int i = 0; i < MyApplication.getSelectedProduct().size(); i++) {
            ProductCard model = MyApplication.getSelectedProduct().get(i);
            spuIds[i] = model.getSpuId();
        }
        showProgress();

        Map<String, String> mHeaders = new ArrayMap<>();
        mHeaders.put("token", SpUtils.getString(this, "token"));
        String url = "https://api.example/imapptoc/wear/spu/relation";
        Map<String, Object> mBodyFields = new ArrayMap<>();
        mBodyFields.put("spuIds", spuIds);
        NetworkUtil.Companion.getInstance().doHttpPostString(url, "imapptoc/wear/spu/relation", mHeaders, new Gson().toJson(mBodyFields), new OnNetworkResponse() {
            @Override
            public void OnNetworkFail(@NotNull String error) {
                hideProgress();
            }

            @Override
            public void OnNetworkServerError() {
                hideProgress();
            }

            @Override
            public void OnNetworkSuccess(@NotNull String response) {
                hideProgress();
                try {
                    JSONObject oJsonObject = new JSONObject(response);
                    if (oJsonObject.optInt("status") == 1) {
                        mFinalProducts.clear();
                        // The data field is turned back into text and parsed by Gson as a list of
                        // ProductCard.
                        mFinalProducts.addAll((ArrayList<ProductCard>) new Gson().fromJson(oJsonObject.get("data").toString(), new TypeToken<ArrayList<ProductCard>>() {  }.getType()));
                        refreshProduct();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows progress for each upload and posts the file with the token header; the callers in this
     * class pass null params and the file's name as originalPathKey.
     */
    private void uploadImage(Map<String, String> params, Map<String, String> headers, final File imageFile, final String originalPathKey, final OnNetworkResponse listener) {
        showProgress();
        NetworkUtil.Companion.getInstance().doHttpPost("https://api.example/imapptoc/center/upload/file/imappImgSearch", "imapptoc/center/upload/file/imappImgSearch", headers, params, imageFile, originalPathKey, listener);
    }
}
