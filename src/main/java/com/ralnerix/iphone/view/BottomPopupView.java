/*
 * LinearLayout whose added children go into an inner content layout rather than itself, next to an
 * image whose visibility can be switched. bindViews looks both up by id and must run after the
 * children exist, before any add, remove, background or visibility call, since those dereference
 * its fields and throw NullPointerException otherwise. Each add sets the previous last child's
 * bottom margin to zero, so only the final child keeps its own bottom margin.
 */
package com.ralnerix.iphone.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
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

  public void addViewWithParams(View view, LinearLayout.LayoutParams params) {
    // The cast assumes the last child carries LinearLayout params, which holds for views added
    // through these methods.
    int childCount = contentLayout.getChildCount();
    if (childCount > 0) {
      LinearLayout.LayoutParams childParams = (LinearLayout.LayoutParams) contentLayout.getChildAt(childCount - 1).getLayoutParams();
      childParams.bottomMargin = 0;
    }
    view.setLayoutParams(params);
    contentLayout.addView(view);
  }

  @Override
  public void addView(View view) {
    // Overrides the plain addView so such calls land in contentLayout. Example: after two adds,
    // the first view's bottom margin drops from 20 to 0 and the second keeps its top margin of 20,
    // so the gap between them is 20 px rather than 40.
    int childCount = contentLayout.getChildCount();
    if (childCount > 0) {
      LinearLayout.LayoutParams childParams = (LinearLayout.LayoutParams) contentLayout.getChildAt(childCount - 1).getLayoutParams();
      childParams.bottomMargin = 0;
    }
    // Full width, wrap content height, with fixed margins, centred.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    // LayoutParams margins are in pixels, so these gaps do not scale with screen density.
    params.topMargin = 20;
    params.leftMargin = 15;
    params.rightMargin = 15;
    params.bottomMargin = 20;
    params.gravity = Gravity.CENTER;
    view.setLayoutParams(params);
    contentLayout.addView(view);
  }

  public void bindViews() {
    this.contentImageView = findViewById(R.id.bottom_popup_view_content_imageview);
    this.contentLayout = findViewById(R.id.bottom_popup_view_content_layout);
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
