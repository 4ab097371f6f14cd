/*
 * Click handler for the banner's refresh button that puts the banner into its searching state.
 */
package app.tracking;

import android.view.View;

public final class BannerClickListener implements View.OnClickListener {
    public final StatusBanner banner;

    public BannerClickListener(StatusBanner banner) {
        this.banner = banner;
    }

    @Override
    public final void onClick(View v) {
        banner.showSearching();
    }
}
