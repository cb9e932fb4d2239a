/*
 * Draws a one-day strip with an insulin band above a carb band, each holding a colored marker for
 * every logged entry placed along a time axis, and in mode 2 a white line per day segment showing
 * that segment's average. loadData queries event ids from the shared DataManager and turns each
 * insulin record and each carb total into an AveragedValue, whose min value holds the x offset and
 * whose max value holds the scaled height. Mode 2 also groups the values by time of day into
 * segment averages. setDimensions must run before loadData, because dayWidth feeds every x offset.
 * setDisplayMode sets the band heights, which onMeasure sums into the view height and uses to lay
 * out the icons; onDraw stacks the bands from the top, and taps in mode 1 are matched against the
 * points and reported to the listener by tag.
 */
package app.chart.options;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

import app.model.AveragedValue;
import app.model.EventSet;
import app.model.TimeWindow;
import app.model.UnitValueRecord;
import app.util.AppLogger;
import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;

/**
 * Loaded points and averages live in fields, so onDraw and onTouchEvent only read what the latest
 * loadData call built.
 */
public class OverlayView extends View implements ActivityCallbacks {

	/**
	 * Static, so every instance shares one value; each initialize overwrites it from the
	 * carbUnitString setting, and onDraw prints it beside the carb icon.
	 */
	public static String carbUnitString = "";
	
	private Context context;

	/**
	 * Passed as the last argument to getEventIdsForDays in any mode other than 1; mode 1 passes 1
	 * instead.
	 */
	private int maxEntries;
	private int rangeDays;
	/**
	 * In each entry getMinValue is the x pixel offset of the event, getMaxValue is its scaled
	 * height within the band, and the tag is the event's index in the queried list.
	 */
	private Vector<AveragedValue> insulinPoints;
	private Vector<AveragedValue> carbPoints;

	/**
	 * Value range used to scale insulin amounts into band height; initialize replaces insulinMax
	 * from DataManager.
	 */
	private float insulinMax = 15f;
	private float insulinMin = 0f;
	/**
	 * Same scaling range for carb totals; carbMax is likewise replaced in initialize.
	 */
	private float carbMax = 15;
	private float carbMin = 0f;

	/**
	 * Pixel width of the whole day on the time axis, set by setDimensions and read by timeToX and
	 * GraphMath.timeToOffset when points and segment bounds are built.
	 */
	private int dayWidth;
	private int viewHeight;
	/**
	 * Measured width taken in onMeasure; the bands span from 0 to this width and the icons are
	 * placed against its right edge.
	 */
	private float viewWidth;

	/** reference to the object that manages the data to be presented */
	private DataManager dataStore;

	/** height of the view representing insulin overlay */
	private float insulinHeight;
	/** height of the view representing carb overlay */
	private float carbHeight;
	/** distance between insulin and carb overlay view in show-all mode */
	private float insulinCarbGap;
	
	/**
	 * Insulin unit text from resources; its measured bounds also position the carb unit text.
	 */
	private String unitLabel = "";

	private long timestamp;

	/** icon representing insulin overlay type */
	private Drawable insulinIcon;
	/** bounds of the icon representing insulin */
	private Rect insulinIconBounds;

	/** icon representing carb overlay type */
	private Drawable carbIcon;
	/** bounds of the icon representing carb */
	private Rect carbIconBounds;

	/** bounds of each colored point/rectangle */
	private RectF backgroundRect;
	
	/**
	 * Corner radius of the rounded label background drawn in mode 1.
	 */
	private float cornerRadius;

	/** to show insulin or not */
	private boolean showInsulin;
	/** to show carb or not */
	private boolean showCarb;

	/** 1 shows single entries, 2 shows segment averages */
	private int displayMode;

	private Typeface typeface;

	/**
	 * Receives the new height from onSizeChanged and the tag of a tapped point; when it is null
	 * both are dropped.
	 */
	private OptionSelectionListener listener;

