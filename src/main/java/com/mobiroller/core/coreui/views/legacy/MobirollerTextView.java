/*
 * Subclasses TextView with only the constructor that layout inflation uses, adding no behavior.
 */
package com.mobiroller.core.coreui.views.legacy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MobirollerTextView extends TextView {

  public MobirollerTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
