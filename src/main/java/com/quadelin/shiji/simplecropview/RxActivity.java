/*
 * Turns the first image path chosen by the user into an image file that can be shown, and hosts an
 * RxFragment for it. onCreate stores itself in the static instance so that ResultActivity can
 * finish it after a search. It keeps only frame 0 of a GIF, re-saves a BMP as a bitmap file and
 * uses any other file as it is. If nothing usable is produced it reports an error; otherwise it
 * adds the fragment with the path as its img_path argument. The two start methods pass a Uri on to
 * DiscernActivity or ResultActivity.
 */
package com.quadelin.shiji.simplecropview;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.shiji.R;
import com.quadelin.shiji.imagesearch.DiscernActivity;
import com.quadelin.shiji.imagesearch.utils.ImageUtil;
import com.quadelin.utils.ImageDownLoadUtil;
import com.quadelin.utils.ToastUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Hosts an RxFragment for the image selected by the user.
 */
@SuppressWarnings("ConstantConditions")
public class RxActivity extends AppCompatActivity {

    private static final String TAG = RxActivity.class.getSimpleName();
    /**
     * Set in onCreate. ResultActivity uses it to finish this screen after a successful search.
     */
    public static RxActivity instance = null;
    /**
     * Path passed to the fragment. It stays empty when conversion fails, which leads to the error
     * branch below.
     */
    public String img_path = "";

    private RxFragment fragment;

    public static Intent createIntent(Activity activity) {
        Intent intent = new Intent(activity, RxActivity.class);
        return intent;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic);
        instance = this;
        Intent intent = getIntent();
        ArrayList<String> select_result = intent.getStringArrayListExtra("select_result");
        intent.getParcelableArrayListExtra("images");
        // The intent must carry a non-empty select_result list; a missing or empty list throws
        // here.
        if (select_result.get(0) != null) {
            String pathone = select_result.get(0);

            // Suffix checks are case-sensitive, so, for example, .GIF and .BMP files take the last
            // branch and keep their original path.
            if (pathone.endsWith("gif")) {
                Bitmap gifBit = null;
                try {
                    GifDrawable gifDrawable = new GifDrawable(pathone);
                    try {
                        gifBit = gifDrawable.seekToFrameAndGet(0);
                    } finally {
                        // Releases the GIF's native resources even when seeking fails; frame 0 has
                        // already been taken by then.
                        gifDrawable.recycle();
                    }
                    img_path = ImageDownLoadUtil.saveBitmap(getApplicationContext(), gifBit);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (pathone.endsWith("bmp")) {
                Bitmap bmp = BitmapFactory.decodeFile(pathone);
                img_path = ImageDownLoadUtil.saveBitmap(getApplicationContext(), bmp);
            } else {
                ImageUtil.decodeSampledBitmapFromFile(pathone, 720, 1080);
                // Other formats use the original file path unchanged.
                img_path = select_result.get(0);
            }
        }
        if (img_path.isEmpty()) {
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"图搜Error:"+"获取图片出错");
            ToastUtil.show(getResources().getString(R.string.select_image_error));
        } else {
            // After the activity is recreated, the fragment manager restores the fragment that is
            // already there, so a new one is added only on first creation.
            if (savedInstanceState == null) {
                fragment = new RxFragment();
                Bundle bundle = new Bundle();
                bundle.putString("img_path", img_path);
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                FragmentTransaction added = transaction.add(R.id.container, fragment);
                // VdsAgent receives the transaction and fragment before the commit.
                VdsAgent.onFragmentTransactionAdd(transaction, R.id.container, fragment, added);
                added.commit();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like Back before the default handling runs.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * DiscernActivity searches the image at uri (the crop), and this activity closes.
     */
    public void startDiscernActivityActivity(Uri uri) {
        Intent intent = new Intent(this, DiscernActivity.class);
        // DiscernActivity receives the Uri's path string rather than the Uri, and this activity
        // then finishes.
        intent.putExtra("img_path", uri.getPath());
        startActivity(intent);
        this.finish();
    }

    public void startResultActivity(Uri uri) {
        // Does not launch once this activity is finishing, so a late call does not start
        // ResultActivity.
        if (isFinishing()) return;
        startActivity(ResultActivity.createIntent(this, uri));
    }

}
