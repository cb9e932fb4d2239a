/*
 * Runs a multi-step overlay tour over a reading screen and saves progress per cloud user under the
 * key "NativeIntroTour_" plus the user id. start() reads the saved state and picks the entry step.
 * showStep() resets the overlay views and reveals the ones for the chosen step, and onClick() on
 * the shared tour button moves through the steps in the order 0, 1, 2, 3, 7, 4, 5, 6. Steps 3 and
 * 7 are offer screens built by showOfferStep(), whose second button opens the meter settings and
 * records progress. The stepShown and pairingOffered fields decide whether start() may rebuild the
 * tour after the user returns.
 */
package app.chart.options;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.R;

import app.analytics.AnalyticsProxy;
import app.model.NativeBridge;
import app.util.AppUtils;
import app.util.ReadingPortView;

public class IntroTourController implements OnClickListener, ActivityCallbacks {
	Context context;
	/**
	 * Index of the step on screen; onClick() chooses the next step from this value.
	 */
	private int step;
	private View rootView;
	private OnyxTextView tourButton;
	private NativeBridge settings;
	/**
	 * Set by showStep() and cleared by hideIntro(); start() reads it to avoid rebuilding a tour
	 * that is already showing.
	 */
	private boolean stepShown = false;
	private boolean pairingOffered = false; //used to determine tour state where we launched pairing screen and waiting for user return to continue with reading tour
	private String offerHeader = "";
	private String offerMessage = "";
	/**
	 * Read once in the constructor and refreshed only by saveProgress(); start() and isCompleted()
	 * build their key from whatever value is held here.
	 */
	private String userId = "";
	public interface OnIntroDoneListener {
		public void onDone();
	}
    private OnIntroDoneListener doneListener;

	public IntroTourController(Context context, View rootView) {
		super();
		this.context = context;
		this.rootView = rootView;
		this.settings = DataManager.getInstance().getLogger();
        this.userId = settings.GetCloudUserId();
        
	}

    /**
     * Views missing from the layout are ignored, so the id lists below can name views that a given
     * root view lacks.
     */
    private void setViewVisibility(int resourceId, int visibility)
    {
    	View v = rootView.findViewById(resourceId);
    	if(v != null)
    		v.setVisibility(visibility);
    }

	private void hideIntro()
	{
		setViewVisibility(R.id.introtour, View.GONE);
		if (stepShown) {
			// The tour locks orientation to portrait while a step shows; this releases
			// it only if a step was actually shown.
			settings.setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		// Cleared so a second hideIntro() does not reset the orientation again, and so start() can
		// show the tour again.
		stepShown = false;
		
	}
	
	/**
	 * Sets the baseline for every step, so each case in showStep() only turns views on.
	 * bg_part1_fill stays visible and it44_text1 is INVISIBLE rather than GONE, so it keeps its
	 * layout space.
	 */
	private void hideAllViews() {
        setViewVisibility(R.id.it41_part1, View.GONE);
        setViewVisibility(R.id.it42_part1, View.GONE);
        setViewVisibility(R.id.bg_part1_fill, View.VISIBLE);
        setViewVisibility(R.id.it40, View.GONE);
        setViewVisibility(R.id.it44_text, View.GONE);
        setViewVisibility(R.id.it45_text, View.GONE);
        setViewVisibility(R.id.it44_arrow1, View.GONE);
        setViewVisibility(R.id.it46, View.GONE);
        setViewVisibility(R.id.it41_ic_menu, View.GONE);
        setViewVisibility(R.id.it42_ic_add, View.GONE);
        setViewVisibility(R.id.it_text, View.GONE);
        setViewVisibility(R.id.it41_arrow1, View.GONE);
        setViewVisibility(R.id.it41_text, View.GONE);
        setViewVisibility(R.id.it42_arrow2, View.GONE);
        setViewVisibility(R.id.it42_text, View.GONE);
        setViewVisibility(R.id.it42_arrow1, View.GONE);
        setViewVisibility(R.id.it44_text1, View.INVISIBLE);
        setViewVisibility(R.id.spotlight_center, View.GONE);
        setViewVisibility(R.id.it_47, View.GONE);
	}
	
	/**
	 * Saved values seen here: 0 when the tour starts, 1 once the step 7 offer is passed, 2 when
	 * the tour is done, and 3 when the user leaves step 3 to pair a meter.
	 */
	private void saveProgress(int newstate)
	{
		if (settings != null) {
			// The id is read again so progress is stored under the user signed in now, not the one
			// at construction.
			this.userId = settings.GetCloudUserId();
		}
		settings.setAppSetting("NativeIntroTour_" + this.userId, Integer.toString(newstate));
	}
	
	/**
	 * Edits the view's existing LayoutParams, so the view must already have params from inflation.
	 */
	private void setViewHeight(View v, int height) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = height;
        v.setLayoutParams(params);
	}

