/*
 * Hands a fixed list of ready-made fragments to a pager, with each position mapping directly onto
 * the list index and the count being the list's size.
 */
package app.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class ModalPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public ModalPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the list makes List.get throw.
        return fragments.get(position);
    }
}