	/**
	 * Keyed by segment index 0 to 4 as assigned in addAverageSegments; cleared and rebuilt on
	 * every loadData.
	 */
	HashMap<Integer, AveragedValue> insulinAverages;
	HashMap<Integer, AveragedValue> carbAverages;
	/**
	 * Static, so all instances share the values read by the latest initialize; each comes from a
	 * dimension resource.
	 */
	private static float avgLineHeight;
	private static float avgTextGap;
	private static float avgTextBottomMargin;

	/**
	 * The only constructor; initialize reads resources through the given context and settings from
	 * the DataManager singleton, so both must be ready by this point.
	 */
	public OverlayView(Context context) {
		super(context);
		this.context = context;
		dataStore = DataManager.getInstance();

		initialize();
	}

	/**
	 * Add insulin/carb entry to be used in computing the segment averages.
	 */
	private void addAverageSegments(EventSet entry, float value,
			HashMap<Integer, AveragedValue> averages) {
		// Only the time of day is kept: hour, minute and second are copied onto the same fixed
		// date that the first and last segment bounds are built on, so the after and before checks
		// compare times alone.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(entry.getTimeMillis());

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		GregorianCalendar entryTime = new GregorianCalendar(0, 0, 0, hour, minute, second);
		GregorianCalendar start = null, end = null;

		// Five segments: 0 runs from midnight to divider 1, 1 to 3 run between consecutive
		// dividers, and 4 runs from divider 4 to 23:59:59. A missing middle divider skips that
		// segment.
		for (int i = 0; i <= 4; i++) {
			// find the start and end times
			if (i == 0) {
				TimeWindow t = dataStore.getDayDivider(i + 1);
				start = new GregorianCalendar(0, 0, 0, 0, 0, 0);
				end = t.getStartTime();
			} else if (i == 4) {
				TimeWindow t = dataStore.getDayDivider(i);
				start = t.getStartTime();
				end = new GregorianCalendar(0, 0, 0, 23, 59, 59);
			} else {
				TimeWindow t1 = dataStore.getDayDivider(i);
				TimeWindow t2 = dataStore.getDayDivider(i + 1);
				if (t1 == null || t2 == null) {
					continue;
				}

				start = t1.getStartTime();
				end = t2.getStartTime();
			}

			int startHour = start.get(Calendar.HOUR_OF_DAY);
			int startHourMinute = start.get(Calendar.MINUTE);

			int endHour = end.get(Calendar.HOUR_OF_DAY);
			int endHourMinute = end.get(Calendar.MINUTE);

			int entryHour = entryTime.get(Calendar.HOUR_OF_DAY);
			int entryHourMinute = entryTime.get(Calendar.MINUTE);

			// find the AveragedValue
			AveragedValue av = averages.get(i);

			// The first entry seen for a segment creates the AveragedValue with x bounds from
			// timeToX, but the value is stored only if that entry falls inside the segment;
			// otherwise it is dropped and the next entry tries again. Both checks are strict, so
			// an entry exactly at a start time is in neither neighbor. For example, with divider 1
			// at 06:00 and divider 2 at 11:00, an entry at 07:30 goes to segment 1.
			if (av == null) {
				// none yet, add one
				av = new AveragedValue(AveragedValue.FORMAT_SHORT);
				int lower = timeToX(start);
				int upper = timeToX(end);
				// Placeholder height; once every entry has been added, loadData replaces it with
				// the scaled average.
				av.setMaxValue(100f);
				av.setBounds(lower, upper);

				if (entryTime.after(start) && entryTime.before(end)) {
					av.setSingleValue(value);
					averages.put(i, av);
				}
			} else {
				// already exists
				if (entryTime.after(start) && entryTime.before(end)) {
					av.addValue(value);
				}
			}
		}
	}

