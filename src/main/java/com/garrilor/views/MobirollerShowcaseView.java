/*
 * Inflates a showcase layout into this FrameLayout, binds its list and title views with
 * ButterKnife, and turns clicks on the see-all area into a call to a listener the host sets,
 * passing this view as the clicked view.
 */
package com.garrilor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.mobiroller.core.R;
import com.mobiroller.core.coreui.views.legacy.MobirollerTextView;

public class MobirollerShowcaseView extends FrameLayout {
  @BindView(R.id.showcase_recycler_view)
  RecyclerView recyclerView;
  @BindView(R.id.showcase_title_text_view)
  MobirollerTextView titleTextView;

  final Unbinder unbinder;
  private View.OnClickListener onSeeAllClickListener;

  public MobirollerShowcaseView(Context context) {
    this(context, null);
  }

  public MobirollerShowcaseView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Inflation must come before binding, since ButterKnife looks up the annotated IDs among the
    // children just added.
    inflate(context, R.layout.mobiroller_showcase_view, this);
    unbinder = ButterKnife.bind(this);
  }

  public void setOnSeeAllClickListener(View.OnClickListener listener) {
    onSeeAllClickListener = listener;
  }

  @OnClick(R.id.category_see_all_linear_layout)
  void onSeeAllViewClicked() {
    // With no listener set, the click is ignored.
    if (onSeeAllClickListener != null) {
      onSeeAllClickListener.onClick(this);
    }
  }
}
