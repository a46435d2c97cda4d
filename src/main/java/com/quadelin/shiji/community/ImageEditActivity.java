/*
 * Lets the user place product tags on a set of pictures and then hand them on to a publishing
 * screen. Pictures are shown in a horizontal pager, and the attached products are shown in a
 * horizontal list. The image list comes from an intent extra, or from a JSON list of ProductLabel
 * whose entries are also stored in the MyApplication upload model, keyed by image path. Tags are
 * dragged within a page or onto a delete panel; the drop target's state is kept in mDragStatus
 * between drag events. MyApplication's selected-product, download-product and upload-model
 * collections are shared with the product, tag and publish screens.
 */
package com.quadelin.shiji.community;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.DragEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadelin.eventbus.EventBusHelper;
import com.quadelin.eventbus.EventBusMessage;
import com.quadelin.model.ProductCard;
import com.quadelin.model.ProductCardGroup;
import com.quadelin.model.ProductLabel;
import com.quadelin.model.ProductTag;
import com.quadelin.shiji.AppBaseActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.community.adapter.ImageEditAdapter;
import com.quadelin.shiji.community.adapter.ProductCardAdapter;
import com.quadelin.shiji.community.view.DragImageLayout;
import com.quadelin.shiji.community.view.TagView;
import com.quadelin.utils.LogUtil;
import com.quadelin.widget.dragviewpager.util.ScreenUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles clicks on the back, confirm, product and tag controls, and drag events for the delete
 * panel, the product list, the operation panel and any DragImageLayout target; the activity is
 * also passed to ImageEditAdapter.
 */
public class ImageEditActivity extends AppBaseActivity implements View.OnClickListener, View.OnDragListener {

    /**
     * Request code used by startImagePage when it launches this screen for a result.
     */
    public static final int IMAGE_PICKER_OVER = 60;
    /**
     * Bundle key for pagerPosition; a saved value wins over the index from the intent in onCreate.
     */
    public static final String STATE_POSITION = "STATE_POSITION";
    /**
     * Intent extra keys written by startImagePage and read back in onCreate and initView.
     */
    private static final String EXTRA_IMAGE_URLS = "image_urls";
    private static final String EXTRA_IMAGE_INDEX = "imageIndex";

    /**
     * Image paths or URLs in pager order; index i is page i, and each entry is also the key into
     * the shared upload model.
     */
    private ArrayList<String> mSelectedImages;
    private ImageEditAdapter mImageAdapter;

    private ProductCardAdapter mPrdAdapter;

    private ViewPager2 mPager;
    private TextView mPageIndicator;
    private TextView mBtnConfirm;
    private ImageButton mBtnBack;
    private RecyclerView mRclProduct;
    /**
     * Drop area shown while a drag runs; a drop here removes the dragged product card or tag.
     */
    private RelativeLayout mPanelDel;

    private View mPanelPrd;
    private View mPanelTag;
    private ImageView mImgTag;
    private TextView mTvPrdBudge;
    private TextView mTvTagBudge;

    /**
     * Drop-target states: set on ACTION_DRAG_ENTERED and ACTION_DRAG_EXITED, reset to DRAG_NONE by
     * resetTagNunber and doRemoveProduct, and read on ACTION_DROP and ACTION_DRAG_ENDED.
     */
    private final int DRAG_IN_IMAGE = 1;
    private final int DRAG_IN_GARBAGE = 2;
    private final int DRAG_NONE = -1;
    private int mDragStatus = DRAG_IN_IMAGE;

    /**
     * Current page, updated on page selection; new tags and drag bounds use the layout at this
     * position.
     */
    private int pagerPosition;
    /**
     * Running total of tags across all pages, shown in the tag badge; it is seeded from restored
     * labels and changed on each tag add or removal.
     */
    private int mTagCount = 0;
    /**
     * Local copy of the shared download-product groups; on removal their check flags are cleared
     * and the list is written back.
     */
    private ArrayList<ProductCardGroup> mOriProductList = new ArrayList<>();
    private ArrayList<ProductCard> mSelProducts = new ArrayList<>();



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called with true here and with false in onDestroy, so event subscription matches the
        // activity's lifetime.
        EventBusHelper.register(this, true);