	/**
	 * Compute the bounds of the insulin and carb icons and of the point label background.
	 */
	private void layoutIcons() {
		// Each icon is centered horizontally in a column of width day_picker_width at the right
		// edge of the view, and vertically in its own band.
		int width, height;

		//insulin
		width = getResources().getDimensionPixelSize(R.dimen.day_picker_width) / 2 - getResources()
				.getDimensionPixelSize(R.dimen.overlay_insulin_icon_width) / 2;
		height = getResources().getDimensionPixelSize(R.dimen.overlay_insulin_icon_height);
		// In mode 2 with only one band shown, the other band's height is 0 from setDisplayMode, so
		// the sum equals the visible band's height. For example, a 60 px band with a 24 px icon
		// gives a top of 18.
		int top = (int) (((displayMode == 2 && (!showInsulin || !showCarb)
				? insulinHeight + carbHeight : insulinHeight) - getResources()
				.getDimensionPixelSize(R.dimen.overlay_insulin_icon_height)) / 2f);
		int left = (int) (viewWidth - getResources().getDimensionPixelSize(R.dimen.day_picker_width) + width);
		int right = getResources().getDimensionPixelSize(R.dimen.overlay_insulin_icon_width) + left;
		int bottom = getResources().getDimensionPixelSize(R.dimen.overlay_insulin_icon_height) + top;
		insulinIconBounds = new Rect(left, top, right, bottom);
		
		//carb
		width = getResources().getDimensionPixelSize(R.dimen.day_picker_width) / 2 - getResources()
				.getDimensionPixelSize(R.dimen.overlay_carb_icon_width) / 2;
		height = getResources().getDimensionPixelSize(R.dimen.overlay_carb_icon_height);
		// The carb top is relative to the carb band's own top; onDraw adds the band offset when it
		// sets the bounds.
		top = (int) (((displayMode == 2 && (!showInsulin || !showCarb)
				? insulinHeight + carbHeight : carbHeight) - getResources()
				.getDimensionPixelSize(R.dimen.overlay_carb_icon_height)) / 2f);
		left = (int) (viewWidth - getResources().getDimensionPixelSize(R.dimen.day_picker_width) + width);
		right = getResources().getDimensionPixelSize(R.dimen.overlay_carb_icon_width) + left;
		bottom = getResources().getDimensionPixelSize(R.dimen.overlay_carb_icon_height) + top;
		carbIconBounds = new Rect(left, top, right, bottom);
		
		// Sized like an insulin band and anchored at the origin; drawPointLabel shifts it to each
		// point.
		backgroundRect = new RectF(0, 0, getResources().getDimension(R.dimen.overlay_bg_width),
				getResources().getDimension(R.dimen.overlay_insulin_height));
		
		cornerRadius = getResources().getDimension(R.dimen.overlay_bg_corner);
	}

