/*
 * Base fragment that shows a list of JSON items as swipeable pages, each drawn by a child
 * fragment, with a row of dot indicators. Subclasses call setViewer to choose the page class or
 * classes, then setItems or addViewerItem to supply items. Both need onCreateView to have run,
 * because they use the pager and the dot row it finds. FragmentPagingAdapter creates each page
 * from the class list and passes its item as a JSON string under "item". mPosition mirrors the
 * selected page: the page listener sets it, the dots read it, and subclasses hear of changes
 * through onPageSelected.
 */
package com.landemex.vodacast.fragment;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.landemex.vodacast.R;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PagingFragment extends BaseFragment implements IPagingFragment {

	private ViewPager mViewPager;
	/**
	 * Index of the selected page, set only by the pager's page listener; the dots and the public
	 * setCurrentItem compare against it.
	 */
	private int mPosition;
	private int mPageIndicatorBackgroundColor = R.color.colorGrayishBlue;
	private int mPageIndicatorColor = android.R.color.white;
	@DrawableRes
	private int mPageIndicatorEnabledResource = R.drawable.ellipse_closed;
	@DrawableRes
	private int mPageIndicatorDisabledResource = R.drawable.ellipse_open;
	private float mPageIndicatorEnabledAlpha = 1.0f;
	private float mPageIndicatorDisabledAlpha = 1.0f;
	private View mPagingView;
	private ViewGroup mPagingHorizontalView;
	/**
	 * Viewer class per position; any position past the end of this list uses the class at index 0.
	 */
	private ArrayList<Class> mFragmentViewerClass;
	private FragmentPagingAdapter mFragmentPagingAdapter;
	/**
	 * One JSON object per page; its length gives both the page count and the number of dots.
	 */
	private JSONArray mItems;

	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.mPagingView = inflater.inflate(R.layout.fragment_paging, container, false);
		this.initializeControls();
		// The adapter is created only while it is null, so a view recreated for the same fragment
		// instance keeps the existing adapter.
		this.initializeState();
		return this.mPagingView;
	}

	private void initializeControls() {
		this.mViewPager = this.mPagingView.findViewById(R.id.pager);
		this.mViewPager.setOffscreenPageLimit(0);
		this.mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				// mPosition must be updated before the indicators are redrawn, because
				// highlightCurrentPageIndicator reads it.
				PagingFragment.this.setCurrentItem(position);
				final IBaseFragment currentFragment = (IBaseFragment) PagingFragment.this.mFragmentPagingAdapter.getItem(position);
				PagingFragment.this.highlightCurrentPageIndicator();
				// The subclass hook runs last, after the dots already show the new page.
				PagingFragment.this.onPageSelected(position);
			}
		});
		this.mPagingHorizontalView = this.mPagingView.findViewById(R.id.page_indicators);
	}

	private void initializeState() {
		if (this.mFragmentPagingAdapter == null) {
			this.mFragmentPagingAdapter = new FragmentPagingAdapter(this.getChildFragmentManager());
		}
	}

	private void initializePageIndicators() {
		// Old dots are cleared first, so after the loop the row holds one dot per item.
		this.mPagingHorizontalView.removeAllViews();
		for (int position = 0; position < this.mItems.length(); ++position) {
			final View pageIndicator = this.createPageIndicator(position);
			this.mPagingHorizontalView.addView(pageIndicator);
		}
		this.highlightCurrentPageIndicator();
	}

	private View createPageIndicator(final int position) {
		final ImageView imageView = new ImageView(Preferences.GetContext());
		// Fixed 65 by 65 pixel size with weight 0, centred in the row.
		final TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(65, 65, 0);
		layoutParams.gravity = Gravity.CENTER;
		imageView.setLayoutParams(layoutParams);
		imageView.setPadding(20, 0, 20, 20);
		// Every dot starts with the unselected drawable; highlightCurrentPageIndicator then marks
		// the current one.
		imageView.setImageResource(this.mPageIndicatorDisabledResource);
		imageView.setColorFilter(ContextCompat.getColor(Preferences.GetContext(), this.mPageIndicatorColor));
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Tapping the dot of the page already recorded does nothing; any other dot scrolls
				// there with animation.
				if (position != PagingFragment.this.mPosition) {
					PagingFragment.this.mViewPager.setCurrentItem(position, true);
				}
			}
		});
		return imageView;
	}

	private void highlightCurrentPageIndicator() {
		final int childCount = this.mPagingHorizontalView.getChildCount();
		// A lone page hides its only dot by making it fully transparent. With zero dots the else
		// branch runs and its loop does nothing.
		if (childCount == 1) {
			final ImageView imageView = (ImageView) this.mPagingHorizontalView.getChildAt(0);
			imageView.setAlpha(0.0f);
		} else {
			for (int i = 0; i < this.mPagingHorizontalView.getChildCount(); ++i) {
				final ImageView pageIndicator = (ImageView) this.mPagingHorizontalView.getChildAt(i);
				// For example, with three dots and mPosition 1, dot 1 gets the enabled drawable
				// and alpha, and dots 0 and 2 get the disabled ones.
				if (i == this.mPosition) {
					pageIndicator.setImageResource(this.mPageIndicatorEnabledResource);
					pageIndicator.setAlpha(this.mPageIndicatorEnabledAlpha);
				} else {
					pageIndicator.setImageResource(this.mPageIndicatorDisabledResource);
					pageIndicator.setAlpha(this.mPageIndicatorDisabledAlpha);
				}
			}
		}
	}

	private void setCurrentItem(final int position) {
		this.mPosition = position;
	}

	abstract protected void onPageSelected(int position);

	@Override
	public void setItems(final JSONArray items) {
		// A null list counts as empty, so getCount returns 0 and no dots are drawn.
		this.mItems = ((items == null) ? new JSONArray() : items);
		final PagerAdapter pagerAdapter = this.mViewPager.getAdapter();
		this.mFragmentPagingAdapter.notifyDataSetChanged();
		// Setting the same adapter again makes the pager rebuild its pages against the new item
		// count.
		this.mViewPager.setAdapter(pagerAdapter);
		this.initializePageIndicators();
	}

	@Override
	public void setViewer(final String className) {
		// One class serves every page, because positions beyond index 0 fall back to it.
		this.setViewer(new String[]{className});
	}

	@Override
	public void setViewer(final String[] classNames) {
		try {
			// A fresh list is built on each call, dropping any classes added earlier by
			// addViewerItem.
			this.mFragmentViewerClass = new ArrayList<Class>();
			for (String className : classNames) {
				this.mFragmentViewerClass.add(Class.forName(className));
			}
			this.initializeState();
			this.mViewPager.setAdapter(this.mFragmentPagingAdapter);
		} catch (Exception exception) {
			this.mFragmentViewerClass = null;
			this.mViewPager.setAdapter(null);
			this.mFragmentPagingAdapter = null;
		}
	}

	@Override
	public void addViewerItem(final String className, final JSONObject item) {
		try {
			// Items past the listed classes use class 0, so the list is padded with it first and
			// the new class lines up with its item. A class that cannot be found is skipped, but
			// the item is still added and uses class 0.
			final Class viewerClass = Class.forName(className);
			while (this.mFragmentViewerClass.size() < this.mItems.length()) {
				this.mFragmentViewerClass.add(this.mFragmentViewerClass.get(0));
			}
			this.mFragmentViewerClass.add(viewerClass);
		} catch (final Exception ignored) {
		}
		// The item is appended even when the class step above failed; the pager and the dots are
		// then refreshed.
		this.mItems.put(item);
		this.mFragmentPagingAdapter.notifyDataSetChanged();
		this.initializePageIndicators();
	}

	@Override
	public void setPageTransformer(final ViewPager.PageTransformer transformer) {
		// Passing true draws pages in reverse order, so the left page lies on top of the one to
		// its right. The right-hand page is the one the depth transformer fades and shrinks.
		this.mViewPager.setPageTransformer(true, transformer);
	}

	@Override
	public void setPageIndicatorColors(final int backgroundColor, final int indicatorColor) {
		this.mPageIndicatorBackgroundColor = backgroundColor;
		this.mPageIndicatorColor = indicatorColor;
		// Only the row background changes here. The new dot tint reaches only dots that
		// createPageIndicator builds later, because existing dots keep their filter.
		this.mPagingHorizontalView.setBackgroundResource(this.mPageIndicatorBackgroundColor);
	}

	@Override
	public void setPageIndicatorResources(@DrawableRes final int enabledResource, @DrawableRes final int disabledResource) {
		this.mPageIndicatorEnabledResource = enabledResource;
		// The new drawables show at the next highlightCurrentPageIndicator call, when the dots are
		// redrawn.
		this.mPageIndicatorDisabledResource = disabledResource;
	}

	@Override
	public void setPageIndicatorVisibility(final boolean visible) {
		this.mPagingHorizontalView.setVisibility((visible ? View.VISIBLE : View.GONE));
	}

	@Override
	public void setPageIndicatorAlpha(final float enabledAlpha, final float disabledAlpha) {
	}

	@Override
	public void setOffscreenPageLimit(final int limit) {
		this.mViewPager.setOffscreenPageLimit(limit);
	}

	@Override
	public IBaseFragment getItem(final int position) {
		// Goes through the adapter, so it returns the cached fragment or creates one for that
		// position.
		return (IBaseFragment) this.mFragmentPagingAdapter.getItem(position);
	}

	@Override
	public IBaseFragment getCurrentItem() {
		return this.getItem(this.mPosition);
	}

	@Override
	public void setCurrentItem(final int position, final boolean smoothScroll) {
		// A request for the page already recorded in mPosition is ignored.
		if (position != this.mPosition) {
			this.mViewPager.setCurrentItem(position, smoothScroll);
		}
	}

	@Override
	public int getItemCount() {
		return (this.mItems == null) ? 0 : this.mItems.length();
	}

	@Override
	public void onPrevious() {
		// There is no bounds check here; ViewPager clamps the index, so onPrevious on the first
		// page stays put.
		this.mViewPager.setCurrentItem(this.mViewPager.getCurrentItem() - 1, true);
	}

	@Override
	public void onNext() {
		this.mViewPager.setCurrentItem(this.mViewPager.getCurrentItem() + 1, true);
	}

	/**
	 * Builds and caches one child fragment per position. destroyItem drops the entry when the
	 * pager releases that page, so a later getItem for the same position creates a new fragment.
	 */
	private class FragmentPagingAdapter extends FragmentStatePagerAdapter {

		private final SparseArray<Fragment> fragments = new SparseArray<>();

		FragmentPagingAdapter(final FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public void destroyItem(@NonNull final ViewGroup container, final int position, @NonNull final Object object) {
			super.destroyItem(container, position, object);
			this.fragments.remove(position);
		}

		@Override
		@NonNull
		public Fragment getItem(final int position) {
			try {
				Fragment fragment = this.fragments.get(position);
				if (fragment == null) {
					// For example, with classes [A] and three items, positions 0 to 2 all use A.
					// With [A, B], position 1 uses B and position 2 falls back to A.
					if (PagingFragment.this.mFragmentViewerClass.size() > position) {
						fragment = (Fragment) PagingFragment.this.mFragmentViewerClass.get(position).newInstance();
					} else {
						fragment = (Fragment) PagingFragment.this.mFragmentViewerClass.get(0).newInstance();
					}
					Bundle bundle = null;
					try {
						// Each page starts from a copy of this fragment's own arguments. With no
						// arguments, clone is called on null and throws, and an empty Bundle is
						// used instead.
						bundle = (Bundle) PagingFragment.this.getArguments().clone();
					} catch (Exception exception) {
						bundle = new Bundle();
					}
					// The item travels as a JSON string under "item", the key OnboardingFragment
					// reads. A position past the items makes getJSONObject throw, which ends in
					// the outer catch and returns null.
					bundle.putString("item", PagingFragment.this.mItems.getJSONObject(position).toString());
					fragment.setArguments(bundle);
					this.fragments.put(position, fragment);
				}
				return fragment;
			} catch (final Exception exception) {
				General.Log.d();
				return null;
			}
		}

		@Override
		public int getCount() {
			return (PagingFragment.this.mItems == null) ? 0 : PagingFragment.this.mItems.length();
		}
	}

	/**
	 * Page transition: the page leaving to the left moves normally. The page on its right stays in
	 * place, fading and shrinking from full size toward MIN_SCALE.
	 */
	public class DepthPageTransformer implements ViewPager.PageTransformer {

		private static final float MIN_SCALE = 0.75f;

		@Override
		public void transformPage(final View view, final float position) {
			final int pageWidth = view.getWidth();
			// Pages more than one width away are fully transparent.
			if (position < -1.0f) {
				view.setAlpha(0.0f);
			} else if (position <= 0.0f) {
				view.setAlpha(1.0f);
				view.setTranslationX(0.0f);
				view.setScaleX(1.0f);
				view.setScaleY(1.0f);
			} else if (position <= 1.0f) {
				view.setAlpha(1.0f - position);
				view.setTranslationX(pageWidth * -position);
				// For example, at position 0.5 the page has alpha 0.5, is shifted back by half its
				// width and is scaled to 0.75 + 0.5 * 0.25 = 0.875.
				final float scaleFactor = MIN_SCALE + (1.0f - Math.abs(position)) * (1.0f - MIN_SCALE);
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);
			} else {
				view.setAlpha(0.0f);
			}
		}
	}

	/**
	 * Page transition for pages within one width of centre: they shrink to no less than MIN_SCALE
	 * and fade toward MIN_ALPHA. Each is pulled toward the middle by part of the space the shrink
	 * frees.
	 */
	public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

		private static final float MIN_SCALE = 0.85f;
		private static final float MIN_ALPHA = 0.5f;

		@Override
		public void transformPage(final View view, final float position) {
			final int pageWidth = view.getWidth();
			final int pageHeight = view.getHeight();
			if (position < -1.0f) {
				view.setAlpha(0.0f);
			} else if (position <= 1.0f) {
				final float scaleFactor = Math.max(MIN_SCALE, 1.0f - Math.abs(position));
				final float verticalMargin = pageHeight * (1.0f - scaleFactor) / 2.0f;
				final float horizontalMargin = pageWidth * (1.0f - scaleFactor) / 2.0f;
				if (position < 0.0f) {
					// A page to the left shifts right and a page to the right shifts left, each by
					// the horizontal margin less half the vertical one.
					view.setTranslationX(horizontalMargin - verticalMargin / 2.0f);
				} else {
					view.setTranslationX(-horizontalMargin + verticalMargin / 2.0f);
				}
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);
				// Alpha maps the scale range 0.85 to 1 onto 0.5 to 1. At position 0.1 the scale is
				// 0.9, giving alpha 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.67.
				view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1.0f - MIN_SCALE) * (1.0f - MIN_ALPHA));
			} else {
				view.setAlpha(0.0f);
			}
		}
	}
}
