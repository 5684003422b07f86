/*
 * Plays an ad video on a SurfaceView placed in a caller-supplied FrameLayout, and reports finish,
 * click or cancel to a Delegate. The constructor reads a local file through its descriptor when
 * the URL maps to a File, and falls back to a Uri otherwise. A creation failure leaves the player
 * null, and play() then reports a finish at once. play() adds the surface; surface creation
 * prepares the player; the first video-size report lays the surface out and starts playback.
 * stop() restores the container and frees the player and stream, and the surface's canceled flag
 * silences later completion and prepare callbacks.
 */
package com.welronix.sauron.concreteads;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Size;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

public class AdVideoPlayer {
  public interface Delegate {
    void videoDidFinish(AdVideoPlayer player);

    void videoWasClicked(AdVideoPlayer player);

    void videoWasCanceled(AdVideoPlayer player);
  }

  private class MovieSurfaceView extends SurfaceView {

    /**
     * Set by the first touch or back-key release, so the delegate gets only one click or cancel
     * call; the completion and surface-created callbacks also check it.
     */
    public boolean canceled;

    public MovieSurfaceView(Context context) {
      super(context);
      setFocusable(true);
      setFocusableInTouchMode(true);
    }

    /**
     * Any touch on the video counts as a click and is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
      clicked();
      return true;
    }

    /**
     * Key presses and trackball events are consumed; back acts only on release, in onKeyUp.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        cancel();
      }
      return true;
    }

    public boolean onTrackballEvent(MotionEvent event) {
      return true;
    }

    private void clicked() {
      if (!canceled) {
        canceled = true;
        AdVideoPlayer.this.clicked();
      }
    }

    private void cancel() {
      if (!canceled) {
        canceled = true;
        AdVideoPlayer.this.canceled();
      }
    }
  }

  private Delegate delegate;

  private boolean loop = false;
  private boolean playsVideosFullScreen = true;
  private int requestedWidth, requestedHeight;

  private final MovieSurfaceView view;
  private MediaPlayer player;
  private FileInputStream closeWhenDone;
  private FrameLayout parent;

  public AdVideoPlayer(URL url) {
    Context context = ConcreteApplication.getConcreteApplication().getApplicationContext();
    view = new MovieSurfaceView(context);
    view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    view.getHolder().addCallback(new MySurfaceCallbacks());

    // url.toURI() or the File constructor throws for non-file URLs, leaving fd null so the URL is
    // handed over as a Uri instead.
    FileDescriptor fd = null;
    try {
      File video = new File(url.toURI());
      this.closeWhenDone = new FileInputStream(video);
      fd = closeWhenDone.getFD();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    
    Uri uri = fd == null ? Uri.parse(url.toString()) : null;
    player = new MediaPlayer();

    try {
      if (fd != null) {
        player.setDataSource(fd);
      }
      else {
        player.setDataSource(context, uri);
      }
    }
    catch (Exception e) {
      System.err.println("Failed to create player: " + e);
      e.printStackTrace();
      player.release();
      player = null;
      try {
        if (closeWhenDone != null) {
          closeWhenDone.close();
        }
      }
      catch (IOException ioe) {
        // ignore
      }
      closeWhenDone = null;
    }
    if (player != null) {
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer arg0) {
          // After a click or cancel the delegate has already been told, so natural completion must
          // not also report a finish.
          if (!view.canceled) {
            playbackFinished();
          }
        }
      });
      player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
          // The size callback may arrive off the UI thread, so layout changes are posted there.
          // Playback starts only once the video size is known, so the surface is sized first. This
          // needs parent, so play() must have run.
          ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
            public void run() {
              parent.updateViewLayout(view, getSurfaceLayoutParameters());
              parent.requestLayout();
              player.start();
            }
          });
        }
      });
    }
  }

  private void playbackFinished() {
    // The player is stopped before the delegate hears of the finish.
    stop();
    if (delegate != null) {
      delegate.videoDidFinish(this);
    }
  }
  
  private void clicked() {
    if (delegate != null) {
      delegate.videoWasClicked(this);
    }
  }

  private void canceled() {
    if (delegate != null) {
      delegate.videoWasCanceled(this);
    }
  }

  public boolean getLoop() {
    return loop;
  }

  public void setLoop(boolean loop) {
    this.loop = loop;
  }
  
  public Delegate getDelegate() {
    return delegate;
  }
  
  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }
  
  public boolean getPlaysVideosFullScreen() {
    return playsVideosFullScreen;
  }
  
  public void setPlaysVideosFullScreen(boolean playFullScreen) {
    this.playsVideosFullScreen = playFullScreen;
  }
  
  /**
   * Valid only while the player exists; after stop() or a failed creation player is null.
   */
  public Size getNaturalSize() {
    return new Size(player.getVideoWidth(), player.getVideoHeight());
  }
  