	/**
	 * Draws a triangle for each point and a line with its value for each segment average.
	 */
	private void drawPointsAndAverages(Vector<AveragedValue> points,
			HashMap<Integer, AveragedValue> averages, Canvas canvas, int panelHeight) {
		// Used only in mode 2; panelHeight is the y of the band's top, and each point's max value
		// is a y offset below it.
		Paint paint = new Paint();

		// triangles
		for (int i = 0; i < points.size(); i++) {
			AveragedValue val = points.get(i);

			// FORMAT_SHORT marks insulin points and FORMAT_PRECISE marks carb points, as loadData
			// builds them, so the color follows the band.
			if (val.getType() == AveragedValue.FORMAT_SHORT) {
				paint.setColor(getResources().getColor(R.color.overlay_insulin_point_bg));
			} else if (val.getType() == AveragedValue.FORMAT_PRECISE) {
				paint.setColor(getResources().getColor(R.color.overlay_carb_point_bg));
			}

			// Each triangle sits at x equal to the point's time offset and at y equal to the band
			// top plus its scaled height.
			GraphMath.drawTriangle((int) val.getMinValue(),
					(int) (panelHeight + val.getMaxValue()),
					(int) getResources().getDimension(R.dimen.overlay_triangle_w),
					(int) getResources().getDimension(R.dimen.overlay_triangle_h),
					false, paint, canvas);
		}

		paint.setColor(Color.WHITE);

		// averages
		for (Integer index : averages.keySet()) {
			AveragedValue avgEntry = averages.get(index);

			// Segments whose average is 0 or less are not drawn. The line is 2 times avgLineHeight
			// tall, centered on the scaled average and spanning the segment's x bounds.
			if (avgEntry != null && avgEntry.getAverage() > 0) {
				canvas.drawRect(avgEntry.getLowerBound(), avgEntry.getMaxValue() + panelHeight
						- avgLineHeight, avgEntry.getUpperBound(), avgLineHeight
						+ (avgEntry.getMaxValue() + panelHeight), paint);

				paint.setTextSize(getResources().getDimension(R.dimen.avg_text));
				paint.setTextAlign(Paint.Align.RIGHT);
				paint.setTypeface(typeface);

				// The caption ends avgTextGap left of the segment's midpoint and the value starts
				// avgTextGap right of it, both avgTextBottomMargin above the line's center.
				canvas.drawText(getResources().getString(R.string.comm_avgbtn),
						(avgEntry.getLowerBound() + avgEntry.getUpperBound()) / 2 - avgTextGap,
						avgEntry.getMaxValue() + panelHeight - avgTextBottomMargin, paint);

				paint.setTextAlign(Paint.Align.LEFT);
				paint.setTextSize(getResources().getDimension(R.dimen.avg_value_text));
				paint.setTypeface(typeface);
				canvas.drawText(avgEntry.formatAverage(),
						(avgEntry.getLowerBound() + avgEntry.getUpperBound()) / 2 + avgTextGap,
						panelHeight + avgEntry.getMaxValue() - avgTextBottomMargin, paint);
			}
		}
	}

	/**
	 * Used only in mode 1; draws a rounded box centered on the point's x, with its top at y, and
	 * the value text centered inside it.
	 */
	private void drawPointLabel(Canvas canvas, int y, AveragedValue avgValue) {
		if(avgValue == null) {
			return;
		}
		Paint paint = new Paint();
		if (avgValue.getType() == AveragedValue.FORMAT_SHORT) {
			paint.setColor(getResources().getColor(R.color.overlay_insulin_point_bg));
		} else if (avgValue.getType() == AveragedValue.FORMAT_PRECISE) {
			paint.setColor(getResources().getColor(R.color.overlay_carb_point_bg));
		}
		
		// label background centered on the point
		float x = -(backgroundRect.right / 2) + avgValue.getMinValue();
		canvas.drawRoundRect((int) x, y + backgroundRect.top, (int) (x + backgroundRect.right),
				y + backgroundRect.bottom, cornerRadius, cornerRadius, paint);

		paint.setColor(getResources().getColor(R.color.overlay_ic_text));
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(getResources().getDimension(R.dimen.overlay_ic_text));
		paint.setTypeface(typeface);
		
		if(avgValue.formatValue() != null) {
			// Subtracting half of descent plus ascent moves the text baseline so the glyphs sit
			// vertically centered at half the box height.
			canvas.drawText(avgValue.formatValue(), avgValue.getMinValue(), y
					+ backgroundRect.bottom / 2
					- (paint.descent() + paint.ascent()) / 2, paint);
		}
	}

