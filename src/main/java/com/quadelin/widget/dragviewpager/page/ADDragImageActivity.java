/*
 * Full-screen image viewer that gets image URLs, a start index and a download flag through an
 * Intent built by the static startImagePage overloads. It shows the images in a DragViewPager with
 * a coloured page counter, and returns the current page index as its result when closed. A drag
 * release, a tap and a back press all go through transitionFinish, and the shared-element callback
 * remaps the exit animation to the page being viewed. The download button fetches the current
 * image on the application's thread pool and sends a GrowingIO event built from a static params
 * object that the launching overloads set.
 */
package com.quadelin.widget.dragviewpager.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.SharedElementCallback;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.shiji.AppBaseActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.utils.ImageDownLoadUtil;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.SpUtils;
import com.quadelin.utils.ToastUtil;
import com.quadelin.utils.event.GrowingIOHelper;
import com.quadelin.widget.dragviewpager.adapter.ImagePagerAdapter;
import com.quadelin.widget.dragviewpager.widget.DragViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ADDragImageActivity extends AppCompatActivity implements View.OnClickListener {
  /**
   * Key used both for the saved instance state and for the result Intent returned to the caller.
   */
  public static final String STATE_POSITION = "STATE_POSITION";
  private static final String EXTRA_IMAGE_URLS = "image_urls";
  private static final String EXTRA_IMAGE_INDEX = "image_index";
  private static final String EXTRA_SHOW_DOWNLOAD = "show_download_btn";
  /**
   * Only the overloads taking downloadImage put this extra; otherwise it reads as null and is
   * passed to the adapter as such.
   */
  private static final String EXTRA_DLD_IMAGE_URLS = "image_download-urls";

  /**
   * When null, initView skips all setup, leaving mPager and mAdapter unset.
   */
  private ArrayList<String> mImgs;
  private ArrayList<String> mDownloadImage;
  private DragViewPager mPager;
  private ImagePagerAdapter mAdapter;
  private TextView indicator;
  /**
   * Starts from the Intent index and is replaced by the saved position after a recreation.
   */
  private int pagerPosition;
  private ImageView mTmpImg;
  private boolean mShowDownload = false;
  private AlertDialog mDialog;
  /**
   * Static, so it is shared by every instance; the overloads without params do not reset it, so a
   * value from an earlier launch stays in effect.
   */
  private static JSONObject mParams;
  /**
   * btn download.
   */
  private ImageButton mBtnDownload;

  private final int HIDE_TMP_IMAGE = 400001;
  // Hides the temporary image and reveals the pager.
  private Handler mHander = new Handler() {
    @Override
    public void handleMessage(@NonNull Message msg) {
      // Only this message code is acted on; any other message is ignored.
      if (msg.what == HIDE_TMP_IMAGE) {
        mTmpImg.setVisibility(View.GONE);
        mPager.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(mPager, View.VISIBLE);
      }
    }
  };

  /**
   * Without a shared element this uses a fade animation pair; with one it uses a scene transition
   * under the name "img", the same name remapped in onMapSharedElements.
   */
  public static void startImagePage(Activity from, ArrayList<String> images, int curIndex, String showDownload, @Nullable View sharedElement) {
    Intent intent = new Intent(from, ADDragImageActivity.class);
    intent.putExtra(EXTRA_IMAGE_URLS, images);
    intent.putExtra(EXTRA_IMAGE_INDEX, curIndex);
    intent.putExtra(EXTRA_SHOW_DOWNLOAD, showDownload);
    ActivityOptionsCompat options;
    if (sharedElement == null) {
      LogUtil.d("startImagePage 1122");
      options = ActivityOptionsCompat.makeCustomAnimation(from, R.anim.dragimg_fade_in, R.anim.dragimg_fade_out);
    } else {
      LogUtil.d("startImagePage 223");
      options = ActivityOptionsCompat.makeSceneTransitionAnimation(from, sharedElement, "img");
    }
    ContextCompat.startActivity(from, intent, options.toBundle());
  }

  /**
   * Unlike the first overload, a null sharedElement here still gives a scene transition, just
   * without a shared view, rather than the fade animations.
   */
  public static void startImagePage(Activity from, ArrayList<String> images, ArrayList<String> downloadImage, int curIndex, String showDownload, @Nullable View sharedElement) {
    Intent intent = new Intent(from, ADDragImageActivity.class);
    intent.putExtra(EXTRA_IMAGE_URLS, images);
    intent.putExtra(EXTRA_IMAGE_INDEX, curIndex);
    intent.putExtra(EXTRA_SHOW_DOWNLOAD, showDownload);
    intent.putExtra(EXTRA_DLD_IMAGE_URLS, downloadImage);
    ActivityOptionsCompat options;
    if (sharedElement == null) {
      LogUtil.d("startImagePage 11");
      options = ActivityOptionsCompat.makeSceneTransitionAnimation(from);
    } else {
      LogUtil.d("startImagePage 22");
      options = ActivityOptionsCompat.makeSceneTransitionAnimation(from, sharedElement, "img");
    }
    ContextCompat.startActivity(from, intent, options.toBundle());
  }

  /**
   * Stores params statically, then delegates; the activity reads them later when the download
   * button is pressed.
   */
  public static void startImagePage(Activity from, ArrayList<String> images, int curIndex, String showDownload, JSONObject params, @Nullable View sharedElement) {
    mParams = params;
    startImagePage(from, images, curIndex, showDownload, sharedElement);
  }

  public static void startImagePage(Activity from, ArrayList<String> images, ArrayList<String> downloadImage, int curIndex, String showDownload, JSONObject params, @Nullable View sharedElement) {
    mParams = params;
    startImagePage(from, images, downloadImage, curIndex, showDownload, sharedElement);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Any exception from requesting window features is caught and printed, so setContentView still
    // runs.
    try {
      getWindow().getDecorView();
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
    } catch (Exception e) {
      e.printStackTrace();
    }
    setContentView(R.layout.activity_adaddragimage);
    pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
    // A saved position takes precedence over the Intent index.
    if (savedInstanceState != null) {
      pagerPosition = savedInstanceState.getInt(STATE_POSITION, 0);
    }
    initView();
  }

  /**
   * 初始化view
   */
  private void initView() {
    mImgs = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
    mDownloadImage = getIntent().getStringArrayListExtra(EXTRA_DLD_IMAGE_URLS);
    // Only the exact string "1" shows the button; null or any other value hides it.
    mShowDownload = "1".equals(getIntent().getStringExtra(EXTRA_SHOW_DOWNLOAD));
    if (mImgs != null) {
      mPager = findViewById(R.id.pager);
      mPager.setIAnimClose(new DragViewPager.IAnimClose() {
        @Override
        public void onPictureRelease(View view) {
          transitionFinish();
        }

        @Override
        public void onPictureClick() {
          transitionFinish();
        }

        @Override
        public void onPictureSwapDown(View view, float x, float y) {
        }
      });
      // Setting the offscreen limit to the number of images keeps every page around instead of
      // only the neighbours of the current one.
      mPager.setOffscreenPageLimit(mImgs.size());
      mAdapter = new ImagePagerAdapter(this, getSupportFragmentManager(), mImgs, mDownloadImage,
          mPager, pagerPosition);
      indicator = findViewById(R.id.indicator);

      mBtnDownload = findViewById(R.id.btn_img_download);
      if (mShowDownload) {
        mBtnDownload.setVisibility(View.VISIBLE);
      } else {
        mBtnDownload.setVisibility(View.GONE);
      }
      mBtnDownload.setOnClickListener(this);
      // The first text always shows page 1 with one black character, even when starting elsewhere;
      // onPageSelected repaints it once setCurrentItem below changes the page.
      String text = getString(R.string.pager_indicator, 1,
          mPager.getAdapter().getCount());
      SpannableString ss = new SpannableString(text);
      ss.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 0,
          1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      ss.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 1, ss.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      indicator.setText(ss);
      mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
          // The black span covers as many leading characters as the one-based page number has
          // digits, e.g. item 9 gives 2, covering "10".
          int selected = String.valueOf(mPager.getCurrentItem() + 1).length();
          String text = getString(R.string.pager_indicator, mPager.getCurrentItem() + 1,
              mPager.getAdapter().getCount());
          SpannableString spannable = new SpannableString(text);
          spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 0,
              selected, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), selected,
              spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          indicator.setText(spannable);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
      });
      // Called after the listener is added, so a nonzero start position fires onPageSelected and
      // fixes the counter; position 0 fires nothing and keeps the initial text.
      mPager.setCurrentItem(pagerPosition);
      // The enter callback is also consulted on the return transition, so "img" is bound to the
      // current page's view and the close animation goes back from the page being viewed, not the
      // one first opened.
      setEnterSharedElementCallback(new SharedElementCallback() {
        @Override
        public void onMapSharedElements(List<String> names,
                                        Map<String, View> sharedElements) {
          View view = mAdapter.getItem(mPager.getCurrentItem()).getView();
          // Clearing drops the mapping made at launch before the current page's view is put in its
          // place.
          sharedElements.clear();
          sharedElements.put("img", view);
        }
      });
    }
  }

  /**
   * onback pressed
   */
  private void transitionFinish() {
    Intent data = new Intent();
    Bundle bundle = new Bundle();
    // The caller receives the index of the page being viewed under STATE_POSITION.
    bundle.putInt(STATE_POSITION, mPager.getCurrentItem());
    data.putExtras(bundle);
    setResult(RESULT_OK, data);
    // Runs the return transition where the platform supports it before finishing.
    ActivityCompat.finishAfterTransition(this);
  }

  /**
   * The dialog is kept in mDialog so the button listeners can dismiss it; each call replaces the
   * stored dialog. onButtonClick must be non-null, since both buttons call it unconditionally
   * after dismissing.
   */
  public AlertDialog makePermissionDialog(String title, String text, String strOk, String strNo, final AppBaseActivity.onPermissionRequestClick onButtonClick) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    View v = getLayoutInflater().inflate(R.layout.dialog_permission_alert, null);
    TextView alertTitle = v.findViewById(R.id.alert_title);
    TextView alertText = v.findViewById(R.id.alert_text);
    // The font is loaded from the assets on every call.
    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/HYa3gj.ttf");
    alertText.setTypeface(typeface);
    alertTitle.setTypeface(typeface);
    alertTitle.setText(title);
    TextView btnNo = v.findViewById(R.id.btn_cancel);
    btnNo.setText(strNo);
    btnNo.setOnClickListener(new View.OnClickListener() {
      @Override
      @Instrumented
      public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (mDialog != null) {
          mDialog.dismiss();
        }
        onButtonClick.onCancelClick();
      }
    });
    TextView btnOk = v.findViewById(R.id.btn_ok);
    btnOk.setText(strOk);
    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override
      @Instrumented
      public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (mDialog != null) {
          mDialog.dismiss();
        }
        onButtonClick.onConfirmClick();
      }
    });
    alertText.append(text);
    // LinkMovementMethod makes any link spans in the appended text respond to taps.
    alertText.setMovementMethod(LinkMovementMethod.getInstance());
    builder.setView(v);
    builder.setCancelable(true);
    mDialog = builder.create();
    return mDialog;
  }

  @Override
  public void onBackPressed() {
    // Back goes through the same path as a drag or tap, so the result carries the current
    // position.
    transitionFinish();
  }

  @Override
  @Instrumented
  public void onClick(View v) {
    VdsAgent.onClick(this, v);
    if (v.getId() == R.id.iv_arrow_left) {
      // ViewPager clamps the index to the valid range, so pressing left on page 0 stays on page 0.
      mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    } else if (v.getId() == R.id.iv_arrow_right) {
      mPager.setCurrentItem(this.mPager.getCurrentItem() + 1);
    } else if (v.getId() == R.id.btn_img_download) {
      growingioEvent(mPager.getCurrentItem());
      String urlStr = mImgs.get(mPager.getCurrentItem());
      ArrayList<String> urls = new ArrayList<>();
      urls.add(urlStr);
      String downloadPath = MyApplication.getApplication().getImageDir();
      ImageDownLoadUtil.doDownloadImage(ADDragImageActivity.this, MyApplication.getApplication().mThreadPool, urls, downloadPath, new ImageDownLoadUtil.OnImageLoaded() {
        @Override
        public void onDownloadComplete(ArrayList<String> images) {
          // The saved toast appears only when at least one image path comes back.
          if (images != null && !images.isEmpty()) {
            ToastUtil.show(ADDragImageActivity.this, getResources().getString(R.string.save_to_gallery));
          }
        }

        @Override
        public void onDownloadFailure() {
          ToastUtil.show(getResources().getString(R.string.image_has_download));
        }
      });
    }

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved so onCreate restores the same page after recreation.
    outState.putInt(STATE_POSITION, mPager.getCurrentItem());
  }

  private static final int PERMISSION_CAMERA_REQUEST_CODE = 17;

  @Override
  public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    LogUtil.d("abababa24444");
    // Only request code 17 is handled, and only the first permission's result is checked; a denial
    // (PERMISSION_DENIED is -1) shows the settings dialog and stores a flag in preferences.
    if (requestCode == PERMISSION_CAMERA_REQUEST_CODE) {
      LogUtil.d("abababa3333");
      if (grantResults.length > 0 && grantResults[0] < 0) {
        AlertDialog dialog = makePermissionDialog("获取存储权限失败", getApplicationContext().getString(R.string.permission_storage), "去设置", "取消", new AppBaseActivity.onPermissionRequestClick() {
          @Override
          public void onCancelClick() {

          }

          @Override
          public void onConfirmClick() {
            startAppSettings();
          }
        });
        dialog.show();
        VdsAgent.showDialog(dialog);
        SpUtils.putBoolean(MyApplication.getAppContext(), "key_notification_permission_storage_image_download", true);
      } else {
        LogUtil.d("abababa2");
      }
    }
  }

  public void startAppSettings() {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // The "package:" URI opens this app's own details page in system settings.
    intent.setData(Uri.parse("package:" + getPackageName()));
    startActivity(intent);
  }

  /**
   * growingIO统计
   *
   * @param currentItem
   */
  private void growingioEvent(int currentItem) {
    JSONObject growJson = new JSONObject();
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
      String dateStr = sdf.format(new Date());
      // With mParams null, an empty object is used: pageName_var gets its default, environment and
      // page_var are put, then getString("product_spu_id") throws JSONException, which is caught,
      // and the event is still uploaded without the two spu fields.
      JSONObject params = mParams != null ? mParams : new JSONObject();
      growJson.put("pageName_var", params.has("pageName_var") ? params.getString("pageName_var") : "商品详情页");
      growJson.put("environment", "Tencent");
      // One-based string, e.g. currentItem 0 gives "1".
      growJson.put("page_var", currentItem + 1 + "");
      growJson.put("product_spu_id", params.getString("product_spu_id"));
      growJson.put("spu_id", params.getString("sale_spu_id"));
      LogUtil.d("growingioEvent image download---" + growJson.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    GrowingIOHelper.gioUplaod("pictureDownloadClick", growJson);
  }
}
