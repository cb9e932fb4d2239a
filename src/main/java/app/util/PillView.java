/*
 * Animates a floating copy of a reading's pill between its list row and a target point. present
 * copies the row pill's size, background, reading or low/high text, meal icon and partner marker
 * into one of two inflated layouts, hides the source pill and calls showPill to set the start
 * position and per-progress steps. updateProgress then moves and scales the copy as progress
 * changes. restoreSource and hideAll park the layouts off screen and clear the active row in
 * DeleteRowManager. setOrigin has to supply the origin before present, because showPill derives
 * its steps from it.
 */
package app.util;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.DeleteRowManager;
import app.model.GlucoseRecord;
import app.model.LocaleContextActivity;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;

public class PillView implements ActivityCallbacks {
    private Context context;
    private ViewHost listener;

    /**
     * Points at whichever of smallPill or bigPill present chose; every positioning and scaling
     * call acts on it.
     */
    LinearLayout pillView=null;
    LinearLayout smallPill = null;
    LinearLayout bigPill = null;
    /**
     * The value 3 selects the big layout, its big icons and its smaller scale offsets.
     */
    int pillType;


   /**
    * Cleared by setOrigin once both coordinates are non-zero.
    */
   boolean awaitingPosition;
   /**
    * Height of the row view; it is both the upper bound of progress and the divisor of every
    * per-progress step.
    */
   float viewHeight= 0;
    float originX, originY;
    float targetX, targetY;
    float dxPerProgress;
    float progress = 0;
    float pillWidth, pillHeight;

    View unitDivider;
    View mealIcon;
    TextView unitPart1;
    TextView unitPart2;
    View sourceView;
    boolean isBig = false;

    /**
     * Static and shared; it is subtracted from both the origin and the target Y so they use the
     * same coordinate space.
     */
    static public int yOffset=0;


    /**
     * Progress from 0 to viewHeight moves the pill from the target to the origin. For example,
     * with origin (100, 500), target (300, 100) and viewHeight 200, dyPerProgress is 2 and
     * dxPerProgress is 1, so at progress 200 updateProgress gives y = 100 + 400 = 500 and x = 300
     * - 200 = 100, which is the origin.
     */
    private void showPill(float x, float y, float scaleX, float scaleY, int w, int h, boolean isBig) {
        progress = 0;
        targetX = x;
        targetY = y;
        inverseHeight = 1f / viewHeight;
        dyPerProgress = (originY - targetY) / viewHeight;
        dxPerProgress = (targetX - originX) / viewHeight;
        pillWidth = w;
        pillHeight = h;
        this.isBig = isBig;


        // A big move starts at the origin at full scale; otherwise the pill starts collapsed at
        // the target.
        if(isBig) {
            setPillX(originX);
            setPillY(originY);
            pillView.setScaleX(1);
            pillView.setScaleY(1);
        }
        else {
            setPillX(targetX);
            setPillY(targetY);
            pillView.setScaleX(0.03f);
            pillView.setScaleY(0.01f);
        }


        mealIcon = pillView.findViewById(R.id.ic_meal);
        unitPart1 = pillView.findViewById(R.id.unit_part1);
        unitPart2 = pillView.findViewById(R.id.unit_part2);
        unitDivider = pillView.findViewById(R.id.unitDivider);

        // bgunits 0 and 1 select the two unit label pairs; any other value leaves the labels
        // unchanged.
        if (DataManager.getInstance().getSettingAsInt("bgunits") == 0) {
            unitPart1.setText(context.getString(R.string.comm_mg));
            unitPart2.setText(context.getString(R.string.comm_dlunit));
        } else if (DataManager.getInstance().getSettingAsInt("bgunits") == 1) {
            unitPart1.setText(context.getString(R.string.comm_mmolunit));
            unitPart2.setText(context.getString(R.string.comm_lunit));
        }
    }


    float dyPerProgress;
    float inverseHeight;

    /**
     * Progress is clamped to (0, viewHeight], and zero or negative values become 1. Scale grows
     * linearly and is capped at 1; for example, viewHeight 200 and progress 100 give scaleX 0.58
     * and scaleY 0.72, or 0.53 and 0.59 for pillType 3. scaleX also sets the alpha of the icon,
     * the unit texts and the divider.
     */
    public void updateProgress(float progress, Point target) {
        // The target X can change during the drag; recomputing dxPerProgress keeps the pill
        // reaching originX at full progress.
        if (target.x != this.targetX) {
            targetX  = target.x;
            dxPerProgress = (targetX - originX) / viewHeight;
        }
        this.progress = progress;
        if (progress > viewHeight) {
            this.progress = viewHeight;
        } else if (progress <= 0) {
            this.progress = 1;
        }
        float y = targetY + dyPerProgress * this.progress;
        float x = targetX - dxPerProgress * this.progress;
        setPillY(y);
        setPillX(x);
        float scaleX = this.progress * inverseHeight + 0.08f;
        float scaleY = this.progress * inverseHeight + 0.22f;
        if(pillType == 3){
            scaleX = this.progress * inverseHeight + 0.03f;
            scaleY = this.progress * inverseHeight + 0.09f;
        }
        if (scaleX > 1) {
            scaleX = 1;
        }
        if (scaleY > 1) {
            scaleY = 1;
        }
        pillView.setScaleX(scaleX);
        pillView.setScaleY(scaleY);
        mealIcon.setAlpha(scaleX);
        unitPart1.setAlpha(scaleX);
        unitPart2.setAlpha(scaleX);
        unitDivider.setAlpha(scaleX);
    }