	/**
	 * Convert the given calendar day-time to a horizontal position on the chart's time axis,
	 * which starts at 23:00 of the day before (ModalDayFragment).
	 * 
	 * @param cal  calendar with h, m, s and ms known
	 * @return an integer whose value depends on the size of the DayPicker UI
	 */
	private int timeToX(GregorianCalendar cal) {
		// Maps the time of day linearly so that -1:00:00 gives 0 and 23:59:59 gives dayWidth. For
		// example, with dayWidth 1500, 12:00:00 gives about 780. The result is 0 for every time
		// while dayWidth is still 0, that is, before setDimensions.
		double time = cal.getTime().getTime();
		
		// Hour -1 rolls back to 23:00 of the previous day, since GregorianCalendar is lenient by
		// default.
		GregorianCalendar refTime = new GregorianCalendar(0, 0, 0, -1, 0, 0);
		double refMillis = refTime.getTimeInMillis();

		GregorianCalendar refTimeUpper = new GregorianCalendar(0, 0, 0, 23, 59, 59);
		double refMillisUpper = refTimeUpper.getTimeInMillis();
		
		// dayWidth divided by a double gives a fractional pixels-per-millisecond factor, so it is
		// not truncated before the multiplication.
		int x = (int)((dayWidth / (refMillisUpper-refMillis)) * (time - refMillis));

		return x;
	}

	/**
	 * Initialize this UI.
	 */
	private void initialize() {
		// These collections are created only here and later only cleared, so references to them
		// stay the same across loadData calls.
		insulinPoints = new Vector<AveragedValue>();
		carbPoints = new Vector<AveragedValue>();
		insulinAverages = new HashMap<Integer, AveragedValue>();
		carbAverages = new HashMap<Integer, AveragedValue>();

		insulinCarbGap = context.getResources().getDimension(R.dimen.overlay_insulin_carb_gap);
		insulinHeight = context.getResources().getDimension(R.dimen.overlay_insulin_height);
		carbHeight = context.getResources().getDimension(R.dimen.overlay_carb_height);

		insulinIcon = getResources().getDrawable(R.drawable.ic_insulin_white);

		carbIcon = getResources().getDrawable(R.drawable.ic_overlay_carb);
		// At this point viewWidth is 0 and displayMode is 0; onMeasure runs layoutIcons again with
		// the measured width.
		layoutIcons();

		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/avenir-roman.otf");

		avgLineHeight = context.getResources().getDimension(R.dimen.avg_line_height);
		avgTextGap = context.getResources().getDimension(R.dimen.avg_text_gap);
		avgTextBottomMargin = context.getResources().getDimension(R.dimen.avg_text_bottom_margin);
		
		// The scale maxima come from DataManager settings and replace the defaults; insulinMin and
		// carbMin stay at 0.
		insulinMax = DataManager.getInstance().getMaxInsulin();
		carbMax = DataManager.getInstance().getMaxCarbs();
		carbUnitString = DataManager.getInstance().getSettingAsString("carbUnitString");

		unitLabel = getResources().getString(R.string.comm_uunits);
	}

	/**
	 * Forwards the tapped point's tag, which is its event's index in the list loadData queried,
	 * through onOptionDeselected; without a listener nothing happens.
	 */
	private void notifyPointSelected(int position) {
		if(listener != null) {
			listener.onOptionDeselected(position);
		}
	}

