/*
 * Wraps a publisher's PagerAdapter and, while the ad is marked ready, inserts one extra ad page at
 * mAdPosition. When it hands a page to the wrapped adapter, every page after the ad is shifted
 * back by one. Ad pages are InSwipeFragment instances. They are added and detached through one
 * FragmentTransaction that instantiate and destroy open on demand and finishUpdate commits, so
 * those calls belong inside the pager's update cycle. Titles, item positions, primary item and
 * saved state go to the wrapped adapter, and saveState also notifies the listener. setAdReady
 * changes getCount, so the pager needs a data-change notification after it.
 */
package tv.melsadex.sdk.adContainer.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import tv.melsadex.sdk.adContainer.activity.InSwipeFragment;

public class InSwipePagerAdapter extends PagerAdapter {

	private static final String LOG_TAG = "InSwipeFragmentPagerAdapter";
	
	private FragmentManager mFragmentManager;

	private PagerAdapter mOriginalPagerAdapter;

	/**
	 * Index of the ad page in the combined list; while the ad is ready, pages after it map to the
	 * original index minus one.
	 */
	protected int mAdPosition;

	/**
	 * Passed to each new ad fragment as its "adcontent_id" argument.
	 */
	protected int mAdContentId;

	/**
	 * Shared by instantiate and destroy calls until finishUpdate commits it; it is null between
	 * update cycles.
	 */
	private FragmentTransaction mCurrentTransaction;

	/**
	 * Last ad fragment created; isViewFromObject uses it to recognise the ad page.
	 */
	private Fragment mAdFragment;

	/**
	 * While false, the adapter mirrors the original adapter page for page.
	 */
	private boolean mAdReady;

	private InSwipePagerAdapterListener mAdapterListener;

	public InSwipePagerAdapter(FragmentManager supportFragmentManager,
			PagerAdapter originalPagerAdapter, int adPosition,
			InSwipePagerAdapterListener listener) {
		super();
		mFragmentManager = supportFragmentManager;
		mOriginalPagerAdapter = originalPagerAdapter;
		mAdPosition = adPosition;
		mAdReady = false;
		mAdapterListener = listener;
	}

	public void startUpdate(ViewGroup container) {
		mOriginalPagerAdapter.startUpdate(container);
	}

	public void startUpdate(View container) {
		mOriginalPagerAdapter.startUpdate(container);
	}

	@Override
	public int getCount() {
		// For example, 5 original pages with the ad ready give 6.
		return mOriginalPagerAdapter.getCount() + (mAdReady ? 1 : 0);
	}


