/*
 * A list row that shows its own delete button when the user swipes left or long-presses, and hides
 * it again on a right swipe or a tap elsewhere. Every gesture goes through the touch listener set
 * in initViews. That listener finds the row's position through the ViewHost and then calls
 * openDeleteRow, hideDeleteRow or handleTap; a tap on the open button leads through requestDelete
 * and showDeleteDialog to performDelete and clearReminder. Which row is open is shared through the
 * DeleteRowManager singleton (open state, last index, swipe index, pending ids), so a gesture on
 * one row can close another row's button. bindRow supplies the host and the layers that the slide
 * animations move.
 */
package com.soltetix.contour.editview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;
import app.analytics.AnalyticsProxy;
import app.model.DeleteRowManager;
import app.model.DeleteRowModel;
import app.model.EventSet;
import app.model.RowLayoutCache;
import app.reminder.ReminderManager;
import app.util.AppLogger;
import app.util.DeleteListener;
import app.util.ViewHost;
import app.util.ReadingItem;

import java.util.HashMap;
import java.util.Vector;

/**
 * The view is built in code rather than inflated: initViews lays out a spacer strip followed by
 * the delete button, and the touch listener drives all swipe behaviour.
 */
@SuppressLint("ViewConstructor")
public class DeleteTableViewRow<E> extends LinearLayout implements DeleteListener, ActivityCallbacks {

	/**
	 * Taken from the DataManager singleton; it supplies the row models, the selected pill index,
	 * the settings logger and the display index that performDelete reads.
	 */
	private DataManager appSession;
	/**
	 * Maps row views to positions, toggles list scrolling and runs the paired slide animations; it
	 * comes from the session in initDependencies and is replaced by bindRow.
	 */
	private ViewHost deleteAdapter;
	/**
	 * Set by bindRow; when backLayer is non-null it slides together with the delete button.
	 */
	RelativeLayout contentLayer, backLayer;
	/**
	 * Indexed by the adapter position in getRowPosition and handleTap, so its order must match the
	 * host's rows.
	 */
	protected Vector<ReadingItem> rowModels;

	/**
	 * X of the ACTION_DOWN, always equal to downX at the time it is stored.
	 */
	private float startX;

	/**
	 * X of the ACTION_UP; compared with downX to tell a right swipe from a left swipe.
	 */
	private float moveX;

	/**
	 * Anchor for the 100 px movement threshold used by both ACTION_MOVE and ACTION_UP.
	 */
	private float downX;

	/**
	 * 3 selects the big pill height and margin in initViews; bindRow later overwrites it with
	 * rIndex.
	 */
	private int pillType = 1;

	/**
	 * Defaults to -1; handleTap passes selectedRow minus one to requestDelete.
	 */
	int selectedRow = -1;

	/**
	 * Decides in handleTap whether a tap marks the row through the host or swaps in a cached
	 * layout.
	 */
	boolean leftSwipe = true;
	LinearLayout rowContainer;
	TextView deleteButton;
	TranslateAnimation rowAnimation;
	/**
	 * This row's own open flag; setGlobalDeleteStatus copies it into the shared manager, so it
	 * must be set before that call.
	 */
	boolean deleteOpen;
	/**
	 * Cleared on ACTION_DOWN and set during ACTION_MOVE; when true, a short ACTION_UP is consumed
	 * instead of being treated as a tap.
	 */
	boolean longPressed;
	Context context;
	LinearLayout buttonHolder;
	View swipeLayer;
	View rowView;
	/**
	 * Filled by getRowPosition only when it is non-null; nothing shown here creates it.
	 */
	HashMap<Integer, DeleteTableViewRow> rowMap;
	OnDeletedListener onDeletedListener;
	OnDeleteTouchListener onDeleteTouchListener;
	DeleteViewComponents deleteViewComponents;
	ReadingItem currentRowModel;
	boolean deleteInProgress = false;
	/**
	 * Stays -1 until bindRow; the value 1 makes the slide animations move rowView as well.
	 */
	int rowType = -1;
	private int rowIndex = -1;
	boolean forceHidden = false;

