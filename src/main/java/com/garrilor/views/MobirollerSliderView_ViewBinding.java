/*
 * Connects a MobirollerSliderView to its layout by finding the view pager and dots container by id
 * and storing them in the target's fields. unbind clears them and may run only once.
 */
package com.garrilor.views;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mobiroller.core.R;

public class MobirollerSliderView_ViewBinding implements Unbinder {
  private MobirollerSliderView target;

  public MobirollerSliderView_ViewBinding(MobirollerSliderView target) {
    this(target, target);
  }

  public MobirollerSliderView_ViewBinding(MobirollerSliderView target, View source) {
    this.target = target;

    // A missing id or a view of another type makes this lookup throw, so the layout must hold both
    // views.
    target.sliderViewPager = Utils.findRequiredViewAsType(source, R.id.slider_view_pager, "field 'sliderViewPager'", ViewPager.class);
    target.sliderDotsLinearLayout = Utils.findRequiredViewAsType(source, R.id.slider_dots_linear_layout, "field 'sliderDotsLinearLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MobirollerSliderView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing this first makes any later unbind call throw above.
    this.target = null;

    target.sliderViewPager = null;
    target.sliderDotsLinearLayout = null;
  }
}