    /**
     * Subtracts half the pill width so that x names the pill's centre.
     */
    private void setPillX(float x) {
        pillView.setX(x - pillWidth / 2);
    }
    /**
     * Subtracts half the pill height so that y names the pill's centre.
     */
    private void setPillY(float y) {
        pillView.setY(y - pillHeight / 2);
    }

    /**
     * Inflates both layouts with no parent and parks them above the visible area, with the small
     * layout active.
     */
    public PillView(Context context, ViewHost listener) {
        this.context = context;
        this.awaitingPosition = true;
        this.listener = listener;
        pillView = (LinearLayout) ((LayoutInflater) this.context
                .getSystemService(this.context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pill, null);
        smallPill = pillView;
        bigPill = (LinearLayout) ((LayoutInflater) this.context
                .getSystemService(this.context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.big_pill, null);
        pillView.setY(-300);
        bigPill.setY(-600);
        listener.removeItemView(bigPill);
        listener.removeItemView(pillView);
    }

    /**
     * Moves both layouts off screen, shows the original row pill again and sets the active row
     * index to -1.
     */
    public void restoreSource() {
        pillView.setX(-600);
        bigPill.setX(-1600);
        bigPill.setY(-1600);
        if (sourceView != null)
            sourceView.setVisibility(View.VISIBLE);
        DeleteRowManager.getInstance().setActiveIndex(-1);
    }

    public boolean canDismiss() {
        return true;
    }

    /**
     * Y is shifted by yOffset just as the target is in present.
     */
    public void setOrigin(float x, float y) {
        this.originX = x;
        this.originY = y - yOffset;
        if (x != 0 && y != 0) {
            awaitingPosition = false;
        }
    }

    /**
     * Unlike restoreSource, this leaves the source row pill hidden.
     */
    public void hideAll() {
        pillView.setY(-600);
        bigPill.setX(-1600);
        bigPill.setY(-1600);
        DeleteRowManager.getInstance().setActiveIndex(-1);
    }

    /**
     * Marks pos as the active row and copies the row pill's width, height and background onto the
     * chosen layout.
     */
    public void present(View view, int pos, boolean move, ReadingItem eventItem, Point target, int pillType) {
        DeleteRowManager.getInstance().setActiveIndex(pos);
        this.pillType = pillType;
        if (pillType == 3) {
            pillView = bigPill;

        } else {
            pillView = smallPill;
        }

        viewHeight = view.getHeight();


        View pill = view.findViewById(R.id.pill);
        int w = pill.getWidth();
        int h = pill.getHeight();
        pillView.setLayoutParams(new RelativeLayout.LayoutParams(w,
                h));
        pillView.setBackgroundDrawable(pill.getBackground());
        int level = DataManager.getInstance().getEventLevel(eventItem.getEventData());
        // Event levels 4 and 3 replace the reading, unit and meal icon with a single text label.
        if (level == 4 || level == 3) {
            ((ImageView) pillView.findViewById(R.id.ic_meal)).setVisibility(View.GONE);
            pillView.findViewById(R.id.reading).setVisibility(View.GONE);
            pillView.findViewById(R.id.unit).setVisibility(View.GONE);
            pillView.findViewById(R.id.low_high_text).setVisibility(View.VISIBLE);
            ((TextView) pillView.findViewById(R.id.low_high_text)).setText(context.getString((level == 4 ? R.string.comm_hibtn : R.string.comm_lobtn)));
        } else {
            ((ImageView) pillView.findViewById(R.id.ic_meal)).setVisibility(View.VISIBLE);
            pillView.findViewById(R.id.reading).setVisibility(View.VISIBLE);
            pillView.findViewById(R.id.unit).setVisibility(View.VISIBLE);
            pillView.findViewById(R.id.low_high_text).setVisibility(View.GONE);
            String unitPart = AppUtils.formatFloatOneDecimal(eventItem.getValue(),
                    DataManager.getInstance().getSettingAsInt("bgunits"));
            ((TextView) pillView.findViewById(R.id.reading)).setText(unitPart);

            ImageView icon = pillView.findViewById(R.id.ic_meal);
            // This local variable shadows the context field; a major index other than 1 to 3 hides
            // the icon with INVISIBLE, so it keeps its space.
            LocaleContextActivity context = (LocaleContextActivity) eventItem.getEventData().getItem(3, 0);
            if (context != null) {
                if (context.getMajorIndex() == 1) { //Before Food
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageResource(pillType == 3 ? R.drawable.pre_apple_white_big : R.drawable.pre_apple_white);

                } else if (context.getMajorIndex() == 2) { //After Food
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageResource(pillType == 3 ? R.drawable.post_apple_white_big : R.drawable.post_apple_white);
                } else if (context.getMajorIndex() == 3) { //Fasting
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageResource(pillType == 3 ? R.drawable.fastingicon_big : R.drawable.fastingicon);
                } else {
                    icon.setVisibility(View.INVISIBLE);
                }
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
        }

        //set for Healthkit


        GlucoseRecord sensorEvent = (GlucoseRecord) eventItem.getEventData().getItem(1, 0);
        // The partner icon shows only when the note equals "HK"; without a record the icon keeps
        // its previous visibility.
        if (sensorEvent != null) {
            if(sensorEvent.getNote().equals("HK")) {
                pillView.findViewById(R.id.ic_partner).setVisibility(View.VISIBLE);
            } else {
                pillView.findViewById(R.id.ic_partner).setVisibility(View.INVISIBLE);
            }
        }

        // The row pill is hidden and remembered so restoreSource can show it again.
        eventItem.setPillVisible(false);
        pill.setVisibility(View.INVISIBLE);
        sourceView = pill;
        // The target Y gets the same yOffset shift as the origin, and move decides between the big
        // start and the collapsed start.
        showPill(target.x, target.y - yOffset, 1, 1, w, h, move);
    }


}
