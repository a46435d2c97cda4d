/*
 * Shows the host activity's purchased products in a three-column grid and fetches them from the
 * server one page at a time. onViewCreated binds the views and calls init, which wraps the host's
 * purchased group list in the adapter and starts the first request if that list is empty. Each
 * request appends the cards from a successful answer to the host's group, so the host and the
 * adapter share one list. Each time scrolling stops, the next page is requested; while the host
 * holds fewer than mLimitCount products, the next page is fetched at once. mPageIndex and isOver
 * are shared by the scroll listener and the network callbacks, and once isOver is true no further
 * request is made.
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
 * Third tab of ProductChooseActivity: purchased products in a three-column grid, loaded page by
 * page. Entry 2 of the activity's groups (getGroupByType(2), PURCHERED) backs the list, so it only
 * works when hosted by ProductChooseActivity.
 */
@Instrumented
public class ProductPurchaseFragment extends Fragment {

    /**
     * Sent as pageSize in every request body and never changed here.
     */
    private int mPageSize = 30;
    /**
     * One-based number of the page last requested. It is raised before each follow-up request and
     * lowered again on a network or server failure, so the next scroll stop asks for the same page
     * again. For example, page 3 is loaded, a scroll stop asks for page 4, that request fails, and
     * the index returns to 3.
     */
    private int mPageIndex = 1;
    /**
     * Copied from data.isOver of each status-1 answer. While it is true, requestPurchasedData
     * returns at once and the scroll listener does nothing.
     */
    private boolean isOver;
    /**
     * Like the other tabs: while the activity's total product count is below this after a page
     * arrives, the next page is fetched at once.
     */
    private final int mLimitCount = 10;

    private RecyclerView mRecyclerView;
    private ProductListAdapter<ProductCard> mMainAdapter;
    private GridLayoutManager mLayoutManager;
    /**
     * The same list object the adapter displays, taken from the host's group in init.
     */
    private ArrayList<ProductCard> mPurchasedProducts;
    private TextView mTvEmpty;

    public ProductPurchaseFragment() {
    }

