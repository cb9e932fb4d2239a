/*
 * Shows a non-cancelable dialog of four option lists for a scatter plot chart: mode, day range,
 * insulin/carbs overlay and meal marker filter. The chosen values live in plain fields.
 * setSelections may be called before or after onCreate, and syncSelections mirrors the fields into
 * the lists once onCreate has built them. Each row click maps its position to a stored code, sends
 * an analytics event tagged with the current mode, and moves that adapter's highlight. Choosing
 * any insulin or carbs overlay forces the meal marker to the last row and masks the other three
 * rows. Pressing done dismisses the dialog and passes every stored value to the callback.
 */
package app.chart.options;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.R;

import app.util.AppLogger;
import app.util.AppUtils;
import app.analytics.AnalyticsProxy;

/**
 * The list views exist only after onCreate, so every method that touches them checks for null
 * first.
 */
public class OptionsDialog extends Dialog implements ActivityCallbacks, View.OnClickListener {

    private Context context;
    /**
     * Set once in the constructor; it receives the final values when done is pressed and the
     * clicked view when the info button is pressed.
     */
    private OnPositionChangeListener callback;
    private ListView modeListView;
    private ListView daysListView;
    private ListView insulinCarbsListView;
    private ListView mealMarkerListView;
    /**
     * Row arrays backing the four lists; a row's array index is the position the click handlers
     * switch on.
     */
    private OptionItem[] modeOptions;
    private OptionItem[] dayOptions;
    private OptionItem[] insulinCarbsOptions;
    private OptionItem[] mealMarkerOptions;
    /**
     * Mode code: 1 for the first row, 2 for the second; any other value selects no row and sends
     * no analytics.
     */
    private int mode;
    /**
     * Day range in days, one of 3, 7, 14 or 30 when set by a click; any other value leaves the
     * days list unhighlighted.
     */
    private int days;
    /**
     * Meal marker code: 3 fasting, 1 before meal, 2 after meal, 6 view all, matching rows 0 to 3.
     */
    private int mealMarker;
    /**
     * Together these pick the insulin/carbs row: neither flag is row 0, insulin only row 1, carbs
     * only row 2, both row 3.
     */
    boolean showInsulin, showCarbs;

    public OptionsDialog(Context context, int theme, OnPositionChangeListener callback) {
        super(context, theme);
        this.callback = callback;
        this.context = context;
        // Rows built with the three-argument constructor carry no icon (-1) and an icon width of
        // 0.
        modeOptions = new OptionItem[]{
                new OptionItem(context.getResources().getString(R.string.modalday1day), -1, OptionAdapter.HEADDER),
                new OptionItem(this.context.getResources().getString(R.string.modaldaytapfiltersaveragedtxt), -1, OptionAdapter.HEADDER)
        };
        dayOptions = new OptionItem[]{
                new OptionItem(Integer.toString(3), -1, OptionAdapter.HEADDER),
                new OptionItem(Integer.toString(7), -1, OptionAdapter.HEADDER),
                new OptionItem(Integer.toString(14), -1, OptionAdapter.HEADDER),
                new OptionItem(Integer.toString(30), -1, OptionAdapter.HEADDER)
        };
        // Icon width in pixels, stored on subheader rows and added to the label width when getView
        // centers a row.
        float iconw = (float) this.context.getResources().getDimensionPixelSize(R.dimen.option_icon_w);
        insulinCarbsOptions = new OptionItem[]{
                new OptionItem(this.context.getResources().getString(R.string.comm_nonebtn), -1, OptionAdapter.HEADDER),
                new OptionItem(this.context.getResources().getString(R.string.comm_fastactinginsulin), R.drawable.ic_insulin_white, OptionAdapter.SUBHEADDER, iconw),
                new OptionItem(this.context.getResources().getString(R.string.comm_carbsbtn), R.drawable.ic_food_white, OptionAdapter.SUBHEADDER, iconw),
                new OptionItem(this.context.getResources().getString(R.string.comm_viewboth), -1, OptionAdapter.HEADDER)
        };
        mealMarkerOptions = new OptionItem[]{
                new OptionItem(String.format(this.context.getResources().getString(R.string.comm_fastingbtn), 3), R.drawable.fastingicon, OptionAdapter.SUBHEADDER, iconw),
                new OptionItem(String.format(this.context.getResources().getString(R.string.comm_beforemealbtn), 7), R.drawable.pre_apple_white, OptionAdapter.SUBHEADDER, iconw),
                new OptionItem(String.format(this.context.getResources().getString(R.string.comm_aftermealbtn), 14), R.drawable.post_apple_white, OptionAdapter.SUBHEADDER, iconw),
                new OptionItem(String.format(this.context.getResources().getString(R.string.comm_viewall), 30), -1, OptionAdapter.HEADDER)
        };
    }


