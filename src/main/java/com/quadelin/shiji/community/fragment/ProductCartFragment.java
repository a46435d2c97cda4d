/*
 * Shows a paged, three-column grid of products from the server's added list inside
 * ProductChooseActivity, fed by the activity's second entry group. init binds the adapter to that
 * group's list and registers the idle-scroll pager. If the list is empty, init starts at page 1
 * through requestCartData. Each successful page is appended to the activity's type-1 group, the
 * activity's selection is re-applied and the grid is redrawn; while the activity holds fewer than
 * ten products, another page is requested at once. requesetPurchasedData follows the same steps
 * against the purchased list and also appends to the type-1 group, sharing the same paging fields.
 */
package com.quadelin.shiji.community.fragment;

import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.model.ProductCard;
import com.quadelin.model.ProductCardGroup;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.community.ProductChooseActivity;
import com.quadelin.shiji.community.adapter.ProductListAdapter;
import com.quadelin.shiji.community.view.SpaceItemDecoration;
import com.quadelin.shiji.web.NetworkUtil;
import com.quadelin.shiji.web.OnNetworkResponse;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.SpUtils;

import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every call casts getActivity() to ProductChooseActivity, so only that activity can host this
 * fragment.
 */
@Instrumented
public class ProductCartFragment extends Fragment {

    /**
     * Sent as pageSize by both loaders.
     */
    private int mPageSize = 30;
    /**
     * 1-based page of the last request. requestCartData and requesetPurchasedData share this one
     * counter.
     */
    private int mPageIndex = 1;
    /**
     * Set from data.isOver on a successful status-1 response from either loader. Once true, idle
     * scrolls and the top-up loops stop requesting.
     */
    private boolean isOver;
    /**
     * Top-up threshold, compared with the activity's getAllProductCount().
     */
    private final int mLimitCount = 10;

    private RecyclerView mRecyclerView;

    /**
     * Null until init; the response handlers call notifyDataSetChanged on it.
     */
    public ProductListAdapter<ProductCard> mMainAdapter;
    private GridLayoutManager mLayoutManager;
    /**
     * Entry 1's product list as returned by getProductSource, passed to the adapter as the same
     * reference.
     */
    private ArrayList<ProductCard> mCartProducts;
    private TextView mTvEmpty;

    public ProductCartFragment() {
    }

