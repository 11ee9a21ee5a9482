package com.ralnerix.iphone.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnerix.memo.R;

public class BottomPopupView extends LinearLayout {
  private static final String TAG = "BottomPopupView";
  private static final boolean DEBUG = false;

  private LinearLayout contentLayout;
  private ImageView contentImageView;

  public BottomPopupView(Context context) {
    super(context);
  }

  public BottomPopupView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * bindViews must run first, or contentLayout is null and this throws.
   */
  public void addViewWithParams(View view, LinearLayout.LayoutParams params) {
    int childCount = contentLayout.getChildCount();
    if (childCount > 0) {
      // Clears the bottom margin of the previous last child so stacked views are spaced only by
      // the new view's margins.
      LinearLayout.LayoutParams childParams = (LinearLayout.LayoutParams) contentLayout.getChildAt(childCount - 1).getLayoutParams();
      childParams.bottomMargin = 0;
    }
    view.setLayoutParams(params);
    contentLayout.addView(view);
  }

  @Override
  public void addView(View view) {
    int childCount = contentLayout.getChildCount();
    if (childCount > 0) {
      LinearLayout.LayoutParams childParams = (LinearLayout.LayoutParams) contentLayout.getChildAt(childCount - 1).getLayoutParams();
      childParams.bottomMargin = 0;
    }
    // Full width, wrap content height, with fixed margins; 0x11 is center_vertical plus
    // center_horizontal, i.e. center.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = 20;
    params.leftMargin = 15;
    params.rightMargin = 15;
    params.bottomMargin = 20;
    params.gravity = 0x11;
    view.setLayoutParams(params);
    contentLayout.addView(view);
  }

  /**
   * Must be called after the layout containing both ids is inflated into this view.
   */
  public void bindViews() {
    this.contentImageView = (ImageView) findViewById(R.id.bottom_popup_view_content_imageview);
    this.contentLayout = (LinearLayout) findViewById(R.id.bottom_popup_view_content_layout);
  }

  public void removeAllContentViews() {
    contentLayout.removeAllViews();
  }

  @SuppressLint("ObsoleteSdkInt")
  public void setBottomPopupWindowBackgroundDrawable(Drawable d) {
    this.contentLayout.setBackground(d);
  }

  public void setImageViewVisibility(int visibility) {
    this.contentImageView.setVisibility(visibility);
  }
}
