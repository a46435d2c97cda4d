/*
 * Plays the video from the "videoUrl" extra in a VideoView with an AlwaysShowMediaController. It
 * restarts the video from 0 when it ends and closes with a toast on a playback error. The position
 * is saved in onPause and restored in onResume. The back panel finishes with result -1 and hands
 * back the launch intent; a missing or empty URL closes the screen at once.
 */
package com.quadelin.shiji.imagesearch;

import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.quadelin.shiji.R;
import com.quadelin.utils.ToastUtil;

public class VideoPlayerActivity extends AppCompatActivity {
    private VideoView videoView;
    private ProgressBar progressBar;
    /**
     * Saved in onPause and used in onResume; while it is 0, playback just resumes without seeking.
     */
    private int mResumePosition;

    private View mBtnBack;
    private final View.OnClickListener mOnClickListener = view -> {
        if (view.getId() == R.id.panel_back) {
            finishPicker();
        }
    };

    public void finishPicker() {
        // 返回结果
        setResult(-1, getIntent());
        // 退出
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        videoView = findViewById(R.id.video_view);
        mBtnBack = findViewById(R.id.panel_back);
        mBtnBack.setOnClickListener(mOnClickListener);
        progressBar = findViewById(R.id.progress_bar);

        // 获取视频URL
        String videoUrl = getIntent().getStringExtra("videoUrl");
        if (videoUrl == null || videoUrl.isEmpty()) {
            finish();
            return;
        }

        // 设置播放的视频URL
        videoView.setVideoPath(videoUrl);

        // 设置播放器控件和事件监听器
        progressBar.setVisibility(View.VISIBLE);

        // The spinner shows from setVideoPath until the player is prepared.
        videoView.setOnPreparedListener(mp -> {
            progressBar.setVisibility(View.GONE);
            videoView.start(); // 开始播放视频
        });

        //循环
        videoView.setOnCompletionListener(mp -> {
            // Loops only when the duration is known and positive.
            if (videoView.getDuration() > 0) {
                videoView.seekTo(0);
                videoView.start();
            }
        });

        videoView.setOnErrorListener((mp, what, extra) -> {
            progressBar.setVisibility(View.GONE);
            ToastUtil.show("视频播放失败");
            finish();
            // Returning true marks the error as handled, so VideoView does not also call the
            // completion listener.
            return true;
        });

        //添加自定义控制条
        MediaController mediaController = new AlwaysShowMediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止播放并释放资源
        if (videoView != null) {
            // Stops playback and releases the player; the null check covers a destroy that happens
            // before onCreate assigned the view.
            videoView.stopPlayback();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            mResumePosition = videoView.getCurrentPosition();
            videoView.pause(); // 暂停播放
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            if (mResumePosition > 0) {
                videoView.seekTo(mResumePosition);
            }
            videoView.start(); // 恢复播放
        }
    }
}