	public Object instantiateItem(View container, int position) {
		// With mAdPosition 2 and the ad ready: position 1 is original page 1, position 2 is the
		// ad, and position 3 is original page 2.
		if (mAdReady && position >= mAdPosition) {
			if (position == mAdPosition) { // Instantiate the ad
				return instantiateAdFragment(container, position);
			} else {
				return mOriginalPagerAdapter.instantiateItem(container, position - 1);
			}
		} else { // before ad
			return mOriginalPagerAdapter.instantiateItem(container, position);
		}

	};

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (mAdReady && position >= mAdPosition) {
			if (position == mAdPosition) { // Instantiate the ad
				return instantiateAdFragment(container, position);
			} else {
				return mOriginalPagerAdapter.instantiateItem(container, position - 1);
			}
		} else { // before ad
			return mOriginalPagerAdapter.instantiateItem(container, position);
		}

	}
	
	public void destroyItem(View container, int position, Object object) {
		// The ad page is only detached, in the same transaction used for instantiation. That
		// transaction is committed in finishUpdate. Pages past the ad map back by one, as in
		// instantiateItem; without the ad every page is the original adapter's.
		if (mAdReady && position == mAdPosition) {
			if (null == mCurrentTransaction) {
				mCurrentTransaction = mFragmentManager.beginTransaction();
			} 
			mCurrentTransaction.detach((Fragment) object);
		} else {
			mOriginalPagerAdapter.destroyItem(container, mAdReady && position > mAdPosition ? position - 1 : position, object);
		}
	};

	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mAdReady && position == mAdPosition) {
			if (null == mCurrentTransaction) {
				mCurrentTransaction = mFragmentManager.beginTransaction();
			}
			mCurrentTransaction.detach((Fragment) object);
		} else {
			mOriginalPagerAdapter.destroyItem(container, mAdReady && position > mAdPosition ? position - 1 : position, object);
		}
	}
	
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Routes to the View overload, so both variants reach super and the original adapter.
		setPrimaryItem((View)container, position, object);
	};

	@Override
	public void setPrimaryItem(View container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		mOriginalPagerAdapter.setPrimaryItem(container, position, object);
	}

	public void finishUpdate(ViewGroup container)  {
		if (mCurrentTransaction != null) {
			// Allowing state loss lets the commit go through even after the host has saved its
			// state. executePendingTransactions then runs it at once, so the ad fragment's view is
			// attached before the pager next matches views to objects.
			mCurrentTransaction.commitAllowingStateLoss();
			mCurrentTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
		mOriginalPagerAdapter.finishUpdate(container);
	}

	public void finishUpdate(View container) {
		if (mCurrentTransaction != null) {
			mCurrentTransaction.commitAllowingStateLoss();
			mCurrentTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
		mOriginalPagerAdapter.finishUpdate(container);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (mAdReady && position == mAdPosition) {
			// The ad page has an empty title; other pages use the same index mapping as
			// instantiateItem.
			return "";
		} else {
			return mOriginalPagerAdapter.getPageTitle(mAdReady && position > mAdPosition ? position - 1 : position);
		}
		
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		
		// The ad fragment matches only its own view; the original adapter decides for every other
		// object.
		if (null == mOriginalPagerAdapter) {
			return false;
		} else if (null == mAdFragment) {
			return mOriginalPagerAdapter.isViewFromObject(view, obj);
		} else {
			if (obj == mAdFragment) {
				return mAdFragment.getView() == view;
			} else {
				return mOriginalPagerAdapter.isViewFromObject(view, obj);
			}
		}

	}

	@Override
	public int getItemPosition(Object object) {
		// Passed through unchanged, including when the object is the ad fragment.
		return mOriginalPagerAdapter.getItemPosition(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		mOriginalPagerAdapter.restoreState(state, loader);
	}

	@Override
	public Parcelable saveState() {
		// The listener is called before the original state is saved, and it must be non-null here.
		mAdapterListener.onSavedState();
		return mOriginalPagerAdapter.saveState();
	}

	public void setAdReady(boolean isReady) {
		mAdReady = isReady;
	}

	public void setAdContentId(int adContentId) {
		mAdContentId = adContentId;
	}

	/**
	 * A new ad fragment is always created; one left with the same tag, detached when its page was
	 * destroyed, is removed. It is tagged by container id and position, and mAdFragment is set to
	 * the result.
	 */
	private Object instantiateAdFragment(View container, int position)  {
		Fragment fragment = null;
	    if (mCurrentTransaction == null) {
	    	mCurrentTransaction = mFragmentManager.beginTransaction();
	    }
	    String name = makeFragmentName(container.getId(), position);
	    fragment = mFragmentManager.findFragmentByTag(name);
	    if (fragment != null) {
	    	mCurrentTransaction.remove(fragment);
	   		try {
				fragment = createAdFragment();
			} catch (InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
			}
	    	mCurrentTransaction.add(container.getId(), fragment, makeFragmentName(container.getId(), position));
	    } else {
	    	try {
				fragment = createAdFragment();
				// If creation fails in this branch, nothing is added, and null is stored in
				// mAdFragment and returned.
				mCurrentTransaction.add(container.getId(), fragment, makeFragmentName(container.getId(), position));
			} catch (InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
			}
	    }
	    mAdFragment = fragment;
	    return fragment;
	}

	private Fragment createAdFragment() throws InstantiationException, IllegalAccessException {
		// Reflective creation needs InSwipeFragment's public no-argument constructor; the content
		// id travels in the arguments bundle.
		InSwipeFragment newFragment = InSwipeFragment.class.newInstance();
		Bundle args = new Bundle();
		args.putInt("adcontent_id", mAdContentId);
		newFragment.setArguments(args);
		return newFragment;
	}

	private static String makeFragmentName(int viewId, long id) {
	     // For example, container id 12 and position 2 give the InSwipeFragment tag followed by
	     // ":12:2".
	     return InSwipeFragment.getFragmentTag() + ":" + viewId + ":" + id;
	}
	
	/**
	 * Called from saveState just before the wrapped adapter saves its state.
	 */
	public interface InSwipePagerAdapterListener {
		public void onSavedState();
	}
}
