/*
 * Inflates a slider layout into this FrameLayout and binds its ViewPager and its dots LinearLayout
 * through ButterKnife, exposing those two views to package code and adding no behavior of its own.
 */
package com.garrilor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mobiroller.core.R;

public class MobirollerSliderView extends FrameLayout {
  @BindView(R.id.slider_view_pager)
  ViewPager sliderViewPager;
  @BindView(R.id.slider_dots_linear_layout)
  LinearLayout sliderDotsLinearLayout;

  final Unbinder unbinder;

  public MobirollerSliderView(Context context) {
    this(context, null);
  }

  public MobirollerSliderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Binding runs after inflation so the IDs resolve among the new children.
    inflate(context, R.layout.mobiroller_slider_view, this);
    unbinder = ButterKnife.bind(this);
  }
}
