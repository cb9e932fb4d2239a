/*
 * Plots one day of glucose events as coloured circles or diamonds joined by a line, with small or
 * loose icons that mark each event's attached items, and opens a dialog when a point is tapped.
 * setViewport and setValueRange set the coordinate space, and setDateTime reads the day's events
 * from DataManager. It turns each event into a DisplayItem in dayPoints and builds chartPath, and
 * onDraw then renders both using the radius the animator grows. On touch or selectDay,
 * findOverlapping gathers the points that crowd the tapped one. More than one opens
 * ZoomOverlayFragment, a single point opens the paged DayOverlayPager dialog.
 */
package app.util;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.analytics.AnalyticsProxy;
import app.model.EventSet;
import app.model.GlucoseRecord;
import app.model.LocaleContextActivity;
import app.model.PersistentRecord;
import app.model.ReadingEntry;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Vector;

import app.chart.PointShape;

/**
 * This class handles the operation of sorting the readings/glucose values
 * spanning over a day and plotting it in a linear chart.
 *
 */
public class ChartOverlay extends View implements ActivityCallbacks  {

	/**
	 * Used to read resources, inflate dialogs and, by cast, to reach the Activity or
	 * FragmentActivity hosting the dialogs.
	 */
	private Context context;

	/**
	 * Sizes and colours are static, so the constructor's resource values are shared by every
	 * instance and the latest one constructed wins; the literals here are only used until then.
	 */
	private static float circleSize = 50;
	private static float noteCircleSize = 20;
	private static float notePadding = 43;
	private static float textSize = 30;
	private static int textColorWhite = -1;
	private static int lineColor = -1;
	private static int animDuration = 100;
	/**
	 * Icon bitmaps, all static and replaced on each construction: the mini ones are scaled to the
	 * note circle's diameter and drawn at the point's lower right, and the loose ones are scaled
	 * to the main circle's diameter and drawn centred on the point.
	 */
	private static Bitmap miniNoteIcon;
	private static Bitmap miniActivityIcon;
	private static Bitmap miniFoodIcon;
	private static Bitmap miniInsulinIcon;
	private static Bitmap miniPhotoIcon;
	private static Bitmap miniLocationIcon;
	private static Bitmap miniPlaneIcon;
	private static Bitmap miniNoteIconI;
	private static Bitmap miniNoteIconA;
	private static Bitmap miniNoteIconC;
	private static Bitmap miniFoodColorIcon;
	private static Bitmap miniInsulinColorIcon;
	private static Bitmap looseNoteIcon;
	private static Bitmap looseActivityIcon;
	private static Bitmap looseFoodIcon;
	private static Bitmap looseMedsIcon;
	private static Bitmap loosePhotoIcon;
	private static Bitmap looseLocationIcon;
	private static Bitmap looseNoteIconIc;
	private static Bitmap looseNoteIconI;
	private static Bitmap looseNoteIconC;
	private static Bitmap looseMedsColorIcon;
	private static Bitmap looseFoodColorIcon;
	private static Bitmap miniHeartIcon;
	/**
	 * Points for the current day in the order setDateTime added them; touch indices, selectDay
	 * indices and pager positions all refer to this order.
	 */
	private Vector<DisplayItem> dayPoints;
	/**
	 * Result of the last findOverlapping call, rebuilt on each tap.
	 */
	private Vector<DisplayItem> overlapPoints;
	private DataManager dataManager;
	/**
	 * Glucose range mapped to the view's height by toPoint; maxValue equal to minValue would
	 * divide by zero there.
	 */
	private double minValue;
	private double maxValue;
	/**
	 * Day last passed to setDateTime, reused when options or size change.
	 */
	private long dayTime;
	/**
	 * 1 plots the day, 2 draws nothing and ignores touches, and 3 only changes the empty-state
	 * text.
	 */
	private int chartMode;
	private int viewWidth;
	private int viewHeight;
	private Path chartPath;
	private boolean isUserMajor;
	private Dialog dialog;
	private ValueAnimator radiusAnimator;
	/**
	 * Current drawn size of every point, driven from 0 to circleSize by radiusAnimator.
	 */
	float radius = circleSize;
	private ViewPager viewPager;
	private DayOverlayPager pagerAdapter;
	/**
	 * 6 lets every event through the filter in setDateTime; any other value keeps only events
	 * whose LocaleContextActivity has that major index.
	 */
	private int filterMode = 6;
	private Typeface typeface;
	private boolean useMgDl;
	private boolean useMmol;
	private OnyxTextView emptyText;
	
	/**
	 * =========================================================================
	 * Constructor related methods
	 * =========================================================================
	 */

