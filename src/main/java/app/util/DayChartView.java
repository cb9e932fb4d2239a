/*
 * Draws one day of glucose readings as a chain of coloured circles or diamonds, each with a value
 * label and an optional icon, above optional insulin and carb rows that label dose amounts at the
 * same x positions. Callers hand in the source items, plot size and value range with setPoints,
 * setSize and setRange, then call updateLayout, which shrinks the plot for the rows, pads the
 * range and runs rebuildGraph. rebuildGraph fills drawnPoints, graphPath and the two dose lists,
 * onDraw renders them, and onTouchEvent hit-tests the same lists to open a page in the host's
 * parent fragment. A ValueAnimator grows the point radius from 0 to circleSize after each rebuild.
 */
package app.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.R;

import app.chart.PointShape;
import app.model.AveragedValue;
import app.model.EventSet;
import app.model.GlucoseRecord;
import app.model.LocaleContextActivity;
import app.model.PersistentRecord;
import app.model.UnitValueRecord;

import java.util.ArrayList;
import java.util.Vector;

public class DayChartView extends View implements ActivityCallbacks {

	private ZoomChartFragment host;
	private DataManager dataSource;
	private Context context;
	/**
	 * The size, padding, text-size and colour fields are static, so every constructor call
	 * overwrites them for all instances with the current resource values.
	 */
	private static float circleSize = 50f;
	private static float noteCircleSize = 20f;
	private static float notePadding = 43f;
	/**
	 * Field initialisers run before the constructor body, so this takes the static circleSize as
	 * it stood before this constructor reads the dimension resource (50 on the first instance);
	 * the animator then drives it between 0 and the new size.
	 */
	float animatedOffset = circleSize;
	private static float labelTextSize = 30f;
	private static int whiteColor = 0xffffffff;
	private static int lineColor = 0xffffffff;
	/**
	 * Length in milliseconds of the grow-in animation of the points.
	 */
	private static int animationDuration = 100;

	private ValueAnimator animator;

	/**
	 * Icons are decoded once per constructor call into static fields; mini icons are scaled to a
	 * noteCircleSize*2 square and loose icons to a circleSize*2 square.
	 */
	private static Bitmap miniNoteIcon;
	private static Bitmap miniActivityIcon;
	private static Bitmap miniFoodIcon;
	private static Bitmap miniInsulinIcon;
	private static Bitmap miniPhotoIcon;
	private static Bitmap miniPlaneIcon;
	private static Bitmap miniNoteIcIcon;
	private static Bitmap miniNoteIIcon;
	private static Bitmap miniNoteCIcon;
	private static Bitmap hkIcon;
	private static Bitmap miniFoodColorIcon;
	private static Bitmap miniInsulinColorIcon;
	private static Bitmap looseNoteIcon;
	private static Bitmap looseActivityIcon;
	private static Bitmap looseFoodIcon;
	private static Bitmap looseMedsIcon;
	private static Bitmap loosePhotoIcon;
	private static Bitmap looseNoteIcIcon;
	private static Bitmap looseNoteIIcon;
	private static Bitmap looseNoteCIcon;
	private static Bitmap looseMedsColorIcon;
	private static Bitmap looseFoodColorIcon;

	private Path graphPath;
	/**
	 * Points that passed the filter in the last rebuild, in drawing order; touch indices refer to
	 * positions in this list.
	 */
	private Vector<DisplayItem> drawnPoints;
	/**
	 * Caller-supplied items whose column identifies the event set to fetch from the DataManager;
	 * held by reference.
	 */
	private Vector<DisplayItem> points;
	private int plotWidth;
	private int plotHeight;
	/**
	 * 1 draws the graph, 2 only hides the no-readings text, 3 only sets its wording; onDraw draws
	 * points only in mode 1.
	 */
	private int mode;
	private double minValue;
	private double maxValue;
	/**
	 * 6 shows every point; any other value keeps only points whose type-3 record has that major
	 * index.
	 */
	private int filterType = 6;
	private Typeface typeface;
	private OnyxTextView noReadingsText;

	/**
	 * Dose labels for the two overlay rows, filled by addDosePoints as points are drawn.
	 */
	private Vector<AveragedValue> insulinPoints;
	private Vector<AveragedValue> carbPoints;
	private boolean hasInsulinRow;
	private boolean hasCarbRow;
	private Drawable insulinIcon;
	private Drawable carbIcon;
	private float insulinRowHeight;
	private float carbRowHeight;
	private float rowGapHeight;
	private String insulinUnit = "U";
	private String carbUnit = "";

