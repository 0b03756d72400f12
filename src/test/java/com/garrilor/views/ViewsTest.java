/*
 * Robolectric tests for two custom views. Each view must bind its child views to fields by id when
 * it is built, and unbind must null those fields. The showcase view must also hand see-all clicks
 * to its listener, and stop doing so after unbind.
 */
package com.garrilor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.mobiroller.core.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

  @Test
  public void showcaseViewBindsAndHandsSeeAllClickToOwner() {
    MobirollerShowcaseView view = new MobirollerShowcaseView(RuntimeEnvironment.getApplication());
    // assertSame shows the field holds the very view found under that id.
    assertSame(view.findViewById(R.id.showcase_recycler_view), view.recyclerView);
    assertSame(view.findViewById(R.id.showcase_title_text_view), view.titleTextView);
    List<View> clicks = new ArrayList<>();
    view.setOnSeeAllClickListener(clicks::add);

    View seeAll = view.findViewById(R.id.category_see_all_linear_layout);
    assertTrue(seeAll.performClick());
    // Runs anything posted to the main looper, so a click delivered through a post is still
    // counted.
    shadowOf(Looper.getMainLooper()).idle();
    // The listener receives the showcase view itself, not the see-all layout that was clicked.
    assertEquals(List.of(view), clicks);

    view.unbinder.unbind();
    assertNull(view.recyclerView);
    assertNull(view.titleTextView);
    // performClick returns false once no click listener is attached, and the count stays at one.
    assertFalse(seeAll.performClick());
    assertEquals(1, clicks.size());
  }

  @Test
  public void sliderViewBindsAndUnbinds() {
    MobirollerSliderView view = new MobirollerSliderView(RuntimeEnvironment.getApplication());
    assertSame(view.findViewById(R.id.slider_view_pager), view.sliderViewPager);
    assertSame(view.findViewById(R.id.slider_dots_linear_layout), view.sliderDotsLinearLayout);

    view.unbinder.unbind();
    assertNull(view.sliderViewPager);
    assertNull(view.sliderDotsLinearLayout);
  }
}
