/*
 * Lets the user pick products from three tabs for browsed, carted and purchased items, and returns
 * the checked ones to the caller. Each tab is a fragment in a ViewPager2 tied to a TabLayout, and
 * the products live in a shared list of named ProductCardGroup objects that other code reaches
 * through getGroupByType, getEntries and restoreProductStatus. onCreate calls setupViews before
 * initData, so the three default groups exist before the incoming products are read. On confirm,
 * the checked cards are gathered and de-duplicated by SPU id, then sent back in the launching
 * intent under "products" with PRODUCT_CHOOSE_RESULT_CODE.
 */
package com.quadelin.shiji.community;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.model.ProductCard;
import com.quadelin.model.ProductCardGroup;
import com.quadelin.shiji.AppBaseActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.community.fragment.ProductBrowseFragment;
import com.quadelin.shiji.community.fragment.ProductCartFragment;
import com.quadelin.shiji.community.fragment.ProductPurchaseFragment;
import com.quadelin.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ProductChooseActivity extends AppBaseActivity implements View.OnClickListener{

    private TabLayout mTabLayout;
    private ViewPager2 mFragmentPager;
    private View mPanelContent;
    private Fragment[] mFragments;
    private TabLayoutMediator mediator;
    /**
     * Holds one group per name; setupViews seeds it in the order BROWSE, CART, PURCHERED, and
     * getGroupByType appends a group whenever a name is missing.
     */
    private ArrayList<ProductCardGroup> mEntries = new ArrayList<>();
    private TextView mBtnComfirm;
    /**
     * Products handed in under the "products" extra; initData marks each of them checked.
     */
    private ArrayList<ProductCard> mSelProducts = new ArrayList<>();

    private int mPageSize = 30;
    private int mPageIndex = 1;
    private final int mLimitCount = 10;

    public static final int PRODUCT_CHOOSE_REQUEST_CODE = 0x29;
    public static final int PRODUCT_CHOOSE_RESULT_CODE = 0x2a;

    private boolean isPurchasedOver = false;
    private boolean isCartOver = false;

    /**
     * Group names that getGroupByType matches with equals to find a group, so they must stay
     * distinct.
     */
    public final String PURCHERED = "PURCHERED";
    public final String CART = "CART";
    public final String BROWSE = "BROWSE";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productchoose);
        setupViews();
        initData();
    }

    /**
     * Keeps only checked cards and skips any whose SPU id is already in the result, so a product
     * checked in two tabs is returned once, in first-seen order. Example: BROWSE holds checked A,
     * CART holds checked A and B, giving [A, B].
     */
    private ArrayList<ProductCard> filterSelectedData(){
        ArrayList<ProductCard> result = new ArrayList<>();

        for (ProductCardGroup group:mEntries){
            List<ProductCard> productCards = group.getProductSource();

            for (ProductCard productCard:productCards){
                if (productCard.isCheck()){
                    //去重复
                    boolean flag = false;
                    for (ProductCard productCard1:result){
                        if(productCard1.getSpuId().equals(productCard.getSpuId())){
                            flag = true;
                            break;
                        }
                    }
                    if(!flag)
                        result.add(productCard);
                }
            }
        }

        // Side effect: the app-wide download list is replaced with every group, including
        // unchecked cards, each time the selection is read.
        MyApplication.getDownloadProducts().clear();
        MyApplication.getDownloadProducts().addAll(mEntries);
        return result;
    }

    /**
     * Maps type 0 to BROWSE, 1 to CART and any other value to PURCHERED, so type 5 also yields
     * PURCHERED. It returns the first group with that name, or else appends a new empty group and
     * returns it; the empty-list branch and the fallback have the same effect.
     */
    public ProductCardGroup getGroupByType(int type){
        if(mEntries.isEmpty()){
            if(type == 0){
                ProductCardGroup group = new ProductCardGroup();
                group.setGroupName(BROWSE);
                group.setProductSource(new ArrayList<>());
                mEntries.add(group);
                return group;
            }else if(type == 1){
                ProductCardGroup group = new ProductCardGroup();
                group.setGroupName(CART);
                group.setProductSource(new ArrayList<>());
                mEntries.add(group);
                return group;
            }else{
                ProductCardGroup group = new ProductCardGroup();
                group.setGroupName(PURCHERED);
                group.setProductSource(new ArrayList<>());
                mEntries.add(group);
                return group;
            }
        }else{
            for (ProductCardGroup group:mEntries){
                if(type == 0){
                    if(group.getGroupName().equals(BROWSE)) {
                        return group;
                    }
                }else if(type == 1){
                    if(group.getGroupName().equals(CART))
                        return group;
                }else{
                    if(group.getGroupName().equals(PURCHERED))
                        return group;
                }
            }
            //没找到则新建分组
            ProductCardGroup group = new ProductCardGroup();
            if(type == 0){
                group.setGroupName(BROWSE);
            }else if(type == 1){
                group.setGroupName(CART);
            }else{
                group.setGroupName(PURCHERED);
            }
            group.setProductSource(new ArrayList<>());
            mEntries.add(group);
            return group;
        }
    }

    /**
     * Sums card counts across all groups, so a product present in two groups is counted twice.
     */
    public int getAllProductCount(){
        int count = 0;
        for (ProductCardGroup group:mEntries){
            count = count + group.getProductSource().size();
        }

        return count;
    }

    /**
     * Checks every card in any group whose SPU id matches one in products, and never unchecks
     * anything; an empty list returns before the JSON logging.
     */
    public void restoreProductStatus(ArrayList<ProductCard> products){
        if(products.isEmpty())
            return;
        //products为所选过的数据
        LogUtil.d("befor::"+new Gson().toJson(mEntries));
        for (ProductCardGroup cardGroup:mEntries){
            for (ProductCard productCard:cardGroup.getProductSource()){
                for (ProductCard card1:products){
                    if(productCard.getSpuId().equals(card1.getSpuId())){
                        productCard.setCheck(true);
                    }
                }
            }
        }

        LogUtil.d("after::"+new Gson().toJson(mEntries));
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        setPageTitle(getResources().getString(R.string.community_product_choose));
        // Built once and kept, so the adapter's createFragment hands back these same instances by
        // position.
        mFragments = new Fragment[]{
                ProductBrowseFragment.newInstence(),
                ProductCartFragment.newInstence(),
                new ProductPurchaseFragment()
        };

        //默认创建浏览、加购、购买三个分组
        ProductCardGroup group1 = new ProductCardGroup(PURCHERED,new ArrayList<>());
        ProductCardGroup group2 = new ProductCardGroup(CART,new ArrayList<>());
        ProductCardGroup group0 = new ProductCardGroup(BROWSE,new ArrayList<>());
        mEntries.add(group0);
        mEntries.add(group2);
        mEntries.add(group1);

        mBtnComfirm = findViewById(R.id.btn_ok);
        Typeface fontFace = Typeface.createFromAsset(getAssets(), "fonts/HYa3gj.ttf");
        mBtnComfirm.setTypeface(fontFace);
        mBtnComfirm.setOnClickListener(this);
        mPanelContent = findViewById(R.id.panel_container);
        mTabLayout = findViewById(R.id.tab_pager);
        mTabLayout.setTabIndicatorFullWidth(true);
        // Selection styling works only on a TextView custom view, which the mediator below
        // installs: selected tabs get white text on the tab_indi drawable, unselected tabs gray
        // text on black.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                LogUtil.d("onTabSelected---"+ tab.getPosition());
                View view = tab.getCustomView();
                if(null != view){
                    if(view instanceof TextView){
                        TextView textView = (TextView)view;
                        textView.setTextColor(Color.WHITE);
                        textView.setBackground(getDrawable(R.drawable.tab_indi));
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                LogUtil.d("onTabUnselected---"+ tab.getPosition());
                View view = tab.getCustomView();
                if(null != view){
                    if(view instanceof TextView){
                        TextView textView = (TextView)view;
                        textView.setTextColor(Color.GRAY);
                        textView.setBackgroundColor(Color.BLACK);
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                LogUtil.d("onTabReselected---"+ tab.getPosition());
            }
        });
        // Its length of three sets the pager's item count and must match the three entries in
        // mFragments, or createFragment indexes out of range.
        String []titles = new String[]{"浏览过","加购过","购买过"};
        mFragmentPager = findViewById(R.id.fragment_pager);
        mFragmentPager.setAdapter(new FragmentStateAdapter(getSupportFragmentManager(),getLifecycle()) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return mFragments[position];
            }

            @Override
            public int getItemCount() {
                return titles.length;
            }
        });
        // Each tab gets a gray TextView; the listener above recolors it when the selection
        // changes.
        mediator = new TabLayoutMediator(mTabLayout, mFragmentPager, (tab, position) -> {
            LogUtil.d("onConfigureTab----"+position);
            TextView textView = new TextView(ProductChooseActivity.this);
            textView.setText(titles[position]);
            textView.setTextSize(13f);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.GRAY);
            tab.setCustomView(textView);
        });
        // Attaching needs the pager adapter set first, which is why it comes last.
        mediator.attach();
    }

    /**
     * Swaps the list reference outright, so the default groups are kept only if the new list has
     * them.
     */
    public void setmEntries(ArrayList<ProductCardGroup> mEntries) {
        this.mEntries = mEntries;
    }

    public ArrayList<ProductCardGroup> getEntries() {
        return mEntries;
    }

    public ArrayList<ProductCard> getSelProducts() {
        return mSelProducts;
    }

    public void setmSelProducts(ArrayList<ProductCard> mSelProducts) {
        this.mSelProducts = mSelProducts;
    }

    private void initData(){
        // Marks each incoming card checked so that it counts as selected.
        mSelProducts = getIntent().getParcelableArrayListExtra("products");
        for (ProductCard productCard:mSelProducts){
            productCard.setCheck(true);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Reuses the launching intent, overwriting its "products" extra with the de-duplicated
        // selection before finishing.
        if(v.getId() == R.id.btn_ok){
           ArrayList<ProductCard> list = filterSelectedData();
           Intent it = getIntent();
           it.putParcelableArrayListExtra("products",list);
           setResult(PRODUCT_CHOOSE_RESULT_CODE,it);
           finish();
        }
    }
}