	public DayChartView(final Context ctx, final ZoomChartFragment hostView, View rootView) {
		super(ctx);

		context = ctx;
		host = hostView;

		circleSize = ctx.getResources().getDimension(R.dimen.one_day_circle_size);
		noteCircleSize = ctx.getResources().getDimension(R.dimen.one_day_note_circle_size);
		notePadding = ctx.getResources().getDimension(R.dimen.one_day_note_padding);
		labelTextSize = ctx.getResources().getDimension(R.dimen.one_day_text_size);
		whiteColor = this.context.getResources().getColor(R.color.white);
		// rootView must contain the no-readings text view, since rebuildGraph toggles it without a
		// null check.
		noReadingsText = (OnyxTextView)rootView.findViewById(R.id.one_day_no_readings);
		lineColor = this.context.getResources().getColor(R.color.one_day_line);


		//load small icons

		miniNoteIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_note), noteCircleSize*2f);
		miniActivityIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_activity), noteCircleSize*2f);
		miniFoodIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_food), noteCircleSize*2f);
		miniInsulinIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_insulin), noteCircleSize*2f);
		miniPhotoIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_photo), noteCircleSize*2f);

		//big icons

		looseNoteIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_note), circleSize*2f);
		looseActivityIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_activity), circleSize*2f);
		looseFoodIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_food), circleSize*2f);
		looseMedsIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_meds), circleSize*2f);
		loosePhotoIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_photo), circleSize*2f);

		miniPlaneIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_white_plane), noteCircleSize*2f);

		looseNoteIcIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_note_ic), circleSize*2f);
		miniNoteIcIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_note_ic), noteCircleSize*2f);
		looseNoteIIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_note_i), circleSize*2f);
		miniNoteIIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_note_i), noteCircleSize*2f);
		looseNoteCIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_note_c), circleSize*2f);
		miniNoteCIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_note_c), noteCircleSize*2f);

		looseMedsColorIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_meds_color), circleSize*2f);
		looseFoodColorIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_food_color), circleSize*2f);
		miniFoodColorIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_food_color), noteCircleSize*2f);
		miniInsulinColorIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_insulin_color), noteCircleSize*2f);

		hkIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_heart), noteCircleSize*2f);
		//EXPAND OVERLAY
		insulinIcon = getResources().getDrawable(R.drawable.ic_insulin_white);
		carbIcon = getResources().getDrawable(R.drawable.ic_overlay_carb);
		// The carb row's unit text comes from a stored setting, while the insulin unit stays the
		// fixed "U".
		carbUnit = DataManager.getInstance().getSettingAsString("carbUnitString");

		// Must run after the sizes above are read, because the animator range and the row heights
		// are taken from them.
		initResources();

	}

	/**
	 * Adds the dose labels of one drawn set at the point's x position; offset is the set's index
	 * in points and is stored as the tag that onTouchEvent passes to showPage. Insulin adds one
	 * label per type-7 record with a known name, so a set with two such records gives two labels
	 * stacked at the same x. Carb adds at most one label, holding the set's total value.
	 */
	private void addDosePoints(EventSet set, int offset, float xPos)
	{
		if(hasInsulinRow)
		{
			int numInsulinRec = set.countItemsOfType(7);

			AppLogger.debug("", "IOC Debug:numInsulinRec: "+numInsulinRec);

			for(int i = 0 ; i < numInsulinRec; i++)
			{
				UnitValueRecord unitValueRecord = (UnitValueRecord)set.getItem(7, i);

				if(unitValueRecord!= null && unitValueRecord.isKnownName())
				{
					AveragedValue point = new AveragedValue(xPos, unitValueRecord.getValue(), AveragedValue.FORMAT_SHORT);
					point.setTag(offset);
					insulinPoints.add(point);
					AppLogger.debug("", "IOC Debug: Insulin "+unitValueRecord.getValue());
				}

			}

			AppLogger.debug("", "IOC Debug: total carb points " + insulinPoints.size());

		}

		if(hasCarbRow)
		{
			int numCarbRec = set.countItemsOfType(6);

			AppLogger.debug("", "IOC Debug:numCarbRec: "+numCarbRec);


			// True when the set has any type-6 record, even with a zero total, or when the total
			// alone is positive; e.g. no type-6 records and total 30 still yields a label showing
			// 30.
			if (numCarbRec > 0 || (numCarbRec == 0 && set.getTotalValue() > 0))
			{
				AveragedValue point = new AveragedValue(xPos, set.getTotalValue(), AveragedValue.FORMAT_PRECISE);
				point.setTag(offset);
				carbPoints.add(point);
				AppLogger.debug("", "IOC Debug: Food "+set.getTotalValue());
			}

		}
	}

	/**
	 * Called from the animator on each frame with the truncated radius; postInvalidate schedules a
	 * redraw from any thread.
	 */
	private void updateOffset(final float offset)
	{
		animatedOffset = offset;
		postInvalidate();
	}

	// Moves end points that lie above or below the canvas onto its edges
	private static float[] clipSegment(float x1, float y1, float x2,
											  float y2, int height, int width) {
		// Each end point is handled alone: one with y below 0 or above height is moved to where
		// the segment's line crosses that edge, and if that crossing lies left of 0 or right of
		// width it is moved to the line's point at x = 0 or x = width instead. Example with height
		// 100, width 100: (0,-10) to (10,10) has slope 2, the crossing of y = 0 is at x = (10 + 0)
		// / 2 = 5, so the result is (5,0) to (10,10).
		float least_X;
		float least_Y;
		float nonZero_X;
		float nonZero_Y;
		if (y1 > height) {
			float slope = (y2 - y1) / (x2 - x1);
			least_X = (height - y1 + slope * x1) / slope;
			if (least_X < 0) {
				least_X = 0;
				least_Y = y1 - slope * x1;
			} else if (least_X > width) {
				least_X = width;
				least_Y = slope * width + y1 - slope * x1;
			} else {
				least_Y = height;
			}
		} else if (y1 < 0) {
			float slope = (y2 - y1) / (x2 - x1);
			least_X = (-y1 + slope * x1) / slope;
			if (least_X < 0) {
				least_X = 0;
				least_Y = y1 - slope * x1;
			} else if (least_X > width) {
				least_X = width;
				least_Y = slope * width + y1 - slope * x1;
			} else {
				least_Y = 0;
			}
		} else {
			least_X = x1;
			least_Y = y1;
		}
		if (y2 > height) {
			float slope = (y2 - y1) / (x2 - x1);
			nonZero_X = (height - y1 + slope * x1) / slope;
			if (nonZero_X < 0) {
				nonZero_X = 0;
				nonZero_Y = y1 - slope * x1;
			} else if (nonZero_X > width) {
				nonZero_X = width;
				nonZero_Y = slope * width + y1 - slope * x1;
			} else {
				nonZero_Y = height;
			}
		} else if (y2 < 0) {
			float slope = (y2 - y1) / (x2 - x1);
			nonZero_X = (-y1 + slope * x1) / slope;
			if (nonZero_X < 0) {
				nonZero_X = 0;
				nonZero_Y = y1 - slope * x1;
			} else if (nonZero_X > width) {
				nonZero_X = width;
				nonZero_Y = slope * width + y1 - slope * x1;
			} else {
				nonZero_Y = 0;
			}
		} else {
			nonZero_X = x2;
			nonZero_Y = y2;
		}
		return new float[] { least_X, least_Y, nonZero_X, nonZero_Y };
	}

	/**
	 * temp needs at least eight entries; it receives the top, left, bottom and right corners, so
	 * radius is the distance from the centre to each corner.
	 */
	private void drawDiamond(Canvas canvas, Paint paint, float[] temp, float x,
							 float y, float radius) {
		temp[0] = x;
		temp[1] = y - radius;

		temp[2] = x - radius;
		temp[3] = y;

		temp[4] = x;
		temp[5] = y + radius;

		temp[6] = x + radius;
		temp[7] = y;

		// Drawn closed so the fourth side runs back from the right corner to the top one.
		drawPolyline(canvas, temp, paint, true);
	}

	/**
	 * Stacks the insulin row above the carb row at the bottom of the canvas, each with a
	 * background bar, an icon in a strip of day_picker_width at the right edge, a rounded label
	 * per dose and a unit string; with neither row enabled nothing is drawn.
	 */
	private void drawOverlays(Canvas canvas) {
		final Paint paint = new Paint();
		float startPoint = 0;

		//if both insulin and carb exists
		if (hasInsulinRow && hasCarbRow) {
			// The top of the first row sits above all rows and their gaps; e.g. a canvas 800 high
			// with rows of 40 and 40 and a gap of 10 gives 800 - (40 + 40 + 20) = 700.
			startPoint = canvas.getHeight()
					- (insulinRowHeight + carbRowHeight + rowGapHeight * 2);
		} else if (hasInsulinRow && !(hasCarbRow)) {//if there is only insulin row
			startPoint = canvas.getHeight()
					- (insulinRowHeight + rowGapHeight);
		} else if (!hasInsulinRow && hasCarbRow) {//if there is only carb row
			startPoint = canvas.getHeight()
					- (carbRowHeight + rowGapHeight);
		}


		float iconStartPointX   = 0;
		float iconStartPointY = 0;

		// Centres the icon in the right-hand strip; getDimensionPixelSize returns ints, so each
		// halving rounds down.
		iconStartPointX = getResources().getDimensionPixelSize(
				R.dimen.day_picker_width) / 2
				- getResources().getDimensionPixelSize(
				R.dimen.overlay_insulin_icon_width) / 2;
		// Offset inside the row, added to startPoint when the bounds are set, that centres the
		// icon vertically.
		iconStartPointY = (getResources().getDimensionPixelSize(
				R.dimen.overlay_insulin_height) - getResources()
				.getDimensionPixelSize(R.dimen.overlay_insulin_icon_height)) / 2;

		int left = (int) (canvas.getWidth()
				- getResources()
				.getDimensionPixelSize(R.dimen.day_picker_width) + iconStartPointX);
		int right = left
				+ getResources().getDimensionPixelSize(
				R.dimen.overlay_insulin_icon_width);
		int top = (int) iconStartPointY;
		int bottom = top
				+ getResources().getDimensionPixelSize(
				R.dimen.overlay_insulin_icon_height);

		Rect insulinRect = new Rect(left, top, right, bottom);

		//draw insulin overlay
		if (hasInsulinRow) {
			paint.setColor(getResources().getColor(
					R.color.overlay_insulin_bg));
			canvas.drawRect(0, startPoint, canvas.getWidth(), startPoint
					+ insulinRowHeight, paint);
			insulinIcon.setBounds(insulinRect.left,(int) startPoint + insulinRect.top,
					insulinRect.right,(int) startPoint + insulinRect.bottom);
			insulinIcon.draw(canvas);

			// Draw insulin point
			for (int i = 0; i < insulinPoints.size(); i++) {
				drawPointLabel(canvas, startPoint, insulinPoints.get(i));
				// The row top is kept as the label's y position for onTouchEvent (getMaxValue).
				// Touch therefore only matches labels after at least one draw.
				insulinPoints.get(i).setMaxValue(startPoint);
			}
			// Draw insulin unit
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(getResources().getDimension(
					R.dimen.overlay_ic_unit_text));
			paint.setColor(Color.WHITE);
			Rect bounds = new Rect();
			paint.getTextBounds(insulinUnit, 0, insulinUnit.length(), bounds);
			// The unit text is placed just right of the icon, overlapping its right edge by 40% of
			// the text width and sitting 40% of its height below the row's middle.
			float left1 = insulinRect.right - bounds.width()*0.4f;
			float y = insulinRowHeight / 2 + bounds.height()*0.4f;
			canvas
					.drawText(
							insulinUnit,
							left1
									+ getResources()
									.getDimension(
											R.dimen.overlay_ic_unit_text_gap),
							startPoint + y, paint);
			// Refresh starte point
			startPoint += getResources().getDimension(
					R.dimen.overlay_insulin_height)
					+ getResources().getDimension(
					R.dimen.overlay_insulin_carb_gap);
		}

		// The carb icon box is computed even when the carb row is off; it is only used inside the
		// block below.
		iconStartPointX = getResources().getDimensionPixelSize(
				R.dimen.day_picker_width) / 2
				- getResources().getDimensionPixelSize(
				R.dimen.overlay_carb_icon_width) / 2;
		iconStartPointY = (carbRowHeight - getResources()
				.getDimensionPixelSize(R.dimen.overlay_carb_icon_height)) / 2;

		left = (int) (canvas.getWidth()
				- getResources()
				.getDimensionPixelSize(R.dimen.day_picker_width) + iconStartPointX);
		right = left
				+ getResources().getDimensionPixelSize(
				R.dimen.overlay_carb_icon_width);
		top = (int) iconStartPointY;
		bottom = top
				+ getResources().getDimensionPixelSize(
				R.dimen.overlay_carb_icon_height);

		Rect carbRect = new Rect(left, top, right, bottom);
		
		//draw carb overlay if it is enabled
		if (hasCarbRow) {
			paint.setColor(getResources().getColor(
					R.color.overlay_carb_bg));
			canvas.drawRect(0, startPoint, canvas.getWidth(), startPoint
					+ carbRowHeight, paint);
			carbIcon.setBounds(carbRect.left,(int) startPoint + carbRect.top,
					carbRect.right,(int) startPoint + carbRect.bottom);
			carbIcon.draw(canvas);
			// Draw carb point
			for (int i = 0; i < carbPoints.size(); i++) {
				drawPointLabel(canvas, startPoint, carbPoints.get(i));
				carbPoints.get(i).setMaxValue(startPoint);
			}

			// Draw carb unit
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(getResources().getDimension(
					R.dimen.overlay_ic_unit_text));
			paint.setColor(Color.WHITE);
			Rect boundsCarbUnit = new Rect();
			// Text size and colour are set before measuring, since getTextBounds depends on them.
			paint.getTextBounds(insulinUnit, 0, insulinUnit.length(), boundsCarbUnit);
			float carbLeft = carbRect.right - boundsCarbUnit.width()*0.4f;
			float carbY = carbRowHeight / 2 + boundsCarbUnit.height()*0.4f;
			canvas.drawText(
					carbUnit,
					carbLeft
							+ getResources()
							.getDimension(
									R.dimen.overlay_ic_unit_text_gap),
					startPoint + carbY, paint);
		}
	}

	// Draw a value label inside an overlay row
	private void drawPointLabel(Canvas canvas, float startPoint,
			AveragedValue point) {
		// Both rows use the insulin row height for the label box, so a carb row of a different
		// height gets labels of that fixed height from its top.
		float width = context.getResources().getDimension(R.dimen.overlay_bg_width);
		float height = context.getResources().getDimension(R.dimen.overlay_insulin_height);
		float corner = context.getResources().getDimension(R.dimen.overlay_bg_corner);
		if(point == null){
			return;
		}
		float top = startPoint;
		Paint paint = new Paint();
		
		// addDosePoints creates insulin labels with FORMAT_SHORT and carb labels with
		// FORMAT_PRECISE, so the format selects the background colour; any other format leaves the
		// paint at its default.
		if (point.getType() == AveragedValue.FORMAT_SHORT) {
			paint.setColor(getResources().getColor(
					R.color.overlay_insulin_point_bg));
		} else if (point.getType() == AveragedValue.FORMAT_PRECISE) {
			paint.setColor(getResources().getColor(R.color.overlay_carb_point_bg));
		}
		// getMinValue is used as the label's x centre, the same value onTouchEvent hit-tests; the
		// box spans half its width to each side.
		canvas.drawRoundRect((int) (point.getMinValue() - width / 2),
				top, (int) (point.getMinValue() - width / 2 + width), top
						+ height, corner, corner, paint);
		
		paint.setColor(getResources().getColor(R.color.overlay_ic_text));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(getResources().getDimension(R.dimen.overlay_ic_text));
		paint.setTypeface(typeface);
		if (point.formatValue() != null) {
			// Subtracting half of descent + ascent (ascent is negative) centres the text on the
			// box middle; e.g. ascent -20 and descent 6 shift the baseline 7 below the middle.
			canvas.drawText(point.formatValue(),
                    point.getMinValue(),
					 top + height / 2 - (paint.descent() + paint.ascent()) / 2,
                    paint);
		}
		
	}

	/**
	 * Rebuilds drawnPoints, graphPath and the dose lists from points in mode 1; the other modes
	 * only adjust the no-readings text and request a redraw.
	 */
	private void rebuildGraph()
	{
		if(mode == 2)
		{
			noReadingsText.setVisibility(GONE);
			postInvalidate();
		}else if(mode == 1)
		{
			// when set, the line is broken before the next drawn point
			boolean isCorner = false;
			drawnPoints.clear();

			graphPath = new Path();

			for (int i = 0; i < points.size(); i++)
			{
				// Type 1 gives the glucose reading and type 3 the record used by the filter; both
				// can be null.
				EventSet set = dataSource.getEvent(points.get(i).getColumn());
				GlucoseRecord glucoseRecord = (GlucoseRecord)dataSource.getEventDetail(points.get(i).getColumn(), 1, 0);
				LocaleContextActivity ecatRecord = (LocaleContextActivity)dataSource.getEventDetail(points.get(i).getColumn(), 3, 0);
				double yValue;

				if(glucoseRecord != null)
					yValue = glucoseRecord.getGlucose();
				else
					yValue = 0;

				DisplayItem point = null;

				//sets of kinds other than 0 and 1 are placed between their neighbours
				if (set.computeKind() != 0 && set.computeKind() != 1)
				{
					// The first and last entries have only one side to search, so they always take
					// the fallback height and break the line.
					if(i != 0 && i != points.size()-1){

						yValue = maxValue / 4;

						int x = i-1;
						EventSet leftSet = null;
						EventSet rightSet = null;

						//Find set to the left of kind 0 or 1
						while(x>=0)
						{
							leftSet = dataSource.getEvent(points.get(x).getColumn());
							if(leftSet.computeKind() == 0 || leftSet.computeKind() == 1)
								break;
							leftSet = null;
							x--;
						}

						//Find set to the right of kind 0 or 1
						x = i+1;
						while(x<points.size())
						{
							rightSet = dataSource.getEvent(points.get(x).getColumn());
							if(rightSet.computeKind() == 0 || rightSet.computeKind() == 1)
								break;
							rightSet = null;
							x++;
						}

						//if both neighbours exist, place the point on the line between them
						if(leftSet != null && rightSet != null)
						{
							GlucoseRecord leftRecord = (GlucoseRecord)leftSet.getItem(1, 0);
							int leftVal;

							if(leftRecord != null)
								leftVal = (int) leftRecord.getGlucose();
							else
								leftVal = 0;

							GlucoseRecord rightRecord = (GlucoseRecord)rightSet.getItem(1, 0);
							int rightVal;

							if(rightRecord != null)
								rightVal = (int) rightRecord.getGlucose();
							else
								rightVal = 0;

							//find corner point location
							DisplayItem p1 = createPoint(leftSet.getTimeMillis(), leftVal);
							DisplayItem p2 = createPoint(rightSet.getTimeMillis(), rightVal);
							DisplayItem cPoint = createPoint(set.getTimeMillis(), 0);
							float m = (p2.getOriginY() - p1.getOriginY()) / (p2.getOriginX() - p1.getOriginX());
							if(m==0)
								m = 1;
							else
								m = (p2.getOriginX()-p1.getOriginX());
							// b is the intercept of a line through p1 with slope m, and the set's
							// y is read off that line at the set's own x.
							float b = p1.getOriginY() - (p1.getOriginX() * m);

							cPoint.setOriginY((cPoint.getOriginX() * m) + b);
							point = cPoint;


						}else{
							// Without two neighbours the point keeps the fixed height, and
							// isCorner makes the next drawn point start a new line segment instead
							// of joining this one.
							yValue = maxValue / 4;
							isCorner = true;
						}
					}else{
						yValue = maxValue / 4;
						isCorner = true;
					}
				}

				if(point == null){
					// Kind 0 and 1 sets, and the fallback cases above, are placed at their glucose
					// value, with 0 when there is no reading.
					point = createPoint(set.getTimeMillis(), yValue);
				}
				point.setColumn(points.get(i).getColumn());

				// Computes the icon code from the attached records other than types 1 and 3: the
				// shared type when all match, 4 when they differ, -1 when there are none. Example:
				// types 1, 5, 5 give 5; types 5 and 7 give 4.
				ArrayList<PersistentRecord> largeList = set.getItems();
				// type of the attached records, 4 when they are of several types
				int max = -1;

				for (int j = 0; j < largeList.size(); j ++)
				{
					PersistentRecord record = largeList.get(j);
					if (record.getType() != 1 && record.getType() != 3)
					{
						if (max < 0)
							max = record.getType();
						else if (max != record.getType())
							max = 4;
					}
				}
				// A positive base value counts as a type-6 record, so it turns 5 into 4 but leaves
				// 6 and an empty -1 as 6.
				if (set.getBaseValue() > 0)
				{
					if (max < 0)
						max = 6;
					else if (max != 6)
						max = 4;
				}

				// getNote must not return null for a reading, since equals is called on it
				// directly.
				if(glucoseRecord != null && glucoseRecord.getNote().equals("HK")){
					max = 74;
				}

				point.setSelectedIndex(max);

				int level = dataSource.getEventLevel(set);
				// Levels 0 and 3 share the low colour and 2 and 4 the high colour; any other level
				// leaves the point's priority as it was.
				switch(level)
				{
					case 0:
						point.setPriority(context.getResources().getColor(R.color.low));
						break;
					case 1:
						point.setPriority(context.getResources().getColor(R.color.inrange));
						break;
					case 2:
						point.setPriority(context.getResources().getColor(R.color.high));
						break;
					case 3:
						point.setPriority(context.getResources().getColor(R.color.low));
						break;
					case 4:
						point.setPriority(context.getResources().getColor(R.color.high));
						break;
				}

				if (set.computeKind() == 1)
					point.setShape(PointShape.DIAMOND);
				else if (set.computeKind() == 22)
				{
					// Kind 22 sets swap the mini icon codes for the centred loose ones: 4 to 22, 5
					// to 44, 6 to 55, 7 to 66 and 16 to 33; other codes are kept.
					switch (max)
					{
						case 4:
							point.setSelectedIndex(22);
							break;
						case 5:
							point.setSelectedIndex(44);
							break;
						case 6:
							point.setSelectedIndex(55);
							break;
						case 7:
							point.setSelectedIndex(66);
							break;
						case 16:
							point.setSelectedIndex(33);
							break;
					}
				}

				// With flagged items and the insulin row shown, the insulin icons switch to their
				// coloured versions (mini 7 to 72, loose 66 to 73).
				if (set.countFlaggedItems() != 0 && hasInsulinRow)
				{
					if (point.getSelectedIndex() == 7)
						point.setSelectedIndex(72);
					else if (point.getSelectedIndex() == 66)
						point.setSelectedIndex(73);
				}

				// With flagged items and a total value the icon depends on which rows are shown:
				// insulin only gives 18 or 70, carb only 19 or 71, both 17 or 69, loose codes for
				// kind 22 and mini codes otherwise.
				if (set.countFlaggedItems() != 0 && set.getTotalValue() != 0)
				{
					if (set.computeKind() == 22)
					{
						if (hasInsulinRow && !hasCarbRow)
							point.setSelectedIndex(18);
						else if (!hasInsulinRow && hasCarbRow)
							point.setSelectedIndex(19);
						else if (hasInsulinRow && hasCarbRow)
							point.setSelectedIndex(17);
					}
					else
					{
						if (hasInsulinRow && !hasCarbRow)
							point.setSelectedIndex(70);
						else if (!hasInsulinRow && hasCarbRow)
							point.setSelectedIndex(71);
						else if (hasInsulinRow && hasCarbRow)
							point.setSelectedIndex(69);
					}
				}
				else if (set.countFlaggedItems() == 0 || set.getTotalValue() != 0)
				{
					if (set.countFlaggedItems() == 0 && set.getTotalValue() != 0)
					{
						if (set.computeKind() == 22)
						{
							if (hasCarbRow && point.getSelectedIndex() != 55)
								point.setSelectedIndex(19);
						}
						else if (point.getSelectedIndex() == 4 && hasCarbRow)
							point.setSelectedIndex(71);
					}
				}
				else
				{
					if (set.computeKind() != 22)
					{
						if (point.getSelectedIndex() == 4 && hasInsulinRow)
							point.setSelectedIndex(70);
					}
					else
					{
						if (hasInsulinRow && point.getSelectedIndex() != 73)
							point.setSelectedIndex(18);
					}
				}

				if (glucoseRecord != null)
				{
					point.setValue(glucoseRecord.getGlucose());
					point.setRow(set.getUnitCode());
				}

				// Runs after every other choice, so a travel set always shows the plane icon.
				if(set.isTravelFlag())
				{
					point.setSelectedIndex(68);
				}

				// Sets without a type-3 record are drawn only when the filter shows all points.
				if (ecatRecord == null)
				{
					if (filterType == 6)
					{
						if (drawnPoints.size() == 0)
							graphPath.moveTo(point.getOriginX(), point.getOriginY());
						else
						{
							if(isCorner == false)
                            {
                                // Each segment is followed by a moveTo, so every segment ends its
                                // own contour and the close() after the loop has only a lone point
                                // to close, adding no line back to the first point.
                                graphPath.lineTo(point.getOriginX(), point.getOriginY());
                                graphPath.moveTo(point.getOriginX(), point.getOriginY());
                            }else{
                                graphPath.moveTo(point.getOriginX(), point.getOriginY());
								isCorner = false;
							}
						}
						drawnPoints.add(point);
						// Filtered-out sets are skipped entirely: they get no dose labels and do
						// not advance the x slot used by createPoint.
						addDosePoints(set, i, point.getOriginX());
					}
				}
				else
				{
					if (ecatRecord.getMajorIndex() == filterType || filterType == 6)
					{
						if (drawnPoints.size() == 0)
							graphPath.moveTo(point.getOriginX(), point.getOriginY());
						else
                        {
                            if(isCorner == false)
                            {
                                graphPath.lineTo(point.getOriginX(), point.getOriginY());
                                graphPath.moveTo(point.getOriginX(), point.getOriginY());
                            }else{
                                graphPath.moveTo(point.getOriginX(), point.getOriginY());
                                isCorner = false;
                            }
                        }
						drawnPoints.add(point);
						addDosePoints(set, i, point.getOriginX());
					}
				}

			}

			graphPath.close();

			postInvalidate();

			if(drawnPoints.size() == 0)
			{
				noReadingsText.setVisibility(View.VISIBLE);
			}
			else
			{
				noReadingsText.setVisibility(View.GONE);

				// Cancelling first lets start() replay the grow-in from radius 0 when a rebuild
				// arrives mid-animation.
				if(animator.isRunning())
					animator.cancel();
			}

			animator.start();
		} else if (mode == 3){
			noReadingsText.setText(context.getResources().getString(R.string.modaldaynoreadingstxt));
		}
		AppLogger.debug("", "IOC Debug: total carb points " + carbPoints.size());
	}

	/**
	 * x depends only on counts: plotWidth is split into points.size() + 1 equal slots with integer
	 * division and the point takes the slot after those already drawn. Example: width 1000 and 4
	 * points give slots of 200, so the third drawn point gets x 600. y is measured down from
	 * plotHeight; with plotHeight 600 and range 50 to 350 the ratio is 2, so a scaled value of 200
	 * lands at 600 - 300 = 300.
	 */
	private DisplayItem createPoint(long time, double glucose)
	{
		glucose = dataSource.scaleGlucose(glucose);

		double x = (double) (plotWidth / (points.size() + 1)) * (drawnPoints.size() + 1);

		float value;
		double ratio;
		// An empty or inverted range falls back to one pixel per unit instead of dividing by zero.
		if (maxValue - minValue > 0)
			ratio = (float) ((double) plotHeight / (maxValue - minValue));
		else
			ratio = 1f;
		value = (float) (plotHeight - ratio * (glucose - minValue));

		return new DisplayItem(context, (int) x, (int) value);
	}

	private void initResources()
	{
		dataSource = DataManager.getInstance();

		drawnPoints = new Vector<DisplayItem>();

		// Animates the point radius from 0 up to circleSize; onDraw reads it through
		// animatedOffset.
		animator = ValueAnimator.ofFloat(0, circleSize);

		animator.setDuration(animationDuration);

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {

				Float animatedValue = (Float) animation.getAnimatedValue();
				// The value is truncated to an int before use, so the radius grows in whole
				// pixels.
				updateOffset(animatedValue.intValue());
			}

		});
		
		Typeface typeface1 = Typeface.createFromAsset(context.getAssets(), "fonts/avenir-roman.otf");
		typeface = Typeface.create(typeface1, Typeface.BOLD);

		insulinPoints = new Vector<AveragedValue>();
		carbPoints = new Vector<AveragedValue>();
		insulinRowHeight = context.getResources().getDimension(R.dimen.overlay_insulin_height);
		carbRowHeight = context.getResources().getDimension(R.dimen.overlay_carb_height);
		rowGapHeight = context.getResources().getDimension(R.dimen.overlay_insulin_carb_gap);
	}

	/**
	 * Scales both axes to newWidth, so the result is always square whatever the source's aspect
	 * ratio; e.g. an 80 by 40 bitmap with newWidth 40 gets sx 0.5 and sy 1.0 and becomes 40 by 40.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, float newWidth)
	{
		final float bitmapWidth = bitmap.getWidth();
		final float bitmapHeight = bitmap.getHeight();

		final float sx = newWidth/bitmapWidth;
		final float sy = newWidth/bitmapHeight;

		final Matrix matrix = new Matrix();

		matrix.postScale(sx, sy);

		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * pts holds x,y pairs; each segment is clipped to the canvas height before it is added. With
	 * closed set the segments join into one outline that returns to the first point unclipped;
	 * otherwise each segment starts its own subpath.
	 */
	protected void drawPolyline(Canvas canvas, float[] pts, Paint paint,
			boolean closed) {
		Path path = new Path();
		int height = canvas.getHeight();
		int width = canvas.getWidth();
		if (pts.length < 4) {
			return;
		}
		float[] pt = clipSegment(pts[0], pts[1], pts[2], pts[3], height, width);
		path.moveTo(pt[0], pt[1]);
		path.lineTo(pt[2], pt[3]);
		for (int i = 4, len = pts.length; i < len; i += 2) {
			// Segments with both ends above the top or both below the bottom are dropped; in
			// closed mode the next lineTo then joins straight from the last kept end.
			if (pts[i - 1] < 0 && pts[i + 1] < 0) {
				continue;
			}
			if (pts[i - 1] > height && pts[i + 1] > height) {
				continue;
			}
			pt = clipSegment(pts[i - 2], pts[i - 1], pts[i], pts[i + 1],
					height, width);
			if (!closed) {
				path.moveTo(pt[0], pt[1]);
			}
			path.lineTo(pt[2], pt[3]);
		}
		if (closed) {
			path.lineTo(pts[0], pts[1]);
		}
		canvas.drawPath(path, paint);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

		// The line is stroked before the points are filled so the circles cover the joints.
		if (mode == 1)
		{
            // Draw lines
            paint.setStrokeWidth(5f);
            paint.setColor(lineColor);
            paint.setStyle(Paint.Style.STROKE);

            if (graphPath != null)
                canvas.drawPath(graphPath, paint);

            paint.setStyle(Paint.Style.FILL);


            // Draw points
            for (int i = 0; i < drawnPoints.size(); i++)
            {
                DisplayItem point = drawnPoints.get(i);

                // The priority field holds the colour chosen from the event level in rebuildGraph.
                paint.setColor(point.getPriority());
                switch (point.getShape())
                {
                    case DIAMOND:
                        float[] temp = new float[8];
                        // animatedOffset is the current radius, so points grow from nothing after
                        // each rebuild.
                        drawDiamond(canvas, paint, temp, point.getOriginX(),
                                point.getOriginY(), animatedOffset);
                        break;
                    default:

                        canvas.drawCircle(point.getOriginX(), point.getOriginY(), animatedOffset, paint);
                }

                paint.setColor(whiteColor);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(labelTextSize);
                paint.setTypeface(typeface);
                // The value label is drawn in white centred on the point, after the shape so it
                // stays on top.
                if (point.getDisplayValue() != null)
                    canvas.drawText(point.getDisplayValue(), point.getOriginX(),
                            point.getOriginY() - (paint.descent() + paint.ascent()) / 2,
                            paint);

                // loose icons are centred on the point, mini icons sit at its lower right
                switch (point.getSelectedIndex())
                {
                    case 18:
                        canvas.drawBitmap(looseNoteIIcon,  point.getOriginX() - looseNoteIIcon.getWidth() / 2, point.getOriginY() - looseNoteIIcon.getHeight() / 2, null);
                        break;
                    case 70:
                        canvas.drawBitmap(miniNoteIIcon, point.getOriginX() + notePadding - miniNoteIIcon.getWidth() / 2, point.getOriginY() + notePadding - miniNoteIIcon.getHeight()/2, null);
                        break;
                    case 19:
                        canvas.drawBitmap(looseNoteCIcon,  point.getOriginX() - looseNoteCIcon.getWidth() / 2, point.getOriginY() - looseNoteCIcon.getHeight() / 2, null);
                        break;
                    case 71:
                        canvas.drawBitmap(miniNoteCIcon, point.getOriginX() + notePadding - miniNoteCIcon.getWidth() / 2, point.getOriginY() + notePadding - miniNoteCIcon.getHeight()/2, null);
                        break;
                    case 17:
						canvas.drawBitmap(looseNoteIcIcon,  point.getOriginX() - looseNoteIcIcon.getWidth() / 2, point.getOriginY() - looseNoteIcIcon.getHeight() / 2, null);
						break;
                    case 69:
						canvas.drawBitmap(miniNoteIcIcon, point.getOriginX() + notePadding - miniNoteIcIcon.getWidth() / 2, point.getOriginY() + notePadding - miniNoteIcIcon.getHeight()/2, null);
						break;
                    case 68:
                        canvas.drawBitmap(miniPlaneIcon,  point.getOriginX() + notePadding - miniPlaneIcon.getWidth() / 2, point.getOriginY() + notePadding - miniPlaneIcon.getHeight()/2, null);
                        break;
					case 74:
						canvas.drawBitmap(hkIcon,  point.getOriginX() + notePadding - hkIcon.getWidth() / 2, point.getOriginY() + notePadding - hkIcon.getHeight()/2, null);
						break;

                    case 73:
                        canvas.drawBitmap(looseMedsColorIcon, point.getOriginX() - looseMedsIcon.getWidth() / 2, point.getOriginY() - looseMedsColorIcon.getHeight() / 2, null);
                        break;
					case 55:
						if(hasCarbRow)
							canvas.drawBitmap(looseFoodColorIcon, point.getOriginX() - looseFoodColorIcon.getWidth() / 2, point.getOriginY() - looseFoodColorIcon.getHeight() / 2, null);
						else
							canvas.drawBitmap(looseFoodIcon, point.getOriginX() - looseFoodIcon.getWidth() / 2, point.getOriginY() - looseFoodIcon.getHeight() / 2, null);
						break;
                    case 44:
                        canvas.drawBitmap(looseActivityIcon, point.getOriginX() - looseActivityIcon.getWidth() / 2, point.getOriginY() - looseActivityIcon.getHeight() / 2, null);
                        break;
                    case 22:
                        canvas.drawBitmap(looseNoteIcon, point.getOriginX() - looseNoteIcon.getWidth() / 2, point.getOriginY() - looseNoteIcon.getHeight() / 2, null);
                        break;
                    case 33:
                        canvas.drawBitmap(loosePhotoIcon, point.getOriginX() - loosePhotoIcon.getWidth() / 2, point.getOriginY() - loosePhotoIcon.getHeight() / 2, null);
                        break;
                    case 7:
						canvas.drawBitmap(miniInsulinIcon, point.getOriginX() + notePadding - miniInsulinIcon.getWidth() / 2, point.getOriginY() + notePadding - miniInsulinIcon.getHeight() / 2, null);
						break;
                    case 66:
                        canvas.drawBitmap(looseMedsIcon, point.getOriginX() - looseMedsIcon.getWidth() / 2, point.getOriginY() - looseMedsIcon.getHeight() / 2, null);
                        break;
					case 6:
						if(hasCarbRow) {
							canvas.drawBitmap(miniFoodColorIcon, point.getOriginX() + notePadding - miniFoodColorIcon.getWidth() / 2, point.getOriginY() + notePadding - miniFoodColorIcon.getHeight() / 2, null);
						}
						else
							canvas.drawBitmap(miniFoodIcon, point.getOriginX() + notePadding - miniFoodIcon.getWidth() / 2, point.getOriginY() + notePadding - miniFoodIcon.getHeight() / 2, null);
						break;
                    case 5:
                        canvas.drawBitmap(miniActivityIcon, point.getOriginX() + notePadding - miniActivityIcon.getWidth() / 2, point.getOriginY() + notePadding - miniActivityIcon.getHeight()/2, null);
                        break;
                    case 4:
                        canvas.drawBitmap(miniNoteIcon, point.getOriginX() + notePadding - miniNoteIcon.getWidth() / 2, point.getOriginY() + notePadding - miniNoteIcon.getHeight()/2, null);
                        break;
                    case 72:
                        canvas.drawBitmap(miniInsulinColorIcon, point.getOriginX() + notePadding - miniInsulinColorIcon.getWidth() / 2, point.getOriginY() + notePadding - miniInsulinColorIcon.getHeight() / 2, null);
                        break;
                    case 16:
                        canvas.drawBitmap(miniPhotoIcon, point.getOriginX() + notePadding - miniPhotoIcon.getWidth() / 2, point.getOriginY() + notePadding - miniPhotoIcon.getHeight() / 2, null);
                        break;
                }
            }
        }

        // Overlay rows are drawn in every mode, after the points so they cover any point reaching
        // into them.
        drawOverlays(canvas);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e) {
		// Only finger lifts are handled; every event is consumed by returning true, which Android
		// needs on ACTION_DOWN for the later ACTION_UP to arrive here.
		int mActionType = e.getActionMasked();

		int x = (int) e.getX();
		int y = (int) e.getY();

		switch (mActionType)
		{
			case MotionEvent.ACTION_UP:

			case MotionEvent.ACTION_POINTER_UP:
		        int numPoints = drawnPoints.size();

		        for (int i = 0; i < numPoints; i++)
		        {
			        DisplayItem point = drawnPoints.get(i);

			        // Hit boxes are squares of side 2*circleSize around each point, using the full
			        // radius rather than the animated one, so a tap counts even mid-animation.
			        Rect rect = new Rect((int) (point.getOriginX() - circleSize), (int) (point.getOriginY() - circleSize),
					        (int) (point.getOriginX() + circleSize), (int) (point.getOriginY() + circleSize));

			        if (rect.contains(x, y))
			        {
				        if (host != null)
				        {
					        ZoomOverlayFragment dialog = ((ZoomOverlayFragment)host.getParentFragment());

					        // Graph points pass their index in drawnPoints; every point whose box
					        // holds the tap calls showPage, so overlapping points each call it in
					        // turn.
					        if (dialog != null)
						        dialog.showPage(i);
				        }
			        }
		        }

		        for (int i = 0; i < insulinPoints.size(); i++) {
		        	AveragedValue point = insulinPoints.get(i);
		        	if (point != null) {
		        	// The box is centred on the label's x (getMinValue) and the row top stored by
		        	// drawOverlays (getMaxValue), not on the label's middle.
		        	Rect rect = new Rect(
                                (int) (point.getMinValue() - circleSize),
                                (int) (point.getMaxValue() - circleSize),
                                (int) (point.getMinValue() + circleSize),
							    (int) (point.getMaxValue() + circleSize));

				        if (rect.contains(x, y))
				        {
					        if (host != null)
					        {
						        ZoomOverlayFragment dialog = ((ZoomOverlayFragment)host.getParentFragment());

						        if (dialog != null)
							        dialog.showPage(point.getTag());
					        }
				        }
		        	}
		        }

		        for (int i = 0; i < carbPoints.size(); i++) {
		        	AveragedValue point = carbPoints.get(i);
		        	if (point != null) {
			        	Rect rect = new Rect((int) (point.getMinValue() - circleSize),
					                (int) (point.getMaxValue() - circleSize),
			                        (int) (point.getMinValue() + circleSize),
			                        (int) (point.getMaxValue() + circleSize));

				        if (rect.contains(x, y))
				        {
					        if (host != null)
					        {
						        ZoomOverlayFragment dialog = ((ZoomOverlayFragment) host.getParentFragment());

						        if (dialog != null)
							        dialog.showPage(point.getTag());
					        }
				        }
		        	}
		        }

		        break;
		}

		invalidate();

		return true;
	}

	/**
	 * outcome becomes the filter type. plotHeight and the value range are changed in place, so
	 * setSize and setRange must be called again before each call or the rows are subtracted and
	 * the range padded twice. points must be set first in mode 1.
	 */
	public void updateLayout(int outcome, int mode, boolean hasInsulinRow, boolean hasCarbRow)
	{
		filterType = outcome;
		this.mode = mode;

		this.hasInsulinRow = hasInsulinRow;
		this.hasCarbRow = hasCarbRow;

		if (hasInsulinRow && hasCarbRow) {
			plotHeight -= insulinRowHeight + carbRowHeight + rowGapHeight * 2;
		} else if (hasInsulinRow && !(hasCarbRow)) {
			plotHeight -= (insulinRowHeight + rowGapHeight);
		} else if (!(hasInsulinRow) && hasCarbRow) {
			plotHeight -= (carbRowHeight + rowGapHeight);
		}

		// Padding is two point radii converted to data units, added twice at the top and once at
		// the bottom so circles near either edge stay inside. Example: plotHeight 600, range 50 to
		// 350 (ratio 2) and circleSize 30 give scale 30, so the range becomes 20 to 410.
		double ratio;
		if (maxValue - minValue > 0)
			ratio = (float) ((double) plotHeight / (maxValue - minValue));
		else
			ratio = 1f;

		double scale = circleSize / ratio * 2;
		maxValue = maxValue + scale * 2;
		minValue = minValue - scale;

		rebuildGraph();
	}

	/**
	 * The vector is stored as given; rebuildGraph reads it later, so changes made by the caller
	 * before that show up in the graph.
	 */
	public void setPoints(Vector<DisplayItem> points)
	{
		this.points = points;
	}

	/**
	 * Resets both plot dimensions; updateLayout later subtracts the overlay rows from the height.
	 */
	public void setSize(int width, int height) {
		plotWidth = width;
		plotHeight = height;
	}

	/**
	 * Raw range before padding; updateLayout widens it in place.
	 */
	public void setRange(double min, double max) {
		minValue = min;
		maxValue = max;
	}

}
