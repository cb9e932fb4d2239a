/*
 * Wires a day-overlay dialog's left and right arrow buttons and its close button to a ViewPager.
 * setupNavigation reads the pager's current item and the adapter's count to set the first arrow
 * visibility. It then registers a page-change listener and click listeners that keep the arrows in
 * step as pages change. Buttons, context and the last position live in static fields, so each call
 * replaces what listeners from earlier calls read when they fire. Closing dismisses the dialog and
 * hides the status bar when the stored context is a MainActivity.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import com.soltetix.contour.MainActivity;
import com.soltetix.contour.R;

/**
 * Holds only static state and one static method; nothing is instantiated.
 */
public class DayOverlayNavigator {
    /**
     * Read by the listeners at the moment they fire, not captured, so they always act on the
     * buttons of the most recent setupNavigation call.
     */
    private static ImageButton rightButton;
    private static ImageButton leftButton;
    /**
     * Shared by every listener added through setupNavigation and reset to the pager's current
     * item on each call, so a new dialog starts from its own position.
     */
    private static int lastPosition;
    /**
     * Kept only so the close handler can reach MainActivity; replaced on every setupNavigation
     * call.
     */
    private static Context context;
    private static String TAG = "DayOverlayPopup";

    /**
     * The pager's adapter must be a DayOverlayPager because it is cast below, and the dialog must
     * contain navigationRight, navigationLeft and closeButton. The initial arrow state uses the
     * adapter's count, while the listeners bound their edge checks by pageCount.
     */
    public static void setupNavigation(final ViewPager viewPager, final Dialog dialog, final int pageCount, Context contextPass) {

        context = contextPass;
        lastPosition = viewPager.getCurrentItem();
        rightButton = (ImageButton) dialog.findViewById(R.id.navigationRight);
        leftButton = (ImageButton) dialog.findViewById(R.id.navigationLeft);

        int counter = ((DayOverlayPager) viewPager.getAdapter()).getCount();
        AppLogger.debug("viewPager", "counter for day "+counter+ "overlay item "+ viewPager.getCurrentItem());

        // Example with three pages: item 0 shows only the right arrow, item 2 shows only the left,
        // and item 1 shows both; with zero or one page both arrows are hidden.
        if (counter > 1) {
            if (viewPager.getCurrentItem() == 0) {
                leftButton.setVisibility(View.GONE);
                rightButton.setVisibility(View.VISIBLE);
            } else if (viewPager.getCurrentItem() == counter - 1) {
                rightButton.setVisibility(View.GONE);
                leftButton.setVisibility(View.VISIBLE);
            } else {
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
            }
        } else {
            rightButton.setVisibility(View.GONE);
            leftButton.setVisibility(View.GONE);
        }

        // Infers direction by comparing the new position with lastPosition. Example with pageCount
        // 4, moving from 2 to 3: this counts as forward, so the left arrow shows, and because 3 >=
        // 3 the right arrow hides.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // An equal position falls into the forward branch.
                if (lastPosition > position) {
                    // Selected previous page
                    rightButton.setVisibility(View.VISIBLE);
                    if (viewPager.getCurrentItem() <= 0) {
                        leftButton.setVisibility(View.GONE);

                    }
                } else {
                    // Selected next page

                    leftButton.setVisibility(View.VISIBLE);
                    if (viewPager.getCurrentItem() >= pageCount - 1) {
                        rightButton.setVisibility(View.GONE);
                    }
                }

                // Stored so the next selection can tell back from forward.
                lastPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Tapping right always shows the left arrow, because a previous page now exists. On the
        // last page the tap hides the right arrow instead of moving. A move also fires
        // onPageSelected, which updates the arrows again.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.debug(TAG, "onClick View Pager Right navigation");
                leftButton.setVisibility(View.VISIBLE);
                if (viewPager.getCurrentItem() < pageCount - 1) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                } else {
                    rightButton.setVisibility(View.GONE);
                }
            }
        });

        // Mirror of the right button: shows the right arrow, then moves back one page, or hides
        // itself on page 0.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.debug(TAG, "onClick View Pager Left navigation");
                rightButton.setVisibility(View.VISIBLE);
                if (viewPager.getCurrentItem() > 0) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                } else {
                    leftButton.setVisibility(View.GONE);
                }
            }
        });

        ImageButton close = (ImageButton)dialog.findViewById(R.id.closeButton);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.debug(TAG, "onClick ViewPager Close button");
                dialog.dismiss();
                // The status bar is hidden only for a MainActivity context; for any other context
                // the tap just dismisses the dialog.
                if (context != null){
                    if(context instanceof MainActivity) {
                        ((MainActivity) context).hideStatusBar();
                    }
                }
            }
        });
    }
}
