/*
 * A full-screen dialog with two pagers. The zoom pager holds one ZoomChartFragment built from the
 * selection and is shown first. The day pager pages through the readings and is shown by showPage.
 * Callers use newInstance, then setSelection before the view is created, because onCreateView
 * passes those values to the chart. They call showPage only after the view exists. The arrow
 * buttons, page listener and updateNavigationButtons keep arrow visibility matched to the day
 * pager's position. A configuration change closes the dialog.
 */
package app.util;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.analytics.AnalyticsProxy;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ZoomOverlayFragment extends androidx.fragment.app.DialogFragment implements ActivityCallbacks {

    private ViewPager zoomPager;
    private ViewPager dayPager;
    private ModalPagerAdapter zoomAdapter;
    private DayOverlayPager dayAdapter;

    private ZoomChartFragment dayFragment;
    /**
     * Held by reference; its size is the last valid day page index plus one for all arrow checks.
     */
    private Vector<DisplayItem> readings = null;
    private int dayIndex;
    private int readingIndex;
    private boolean showHeader;
    private boolean showFooter;
    public ImageButton leftButton;
    public ImageButton rightButton;
    /**
     * Index of the previously selected day page, used to tell swipe direction; it starts at 0.
     */
    private int lastPage;

    private DataManager appState;

    public static ZoomOverlayFragment newInstance(Vector<DisplayItem> readings) {
        ZoomOverlayFragment fragmentFirst = new ZoomOverlayFragment();
        fragmentFirst.setReadings(readings);

        return fragmentFirst;
    }

    private void setReadings(Vector<DisplayItem> readings) {
        this.readings = readings;
    }

    /**
     * Read only in onCreateView, so later calls do not change a chart that is already built.
     */
    public void setSelection(int dayIndex, int readingIndex, boolean showHeader, boolean activeFooter) {
        this.dayIndex = dayIndex;
        this.readingIndex = readingIndex;
        this.showHeader = showHeader;
        this.showFooter = activeFooter;
    }

    /**
     * Captures the activity's window as a bitmap, blurs it through AppUtils and uses it as the
     * dialog window background. A null blur result leaves the background unchanged. Any exception
     * is logged and swallowed.
     */
    public void setBlurredBackground() {
        try {
            Bitmap viewBitmap = AppUtils.viewToBitmap(getActivity().getWindow()
                    .getDecorView());
            Bitmap blurBitmap = null;
            blurBitmap = AppUtils.blurBitmap(getActivity(), viewBitmap, 23);

            if (blurBitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), blurBitmap);
                getDialog().getWindow().setBackgroundDrawable(drawable);
            }

        } catch (Exception ex) {
            AppLogger.error("","setbackground exception");
            if (AppLogger.logsEnabled) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Arrows are first set by position, then the block below can only show them, or hide both when
     * there are one or no readings. Example with 3 readings and page 2: the right arrow is hidden
     * and the left shown. With 1 reading and page 0: right is shown, then both are hidden.
     */
    public void showPage(final int page) {
        zoomPager.setVisibility(View.GONE);
        dayPager.setVisibility(View.VISIBLE);
        dayPager.setCurrentItem(page);
        AppLogger.debug("viewPager","page counter "+readings.size());
        updateNavigationButtons();
        if (readings.size() > 1) {
            if (page > 0) {
                leftButton.setVisibility(View.VISIBLE);
            } else if (page < readings.size() - 1) {
                rightButton.setVisibility(View.VISIBLE);
            }
        } else {
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
        }
        //Track analytics for Modal Day view
        AnalyticsProxy.sendEventWithProperties(getContext(), "ScatterPlotChart", "ModalDayView", "Reading");
    }

    /**
     * dismissAllowingStateLoss still closes the dialog if its state has already been saved.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        dismissAllowingStateLoss();
    }

    /**
     * With a single reading the current item is 0, so this shows the right arrow; showPage then
     * hides both.
     */
    public void updateNavigationButtons() {
        if (dayPager.getCurrentItem() == 0) {
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.VISIBLE);
        } else if (dayPager.getCurrentItem() == readings.size() - 1) {
            rightButton.setVisibility(View.GONE);
            leftButton.setVisibility(View.VISIBLE);
        } else {
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appState = DataManager.getInstance();
        setStyle(STYLE_NORMAL, R.style.ZoomDailog);
    }

    /**
     * Builds both pagers but shows only the zoom pager. The day pager stays hidden until showPage.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.zoom_overlay_pager, container, false);
        zoomPager = (ViewPager) view.findViewById(R.id.zoom_pager);
        dayPager = (ViewPager) view.findViewById(R.id.day_overlay_pager);

        final ImageButton closeButton = (ImageButton) view.findViewById(R.id.closeButton);
        leftButton = (ImageButton) view.findViewById(R.id.navigationLeft);
        rightButton = (ImageButton) view.findViewById(R.id.navigationRight);
        leftButton.setOnClickListener(previousClickListener);
        rightButton.setOnClickListener(nextClickListener);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        dayPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int index) {
                // Going back always leaves a next page, so right is shown; going forward shows
                // left. Example with 4 readings, moving from 2 to 3: left is shown and right
                // hidden because 3 is the last index.
                if (lastPage > index) {
                    rightButton.setVisibility(View.VISIBLE);
                    if (dayPager.getCurrentItem() <= 0) {
                        leftButton.setVisibility(View.GONE);
                    }
                } else {
                    leftButton.setVisibility(View.VISIBLE);
                    if (dayPager.getCurrentItem() >= (readings.size() - 1)) {
                        rightButton.setVisibility(View.GONE);
                    }
                }
                lastPage = index;
            }

            @Override
            public void onPageScrollStateChanged(final int state) {

            }
        });

        dayAdapter = new DayOverlayPager(getActivity(), readings, appState);
        dayPager.setAdapter(dayAdapter);
        dayPager.setCurrentItem(0);

        dayFragment = ZoomChartFragment.newInstance(getActivity());

        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(dayFragment);

        // Set before the adapter is built, so the chart receives the selection given to
        // setSelection.
        dayFragment.setChartData(readings, dayIndex, readingIndex, showHeader, showFooter);

        zoomAdapter = new ModalPagerAdapter(getChildFragmentManager(), fragments);
        zoomPager.setAdapter(zoomAdapter);
        zoomPager.setCurrentItem(0);
        zoomPager.setVisibility(View.VISIBLE);
        dayPager.setVisibility(View.GONE);
        setBlurredBackground();

        return view;
    }

    /**
     * A step back always leaves a next page, so right is shown first. At page 0 only the left
     * arrow is hidden. Changing pages also fires onPageSelected.
     */
    private View.OnClickListener previousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            rightButton.setVisibility(View.VISIBLE);
            int prevPage = dayPager.getCurrentItem();
            if (prevPage > 0) {
                dayPager.setCurrentItem(prevPage - 1);
            } else {
                leftButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Mirror of the previous listener: left is shown first, and at the last index only the right
     * arrow is hidden.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            leftButton.setVisibility(View.VISIBLE);
            int nextPage = dayPager.getCurrentItem();
            if (nextPage < readings.size() - 1) {
                dayPager.setCurrentItem(nextPage + 1);
            } else {
                rightButton.setVisibility(View.GONE);
            }
        }
    };
}
