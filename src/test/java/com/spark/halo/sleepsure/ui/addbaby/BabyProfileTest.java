/*
 * Walks baby profiles through the real screens, with HostServer answering the app's HTTP calls and
 * Realm holding what the screens save. Each test signs a parent in with signIn, then drives
 * activities by clicking their views. Screens opened for a result are handled by answer, which
 * builds the started activity, lets the test act on it and feeds its result back to the opener.
 * Network replies are handed to the main looper, so await alternates idling and sleeping until a
 * condition holds, and picked checks the uploaded photos on the server.
 */
package com.spark.halo.sleepsure.ui.addbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.host.StandInServer;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.ui.dialog.AddPhotoDialog;
import com.spark.halo.sleepsure.ui.dialog.DeleteDialog;
import com.spark.halo.sleepsure.ui.editbaby.EditBabyActivity;
import com.spark.halo.sleepsure.ui.get_start.GetStartedActivity;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.main.fragment.account.addbaby.AddBabyFragment;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.ImageUtil;
import com.spark.halo.sleepsure.utils.LogUploaderFactory;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.views.wheelView.StringScrollPicker;
import com.yalantis.ucrop.UCropActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import standin.HostServer;

/**
 * Baby profiles through their screens against the stand-in server: create with a photo, edit and
 * delete, add another from the Account tab, the photo on the monitoring screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BabyProfileTest {

    /**
     * Started before and stopped after each test, so accounts and photos do not carry over between
     * tests.
     */
    private HostServer server;

    @Before
    public void startServer() throws Exception {
        // the presenters post to the URLs ApiUrls built when it loaded, so the stand-in takes that port
        for (int i = 0; server == null; i++) {
            // The port may still be held by the previous test's server, so a BindException is
            // retried every 100 ms and rethrown only on the attempt with i at 100, after about 10
            // s.
            try {
                server = new HostServer(new File("target/host"), Integer.parseInt(ApiUrls.port), 0);
            } catch (java.net.BindException busy) {
                if (i == 100) throw busy;
                Thread.sleep(100);
            }
        }
        // The camera path of the add-photo dialog needs the CAMERA permission already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Polls up to 500 times, about 10 s: each pass runs the main looper first so replies posted
     * there are handled, then sleeps; the final assert fails the test if the condition never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Signs a parent up and in, as the log-in screen leaves it: token saved, account in Realm. */
    static void signIn(String email) throws Exception {
        // blockingFirst waits for the reply, so the account exists on the server before activation
        // and login run.
        LogUploaderFactory.createApi("").signUp("Ann", email, "secret", false).blockingFirst();
        StandInServer.activate(email);
        AccountBean account = LogUploaderFactory.createApi("").login(email, "secret", "1.0", "android", "device",
                "phone", "", "14", "1.2.2").blockingFirst().data;
        // The login reply supplies the token written to preferences; the same account object then
        // goes into the static MyApplication.user and into Realm.
        PreferenceUtil.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.spark.halo.sleepsure.PREF_USER_TOKEN", account.token).apply();
        MyApplication.user = account;
        new RealmRepository(Realm.getDefaultInstance()).saveAccount(account, RuntimeEnvironment.getApplication(), null);
        // saveAccount gets no callback; idling the looper lets its write finish before a test
        // opens any screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen the host last started for a result, lets it act, and hands its result back. */
    static <T extends Activity> void answer(Activity host, Class<T> screen, java.util.function.Consumer<T> act) {
        // Each call consumes the next intent started for a result, so consecutive calls answer
        // screens in the order the host opened them.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // Built from the host's own intent, so the screen sees the extras the host sent.
        T opened = Robolectric.buildActivity(screen, started.intent).setup().get();
        act.accept(opened);
        // receiveResult matches the intent to its request code and calls the host's
        // onActivityResult with the screen's code and data.
        shadowOf(host).receiveResult(started.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
    }

    /**
     * Sets the scroll picker's position directly instead of scrolling it.
     */
    static void pick(Activity dialog, int picker, int position) {
        ((StringScrollPicker) dialog.findViewById(picker)).setSelectedPosition(position);
    }

    /** Picks a picture from the gallery and crops it twice (square, then round icon), as the form asks. */
    static void choosePhoto(Activity form, int width, int height) throws Exception {
        form.findViewById(R.id.add_photo_tv).performClick();
        // Choosing the photo library in the dialog makes the form launch the gallery pick that is
        // checked next.
        answer(form, AddPhotoDialog.class, dialog -> dialog.findViewById(R.id.photo_library_bt).performClick());
        ShadowActivity.IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        File picture = new File(form.getCacheDir(), "picture.png");
        // Solid red at the given size, so picked can later check both the crop's aspect ratio and
        // the colour at its centre.
        Bitmap red = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery's answer is just the file Uri of that PNG in the form's cache directory.
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Each pass answers the next crop screen with its crop button; two passes because the
        // square cut is followed by the round one.
        for (int crop = 0; crop < 2; crop++) {
            answer(form, UCropActivity.class, cropper -> cropper.findViewById(R.id.menu_crop).performClick());
        }
    }

    @Test
    public void createABabyWithAPhoto() throws Exception {
        signIn("ann@example.org");
        Activity intro = Robolectric.buildActivity(CreateBabyProfileActivity.class).setup().get();
        intro.findViewById(R.id.next_bt).performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        AddBabyActivity form = Robolectric.buildActivity(AddBabyActivity.class, next).setup().get();

        form.findViewById(R.id.save_bt).performClick();
        // An empty form reports the name first; once a name is set the message is about the
        // birthday, so the form checks name before birthday.
        assertEquals("Please enter a valid name.", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.first_name_et)).setText("Mia");
        form.findViewById(R.id.save_bt).performClick();
        assertEquals("Enter baby’s birthday.", ShadowToast.getTextOfLatestToast());

        choosePhoto(form, 400, 300);
        form.findViewById(R.id.girl_rb).performClick();
        form.findViewById(R.id.birthday_tv).performClick();
        // The date picker is saved as it opens, with whatever date it starts on.
        answer(form, com.spark.halo.sleepsure.ui.dialog.DatePickerDialog.class, d -> d.findViewById(R.id.save_bt).performClick());
        form.findViewById(R.id.weight_lbs_tv).performClick();
        answer(form, com.spark.halo.sleepsure.ui.dialog.WeightPickerDialog.class, d -> {
            // The weight asserted below is 7 * 16 + 8 = 120, so position 6 here and position 8 of
            // select_view_0 have to come out as 7 lb and 8 oz.
            pick(d, R.id.select_view_1, 6);
            pick(d, R.id.select_view_0, 8);
            d.findViewById(R.id.save_bt).performClick();
        });
        form.findViewById(R.id.height_in_tv).performClick();
        answer(form, com.spark.halo.sleepsure.ui.dialog.LengthPickerDialog.class, d -> {
            // Position 38 has to give the 19.5 height asserted below.
            pick(d, R.id.select_view, 38);
            d.findViewById(R.id.save_bt).performClick();
        });
        form.findViewById(R.id.save_bt).performClick();
        await(form::isFinishing);
        // A new profile saved from this form goes on to GetStartedActivity.
        assertEquals(GetStartedActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        BabyBean mia = Realm.getDefaultInstance().where(AccountBean.class).findFirst().getBabyBeanList().get(0);
        assertEquals("Mia", mia.realmGet$name());
        // The girl button gives gender 2; the boy button gives 1, as
        // addAnotherBabyFromTheAccountTab checks.
        assertEquals(2, mia.realmGet$gender());
        assertEquals(7 * 16 + 8, mia.realmGet$weight(), 1e-9);
        assertEquals(19.5, mia.realmGet$height(), 1e-9);
        // both crops of the picked picture are on the server under the names the baby carries
        picked(form, mia.realmGet$square(), 2.5);
        // The image under the square name is 2.5 times as wide as it is high and the icon is 1:1,
        // whatever the 400x300 source.
        picked(form, mia.realmGet$icon(), 1);
    }

    @Test
    public void aCameraPhotoAfterACancelledCropIsCroppedTwice() throws Exception {
        signIn("eve@example.org");
        // Registers an activity for ACTION_IMAGE_CAPTURE so the camera intent has something to
        // resolve to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "com.android.camera", "com.android.camera.Camera"));
        AddBabyActivity form = Robolectric.buildActivity(AddBabyActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.first_name_et)).setText("Eli");
        // The other fields are typed straight into their text views, skipping the pickers, so only
        // the photo steps vary.
        form.findViewById(R.id.boy_rb).performClick();
        ((TextView) form.findViewById(R.id.birthday_tv)).setText("04/01/2024");
        ((TextView) form.findViewById(R.id.weight_lbs_tv)).setText("7");
        ((TextView) form.findViewById(R.id.weight_oz_tv)).setText("2");
        ((TextView) form.findViewById(R.id.height_in_tv)).setText("19.0");

        // a gallery picture, cut square, then the user backs out of the round cut
        form.findViewById(R.id.add_photo_tv).performClick();
        answer(form, AddPhotoDialog.class, dialog -> dialog.findViewById(R.id.photo_library_bt).performClick());
        ShadowActivity.IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
        File picture = new File(form.getCacheDir(), "picture.png");
        Bitmap red = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        answer(form, UCropActivity.class, cropper -> cropper.findViewById(R.id.menu_crop).performClick());
        // The round cut is answered with whatever result a back press leaves on the crop screen,
        // with no crop made.
        answer(form, UCropActivity.class, Activity::onBackPressed);

        // then a photo from the camera, cut square and round
        form.findViewById(R.id.add_photo_tv).performClick();
        answer(form, AddPhotoDialog.class, dialog -> dialog.findViewById(R.id.camera_bt).performClick());
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A portrait 300x400 picture this time, against the landscape gallery one.
        Bitmap taken = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        taken.eraseColor(Color.RED);
        taken.compress(Bitmap.CompressFormat.PNG, 100, photo);
        // The capture intent names an output Uri in EXTRA_OUTPUT; reads from that Uri now return
        // the PNG bytes, as if the camera had written them there.
        shadowOf(form.getContentResolver()).registerInputStreamSupplier(
                camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(photo.toByteArray()));
        // The camera result carries no data, so the form has to read the picture from the output
        // Uri.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        answer(form, UCropActivity.class, cropper -> cropper.findViewById(R.id.menu_crop).performClick());
        // peek leaves the intent queued for the answer call below; it shows a second crop was
        // started even after the earlier cancelled one.
        assertNotNull("the round cut follows the square one", shadowOf(form).peekNextStartedActivityForResult());
        answer(form, UCropActivity.class, cropper -> cropper.findViewById(R.id.menu_crop).performClick());

        form.findViewById(R.id.save_bt).performClick();
        await(form::isFinishing);
        BabyBean eli = Realm.getDefaultInstance().where(AccountBean.class).findFirst().getBabyBeanList().get(0);
        picked(form, eli.realmGet$square(), 2.5);
        picked(form, eli.realmGet$icon(), 1);
    }

    /** The server's photo of that name is the picked (red) picture, cut to that aspect ratio. */
    static void picked(Activity activity, String name, double aspect) {
        // Fetches the named image from the server's image URL; the check after deletion relies on
        // this returning null for an image that is gone.
        Bitmap photo = ImageUtil.downloadBitmap(ApiUrls.IMAGE_BASE_URL + name, activity);
        // Width over height within 0.05 of the expected aspect, e.g. 500x200 gives 2.5.
        assertEquals(aspect, (double) photo.getWidth() / photo.getHeight(), 0.05);
        // Keeps the high four bits of each colour channel and drops alpha: a JPEG pixel of
        // 0xFE0301 masks to 0xF00000 and passes, while green or blue above 0x0F would fail.
        assertEquals(0xf00000, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2) & 0xf0f0f0); // red, as JPEG keeps it
    }

    /** Fills the add-baby form as typed (no pickers) and saves it: the baby is on the server and first in Realm. */
    static BabyBean createBaby(String name, boolean boy, String birthday, String due, String lbs, String oz,
                               String inches, boolean photo) throws Exception {
        AddBabyActivity form = Robolectric.buildActivity(AddBabyActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.first_name_et)).setText(name);
        form.findViewById(boy ? R.id.boy_rb : R.id.girl_rb).performClick();
        ((TextView) form.findViewById(R.id.birthday_tv)).setText(birthday);
        ((CheckBox) form.findViewById(R.id.born_premature_cb)).setChecked(due != null);
        ((TextView) form.findViewById(R.id.due_date_tv)).setText(due == null ? "" : due);
        ((TextView) form.findViewById(R.id.weight_lbs_tv)).setText(lbs);
        ((TextView) form.findViewById(R.id.weight_oz_tv)).setText(oz);
        ((TextView) form.findViewById(R.id.height_in_tv)).setText(inches);
        // Only with photo set does the form go through choosePhoto, at 320x240.
        if (photo) choosePhoto(form, 320, 240);
        form.findViewById(R.id.save_bt).performClick();
        await(form::isFinishing);
        // Drains every activity the form started, so later getNextStartedActivity calls in a test
        // see only new ones.
        while (shadowOf(form).getNextStartedActivity() != null) { } // what it opened, the set-up screen last
        // The tests read the new baby as element 0: after Ava and then Noah are created, the edit
        // screen opens on Noah.
        return Realm.getDefaultInstance().where(AccountBean.class).findFirst().getBabyBeanList().get(0);
    }

    @Test
    public void editABabyThenDeleteIt() throws Exception {
        signIn("bob@example.org");
        // A non-null due date ticks born_premature_cb in createBaby, so Leo starts out premature
        // with a due date.
        BabyBean leo = createBaby("Leo", true, "01/15/2024", "02/20/2024", "6", "4", "18.5", true);

        // Opened with no extras, it loads the first baby of the account, here Leo.
        EditBabyActivity edit = Robolectric.buildActivity(EditBabyActivity.class).setup().get();
        assertEquals("Leo", ((EditText) edit.findViewById(R.id.first_name_et)).getText().toString());
        assertEquals("01/15/2024", ((TextView) edit.findViewById(R.id.birthday_tv)).getText().toString());
        assertTrue(((CheckBox) edit.findViewById(R.id.born_premature_cb)).isChecked());
        assertEquals("02/20/2024", ((TextView) edit.findViewById(R.id.due_date_tv)).getText().toString());
        assertTrue(((RadioButton) edit.findViewById(R.id.boy_rb)).isChecked());
        // the account shows metric units: 100 oz and 18.5 in are shown as kg and cm
        assertEquals("2.8", ((TextView) edit.findViewById(R.id.weight_kg_tv)).getText().toString());
        // 6 lb 4 oz is 100 oz, about 2.835 kg, shown as 2.8; 18.5 in times 2.54 is 46.99 cm, shown
        // as 47.0.
        assertEquals("47.0", ((TextView) edit.findViewById(R.id.height_cm_tv)).getText().toString());
        // the preview comes from the server's copy of the photo
        await(() -> ((ImageView) edit.findViewById(R.id.photo_iv)).getDrawable() != null);

        ((EditText) edit.findViewById(R.id.first_name_et)).setText("Leon");
        ((CheckBox) edit.findViewById(R.id.born_premature_cb)).setChecked(false);
        edit.findViewById(R.id.save_bt).performClick();
        await(edit::isFinishing);
        assertEquals(9172, shadowOf(edit).getResultCode());
        // The default passed is true, so this passes only if the extra is present and false.
        assertFalse(shadowOf(edit).getResultIntent().getBooleanExtra("EditBabyActivity.IS_DELETE_BABY_PROFILE", true));
        BabyBean leon = Realm.getDefaultInstance().where(AccountBean.class).findFirst().getBabyBeanList().get(0);
        assertEquals("Leon", leon.realmGet$name());
        // Same babyid: the edit updated Leo rather than adding a new baby.
        assertEquals(leo.realmGet$babyid(), leon.realmGet$babyid());
        // Unticking premature clears the stored due date to an empty string.
        assertEquals("", leon.realmGet$dueDateTime());

        EditBabyActivity delete = Robolectric.buildActivity(EditBabyActivity.class).setup().get();
        delete.findViewById(R.id.delete_bt).performClick();
        // Delete asks through DeleteDialog; choosing yes and then next confirms it.
        answer(delete, DeleteDialog.class, d -> {
            d.findViewById(R.id.yes_rb).performClick();
            d.findViewById(R.id.next_bt).performClick();
        });
        await(delete::isFinishing);
        assertTrue(shadowOf(delete).getResultIntent().getBooleanExtra("EditBabyActivity.IS_DELETE_BABY_PROFILE", false));
        assertEquals(0, Realm.getDefaultInstance().where(BabyBean.class).findAll().size());
        // The deleted baby's square photo is gone from the server too.
        assertNull(ImageUtil.downloadBitmap(ApiUrls.IMAGE_BASE_URL + leon.realmGet$square(), delete));
    }

    @Test
    public void deletingOneOfTwoBabiesKeepsTheOtherStored() throws Exception {
        signIn("fay@example.org");
        BabyBean ava = createBaby("Ava", false, "05/02/2024", null, "7", "0", "19.0", false);
        createBaby("Noah", true, "06/01/2024", null, "7", "2", "19.5", false);

        EditBabyActivity delete = Robolectric.buildActivity(EditBabyActivity.class).setup().get();
        // The edit screen opens on Noah, the baby created last, so Noah is the one deleted.
        assertEquals("Noah", ((EditText) delete.findViewById(R.id.first_name_et)).getText().toString());
        delete.findViewById(R.id.delete_bt).performClick();
        answer(delete, DeleteDialog.class, d -> {
            d.findViewById(R.id.yes_rb).performClick();
            d.findViewById(R.id.next_bt).performClick();
        });
        await(delete::isFinishing);
        java.util.List<BabyBean> left = Realm.getDefaultInstance().where(AccountBean.class).findFirst().getBabyBeanList();
        assertEquals(1, left.size());
        // The survivor is Ava with her original id, so the delete removed only the other record.
        assertEquals(ava.realmGet$babyid(), left.get(0).realmGet$babyid());
        assertEquals("Ava", left.get(0).realmGet$name());
    }

    @Test
    public void anEditedBabyIsStoredOnce() throws Exception {
        signIn("gus@example.org");
        BabyBean kai = createBaby("Kai", true, "02/03/2024", null, "6", "12", "19.0", false);

        EditBabyActivity edit = Robolectric.buildActivity(EditBabyActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.first_name_et)).setText("Kit");
        edit.findViewById(R.id.save_bt).performClick();
        await(edit::isFinishing);
        java.util.List<BabyBean> babies = Realm.getDefaultInstance().where(AccountBean.class).findFirst().getBabyBeanList();
        // One baby with Kai's id: saving an edit replaces the record instead of adding a second.
        assertEquals(1, babies.size());
        assertEquals(kai.realmGet$babyid(), babies.get(0).realmGet$babyid());
        assertEquals("Kit", babies.get(0).realmGet$name());
    }

    @Test
    public void anImperialEditSavesWhereDecimalsTakeAComma() throws Exception {
        signIn("eve@example.org");
        createBaby("Ivy", false, "01/15/2024", null, "6", "4", "18.5", false);
        // Switches the stored account to imperial units directly in Realm before the edit screen
        // loads it.
        Realm.getDefaultInstance().where(AccountBean.class).findFirst().realmSet$unit(AccountBean.Imperial);
        java.util.Locale locale = java.util.Locale.getDefault();
        // Under German defaults a decimal is written with a comma, e.g. 18,5 for 18.5; the locale
        // is put back in finally whatever happens.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            EditBabyActivity edit = Robolectric.buildActivity(EditBabyActivity.class).setup().get();
            edit.findViewById(R.id.save_bt).performClick();
            await(edit::isFinishing);
        } finally {
            java.util.Locale.setDefault(locale);
        }
        // The saved height is still 18.5, so the comma-formatted value survived the save.
        assertEquals(18.5, Realm.getDefaultInstance().where(AccountBean.class).findFirst().getBabyBeanList().get(0).realmGet$height(), 1e-9);
    }

    @Test
    public void addAnotherBabyFromTheAccountTab() throws Exception {
        signIn("cy@example.org");
        createBaby("Ava", false, "05/02/2024", null, "7", "0", "19.0", false);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // account_tv opens the Account tab and add_baby_tv puts AddBabyFragment into
        // id_fragment_content; each click is followed by idling so the fragment change runs.
        main.findViewById(R.id.account_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.add_baby_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View form = ((AddBabyFragment) main.getSupportFragmentManager().findFragmentById(R.id.id_fragment_content)).getView();
        ((EditText) form.findViewById(R.id.first_name_et)).setText("Noah");
        form.findViewById(R.id.boy_rb).performClick();
        ((TextView) form.findViewById(R.id.birthday_tv)).setText("06/01/2024");
        ((TextView) form.findViewById(R.id.weight_kg_tv)).setText("3.2");
        ((TextView) form.findViewById(R.id.height_cm_tv)).setText("50.0");
        // Weight and height are typed in kg and cm, the units this account shows.
        form.findViewById(R.id.save_bt).performClick();
        // MainActivity also starts its services: the set-up screen is the activity it opens
        Intent opened = null;
        // Started activities other than GetStartedActivity are skipped without waiting; the loop
        // sleeps only when nothing new was started, for up to 500 passes.
        for (int i = 0; i < 500 && opened == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && GetStartedActivity.class.getName().equals(next.getComponent().getClassName())) opened = next;
            else if (next == null) Thread.sleep(20);
        }
        assertNotNull(opened);

        BabyBean noah = Realm.getDefaultInstance().where(AccountBean.class).findFirst().getBabyBeanList().get(0);
        assertEquals("Noah", noah.realmGet$name());
        assertEquals(1, noah.realmGet$gender());
        // The 3.2 kg is stored in ounces: 3.2 * 35.2739619 is about 112.88.
        assertEquals(3.2 * 35.2739619, noah.realmGet$weight(), 1e-6);
        assertEquals("", noah.realmGet$dueDateTime());
        // The in-memory user now holds both Ava and Noah.
        assertEquals(2, MyApplication.user.realmGet$babyBeanList().size());
    }

    @Test
    public void hideThenSetTheBabyPhotoOnTheMonitoringScreen() throws Exception {
        signIn("dee@example.org");
        BabyBean zoe = createBaby("Zoe", false, "03/10/2024", null, "6", "8", "19.0", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // photo taps wait out the "connecting" state: here 30 s with no live data end it
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        View prompt = main.findViewById(R.id.add_photo_ll);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        main.findViewById(R.id.hide_tv).performClick();
        assertEquals(View.GONE, prompt.getVisibility());
        // Hiding is remembered per baby, under the HIDE_PHOTO key followed by the babyid.
        assertTrue(PreferenceUtil.getPreferences(main).getBoolean("com.spark.halo.sleepsure.HIDE_PHOTO" + zoe.realmGet$babyid(), false));

        // The monitoring screen runs the same add-photo dialog and two crops as the form.
        choosePhoto(main, 300, 200);
        // The new photo name shows up on the in-memory user, so the test waits on that before
        // reading Realm.
        await(() -> MyApplication.user.realmGet$babyBeanList().get(0).realmGet$square() != null);
        BabyBean shown = Realm.getDefaultInstance().where(BabyBean.class).equalTo("babyid", zoe.realmGet$babyid()).findFirst();
        assertEquals(zoe.realmGet$babyid(), shown.realmGet$babyid());
        // The photo was set on Zoe's existing record: same id, name kept.
        assertEquals("Zoe", shown.realmGet$name());
        picked(main, shown.realmGet$square(), 2.5);
        picked(main, shown.realmGet$icon(), 1);
        // The monitoring screen's photo view now shows an image.
        assertNotNull(((ImageView) main.findViewById(R.id.photo_iv)).getDrawable());
    }
}