  /**
   * A zero dimension means the video's own size is used for that axis in
   * getSurfaceLayoutParameters.
   */
  public void setSize(Size size) {
    this.requestedWidth = (int) size.width;
    this.requestedHeight = (int) size.height;
  }

  public void play(FrameLayout onView) {
    if (onView == null) {
      return;
    }
    if (player == null) {
      // Error creating the player
      if (delegate != null) {
        delegate.videoDidFinish(this);
      }
      return;
    }

    parent = onView;
    player.setLooping(loop);
    // Full-screen mode hides every existing child before the surface is added, so the surface
    // itself is never hidden.
    if (playsVideosFullScreen) {
      int children = parent.getChildCount();
      for (int i = 0; i < children; i++) {
        parent.getChildAt(i).setVisibility(View.GONE);
      }
    }
    // The surface is added only once; calling play() again only updates looping.
    if (view.getParent() == null) {
      FrameLayout.LayoutParams layoutParams = getSurfaceLayoutParameters();

      onView.addView(view, layoutParams);
      if (playsVideosFullScreen) {
        view.requestFocus();
      }
    }
  }

  /**
   * Aspect-fits the video in the parent and centres it with margins. For example, a 1280x720
   * parent and a 640x480 video give ratio min(2, 1.5) = 1.5, so 960x720, with leftMargin 160 and
   * topMargin 0.
   */
  private FrameLayout.LayoutParams getSurfaceLayoutParameters() {
    FrameLayout.LayoutParams layoutParams;
    int onViewWidth = parent.getWidth();
    int onViewHeight = parent.getHeight();
    int videoWidth = requestedWidth == 0? player.getVideoWidth() : requestedWidth;
    int videoHeight = requestedHeight == 0? player.getVideoHeight() : requestedHeight;
    // With no known size, the parent's own size is used, giving ratio 1 and a full-size surface.
    float dWidth = videoWidth == 0? onViewWidth : videoWidth;
    float dHeight = videoHeight == 0? onViewHeight : videoHeight;
    float ratio = Math.min(onViewWidth / dWidth, onViewHeight / dHeight);
    
    int width = (int) (dWidth * ratio + 0.5f);
    int height = (int) (dHeight * ratio + 0.5f);
    layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP);
    // The integer division truncates before 0.5 is added, so an odd difference loses its half
    // pixel.
    layoutParams.leftMargin = (int) ((onViewWidth - width) / 2 + 0.5f);
    layoutParams.topMargin = (int) ((onViewHeight - height) / 2 + 0.5f);
    return layoutParams;
  }

  public void stop() {
    // Runs on the UI thread because it removes a view. Because player is nulled at the end, later
    // calls do nothing.
    ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
      public void run() {
        if (player == null) {
          return;
        }
        player.stop();
        // If play() never set a parent, there is no layout to restore.
        if (parent == null) {
          return;
        }
        if (playsVideosFullScreen) {
          int children = parent.getChildCount();
          for (int i = 0; i < children; i++) {
            parent.getChildAt(i).setVisibility(View.VISIBLE);
          }
        }
        parent.removeView(view);
        player.release();
        try {
          if (closeWhenDone != null) {
            closeWhenDone.close();
          }
        }
        catch (IOException e) {
          // ignore
        }
        closeWhenDone = null;
        player = null;
      }
    });
  }
  
  private class MySurfaceCallbacks implements SurfaceHolder.Callback {
    /**
     * Makes sure prepare runs only once even if the surface is created again.
     */
    private boolean prepared;
    public void surfaceCreated(SurfaceHolder holder) {
      System.out.println("Video Surface: surfaceCreated");
      if (!view.canceled) {
        if (!prepared) {
          prepared = true;
          // The display must be attached before prepare so video frames have a target.
          player.setDisplay(view.getHolder());
          try {
            player.prepare();
          }
          catch (Exception e) {
            System.err.println("Prepare failed: " + e);
            e.printStackTrace();
            if (delegate != null) {
              // Prepare failures are reported as a finish on a background thread through Director.
              Director.runOnBackgroundThread(new Runnable() {
                public void run() {
                  delegate.videoDidFinish(AdVideoPlayer.this);
                }
              });
            }
          }
        }
      }
    }
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      System.out.println("Video Surface: surfaceChanged: format=" + format + "; width=" + width + "; height=" + height);
      // Reattaches the holder so the player follows surface format or size changes.
      player.setDisplay(view.getHolder());
    }
    public void surfaceDestroyed(SurfaceHolder holder) {
      System.out.println("Video Surface: surfaceDestroyed");
    }    
  }
}
