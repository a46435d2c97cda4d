package com.quadelin.shiji;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.utils.AppUtil;
import com.quadelin.utils.CheckVersionHelper;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.WebViewManager;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.Config;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the web view's touch listener so that the keyboard layout listener knows
 * where the user last pressed.
 */
public class CommonCordovaActivity extends BaseCordovaActivity implements View.OnTouchListener{

	private CordovaWebViewEngine mEngine;
	private ImageView mGoodsDetailMainImage;//商品详情预加载大图

	/**
	 * Written only by isKeyboardShown; the keyboard height keeps its last value from a layout
	 * where the keyboard was detected as shown.
	 */
	private int mKeyboardHeight = 0;
	private WebView mWebView = null;
	private int mVisableBottom = 0;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN on the web view; only the Y value is read, by
	 * the layout listener.
	 */
	float touchDownX = 0;
	float touchDownY = 0;

	private final int SWITCH_VIEW = 9999;

	/**
	 * Handler() binds to the looper of the thread that creates the activity, so SWITCH_VIEW runs
	 * on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(@NonNull Message msg) {
			if(msg.what == SWITCH_VIEW) {
				try {
					ViewGroup content = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
					// Child 0 is the web view and child 1 is the skeleton overlay added in
					// onCreate, so with one child there is nothing to hide.
					if (content != null && content.getChildCount() > 1) {
						View mview = ((FrameLayout) content).getChildAt(1);
						if(mview.getId() != R.id.floating_container) {
							mview.setVisibility(View.INVISIBLE);
							VdsAgent.onSetViewVisibility(mview, View.INVISIBLE);
						}
					}
					// The keyboard listener is attached here, once the page has finished and the
					// overlay is gone.
					setListenerToRootView();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * True for 2000 ms after the first back press on a hidden-back login page.
	 */
	private boolean isExit;