    /*
    send analytics on selection change of the mode on scatter plot
     */
    private void reportModeChange() {
        // Mode (day1day, averages)
        switch (mode) {
            // Both modes send the same category and action, and the property names the mode; modes
            // other than 1 and 2 send nothing.
            case 1: // day1day
                AnalyticsProxy.sendEventWithProperties(context, "ScatterPlotChart", "CustomizeView", "Standard");
                break;
            case 2: // averages
                AnalyticsProxy.sendEventWithProperties(context, "ScatterPlotChart", "CustomizeView", "Averages");
                break;
        }
    }

    /*
    listeners to update and report selection changes of parameters on scatter plot
     */
    private void bindOptionListeners() {
        // Each handler updates the stored state, reports it, then moves the highlight and redraws.
        if (modeListView != null) {
            modeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Row 0 maps to mode 1 and row 1 to mode 2; the mode changes before
                    // reportModeChange, so the event names the new mode.
                    switch (position) {
                        case 0:
                            mode = 1;
                            break;
                        case 1:
                            mode = 2;
                            break;
                        default:
                            break;
                    }

                    reportModeChange();

                    OptionAdapter adapter = (OptionAdapter) modeListView.getAdapter();
                    if (adapter != null) {
                        // setSelectedPosition only stores the index; notifyDataSetChanged is what
                        // makes getView repaint the highlight.
                        adapter.setSelectedPosition(position);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
        if (daysListView != null) {
            daysListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The event is chosen by mode, not by days, so reporting before the switch
                    // does not change what is sent.
                    reportDaysClick();
                    // Maps position to a day count; for example, row 2 stores 14.
                    switch (position) {
                        case 0:
                            days = 3;
                            break;
                        case 1:
                            days = 7;
                            break;
                        case 2:
                            days = 14;
                            break;
                        case 3:
                            days = 30;
                            break;
                        default:
                            break;
                    }
                    OptionAdapter adapter = (OptionAdapter) daysListView.getAdapter();
                    if (adapter != null) {
                        adapter.setSelectedPosition(position);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
        if (insulinCarbsListView != null) {
            insulinCarbsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    reportInsulinCarbsClick();
                    // Row 0 turns both overlays off and lifts the meal marker mask; rows 1 to 3
                    // set the flags and force the meal marker to view all.
                    switch (position) {
                        case 0:
                            showInsulin = false;
                            showCarbs = false;
                            clearMealMarkerSelection();
                            break;
                        case 1:
                            showInsulin = true;
                            showCarbs = false;
                            lockMealMarkerChoice();
                            break;
                        case 2:
                            showInsulin = false;
                            showCarbs = true;
                            lockMealMarkerChoice();
                            break;
                        case 3:
                            showInsulin = true;
                            showCarbs = true;
                            lockMealMarkerChoice();
                            break;

                        default:
                            break;
                    }
                    OptionAdapter adapter = (OptionAdapter) insulinCarbsListView.getAdapter();
                    if (adapter != null) {
                        adapter.setSelectedPosition(position);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
        if (mealMarkerListView != null) {
            mealMarkerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    reportMealMarkerClick();
                    // Meal marker codes are not in row order: row 0 stores 3 and row 3 stores 6.
                    switch (position) {
                        case 0: // fasting
                            mealMarker = 3;
                            break;
                        case 1: // before meal
                            mealMarker = 1;
                            break;
                        case 2: // after meal
                            mealMarker = 2;
                            break;
                        case 3: // view all
                            mealMarker = 6;
                            break;
                        default:
                            break;
                    }
                    OptionAdapter adapter = (OptionAdapter) mealMarkerListView.getAdapter();
                    // The highlight moves only for rows the mask leaves enabled, so while the
                    // choice is locked row 3 stays highlighted.
                    if (adapter != null && adapter.isEnabled(position)) {
                        adapter.setSelectedPosition(position);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /*
    sync option selection with UI
     */
    private void syncSelections() {
        // mode 1day/1day or averages
        if (modeListView != null) {
            // Each switch maps a stored code back to its row, the inverse of the click handlers.
            // No notifyDataSetChanged is called here, so lists that are already drawn repaint only
            // on their next redraw.
            switch (mode) {
                case 1:
                    mode = 1;
                    ((OptionAdapter) modeListView.getAdapter()).setSelectedPosition(0);
                    break;
                case 2:
                    ((OptionAdapter) modeListView.getAdapter()).setSelectedPosition(1);
                    break;
                default:
                    break;

            }
        }
        // specific days
        if (daysListView != null) {
            switch (days) {
                case 3:
                    ((OptionAdapter) daysListView.getAdapter()).setSelectedPosition(0);
                    break;
                case 7:
                    ((OptionAdapter) daysListView.getAdapter()).setSelectedPosition(1);
                    break;
                case 14:
                    ((OptionAdapter) daysListView.getAdapter()).setSelectedPosition(2);
                    break;
                case 30:
                    ((OptionAdapter) daysListView.getAdapter()).setSelectedPosition(3);
                    break;
                default:
                    break;
            }
        }
        // none insulin carbs
        if (insulinCarbsListView != null) {
            // Both flags together take precedence over either flag alone. The lock calls rewrite
            // mealMarker to 6 before the meal marker block below runs, so that block then selects
            // row 3.
            if (showInsulin && showCarbs) {
                ((OptionAdapter) insulinCarbsListView.getAdapter()).setSelectedPosition(3);
                lockMealMarkerChoice();
            } else if (showCarbs) {
                ((OptionAdapter) insulinCarbsListView.getAdapter()).setSelectedPosition(2);
                lockMealMarkerChoice();
            } else if (showInsulin) {
                ((OptionAdapter) insulinCarbsListView.getAdapter()).setSelectedPosition(1);
                lockMealMarkerChoice();
            } else {
                ((OptionAdapter) insulinCarbsListView.getAdapter()).setSelectedPosition(0);
                // Unmasking keeps the current mealMarker, so the block below restores its row.
                clearMealMarkerSelection();
            }
        }
        // meal marker
        if (mealMarkerListView != null) {
            // There is no default branch, so an unlisted code keeps the previous highlight.
            switch (mealMarker) {
                case 3:
                    ((OptionAdapter) mealMarkerListView.getAdapter()).setSelectedPosition(0);
                    break;
                case 1:
                    ((OptionAdapter) mealMarkerListView.getAdapter()).setSelectedPosition(1);
                    break;
                case 2:
                    ((OptionAdapter) mealMarkerListView.getAdapter()).setSelectedPosition(2);
                    break;
                case 6:
                    ((OptionAdapter) mealMarkerListView.getAdapter()).setSelectedPosition(3);
                    break;
            }
        }
    }


    /*
    enable all meal markers again if neither insulin nor carbs is selected
     */
    private void clearMealMarkerSelection() {
        if (mealMarkerListView != null) {
            OptionAdapter adapter = (OptionAdapter) mealMarkerListView.getAdapter();
            if (adapter != null) {
                // A null mask makes isEnabled return true for every row and hides each mask
                // overlay on the next redraw; the stored meal marker and the highlight are left as
                // they are.
                adapter.setEnabledMask(null);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /*
    if insulin or carbs selected, disable selection of meal markers
     */
    private void lockMealMarkerChoice() {
        if (mealMarkerListView != null) {
            OptionAdapter adapter = (OptionAdapter) mealMarkerListView.getAdapter();
            if (adapter != null) {
                // Locking resets the filter to view all (code 6, row 3), so the state matches the
                // only row left enabled.
                mealMarker = 6;
                adapter.setSelectedPosition(3);
                // The mask length must match the four meal marker rows, since getView and
                // isEnabled index it by position.
                adapter.setEnabledMask(new boolean[]{false, false, false, true});
                adapter.notifyDataSetChanged();

                // notifyDataSetChanged redraws later, so the child views already attached are
                // disabled right away. getChildAt counts attached children rather than adapter
                // positions and returns null before the list has laid them out.
                if (mealMarkerListView.getChildAt(0) != null)
                    mealMarkerListView.getChildAt(0).setEnabled(false);
                if (mealMarkerListView.getChildAt(1) != null)
                    mealMarkerListView.getChildAt(1).setEnabled(false);
                if (mealMarkerListView.getChildAt(2) != null)
                    mealMarkerListView.getChildAt(2).setEnabled(false);
            }
        }
    }

    /*
    analytics when number of prev days are selected
     */
    private void reportDaysClick() {
        // User selection on Daterange
        switch (mode) {
            // Same scheme as reportModeChange, with the option group appended after the mode name;
            // a mode outside 1 and 2 sends nothing.
            case 1:
                AnalyticsProxy.sendEventWithProperties(context, "ScatterPlotChart", "CustomizeView", "Standard > Days");
                break;
            case 2:
                AnalyticsProxy.sendEventWithProperties(context, "ScatterPlotChart", "CustomizeView", "Averages > Days");
                break;
        }
    }

    /*
        analytics when any combination of insulin or carbs selected
     */
    private void reportInsulinCarbsClick() {
        // User selection on InsulinCarbs
        switch (mode) {
            case 1:
                AnalyticsProxy.sendEventWithProperties(context, "ScatterPlotChart", "CustomizeView", "Standard > InsulinCarbs");
                break;
            case 2:
                AnalyticsProxy.sendEventWithProperties(context, "ScatterPlotChart", "CustomizeView", "Averages > InsulinCarbs");
                break;
        }
    }

    /*
        analytics when any combination of meal markers selected
     */
    private void reportMealMarkerClick() {
        // User selection on MealMarker
        switch (mode) {
            case 1:
                AnalyticsProxy.sendEventWithProperties(context, "ScatterPlotChart", "CustomizeView", "Standard > MealMarker");
                break;
            case 2:
                AnalyticsProxy.sendEventWithProperties(context, "ScatterPlotChart", "CustomizeView", "Averages > MealMarker");
                break;
        }
    }


    /*
    blur the given view and use it as the dialog background
     */
    public void setBlurredBackground(View view) {
        try {
            // Renders the view to a bitmap and blurs it with radius 23; a null result keeps the
            // window's existing background.
            Bitmap bkg = AppUtils.blurBitmap(context, AppUtils.viewToBitmap(view), 23f);

            if (bkg != null) {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bkg);
                getWindow().setBackgroundDrawable(drawable);
            }
        } catch (Exception e) {
            // Any exception from rendering or blurring is logged and swallowed, leaving the dialog
            // without the blur; the stack trace prints only when logging is enabled.
            AppLogger.error("", "setbackground exception");
            if (AppLogger.logsEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Before onCreate the lists are null, so the values are only stored and onCreate applies them;
     * after onCreate the highlights are updated at once.
     */
    public void setSelections(int mode, int days, int mealMarker, boolean showInsulin, boolean showCarbs) {
        this.mode = mode;
        this.days = days;
        this.mealMarker = mealMarker;
        this.showInsulin = showInsulin;
        this.showCarbs = showCarbs;
        syncSelections();
    }

    /**
     * Draws one option list. Besides the ArrayAdapter data it keeps a highlighted position and an
     * optional per-row enabled mask.
     */
    public class OptionAdapter extends ArrayAdapter<OptionItem> {
        /**
         * Item kinds: HEADDER rows are centered on their own label width, SUBHEADDER rows on the
         * list's widest label plus the icon width.
         */
        public static final int HEADDER = 0;
        public static final int SUBHEADDER = 1;
        private final OptionItem[] items;
        /**
         * -1 highlights no row until a selection is set.
         */
        private int selectedPosition = -1;
        private LayoutInflater inflater;
        /**
         * Widest label of this list in pixels, measured on the first inflation; 0 means not yet
         * measured.
         */
        private float maxLabelWidth;
        /**
         * Null means every row is enabled; otherwise there is one flag per row position.
         */
        private boolean[] enabledMask;

        public OptionAdapter(Context context, OptionItem[] items) {
            // Resource id -1 is passed because getView inflates option_list_item itself.
            super(context, -1, items);
            this.items = items;
            inflater = (LayoutInflater) OptionsDialog.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setEnabledMask(boolean[] enabledMask) {
            this.enabledMask = enabledMask;
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This fresh holder is kept only when a new row is inflated; a reused row takes its
            // holder from the view's tag.
            ViewHolder holder = new ViewHolder();
            OptionItem item = items[position];
            if (item == null) {
                // A null item returns the recycled view unchanged, which may itself be null.
                return convertView;
            }
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.option_list_item, null);
                TextView txthead = (TextView) convertView.findViewById(R.id.option_text);

                // Measures every label with the first inflated row's text paint; the width holds
                // for the other rows only if they draw with the same paint.
                if (maxLabelWidth == 0) {
                    for (int i = 0; i < items.length; i++) {
                        Rect bounds = new Rect();
                        txthead.getPaint().getTextBounds(items[i].getLabel(), 0, items[i].getLabel().length(), bounds);
                        int height = bounds.height();
                        float width = bounds.width();
                        if (width > maxLabelWidth)
                            maxLabelWidth = width;
                    }
                }
                holder.labelView = (TextView) convertView
                        .findViewById(R.id.option_text);
                holder.iconView = (ImageView) convertView
                        .findViewById(R.id.option_icon);
                holder.maskView = convertView.findViewById(R.id.mask);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A visible mask overlay covers a disabled row. The label color is reset to the header
            // color only when no mask is set.
            if (enabledMask != null) {
                if (enabledMask[position]) {
                    holder.maskView.setVisibility(View.GONE);
                } else {
                    holder.maskView.setVisibility(View.VISIBLE);
                }
            } else {
                holder.maskView.setVisibility(View.GONE);
                holder.labelView.setTextColor(OptionsDialog.this.context.getResources().getColor(R.color.option_headder_text));
            }
            if (position < items.length)
                holder.labelView.setText(item.getLabel());
            Rect bounds = new Rect();
            // The row's own label width, used when centering HEADDER rows.
            holder.labelView.getPaint().getTextBounds(item.getLabel(), 0, item.getLabel().length(), bounds);
            int height = bounds.height();
            int width = bounds.width();

            if (item.getIconResId() >= 0) {
                holder.iconView.setImageResource(item.getIconResId());
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.GONE);
            }
            // Left padding centers the content. With a 600 px parent, a HEADDER label of 100 px
            // and no icon gives (600 - 100) / 2 = 250. A SUBHEADDER with a widest label of 200 px
            // and a 48 px icon gives (600 - 248) / 2 = 176, so all subheader labels start at the
            // same x.
            int padding = (int) ((((float) parent.getWidth())
                    - ((item.kind == HEADDER ? width : maxLabelWidth) + item.getIconWidth())) / 2f);
            // A row with no icon but a nonzero icon width is shifted right by that width, lining
            // its label up with rows that show the icon.
            if (item.getIconResId() == -1 && item.getIconWidth() > 0)
                padding = (int) (padding + item.getIconWidth());
            LinearLayout value = (LinearLayout) convertView.findViewById(R.id.layout);
            // Zero or negative padding, as when the parent has no width yet, is not applied, and
            // the row keeps whatever padding it already had.
            if (value != null && padding > 0) {
                value.setPadding(padding, 0, 0, 0);
            }

            // The selected row gets the highlight color and every other row is set transparent,
            // which also clears the color left on reused views.
            convertView
                    .setBackgroundColor(selectedPosition == position ? OptionsDialog.this.context
                            .getResources().getColor(R.color.bg_option_item)
                            : OptionsDialog.this.context.getResources()
                            .getColor(android.R.color.transparent));
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            if (enabledMask == null)
                return true;
            return enabledMask[position];
        }
    }

    /**
     * Holds a row's child views in the row's tag, so reused rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView labelView;
        public ImageView iconView;
        public View maskView;
    }

    /**
     * Describes one row; the adapter reads kind directly, and no setters change a row after
     * construction.
     */
    private class OptionItem {
        private String label;
        private int iconResId;
        private int kind;
        /**
         * Stays 0 unless the four-argument constructor sets it; 0 adds nothing to the centering
         * width.
         */
        private float iconWidth;

        public OptionItem(String label, int resid, int kind) {
            super();
            this.label = label;
            this.iconResId = resid;
            this.kind = kind;
        }

        public OptionItem(String label, int resid, int kind, float iconw) {
            super();
            this.label = label;
            this.iconResId = resid;
            this.kind = kind;
            this.iconWidth = iconw;
        }

        public float getIconWidth() {
            return iconWidth;
        }

        public int getIconResId() {
            return iconResId;
        }

        public String getLabel() {
            return label;
        }
    }

    @Override
    public void onClick(View v) {
        // Done dismisses the dialog before reporting. The callback receives mode, mealMarker, days
        // and then the two flags, an argument order that differs from setSelections.
        switch (v.getId()) {
            case R.id.btn_done:
                dismiss();
                callback.onPositionChanged(mode, mealMarker, days, showInsulin, showCarbs);
                break;
            // The info button's click is forwarded to the callback with the clicked view.
            case R.id.mdinfobtn:
                callback.onViewClicked(v);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.options_view);
        setTitle(null);
        // Not cancelable, so back presses and outside taps do not close it; the done button is the
        // path that reports the values.
        setCancelable(false);

        ((TextView) findViewById(R.id.btn_done)).setOnClickListener(this);
        ((View) findViewById(R.id.mdinfobtn)).setOnClickListener(this);

        // Lists are created in code and added to containers in the layout; each is built only if
        // absent.
        if (modeListView == null) {
            modeListView = new ListView(context);
            modeListView.setAdapter(new OptionAdapter(context, modeOptions));
            ((LinearLayout) findViewById(R.id.l_mode)).addView(modeListView, 1);
            // The built-in selector is cleared because the adapter paints the highlight itself.
            modeListView.setSelector(android.R.color.transparent);
            modeListView.setDivider(null);
        }

        if (daysListView == null) {
            daysListView = new ListView(context);
            daysListView.setAdapter(new OptionAdapter(context, dayOptions));
            ((LinearLayout) findViewById(R.id.l_days)).addView(daysListView);
            daysListView.setSelector(android.R.color.transparent);
            daysListView.setDivider(null);
        }

        if (insulinCarbsListView == null) {
            insulinCarbsListView = new ListView(context);
            insulinCarbsListView.setAdapter(new OptionAdapter(context, insulinCarbsOptions));
            ((LinearLayout) findViewById(R.id.l_insulincarbs)).addView(insulinCarbsListView);
            insulinCarbsListView.setSelector(android.R.color.transparent);
            insulinCarbsListView.setDivider(null);
        }

        if (mealMarkerListView == null) {
            mealMarkerListView = new ListView(context);
            mealMarkerListView.setAdapter(new OptionAdapter(context, mealMarkerOptions));
            ((LinearLayout) findViewById(R.id.l_meal_marker)).addView(mealMarkerListView);
            mealMarkerListView.setSelector(android.R.color.transparent);
            mealMarkerListView.setDivider(null);
        }
        // Binding and syncing run after all four lists and adapters exist, since both cast each
        // list's adapter and the lock state depends on the meal marker list.
        bindOptionListeners();
        syncSelections();
    }

}
