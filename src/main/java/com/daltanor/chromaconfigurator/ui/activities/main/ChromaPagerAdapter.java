/*
 * Backs the main ViewPager with one fragment per ChromaPage and keeps those fragments alive across
 * list changes. updatePages matches incoming pages to current ones by stable id, reuses the
 * matched fragments, creates fragments for new pages and removes unmatched ones from the
 * FragmentManager, then refreshes the pager and reports the new count to an optional listener.
 * getItemId and getItemPosition expose the same ids and positions so the pager can find reused
 * fragments and drop removed ones.
 */
package com.daltanor.chromaconfigurator.ui.activities.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;

import com.daltanor.chromaconfigurator.ui.fragments.addChromaDevice.AddChromaDeviceFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ChromaPagerAdapter extends FragmentPagerAdapter {

    private final FragmentManager fragmentManager;
    /**
     * Current pages in pager order, each paired with the fragment created for it.
     */
    private final List<PageHolder> pages = new ArrayList<>();
    private PageCountListener listener;

    ChromaPagerAdapter(FragmentManager fm) {
        super(fm);

        fragmentManager = fm;
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position).fragment;
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter looks up an already-added fragment by this id, so a page keeps its
        // fragment when its position changes.
        return pages.get(position).page.getStableId();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // The base class reports every fragment as unchanged; this search lets
        // notifyDataSetChanged move reused fragments and drop removed ones.
        Fragment fragment = (Fragment) object;
        for (int i = 0; i < pages.size(); i++) {
            if (fragment == pages.get(i).fragment) {
                return i;
            }
        }
        // Fragment is no longer among the pages
        return POSITION_NONE;
    }

    Pair<Integer, Boolean> updatePages(List<ChromaPage> newPages) {
        // Starts with all old pages; each match is taken out, so whatever is left at the end must
        // be removed.
        List<PageHolder> removed = new LinkedList(pages);
        pages.clear();

        // Only growth by exactly one over a non-empty list counts as an addition; the first fill
        // always returns (null, false).
        boolean added = removed.size() != 0 && newPages.size() == removed.size() + 1;
        Boolean addedAnimate = false;
        Integer addedPosition = null;

        for (int i = 0; i < newPages.size(); i++) {
            ChromaPage newPage = newPages.get(i);
            PageHolder existing = null;

            for (Iterator<PageHolder> iterator = removed.iterator(); iterator.hasNext(); ) {
                PageHolder page = iterator.next();
                // Matches are one to one: once an old page is taken, a repeated id in the new list
                // gets a fresh fragment.
                if (newPage.getStableId() == page.page.getStableId()) {
                    iterator.remove();
                    existing = page;
                    break;
                }
            }

            if (existing == null) {
                Fragment fragment = createFragment(newPage);
                existing = new PageHolder(fragment, newPage);

                // When there is one item added — we must add animation
                if (added) {
                    // If several pages are new, the index of the last one is kept. Example: old
                    // [A, ADD] and new [A, B, ADD] give (1, true).
                    addedAnimate = true;
                    addedPosition = i;
                }
            }

            pages.add(existing);
        }

        // Leftover fragments are removed in one transaction before the pager is refreshed.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (PageHolder page : removed) {
            transaction.remove(page.fragment);
        }
        transaction.commit();

        // Makes the pager call getItemPosition, which returns POSITION_NONE for the removed
        // fragments.
        notifyDataSetChanged();

        if (null != this.listener) {
            this.listener.onCountChanged(pages.size());
        }

        // First element is the index of the added page or null, second whether to animate it.
        return new Pair<>(addedPosition, addedAnimate);
    }

    private Fragment createFragment(ChromaPage page) {
        Fragment fragment;
        // DEVICE pages get a DeviceFragment for the page's device type and id, ADD_DEVICE pages
        // get the add-device fragment, and any other type throws.
        switch (page.getType()) {
            case DEVICE:
                fragment = DeviceFragment.create(
                        page.getDeviceType(),
                        page.getDeviceId()
                );
                break;

            case ADD_DEVICE:
                fragment = AddChromaDeviceFragment.newInstance();
                break;

            default:
                fragment = null;
        }

        if (fragment == null) {
            throw new IllegalArgumentException("Unknown ChromaPage");
        }

        return fragment;
    }

    public void setOnCountChangedListener(PageCountListener listener) {
        this.listener = listener;
    }

    public interface PageCountListener {
        void onCountChanged(int count);
    }

    private static class PageHolder {
        final Fragment fragment;
        final ChromaPage page;

        PageHolder(Fragment fragment, ChromaPage page) {
            this.fragment = fragment;
            this.page = page;
        }
    }
}