	/**
	 * Constructor which creates this view
	 * 
	 * @param context
	 * @param layoutView
	 */
	public ChartOverlay(Context context, View layoutView, boolean useMgDl, boolean useMmol) {
		super(context);
		this.context = context;
		this.useMgDl = useMgDl;
		this.useMmol = useMmol;
		// Dimensions are read before any icon is scaled, because each scaleBitmap call below uses
		// noteCircleSize or circleSize.
		circleSize = this.context.getResources().getDimension(R.dimen.one_day_circle_size);
		noteCircleSize = this.context.getResources().getDimension(R.dimen.one_day_note_circle_size);
		notePadding = this.context.getResources().getDimension(R.dimen.one_day_note_padding);
		textSize = this.context.getResources().getDimension(R.dimen.one_day_text_size);
		textColorWhite = this.context.getResources().getColor(R.color.white);
		emptyText = (OnyxTextView) layoutView.findViewById(R.id.one_day_no_readings);
		lineColor = this.context.getResources().getColor(R.color.one_day_line);
		miniNoteIcon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_mini_note);
		// Each decode is followed by a rescale to a square of 2*noteCircleSize, so a dimension of
		// 20 gives a 40 by 40 icon whatever the drawable's own size.
		miniNoteIcon = scaleBitmap(miniNoteIcon, 2*noteCircleSize);
		miniActivityIcon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_mini_activity);
		miniActivityIcon = scaleBitmap(miniActivityIcon, 2*noteCircleSize);
		miniFoodIcon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_mini_food);
		miniFoodIcon = scaleBitmap(miniFoodIcon, 2*noteCircleSize);
		miniInsulinIcon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_mini_insulin);
		miniInsulinIcon = scaleBitmap(miniInsulinIcon, 2*noteCircleSize);
		miniPhotoIcon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_mini_photo);
		miniPhotoIcon = scaleBitmap(miniPhotoIcon, 2*noteCircleSize);
		miniLocationIcon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_mini_location);
		miniLocationIcon = scaleBitmap(miniLocationIcon, 2*noteCircleSize);
		// Loose icons use the main circle's diameter, so they cover the circle they are drawn on.
		looseNoteIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.loose_note);
		looseNoteIcon = scaleBitmap(looseNoteIcon, 2*circleSize);
		looseActivityIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.loose_activity);
		looseActivityIcon = scaleBitmap(looseActivityIcon, 2 * circleSize);
		looseFoodIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.loose_food);
		looseFoodIcon = scaleBitmap(looseFoodIcon, 2 * circleSize);
		looseMedsIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.loose_meds);
		looseMedsIcon = scaleBitmap(looseMedsIcon, 2 * circleSize);
		loosePhotoIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.loose_photo);
		loosePhotoIcon = scaleBitmap(loosePhotoIcon, 2 * circleSize);
		looseLocationIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.loose_location);
		looseLocationIcon = scaleBitmap(looseLocationIcon, 2 * circleSize);
		miniPlaneIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_mini_white_plane);
		miniPlaneIcon = scaleBitmap(miniPlaneIcon, 2 * noteCircleSize);
		looseNoteIconIc = BitmapFactory.decodeResource(this.getResources(), R.drawable.loose_note_ic);
		looseNoteIconIc = scaleBitmap(looseNoteIconIc, 2*circleSize);
		miniNoteIconI = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_mini_note_ic);
		miniNoteIconI = scaleBitmap(miniNoteIconI, 2*noteCircleSize);
		looseNoteIconI = BitmapFactory.decodeResource(this.getResources(), R.drawable.loose_note_i);
		looseNoteIconI = scaleBitmap(looseNoteIconI, 2*circleSize);
		miniNoteIconA = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_mini_note_i);
		miniNoteIconA = scaleBitmap(miniNoteIconA, 2*noteCircleSize);
		looseNoteIconC = BitmapFactory.decodeResource(this.getResources(), R.drawable.loose_note_c);
		looseNoteIconC = scaleBitmap(looseNoteIconC, 2*circleSize);
		miniNoteIconC = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_mini_note_c);
		miniNoteIconC = scaleBitmap(miniNoteIconC, 2*noteCircleSize);
		looseMedsColorIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.loose_meds_color);
		looseMedsColorIcon = scaleBitmap(looseMedsColorIcon, 2 * circleSize);
		looseFoodColorIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.loose_food_color);
		looseFoodColorIcon = scaleBitmap(looseFoodColorIcon, 2 * circleSize);
		miniFoodColorIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_mini_food_color);
		miniFoodColorIcon = scaleBitmap(miniFoodColorIcon, 2*noteCircleSize);
		miniInsulinColorIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_mini_insulin_color);
		miniInsulinColorIcon = scaleBitmap(miniInsulinColorIcon, 2*noteCircleSize);
		miniHeartIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_mini_heart);
		miniHeartIcon = scaleBitmap(miniHeartIcon, 2*noteCircleSize);
		// initView runs last, since the animator it creates needs the circleSize read above.
		initView();
	}

	/**
	 * =========================================================================
	 * Events (Private Methods)
	 * =========================================================================
	 */

	/**
	 * Shows the paged day overlay dialog for a single selected point.
	 *
	 */
	private void showOverlayDialog(Vector<DisplayItem> overlapPoints, int currentItem) {

		// Kept in a field so dismissDialog and setBlurredBackground can reach it.
		dialog = new Dialog(context, R.style.ZoomDailog);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.day_overlay_pager, null);

		ImageView navLeft = (ImageView) layout.findViewById(R.id.navigationLeft);
		ImageView navRight = (ImageView) layout.findViewById(R.id.navigationRight);

		// With a single point there is nothing to page to, so both arrows are hidden but still
		// take up their space.
		int visibility = View.VISIBLE;
		if (overlapPoints.size() == 1) {
			visibility = View.INVISIBLE;
		}
		navLeft.setVisibility(visibility);
		navRight.setVisibility(visibility);

		dialog.setContentView(layout);
		dialog.setTitle(null);
		// Must run after the dialog exists and has its content, since it sets the dialog window's
		// background.
		setBlurredBackground();
		viewPager = (ViewPager) dialog.findViewById(R.id.myviewpager);
		// The adapter is given the whole day list, so paging moves through every point of the day
		// starting at currentItem.
		pagerAdapter = new DayOverlayPager(context, dayPoints, dataManager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(currentItem);
		// The page count passed here is the day's point count, matching the adapter.
		DayOverlayNavigator.setupNavigation(viewPager, dialog, dayPoints.size(), context);
		dialog.show();
		AnalyticsProxy.sendEventWithProperties(getContext(), "ScatterPlotChart", "ModalDayView", "Reading");
	}

	/**
	 * Orders overlapPoints by the time of the event each point refers to through getColumn,
	 * earliest first; equal times compare as 0, so their order may shift.
	 */
	private void sortOverlapByTime() {
		if (overlapPoints != null && overlapPoints.size() > 0) {
			Collections.sort(overlapPoints, new Comparator<DisplayItem>() {
				@Override
				public int compare(DisplayItem o1, DisplayItem o2) {
					EventSet event1 = dataManager.getEvent(o1.getColumn());
					EventSet event2 = dataManager.getEvent(o2.getColumn());
					if(event1.getTimeMillis() < event2.getTimeMillis()){
						return -1;
					}
					else if(event1.getTimeMillis() == event2.getTimeMillis()){
						return 0;
					}
					else{
						return +1;
					}
				}
			});
		}
	}

	/**
	 * postInvalidate is used so the animator's updates schedule a redraw without calling onDraw
	 * directly.
	 */
	private void setRadius(float newRadius) {
		radius = newRadius;
		postInvalidate();
	}

	/**
	 * Clips the segment (x0, y0)-(x1, y1) to the vertical range of the canvas,
	 * keeping the x coordinates within [0, width].
	 */
	private static float[] clipLine( float x0, float y0, float x1, float y1,int height,int width) {
		// w is the segment's slope and offset is w*x0, so t = x0 + (height - y0)/w is the x where
		// the line crosses y = height, and the -y0 form gives the crossing at y = 0.
		float t, w, offset;
		float startX = x0;
		float startY = y0;
		// The start point is moved first; the end point is handled separately below, so a segment
		// leaving the canvas at both ends is clipped at both.
		if (y0 > height) {
			w = (y1 - y0) / (x1 - x0);
			offset = w * x0;
			t = (height - y0 + offset) / w;
			// If the crossing lies left of x = 0 or right of width, the point is instead pinned to
			// that vertical edge at the line's y there: y0 - offset at x = 0, or y0 + w*(width -
			// x0) at x = width.
			if (t < 0) {
				startY = y0 - offset;
				startX = 0;
			} else if (t > width) {
				startY = w * width + y0 - offset;
				startX = width;
			} else {
				startX = t;
				startY = height;
			}
		}
		else if (y0 < 0) {
			w = (y1 - y0) / (x1 - x0);
			offset = w * x0;
			t = (-y0 + offset) / w;
			if (t < 0) {
				startY = y0 - offset;
				startX = 0;
			} else if (t > width) {
				startY = w * width + y0 - offset;
				startX = width;
			}
			else
			{
				startX = t;
				startY = 0;
			}
		}
		// Example: from (0, 100) to (100, 300) with height 200, w = 2 and offset = 0, so t = (200
		// - 0 + 0)/2... with y0 = 100 this is (200 - 100)/2 = 50, giving an end point of (50,
		// 200).
		if (y1 > height) {
			w = (y1 - y0) / (x1 - x0);
			offset = w * x0;
			t = (height - y0 + offset) / w;
			if (t < 0) {
				y1 = y0 - offset;
				x1 = 0;
			} else if (t > width) {
				y1 = w * width + y0 - offset;
				x1 = width;
			}
			else
			{
				x1 = t;
				y1 = height;
			}
		} else if (y1 < 0) {
			w = (y1 - y0) / (x1 - x0);
			offset = w * x0;
			t = (-y0 + offset) / w;
			if (t < 0) {
				y1 = y0 - offset;
				x1 = 0;
			} else if (t > width) {
				y1 = w * width + y0 - offset;
				x1 = width;
			}
			else
			{
				x1 = t;
				y1 = 0;
			}
		}
		// Returns the clipped start then the clipped end as x, y pairs.
		return new float[] { startX, startY, x1, y1 };
	}

	/**
	 * Hit boxes are squares of half-side circleSize around each point, the same boxes used for
	 * touches.
	 */
	private void findOverlapping(int index) {
		DisplayItem point = dayPoints.get(index);
		overlapPoints = new Vector<DisplayItem>();
		int pointSize = dayPoints.size();
		Rect rect = new Rect((int) (point.getOriginX() - circleSize),
				(int) (point.getOriginY() - circleSize),
				(int) (point.getOriginX() + circleSize),
				(int) (point.getOriginY() + circleSize));
		// The tapped point is always first, so a lone point gives a vector of size one and the
		// caller opens the single-point dialog.
		overlapPoints.add(point);
		// Scanning forward chains overlaps: each new match becomes the box the next point is
		// tested against. Rect.intersects leaves the boxes as they are.
		Rect tempUnion = rect;
		for (int i = index + 1; i < pointSize; i++) {
			DisplayItem temp = dayPoints.get(i);
			Rect temprect = new Rect((int) (temp.getOriginX() - circleSize),
					(int) (temp.getOriginY() - circleSize),
					(int) (temp.getOriginX() + circleSize),
					(int) (temp.getOriginY() + circleSize));
			if (Rect.intersects(tempUnion, temprect)) {
				overlapPoints.add(temp);
				tempUnion = temprect;
			}
		}
		// The backward scan chains from the tapped point in the same way, reusing rect as its
		// moving box.
		if (index > 0) {
			for (int i = index - 1; i >= 0; i--) {
				DisplayItem temp = dayPoints.get(i);
				Rect temprect = new Rect((int) (temp.getOriginX() - circleSize),
						(int) (temp.getOriginY() - circleSize),
						(int) (temp.getOriginX() + circleSize),
						(int) (temp.getOriginY() + circleSize));
				if (Rect.intersects(rect, temprect)) {
					overlapPoints.add(temp);
					rect = temprect;
				}
			}
		}

		// Only a real cluster is widened: after sorting by time, the earliest and latest times
		// become a window, and every day point whose event time falls inside it is taken, in
		// dayPoints order. Example: overlapping points at 08:00 and 09:00 also pull in a point at
		// 08:30 that sits elsewhere on the chart.
		int overlapSize = overlapPoints.size();
		if(overlapSize > 1){
			sortOverlapByTime();
			// The sort above and the time bounds both read the events through getColumn.
			EventSet firstEvent = dataManager.getEvent(overlapPoints.get(0).getColumn());
			EventSet lastEvent = dataManager.getEvent(overlapPoints.get(overlapSize - 1).getColumn());
			long firstTime = firstEvent.getTimeMillis();
			long lastTime = lastEvent.getTimeMillis();
			Vector<DisplayItem> timeOverlaps = new Vector<DisplayItem>();
			for(DisplayItem diItem : dayPoints){
				EventSet tempEvent = dataManager.getEvent(diItem.getColumn());
				long tempTime = tempEvent.getTimeMillis();
				if(tempTime >= firstTime && tempTime <= lastTime){
					timeOverlaps.add(diItem);
				}
			}
			overlapPoints = timeOverlaps;
		}
	}
	
	private void drawDiamond(Canvas canvas, Paint graphPaint, float[] points,
			float xCenter, float yCenter, float size) {

		// Vertices run top, left, bottom, right around the centre, each size away, and the array
		// must hold at least 8 floats.
		points[0] = xCenter;
		points[1] = yCenter - size;
		points[2] = xCenter - size;
		points[3] = yCenter;
		points[4] = xCenter;
		points[5] = yCenter + size;
		points[6] = xCenter + size;
		points[7] = yCenter;
		drawPolyline(canvas, points, graphPaint, true);
	}

	/**
	 * Maps a time of day and a glucose value to a point in view coordinates.
	 */
	private DisplayItem toPoint(long millis, double v) {
		// The value is passed through scaleGlucose before mapping, so minValue and maxValue must
		// be in the same units as its result.
		v = dataManager.scaleGlucose(v);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		// Only the hour, minute and second of the time are kept and shifted by 1 hour 5 minutes;
		// xFinal is 25:08 on the same lenient date, so the x axis spans 25 h 8 min. Example: 12:00
		// becomes 13:05, 47,100,000 ms of a 90,480,000 ms span, which on a 1000 px view gives x
		// 520.
		double xValue = (double) new GregorianCalendar(0, 0, 0, calendar.get(Calendar.HOUR_OF_DAY) + 1, calendar.get(Calendar.MINUTE) + 5, calendar.get(Calendar.SECOND)).getTime().getTime();
		double xInitial = (double) new GregorianCalendar(0, 0, 0, 0, 0, 0).getTimeInMillis();
		double xFinal = (double) new GregorianCalendar(0, 0, 0, 25, 8, 0).getTimeInMillis();
		float width = (float) ((viewWidth/(xFinal-xInitial))*(xValue-xInitial));

		int[] pos = new int[2];
		pos[0] = (int) width;
		// The y axis is flipped so higher values sit higher. Example: height 600, range 20 to 280,
		// value 150 gives 600 - (600/260)*130 = 300.
		pos[1] = (int) (float) (viewHeight - (float) (viewHeight /(maxValue - minValue))*(v - minValue));
		return new DisplayItem(context, pos[0], pos[1]);
	}

	private void initView() {
		dataManager = DataManager.getInstance();
		isUserMajor = dataManager.getLogger().isUserMajor();
		dayPoints = new Vector<DisplayItem>();
		// Each setDateTime in chart mode 1 restarts this, so points grow from nothing to
		// circleSize over animDuration ms.
		radiusAnimator = ValueAnimator.ofFloat(0, circleSize);
		radiusAnimator.setDuration(animDuration);
		radiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Float value = (Float) animation.getAnimatedValue();
				// The animated value is truncated to a whole number before it becomes the radius.
				setRadius(value.intValue());
			}
		});
		// The bold face of this asset font is used for the value text drawn inside the points.
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/avenir-roman.otf");
		typeface = Typeface.create(typeface, Typeface.BOLD);
	}


	/**
	 * Scales the bitmap to a square of the given size.
	 */
	private Bitmap scaleBitmap(Bitmap bm, float newWidth) {

		// Width and height are scaled separately to newWidth, so a non-square source is stretched
		// to a square.
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newWidth) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,matrix, true);
		return resizedBitmap;
	}
	
	/**
	 * Shows the zoom dialog listing the overlapping points.
	 *
	 */
	private void showOverlapDialog(Vector<DisplayItem> overlapPoints, int currentItem) {
		// The host context is cast to FragmentActivity to show the fragment, so this view must
		// live in one.
		ZoomOverlayFragment zoomDailog = ZoomOverlayFragment.newInstance(overlapPoints);
		zoomDailog.setSelection(filterMode, chartMode, useMgDl, useMmol);
		zoomDailog.show(((FragmentActivity) context).getSupportFragmentManager(), "zoom_dailog");
		AnalyticsProxy.sendEventWithProperties(getContext(), "ScatterPlotChart", "ModalDayView", "ReadingOverlap");
	}

	/* =========================================================================
	 * Public methods
	 * =========================================================================
	 */

	/**
	 * 
	 * Opens the dialog for the point at the given index in the chart.
	 * 
	 * @param index
	 */
	public void selectDay(int index) {
		// index must be a valid position in dayPoints; the same cluster and dialog rules as a tap
		// apply.
		if (dayPoints != null) {
			findOverlapping(index);
			if (overlapPoints.size() > 1) {
				showOverlapDialog(overlapPoints, 0);
			} else {
				showOverlayDialog(dayPoints, index);
			}
		}
	}

	/**
	 * Returns the points currently plotted.
	 * 
	 */
	public Vector<DisplayItem> getOverlayDayList() {
		return dayPoints;
	}

	/**
	 * Stores the options and rebuilds the chart for the day already shown.
	 */
	public void setOptions(int filterMode, int chartMode, boolean useMgDl, boolean useMmol) {
		this.filterMode = filterMode;
		this.chartMode = chartMode;
		this.useMgDl = useMgDl;
		this.useMmol = useMmol;
		setDateTime(dayTime, chartMode, filterMode, useMgDl, useMmol);
	}

	public void dismissDialog() {
		// Both dismiss and cancel are called, so a cancel listener on the dialog would also run.
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
		}
	}

	protected void drawPolyline(Canvas canvas, float[] points,
                                Paint graphPaint, boolean closed) {
		Path tempPath = new Path();
		int height = canvas.getHeight();
		int width = canvas.getWidth();
		float[] intersection;

		// At least one x, y pair beyond the first is needed to form a segment.
		if (points.length < 4)
			return;

		// The first segment is always drawn, clipped; later segments wholly above or below the
		// canvas are skipped.
		intersection = clipLine(points[0], points[1], points[2], points[3],height, width);
		tempPath.moveTo(intersection[0], intersection[1]);
		tempPath.lineTo(intersection[2], intersection[3]);
		for (int i = 4; i < points.length; i += 2) {
			// The test uses the y of the previous and current vertex: both below 0 or both above
			// height means the segment lies entirely off the canvas.
			if ((points[i - 1] < 0) && (points[i + 1] < 0)
					|| (points[i - 1] > height) && (points[i + 1] > height)) {
				continue;
			}
			intersection = clipLine(points[i - 2], points[i - 1], points[i],
					points[i + 1], height, width);
			// Open polylines start each segment afresh at its clipped start; closed shapes keep
			// one connected contour.
			if (!closed){
				tempPath.moveTo(intersection[0], intersection[1]);
			}
			tempPath.lineTo(intersection[2], intersection[3]);
		}
		// The closing edge goes back to the unclipped first vertex.
		if (closed){
			tempPath.lineTo(points[0], points[1]);
		}
		canvas.drawPath(tempPath, graphPaint);
	}

	/**
	 * =========================================================================
	 * Event Overriders
	 * =========================================================================
	 */

	@Override
	protected void onDraw(Canvas canvas) {
		super .onDraw(canvas);
		DisplayItem overlayItem;
		Paint graphPaint = new Paint();
		graphPaint.setAntiAlias(true);
		graphPaint.setDither(true);
		graphPaint.setFilterBitmap(true);
		// Mode 2 draws no chart content, after the paint is set up.
		if (chartMode == 2) {
			return;
		}
		if (chartMode == 1) {
			graphPaint.setStrokeWidth(5);
			graphPaint.setColor(lineColor);
			graphPaint.setStyle(Paint.Style.STROKE);
			// The line is drawn first so that every point and icon paints over it.
			if (chartPath != null)
				canvas.drawPath(chartPath, graphPaint);
			graphPaint.setStyle(Paint.Style.FILL);
			// Each point's fill colour comes from getPriority, which setDateTime set from the
			// event's level.
			for (int i = 0; i < dayPoints.size(); i++) {
				overlayItem = dayPoints.get(i);
				graphPaint.setColor(overlayItem.getPriority());
				switch (overlayItem.getShape()) {
					case DIAMOND:
						drawDiamond(canvas, graphPaint, new float[8],
								overlayItem.getOriginX(),
								overlayItem.getOriginY(), radius);
						break;
					default:
						canvas.drawCircle(overlayItem.getOriginX(),
								overlayItem.getOriginY(), radius, graphPaint);
						break;
				}
				graphPaint.setColor(textColorWhite);
				graphPaint.setTextAlign(Paint.Align.CENTER);
				graphPaint.setTextSize(textSize);
				graphPaint.setTypeface(typeface);
				// Half of descent plus ascent is negative, so subtracting it moves the baseline
				// down to centre the text vertically on the point.
				float yTextPadding = (graphPaint.descent() + graphPaint.ascent()) / 2;
				if (overlayItem.getDisplayValue() != null) {
					canvas.drawText(overlayItem.getDisplayValue(),
							overlayItem.getOriginX(), overlayItem.getOriginY()
							- yTextPadding, graphPaint);
				}
				// Points marked visible are moved to the middle of the view after being drawn, so
				// the move takes effect on the next draw and for hit tests after it.
				if (overlayItem.isVisible()) {
					overlayItem.setOriginY(getHeight() / 2);
				}

				// The codes come from setDateTime: 4 to 8 and 16 are item types drawn as mini
				// icons at the lower right, the two-digit codes up to 77 and 17 to 19 are loose
				// icons drawn over the point, and 68 to 74 are further mini icons.
				switch (overlayItem.getSelectedIndex()) {
					case 4:
						canvas.drawBitmap(miniNoteIcon, (overlayItem.getOriginX()+notePadding)
								- (miniNoteIcon.getWidth() / 2), overlayItem.getOriginY()  + notePadding - (miniNoteIcon.getHeight() / 2),null);
						break;
					case 5:
						canvas.drawBitmap(miniActivityIcon, (overlayItem.getOriginX() + notePadding)
								- (miniActivityIcon.getWidth() / 2), (overlayItem.getOriginY()  + notePadding) - (miniActivityIcon.getHeight() / 2),null);
						break;
					case 6:
						if (useMmol) {
							canvas.drawBitmap(miniFoodColorIcon, (overlayItem.getOriginX() + notePadding)
									- (miniFoodColorIcon.getWidth() / 2), (overlayItem.getOriginY() + notePadding) - (miniFoodColorIcon.getHeight() / 2), null);
						}
						else{
							canvas.drawBitmap(miniFoodIcon, (overlayItem.getOriginX()+notePadding)
									- (miniFoodIcon.getWidth() / 2), (overlayItem.getOriginY()+notePadding) - (miniFoodIcon.getHeight() / 2),null);
						}
						break;
					case 7:
						if (isUserMajor) {
							canvas.drawBitmap(miniInsulinIcon, (overlayItem.getOriginX()+notePadding)
									- (miniInsulinIcon.getWidth() / 2), (overlayItem.getOriginY()+notePadding) - (miniInsulinIcon.getHeight() / 2),null);
						}
						else{
							canvas.drawBitmap(miniInsulinIcon, (overlayItem.getOriginX()+notePadding)
									- (miniInsulinIcon.getWidth() / 2), (overlayItem.getOriginY()+notePadding) - (miniInsulinIcon.getHeight() / 2),null);
						}
						break;
					case 16:
						canvas.drawBitmap(miniPhotoIcon, (overlayItem.getOriginX()+notePadding)
								- (miniPhotoIcon.getWidth() / 2), (overlayItem.getOriginY()+notePadding) - (miniPhotoIcon.getHeight() / 2),null);
						break;
					case 8:
						if (isUserMajor) {
							canvas.drawBitmap(miniLocationIcon, (overlayItem.getOriginX()+notePadding)
									- (miniLocationIcon.getWidth() / 2), (overlayItem.getOriginY()+notePadding) - (miniLocationIcon.getHeight() / 2),null);
						}
						break;
					// Loose icons are centred on the point itself, with no notePadding offset.
					case 22:
						canvas.drawBitmap(looseNoteIcon, overlayItem.getOriginX()
								- (looseNoteIcon.getWidth() / 2), overlayItem.getOriginY() - (looseNoteIcon.getHeight() / 2), null);
						break;
					case 44:
						canvas.drawBitmap(looseActivityIcon, overlayItem.getOriginX()
								- (looseActivityIcon.getWidth() / 2), overlayItem.getOriginY() - (looseActivityIcon.getHeight() / 2),null);
						break;
					case 55:
						if (useMmol) {
							canvas.drawBitmap(looseFoodColorIcon, overlayItem.getOriginX()
									- (looseFoodColorIcon.getWidth() / 2), overlayItem.getOriginY() - (looseFoodColorIcon.getHeight() / 2), null);
						}
						else{
							canvas.drawBitmap(looseFoodIcon, overlayItem.getOriginX()
									- (looseFoodIcon.getWidth() / 2), overlayItem.getOriginY() - (looseFoodIcon.getHeight() / 2),null);
						}
						
						break;
					case 66:
						canvas.drawBitmap(looseMedsIcon, overlayItem.getOriginX()
								- (looseMedsIcon.getWidth() / 2), overlayItem.getOriginY() - (looseMedsIcon.getHeight() / 2),null);
						break;
					case 33:
						canvas.drawBitmap(loosePhotoIcon, overlayItem.getOriginX()
								- (loosePhotoIcon.getWidth() / 2), overlayItem.getOriginY() - (loosePhotoIcon.getHeight() / 2),null);
						break;
					case 77:
						if (isUserMajor) {
							canvas.drawBitmap(looseLocationIcon, overlayItem.getOriginX()
									- (looseLocationIcon.getWidth() / 2), overlayItem.getOriginY() - (looseLocationIcon.getHeight() / 2),null);
						}
						break;
					case 68:
						canvas.drawBitmap(miniPlaneIcon, (overlayItem.getOriginX()+notePadding)
								- (miniPlaneIcon.getWidth() / 2), overlayItem.getOriginY() + notePadding - (miniPlaneIcon.getHeight() / 2),null);
						break;
					case 69:
						canvas.drawBitmap(miniNoteIconI, (overlayItem.getOriginX()+notePadding)
								- (miniNoteIconI.getWidth() / 2), overlayItem.getOriginY() + notePadding - (miniNoteIconI.getHeight() / 2),null);
						break;
					case 17:
						canvas.drawBitmap(looseNoteIconIc, overlayItem.getOriginX()
								- (looseNoteIconIc.getWidth() / 2), overlayItem.getOriginY() - (looseNoteIconIc.getHeight() / 2),null);
						break;
					case 18:
						canvas.drawBitmap(looseNoteIconI, overlayItem.getOriginX()
								- (looseNoteIconI.getWidth() / 2), overlayItem.getOriginY() - (looseNoteIconI.getHeight() / 2),null);
						break;
					case 19:
						canvas.drawBitmap(looseNoteIconC, overlayItem.getOriginX()
								- (looseNoteIconC.getWidth() / 2), overlayItem.getOriginY() - (looseNoteIconC.getHeight() / 2),null);
						break;
					case 70:
						canvas.drawBitmap(miniNoteIconA, (overlayItem.getOriginX()+notePadding)
								- (miniNoteIconA.getWidth() / 2), overlayItem.getOriginY() + notePadding - (miniNoteIconA.getHeight() / 2),null);
						break;
					case 71:
						canvas.drawBitmap(miniNoteIconC, (overlayItem.getOriginX()+notePadding)
								- (miniNoteIconC.getWidth() / 2), overlayItem.getOriginY() + notePadding - (miniNoteIconC.getHeight() / 2),null);
						break;
					case 72:
						canvas.drawBitmap(miniInsulinColorIcon, (overlayItem.getOriginX()+notePadding)
								- (miniInsulinColorIcon.getWidth() / 2), overlayItem.getOriginY() + notePadding - (miniInsulinColorIcon.getHeight() / 2),null);
						break;
					case 73:
						canvas.drawBitmap(looseMedsColorIcon, overlayItem.getOriginX()
								- (looseMedsIcon.getWidth() / 2), overlayItem.getOriginY() - (looseMedsColorIcon.getHeight() / 2),null);
						break;
					case 74:
						canvas.drawBitmap(miniHeartIcon, (overlayItem.getOriginX()+notePadding)
								- (miniHeartIcon.getWidth() / 2), overlayItem.getOriginY() + notePadding - (miniHeartIcon.getHeight() / 2),null);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Height is taken from the layout, while width comes only from setViewport.
		super .onSizeChanged(w, h, oldw, oldh);
		viewHeight = h;
		// The plotted range is widened on both sides by the target value, so readings at the
		// thresholds do not sit on the edges.
		setValueRange(dataManager.getLowThreshold() - dataManager.getTargetBg(useMgDl, useMmol), dataManager.getHighThreshold() + dataManager.getTargetBg(useMgDl, useMmol));
		// Redraws the stored day so points are mapped with the new height.
		setDateTime(dayTime, chartMode, filterMode, useMgDl, useMmol);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Mode 2 consumes touches without acting on them.
		if (chartMode == 2)
			return true;
		int actionIndex = event.getActionIndex();
		event.getPointerId(actionIndex);
		int xpos = -1;
		int ypos = -1;
		int maskedAction = event.getActionMasked();
		xpos = (int) event.getX();
		ypos = (int) event.getY();
		switch (maskedAction) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP: {
			// Only lift events act. Each point's hit box is tested in dayPoints order and the
			// first box that contains the lift position wins.
			int len = dayPoints.size();
			DisplayItem overlayViewWrapper;
			for (int i = 0; i < len; i++) {
				overlayViewWrapper = (DisplayItem) dayPoints.get(i);
				getY();
				int left = (int) (overlayViewWrapper.getOriginX() - circleSize);
				int right = (int) (overlayViewWrapper.getOriginX() + circleSize);
				int top = (int) (overlayViewWrapper.getOriginY() - circleSize);
				int bottom = (int) (overlayViewWrapper.getOriginY() + circleSize);
				Rect rect = new Rect(left, top, right, bottom);
				if (rect.contains(xpos, ypos)) {
					/*
					 *Below findOverlapping(i) used for checking overlapping
					 */
					findOverlapping(i);

					if (overlapPoints.size() > 1) {
						showOverlapDialog(overlapPoints, 0);
					} else {
						showOverlayDialog(dayPoints, i);
					}
					// Stops at the first hit, so at most one dialog opens per lift.
					break;
				}
			}
			break;
		}
		default:
			break;
		}
		// Every event redraws the view and returns true, so this view keeps receiving the rest of
		// each gesture.
		invalidate();
		return true;
	}

	public void refreshAdapter() {
		if(pagerAdapter != null){
			pagerAdapter.notifyDataSetChanged();
			// Setting the adapter again after the change notice makes the pager rebuild its pages;
			// nothing happens before a paged dialog has been shown.
			viewPager.setAdapter(pagerAdapter);
		}
	}
	
	public void setBlurredBackground()
	{
		try {
			// Captures the Activity's whole window and blurs it with radius 23 to use as the
			// dialog's backdrop; the context must be an Activity.
			Bitmap b = AppUtils.viewToBitmap(((Activity)context).getWindow().getDecorView());
			b = AppUtils.blurBitmap(context, b, 23);
			
			if(b!=null)
			{
				BitmapDrawable d = new BitmapDrawable(getResources(), b);
				dialog.getWindow().setBackgroundDrawable(d);
			}
		}
		catch(Exception e)
		{
			AppLogger.error("", "setbackground exception");
			if(AppLogger.logsEnabled)e.printStackTrace();
			// On any failure the dialog falls back to a transparent background rather than staying
			// unset.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}
	/*
	 * =========================================================================
	 * Public setters
	 * =========================================================================
	 */

	public void setDateTime(long time, int chartMode, int filterMode, boolean useMgDl, boolean useMmol) {
		this.chartMode = chartMode;
		dayTime = time;
		this.filterMode = filterMode;
		this.useMgDl = useMgDl;
		this.useMmol = useMmol;
		// Mode 2 hides the empty-state text and keeps the existing points.
		if (chartMode == 2) {
			emptyText.setVisibility(View.GONE);
			postInvalidate();
		} else if (chartMode == 1) {
			// Mode 1 rebuilds dayPoints and chartPath from scratch, so calling it again for the
			// same day replaces rather than adds.
			dayPoints.clear();
			// Event ids for the one day starting at time.
			Vector<Integer> events = dataManager.getEventIdsForDays(time, 0, 1);
			chartPath = new Path();
			boolean isFirstItem = false;
			for (int i = 0; i < events.size(); i++) {
				EventSet event = dataManager.getEvent((Integer) events.get(i));
				GlucoseRecord glucose = (GlucoseRecord) dataManager.getEventDetail((Integer) events.get(i), 1, 0);
				LocaleContextActivity lca = (LocaleContextActivity) dataManager.getEventDetail((Integer) events.get(i), 3, 0);
				double value = 0;
				if (glucose != null) {
					value = glucose.getGlucose();
				}
				
				// Events whose kind comes back as -1 are logged and skipped, getting neither a
				// point nor a line segment.
				if (event.computeKind() == -1) {
					AppLogger.error("ChartOverlay.setDateTime()", "invalid reading " + events.get(i));
					continue;
				}
				DisplayItem point = null;
				// Points of kinds other than 0 and 1 are placed on the line between
				// the neighbouring readings of kind 0 or 1.
				if (event.computeKind() != 0
						&& event.computeKind() != 1) {
					// An event of another kind, with readings of kind 0 or 1 on both sides, is
					// placed on the straight line between the nearest such reading before and
					// after it. One at either end of the day, or lacking a reading on either side,
					// is parked at half the high threshold and flagged through isFirstItem.
					if (i != 0 && i != events.size() - 1) {
						value = (dataManager.getHighThreshold()) / 2.0F;
						int countPrev = i-1;
						EventSet fisrtReadingEvent = null;
						while(countPrev >= 0){
							EventSet numberEvent = dataManager.getEvent((Integer) events.get(countPrev));
							if(numberEvent.computeKind() == 0
									|| numberEvent.computeKind() == 1){
								fisrtReadingEvent = numberEvent;
								break;
							}
							else{
								countPrev--;
							}
						}
						int countNext = i+1;
						EventSet secondReadingEvent = null;
						while(countNext < events.size()){
							EventSet tempEvent = dataManager.getEvent((Integer) events.get(countNext));
							if(tempEvent.computeKind() == 0
									|| tempEvent.computeKind() == 1){
								secondReadingEvent = tempEvent;
								break;
							}
							else{
								countNext++;
							}
						}
						if (fisrtReadingEvent != null && secondReadingEvent != null) {
							GlucoseRecord glucose1 = (GlucoseRecord) fisrtReadingEvent.getItem(1, 0);
							int value1 = 0;
							if (glucose1 != null) {
								value1 = (int) glucose1.getGlucose();
							}

							GlucoseRecord glucose2 = (GlucoseRecord) secondReadingEvent.getItem(1, 0);
							int value2 = 0;
							if (glucose2 != null) {
								value2 = (int) glucose2.getGlucose();
							}

							DisplayItem point1 = toPoint(fisrtReadingEvent.getTimeMillis(), value1);
							DisplayItem point2 = toPoint(secondReadingEvent.getTimeMillis(), value2);
							point = toPoint(event.getTimeMillis(),0);
							float m;
							float b;
							// When both readings map to the same x, the raw y difference is used
							// as the slope instead of dividing by zero.
							if (point2.getOriginX() - point1.getOriginX() == 0) {
								m = point2.getOriginY() - point1.getOriginY();
							} else
							{
								m = (point2.getOriginY() - point1.getOriginY()) / (point2.getOriginX() - point1.getOriginX());
							}
							// Example: readings at (100, 400) and (300, 200) give m = -1 and b =
							// 500, so an event at x = 200 is placed at y = 300.
							b = point1.getOriginY() - m*point1.getOriginX();
							point.setOriginY(m*point.getOriginX()+b);
						} else {
							value = (dataManager.getHighThreshold()) / 2.0F;
							isFirstItem = true;
						}
					} else {
						value = (dataManager.getHighThreshold()) / 2.0F;
						isFirstItem = true;
					}
				}
				// Readings, and events that could not be interpolated, are mapped directly from
				// their own time and value.
				if (point == null) {
					point = toPoint(event.getTimeMillis(), value);
				}
				point.setColumn((Integer) events.get(i));
				// Only non-reading events get a visibility flag, and it is true exactly while
				// isFirstItem is set, so onDraw moves those points to mid-height.
				if (event.computeKind() != 0 && event.computeKind() != 1) {
					point.setVisible(isFirstItem);
				}
				// Items of types 1 and 3 are ignored, and type 8 counts only when its ReadingEntry
				// is valid. The first counted type is kept, and any different type later collapses
				// the result to 4; for example types 5 then 7 give 4, and 5 then 5 stays 5. With
				// no counted items it stays -1.
				int itemtype = -1;
				ArrayList<PersistentRecord> itemsList = event.getItems();
				for (int j = 0; j < itemsList.size(); j++)
				{
					PersistentRecord item = (PersistentRecord) itemsList.get(j);
					if (item.getType() != 1 && item.getType() != 3) {
						if(item.getType() == 8) {
							if (((ReadingEntry) item).isValid()) {
								if (itemtype < 0) {
									itemtype = item.getType();
								} else {
									if (itemtype != item.getType()) {
										itemtype = 4;
									}
								}
							}
						}
						else{
							if (itemtype < 0) {
								itemtype = item.getType();
							} else {
								if (itemtype != item.getType()) {
									itemtype = 4;
								}
							}
						}
					}
				}

				// A positive base value counts as type 6 in the same merge, so 6 alone stays 6 and
				// anything else becomes 4.
				if (event.getBaseValue() > 0) {
					if (itemtype < 0) {
						itemtype = 6;
					} else {
						if (itemtype != 6) {
							itemtype = 4;
						}
					}
				}
				point.setSelectedIndex(itemtype);

				int level = dataManager.getEventLevel(event);

				// Levels 0 and 3 use the low colour, 1 in range, and 2 and 4 high; any other level
				// leaves the priority unset.
				switch(level){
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
				
				// Kind 1 readings are drawn as diamonds. Kind 22 events map their item code to the
				// loose-icon codes (4 to 22, 5 to 44, 6 to 55, 7 to 66, 16 to 33, 8 to 77), so
				// their icon replaces the small corner icon.
				if (event.computeKind() == 1) {
					point.setShape(PointShape.DIAMOND);
				} else if (event.computeKind() == 22) {
					switch (itemtype) {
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
					case 8:
						point.setSelectedIndex(77);
						break;
					default:
						break;
					}
				}

				// The overrides below run in order, and each later assignment wins; flagged items
				// in mg/dL mode switch 7 to 72 and 66 to 73.
				if(event.countFlaggedItems() != 0){
					if(useMgDl){
						if (point.getSelectedIndex() == 7) {
							point.setSelectedIndex(72);
						}
						else if(point.getSelectedIndex() == 66){
							point.setSelectedIndex(73);
						}
					}
				}



				// With both flagged items and a non-zero total, the unit flags choose the code:
				// 18, 19 or 17 for kind 22, and 70, 71 or 69 otherwise. If both flags are false
				// the earlier code stays.
				if(event.countFlaggedItems() != 0 && event.getTotalValue() != 0.0f){
					if(event.computeKind() == 22){
						if(useMgDl && !useMmol){
							point.setSelectedIndex(18);
						}
						else if(!useMgDl && useMmol){
							point.setSelectedIndex(19);
						}
						else if(useMgDl && useMmol){
							point.setSelectedIndex(17);
						}
					}
					else{
						if(useMgDl && !useMmol){
							point.setSelectedIndex(70);
						}
						else if(!useMgDl && useMmol){
							point.setSelectedIndex(71);
						}
						else if(useMgDl && useMmol){
							point.setSelectedIndex(69);
						}
					}
				}
				else if(event.countFlaggedItems() != 0 && event.getTotalValue() == 0.0f){
					if(event.computeKind() == 22){
						if(useMgDl && point.getSelectedIndex() != 73){
							point.setSelectedIndex(18);
						}
					}
					else{
						if(point.getSelectedIndex() == 4 && useMgDl){
							point.setSelectedIndex(70);
						}
					}
				}
				else if(event.countFlaggedItems() == 0 && event.getTotalValue() != 0.0f){
					if(event.computeKind() == 22){
						if(useMmol && point.getSelectedIndex() != 55){
							point.setSelectedIndex(19);
						}
					}
					else{
						if(point.getSelectedIndex() == 4 && useMmol){
							point.setSelectedIndex(71);
						}
					}
				}


				// A glucose record also supplies the point's value and row, and a record whose
				// note equals this literal switches the icon to code 74.
				if (glucose != null) {
					point.setValue(glucose.getGlucose());
					point.setRow(event.getUnitCode());
					if (glucose.getNote().equals("HK")) {
						point.setSelectedIndex(74);
					}
				}

                // The travel flag is checked last, so code 68 overrides every icon chosen above.
                if(event.isTravelFlag()){
                    point.setSelectedIndex(68);
                }

				// Events without a LocaleContextActivity pass the filter only when filterMode is
				// 6. Filtered-out events skip both the path and dayPoints through continue.
				if (lca == null) {
					if (filterMode == 6) {
						if (dayPoints.size() == 0) {
							chartPath.moveTo(point.getOriginX(), point.getOriginY());
						} else {
							// The line normally continues from the previous point; after a parked
							// event the path only moves, so no segment is drawn to or from it, and
							// isFirstItem is then cleared.
							if (!isFirstItem) {
								chartPath.lineTo(point.getOriginX(), point.getOriginY());
								chartPath.moveTo(point.getOriginX(), point.getOriginY());
							} else {
								chartPath.moveTo(point.getOriginX(), point.getOriginY());
								isFirstItem = false;
							}

						}
					} else {
						continue;
					}
				}
				else {
					// Events with a LocaleContextActivity pass when its major index equals
					// filterMode or when the filter is 6, and are joined into the path the same
					// way.
					if (lca.getMajorIndex() == filterMode || filterMode == 6) {
						if (dayPoints.size() == 0) {
							chartPath.moveTo(point.getOriginX(), point.getOriginY());
						} else {
							if (!isFirstItem) {
								chartPath.lineTo(point.getOriginX(), point.getOriginY());
								chartPath.moveTo(point.getOriginX(), point.getOriginY());
							} else {
								chartPath.moveTo(point.getOriginX(), point.getOriginY());
								isFirstItem = false;
							}
						}
					} else {
						continue;
					}
				}
				dayPoints.add(point);
			}
			chartPath.close();
			postInvalidate();
			// The empty-state text is shown only when no event passed the filter.
			if (dayPoints.size() == 0) {
				emptyText.setVisibility(View.VISIBLE);
			} else {
				emptyText.setVisibility(View.GONE);
				// A running growth animation is cancelled before the restart below.
				if (radiusAnimator.isRunning()) {
					radiusAnimator.cancel();
				}
			}
			// The radius restarts from 0 even on an empty day.
			radiusAnimator.start();
		} else if(chartMode == 3){
			emptyText.setText(context.getResources().getString(R.string.modaldaynoreadingstxt));
		}

	}

	/**
	 * Must be called before setDateTime with real sizes, since toPoint scales x by viewWidth,
	 * which nothing else sets.
	 */
	public void setViewport(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Stored only; the points move after the next setDateTime.
	 */
	public void setValueRange(double minValue, double maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}
}