	/**
	 * Loads the data to represent on the UI.
	 * 
	 * @param timestamp  timestamp of the day to display
	 * @param maxEntries  range passed to the event query in average mode
	 * @param displayMode which mode to display
	 */
	public void loadData(long timestamp, int maxEntries, int rangeDays, int displayMode,
			boolean showInsulin, boolean showCarb) {

		// This dimension is passed to GraphMath.scaleValue for every point and average below.
		float textSize = getResources().getDimension(R.dimen.avg_value_text);

		// onDraw and onTouchEvent read these fields; postInvalidate at the end schedules a redraw
		// and may be called from a thread other than the UI thread.
		this.maxEntries = maxEntries;
		this.rangeDays = rangeDays;
		this.displayMode = displayMode;
		this.timestamp = timestamp;
		this.showInsulin = showInsulin;
		this.showCarb = showCarb;

		// populate event ids
		Vector<Integer> events;
		if (displayMode == 1) {
			events = dataStore.getEventIdsForDays(timestamp, 0, 1);
		} else {
			events = dataStore.getEventIdsForDays(timestamp, 0, maxEntries);
		}

		// reset the points
		insulinPoints.clear();
		carbPoints.clear();

		// reset averages
		insulinAverages.clear();
		carbAverages.clear();

		EventSet entry;

		// loop through events
		for (int i = 0; i < events.size(); i++) {
			entry = dataStore.getEvent(events.get(i));

			if (showInsulin) {
				// record type 7: insulin
				int itemCount = dataStore.getEventItemCount(events.get(i), 7);

				// loop per entry through items (insulin records)
				for (int j = 0; j < itemCount; j++) {
					UnitValueRecord valueRecord = (UnitValueRecord) dataStore.getEventDetail(
							events.get(i), 7, j);

					// Records that are null or fail isKnownName add neither a point nor an
					// average. One event can yield several insulin points at the same x.
					if (valueRecord != null && valueRecord.isKnownName()) {
						AveragedValue insulinPoint = new AveragedValue(GraphMath.timeToOffset(
								entry.getTimeMillis(), dayWidth), valueRecord.getValue(),
								AveragedValue.FORMAT_SHORT);

						insulinPoint.setMaxValue(GraphMath.scaleValue(valueRecord.getValue(),
								insulinMin, insulinMax, insulinHeight, textSize));

						insulinPoint.setTag(i);
						insulinPoints.add(insulinPoint);

						// add to average
						if (displayMode == 2) {
							addAverageSegments(entry, valueRecord.getValue(), insulinAverages);
						}
					}
				}
			}

			if (showCarb) {
				// record type 6: carbs
				int numCarbRecord = dataStore.getEventItemCount(events.get(i), 6);

				AppLogger.debug("", "IOC Debug:numCarbRec: " + numCarbRecord);

				// A carb point is made when the event has carb records, or has none but a positive
				// total. It always uses the event's total, so each event gives at most one carb
				// point.
				if (numCarbRecord > 0 || (numCarbRecord == 0 && entry.getTotalValue() > 0)) {
					AveragedValue carbPoint = new AveragedValue(GraphMath.timeToOffset(
							entry.getTimeMillis(), dayWidth), entry.getTotalValue(),
							AveragedValue.FORMAT_PRECISE);

					carbPoint.setMaxValue(GraphMath.scaleValue(entry.getTotalValue(), carbMin,
							carbMax, carbHeight, textSize));
					carbPoint.setTag(i);
					carbPoints.add(carbPoint);

					// add to average
					if (displayMode == 2) {
						addAverageSegments(entry, entry.getTotalValue(), carbAverages);
					}

					AppLogger.debug("", "IOC Debug: Food " + entry.getTotalValue());
				}
			}
		}

		// Once every entry has been added, each segment's placeholder height is replaced by its
		// average scaled to the band.
		for (Integer index : insulinAverages.keySet()) {
			AveragedValue avgEntry = insulinAverages.get(index);
			avgEntry.setMaxValue(GraphMath.scaleValue(avgEntry.getAverage(), insulinMin, insulinMax,
					insulinHeight, textSize));
		}

		for (Integer index : carbAverages.keySet()) {
			AveragedValue avgEntry = carbAverages.get(index);
			avgEntry.setMaxValue(GraphMath.scaleValue(avgEntry.getAverage(), carbMin, carbMax,
					carbHeight, textSize));
		}

		postInvalidate();
	}

	/**
	 * Sets the width and height of the view.
	 */
	public void setDimensions(int width, int height) {
		// dayWidth is read when loadData builds the points, so points built before this call keep
		// their old x offsets until the next loadData.
		dayWidth = width;
		viewHeight = height;
	}

