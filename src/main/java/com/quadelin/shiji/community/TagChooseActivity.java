/*
 * Shows the products passed in under "products" as a three-column grid and returns the one the
 * user taps, serialized with Gson under "tag", with TAG_CHOOSE_RESULT_CODE. setupViews finds the
 * views first; initData then copies the products into the adapter's list and registers this
 * activity for the adapter's tap callback.
 */
package com.quadelin.shiji.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.quadelin.model.ProductCard;
import com.quadelin.shiji.AppBaseActivity;
import com.quadelin.shiji.R;
import com.quadelin.shiji.community.adapter.ProductListAdapter;
import com.quadelin.shiji.community.view.SpaceItemDecoration;
import com.quadelin.utils.LogUtil;

import java.util.ArrayList;

/**
 * 功能描述: 选择标签
 */
public class TagChooseActivity extends AppBaseActivity implements ProductListAdapter.OnNewTagItemClick{

    private RecyclerView mRecyclerView;
    private ProductListAdapter<ProductCard> mMainAdapter;
    private View mPanelContent;
    private TextView mTvEmpty;

    /**
     * Backs the adapter, so the positions reported to onTagClick index this list.
     */
    private ArrayList<ProductCard> mEntries = new ArrayList<>();
    private ArrayList<ProductCard> mSelProducts = new ArrayList<>();

    public static final int TAG_CHOOSE_REQUEST_CODE = 0x33;
    public static final int TAG_CHOOSE_RESULT_CODE = 0x34;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tagchoose);
        setupViews();
        initData();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        setPageTitle(getResources().getString(R.string.choose_tag));
        mRecyclerView = findViewById(R.id.main_recycler_view);
        mPanelContent = findViewById(R.id.panel_container);
        mTvEmpty = findViewById(R.id.txt_empty_content);
    }

    private void initData(){
        if(getIntent() != null){
            // Cleared first so the copy replaces rather than extends the list.
            mSelProducts.clear();
            mSelProducts.addAll(getIntent().<ProductCard>getParcelableArrayListExtra("products"));
        }

        LogUtil.d("mSelProducts：："+new Gson().toJson(mSelProducts));

        mEntries.addAll(mSelProducts);

        mMainAdapter = new ProductListAdapter<>(TagChooseActivity.this,mEntries,false);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(10));
        mRecyclerView.setLayoutManager(new GridLayoutManager(TagChooseActivity.this,3));
        mRecyclerView.setAdapter(mMainAdapter);
        mMainAdapter.setOnTagItemClick(this);
    }

    @Override
    public void onTagClick(int position) {
        try{
            if(null != mEntries){
                ProductCard productCard = mEntries.get(position);
                Intent it = getIntent();
                it.putExtra("tag",new Gson().toJson(productCard));
                setResult(TAG_CHOOSE_RESULT_CODE,it);
                finish();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
