/*
 * A RecyclerView that shows either itself or a separate empty view, depending on whether its
 * adapter has items, and fills that empty view with an ad when ads are allowed. One observer is
 * moved onto whichever adapter setAdapter or swapAdapter installs. It re-runs the visibility check
 * only on full-change, insert and remove events. The previous adapter is unregistered first, so a
 * replaced adapter stops driving the view. The ad view is created lazily and reused.
 */
package media.music.mp3player.musicplayer.custom;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.tohsoft.music.musicplayer.v2.pro.R;

import media.music.mp3player.musicplayer.ads.AdHelper;

public class EmptyRecyclerView extends RecyclerView {

  @Nullable
  private View emptyView;
  private AdView adView;

  public EmptyRecyclerView(Context context) {
    super(context);
  }

  public EmptyRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @NonNull
  private final AdapterDataObserver adDataObserver = new AdapterDataObserver() {
    @Override
    public void onChanged() {
      super.onChanged();
      updateEmptyState();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
      super.onItemRangeInserted(positionStart, itemCount);
      updateEmptyState();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
      super.onItemRangeRemoved(positionStart, itemCount);
      updateEmptyState();
    }
  };

  /**
   * Does nothing unless ads are allowed and the empty view is an EmptyView, because only that type
   * exposes the center ad container.
   */
  private void loadEmptyAd() {
    if (AdHelper.canShowAds() && (emptyView instanceof EmptyView)) {
      // The ad view is created once and reused for later empty states
      if (adView == null) {
        adView = AdHelper.createAdView(getContext(),
                getContext().getString(R.string.admob_medium_banner_empty_view_id));
      }
      AdHelper.showAdInContainer(((EmptyView) emptyView).getViewCenterAd(), adView);
    }
  }

  /**
   * No-op while either the empty view or the adapter is unset. Example: an adapter with 0 items
   * shows the empty view, hides the list and loads the ad; with 3 items the list is shown and the
   * empty view is hidden.
   */
  private void updateEmptyState() {
    if (emptyView != null) {
      if (getAdapter() == null)
        return;

      if (getAdapter().getItemCount() > 0) {
        emptyView.setVisibility(GONE);
      } else {
        emptyView.setVisibility(VISIBLE);
        loadEmptyAd();
      }
      // Only one of the list and the empty view is shown
      emptyView.setVisibility(getAdapter().getItemCount() > 0 ? GONE : VISIBLE);
      setVisibility(getAdapter().getItemCount() > 0 ? VISIBLE : GONE);
    }
  }

  @Override
  public void setAdapter(@Nullable Adapter adapter) {
    // The observer is moved from the old adapter to the new one before the switch, then the state
    // is refreshed so the empty view matches the new adapter at once.
    final Adapter oldAdapter = getAdapter();
    if (oldAdapter != null) {
      oldAdapter.unregisterAdapterDataObserver(adDataObserver);
    }
    if (adapter != null) {
      adapter.registerAdapterDataObserver(adDataObserver);
    }
    super.setAdapter(adapter);
    updateEmptyState();
  }

  public void setEmptyView(@Nullable View emptyView) {
    if (this.emptyView != null) {
      // The replaced empty view is hidden. Passing null stops all empty-state toggling and shows
      // the list.
      this.emptyView.setVisibility(GONE);
    }
    this.emptyView = emptyView;
    if (emptyView == null)
      setVisibility(VISIBLE);
    updateEmptyState();
  }

  @Override
  public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
    // Same observer handoff and refresh as setAdapter.
    final Adapter oldAdapter = getAdapter();
    if (oldAdapter != null) {
      oldAdapter.unregisterAdapterDataObserver(adDataObserver);
    }
    if (adapter != null) {
      adapter.registerAdapterDataObserver(adDataObserver);
    }
    super.swapAdapter(adapter, removeAndRecycleExistingViews);
    updateEmptyState();
  }
}