	public DeleteTableViewRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context
				.getTheme()
				.obtainStyledAttributes(attrs, R.styleable.DeleteTableViewRow, 0, 0);
		a.recycle();
		this.context = context;
		initViews(context);
	}

	private void initViews(Context context) {
		this.context = context;
		buttonHolder = new LinearLayout(context);
		buttonHolder.setOrientation(HORIZONTAL);
		rowContainer = new LinearLayout(context);
		rowContainer.setOrientation(HORIZONTAL);
		// Must run here, before appSession.getSelectedIndex below, because appSession is still
		// null until initDependencies assigns it.
		initDependencies();
		// height is already converted to pixels here and is used as is in the spacer layout
		// params below.
		int height = UiMetrics.getInstance(this.context).dp(getResources().getInteger(R.integer.delete_manual_list_small_pill_height));
		LinearLayout viewLeft = new LinearLayout(context);
		LinearLayout viewRight = new LinearLayout(context);
		// The two invisible spacers take 65% and 35% of 93% of the screen width; on a 1080 px
		// screen that is 1004.4, giving 652 and 351 px.
		int widthLeft = (int) ((UiMetrics.getInstance(context).screenWidth * 0.93) * 0.65);
		int widthRight = (int) ((UiMetrics.getInstance(context).screenWidth * 0.93) * 0.35);
		viewLeft.setLayoutParams(new LayoutParams(widthLeft, height));
		viewRight.setLayoutParams(new LayoutParams(widthRight, height));
		// This local shadows the field; the spacers below go into the field's horizontal holder
		// through this.buttonHolder.
		LinearLayout buttonHolder = new LinearLayout(context);
		buttonHolder.setOrientation(VERTICAL);
		LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.CENTER;
		// A failure while adding the spacers is only logged, with a stack trace when logs are
		// enabled, and building the row continues.
		try {
			viewLeft.setVisibility(INVISIBLE);
			viewRight.setVisibility(INVISIBLE);
			this.buttonHolder.addView(viewLeft);
			this.buttonHolder.addView(viewRight);

		} catch (Exception e) {
			AppLogger.error("ALLDELETE", " Exception of widget : "
					+ e.getMessage());
			if (AppLogger.logsEnabled)
				e.printStackTrace();
		}
		// The spacers come first and the delete button is added after them, so the button sits
		// beyond about 93% of the screen width.
		rowContainer.addView(this.buttonHolder);

		deleteButton = new TextView(context);
		deleteButton.setText(getResources().getString(R.string.comm_deletebtn));
		deleteButton.setBackgroundColor(getResources().getColor(
				R.color.editview_tablerow_deletebtn_bg));
		deleteButton
				.setTextColor(getResources().getColor(R.color.editview_tablerow_deletebtn_textcolor));
		deleteButton.setGravity(Gravity.CENTER);
		deleteButton.setTypeface(UiMetrics.getInstance(context).lightTypeface);


		// A session index of 3 picks the big-pill height and margin; any other value picks the
		// small ones.
		pillType = appSession
				.getSelectedIndex();

		Resources res = getResources();

		int delete_btn_height;
		int delete_btn_margin;

		if (pillType == 3) {
			delete_btn_height = res
					.getInteger(R.integer.delete_manual_list_big_pill_height);
			delete_btn_margin = res
					.getInteger(R.integer.delete_manual_list_big_pill_margin);
			AppLogger.verbose("HEIGHTISSUE"
					, " delete_btn_height "
							+ delete_btn_height
							+ " delete_btn_margin : "
							+ delete_btn_margin);

			AppLogger.info("HEIGHTISSUE"
					, " delete_btn_height " + delete_btn_height);
		} else {
			delete_btn_height = res
					.getInteger(R.integer.delete_manual_list_small_pill_height);
			delete_btn_margin = res
					.getInteger(R.integer.delete_manual_list_small_pill_margin);
			AppLogger.verbose("HEIGHTISSUE"
					, " delete_btn_height "
							+ delete_btn_height
							+ " delete_btn_margin : "
							+ delete_btn_margin);

			AppLogger.info("HEIGHTISSUE"
					, " delete_btn_height " + delete_btn_height);
		}

		// The button is 100 dp wide, the same distance the slide animations move, so an open row
		// shifts by exactly the button's width.
		int widthDeleteBtn = UiMetrics.getInstance(context).dp(100);
		LayoutParams layoutParams = new LayoutParams(widthDeleteBtn, UiMetrics.getInstance(context).dp(delete_btn_height));
		layoutParams.setMarginStart(UiMetrics.getInstance(context).dp(delete_btn_margin));

		rowContainer.addView(deleteButton, layoutParams);

		this.setOrientation(VERTICAL);
		this.addView(rowContainer);
		// ACTION_DOWN returns true so that the rest of the gesture is delivered here; paths that
		// break out of the switch end in updateTouchStatus, which returns false.
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int actionId = event.getAction();
				switch (actionId) {
					case MotionEvent.ACTION_DOWN: {
						downX = event.getX();
						startX = event.getX();
						longPressed = false;
						return true;
					}
					case MotionEvent.ACTION_MOVE: {
						// A press held for more than 500 ms without much horizontal movement opens the delete button
						long duration = event.getEventTime() - event.getDownTime();
						float moveDiff = Math.abs(event.getX() - downX);
						// Example: down at x 200, then a move event at x 260 after 600 ms gives a
						// difference of 60, which counts as a long press; a move at x 320 gives
						// 120 and does not.
						if (duration > 500 && moveDiff < 100)
							longPressed = true;
						// Until a long press is detected, move events are consumed without doing
						// anything.
						if (!longPressed)
							return true;
						else {
							// getRowPosition also caches rowIndex and currentRowModel and records
							// the display size for that item.
							int pos = getRowPosition(v);
							DeleteRowManager.getInstance().setSwipeIndex(pos);
							// If any row is already open, the long press does nothing; a marked
							// (expanded) row or the manager's active row breaks out of the switch
							// without opening.
							if (getGlobalDeleteStatus()) {
								return true;
							} else if (isRowMarked(pos) || DeleteRowManager.getInstance().getActiveIndex() == pos){
								break;
							}else
								openDeleteRow();
							// Records the row whose button is now open, so later gestures on other
							// rows can find it and close it.
							DeleteRowManager.getInstance().setLastIndex(pos);
						}
						break;
					}
					case MotionEvent.ACTION_UP: {
						moveX = event.getX();
						// Example: down at 400, up at 250 gives -150, a left swipe past the 100 px
						// threshold, which opens the row; up at 520 gives +120, which hides the
						// button only if it is open.
						float diff = moveX - downX;
						int pos = getRowPosition(v);
						DeleteRowManager.getInstance().setSwipeIndex(pos);
						if (Math.abs(diff) > 100) {

							if (moveX > downX) {
								if (!deleteOpen)
									return true;
								hideDeleteRow();
							} else {
								// A left swipe while nothing is open opens this row, unless it is
								// marked or is the manager's active row.
								if (!getGlobalDeleteStatus()) {
									if (isRowMarked(pos) || DeleteRowManager.getInstance().getActiveIndex() == pos){
										break;
									}else
										openDeleteRow();
									DeleteRowManager.getInstance().setLastIndex(pos);
								} else if (getGlobalDeleteStatus()) {
									DeleteRowManager watchManager = getDeleteWatchManager();
									boolean hasOpen = watchManager
											.getOpenState();

									if (hasOpen) {
										event.setAction(MotionEvent.ACTION_CANCEL);
										View view = deleteAdapter
												.getViewAt(watchManager.getLastIndex());
										DeleteTableViewRow listItem = (DeleteTableViewRow) view
												.findViewById(R.id.deleteBtnTxtView);
										listItem.hideDeleteRow();

									}
								} else
									return true;
							}
						} else {

							// Movement of 100 px or less without a long press is a tap. If another
							// row's button is open, that row is closed instead; otherwise the tap
							// goes to handleTap.
							if (!longPressed) {
								DeleteRowManager watchManager = getDeleteWatchManager();
								if (watchManager.getOpenState() && (DeleteRowManager.getInstance().getLastIndex() != pos)) {
									event.setAction(MotionEvent.ACTION_CANCEL);
									View view = deleteAdapter
											.getViewAt(watchManager.getLastIndex());
									DeleteTableViewRow listItem = (DeleteTableViewRow) view
											.findViewById(R.id.deleteBtnTxtView);
									listItem.hideDeleteRow();

								} else {
									handleTap(v, event);
								}
							} else {
								// Lifting the finger after a long press is consumed so it is not
								// also handled as a tap.
								return true;
							}

						}

						break;
					}

					default:
						return true;
				}

				return updateTouchStatus(v);
			}

		});

	}

	/**
	 * An adapter already set is kept; when one is available, this row registers itself as its
	 * delete listener.
	 */
	private void initDependencies() {

		appSession = DataManager.getInstance();
		rowModels = appSession.getNoteItems();
		if(deleteAdapter == null)
			deleteAdapter = appSession
					.getEventListener();
		if(deleteAdapter != null)
			deleteAdapter.setDeleteListener(this);
	}

	/**
	 * Logs an analytics event, then either asks for confirmation or deletes at once, depending on
	 * the HideDelManualReadingAlert setting.
	 */
	private void showDeleteDialog(int rowPos) {
		AnalyticsProxy.sendEventWithProperties(getContext(),
				"ListView",
				"ManualEntry", "Delete");
		final int position = rowPos;
		if (!DataManager.getInstance().getLogger().getAppSetting("HideDelManualReadingAlert")) {
			final Dialog dialog = new Dialog(getContext());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.onyx_app_manual_reading_delete_dialog);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			// The dialog cannot be cancelled, so only its two buttons close it.
			dialog.setCancelable(false);

			TextView title = (TextView) dialog.findViewById(R.id.firstrun_dialog_title);

			title.setTypeface(UiMetrics.getInstance(context).getMediumTypeface(), Typeface.BOLD);
			final CheckBox doNotShowAgain = (CheckBox) dialog.findViewById(R.id.do_not_show_btn);
			doNotShowAgain.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Avenir-Medium.ttf"));
			Button button = (Button) dialog.findViewById(R.id.positive);
			button.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Avenir-Medium.ttf"));

			button.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Avenir-Medium.ttf"));
			button.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The delete runs first; then the shared open state is reset to false with
					// last index -1, so no row still counts as open.
					performDelete(position);
					DeleteRowManager watchManager = DeleteRowManager.getInstance();
					if (watchManager.getOpenState()) {
						watchManager.setOpenState(false);
						watchManager.setLastIndex(-1);
					}
					// A checked box sends flag false, and dismissDialog then saves the setting so
					// that later deletes skip this dialog.
					if (doNotShowAgain.isChecked()) {
						dismissDialog(dialog, false);
					} else
						dismissDialog(dialog, true);
				}
			});

			Button button2 = (Button) dialog.findViewById(R.id.negetive);
			button2.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Avenir-Medium.ttf"));

			button2.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel closes the dialog and hides the open row through
					// closeDeleteRow(true), which also locks the layout cache.
					dismissDialog(dialog, true);
					closeDeleteRow(true);
				}
			});
			dialog.show();
		} else {
			// With the alert turned off, the same shared-state reset runs and the delete happens
			// right away.
			DeleteRowManager watchManager = DeleteRowManager.getInstance();
			if (watchManager.getOpenState()) {
				watchManager.setOpenState(false);
				watchManager.setLastIndex(-1);
			}
			performDelete(position);
		}
	}

	/**
	 * Asks the host to set a selection offset of 1 at the item's model position.
	 */
	private void markRowSwiped(int position, int rowPos) {
		deleteAdapter.setSelectionOffset(position, 1);
	}

	/**
	 * The event index comes from appSession.getDisplayWidth. -1 means there is nothing to delete;
	 * otherwise the event's manual reading id goes to the middleware and its reminder is cleared.
	 */
	private void performDelete(int rowPos) {

		int wIndex = appSession.getDisplayWidth();
		if(wIndex != -1) {
			EventSet event = appSession.getEvent(wIndex);
			String id = event.getManualReading();
			appSession.getLogger().sendDeleteToMiddleware(wIndex, id, 0);
			clearReminder(event);
		}

	}

	private DeleteRowManager getDeleteWatchManager() {
		return DeleteRowManager.getInstance();
	}

	/**
	 * The reminder is removed only when the stored eventID equals this event's manual reading id
	 * and contains '@'. The third '@' field, with spaces turned into 'T' (for example "X Y"
	 * becomes "XTY"), is the key given to deleteReminder; the id needs at least three fields or
	 * data[2] throws. Counter, start time and id are then reset, and commit writes them
	 * synchronously.
	 */
	private void clearReminder(EventSet event) {
		SharedPreferences reminder = DataManager
				.getInstance().getContext()
				.getSharedPreferences("pref_editview_reminders",
						Context.MODE_PRIVATE);
		String eventID = reminder.getString("eventID", "");
		if (eventID.equals(event.getManualReading())) {
			if (eventID.contains("@")) {
				String[] data = eventID.split("@");
				String datetime = data[2].replace(" ", "T");
				ReminderManager.getInstance(
						DataManager.getInstance().getContext())
						.deleteReminder(datetime);
				SharedPreferences.Editor editor = reminder.edit();
				editor.putLong("COUNTER", 0);
				editor.putLong("startTime", 0);
				editor.putString("eventID", "");
				editor.commit();
			}
		}

	}

	private void setForceHiden(boolean forceHidden) {
		this.forceHidden = forceHidden;
	}

	private Rect getRowBounds(int type) {
		return RowLayoutCache.getInstance().getRectAt(type);
	}

	private LinearLayout getRowLayout(int readingType, int position) {
		return RowLayoutCache.getInstance().getLayoutAt(readingType, position);
	}

	/**
	 * Position of the parent view within the host. Besides returning it, the method caches
	 * rowIndex and currentRowModel, records the display size and registers this row in rowMap. A
	 * negative position or empty model list leaves currentRowModel null.
	 */
	private int getRowPosition(View v) {
		int pos = deleteAdapter.getPositionOf((View) v.getParent());
		rowIndex = pos;
		ReadingItem item = null;
		if (pos >= 0 && (rowModels != null && rowModels.size() > 0)) {
			item = rowModels.get(pos);
			if (item != null)
				appSession.setDisplaySize(item.getPosition(), pos);
		}
		currentRowModel = item;

		if (rowMap != null)
			rowMap.put(pos, this);
		return pos;
	}

	private Rect getRowDeleteArea(int readingType, int position) {
		return RowLayoutCache.getInstance().getCellRect(readingType, position);
	}

	/**
	 * Hides the row that the manager's last index points to, which must resolve to a view holding
	 * deleteBtnTxtView. This row's flag is cleared before setGlobalDeleteStatus so that false is
	 * stored; status is kept as forceHidden and as the cache lock.
	 */
	public void closeDeleteRow(boolean status) {
		DeleteRowManager watchManager = DeleteRowManager.getInstance();
		View view = deleteAdapter.getViewAt(watchManager.getLastIndex());
		DeleteTableViewRow listItem = (DeleteTableViewRow) view
				.findViewById(R.id.deleteBtnTxtView);
		listItem.hideDeleteRow();
		setDeleteopen(false);
		setGlobalDeleteStatus(false);
		setForceHiden(status);
		RowLayoutCache.getInstance().setLocked(status);
	}

	/**
	 * Scrolling is turned off first. The item is resolved the same way as in getRowPosition but
	 * without touching rowMap. The final leftSwipe is set by whether the delete area's left edge
	 * lies before downX, which needs a non-null delete rect whenever an item exists.
	 */
	protected void handleTap(View v, MotionEvent event) {
		deleteAdapter.requestScrollEnabled(false);
		int position = deleteAdapter
				.getPositionOf((View) v.getParent());

		rowIndex = position;

		ReadingItem item = null;
		if (position >= 0 && (rowModels != null && rowModels.size() > 0)) {
			item = rowModels.get(position);
			if (item != null) {
				appSession.setDisplaySize(item.getPosition(), position);
				item.getValue();
			}
		}
		if (item != null) {
			int type = item.getType();
			Rect rowRect = getRowBounds(type);
			Rect deleteRect = getRowDeleteArea(type, position);
			if (rowRect != null) {
				leftSwipe = rowRect.contains((int) downX, (int) startX);
			}
			if (deleteRect.left < (int) downX) {
				leftSwipe = true;
			} else
				leftSwipe = false;
		}
		DeleteRowManager watchManager = DeleteRowManager.getInstance();

		// While a button is open, a tap either requests the delete or closes the open row.
		if (watchManager.getOpenState()) {
			if (item != null)
				item.getType();
			// A tap on the right-hand part of the row hits the open delete button
			if (v.getWidth() - 360 < event.getX()) {
				// With a row 1080 px wide, taps at x above 720 reach this point; the index passed
				// on is selectedRow minus one.
				int linePos = getSelectedRow() - 1;
				requestDelete(linePos);
			} else {
				boolean status = true;
				closeDeleteRow(status);
			}
		} else {
			// With nothing open, a tap on a known item either marks it through the host or
			// replaces its view with the cached layout for this position.
			if (item != null && position >= 0) {
				if (leftSwipe) {
					markRowSwiped(item.getPosition(), position);

				} else {
					deleteAdapter.setItemView(
							getRowLayout(position, item.getPosition()), position);
				}
			}
		}
	}

	/**
	 * Stores the host and the animated layers and overwrites pillType with rIndex. It then records
	 * a DeleteRowModel, whose delete row is t, both in the manager's list and under rowPos;
	 * updateTouchStatus later reads that model.
	 */
	public void bindRow(int rowPos, int rowType, int rIndex, int type, ViewHost host, RelativeLayout v, RelativeLayout backView, View rowView, LinearLayout pressedContent, DeleteTableViewRow t) {
		deleteAdapter = host;
		swipeLayer = v;
		pillType = rIndex;
		backLayer = backView;
		this.rowView = rowView;
		this.contentLayer = v;
		this.rowType = type;
		DeleteRowModel rowModel = new DeleteRowModel(rowType, type, rIndex, v, t, pressedContent, null);
		DeleteRowManager watchManager = getDeleteWatchManager();
		watchManager.addRow(rowModel);
		watchManager.putRow(rowPos, rowModel);
	}

	protected void requestDelete(int index) {
		showDeleteDialog(index);
	}


	/**
	 * deleteOpen is set before setGlobalDeleteStatus because that method stores the field rather
	 * than its argument. anim slides this row's views from 0 to -100 dp, and fillAfter keeps them
	 * shifted. The reverse rowAnimation is handed to the host, and scrolling is enabled while the
	 * row is open.
	 */
	protected void openDeleteRow() {
		deleteOpen = true;
		setGlobalDeleteStatus(true);
		RowLayoutCache.getInstance().setVisible(deleteOpen);

		deleteAdapter.requestScrollEnabled(true);


		TranslateAnimation anim = new TranslateAnimation(0,
				-UiMetrics.getInstance(context).dp(100), 0, 0);
		anim.setDuration(200);
		anim.setFillAfter(true);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				AppLogger.verbose("ANIMATION", "animation done ");
			}
		});

		rowAnimation = new TranslateAnimation(
				-UiMetrics.getInstance(context).dp(100), 0, 0, 0);
		rowAnimation.setDuration(200);
		rowAnimation.setFillAfter(true);
		rowAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				AppLogger.verbose("ANIMATION", "animation done ");
				// For row type 1, rowView's fill is dropped when the animation ends, so it returns
				// to its laid-out position.
				if (rowView != null && rowType == 1) {
					rowView.getAnimation().setFillAfter(false);
					rowView.clearAnimation();
				}
			}
		});

		if (backLayer != null)
			this.backLayer.startAnimation(anim);
		if (rowView != null && rowType == 1) {
			this.rowView.startAnimation(anim);
		}
		this.buttonHolder.startAnimation(anim);
		this.deleteButton.startAnimation(anim);
		this.deleteAdapter.animateViews(backLayer, rowView, buttonHolder, deleteButton, rowAnimation);
	}

	/**
	 * Returns false when the view has no parent. Otherwise it copies this row's open flag into the
	 * registered model's delete row and stores the model back under the position, even when it is
	 * null. The result is always false.
	 */
	protected boolean updateTouchStatus(View v) {
		if (v.getParent() == null)
			return false;
		DeleteRowManager watchManager = getDeleteWatchManager();
		int position = getRowPosition(v);
		rowIndex = position;
		DeleteRowModel model = watchManager.fetchRow(position);
		AppLogger.error("DeleteRowModel",
				"updateTouchEventStatus Current Row " + position + " set delete status : " + "********************** : deleteopen " + deleteOpen);
		if (model != null) {
			if (model.getDeleteRow() != null) {

				model.getDeleteRow().setDeleteopen(deleteOpen);
			}
		}

		watchManager.putRow(position, model);
		return false;
	}

	@Override
	public void onScrolled(boolean scroll) {

	}

	@Override
	public void onItemExpanded(int pos) {
		// Toggles the position among the pending ids: added if absent, removed if present. Pending
		// rows count as marked, which stops a swipe or long press from opening them.
		DeleteRowManager watchManager = DeleteRowManager.getInstance();
		if (watchManager != null && !watchManager.containsPendingId(pos))
			watchManager.addPendingId(pos);
		else if (watchManager.containsPendingId(pos)) {
			watchManager.removePendingId(pos);
		}
	}

	protected boolean getGlobalDeleteStatus() {
		DeleteRowManager watchManager = DeleteRowManager.getInstance();

		return watchManager.getOpenState();
	}

	public int getSelectedRow() {
		return selectedRow;
	}


	/**
	 * A false flag stores "1" under HideDelManualReadingAlert and sets the layout cache visible.
	 */
	protected void dismissDialog(Dialog alert, boolean flag) {
		alert.dismiss();
		RowLayoutCache layoutCache = RowLayoutCache.getInstance();
		if (!flag) {
			DataManager.getInstance().getLogger().setAppSetting("HideDelManualReadingAlert", Integer.toString(1));
			layoutCache.setVisible(true);
		}

	}

	public void setDeleteViewLayoutComponents(DeleteViewComponents host) {
		deleteViewComponents = host;

	}

	public void setDeleteopen(boolean b) {
		this.deleteOpen = b;
	}

	protected void setGlobalDeleteStatus(boolean status) {
		// Stores the current deleteOpen state; the argument itself is not used
		DeleteRowManager watchManager = DeleteRowManager.getInstance();
		watchManager.setOpenState(deleteOpen);
	}

	public void setOnDeleteTouchListener(OnDeleteTouchListener onDeleteTouchListener) {
		this.onDeleteTouchListener = onDeleteTouchListener;
	}

	public void setOnDeletedListener(OnDeletedListener onDeletedListener) {
		this.onDeletedListener = onDeletedListener;
	}


	public void setSelectedRow(int row) {
		selectedRow = row;
	}

	public boolean isDeleteOpen() {
		return deleteOpen;
	}

	public boolean isRowMarked(int position) {
		DeleteRowManager watchManager = DeleteRowManager.getInstance();
		return (watchManager != null)? watchManager.containsPendingId(position) : false;
	}

	/**
	 * The flag is cleared first so that setGlobalDeleteStatus stores false. The views slide from
	 * -100 dp back to 0, the host receives the same animation, and list scrolling is turned off
	 * afterwards.
	 */
	public void hideDeleteRow() {
		deleteOpen = false;
		setGlobalDeleteStatus(false);
		RowLayoutCache.getInstance().setVisible(deleteOpen);
		TranslateAnimation anim = new TranslateAnimation(
				-UiMetrics.getInstance(context).dp(100), 0, 0, 0);
		anim.setDuration(200);
		anim.setFillAfter(true);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				AppLogger.verbose("ANIMATION", "animation done ");
				if (rowView != null && rowType == 1) {
					rowView.getAnimation().setFillAfter(false);
					rowView.clearAnimation();
				}
			}
		});

		if (backLayer != null)
			this.backLayer.startAnimation(anim);
		if (rowView != null && rowType == 1) {
			this.rowView.startAnimation(anim);
		}

		this.buttonHolder.startAnimation(anim);

		this.deleteButton.startAnimation(anim);
		this.deleteAdapter.animateViews(backLayer, rowView, buttonHolder, deleteButton, anim);

		AppLogger.error("APPROACH5", " DeleteTableViewRow : hideTo >> Setting False  : ");
		deleteAdapter.requestScrollEnabled(false);
	}

	public interface DeleteViewComponents {

	}

	public interface OnDeleteTouchListener {

	}

	public interface OnDeletedListener {

	}
}
