/*
 * Converts dp and sp values to pixels via the context's display metrics.
 */
package com.rilixtech.numberprogressbar;

import android.content.Context;

public class Util {

  static float dp2px(Context context, float dp) {
    final float scale = context.getResources().getDisplayMetrics().density;
    // The 0.5f lets an int cast round; 10dp at density 1.5 gives 15.5.
    return dp * scale + 0.5f;
  }

  static float sp2px(Context context, float sp) {
    final float scale = context.getResources().getDisplayMetrics().scaledDensity;
    return sp * scale;
  }
}
