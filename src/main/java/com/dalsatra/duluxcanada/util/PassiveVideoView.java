package com.dalsatra.duluxcanada.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Plays a short looping animation from a raw resource, muted, without taking focus or audio
 * focus. An image on top shows the first frame until the video starts rendering, and the fallback
 * image, for good, when the video can't be played.
 */
public class PassiveVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {
    private static final String TAG = "PassiveVideoView";

    private final TextureView textureView;
    private final ImageView imageView;
    private Activity activity;
    private MediaPlayer player;
    private Surface surface;
    private int rawId;
    private int fallbackDrawableId;

    public PassiveVideoView(Context context) {
        this(context, null);
    }

    public PassiveVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        textureView = new TextureView(context);
        textureView.setFocusable(false);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView = new ImageView(context);
        imageView.setFocusable(false);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // The activity is used as the context for reading the video, when set
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    // Choose the video and its images; any playing video is released
    public void setVideo(int rawId, int fallbackDrawableId, int firstFrameDrawableId) {
        release();
        this.rawId = rawId;
        this.fallbackDrawableId = fallbackDrawableId;
        imageView.setImageResource(firstFrameDrawableId);
        imageView.setVisibility(VISIBLE);
    }

    // Start the chosen video, looping and muted. Failure shows the fallback image instead.
    public void play() {
        release();
        if (rawId == 0)
            return;
        Context context = activity != null ? activity : getContext();
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        try {
            mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId));
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0f, 0f);
            mediaPlayer.setOnPreparedListener(mp -> {
                if (mp == player)
                    mp.start();
            });
            mediaPlayer.setOnInfoListener((mp, what, extra) -> {
                // Hide the still image once real frames are drawn
                if (mp == player && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                    imageView.setVisibility(INVISIBLE);
                return false;
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                if (mp == player)
                    showFallback();
                return true;
            });
            if (surface != null)
                mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "Can't play video " + rawId + ": " + e);
            showFallback();
        }
    }

    // Stop and free the player; the image shown stays as it is
    public void release() {
        if (player == null)
            return;
        MediaPlayer old = player;
        player = null;
        try {
            old.stop();
        } catch (Exception e) {
            // Not started yet; releasing is enough
        }
        old.release();
    }

    private void showFallback() {
        release();
        imageView.setImageResource(fallbackDrawableId);
        imageView.setVisibility(VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (player != null)
            player.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (player != null)
            player.setSurface(null);
        if (surface != null)
            surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