    private void init(){
        // The cast requires entry 1 to be a ProductCardGroup. The loaders append to
        // getGroupByType(1).
        ProductCardGroup group = (ProductCardGroup) ((ProductChooseActivity)getActivity()).getEntries().get(1);
        mCartProducts = group.getProductSource();
        mMainAdapter = new ProductListAdapter<>(getActivity(), mCartProducts);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mLayoutManager = new GridLayoutManager(getActivity(), 3);
        //设置item之间的间隔
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(10));
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setAdapter(mMainAdapter);
        // An idle scroll state anywhere in the list advances mPageIndex and posts the next
        // added-list page, for example pageNo 2 after page 1, unless isOver is set.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LogUtil.d("onScrollStateChanged");
                switch (newState){
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if(!isOver) {
                            mPageIndex++;
                            requestCartData();
                        }
                        break;

                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });


        // Only an empty list starts loading from page 1. A list that already has cards is shown as
        // it stands and the empty text is hidden.
        if(mCartProducts.isEmpty()) {
            mPageIndex = 1;
            requestCartData();
        } else {
            mTvEmpty.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(mTvEmpty, View.GONE);
        }
    }

    /**
     * Builds a fragment with no arguments; its data comes from the hosting activity.
     */
    public static ProductCartFragment newInstence(){
        return new ProductCartFragment();
    }

    /**
     * Posts pageNo and pageSize to the purchased list. On status 1 it appends the cards to the
     * type-1 group, re-applies the activity's selections and redraws. It calls itself while the
     * count is under ten and isOver is false.
     */
    private void requesetPurchasedData() {
        if(isOver) {
            return;
        }
        ((ProductChooseActivity)getActivity()).showProgress();
        Map<String, String> headers = new ArrayMap<>();
        String token = SpUtils.getString(MyApplication.getAppContext(), "token");
        headers.put("token", token);

        Map<String, Object> params = new ArrayMap<>();
        params.put("pageNo", mPageIndex);
        params.put("pageSize", mPageSize);
        String json = new Gson().toJson(params);

        NetworkUtil.Companion.getInstance().doHttpPostString("https://shop.example/imapptoc/wear/list/purchased",
                "imapptoc/wear/list/purchased",
                headers,
                json, new OnNetworkResponse() {
                    @Override
                    public void OnNetworkFail(@NotNull String s) {
                        ((ProductChooseActivity)getActivity()).hideProgress();
                    }

                    @Override
                    public void OnNetworkServerError() {
                        ((ProductChooseActivity)getActivity()).hideProgress();
                    }

                    @Override
                    public void OnNetworkSuccess(@NotNull String response) {
                        LogUtil.d("purchased----" + response);
                        ((ProductChooseActivity)getActivity()).hideProgress();


                        try {
                            JSONObject obj = new JSONObject(response);
                            int status = obj.optInt("status");
                            // Any other status is ignored once the progress is hidden.
                            if(status == 1) {
                                isOver = obj.optJSONObject("data").getBoolean("isOver");
                                String spuData = obj.optJSONObject("data").get("spuData").toString();

                                ArrayList<ProductCard> list = new Gson().fromJson(spuData, new TypeToken<ArrayList<ProductCard>>() {
                                }.getType());
                                // The same append, restore and redraw sequence as requestCartData,
                                // into the same type-1 group.
                                if(!list.isEmpty()){

                                    ((ProductChooseActivity)getActivity()).getGroupByType(1).getProductSource().addAll(list);
                                    ((ProductChooseActivity)getActivity()).restoreProductStatus(((ProductChooseActivity)getActivity()).getSelProducts());
                                    mMainAdapter.notifyDataSetChanged();

                                }

                                // Each page that leaves the activity under ten products, with
                                // isOver false, chains another request for the next page.
                                if(((ProductChooseActivity)getActivity()).getAllProductCount() < mLimitCount){
                                    //不满足十条 继续加载
                                    if(!isOver) {
                                        mPageIndex++;
                                        requesetPurchasedData();
                                    }

                                }




                            }
                        } catch (JSONException e) {
                            // Parse errors are only printed; the list and paging state stay as the
                            // failed parse left them.
                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * Unlike the browse request, this has no isOver check of its own. The scroll listener and the
     * top-up below both check it before calling, and init calls it only while the list is empty.
     */
    private void requestCartData() {

        ((ProductChooseActivity)getActivity()).showProgress();
        // The stored token goes in a token header. The body is the JSON of pageNo and pageSize,
        // for example pageNo 2 and pageSize 30 on the second page.
        Map<String, String> headers = new ArrayMap<>();
        String token = SpUtils.getString(getActivity(), "token");
        headers.put("token", token);

        Map<String, Object> params = new ArrayMap<>();
        params.put("pageNo", mPageIndex);
        params.put("pageSize", mPageSize);
        String json = new Gson().toJson(params);
        LogUtil.d("requestCartData---" + json);

        NetworkUtil.Companion.getInstance().doHttpPostString("https://shop.example/imapptoc/wear/list/added",
                "imapptoc/wear/list/added",
                headers,
                json, new OnNetworkResponse() {
                    // Failure callbacks hide the progress and roll the page index back, so the
                    // next idle scroll requests the same page again.
                    @Override
                    public void OnNetworkFail(@NotNull String s) {
                        mPageIndex--;
                        if(getActivity() != null) {
                            ((ProductChooseActivity)getActivity()).hideProgress();
                        }
                    }

                    @Override
                    public void OnNetworkServerError() {
                        mPageIndex--;
                        if(getActivity() != null) {
                            ((ProductChooseActivity)getActivity()).hideProgress();
                        }
                    }

                    @Override
                    public void OnNetworkSuccess(@NotNull String response) {
                        // Returns before touching any view once the fragment has left its
                        // activity, so a late response changes nothing.
                        if(getActivity() == null) {
                            return;
                        }
                        ((ProductChooseActivity)getActivity()).hideProgress();


                        try {
                            JSONObject obj = new JSONObject(response);
                            int status = obj.optInt("status");
                            if(status == 1) {
                                // isOver is read before spuData, so a response that lacks spuData
                                // still updates isOver before the JSONException is caught.
                                isOver = obj.optJSONObject("data").getBoolean("isOver");
                                String spuData = obj.optJSONObject("data").get("spuData").toString();

                                // Gson turns the spuData array into ProductCard objects. An empty
                                // array gives an empty list and skips the append.
                                ArrayList<ProductCard> list = new Gson().fromJson(spuData, new TypeToken<ArrayList<ProductCard>>() {
                                }.getType());
                                // The new cards are in the type-1 group before
                                // restoreProductStatus is handed getSelProducts(), and the whole
                                // grid redraws after both steps.
                                if(!list.isEmpty()){

                                    ((ProductChooseActivity)getActivity()).getGroupByType(1).getProductSource().addAll(list);
                                    ((ProductChooseActivity)getActivity()).restoreProductStatus(((ProductChooseActivity)getActivity()).getSelProducts());
                                    mMainAdapter.notifyDataSetChanged();

                                }

                                // If a first page of 6 cards arrives with isOver false, the
                                // activity's count stays below 10. mPageIndex goes to 2 and page 2
                                // is posted, and this handler then goes on to update the empty
                                // state.
                                if(((ProductChooseActivity)getActivity()).getAllProductCount() < mLimitCount){
                                    //不满足十条 继续加载
                                    if(!isOver) {
                                        mPageIndex++;
                                        requestCartData();
                                    }

                                }

                                // The empty text and the grid swap visibility based on the
                                // adapter's count after this page. With 0 items the no-cart text
                                // shows and the grid is hidden.
                                if(mMainAdapter.getItemCount() >0) {

                                    mTvEmpty.setVisibility(View.GONE);
                                    VdsAgent.onSetViewVisibility(mTvEmpty, View.GONE);
                                    mRecyclerView.setVisibility(View.VISIBLE);
                                    VdsAgent.onSetViewVisibility(mRecyclerView, View.VISIBLE);

                                }else{
                                    mTvEmpty.setVisibility(View.VISIBLE);
                                    VdsAgent.onSetViewVisibility(mTvEmpty, View.VISIBLE);
                                    mRecyclerView.setVisibility(View.GONE);
                                    VdsAgent.onSetViewVisibility(mRecyclerView, View.GONE);

                                }


                            }
                        } catch (JSONException e) {
                            // Parse errors are only printed. The progress was already hidden, so
                            // the screen stays as it was.
                            e.printStackTrace();
                        }

                    }
                });
    }





    @Nullable
    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_productioncard,null);
    }

    @Override
    public void onResume() {
        // VdsAgent is told of the resume before super.onResume, while onPause reports after super.
        VdsAgent.onFragmentResume(this);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        mRecyclerView = (RecyclerView)view.findViewById(R.id.main_recycler_view);
        mTvEmpty = (TextView)view.findViewById(R.id.txt_empty_content);
        // The browse fragment inflates the same layout, so this one sets the cart string as its
        // empty text.
        mTvEmpty.setText(getString(R.string.no_cart_data));
        super.onViewCreated(view, savedInstanceState);

        // Views are bound before init because it and the response handlers use mRecyclerView and
        // mTvEmpty. Paging fields stay on the fragment, so a recreated view keeps the pages
        // already loaded.
        init();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}
