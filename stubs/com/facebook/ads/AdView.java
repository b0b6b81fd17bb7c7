// Stand-in for the Audience Network SDK (an ad service no registry here serves): an empty banner of the
// asked height; it has no ad to show.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private final int heightPx;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        heightPx = (int) (adSize.heightDp * context.getResources().getDisplayMetrics().density);
    }

    public void loadAd() {
    }

    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(heightPx, heightMeasureSpec));
    }
}
