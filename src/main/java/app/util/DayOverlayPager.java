/*
 * Builds one popup page per display entry, filling glucose, meal marker, insulin, exercise, food,
 * location, photo and note sections from the event stored under that entry's column.
 * instantiateItem does all the work: each section asks the data manager for records of a numeric
 * kind (1 glucose, 3 meal context, 7 insulin, 5 exercise, 6 food, 8 location, 16 photo, 4 text)
 * and hides its layout when nothing applies. The event fetched last is kept in a field that the
 * click listener later reads to open a details screen. destroyItem removes the view that
 * instantiateItem added, and isViewFromObject treats that view as a ScrollView, so the inflated
 * layout root must be one.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;
import com.soltetix.contour.SnaqDetailsActivity;
import com.soltetix.contour.editview.UiMetrics;

import app.model.CarbRecord;
import app.model.EventSet;
import app.model.ExerciseEntry;
import app.model.FlaggedText;
import app.model.GlucoseRecord;
import app.model.LocaleContextActivity;
import app.model.NoteRecord;
import app.model.PersistentRecord;
import app.model.ReadingEntry;
import app.model.TextRecord;
import app.model.UnitValueRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

public class DayOverlayPager extends PagerAdapter implements ActivityCallbacks {
    /**
     * Event of the page instantiated most recently, not necessarily the page on screen, since the
     * pager can build neighbouring pages ahead; instantiateItem and snaqClickListener both read
     * it.
     */
    private EventSet dayRecord;
    Context context;
    LayoutInflater inflater;
    private static String TAG = "DayOverlayPager";
    /**
     * Pages in order: position i shows the event whose column is entries.get(i).getColumn(). The
     * caller's vector is stored as is, so the page count follows its current size.
     */
    private Vector<DisplayItem> entries;
    /**
     * Metrics used to size the meal marker icon; refreshed on every instantiateItem call.
     */
    private UiMetrics screenMetrics;
    DataManager dataStore;

    public DayOverlayPager(Context context, Vector<DisplayItem> entries, DataManager dataStore) {
        this.context = context;
        this.entries = entries;
        this.dataStore = dataStore;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    /**
     * Returns the weekday and date without a year, then the localized "at" word, then the time,
     * joined by single spaces.
     */
    private String formatDateTitle(long timeMillis) {

        /** Set locale language and country region to give proper date */

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);


        Locale l=Locale.getDefault();

        // Swaps the process-wide default locale to the app's chosen language while keeping the
        // device's country, and adds the app locale's script when it has one, so DateUtils output
        // follows the app language. Other threads that format text before the restore below would
        // also see this locale.
        Locale.setDefault((!DataManager.getInstance().getCurrentLocale().getScript().isEmpty() ? new Locale.Builder().setLanguage(DataManager.getInstance().getCurrentLocale().getLanguage()).setRegion(l.getCountry()).setScript(DataManager.getInstance().getCurrentLocale().getScript()).build(): new Locale(DataManager.getInstance().getCurrentLocale().getLanguage(),l.getCountry())));
        String formattedDate = DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_NO_YEAR|DateUtils.FORMAT_SHOW_WEEKDAY);
        String formattedTime = DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);;

        // Restores the default captured before the swap, so the change stays local to this method.
        Locale.setDefault(l);
        return formattedDate + " " + context.getResources().getString(R.string.comm_attxt) + " " + formattedTime;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check: the page key is the inflated root view itself, as returned by
        // instantiateItem.
        return view == ((ScrollView) object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // Stored in the field because the insulin rows below inflate their own layouts with it.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.day_overlay_popup, container, false);

        // Target photo size: width is 80% of the screen width and height is 40% of that width,
        // e.g. 1080 px gives 864 x 345.
        double screenW = UiMetrics.getInstance(context).getScreenWidth();
        int w = (int) (screenW * 0.8);
        int h = (int) ((double) w * 0.4);

        // When no event exists for the column, the date title and travel marker keep their layout
        // defaults.
        dayRecord = dataStore.getEvent(entries.get(position).getColumn());
        if (dayRecord != null) {
            String formattedDate = formatDateTitle(dayRecord.getTimeMillis());
            TextView tv = (TextView) view.findViewById(R.id.overlaydate);
            tv.setText(formattedDate);


            ImageView borderView = (ImageView) view.findViewById(R.id.travel_marker);
            if (dayRecord.isTravelFlag())
                borderView.setVisibility(View.VISIBLE);
            else
                borderView.setVisibility(View.GONE);

        }

        int numrecs;

        // Glucose
        GlucoseRecord data;
        // Kind 1, index 0 is the glucose record. It stays in scope because the "HK" note and the
        // empty-page test further down depend on it.
        data = (GlucoseRecord) dataStore.getEventDetail(entries.get(position).getColumn(), 1, 0);
        int level = -1;

        // Only a positive reading is shown; a missing record or a value of 0 hides the whole
        // glucose section. level stays -1 in that case, so the LO/HI handling near the end is
        // skipped.
        if ((data != null) && (data.getGlucose() > 0)) {
            level = dataStore.getEventLevel(dayRecord);
            TextView valueView = (TextView) view.findViewById(R.id.valueGlucose);
            TextView valueViewHL = (TextView) view.findViewById(R.id.low_high_text);
            valueView.setText(AppUtils.formatFloatOneDecimal(data.getGlucose(), dataStore.getSettingAsInt("bgunits")));

            RelativeLayout mainView = (RelativeLayout) view.findViewById(R.id.layoutRecGlucose);
            // Backgrounds follow the drawable names: 1 in range, 2 high, 0 low; 3 and 4 reuse the
            // low and high backgrounds but also set a text label. When the event's computeKind is
            // 1 the manual variant is used. Any other level leaves the background unchanged.
            switch (level) {

                case 1:
                    mainView.setBackgroundResource(dayRecord != null && dayRecord.computeKind() == 1 ?
                            R.drawable.day_overlay_inrange_manual : R.drawable.day_overlay_inrange);
                    break;

                case 2:
                    mainView.setBackgroundResource(dayRecord != null && dayRecord.computeKind() == 1 ?
                            R.drawable.day_overlay_high_manual : R.drawable.day_overlay_high);
                    break;

                case 0:
                    mainView.setBackgroundResource(dayRecord != null && dayRecord.computeKind() == 1 ?
                            R.drawable.day_overlay_low_manual : R.drawable.day_overlay_low);
                    break;

                case 3:
                    valueViewHL.setText(R.string.comm_lobtn);
                    mainView.setBackgroundResource(dayRecord != null && dayRecord.computeKind() == 1 ?
                            R.drawable.day_overlay_low_manual : R.drawable.day_overlay_low);
                    break;

                case 4:
                    valueViewHL.setText(R.string.comm_hibtn);
                    mainView.setBackgroundResource(dayRecord != null && dayRecord.computeKind() == 1 ?
                            R.drawable.day_overlay_high_manual : R.drawable.day_overlay_high);
                    break;

            }

            // For levels 3 and 4 the text label replaces the numeric value; every other level
            // shows the number.
            if (level == 3 || level == 4) {
                valueViewHL.setVisibility(View.VISIBLE);
                valueView.setVisibility(View.GONE);

            } else {
                valueView.setVisibility(View.VISIBLE);
                valueViewHL.setVisibility(View.GONE);

            }

            TextView unitView1 = (TextView) view.findViewById(R.id.unitGlucose1);
            TextView unitView3 = (TextView) view.findViewById(R.id.unitGlucose3);

            String units1 = "";
            String units3 = "";
            // A bgunits setting of 1 selects the mmol and L strings; any other value selects mg
            // and dL. The first string of each pair goes to unitView1 and the second to unitView3.
            if (dataStore.getSettingAsInt("bgunits") == 1) {
                units3 = context.getResources().getString(R.string.comm_mmolunit);
                units1 = context.getResources().getString(R.string.comm_lunit);
            } else {
                units3 = context.getString(R.string.comm_mg);
                units1 = context.getString(R.string.comm_dlunit);
            }

            unitView1.setText(units3);
            unitView3.setText(units1);

        } else {
            RelativeLayout mainView = (RelativeLayout) view.findViewById(R.id.layoutRecGlucose);
            mainView.setVisibility(View.GONE);
        }

        // Meal
        LocaleContextActivity descData = (LocaleContextActivity) dataStore.getEventDetail(entries.get(position).getColumn(),
                3, 0);
        ImageView img = (ImageView) view.findViewById(R.id.img_meal);
        screenMetrics = UiMetrics.getInstance(context);
        // Icon height is 30% of 15% of the screen height and width is three times that, e.g. a
        // 2000 px screen gives 90 px high by 270 px wide.
        double imgHeight = screenMetrics.getScreenHeight() * 0.15;
        int imgSize = (int) (imgHeight * .3);
        if (descData != null) {

            // Major index 1, 2 and 3 pick the pre-meal, post-meal and fasting icons; any other
            // index hides the icon but keeps its space.
            if (descData.getMajorIndex() == 1) {
                img.setImageResource(R.drawable.pre_apple_white_big);
            } else if (descData.getMajorIndex() == 2) {
                img.setImageResource(R.drawable.post_apple_white_big);
            } else if (descData.getMajorIndex() == 3) {
                img.setImageResource(R.drawable.fastingicon_big);
            } else {
                img.setVisibility(View.INVISIBLE);
            }
        } else {
            img.setVisibility(View.INVISIBLE);
        }

        // A glucose note of "HK" replaces any meal icon with the partner image and forces it
        // visible, even when no meal context exists.
        if (data != null && data.getNote().equals("HK")) {
            img.setImageResource(R.drawable.partnerlockimg);
            img.setVisibility(View.VISIBLE);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img.getLayoutParams();
        params.width = (30 * imgSize) / 10;
        params.height = imgSize;
        img.setLayoutParams(params);



        // Insulin
        numrecs = dataStore.getEventItemCount(entries.get(position).getColumn(), 7);

        AppLogger.debug(TAG, "showDayOverlay :: numrecs : " + numrecs);
        if (numrecs > 0) {
            final RelativeLayout mainParentView = (RelativeLayout) view.findViewById(R.id.layoutRecInsulin);
            final ImageView mainImageView = (ImageView) view.findViewById(R.id.imgInsulin);

            RelativeLayout previousChild = null;
            for (int i = 0; i < numrecs; i++) {
                // Only the first three insulin entries are drawn. The loop still runs over the
                // full count but skips the rest.
                if (i < 3) {
                    UnitValueRecord insulin = (UnitValueRecord) dataStore.getEventDetail(entries.get(position).getColumn(),
                            7, i);
                    AppLogger.debug(TAG, "showDayOverlay :: Insulin Value[" + position + "]: " + insulin.getName() + " , " + insulin.getValue());

                    RelativeLayout childView = (RelativeLayout) inflater.inflate(R.layout.overlay_insulin_child_layout, container, false);
                    // A generated id lets the next row anchor BELOW this one. Every row also sits
                    // right of the insulin image, and rows after the first get a 20 px top gap.
                    childView.setId(View.generateViewId());
                    RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    childParams.addRule(RelativeLayout.RIGHT_OF, mainImageView.getId());

                    if (i > 0 && previousChild != null) {
                        childParams.addRule(RelativeLayout.BELOW, previousChild.getId());
                        childParams.topMargin = 20;
                    }
                    TextView insnameTextView = childView.findViewById(R.id.insulinName);
                    insnameTextView.setMaxLines(2);
                    insnameTextView.setEllipsize(TextUtils.TruncateAt.END);

                    String translatedValue = insulin.getName();
                // Only these two stored English names are replaced with localized strings; any
                // other name is shown exactly as stored.
                if (insulin.getName().equals("Fast-acting Insulin")) {
                    translatedValue = context.getResources().getString(R.string.comm_editviewfastactingtxt);
                } else if (insulin.getName().equals("Long-acting Insulin")) {
                    translatedValue = context.getResources().getString(R.string.comm_editviewlongactingtxt);
                }

                    insnameTextView.setText(translatedValue);
                    ((TextView) childView.findViewById(R.id.insulinValue)).setText(String.valueOf(insulin.formatValue()));
                    ((TextView) childView.findViewById(R.id.unitInsulin)).setText(String.valueOf(insulin.getUnitLabel()));
                    mainParentView.addView(childView, childParams);
                    previousChild = childView;
                }


            }

        } else {
            RelativeLayout mainView = (RelativeLayout) view.findViewById(R.id.layoutRecInsulin);
            mainView.setVisibility(View.GONE);
        }

        // Exercise
        ExerciseEntry exerdata = (ExerciseEntry) dataStore.getEventDetail(entries.get(position).getColumn(),
                5, 0);
        if (exerdata != null) {
            AppLogger.debug("DayOverlayPager.instantiateItem()" , "exercise details : "+exerdata.getIntensity() + " exercisetype: "+ exerdata.getName() + "  detailstring "+context.getResources().getString(exerdata.getIntensityLabel())+" type : "+exerdata.getType()+ " duration "+exerdata.getDurationMinutes());
            ((TextView) view.findViewById(R.id.exerciseType)).setText(exerdata.getName());
            String exercisetext;
            exerdata.getIntensity();
            // getIntensityLabel returns a string resource id, so the text is resolved through
            // resources.
            exercisetext= context.getResources().getString(exerdata.getIntensityLabel());
            ((TextView) view.findViewById(R.id.exerciseIntensity)).setText(exercisetext);
            ((TextView) view.findViewById(R.id.exerciseDuration)).setText(String.valueOf(exerdata.getDurationMinutes()) );
        } else {
            RelativeLayout mainView = (RelativeLayout) view.findViewById(R.id.layoutRecExercise);
            mainView.setVisibility(View.GONE);
        }

        // Food
        int numrecs_food =dataStore.getEventItemCount(entries.get(position).getColumn(), 6);

        AppLogger.debug(TAG, "showDayOverlay :: numrecs : " + numrecs_food);
        // Base carb value of the event, shown only when there are no food items.
        float defaultcarbs = dayRecord.getBaseValue();
        String divtxt = "";
        if (numrecs_food > 0) {
            String foods = "";
            // The displayed total comes from the event, not from summing the food items.
            float totalcarbs = dayRecord.getTotalValue();;
            for (int i = 0; i < numrecs_food; i++) {
                CarbRecord food = (CarbRecord) dataStore.getEventDetail(entries.get(position).getColumn(), 6, i);
                AppLogger.debug(TAG, "showDayOverlay : Food Value[" + position + "]: food name :  " + food.getLabel() + " value : " + food.getTotalCarbs());
                // Labels are joined with ", " and no trailing separator, e.g. items "Rice" and
                // "Beans" give "Rice, Beans".
                if (i == numrecs_food - 1)

                    foods += food.getLabel();

                else

                    foods += food.getLabel() + ", ";

                // The prefix depends only on the meal context's minor index, so every iteration
                // yields the same text: 1 breakfast, 2 lunch, 3 dinner, 4 snack, followed by " :
                // ". Any other value leaves the prefix empty.
                if (descData != null) {
                    switch (descData.getMinorIndex()) {
                        case 1:
                            divtxt = context.getResources().getString(R.string.comm_breakfastreminder) + " : ";
                            break;
                        case 2:
                            divtxt = context.getResources().getString(R.string.comm_lunchbtn) + " : ";
                            break;
                        case 3:
                            divtxt = context.getResources().getString(R.string.comm_dinnerbtn) + " : ";
                            break;
                        case 4:
                            divtxt = context.getResources().getString(R.string.comm_snackbtn) + " : ";
                            break;
                        default:
                            break;
                    }

                }

            }

            final RelativeLayout mainView = (RelativeLayout) view.findViewById(R.id.layoutRecFood);
            RelativeLayout largeView = (RelativeLayout) view.findViewById(R.id.mealImageRelative);
            ((TextView) view.findViewById(R.id.valueFood)).setText(divtxt + foods);

            ((TextView) view.findViewById(R.id.totalCarbAmount)).setText(AppUtils.formatFloatTrimmed(totalcarbs,2));
            ((TextView) view.findViewById(R.id.totalCarbText)).setText(dataStore.getSettingAsString("carbUnitString"));

        } else {
            // With no food items, the section is hidden unless the base carb value is positive;
            // NaN also fails the test and hides it.
            if(!(defaultcarbs >0 )) {
                RelativeLayout mainView = (RelativeLayout) view.findViewById(R.id.layoutRecFood);
                mainView.setVisibility(View.GONE);
            }
            else {
                // The meal name comes from the context's minor index. When no context exists or
                // the index is 0, it falls back to the day divider for the event time.
                int mealId = 0;
                if(descData != null)
                     mealId = descData.getMinorIndex();
                if (mealId == 0) {
                    mealId =  DataManager.getInstance().getDayDividerIndex(dayRecord.getTimeMillis());
                }
                switch (mealId) {
                    case 1:
                        divtxt = context.getResources().getString(R.string.comm_breakfastreminder) ;
                        break;
                    case 2:
                        divtxt = context.getResources().getString(R.string.comm_lunchbtn) ;
                        break;
                    case 3:
                        divtxt = context.getResources().getString(R.string.comm_dinnerbtn) ;
                        break;
                    case 4:
                        divtxt = context.getResources().getString(R.string.comm_snackbtn) ;
                        break;
                }
                // The prefix is written without the " : " separator here, because no food list
                // follows it.
                TextView valueView1 = (TextView) view.findViewById(R.id.valueFood);
                if (valueView1 != null)
                    valueView1.setText(divtxt);
                TextView totalcarbs = view.findViewById(R.id.totalCarbAmount);
                if (totalcarbs!= null)
                    totalcarbs.setText(AppUtils.formatFloatTrimmed(defaultcarbs, 2));
                ((TextView) view.findViewById(R.id.totalCarbText)).setText(dataStore.getSettingAsString("carbUnitString"));
            }

        }

        // Location
        RelativeLayout mainViewLocation = (RelativeLayout) view.findViewById(R.id.layoutRecLocation);
        // Hidden by default; it is shown only when the logger's isUserMajor check passes and a
        // valid kind-8 record exists.
        mainViewLocation.setVisibility(View.GONE);

        if (dataStore.getLogger().isUserMajor()) {

            ReadingEntry location = (ReadingEntry) dataStore.getEventDetail(entries.get(position).getColumn(), 8, 0);



            if ((location != null) && location.isValid() ) {
                AppLogger.debug("DayOverlayPager.instantiateItem()", "location: " + location);

                // The timestamp text serves as the tag; when it is empty, the approximate-location
                // header is shown instead.
                String locationTag = location.getTimestamp();
                if (locationTag.isEmpty())
                    locationTag = context.getResources().getString(R.string.comm_approximatelocationhdr);

                ((TextView) view.findViewById(R.id.locationTag)).setText(locationTag);

                // show building + category
                StringBuilder sb = new StringBuilder(location.getName());
                // The category is appended after a comma only when it is non-empty, e.g. name
                // "Cafe" with category "Food" gives "Cafe, Food".
                if (!location.getCategory().isEmpty())
                    sb.append(", " + location.getCategory());


                ((TextView) view.findViewById(R.id.address)).setText(sb.toString());

                // make visible
                mainViewLocation.setVisibility(View.VISIBLE);

            }

        }


        AppLogger.debug(" **********************************", "******************* DayOverlayPager.instantiateItem() " +
                " glucose : " + data + " num insulin : " + numrecs + " exercise : " + exerdata + " numfoodrecs : " + numrecs_food );
        // This branch requires a glucose record whose value is exactly 0 with no insulin, exercise
        // or food; a missing glucose record falls through to the else branch. It hides the meal
        // image column and shows the photo and note in the loose layouts instead.
        if (data != null && data.getGlucose()==0 && numrecs == 0 && exerdata == null && numrecs_food == 0 ) {
            AppLogger.debug(" **********************************", "******************* Hide right layout");
            LinearLayout img_layout = (LinearLayout) view.findViewById(R.id.mealImageLinear);
            img_layout.setVisibility(View.INVISIBLE);
            RelativeLayout mainViewLooseNote = (RelativeLayout) view.findViewById(R.id.loosePhoto);

            ImageView looseNoteImg = (ImageView) view.findViewById(R.id.loosePhotoImage);
            NoteRecord photodata = (NoteRecord) dataStore.getEventDetail(entries.get(position).getColumn(),
                    16, 0);
            if (photodata != null) {

                mainViewLooseNote.setVisibility(View.VISIBLE);
                String photoFile = photodata.getText();
                // The file path is the photo directory with the stored file name appended. If
                // decoding fails the image view keeps its default. Otherwise the photo is
                // stretched to w x h without keeping its aspect ratio, and its corners are rounded
                // with radius 45.
                String bitmapFile = DataManager.getInstance().getPhotoDir() + photoFile;
                Bitmap bitmapImage = BitmapFactory.decodeFile(bitmapFile);
                if (bitmapImage != null) {
                    bitmapImage = Bitmap.createScaledBitmap(bitmapImage, w, h, false);
                    bitmapImage = AppUtils.roundBitmapCorners(bitmapImage,45);
                    looseNoteImg.setImageBitmap(bitmapImage);
                }
            } else
                mainViewLooseNote.setVisibility(View.GONE);
            RelativeLayout mainViewLooseNoteText = (RelativeLayout) view.findViewById(R.id.looseNote);
            TextRecord textData = (TextRecord) dataStore.getEventDetail(entries.get(position).getColumn(),
                    4, 0);
            if (textData != null) {
                mainViewLooseNoteText.setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.looseValueNote)).setText(textData.getText());
            } else
                mainViewLooseNoteText.setVisibility(View.INVISIBLE);
        }
        else {
            AppLogger.debug(" **********************************", "******************* show right layout");
            ImageView mealImage = (ImageView) view.findViewById(R.id.mealImage);
            NoteRecord photodata = (NoteRecord) dataStore.getEventDetail(entries.get(position).getColumn(),
                    16, 0);
            if (photodata != null) {
                mealImage.setVisibility(View.VISIBLE);
                String photoFile = photodata.getText();
                String bitmapFile = DataManager.getInstance().getPhotoDir() + photoFile;
                Bitmap bitmapImage = BitmapFactory.decodeFile(bitmapFile);
                if (bitmapImage != null) {
                    bitmapImage = Bitmap.createScaledBitmap(bitmapImage, w, h, false);
                    bitmapImage = AppUtils.roundBitmapCorners(bitmapImage,45);
                    mealImage.setImageBitmap(bitmapImage);
                }
            } else
                mealImage.setVisibility(View.GONE);

            TextRecord textData = (TextRecord) dataStore.getEventDetail(entries.get(position).getColumn(),
                    4, 0);
            if (textData != null) {
                ((TextView) view.findViewById(R.id.valueNote)).setText(textData.getText());
            } else
                ((RelativeLayout) view.findViewById(R.id.layoutRecNote)).setVisibility(View.INVISIBLE);
        }

        // For LO/HI levels the numeric value block is removed, and the meal icon is shown only for
        // an "HK" reading. This overrides the icon visibility set earlier.
        if (level == 3 || level == 4) {


            if (data != null && data.getNote().equals("HK"))
                img.setVisibility(View.VISIBLE);
            else
                img.setVisibility(View.INVISIBLE);

            view.findViewById(R.id.layoutRecGlucose_value).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.layoutRecGlucose_value).setVisibility(View.VISIBLE);

        }

        if (data != null && data.getNote().equals("HK"))
            ((RelativeLayout) view.findViewById(R.id.layoutpartner)).setVisibility(View.VISIBLE);
        else
            ((RelativeLayout) view.findViewById(R.id.layoutpartner)).setVisibility(View.GONE);


        // The page is added to the container here; the same view is returned as the key that
        // isViewFromObject and destroyItem receive.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ScrollView) object);
    }

    /**
     * Reads the shared dayRecord, so it acts on the page instantiated last. It collects the
     * event's kind-16 records only when a status note exists, and opens the details screen only
     * when that note is flagged. The note text goes as the JSON extra, the first photo record's
     * text as the image extra, and landscape is set to true.
     */
    View.OnClickListener snaqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FlaggedText note = dayRecord.getStatus();
            ArrayList<PersistentRecord> photoRecords = new ArrayList<>();
            if(note !=null) {
                ArrayList<PersistentRecord> records = dayRecord.getItems();
                for (int j = 0; j < records.size(); j++) {
                    PersistentRecord rec = records.get(j);
                    if (rec != null) {
                        // type 16 marks an image record
                        if(rec.getType() == 16){
                            photoRecords.add(rec);
                        }
                    }
                }
            }

            if (note != null && note.isFlagged()) {
                Intent intent = new Intent(context, SnaqDetailsActivity.class);
                intent.putExtra("snaq_json", note.getText());
                intent.putExtra("snaq_image", ((NoteRecord)photoRecords.get(0)).getText());
                intent.putExtra("snaq_landscape", true);
                context.startActivity(intent);
            }
        }
    };
}
