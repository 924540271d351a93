package m.mifan.mp4.clip;

import android.view.View;

public class Utils {
    /** Density-independent pixels to whole pixels for the view's screen. */
    public static int dp(View view, float dp) {
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }
}