	private void setViewSize(View v, int height, int width) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = height;
        params.width = width;
        v.setLayoutParams(params);
	}

	//set the current step of the tour to show to the user
	private void showStep(int stepId)
	{
		// Set before the switch so the next onClick() dispatches on this step.
		step = stepId;
		// Locks the screen to portrait while a step shows; hideIntro() releases the lock.
		settings.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		hideAllViews();
		switch (step) {
		case 0:
			tourButton.setText(AppUtils.getLocalizedText(R.string.comm_continuebtn, context));
	        setViewVisibility(R.id.it40, View.VISIBLE);
			break;
		case 1:
			tourButton.setText(AppUtils.getLocalizedText(R.string.comm_continuebtn, context));
	        setViewVisibility(R.id.it41_part1, View.VISIBLE);
	        setViewVisibility(R.id.bg_part1_fill, View.INVISIBLE);
	        View r = rootView.findViewById(R.id.ic_menu);
	        View menuIc = rootView.findViewById(R.id.it41_ic_menu);
	        // Moves the overlay copy of the menu icon to the real icon's Y, so the arrow and text
	        // point at it. Step 2 does the same for the add icon.
	        menuIc.setY(r.getY());
	        setViewVisibility(R.id.it41_ic_menu, View.VISIBLE);
	        setViewVisibility(R.id.it41_arrow1, View.VISIBLE);
	        setViewVisibility(R.id.it41_text, View.VISIBLE);
			break;
		case 2:
			tourButton.setText(AppUtils.getLocalizedText(R.string.comm_continuebtn, context));
	        setViewVisibility(R.id.it42_part1, View.VISIBLE);
	        setViewVisibility(R.id.bg_part1_fill, View.INVISIBLE);

	        r = rootView.findViewById(R.id.ic_add);
	        View addIc = rootView.findViewById(R.id.it42_ic_add);
	        addIc.setY(r.getY());

	        setViewVisibility(R.id.it42_ic_add, View.VISIBLE);
	        setViewVisibility(R.id.it42_arrow2, View.VISIBLE);
	        setViewVisibility(R.id.it42_text, View.VISIBLE);
			break;
		case 3:
			showOfferStep(3);
			AnalyticsProxy.sendEventWithValue(context,  "IntroTour",  "OfferToPair1Launch");
			break;
		case 4:
			// The top mask covers the header, chart and list title plus 20 px, for example 100 +
			// 400 + 50 + 20 = 570. Views that are not laid out yet report a height of 0.
			int totalHeight = rootView.findViewById(R.id.layoutHeader).getHeight() + rootView.findViewById(R.id.chart_container).getHeight() + rootView.findViewById(R.id.listTitle).getHeight() + 20;
	        setViewHeight(rootView.findViewById(R.id.bg_part1), totalHeight);
	        tourButton.setText(context.getResources().getString(R.string.comm_continuebtn));
	        setViewVisibility(R.id.spotlight_center, View.VISIBLE);
	        // Requires rootView to be a ReadingPortView when step 4 shows.
	        int newheight = ((ReadingPortView)rootView).getBigPillHeight();
	        setViewHeight(rootView.findViewById(R.id.bg_part2), newheight);
	        // The spotlight is a square whose side is the pill height.
	        setViewSize(rootView.findViewById(R.id.spotlight_center), newheight, newheight);
	        setViewVisibility(R.id.it44_text, View.VISIBLE);
	        setViewVisibility(R.id.it44_arrow1, View.VISIBLE);
	        setViewVisibility(R.id.it44_text1, View.VISIBLE);
			break;
		case 5:
			setViewVisibility(R.id.it44_arrow1, View.INVISIBLE);
			// Shrinks the top mask to the header alone and makes bg_part2 chart-high, which moves
			// the spotlight from the pill to the chart.
			setViewHeight(rootView.findViewById(R.id.bg_part1), rootView.findViewById(R.id.layoutHeader).getHeight());
	        newheight = rootView.findViewById(R.id.chart_container).getHeight();
	        setViewHeight(rootView.findViewById(R.id.bg_part2), newheight);
	        setViewVisibility(R.id.it45_text, View.VISIBLE);
	        setViewVisibility(R.id.it42_arrow1, View.VISIBLE);
	        setViewVisibility(R.id.bg_part2, View.VISIBLE);
	        setViewVisibility(R.id.spotlight_center, View.VISIBLE);
	        setViewSize(rootView.findViewById(R.id.spotlight_center), newheight, newheight);

			break;
		case 6:
			tourButton.setText(context.getResources().getString(R.string.comm_conttoapp));
	        setViewVisibility(R.id.it46, View.VISIBLE);
			break;
		case 7:
			showOfferStep(7);
			break;
		}
		stepShown = true;
	}

    public boolean isCompleted()
    {
		String setting = settings.GetAppSetting("NativeIntroTour_" + userId);
		// A missing setting or "0" means the tour is not finished; saved values 1, 2 and 3 all
		// count as completed.
		return (setting != null && !setting.equals("0"));
    }
    
	public boolean isShowing()
	{
		return stepShown;
	}

	@Override
	public void onClick(View v) {
		int nextStep;
		switch (step) {
        case 0:
                showStep(1);
                // The value 0 is written only after step 1 is on screen, which marks the tour as
                // started.
                saveProgress(0);
                break;
		case 1:
			showStep(2);
			break;
		case 2:
			showStep(3);
			break;
			
		// The tour button on step 3 is the "later" choice; "pair now" is the separate it_b47
		// button wired in showOfferStep().
		case 3:
			AnalyticsProxy.sendEventWithValue(context,  "IntroTour",  "PairLater");
			showStep(7);
			break;
		case 4:
			showStep(5);
			break;
		case 5:
			showStep(6);
			break;
		case 6:
			// Saving 2 makes start() hide the tour on later runs.
			saveProgress(2);
			hideIntro();
			if (doneListener != null)
				doneListener.onDone();
			break;
		case 7:
			saveProgress(1);
			pairingOffered = false;
			// With no readings, steps 4 to 6 are skipped, because they point at reading data on
			// the screen.
			if (DataManager.getInstance().getEventTotal() == 0)
			{
				//no readings to show, so just close tour.
				hideIntro();
				AnalyticsProxy.sendEventWithProperties(context,  "IntroTour",  "OfferToPair2",  "ContinueToApp");
			}
			else
			{
				showStep(4);
			}
			break;
		}
	}
	
	public void setDoneListener(OnIntroDoneListener listener) {
		this.doneListener = listener;
	}

	//Called to determine current state of the tour so far, setup the tour UI to that state, and start the UI.
	public void start()
	{
		// Returns if a step is already showing, unless the user is coming back from the pairing
		// offer.
		if (settings == null || (stepShown && pairingOffered == false)) {
			return;
		}
		// -1 stays when the setting is absent, empty or not a number, and it is then treated as a
		// tour not yet started.
		int nSavedState = -1;
		
		String sSavedState = settings.GetAppSetting("NativeIntroTour_" + userId);

		if (sSavedState != null && sSavedState.length() != 0) {
			try {
				nSavedState = Integer.parseInt(sSavedState);
			} catch (NumberFormatException nfe) {
			}
		}
		// If the pairing offer is pending and the saved state is 0 or less, nothing is changed.
		if (pairingOffered == false || nSavedState > 0)
		{
			// 0 also restarts from step 0, since that value is saved before the offer step is
			// reached.
			if (nSavedState <= 0) {
				//not completed yet, start tour
				setViewVisibility(R.id.introtour, View.VISIBLE);
				tourButton = (OnyxTextView)rootView.findViewById(R.id.it_b01);
				if(tourButton != null)
				{
				    AnalyticsProxy.sendEventWithValue(context, "IntroTourMyReadings", "IntroTourMyReadings");

					tourButton.setOnClickListener(this);
				}
				showStep(0);
			}
			else if (nSavedState == 1 && DataManager.getInstance().getEventTotal() > 0) // only show step 4 if we have readings
			{
				setViewVisibility(R.id.introtour, View.VISIBLE);
				tourButton = (OnyxTextView)rootView.findViewById(R.id.it_b01);
				tourButton.setOnClickListener(this);
				pairingOffered = false;
		        showStep(4);
			}
			else if (nSavedState == 3) // at pairing offer step
			{
				
				if (settings != null) {
					offerHeader = settings.getTranslatedStringFromMW("IntroTourHeader");
					offerMessage = settings.getTranslatedStringFromMW("IntroTourMessage");

					// Repeats the check in showOfferStep(): with no offer text the offer is
					// skipped and state 1 is saved.
					if(offerHeader.equals("") || offerMessage.equals("")){ //don't show the offer to pair screen if no text was returned.
						//dont see offer, so intro complete for them
						hideIntro();
						saveProgress(1);
						if (DataManager.getInstance().getEventTotal() > 0) //but they have readings
						{
							setViewVisibility(R.id.introtour, View.VISIBLE);
							tourButton = (OnyxTextView)rootView.findViewById(R.id.it_b01);
							tourButton.setOnClickListener(this);
							showStep(4);
						}

						return;
					}
				}

				setViewVisibility(R.id.introtour, View.VISIBLE);

		        tourButton = (OnyxTextView)rootView.findViewById(R.id.it_b01);
		        tourButton.setOnClickListener(this);
		        showStep(7);
			}
		    else {
		        // Covers state 2, state 1 with no readings, and any other saved value.
		        hideIntro();
		    }
		}
	}

	/**
	 * For step 7, it first fetches the offer texts. If either is empty it skips the offer, saves
	 * state 1, and goes to step 4 when readings exist. Otherwise both offer steps fill the shared
	 * it_47 panel and wire its second button.
	 */
	public void showOfferStep(int stepId)
	{
		if (stepId == 7) //pair meter offer
		{
			if (settings != null) {
				offerHeader = settings.getTranslatedStringFromMW("IntroTourHeader");
				offerMessage = settings.getTranslatedStringFromMW("IntroTourMessage");

				if(offerHeader.equals("") || offerMessage.equals("")){ //don't show the offer to pair screen if no text was returned.
					//dont see offer, so intro complete for them
					hideIntro();
					saveProgress(1);
					if (DataManager.getInstance().getEventTotal() > 0) //but they have readings
					{
						setViewVisibility(R.id.introtour, View.VISIBLE);
						tourButton = (OnyxTextView)rootView.findViewById(R.id.it_b01);
						tourButton.setOnClickListener(this);
						showStep(4);
					}

					return;
				}
			}
		}
		
        setViewVisibility(R.id.it_47, View.VISIBLE);

        OnyxTextView textView = (OnyxTextView) rootView.findViewById(R.id.it47_title);
        TextView textViewTwo = (OnyxTextView) rootView.findViewById(R.id.it_47_description);
        // Setting pairingOffered lets start() rebuild the tour when the user returns; the launch
        // event is sent only on the first showing.
        if(stepId == 7){
        	if (!pairingOffered)
        		AnalyticsProxy.sendEventWithValue(context,  "IntroTour",  "OfferToPair2Launch");
        	pairingOffered = true;
        	setViewVisibility(R.id.it47_title, View.VISIBLE);
            textView.setText(offerHeader);
            tourButton.setText(AppUtils.getLocalizedText(R.string.comm_conttoapp, context));
            textViewTwo.setText(offerMessage);
            textViewTwo.setGravity(Gravity.LEFT);
        }
        else if(stepId == 3){
        	setViewVisibility(R.id.it47_title, View.GONE);
            tourButton.setText(AppUtils.getLocalizedText(R.string.introtourlater, context));
            textViewTwo.setText(AppUtils.getLocalizedText(R.string.introtoursync, context));
            textViewTwo.setGravity(Gravity.CENTER);
        }

        OnyxTextView btn = (OnyxTextView) rootView.findViewById(R.id.it_b47);
        btn = styleButton(btn);
        // A final copy, so the listener remembers which offer step created it.
        final int offerStep = stepId;
        btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the tour before opening the meter settings, which clears stepShown and
                // releases the orientation so start() can resume on return.
                hideIntro();
    			settings.openMeterSettingsPage();
    			
    			setViewVisibility(R.id.it_47, View.GONE);

    			if (offerStep == 3)
    			{
    				AnalyticsProxy.sendEventWithValue(context, "IntroTour", "PairMeterNow");
    				// Saving 3 makes the next start() show the step 7 offer.
    				saveProgress(3);        				
    			}
    			else if (offerStep == 7)
    			{
    				// With pairingOffered cleared and state 1 saved, the next start() goes to step
    				// 4 if readings exist and otherwise hides the tour.
    				pairingOffered = false;
    				AnalyticsProxy.sendEventWithProperties(context,  "IntroTour",  "OfferToPair2",  "PairMeterNow");
    				saveProgress(1);
    			}
            }
        });

	}
	
	/**
	 * Loads the font from assets on each call and returns the same button it was given.
	 */
	public OnyxTextView styleButton(OnyxTextView btn) {
		btn.setBackground(context.getResources().getDrawable(R.drawable.bg_invert_button));
		btn.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/Avenir-Book.ttf"));
		btn.setTextColor(Color.parseColor("#000000"));
		return btn;
	}

}