	/**
	 * Set the desired display mode.
	 * @param displayMode  1 for single entries, 2 for segment averages
	 * @param showInsulin  show insulin overlay
	 * @param showCarb  show carb overlay
	 */
	public void setDisplayMode(int displayMode, boolean showInsulin, boolean showCarb) {
		this.displayMode = displayMode;
		this.showInsulin = showInsulin;
		this.showCarb = showCarb;

		// In mode 2 with both bands shown, each takes its average height. With only one shown, it
		// takes both heights plus the gap and the other gets 0; for example, 80 + 10 + 60 gives
		// 150. With neither shown, the heights keep their previous values.
		if (displayMode == 2) {
			if (showInsulin && showCarb) {
				insulinHeight = context.getResources().getDimension(
						R.dimen.overlay_insulin_avg_height);
				carbHeight = context.getResources().getDimension(R.dimen.overlay_carb_avg_height);
			} else if (showInsulin) {
				insulinHeight = context.getResources().getDimension(R.dimen.overlay_insulin_avg_height)
						+ insulinCarbGap
						+ context.getResources().getDimension(R.dimen.overlay_carb_avg_height);
				carbHeight = 0;
			} else if (showCarb) {
				insulinHeight = 0;
				carbHeight = context.getResources().getDimension(R.dimen.overlay_insulin_avg_height)
						+ insulinCarbGap
						+ context.getResources().getDimension(R.dimen.overlay_carb_avg_height);
			}
		} else if (displayMode == 1) {
			insulinHeight = context.getResources().getDimension(R.dimen.overlay_insulin_height);
			carbHeight = context.getResources().getDimension(R.dimen.overlay_carb_height);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// bottom is the top y of the next band as they are stacked: insulin at 0, then the gap,
		// then carb.
		int bottom = 0;

		Paint paint = new Paint();

		if (showInsulin) {
			paint.setColor(getResources().getColor(R.color.overlay_insulin_bg));
			bottom = 0;
			canvas.drawRect(0, bottom, viewWidth, bottom + insulinHeight, paint);

			insulinIcon.setBounds(insulinIconBounds);
			insulinIcon.draw(canvas);

			paint.setTextAlign(Align.LEFT);
			paint.setTextSize(getResources().getDimension(R.dimen.overlay_ic_unit_text));
			paint.setColor(Color.WHITE);
			Rect textBounds = new Rect();
			paint.getTextBounds(unitLabel, 0, unitLabel.length(), textBounds);

			// The text starts 40 percent of its own width left of the icon's right edge plus a
			// fixed gap, and its baseline sits 40 percent of its height below the band's middle.
			canvas.drawText(unitLabel, insulinIconBounds.right - textBounds.width() * 0.40f
					+ getResources().getDimension(R.dimen.overlay_ic_unit_text_gap),
					insulinHeight / 2 + textBounds.height() * 0.40f, paint);

			if (displayMode == 1) {
				for(int i = 0; i < insulinPoints.size(); i++) {
					drawPointLabel(canvas, 0, insulinPoints.get(i));
				}
			} else if (displayMode == 2) {
				drawPointsAndAverages(insulinPoints, insulinAverages, canvas, 0);
			}

			bottom = (int) (bottom + insulinHeight);
		}

		if (showInsulin && showCarb) {
			// The gap between the bands is filled with the screen background color.
			paint.setColor(getResources().getColor(R.color.myreading_screen_bg));
			canvas.drawRect(0, bottom, viewWidth, bottom + insulinCarbGap, paint);
			bottom = (int) (bottom + insulinCarbGap);
		}

		if (showCarb) {
			paint.setColor(getResources().getColor(R.color.overlay_carb_bg));
			canvas.drawRect(0, bottom, viewWidth, bottom + carbHeight, paint);
			
			//draw icon
			carbIcon.setBounds(carbIconBounds.left, bottom + carbIconBounds.top,
					carbIconBounds.right, bottom + carbIconBounds.bottom);
			carbIcon.draw(canvas);

			paint.setTextAlign(Align.LEFT);
			paint.setTextSize(getResources().getDimension(R.dimen.overlay_ic_unit_text));
			paint.setColor(Color.WHITE);
			Rect textBounds = new Rect();
			paint.getTextBounds(unitLabel, 0, unitLabel.length(), textBounds);

			// The position uses the text bounds measured from unitLabel just above.
			canvas.drawText(carbUnitString, carbIconBounds.right - textBounds.width() * 0.40f
					+ getResources().getDimension(R.dimen.overlay_ic_unit_text_gap),
					bottom + (carbHeight / 2 + textBounds.height() * 0.40f), paint);

			if (displayMode == 1) {
				for (int i = 0; i < carbPoints.size(); i++) {
					drawPointLabel(canvas, bottom, carbPoints.get(i));
				}
			} else if (displayMode == 2) {
				drawPointsAndAverages(carbPoints, carbAverages, canvas, bottom);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height is the sum of the shown bands plus the gap when both are shown, and 0 when
		// neither is; for example, 60 + 10 + 50 gives 120. The width follows the size in the
		// parent's spec.
		int newHeight = 0;
		if (showInsulin && showCarb) {
			newHeight = (int) (insulinHeight + insulinCarbGap + carbHeight);
		} else if (showCarb) {
			newHeight = (int) carbHeight;
		} else if (showInsulin) {
			newHeight = (int) insulinHeight;
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), newHeight);
		// viewWidth is refreshed and the icons laid out again on every measure pass, so the icon
		// bounds follow the current width.
		viewWidth = getMeasuredWidth();
		layoutIcons();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Reports the new view height to the listener through onOptionSelected.
		if(listener != null) {
			listener.onOptionSelected(h);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Mode 2 consumes every touch without hit testing.
		if(displayMode == 2) {
			return true;
		}
		
		int pointerId = event.getPointerId(event.getActionIndex());
		int action = event.getActionMasked();

		int iX = (int) event.getX();
		int iY = (int) event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			break;

		// Hit testing runs only on release; a tap inside several boxes notifies once for each.
		case MotionEvent.ACTION_UP:
			AppLogger.debug("", "IOC Debug: x: " + iX + " y: " + iY);
			
			int scrollY = 0;
			
			final int num = insulinPoints.size();
			if(showInsulin) {
				for (int i = 0; i < num; i++) {
					AveragedValue pt = insulinPoints.get(i);
					if (pt != null) {
						// The hit box spans from half a label width left of the point to a full
						// label width right of it, and one insulin band height down from scrollY;
						// for example, a width of 40 at x 300 gives 280 to 340.
						Rect rcBounds = new Rect((int) (pt.getMinValue() - 
								getResources().getDimension(R.dimen.overlay_bg_width)/2),
								scrollY,
								(int) (pt.getMinValue() + getResources().getDimension(R.dimen.overlay_bg_width)),
								(int) (scrollY + getResources().getDimension(R.dimen.overlay_insulin_height)));
	
						if (rcBounds.contains(iX, iY)) {
							notifyPointSelected(pt.getTag());
						}
					}
				}
				// Carb boxes start below the fixed overlay_insulin_height dimension plus the gap,
				// not below insulinHeight.
				scrollY += (getResources().getDimension(R.dimen.overlay_insulin_height) + insulinCarbGap);
			} 
			
			if(showCarb) {
				final int numCarb = carbPoints.size();
				for (int i = 0; i < numCarb; i++) {
					AveragedValue pt = carbPoints.get(i);
					if (pt != null) {
						Rect rcBounds = new Rect((int) (pt.getMinValue() -
								getResources().getDimension(R.dimen.overlay_bg_width)/2),
								scrollY,
								(int) (pt.getMinValue() + getResources().getDimension(R.dimen.overlay_bg_width)),
								(int) (scrollY + getResources().getDimension(R.dimen.overlay_insulin_height)));
	
						if (rcBounds.contains(iX, iY)) {
							notifyPointSelected(pt.getTag());
						}
					}
				}
			}
			
			break;
		}

		// Returning true for every event keeps the view receiving the rest of each gesture.
		return true;
	}
	
	/**
	 * Replaces any earlier listener; passing null stops both the height and tap notifications.
	 */
	public void setOverlayStatusChangeListener(OptionSelectionListener listener) {
		this.listener = listener;
	}
}
