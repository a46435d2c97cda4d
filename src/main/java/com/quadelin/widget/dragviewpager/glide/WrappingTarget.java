/*
 * Glide sets the request through setRequest and reads it back through getRequest from this class's
 * own field, so it is answered even when no wrapped target exists. Every lifecycle and sizing call
 * is passed straight through whenever a wrapped target is present.
 */
package com.quadelin.widget.dragviewpager.glide;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

/**
 * Glide target that forwards lifecycle, size and request calls to an optional wrapped target,
 * skipping it when null. Load results (ready, failed) are not forwarded, so
 * subclasses decide what reaches the wrapped target.
 */
public class WrappingTarget<Z> implements Target<Z> {
  /**
   * May be null; each forwarding method checks it before calling through.
   */
  protected final Target<Z> target;
  /**
   * Null until Glide calls setRequest.
   */
  private Request request;

  public WrappingTarget(Target<Z> target) {
    this.target = target;
  }

  @Override
  public Request getRequest() {
    // Returns the locally stored request, not the wrapped target's, so a null target still reports
    // the request Glide assigned.
    return request;
  }

  @Override public void onLoadStarted(@Nullable Drawable placeholder) {
    if (target != null) {
      target.onLoadStarted(placeholder);
    }
  }

  @Override public void onLoadFailed(@Nullable Drawable errorDrawable) {

  }

  @Override public void onResourceReady(@NonNull Z resource, @Nullable Transition<? super Z> transition) {

  }

  @Override public void onLoadCleared(@Nullable Drawable placeholder) {
    if (target != null) {
      target.onLoadCleared(placeholder);
    }
  }

  /**
   * With a null target, nothing here invokes cb, so no size is reported from this target.
   */
  @Override public void getSize(@NonNull SizeReadyCallback cb) {
    if (target != null) {
      target.getSize(cb);
    }
  }

  @Override public void removeCallback(@NonNull SizeReadyCallback cb) {
    if (target != null) {
      target.removeCallback(cb);
    }
  }

  @Override public void onStart() {
    if (target != null) {
      target.onStart();
    }
  }

  @Override public void onStop() {
    if (target != null) {
      target.onStop();
    }
  }

  @Override public void onDestroy() {
    if (target != null) {
      target.onDestroy();
    }
  }

  @Override
  public void setRequest(@Nullable Request request) {
    // Stored before forwarding so this wrapper and the wrapped target hold the same request.
    this.request = request;
    if (target != null) {
      target.setRequest(request);
    }
  }
}