    private void init() {
        // The adapter wraps the purchased group's own list, so cards added to that group show up
        // once the adapter is notified.
        ProductCardGroup group = ((ProductChooseActivity) getActivity()).getEntries().get(2);
        // This keeps the reference to the group's list rather than a copy, so adding to the group
        // and calling notifyDataSetChanged is enough to update the grid.
        mPurchasedProducts = group.getProductSource();
        mMainAdapter = new ProductListAdapter<>(getActivity(), mPurchasedProducts);
        mLayoutManager = new GridLayoutManager(getActivity(), 3);
        //设置item之间的间隔
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(10));
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mMainAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Each stop of scrolling loads the next page until the server reports the last
                // one.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !isOver) {
                    // The index is raised before the call because requestPurchasedData reads
                    // mPageIndex for pageNo.
                    mPageIndex++;
                    requestPurchasedData();
                }
            }
        });

        // If the host's group already has cards, no request is made here. The next scroll stop
        // then asks for page mPageIndex + 1.
        if (mPurchasedProducts.isEmpty()) {
            mPageIndex = 1;
            requestPurchasedData();
        } else {
            mTvEmpty.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(mTvEmpty, View.GONE);
        }
    }

    /**
     * POSTs {"pageNo":n,"pageSize":30} with the stored token as a header and files the returned
     * spuData cards into the purchased group. Failures hide the progress and roll the page index
     * back.
     */
    private void requestPurchasedData() {
        // Returning here also keeps the progress indicator from being shown when there is nothing
        // left to load.
        if (isOver) {
            return;
        }
        if (getActivity() != null) {
            ((ProductChooseActivity) getActivity()).showProgress();
        }
        Map<String, String> headers = new ArrayMap<>();
        // The token is read again for each request, so a token stored between pages is picked up.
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
                        // This rolls back the increment made by the caller, and the progress
                        // indicator is hidden if the fragment is still attached.
                        mPageIndex--;
                        if (getActivity() != null) {
                            ((ProductChooseActivity) getActivity()).hideProgress();
                        }
                    }

                    @Override
                    public void OnNetworkServerError() {
                        mPageIndex--;
                        if (getActivity() != null) {
                            ((ProductChooseActivity) getActivity()).hideProgress();
                        }
                    }

                    @Override
                    public void OnNetworkSuccess(@NotNull String response) {
                        LogUtil.d("purchased----" + response);
                        // getActivity() is null once the fragment has been detached while the
                        // request was running. The answer is then dropped without changing the
                        // list, isOver or the views.
                        ProductChooseActivity host = (ProductChooseActivity) getActivity();
                        if (host == null) {
                            return;
                        }
                        host.hideProgress();

                        try {
                            JSONObject obj = new JSONObject(response);
                            int status = obj.optInt("status");
                            // Only status 1 changes anything. A data object without isOver or
                            // spuData throws JSONException before anything is added.
                            if (status == 1) {
                                isOver = obj.optJSONObject("data").getBoolean("isOver");
                                // get("spuData").toString() turns the JSON array back into text so
                                // that Gson can parse it into ProductCard objects.
                                String spuData = obj.optJSONObject("data").get("spuData").toString();

                                // The anonymous TypeToken subclass keeps the element type, so Gson
                                // builds ProductCard objects rather than maps.
                                ArrayList<ProductCard> list = new Gson().fromJson(spuData, new TypeToken<ArrayList<ProductCard>>() {
                                }.getType());
                                // An empty page adds nothing and skips the notify, but isOver, the
                                // follow-up check and the empty-text visibility are still updated
                                // below.
                                if (!list.isEmpty()) {
                                    host.getGroupByType(2).getProductSource().addAll(list);
                                    // Cards the caller had already chosen come back checked.
                                    host.restoreProductStatus(host.getSelProducts());
                                    mMainAdapter.notifyDataSetChanged();
                                }

                                // For example, if page 1 brings 4 products, the count is 4 and
                                // isOver is false, so page 2 is requested at once. This repeats on
                                // each answer until the host holds at least 10 products or the
                                // server reports the last page.
                                if (host.getAllProductCount() < mLimitCount) {
                                    //不满足十条 继续加载
                                    if (!isOver) {
                                        mPageIndex++;
                                        // This nested call shows the progress indicator again, and
                                        // its own answer hides it.
                                        requestPurchasedData();
                                    }
                                }

                                // The empty text shows only when there are no rows after a
                                // successful answer.
                                if (mMainAdapter.getItemCount() > 0) {
                                    mTvEmpty.setVisibility(View.GONE);
                                    VdsAgent.onSetViewVisibility(mTvEmpty, View.GONE);
                                    mRecyclerView.setVisibility(View.VISIBLE);
                                    VdsAgent.onSetViewVisibility(mRecyclerView, View.VISIBLE);
                                } else {
                                    mTvEmpty.setVisibility(View.VISIBLE);
                                    VdsAgent.onSetViewVisibility(mTvEmpty, View.VISIBLE);
                                    mRecyclerView.setVisibility(View.GONE);
                                    VdsAgent.onSetViewVisibility(mRecyclerView, View.GONE);
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed answer is only logged. The progress indicator has
                            // already been hidden, and the page index is not rolled back here.
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must contain main_recycler_view and txt_empty_content, which onViewCreated
        // looks up.
        return inflater.inflate(R.layout.fragment_productioncard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mRecyclerView = view.findViewById(R.id.main_recycler_view);
        mTvEmpty = view.findViewById(R.id.txt_empty_content);
        // The shared empty-content view gets this tab's text. It is shown only when a successful
        // answer leaves the adapter with no rows.
        mTvEmpty.setText(getString(R.string.no_purchased_data));
        super.onViewCreated(view, savedInstanceState);

        // Views are bound before init, which uses mRecyclerView; the answers use mTvEmpty.
        init();
    }

    @Override
    public void onResume() {
        // The VdsAgent calls here and in the following lifecycle methods report the fragment's
        // state changes. The resume hook runs before super and the pause hook runs after it.
        VdsAgent.onFragmentResume(this);
        super.onResume();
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
