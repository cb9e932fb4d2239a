package app.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.v_2;

import java.util.List;

public class ModalPagerAdapter extends v_2 {

    private List<Fragment> fragments;

    /**
     * The list is kept, not copied, so later changes to it change the page count and contents.
     */
    public ModalPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public int f() {
        return fragments.size();
    }

    @Override
    public Fragment y(int position) {
        // A position outside the list throws IndexOutOfBoundsException.
        return fragments.get(position);
    }
}
