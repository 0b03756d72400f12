/*
 * Connects a MobirollerShowcaseView to its layout. The constructor finds the recycler view and
 * title text by id and stores them in the target's fields. It also attaches a click handler on the
 * see-all layout that calls back into the target. unbind undoes all of this once, clearing the
 * fields and the listener.
 */
package com.garrilor.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mobiroller.core.R;
import com.mobiroller.core.coreui.views.legacy.MobirollerTextView;

public class MobirollerShowcaseView_ViewBinding implements Unbinder {
  private MobirollerShowcaseView target;

  /**
   * Kept only so unbind can detach the listener, since the target has no field for this view.
   */
  private View seeAllView;

  public MobirollerShowcaseView_ViewBinding(MobirollerShowcaseView target) {
    // Uses the view itself as the root searched for child ids.
    this(target, target);
  }

  public MobirollerShowcaseView_ViewBinding(final MobirollerShowcaseView target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.showcase_recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.showcase_title_text_view, "field 'titleTextView'", MobirollerTextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.category_see_all_linear_layout, "method 'onSeeAllViewClicked'");
    seeAllView = view;
    // The debouncing listener keeps rapid repeat taps from firing onSeeAllViewClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSeeAllViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    MobirollerShowcaseView target = this.target;
    // A second call fails here because the first call already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.titleTextView = null;

    seeAllView.setOnClickListener(null);
    seeAllView = null;
  }
}
