/*
 * Wraps another PagerAdapter and, once setAdInserted(true) is called, adds one extra page at
 * adPosition that holds an InSwipeFragment carrying adContentId. Every other call is forwarded to
 * the wrapped adapter, and positions after the ad are shifted back by one on the way down. The ad
 * fragment is added and detached through one FragmentTransaction shared by instantiateItem and
 * destroyItem. That transaction is opened lazily and committed only in finishUpdate, so the
 * pager's usual startUpdate, instantiate or destroy, then finishUpdate sequence is what applies ad
 * changes. The last created ad fragment is kept in currentFragment so isViewFromObject and
 * getItemPosition can recognise the ad page, and saveState calls the listener before delegating.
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

    /**
     * Null between updates: the first ad add or detach opens it, and finishUpdate clears it after
     * committing.
     */
    private FragmentTransaction fragmentTransaction;
    private FragmentManager fragmentManager;
    private PagerAdapter wrappedAdapter;
    /**
     * Assigned only in addAdFragment and never cleared here, so it keeps the last ad fragment even
     * after setAdInserted(false).
     */
    private Fragment currentFragment;

    /**
     * Index of the ad in this adapter's numbering. While the ad is inserted, each wrapped page at
     * or after this index sits one higher here.
     */
    protected int adPosition;
    protected int adContentId;

    /**
     * While false, the count and every position pass straight through, so the ad can be switched
     * on later without rebuilding the wrapped adapter.
     */
    private boolean adInserted;

    //Listener
    private InSwipePagerAdapterListener listener;

    public InSwipePagerAdapter(FragmentManager fragmentManager, PagerAdapter wrappedAdapter, int adPosition, InSwipePagerAdapterListener listener) {
        this.fragmentManager = fragmentManager;
        this.wrappedAdapter = wrappedAdapter;
        this.adPosition = adPosition;
        adInserted = false;
        this.listener = listener;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        wrappedAdapter.startUpdate(container);
    }

    @Override
    public void startUpdate(View container) {
        wrappedAdapter.startUpdate(container);
    }

    @Override
    public int getCount() {
        // Example: 5 wrapped pages and the ad at 2 give 6 pages. Outer 0 and 1 are wrapped 0 and
        // 1, outer 2 is the ad, and outer 3 to 5 are wrapped 2 to 4.
        if (adInserted) {
            return wrappedAdapter.getCount() + 1;
        } else {
            return wrappedAdapter.getCount();
        }
    }

    @Override
    public Object instantiateItem(View container, int position) {
        // Example with the ad at 2: position 4 asks the wrapped adapter for page 3, and position 1
        // asks for page 1.
        if (adInserted && position >= adPosition) {
            if (position == adPosition) { // load our ad
                return addAdFragment(container, position);
            } else {
                return wrappedAdapter.instantiateItem(container, (position - 1));
            }
        } else { // No ad for the time being
            return wrappedAdapter.instantiateItem(container, position);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Same mapping as the View overload.
        if (adInserted && position >= adPosition) {
            if (position == adPosition) { // load our ad
                return addAdFragment(container, position);
            } else {
                return wrappedAdapter.instantiateItem(container, (position - 1));
            }
        } else { // No ad for the time being
            return wrappedAdapter.instantiateItem(container, position);
        }
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        // The ad fragment is detached in the shared transaction, and this only takes effect when
        // finishUpdate commits it. Pages after the ad map back by one, as in instantiateItem.
        if (adInserted && position == adPosition) { // clear our ad
            if (fragmentTransaction == null) {
                fragmentTransaction = fragmentManager.beginTransaction();
            }
            fragmentTransaction.detach((Fragment) object);
        } else { // pass it down
            wrappedAdapter.destroyItem(container, adInserted && position > adPosition ? position - 1 : position, object);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // As in the View overload, the detach is only queued here and takes effect when
        // finishUpdate commits the transaction.
        if (adInserted && position == adPosition) { // clear our ad
            if (fragmentTransaction == null) {
                fragmentTransaction = fragmentManager.beginTransaction();
            }
            fragmentTransaction.detach((Fragment) object);
        } else { // pass it down
            wrappedAdapter.destroyItem(container, adInserted && position > adPosition ? position - 1 : position, object);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Routed to the View overload, so the position mapping for primary items is kept in one
        // place.
        setPrimaryItem((View) container, position, object);
    }

    @Override
    public void setPrimaryItem(View container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Positions after the ad are mapped back by one, the same way instantiateItem maps them.
        wrappedAdapter.setPrimaryItem(container, adInserted && position > adPosition ? position - 1 : position, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // Queued ad changes are committed and run at once, so the ad fragment is attached before
        // the pager goes on using the page. An IllegalStateException while running them is only
        // printed, and the wrapped adapter still finishes its update.
        if (fragmentTransaction != null) {
            fragmentTransaction.commitAllowingStateLoss();
            fragmentTransaction = null;
            try {
                fragmentManager.executePendingTransactions();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // Exceptions from the wrapped adapter are discarded here, while the View overload below
        // lets them propagate.
        try {
            wrappedAdapter.finishUpdate(container);
        } catch (Exception e) {

        }
    }

    @Override
    public void finishUpdate(View container) {
        if (fragmentTransaction != null) {
            fragmentTransaction.commitAllowingStateLoss();
            fragmentTransaction = null;
            // Unlike the ViewGroup overload, an exception from running pending transactions is not
            // caught here.
            fragmentManager.executePendingTransactions();
        }
        wrappedAdapter.finishUpdate(container);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (adInserted && position == adPosition) {
            return ""; // The ad has no tab title
        } else {
            return wrappedAdapter.getPageTitle(adInserted && position > adPosition ? position - 1 : position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        if (wrappedAdapter == null) {
            return false;
        } else if (currentFragment == null) {
            return wrappedAdapter.isViewFromObject(view, object);
        } else {
            // The ad page is matched by its fragment's own view, because the wrapped adapter does
            // not know that object.
            if (object == currentFragment) {
                return currentFragment.getView() == view;
            } else {
                return wrappedAdapter.isViewFromObject(view, object);
            }
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // The ad page keeps adPosition. The wrapped adapter's POSITION_NONE and
        // POSITION_UNCHANGED pass through unchanged, and its positions at or after the ad move up
        // by one while the ad is inserted.
        if (adInserted && object == currentFragment) {
            return adPosition;
        }
        int originalItemPosition = wrappedAdapter.getItemPosition(object);
        if (originalItemPosition == PagerAdapter.POSITION_NONE) {
            return POSITION_NONE;
        } else if (originalItemPosition == PagerAdapter.POSITION_UNCHANGED) {
            return POSITION_UNCHANGED;
        } else if (adInserted && originalItemPosition >= adPosition) {
            return originalItemPosition + 1;
        } else {
            return originalItemPosition;
        }
    }

    @Override
    public void restoreState(Parcelable bundle, ClassLoader classLoader) {
        wrappedAdapter.restoreState(bundle, classLoader);
    }

    @Override
    public Parcelable saveState() {
        // Called without a null check, so a listener must be supplied to the constructor before
        // the pager saves state.
        listener.onBeforeSaveState();
        return wrappedAdapter.saveState();
    }

    // --------------------------------------------------------------------
    // Setters
    // --------------------------------------------------------------------

    public void setAdInserted(boolean adInserted) {
        // The pager reads the new count and positions only after notifyDataSetChanged is called on
        // this adapter.
        this.adInserted = adInserted;
    }

    public void setAdContentId(int adContentId) {
        // Only ad fragments created after this call receive the new id, because createAdFragment
        // reads it at creation time.
        this.adContentId = adContentId;
    }

    // --------------------------------------------------------------------
    // Helper Methods
    // --------------------------------------------------------------------

    private Object addAdFragment(View container, int position) {
        if (fragmentTransaction == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
        }
        // The tag combines the container id and the outer position, so a fragment left from an
        // earlier instantiation at the same place is found again.
        String fragmentTag = buildFragmentTag(container.getId(), position);
        Fragment adFragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (adFragment != null) {
            // The fragment left under this tag is replaced, so one ad fragment holds the tag.
            fragmentTransaction.remove(adFragment);
            try {
                adFragment = createAdFragment();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // The new fragment is added under the same tag that was just looked up, so a later
            // lookup at this position finds it.
            fragmentTransaction.add(container.getId(), adFragment, buildFragmentTag(container.getId(), position));
        } else {//No existing fragments
            try {
                adFragment = createAdFragment();
                fragmentTransaction.add(container.getId(), adFragment, buildFragmentTag(container.getId(), position));
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // Recorded so isViewFromObject and getItemPosition can recognise the ad page by identity.
        currentFragment = adFragment;
        return adFragment;
    }

    private Fragment createAdFragment() throws IllegalAccessException, InstantiationException {
        // Class.newInstance needs an accessible no-argument constructor, and its reflective
        // exceptions are caught in addAdFragment.
        InSwipeFragment fragment = InSwipeFragment.class.newInstance();

        Bundle bundle = new Bundle();
        // The content id reaches the fragment only through its arguments, under the "adcontent_id"
        // key.
        bundle.putInt("adcontent_id", adContentId);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * The int position is widened to long here. For a container id of 7 and the ad at 2, the tag
     * is the fragment's tag name followed by ":7:2".
     */
    private static String buildFragmentTag(int viewId, long id) {
        return InSwipeFragment.getTagName() + ":" + viewId + ":" + id;
    }

    // --------------------------------------------------------------------
    // Listener
    // --------------------------------------------------------------------

    public interface InSwipePagerAdapterListener {

        void onBeforeSaveState();
    }
}
