/*
 * Tests the photo and place sections of the entry screen through real app starts, with shadows
 * replacing the device's camera, geocoder and number wheel. openMain sets the start-up preferences
 * and launches MainActivity so DataManager loads from the core. openStoredReading stores one
 * manual reading if none exists and opens it on a section. Screens the entry starts are built from
 * its queued intent, and their results are fed back through returnFrom. Location, geocoding and
 * image loading run on worker threads, so await polls the looper until a condition holds.
 * DeviceGeocoder.address is static state that deviceInZurich sets and the shadow returns, so it
 * must be set before the place section asks for an address.
 */
package com.soltetix.contour.editview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLinearLayout;
import org.robolectric.shadows.ShadowLooper;

import app.model.EventSet;
import app.model.GlucoseRecord;
import app.model.NoteRecord;
import app.model.ReadingEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Photo and place of an entry, from the app's start, with the device's camera and geocoder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhotoPlaceTest.DeviceCamera.class, PhotoPlaceTest.DeviceGeocoder.class})
public class PhotoPlaceTest {

    /** Robolectric's camera as the device's: it focuses at once and its picture is a 640 x 480 JPEG. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * The Camera this shadow belongs to, passed back into each callback the way a device
         * would.
         */
        @RealObject Camera camera;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Focus succeeds at once, so the capture step after it runs in the same call.
            callback.onAutoFocus(true, camera);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called, with a freshly made 640 x 480 picture; the shutter
            // and raw callbacks get nothing.
            jpeg.onPictureTaken(jpeg(640, 480), camera);
        }
    }

    /** The device's geocoder (Robolectric's answers only for an instance the test holds): one address. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so one address is shared by every geocoder instance and every test; until
         * deviceInZurich sets it, the lookup returns a list holding null.
         */
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // The coordinates and max are ignored, so every lookup gets the same single address.
            return Collections.singletonList(address);
        }
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap compressed at quality 90; the tests rely only on its size, such as 1200 x
        // 900 for the crop.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Starts the app from its launcher intent on the logbook; the core loads what it keeps into DataManager. */
    private static MainActivity openMain() {
        Context app = RuntimeEnvironment.getApplication();
        // The preferences are written with commit, which returns after writing, so the launch that
        // follows already sees them.
        app.getSharedPreferences("Onyx_Pref", Context.MODE_PRIVATE).edit()
                .putBoolean("eulaPPAccepted", true).putString("imbInfoCache", "2;0").commit();
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // Idling lets the posted loading finish before tests read DataManager or the logbook's
        // views.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The photo line of the reading's details in the logbook, its row tapped open. */
    private static ImageView photoInLogbook(MainActivity main) {
        View reading = ((ViewGroup) main.findViewById(R.id.list_container)).findViewById(R.id.reading);
        // The tappable row is the reading view's grandparent in the logbook list.
        View row = (View) reading.getParent().getParent();
        int[] at = new int[2];
        // The touch goes through the decor view at the row's window position, 20 px in and halfway
        // down, so normal hit-testing picks the row.
        row.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            main.getWindow().getDecorView().dispatchTouchEvent(
                    MotionEvent.obtain(now, now, action, at[0] + 20, at[1] + row.getHeight() / 2f, 0));
        }
        ShadowLooper.idleMainLooper();
        View line = ((View) row.getParent()).findViewById(R.id.l_d_photo);
        // Returns null when the details show no photo line.
        return line.getVisibility() == View.VISIBLE ? (ImageView) line.findViewById(R.id.d_photo) : null;
    }

    /** A stored manual reading of 120, then its entry screen opened on a section (9 photo, 13 place). */
    private static EditviewActivity openStoredReading(int section) {
        Context app = openMain();
        // The reading is stored only when none exists, so a test that opens it several times keeps
        // working on the same event at index 0.
        if (DataManager.getInstance().getEventCount() == 0) {
            EventSet event = new EventSet();
            event.setRecordType(-1);
            event.setTimeMillis(new GregorianCalendar(2024, 4, 1, 8, 30).getTimeInMillis());
            GlucoseRecord glucose = new GlucoseRecord();
            glucose.setGlucose(120f);
            event.addItem(glucose);
            // Only the type 1 part, the glucose value, is written for this reading.
            DataManager.getInstance().getLogger().writeToFramework("save-record", event.buildRecordString(1));
        }
        Intent intent = new Intent(app, EditviewActivity.class)
                .putExtra("index", 0).putExtra("EventType", section);
        return Robolectric.buildActivity(EditviewActivity.class, intent).setup().get();
    }

    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // Built from the peeked intent, which stays queued so returnFrom can later take it and
        // answer the host.
        return Robolectric.buildActivity(type, shadowOf(from).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** Hands the result of the screen the host started last back to the host. */
    private static void returnFrom(Activity host, Activity started) {
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        // Idling after the result lets the host's handling of it, such as loading the photo, run
        // before assertions.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper and the worker threads (location, geocoder, image loading) run until done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 20 ms, about four seconds, then the assertion fails instead of
        // waiting forever.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static View find(View view, String text) {
        // Matches only a TextView whose whole text equals the given string.
        return find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** The first view in the tree, depth first, that matches. */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        // The instanceof test in the loop condition makes a leaf view end the search with no
        // children visited.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ViewGroup shownPhoto(PhotoEditView section) {
        // The container's first child is either the button row, meaning no photo, or the photo's
        // own view group; null is returned for the first.
        View shown = section.container.getChildAt(0);
        return shown == section.buttonLayout ? null : (ViewGroup) shown;
    }

    @Test
    public void photoTakenInTheEntryIsAFileSavedWithItShownAndRemovedOnDelete() {
        Application app = RuntimeEnvironment.getApplication();
        // The camera feature and permission are both granted, so the entry goes straight to the
        // camera once the permission answer arrives.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        EditviewActivity entry = openStoredReading(9);
        PhotoEditView section = ((BubbleView) entry.findViewById(R.id.bubbleView)).photoSection;
        ((View) section.takePhotoButton.getParent()).performClick();
        // The permission answer is delivered by hand with request code 1.
        entry.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});               // as the system answers
        CustomCamera camera = started(entry, CustomCamera.class);
        // The shutter tap reaches the shadow camera, which focuses and returns its picture at
        // once.
        camera.findViewById(R.id.imageView2).performClick();
        camera.findViewById(R.id.textView1).performClick();                  // save
        returnFrom(entry, camera);

        // The section's text is the file name inside the photo folder, and it must start with the
        // cloud user id and an underscore.
        String name = section.getPhoto().getText();
        File photo = new File(DataManager.getInstance().getPhotoDir(), name);
        assertTrue(name.startsWith(entry.GetCloudUserId() + "_"));
        assertTrue(photo.isFile());
        // The child with id 1 in the shown photo group is its image, which must have been loaded.
        assertNotNull(((ImageView) shownPhoto(section).findViewById(1)).getDrawable());
        entry.findViewById(R.id.doneTextView).performClick();

        assertNotNull(photoInLogbook(openMain()).getDrawable());             // in the reading's details
        entry = openStoredReading(9);
        // After the save, the type 16 item of the stored event holds the photo's file name.
        assertEquals(name, ((NoteRecord) DataManager.getInstance().getEvent(0).getItem(16, 0)).getText());
        section = ((BubbleView) entry.findViewById(R.id.bubbleView)).photoSection;
        shownPhoto(section).getChildAt(1).performClick();                     // the delete icon, then confirm
        ShadowDialog.getLatestDialog().findViewById(R.id.discardButton).performClick();
        entry.findViewById(R.id.doneTextView).performClick();
        // Deleting and then Done removes the file itself, not only the entry's reference to it.
        assertFalse(photo.exists());

        openMain();
        // After a reload, the stored type 16 item has no text left.
        assertFalse(((NoteRecord) DataManager.getInstance().getEvent(0).getItem(16, 0)).hasText());
    }

    @Test
    public void galleryImageComesBackCroppedToTheFrame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves a 1200 x 900 JPEG for the picked URI, so the crop has an
        // image larger than its frame.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(1200, 900)));
        EditviewActivity entry = openStoredReading(9);
        PhotoEditView section = ((BubbleView) entry.findViewById(R.id.bubbleView)).photoSection;
        section.addPhotoButton.performClick();
        Intent gallery = shadowOf(entry).getNextStartedActivityForResult().intent;
        // The gallery request is answered with the picked URI as its data, which makes the entry
        // start the crop screen.
        shadowOf(entry).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

        ImageCropActivity crop = started(entry, ImageCropActivity.class);
        // The crop screen loads the image on a worker thread, so the test waits until it has a
        // drawable.
        await(() -> crop.cropImageView.getDrawable() != null);
        crop.findViewById(R.id.usephoto).performClick();
        returnFrom(entry, crop);

        assertNotNull(shownPhoto(section));
        Bitmap saved = BitmapFactory.decodeFile(DataManager.getInstance().getPhotoDir() + section.getPhoto().getText());
        // The saved file must have the crop frame's width and height, not the 1200 x 900 of the
        // picked image.
        assertEquals(crop.cropWidth, saved.getWidth());
        assertEquals(crop.cropHeight, saved.getHeight());
    }

    @Test
    public void placeOfTheDeviceBecomesTheEntrysPlaceAndItsTagIsKept() throws Exception {
        // The permission is granted before the entry opens, so the place section asks for no
        // permission and starts locating at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        String shown = deviceInZurich();

        EditviewActivity entry = openStoredReading(13);
        LocationPicker place = ((BubbleView) entry.findViewById(R.id.bubbleView)).locationSection;
        // Location and geocoding finish on worker threads, so the test waits until the section has
        // a place.
        await(place::hasLocation);
        assertNotNull(find(place, shown));
        entry.findViewById(R.id.doneTextView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick(); // confirms the changed manual reading
        openMain();
        // The stored type 8 item prints as the same text the section showed for the address.
        assertEquals(shown, DataManager.getInstance().getEvent(0).getItem(8, 0).toString());

        entry = openStoredReading(13);                                        // its place, from the core
        place = ((BubbleView) entry.findViewById(R.id.bubbleView)).locationSection;
        // The tag link opens the picker, which comes back with the place tagged as Work.
        find(place, entry.getString(R.string.comm_taglocationtxt)).performClick();
        AddnewActivity tags = started(entry, AddnewActivity.class);
        tap(tags, "Work");
        tags.doneText.performClick();                                         // tagged "Work", now the tagged places
        // Child row 0 under the Work group is the tagged place, and its edit button opens the edit
        // screen with the tag filled in.
        tags.adapter.getChildView(group(tags, "Work"), 0, true, null, tags.listView)
                .findViewById(R.id.editTagBtn).performClick();
        EditLocationActivity edit = started(tags, EditLocationActivity.class);
        EditText tag = edit.findViewById(R.id.editTagTextView);
        assertEquals("Work", tag.getText().toString());
        tag.setText("Home");
        edit.findViewById(R.id.doneTextView).performClick();
        // Each returnFrom takes its own host's queued request, so the edit screen answers the
        // picker first and the picker answers the entry after.
        returnFrom(tags, edit);
        tags.doneText.performClick();
        returnFrom(entry, tags);
        assertNotNull(find(place, "Home"));
        entry.findViewById(R.id.doneTextView).performClick();
        openMain();                                                           // the core keeps the places
        // After reloading, the place is filed under the new tag Home, with the same address text.
        assertEquals(shown, DataManager.getInstance().getLocationsByTag().get("Home").toString());
        ReadingEntry kept = (ReadingEntry) DataManager.getInstance().getEvent(0).getItem(8, 0);
        // The kept item's getTimestamp gives its tag, which must now be Home.
        assertEquals("Home", kept.getTimestamp());
        assertEquals(shown, kept.toString());
    }

    @Test
    public void placeComesOnceTheAskedLocationPermissionIsGranted() throws Exception {
        String shown = deviceInZurich();
        EditviewActivity entry = openStoredReading(13);
        // Opening the place section without the permission asks for it with request code 3.
        assertEquals(3, shadowOf(entry).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // The system's answer is given by hand, one grant for each of the two permissions, in the
        // same order as LOCATION.
        entry.onRequestPermissionsResult(3, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        LocationPicker place = ((BubbleView) entry.findViewById(R.id.bubbleView)).locationSection;
        await(place::hasLocation);
        assertNotNull(find(place, shown));
    }

    /** The device's wheel: NumberPicker keeps and reads its own labels (Robolectric's shadow holds them aside). */
    @Implements(NumberPicker.class)
    public static class DeviceNumberPicker extends ShadowLinearLayout {
    }

    /** The place picker, reopened after a third place was tagged, offers all three, though its wheel was left on the old last one. */
    @Test
    @Config(shadows = DeviceNumberPicker.class)
    public void placePickerReopenedAfterANewTagOffersItToo() {
        // Two tagged places are kept first, so the wheel opens with two labels.
        openMain();
        storePlace(47.0, 8.0, "Lake");
        storePlace(46.0, 7.0, "Park");
        EditviewActivity entry = openStoredReading(13);
        LocationPicker place = ((BubbleView) entry.findViewById(R.id.bubbleView)).locationSection;
        ((View) find(place, entry.getString(R.string.comm_unknownlocationhdr)).getParent()).performClick();
        NumberPicker wheel = find(place, NumberPicker.class);
        assertEquals(2, wheel.getDisplayedValues().length);
        wheel.setValue(1);                                                   // the last one, then Cancel
        find(place, entry.getString(R.string.comm_cancelbtn)).performClick();

        // A third place is stored while the wheel is closed and left on its old last value.
        storePlace(45.0, 6.0, "Zoo");
        // Moving to another section and back makes the place section show the wheel again.
        entry.findViewById(R.id.notesImageView).performClick();              // another section, then the place again
        entry.findViewById(R.id.locationImageView).performClick();
        ((View) find(place, entry.getString(R.string.comm_unknownlocationhdr)).getParent()).performClick();
        // The wheel must list all three places, and its maximum of 2 (zero-based) must cover the
        // new one.
        assertEquals("[Lake, Park, Zoo]", Arrays.toString(wheel.getDisplayedValues()));
        assertEquals(2, wheel.getMaxValue());
    }

    /** A tagged place kept by the core. */
    private static void storePlace(double latitude, double longitude, String tag) {
        // Latitude, longitude and a 0 come first, each followed by a semicolon; for example 47.0
        // and 8.0 start the line with "47.0;8.0;0;".
        StringBuilder line = new StringBuilder(latitude + ";" + longitude + ";0;");
        for (String field : new String[]{tag, "Main St 1", "", "Town", "ST", "CH", "1000"}) {
            // Seven fields follow, the tag first, each between the start and end markers and ended
            // by a semicolon.
            line.append("<<UTSTART>>").append(field).append("<<UTEND>>;");
        }
        DataManager.getInstance().getLogger().writeToFramework("save-location-data", line.toString());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Casts the first view of the type, or gives null when none is found.
        return type.cast(find(view, type::isInstance));
    }

    // Both location permissions, in the order whose grant results the tests pass back.
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** The device is at Zurich main station: a fix from GPS, and the geocoder's address for it. */
    private static String deviceInZurich() {
        Application app = RuntimeEnvironment.getApplication();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.3779);
        here.setLongitude(8.5403);
        // The fix carries the current time on both clocks before simulateLocation hands it to the
        // location manager.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Bahnhofplatz 1");
        address.setLocality("Zurich");
        address.setAdminArea("ZH");
        address.setCountryCode("CH");
        address.setPostalCode("8001");
        address.setLatitude(here.getLatitude());
        address.setLongitude(here.getLongitude());
        // The shadow geocoder returns this address for any lookup that comes after this point.
        DeviceGeocoder.address = address;
        // The returned text is what the section must show for this address: the street line, the
        // locality, the admin area with the postal code, and the country code.
        return "Bahnhofplatz 1, Zurich, ZH 8001, CH";
    }

    private static int group(AddnewActivity picker, String name) {
        // A linear search by row name that fails the test with an AssertionError naming the
        // missing row.
        for (int i = 0; i < picker.adapter.getGroupCount(); i++) {
            if (((ListItem) picker.adapter.getGroup(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void tap(AddnewActivity picker, String name) {
        // Selects the named row with a down and up touch at 10, 10 on its rootParent view.
        View row = picker.adapter.getGroupView(group(picker, name), false, null, picker.listView).findViewById(R.id.rootParent);
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
