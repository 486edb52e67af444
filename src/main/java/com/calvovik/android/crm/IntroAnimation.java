package com.calvovik.android.crm;

import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calvovik.android.R;

import java.io.IOException;

/**
 * This class is in charge of playing our intro video and notifying the launcher
 * once it has been completed or skipped.
 */
public class IntroAnimation extends Fragment implements TextureView.SurfaceTextureListener,
        View.OnTouchListener, MediaPlayer.OnCompletionListener {

    private TextureView mTextureView;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private boolean mVideoSkipped;
    private AssetFileDescriptor mAfd;

    public IntroAnimation() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate view
        mTextureView = (TextureView) inflater.inflate(
                R.layout.riq_intro_animation, container, false);
        mTextureView.setOnTouchListener(this);
        mTextureView.setSurfaceTextureListener(this);

        mVideoSkipped = false;

        return mTextureView;
    }

    /**
     * Scales the texture so the 1080x1920 video covers the view while keeping its aspect ratio.
     */
    private void updateTextureViewSize(int width, int height) {
        // Our original demo video is 1080 X 1920. We center this with the other aspect ratios
        // by scaling it appropriately.
        final float ORIGINAL_WIDTH = 1080f;
        final float ORIGINAL_HEIGHT = 1920f;
        float scaleX = 1f;
        float scaleY = 1f;

        // The first two branches set the scales inversely, so both end equal and normalize to 1,
        // which leaves the video untransformed.
        if (width < ORIGINAL_WIDTH && height < ORIGINAL_HEIGHT) {
            // need to scale up to fill horizontally and vertically, this makes sure both
            // fill the screen completely.
            scaleX = ORIGINAL_WIDTH / width;
            scaleY = ORIGINAL_HEIGHT / height;
        } else if (width > ORIGINAL_WIDTH && height > ORIGINAL_HEIGHT) {
            // need to scale down to prevent seeing parts of the animation outside of
            // the available horizontal or vertical negative space.
            scaleX = height / ORIGINAL_HEIGHT;
            scaleY = width / ORIGINAL_WIDTH;
        } else if (width >= ORIGINAL_WIDTH) {
            // if the current screen is wider than 1080, adjust the scaling so it perfectly
            // centers the video horizontally
            scaleX = 1f;
            // Example: a 1440x1920 view gives scaleY = (1440/1080)/(1920/1920) ≈ 1.33 with scaleX
            // 1, so the video grows vertically about the center.
            scaleY = (width / ORIGINAL_WIDTH) / (height / ORIGINAL_HEIGHT);
        } else if (height >= ORIGINAL_HEIGHT) {
            // if the current screen is taller than 1920, adjust the scaling so it perfectly
            // centers the video vertically.
            scaleY = 1f;
            scaleX = (height / ORIGINAL_HEIGHT) / (width / ORIGINAL_WIDTH);
        }

        // centered both vertically and horizontally.
        int centerX = width / 2;
        int centerY = height / 2;

        // normalize against the smaller scale so the video fits the view.
        float largeScale = Math.min(scaleX, scaleY);
        float normalizedX = scaleX / largeScale; // Normalize the scale to preserve aspect ratio
        float normalizedY = scaleY / largeScale; // Normalize the scale
        // perform the scale
        Matrix matrix = new Matrix();
        // Scaling about the view center keeps the video centered rather than anchored at the
        // top-left corner.
        matrix.setScale(normalizedX, normalizedY, centerX, centerY);
        mTextureView.setTransform(matrix);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Video has not been skipped, notify the activity that it finished
        if (!mVideoSkipped) {
            ((LauncherActivity) getActivity()).onVideoComplete();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // If the view has been touched and the video hasn't been skipped yet
        if (!mVideoSkipped && v.getId() == R.id.intro_video) {
            // Notify the activity that the video was skipped
            mVideoSkipped = true;
            ((LauncherActivity) getActivity()).onVideoSkip();
            return true;
        }
        return false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, final int width, final int height) {
        try {
            mSurface = new Surface(surface);
            updateTextureViewSize(width, height);
            // The asset descriptor is kept open while the player reads from it and is closed when
            // the surface is destroyed.
            mAfd = getActivity().getAssets().openFd("welcomevideo.mkv");
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(mAfd.getFileDescriptor(),
                    mAfd.getStartOffset(), mAfd.getLength());
            mMediaPlayer.setSurface(mSurface);
            // Prepare the MediaPlayer off the main thread and
            // set OnPreparedListener to start animation once finished
            mMediaPlayer.prepareAsync();
            // These listeners are set after prepareAsync, which returns at once; the prepared
            // listener starts playback.
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
        } catch (IOException e) {
            // If opening the video fails, nothing plays and no callback reaches the launcher, so
            // only a touch can move on.
            Log.e("IntroAnimation", e.getMessage());
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        updateTextureViewSize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Clean up
        mMediaPlayer.release();
        mSurface.release();
        try {
            mAfd.close();
        } catch (IOException e) {
            Log.e("IntroAnimation", e.getMessage());
        }
        // Returning false leaves release of the SurfaceTexture to the caller.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // do nothing here
    }
}