	/**
	 * The first call shows a toast and arms isExit, and a one-shot timer disarms it 2 s later on
	 * the timer's own thread. A second call inside that window finishes every activity in the task
	 * and kills the process.
	 */
	private void exitBy2Click(Activity activity) {
		Timer tExit = null;
		if(!isExit) {
			isExit = true; // 准备退出
			Toast toast = Toast.makeText(activity,activity.getResources().getString(R.string.exit_app),Toast.LENGTH_SHORT);
			toast.show();
			VdsAgent.showToast(toast);
			tExit = new Timer();
			final Timer timer = tExit;
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					// 取消退出
					CommonCordovaActivity.this.isExit = false;
					// Cancelling after the single run lets the timer's thread end.
					timer.cancel();
				}
			},2000);
		} else {
			try {
				activity.finishAffinity();
				android.os.Process.killProcess(android.os.Process.myPid());
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Kept so that repeated calls replace the previous listener instead of stacking several on the
	 * same frame.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mRootLayoutListener;

	private void setListenerToRootView() {
		LogUtil.d("setListenerToRootView");

		final FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
		// Does nothing unless the first content child is a WebView, which also leaves mWebView
		// null for the back-key check.
		if (frameLayout != null && frameLayout.getChildAt(0) != null) {
			if (frameLayout.getChildAt(0) instanceof WebView){
				mWebView = (WebView) frameLayout.getChildAt(0);
				if(mWebView != null) {
					mWebView.setOnTouchListener(this);
					if (mRootLayoutListener != null) {
						frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mRootLayoutListener);
					}
					mRootLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
						public void onGlobalLayout() {
							if (isKeyboardShown(frameLayout)) {
								// Example: bottom 2000, keyboard 800, so the visible limit is
								// 1200. A touch at Y 1500 gives 1200 - 1500 - 72 = -372, moving
								// the page up 372 px. A touch at or above 1200 leaves the current
								// translation as it is.
								if(touchDownY > (mVisableBottom - mKeyboardHeight)) {
									float mMove = (mVisableBottom - mKeyboardHeight) - touchDownY - 72;
									mWebView.setTranslationY(mMove);
								}
							}
							else {
								mWebView.setTranslationY(0);
							}
						}
					};
					frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(mRootLayoutListener);
				}
			}
		}
	}

	/**
	 * Builds a hidden, full-width image 1000 px high with a 370 px top margin and appends it last,
	 * so it draws above the other children; getDetailImage returns it.
	 */
	private void setUpImageView(ViewGroup content){
		LogUtil.d("setUpImageView");
		mGoodsDetailMainImage = new ImageView(this);
		ViewGroup.LayoutParams imageLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1000);
		((FrameLayout.LayoutParams) imageLp).topMargin = 370;
		mGoodsDetailMainImage.setScaleType(ImageView.ScaleType.FIT_XY);
		mGoodsDetailMainImage.setVisibility(View.GONE);
		mGoodsDetailMainImage.setLayoutParams(imageLp);
		content.addView(mGoodsDetailMainImage, content.getChildCount());
	}

	/*
	 * 获取骨架屏显示页面
	 */
	private int showSkeleton(String detailUrl){
		int result = 0;
		if(detailUrl.contains("skeleton")) {
			int index = detailUrl.indexOf("skeleton=");
			if (index > 0) {
				try {
					String subResult = detailUrl.substring(index);
					if (subResult != null) {
						LogUtil.d("--result---" + subResult);
						String[] aResult = subResult.split("&")[0].split("=");
						if (aResult.length > 1 && aResult[1] != null) {
							result = Integer.parseInt(aResult[1]);
						}
					}
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
					LogUtil.d("index error----" + e.getMessage());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	@SuppressLint("ResourceType")
	@Override
	protected void setUpContentView() {
		// A fixed view id is set before the view is attached as the whole content.
		cordovaWebView.getView().setId(100);
		cordovaWebView.getView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(cordovaWebView.getView());

		if (preferences.contains("BackgroundColor")) {
			try {
				// getInteger may throw NumberFormatException on a malformed color, which only
				// skips the background.
				int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
				// Background of activity:
				cordovaWebView.getView().setBackgroundColor(backgroundColor);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		cordovaWebView.getView().requestFocusFromTouch();
	}

	@Override
	protected void initCordovaView() {
		// Create the CordovaWebView
		this.cordovaWebView = makeWebView();
		// Set the content to be shown in the CordovaWebView.
		this.setUpContentView();
		// Initialize webview and plugins
		if (!this.cordovaWebView.isInitialized()) {
			this.cordovaWebView.init( this.cordovaInterface, this.pluginEntries, this.preferences);
			if (cordovaWebView != null && cordovaWebView.getView() != null) {
				//允许file协议访问
				((WebView) (cordovaWebView.getView())).getSettings().setAllowFileAccess(true);
				((WebView) (cordovaWebView.getView())).getSettings().setAllowFileAccessFromFileURLs(true);
				// 固定文字缩放比例
				((WebView) (cordovaWebView.getView())).getSettings().setTextZoom(100);
			}
		}
		cordovaInterface.onCordovaInit(cordovaWebView.getPluginManager());
		// With "media", hardware volume keys adjust the music stream while this activity is in
		// front.
		if ("media".equals(preferences.getString("DefaultVolumeStream", "").toLowerCase(Locale.ENGLISH))) {
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
	}

	@Override
	protected void loadConfig() {
		ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(MyApplication.getAppContext());
		this.preferences = parser.getPreferences();
		if (getIntent() != null) {
			preferences.setPreferencesBundle(getIntent().getExtras());
		}
		this.launchUrl = parser.getLaunchUrl();
		this.pluginEntries = parser.getPluginEntries();
		Config.parser = parser;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// On Huawei devices the home-move key raises a 'getNativeData' document event carrying the
		// current URL; the key is still passed on to super.
		if(AppUtil.isBrandHuawei()){
			// 华为点击状态栏时通知H5
			if (event.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME) {
				if (this.cordovaWebView != null) {
					this.cordovaWebView.sendJavascript("cordova.fireDocumentEvent('getNativeData', {name: 'onStateBarClick',url:'" + cordovaWebView.getUrl() + "'} ,false);");
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected CordovaWebViewEngine createWebViewEngine() {
		// The engine reference is held only until onDestroy clears it.
		mEngine = CordovaWebViewImpl.createEngine(this, preferences);
		return mEngine;
	}
	@Override
	protected void onStart() {
		super.onStart();

	}

	public ImageView getDetailImage(){
		return this.mGoodsDetailMainImage;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	//当 键盘弹起时候
	public boolean isKeyboardShown(View rootView) {
		final int SOFT_KEYBOARD_HEIGHT_DP_SHOWN = 100;
		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
		mVisableBottom = rootView.getBottom();

		int heightDiff = rootView.getBottom() - r.bottom;
		if (heightDiff > SOFT_KEYBOARD_HEIGHT_DP_SHOWN * dm.density) {
			mKeyboardHeight = heightDiff;
		}

		return heightDiff > SOFT_KEYBOARD_HEIGHT_DP_SHOWN * dm.density;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownX = event.getRawX();
			touchDownY = event.getRawY();
		}
		//手指抬起的时候上传应用首屏进入事件;
		if (event.getAction() == MotionEvent.ACTION_UP){
			MyApplication.getApplication().uploadFirstEnterInfo("1010001","");
		}
		return false;
	}


	//页面列表骨架屏
	private String preloadUrl = "";
	/**
	 * Does nothing when the URL equals the last one. Otherwise it fades child 1 of the content
	 * from alpha 1 to 0 over 100 ms, leaving the view attached, and reattaches the keyboard
	 * listener.
	 */
	public void showPreloadView(String url) {
		LogUtil.d("showPreloadView preurl:" + preloadUrl + "    nowUrl:" + url);
		if (url != null && preloadUrl != null && url.equals(preloadUrl)) {
			LogUtil.d("同一骨架屏");
		} else {
			preloadUrl = url;
			ViewGroup content = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
			if (content.getChildCount() > 1) {
				ObjectAnimator onShowAnimator = ObjectAnimator.ofFloat(((FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(1), "alpha", 1f, 0f);
				onShowAnimator.setDuration(100);
				onShowAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
				onShowAnimator.start();
			}
			setListenerToRootView();
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

	long pageStartTime = 0;
	long pageFinishTime = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String paramUrl = "";
		// The URL is read before super.onCreate so the start timestamp is logged as early as
		// possible.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("url"))) {
			paramUrl = getIntent().getStringExtra("url");
			AliyunLogHelper.Companion.getLogInstance().uploadPageTimeLog("页面启动统计页面开始创建:  URL: " + paramUrl+"|"+System.currentTimeMillis());
		}
		super.onCreate(savedInstanceState);

		// requestFeature must run before any content is added, so it comes before the
		// setContentView calls below.
		getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
		//设置自己的hybrid控件View
		try {
			this.cordovaWebView = WebViewManager.Companion.obtain(this, preferences,cordovaInterface, pluginEntries);
			if (this.cordovaWebView == null) {
				try{
					initCordovaView();
				}catch(Exception e){
					e.printStackTrace();
				}
			} else {
				LogUtil.d("weak webView is ok!");
				setContentView(this.cordovaWebView.getView());
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		String url = "";
		if (!TextUtils.isEmpty(getIntent().getStringExtra("url"))) {
			url = getIntent().getStringExtra("url");

			//注册View全局监听
			if(cordovaWebView != null && cordovaWebView.getView() != null){
				try {
					String finalUrl = url;
					// The listener is a one-shot log of the first layout pass and removes itself
					// after logging.
					cordovaWebView.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// 布局完成后上传统计
							AliyunLogHelper.Companion.getLogInstance().uploadPageTimeLog("页面启动统计组件完成加载:  URL: " + finalUrl+"|"+System.currentTimeMillis());
							// 只统计一次，移除监听
							cordovaWebView.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

						}
					});
				}catch (Exception e){
					LogUtil.d("启动error:"+e.getMessage());
					e.printStackTrace();
				}
			}

			//Replace url, local url to asset
			this.launchUrl = url.replace("external://","file:///android_asset/www/");
			LogUtil.d("CommonCordovaActivity url----" + this.launchUrl);

			//本地资源版本较新时使用本地资源
			if(CheckVersionHelper.getInstance().getAssetVersion() < CheckVersionHelper.getInstance().getLocalVersion()){
				String[] aresult = CheckVersionHelper.getInstance().getLocalUrl().split("www");
				if(this.launchUrl.contains("android_asset")){
					this.launchUrl = this.launchUrl.replace("file:///android_asset/",aresult[0]);
				}
			}
			LogUtil.d("CommonCordovaActivity launcher Url::"+this.launchUrl);

			if(this.launchUrl.endsWith("homePage.html#/logon") || this.launchUrl.endsWith("homePage.html#/logon/home")){
				LogUtil.d("SharePlugin 用户进入H5登录--------------");
				AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"用户注册登录流程:用户进入原登录页面");
			}
			loadUrl(this.launchUrl);

			try {
				ViewGroup content = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);

				//预加载过渡
				if (!paramUrl.isEmpty()) {
					LogUtil.d("paramUrl:::" + paramUrl);
					int sResult = showSkeleton(paramUrl);
					switch (sResult) {
						case 1:
							content.addView(getLayoutInflater().inflate(R.layout.prelayout_brand_list, null));
							break;
						case 2:
							content.addView(getLayoutInflater().inflate(R.layout.prelayout_brand_list2, null));
							break;
						case 3:
							content.addView(getLayoutInflater().inflate(R.layout.preload_grid, null));
							break;
						case 4:
							content.addView(getLayoutInflater().inflate(R.layout.prelayout_good_detail, null));
							break;
						case 5:
							content.addView(getLayoutInflater().inflate(R.layout.prelayout_outfit, null));
							break;
						case 6:
							content.addView(getLayoutInflater().inflate(R.layout.prelayout_outfit2, null));
							break;
					}
				}
				LogUtil.d("layout count---" + content.getChildCount());
				// Only with no content children is the listener attached here; otherwise the
				// SWITCH_VIEW handler attaches it after the page finishes.
				if(content.getChildCount() == 0) {
					setListenerToRootView();
				}
				LogUtil.d("layout count---" + content.getChildCount());
			} catch (Exception e) {
				LogUtil.d("view exception---" + e.getMessage());
				e.printStackTrace();
			}

			//初始化预加载Hybrid
			if(WebViewManager.Companion.getCacheNumber() == 0){
				WebViewManager.Companion.prepare(CommonCordovaActivity.this, preferences);
			}

		} else {
			finish();
		}
	}

	@Override
	public Object onMessage(String id, Object data) {
		LogUtil.d("Cordova CommonActivity onMessage ");
		if(id != null){
			LogUtil.d("onMessageId:"+id);
			if(id.equals("onPageStarted")){
				pageStartTime = System.currentTimeMillis();
			}
			if(id.equals("onPageFinished")){
				pageFinishTime = System.currentTimeMillis();

				// If no "onPageStarted" arrived first, pageStartTime is still 0 and the logged
				// span is the raw finish timestamp.
				Log.d("Intra","pageTime:::"+ (pageFinishTime - pageStartTime));
			}
		}
		if(data != null){
			String sUrl = data.toString();
			LogUtil.d("onMessage url---" + sUrl);
			if(id.equals("onPageStarted")){
				AliyunLogHelper.Companion.getLogInstance().uploadPageTimeLog("页面启动统计H5开始载入url url:"+sUrl+"|"+System.currentTimeMillis());
			}else if(id.equals("onPageFinished")){
				//设置预加载1.5秒
				android.os.Message msg = new android.os.Message();
				msg.what = SWITCH_VIEW;
				mHandler.sendMessageDelayed(msg, 1500);
				AliyunLogHelper.Companion.getLogInstance().uploadPageTimeLog("页面启动统计H5载入完成 url:"+sUrl+"|"+System.currentTimeMillis());
			}
			if (data instanceof String) {
				LogUtil.d("onMessageData:" + data);
			} else if (data instanceof JSONObject) {
				LogUtil.d("onMessageData:" + data);
			}
		}
		if(id.equals("onPageFinished") && data.toString().endsWith("userCouponList")) {
			// 通知H5保存本地存储
			if (getIntent() != null) {
				if (getRNEnable()) {
					if(getIntent().getStringExtra("userPhone") != null && !getIntent().getStringExtra("userPhone").isEmpty()){
						LogUtil.d("--------m1-------");
						// Each value is written only when the extra exists and is non-empty.
						setItemIntoWebStorage("userPhone", getIntent().getStringExtra("userPhone") );
					}
					if(getIntent().getStringExtra("token") != null && !getIntent().getStringExtra("token").isEmpty()){
						setItemIntoWebStorage("token", getIntent().getStringExtra("token"));
					}
					if(getIntent().getStringExtra("userId") != null && !getIntent().getStringExtra("userId").isEmpty()){
						setItemIntoWebStorage("userId", getIntent().getStringExtra("userId"));
					}
				}
			} else {
				LogUtil.d("getIntent().getStringExtra is null");
			}
		}

		if("onReceivedError".equals(id)){
			JSONObject response = (JSONObject) data;
			try {
				if(response.getString("url") != null) {
					// Only file: URLs are retried: the local path is mapped back to the bundled
					// asset, that is loaded, and the local launch resources are deleted.
					if(response.getString("url").startsWith("file:")) {
						AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"onMessage错误： "+response.getString("description")+response.getString("url"));
						String assetUrl = response.getString("url");
						assetUrl = CheckVersionHelper.getInstance().replaceLocalPath2Asset(assetUrl);
						LogUtil.d("assetUrl---" + assetUrl);
						loadUrl(assetUrl);
						String oldLocalLaunch = CheckVersionHelper.getInstance().getLocalLaunchUrl();
						CheckVersionHelper.getInstance().delLocalWwwSource(oldLocalLaunch);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if("exit".equals(id)){
			finish();
		}

		return null;
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// mWebView is set only by setListenerToRootView, so until then the back key goes straight
		// to super. On the plain logon page the exit is only logged. With LoginType 1 on a
		// hidden-back login page, the double-press exit runs and the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mWebView != null && mWebView.getUrl() != null) {
				if (mWebView.getUrl().endsWith("homePage.html#/logon")) {
					AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"用户注册登录流程:用户退出H5登录");
				} else {
					if (MyApplication.getApplication().LoginType == 1) {
						if (mWebView.getUrl().endsWith("logon;hideBack=1") || mWebView.getUrl().endsWith("logon/home;hideBack=1")) {
							LogUtil.d("common hide back!!");
							exitBy2Click(this);
							return true;
						}
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// The engine reference is dropped before the base class tears the web view down.
		if (mEngine != null) {
			mEngine = null;
		}
		super.onDestroy();
	}

}
