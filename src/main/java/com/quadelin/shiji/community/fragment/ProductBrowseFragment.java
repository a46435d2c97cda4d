/*
 * Shows a paged, three-column grid of browsed products inside ProductChooseActivity, loading each
 * page from the server. init binds the adapter to the product list of the activity's first entry
 * group. requesetBrowseData posts pageNo and pageSize, appends each returned page to the
 * activity's type-0 group, re-applies the activity's selection and refreshes the grid. Paging
 * state (mPageIndex, isOver) lives on the fragment and moves forward on idle scrolls and through a
 * top-up loop while the activity holds fewer than ten products. The views must be bound in
 * onViewCreated before init runs.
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
 * Every call casts getActivity() to ProductChooseActivity, so the fragment can only be hosted by
 * that activity.
 */
@Instrumented
public class ProductBrowseFragment extends Fragment {

    /**
     * Sent as pageSize with every request.
     */
    private int mPageSize = 30;
    /**
     * 1-based number of the last page requested. It goes up before each further request and down
     * in the failure callbacks, so after a failure it again names the last page that loaded.
     */
    private int mPageIndex = 1;
    /**
     * Copied from data.isOver on each successful status-1 response. Once it is true, neither the
     * scroll listener nor requesetBrowseData starts another request.
     */
    private boolean isOver;
    /**
     * Threshold for the top-up loop, compared with the activity's getAllProductCount() after each
     * successful page.
     */
    private final int mLimitCount = 10;

    private RecyclerView mRecyclerView;

    /**
     * Null until init runs from onViewCreated.
     */
    public ProductListAdapter<ProductCard> mMainAdapter;
    private GridLayoutManager mLayoutManager;
    /**
     * The entry group's list as returned by getProductSource, handed to the adapter as that same
     * reference.
     */
    private ArrayList<ProductCard> mCartProducts;
    private TextView mTvEmpty;

    public ProductBrowseFragment() {
    }

    private void init() {
        // The cast requires entry 0 to be a ProductCardGroup. The success handler appends pages to
        // getGroupByType(0).
        ProductCardGroup group = (ProductCardGroup) ((ProductChooseActivity) getActivity()).getEntries().get(0);
        mCartProducts = group.getProductSource();
        mMainAdapter = new ProductListAdapter<>(getActivity(), mCartProducts);
        mLayoutManager = new GridLayoutManager(getActivity(), 3);
        //设置item之间的间隔
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(10));
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setAdapter(mMainAdapter);
        // Any settle to the idle state, wherever the list stopped, requests the next page while
        // isOver is false. For example, at mPageIndex 2 an idle state raises it to 3 and posts
        // pageNo 3.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LogUtil.d("onScrollStateChanged");
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if (!isOver) {
                            mPageIndex++;
                            requesetBrowseData();
                        }
                        break;

                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });


        // Only an empty list starts loading from page 1. A list that already holds cards is shown
        // as it stands, with the empty text hidden.
        if (mCartProducts.isEmpty()) {
            mPageIndex = 1;
            requesetBrowseData();
        } else {
            mTvEmpty.setVisibility(View.GONE);
            // Paired with the setVisibility call so VdsAgent receives the same visibility value.
            VdsAgent.onSetViewVisibility(mTvEmpty, View.GONE);
        }
    }

    /**
     * Sets no arguments; the fragment takes all its data from the hosting activity's groups.
     */
    public static ProductBrowseFragment newInstence() {
        return new ProductBrowseFragment();
    }

    /**
     * Posts the current mPageIndex and mPageSize with the stored token in a token header, and
     * returns at once once isOver is set. The scroll listener and the top-up advance mPageIndex
     * before calling; init sets it to 1 instead.
     */
    private void requesetBrowseData() {
        if (isOver) {
            return;
        }
        // The progress indicator is shown only while attached, and each callback hides it again.
        if (getActivity() != null) {
            ((ProductChooseActivity) getActivity()).showProgress();
        }
        Map<String, String> headers = new ArrayMap<>();
        String token = SpUtils.getString(MyApplication.getAppContext(), "token");
        headers.put("token", token);


        Map<String, Object> params = new ArrayMap<>();
        params.put("pageNo", mPageIndex);
        params.put("pageSize", mPageSize);
        String json = new Gson().toJson(params);

        NetworkUtil.Companion.getInstance().doHttpPostString("https://shop.example/imapptoc/wear/list/browsed",
                "imapptoc/wear/list/browsed",
                headers,
                json, new OnNetworkResponse() {
                    // Failures hide the progress and roll mPageIndex back, so the next idle scroll
                    // asks for this page again.
                    @Override
                    public void OnNetworkFail(@NotNull String s) {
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
                        // A response that arrives after the fragment has left its activity is
                        // dropped before any view or activity is touched.
                        if (getActivity() == null) {
                            return;
                        }
                        ((ProductChooseActivity) getActivity()).hideProgress();


                        try {
                            JSONObject obj = new JSONObject(response);
                            int status = obj.optInt("status");
                            // Only status 1 is handled. Any other status leaves the list, paging
                            // state and views as they were, with the progress already hidden.
                            if (status == 1) {
                                // A missing isOver throws before the assignment, so isOver keeps
                                // its previous value. A missing spuData throws after isOver is
                                // already updated.
                                isOver = obj.optJSONObject("data").getBoolean("isOver");
                                // spuData is turned back into a string so Gson can parse it into
                                // ProductCard objects.
                                String spuData = obj.optJSONObject("data").get("spuData").toString();

                                ArrayList<ProductCard> list = new Gson().fromJson(spuData, new TypeToken<ArrayList<ProductCard>>() {
                                }.getType());
                                // The new cards are in the type-0 group before
                                // restoreProductStatus is handed getSelProducts(), and the whole
                                // grid redraws after both steps.
                                if (!list.isEmpty()) {

                                    ((ProductChooseActivity) getActivity()).getGroupByType(0).getProductSource().addAll(list);
                                    ((ProductChooseActivity) getActivity()).restoreProductStatus(((ProductChooseActivity) getActivity()).getSelProducts());

                                    mMainAdapter.notifyDataSetChanged();

                                }

                                // With the activity reporting, say, 4 products after page 1 and
                                // isOver false, page 2 is posted at once. This repeats until the
                                // count reaches 10 or the server reports isOver.
                                if (((ProductChooseActivity) getActivity()).getAllProductCount() < mLimitCount) {
                                    //不满足十条 继续加载
                                    if (!isOver) {
                                        mPageIndex++;
                                        requesetBrowseData();
                                    }

                                }


                                // The empty text and the grid swap visibility based on the
                                // adapter's count after this page. With 0 items the no-browse text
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

        return inflater.inflate(R.layout.fragment_productioncard, null);
    }

    @Override
    public void onResume() {
        // VdsAgent hears of the resume before super.onResume, while onPause reports after super.
        VdsAgent.onFragmentResume(this);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        mRecyclerView = (RecyclerView) view.findViewById(R.id.main_recycler_view);
        mTvEmpty = (TextView) view.findViewById(R.id.txt_empty_content);
        // The cart fragment inflates the same layout, so each fragment sets its own empty text.
        mTvEmpty.setText(getString(R.string.no_browse_data));
        super.onViewCreated(view, savedInstanceState);

        // init uses mRecyclerView and mTvEmpty, so it runs only after both are found.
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