        // Window features must be requested before setContentView, otherwise Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        setContentView(getLayoutInflater().inflate(R.layout.activity_imageedit, null, false));

        pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
        // A restored position overrides the intent's index after recreation.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION, 0);
        }

        // The stack index is the list size after adding this activity, so it is 1-based; onDestroy
        // removes by it, and onMessageEvent compares it with 3.
        MyApplication.getCommunityActivities().add(this);
        setInCommunityStackIndex(MyApplication.getCommunityActivities().size());
        // initView must run first, because onPrepareData uses mPager and mPrdAdapter.
        initView();
        onPrepareData();
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.register(this, false);
        // Empties the shared download-product list when this screen goes away.
        MyApplication.getDownloadProducts().clear();
        MyApplication.removeCommunityActivitiesByIndex(getInCommunityStackIndex());
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, pagerPosition);
    }

    /**
     * Left, top, right and bottom of the main image inside its layout, filled at drag start and
     * read by isInImage at drop.
     */
    int[] imageLocation = new int[4];
    /**
     * Bitmap bounds inside the ImageView, filled at drag start; isInImage reads indices 0 to 3.
     */
    int[] bitmapPosition = new int[6];

    /**
     * Message code handled by mHandler, which opens PublishActivity with the selection.
     */
    private final int IMAGES_UPLOAD_COMPLETED = 61;

    /**
     * Removes a product by SPU id. The loop breaks right after removing, so the list is not
     * iterated further after it changed. All matching cards in every group are then unchecked, the
     * confirm button and tag panel are updated, tags of the removed product are taken off the
     * pages, and the groups are copied back into the shared download list. prdSpuId must be
     * non-null, since equals is called on it.
     */
    private void doRemoveProduct(String prdSpuId) {
        for (ProductCard card : mSelProducts) {
            if (prdSpuId.equals(card.getSpuId())) {
                mSelProducts.remove(card);
                mPrdAdapter.setDataSource(mSelProducts);
                mPrdAdapter.notifyDataSetChanged();
                break;
            }
        }
        // Unlike the selection loop, this does not stop at the first match: every group's matching
        // card is unchecked.
        for (ProductCardGroup cardGroup : mOriProductList) {
            for (ProductCard card : cardGroup.getProductSource()) {
                if (card.getSpuId().equals(prdSpuId)) {
                    card.setCheck(false);
                }
            }
        }
        if (mPrdAdapter.getItemCount() > 0) {
            setConfirmEnable(true);
        } else {
            setConfirmEnable(false);
        }
        // Must follow the removal from mSelProducts, because resetImageTag keeps only tags whose
        // SPU id is still selected.
        resetImageTag();
        setTagEnable();
        mDragStatus = DRAG_NONE;
        MyApplication.getDownloadProducts().clear();
        MyApplication.getDownloadProducts().addAll(mOriProductList);
    }

    // 获得图片在父容器中的坐标
    private int[] getImageLocation(View view) {
        // Left all zero when the view is not a DragImageLayout.
        int[] location = new int[4];
        if (view instanceof DragImageLayout) {
            ImageView imageView = ((DragImageLayout) view).getMainImage();
            location[0] = imageView.getLeft();
            location[1] = imageView.getTop();
            location[2] = imageView.getRight();
            location[3] = imageView.getBottom();
            LogUtil.d("left@:" + location[0] + "    top@@:" + location[1] + "    right:" + location[2] + "    bottom:" + location[3]);
        }
        return location;
    }

    private void initView() {
        // Images come either from the URL list extra or, when that is missing, from the
        // "DocumentModule" JSON extra.
        mSelectedImages = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
        if (mSelectedImages == null) {
            mSelectedImages = new ArrayList<>();

            if (getIntent().getStringExtra("DocumentModule") != null) {
                MyApplication.getUploadModel().clear();
                String jSonModel = getIntent().getStringExtra("DocumentModule");
                LogUtil.d("DocumentModule::" + jSonModel);
                // Each label is keyed by its original path when set, else by its image URL, and
                // the same string is added to mSelectedImages, so page i and its label key match.
                // getOriPath and getTag must be non-null here.
                ArrayList<ProductLabel> uploadModel = new Gson().fromJson(jSonModel,
                        new TypeToken<ArrayList<ProductLabel>>() {
                        }.getType());
                for (ProductLabel productLabel : uploadModel) {
                    if (productLabel.getOriPath().isEmpty()) {
                        mSelectedImages.add(productLabel.getImgUrl());
                        MyApplication.getUploadModel().put(productLabel.getImgUrl(), productLabel);
                    } else {
                        mSelectedImages.add(productLabel.getOriPath());
                        MyApplication.getUploadModel().put(productLabel.getOriPath(), productLabel);
                    }
                    // Sums the restored tags so the badge starts with the right count.
                    mTagCount += productLabel.getTag().size();
                }
                LogUtil.d("ImageEdit_after_Model:" + new Gson().toJson(MyApplication.getUploadModel()));
            }
        }

        mPanelDel = findViewById(R.id.panel_del);
        mPanelDel.setOnDragListener(this);

        if (mSelectedImages != null) {
            mPager = findViewById(R.id.pager);

            int screenWidth = ScreenUtils.getScreenWidth(getApplicationContext());
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPager.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            // The pager keeps a 12:17 width-to-height ratio; for example, a 1080 px wide screen
            // gives a height of 1080 × 17 / 12 = 1530 px.
            params.height = (int) (screenWidth * 17.0 / 12.0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mPager.setLayoutParams(params);

            mBtnBack = findViewById(R.id.btn_back);
            mBtnBack.setOnClickListener(this);

            mImageAdapter = new ImageEditAdapter(this, mSelectedImages, this);
            mPager.setAdapter(mImageAdapter);
            mPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
            // Keeps every page attached, since refreshTagInfo, resetImageTag and the confirm
            // handler look up each page by position with findViewByPosition.
            mPager.setOffscreenPageLimit(mSelectedImages.size());

            mPageIndicator = findViewById(R.id.indicator);
            mBtnConfirm = findViewById(R.id.btn_ok);
            mBtnConfirm.setOnClickListener(this);
            // Stays disabled until onPrepareData finds selected products.
            setConfirmEnable(false);

            String text = getString(R.string.pager_indicator, 1, mPager.getAdapter().getItemCount());
            mPageIndicator.setText(text);

            mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }

                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // Tracked here and saved in onSaveInstanceState; it is also the page that
                    // receives tags from the tag chooser.
                    pagerPosition = position;
                    // Adds 1 because pager positions are 0-based; for example, position 2 of 5 is
                    // shown with the arguments 3 and 5.
                    String text = getString(R.string.pager_indicator, mPager.getCurrentItem() + 1, mPager.getAdapter().getItemCount());
                    mPageIndicator.setText(text);
                }
            });

            mPanelPrd = findViewById(R.id.panel_prd);
            mPanelPrd.setOnClickListener(this);
            mPanelTag = findViewById(R.id.panel_tag);
            mPanelTag.setOnClickListener(this);
            mImgTag = findViewById(R.id.img_tag);
            mTvPrdBudge = findViewById(R.id.txt_cart_budge);
            mTvTagBudge = findViewById(R.id.txt_tag_budge);

            mRclProduct = findViewById(R.id.rcl_product_card);
            mRclProduct.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            mPrdAdapter = new ProductCardAdapter(getApplicationContext(), mSelProducts);
            mRclProduct.setAdapter(mPrdAdapter);
            mRclProduct.setOnDragListener(this);
        }

        View operation = findViewById(R.id.panel_opration);
        operation.setOnDragListener(this);

        // Restored labels are applied after a 200 ms delay, so the pager's pages are laid out
        // before refreshTagInfo looks them up by position.
        if (!MyApplication.getUploadModel().isEmpty()) {
            mHandler.sendEmptyMessageDelayed(REFRESH_TAG_MSG, 200);
        }

        // Besides the badge, this also resets mDragStatus to DRAG_NONE.
        resetTagNunber(mTagCount);
    }

    private boolean isInGarbage(View target) {
        return target.getId() == R.id.panel_del;
    }

    /**
     * True only for a TagView whose whole rectangle, centered on the drop point, fits the bitmap
     * area. Left and top are the image offset plus the bitmap offset. Right and bottom are the
     * smaller of the image and bitmap edges plus the image offset. For example, with imageLocation
     * {0,100,1080,1630} and bitmapPosition {0,50,1080,1430}, a 200×60 tag dropped at (540,400)
     * spans 440..640 and 370..430 inside 0..1080 and 150..1530, so the result is true; at
     * (540,160) its top, 130, is above 150, so the result is false.
     */
    private boolean isInImage(View view, float centerX, float centerY, int[] imageLocation, int[] bitmapPosition) {
        if (view instanceof TagView) {
            int areaLeft = imageLocation[0] + bitmapPosition[0];
            int areaTop = imageLocation[1] + bitmapPosition[1];
            int areaRight = imageLocation[2] < bitmapPosition[2] ? imageLocation[2] : bitmapPosition[2];
            int areaBottom = imageLocation[3] < bitmapPosition[3] ? imageLocation[3] : bitmapPosition[3];
            if (view != null && centerX - view.getWidth() / 2 >= areaLeft && centerY - view.getHeight() / 2 >= areaTop
                    && centerX + view.getWidth() / 2 <= areaRight + imageLocation[0]
                    && centerY + view.getHeight() / 2 <= areaBottom + imageLocation[1]) {
                return true;
            }
        }
        return false;
    }

    private void onPrepareData() {
        // Shows the saved or requested page.
        mPager.setCurrentItem(pagerPosition);

        if (!MyApplication.getDownloadProducts().isEmpty()) {
            mOriProductList.addAll(MyApplication.getDownloadProducts());
        }
        // The shared selected-product list replaces the local selection, and the confirm button
        // and tag panel follow whether it is empty.
        mSelProducts.clear();
        mSelProducts.addAll(MyApplication.getSelectedProduct());
        mPrdAdapter.setDataSource(mSelProducts);
        if (mPrdAdapter.getItemCount() > 0) {
            setConfirmEnable(true);
        } else {
            setConfirmEnable(false);
        }
        setTagEnable();
    }

    // 以图片为模板，添加选品Tag
    private void refreshTagInfo() {
        // ViewPager2's first child is its internal RecyclerView; pages are found through its
        // layout manager by adapter position.
        RecyclerView recycler = (RecyclerView) mPager.getChildAt(0);
        for (int i = 0; i < mPager.getAdapter().getItemCount(); i++) {
            String picPath = mSelectedImages.get(i);
            ProductLabel label = MyApplication.getUploadModel().get(picPath);
            DragImageLayout dragLayout =
                    (DragImageLayout) recycler.getLayoutManager().findViewByPosition(i);
            if (label != null && label.getTag() != null) {
                for (ProductTag tag : label.getTag()) {
                    // Restored tags are placed at their stored newX and newY coordinates.
                    dragLayout.addTag(tag.getTagName(), tag, tag.getNewX(), tag.getNewY());
                }
            }
        }
    }

    // 移除已不在选品中的商品对应的Tag
    private void resetImageTag() {
        // Walks every page and drops TagViews whose ProductTag SPU id matches no selected product.
        // After removeViewAt the index is stepped back, so the child that shifts into the freed
        // slot is still checked. For example, with children [image, tagA, tagB] and tagA unmatched
        // at 1, the index goes back to 0, then to 1, where tagB now sits.
        RecyclerView recycler = (RecyclerView) mPager.getChildAt(0);

        for (int i = 0; i < mPager.getAdapter().getItemCount(); i++) {
            DragImageLayout dragLayout =
                    (DragImageLayout) recycler.getLayoutManager().findViewByPosition(i);
            for (int index = 0; index < dragLayout.getChildCount(); index++) {
                if (dragLayout.getChildAt(index) instanceof TagView) {
                    ProductTag tag = (ProductTag) (((TagView) dragLayout.getChildAt(index)).getTag());
                    boolean matched = false;
                    for (ProductCard card : mSelProducts) {
                        if (card.getSpuId().equals(tag.getSpuId())) {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        dragLayout.removeViewAt(index);
                        mTagCount--;
                        index--;
                    }
                }
            }

            // The badge is refreshed after each page, using the running total.
            resetTagNunber(mTagCount);
            dragLayout.invalidate();
        }
    }

    /**
     * A count of zero or less hides the badge with INVISIBLE, which keeps its layout space; a
     * positive count shows it as text.
     */
    private void resetTagNunber(int count) {
        if (count > 0) {
            mTvTagBudge.setText("" + count);
            mTvTagBudge.setVisibility(View.VISIBLE);
        } else {
            mTvTagBudge.setText("");
            mTvTagBudge.setVisibility(View.INVISIBLE);
        }

        mDragStatus = DRAG_NONE;
    }

    /**
     * A disabled button also gets the disabled color so the state is visible.
     */
    private void setConfirmEnable(boolean enable) {
        if (enable) {
            mBtnConfirm.setEnabled(true);
            mBtnConfirm.setBackgroundColor(Color.WHITE);
        } else {
            mBtnConfirm.setEnabled(false);
            mBtnConfirm.setBackgroundColor(getColor(R.color.color_disenable));
        }
    }

    /**
     * Tagging is possible only with at least one selected product; the product badge shows the
     * number of selected products.
     */
    private void setTagEnable() {
        if (!mSelProducts.isEmpty()) {
            mPanelTag.setEnabled(true);
            mImgTag.setImageResource(R.mipmap.ic_tag_sel);
            mTvPrdBudge.setText("" + mSelProducts.size());
            mTvPrdBudge.setVisibility(View.VISIBLE);
        } else {
            mPanelTag.setEnabled(false);
            mImgTag.setImageResource(R.mipmap.ic_tag);
            mTvPrdBudge.setText("");
            mTvPrdBudge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses a shared-element transition named "img" when a source view is given, and fade
     * animations otherwise; the caller receives the result under IMAGE_PICKER_OVER.
     */
    public static void startImagePage(Activity activity, ArrayList<String> imageUrls, int imagePosition, @Nullable View img) {
        Intent intent = new Intent(activity, ImageEditActivity.class);
        intent.putStringArrayListExtra(EXTRA_IMAGE_URLS, imageUrls);
        intent.putExtra(EXTRA_IMAGE_INDEX, imagePosition);
        ActivityOptionsCompat options;
        if (img == null) {
            options = ActivityOptionsCompat.makeCustomAnimation(activity, R.anim.dragimg_fade_in, R.anim.dragimg_fade_out);
        } else {
            // Define a shared element transition by creating a ActivityOptions.
            options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, img, "img");
        }
        ActivityCompat.startActivityForResult(activity, intent, IMAGE_PICKER_OVER, options.toBundle());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The product chooser's result brings a new product list in "products". Tags whose
        // product is no longer selected are removed.
        if (resultCode == ProductChooseActivity.PRODUCT_CHOOSE_RESULT_CODE) {
            // data is used without a null check in this branch and in the tag branch.
            mSelProducts.clear();
            mSelProducts.addAll(data.getParcelableArrayListExtra("products"));
            mPrdAdapter.setDataSource(mSelProducts);
            mPrdAdapter.notifyDataSetChanged();

            // Runs after the selection is replaced, because it matches page tags against the new
            // mSelProducts.
            resetImageTag();

            setTagEnable();
            if (mPrdAdapter.getItemCount() > 0) {
                setConfirmEnable(true);
            } else {
                setConfirmEnable(false);
            }
        } else if (resultCode == TagChooseActivity.TAG_CHOOSE_RESULT_CODE) {
            // The tag extra is a ProductCard in JSON; a ProductTag built from its SPU id and tag
            // name is added without coordinates to the current page, and the count is raised.
            if (data.getStringExtra("tag") != null) {
                String goods = data.getStringExtra("tag");
                ProductCard card = new Gson().fromJson(goods,
                        new TypeToken<ProductCard>() {
                        }.getType());
                ProductTag tag = new ProductTag();
                tag.setSpuId(card.getSpuId());
                tag.setTagName(card.getTagName());
                RecyclerView recycler = (RecyclerView) mPager.getChildAt(0);
                DragImageLayout dragLayout =
                        (DragImageLayout) recycler.getLayoutManager().findViewByPosition(pagerPosition);
                dragLayout.addTag(card.getTagName(), tag);
                mTagCount++;
                resetTagNunber(mTagCount);
            }
        } else if (resultCode == 103) {
            // Result code 103 is passed up with this screen's own intent, and then this screen
            // closes.
            setResult(103, getIntent());
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case R.id.btn_ok:
                //提交前将未打标信息的图片直接push进model
                for (String path : mSelectedImages) {
                    ProductLabel noLabelBean = new ProductLabel();
                    if (MyApplication.getUploadModel().get(path) != null) {
                        ProductLabel label = MyApplication.getUploadModel().get(path);
                        noLabelBean.setWidth(label.getWidth());
                        noLabelBean.setHeight(label.getHeight());
                    }
                    if (MyApplication.getUploadModel().get(path) == null) {
                        MyApplication.getUploadModel().put(path, noLabelBean);
                    }
                }

                LogUtil.d("ImageEdit_btn_ok_Model:" + new Gson().toJson(MyApplication.getUploadModel()));

                // For each attached page, its current tags and its path as the original path are
                // stored into that image's label; a page the layout manager cannot find keeps its
                // existing label.
                RecyclerView recycler = (RecyclerView) mPager.getChildAt(0);
                for (int i = 0; i < mPager.getAdapter().getItemCount(); i++) {
                    DragImageLayout dragLayout =
                            (DragImageLayout) recycler.getLayoutManager().findViewByPosition(i);
                    String path = mSelectedImages.get(i);
                    if (dragLayout != null) {
                        ArrayList<ProductTag> tags = dragLayout.getTagInfo();
                        if (MyApplication.getUploadModel().containsKey(path)) {
                            ProductLabel label = MyApplication.getUploadModel().get(path);
                            label.setOriPath(path);
                            label.setTag(tags);
                        }
                    }
                }
                Intent intent = new Intent(this, PublishActivity.class);

                // The shared selection is replaced with the local one before the publish screen
                // opens, so that screen reads the current products.
                MyApplication.getSelectedProduct().clear();
                MyApplication.getSelectedProduct().addAll(mSelProducts);
                startActivityForResult(intent, 101);
                break;
            case R.id.panel_prd:
                Intent prdIntent = new Intent(this, ProductChooseActivity.class);
                // Both choosers receive the current selection under "products"; their answers come
                // back through onActivityResult, told apart by result code.
                prdIntent.putParcelableArrayListExtra("products", mSelProducts);
                startActivityForResult(prdIntent, ProductChooseActivity.PRODUCT_CHOOSE_REQUEST_CODE);
                break;
            case R.id.panel_tag:
                Intent tagIntent = new Intent(this, TagChooseActivity.class);
                tagIntent.putParcelableArrayListExtra("products", mSelProducts);
                startActivityForResult(tagIntent, TagChooseActivity.TAG_CHOOSE_REQUEST_CODE);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {

        int dragEvent = event.getAction();
        View draggedView = (View) event.getLocalState();
        int startX = 0;
        int startY = 0;
        int dragWidth = 0;
        int dragHeight = 0;
        if (draggedView != null) {
            startX = (int) draggedView.getX();
            startY = (int) draggedView.getY();
            dragWidth = draggedView.getWidth();
            dragHeight = draggedView.getHeight();
        }
        switch (dragEvent) {
            //开始拖动
            case DragEvent.ACTION_DRAG_STARTED:
                if (v instanceof DragImageLayout) {
                    RecyclerView recycler = (RecyclerView) mPager.getChildAt(0);
                    DragImageLayout dragLayout =
                            (DragImageLayout) recycler.getLayoutManager().findViewByPosition(pagerPosition);
                    imageLocation = getImageLocation(dragLayout);
                    if (dragLayout.getMainImage() != null) {
                        bitmapPosition = DragImageLayout.getBitmapPositionInsideImageView(dragLayout.getMainImage());
                    }
                }
                LogUtil.d("开始拖动");
                mPanelDel.setVisibility(View.VISIBLE);
                // Returning true keeps this view receiving events for the drag; only drags whose
                // clip description has plain text are accepted.
                if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    return true;
                }
                return false;

            //拖动进入
            case DragEvent.ACTION_DRAG_ENTERED:
                LogUtil.d("拖动进入-----" + v.getClass().getSimpleName());
                if (isInGarbage(v)) {
                    mDragStatus = DRAG_IN_GARBAGE;
                } else if (v instanceof DragImageLayout) {
                    mDragStatus = DRAG_IN_IMAGE;
                } else {
                    mDragStatus = DRAG_NONE;
                }
                return false;

            //拖动出去
            case DragEvent.ACTION_DRAG_EXITED:
                LogUtil.d("拖动出去");
                // Only leaving the delete panel clears the state; leaving another target keeps the
                // last status.
                if (isInGarbage(v)) {
                    mDragStatus = DRAG_NONE;
                }
                return true;

            //开始移动
            case DragEvent.ACTION_DRAG_LOCATION:
                break;

            //拖动落下
            case DragEvent.ACTION_DROP:
                LogUtil.d("mDragStatus::" + mDragStatus);
                mPanelDel.setVisibility(View.INVISIBLE);
                // Both conditions are needed: the tag must fit the bitmap area, and the last
                // entered target must be an image layout. The view is then centered on the drop
                // point.
                if (isInImage(draggedView, event.getX(), event.getY(), imageLocation, bitmapPosition) && mDragStatus == DRAG_IN_IMAGE) {
                    LogUtil.d("drag in Image");
                    draggedView.setX(event.getX() - dragWidth / 2);
                    draggedView.setY(event.getY() - dragHeight / 2);
                } else if (mDragStatus == DRAG_IN_GARBAGE) {
                    // Product cards are RelativeLayouts whose view tag holds the SPU id as text;
                    // any other dragged view is treated as a tag and removed from its parent image
                    // layout.
                    if (draggedView instanceof RelativeLayout) {
                        LogUtil.d("remove goods");
                        doRemoveProduct(draggedView.getTag().toString());
                    } else {
                        LogUtil.d("remove tag");
                        if (draggedView.getParent() != null
                                && (draggedView.getParent() instanceof DragImageLayout)) {
                            DragImageLayout dragLayout = (DragImageLayout) draggedView.getParent();
                            dragLayout.removeTag(draggedView.getTag());
                            mTagCount--;
                            resetTagNunber(mTagCount);
                        }
                    }
                } else {
                    LogUtil.d("drag garbag222");
                    // Any other drop puts the view back where it was and shows it again.
                    draggedView.setX(startX);
                    draggedView.setY(startY);
                    draggedView.setVisibility(View.VISIBLE);
                }
                break;

            //拖动结束
            case DragEvent.ACTION_DRAG_ENDED:
                mPanelDel.setVisibility(View.INVISIBLE);
                LogUtil.d("拖动结束");
                draggedView.setX(startX);
                draggedView.setY(startY);

                // A view dropped on the delete panel stays hidden.
                if (mDragStatus != DRAG_IN_GARBAGE) {
                    draggedView.setVisibility(View.VISIBLE);
                }
                return true;

            default:
                return false;
        }
        // Reached from ACTION_DRAG_LOCATION and ACTION_DROP, which both report the event as
        // handled.
        return true;
    }

    private final int REFRESH_TAG_MSG = 62;
    /**
     * Created during field initialization, so it uses the looper of the thread that builds the
     * activity, which is the main thread for activities.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == IMAGES_UPLOAD_COMPLETED) {
                Intent intent = new Intent(ImageEditActivity.this, PublishActivity.class);
                intent.putParcelableArrayListExtra("products", mSelProducts);
                startActivityForResult(intent, 101);
            } else if (msg.what == REFRESH_TAG_MSG) {
                LogUtil.d("刷新");
                refreshTagInfo();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Delivered on the main thread. Tag 110 closes this screen with RESULT_OK; tag 111 closes it
     * only when its stack index is 3 or lower and MyApplication.hasSamePage reports this class
     * name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusMessage message) {
        int msgTag = message.tag;
        if (msgTag == 110) {
            setResult(RESULT_OK);
            finish();
        } else if (msgTag == 111) {
            if(getInCommunityStackIndex() <= 3 && MyApplication.hasSamePage(this.getClass().getSimpleName())) {
                this.finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void doTagRemove() {}
}
