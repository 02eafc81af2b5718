package com.oblara.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * "dp" and "px" describe measurements of what is seen 【眼看到的尺寸】, so they should only be used for view
 * properties  视图属性 such as the dimensions of a view, text size, spacing, etc. Any time you are dealing
 * with a dimension that should not change as the visual representation of a view grows, then px
 * should be used instead.
 */
public class UiUtils {
    /* "dp" and "px" describe measurements of what is seen, so they should only be used for
    	 * view properties such as the dimensions of a view, text size, spacing, etc. Any time you are
    	 * dealing with a dimension that should not change as the visual representation of a view grows,
    	 * then px should be used instead. For example, if you are setting the left padding of a view,
    	 * don't use dp because if you later increased the padding left for some reason,
    	 * then the padding on the left would grow at a different rate than the other paddings,
    	 * which can cause rendering problems.
    	 */

    /**
     * Dp to px dp是px的密度 px = dp * density 即1dp得到px
     * @param resources
     * @param dp
     * @return
     */
    public static float d2p(Resources resources, float dp) {
        //px=dp*(dpi／160)
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Dp to px
     * @param resources
     * @param dp
     * @return
     */
    public static int d2p(Resources resources, int dp) {
        // Rounds once, after scaling. Example: density 1.5 and dp 3 give 1.5 * 3 = 4.5, which
        // rounds to 5 px.
        return Math.round(d2p(resources, (float) 1) * dp);
    }

    /**
     * Dp to px
     * @param context
     * @param dp
     * @return
     */
    public static int d2p(Context context, int dp) {
        // Same as the Resources overload. The context only supplies the display metrics.
        return d2p(context.getResources(), dp);
    }

}
