/*
 * Collects a new baby profile (photo, first name, gender, birthday, optional due date, birth
 * weight and height) and hands the raw field text to AddBabyPresenter.saveBaby when Save is
 * tapped. Each date, weight and length picker is started with request code 10000, and
 * onActivityResult tells them apart by result code (20006 date, 20007 weight, 20008 length),
 * writing the chosen value back into the matching TextView. The photo path runs AddPhotoDialog,
 * then a camera-permission check, then the gallery (request 2) or the camera (request 101), then
 * two UCrop passes that fill cameraUri and iconUri. The photo state lives in fields that
 * onSaveInstanceState and onCreate carry across recreation, because the results can arrive in a
 * new instance.
 */
package com.spark.halo.sleepsure.ui.addbaby;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.PrefsBaseActivity;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.dialog.AddPhotoDialog;
import com.spark.halo.sleepsure.ui.dialog.DatePickerDialog;
import com.spark.halo.sleepsure.ui.dialog.LengthPickerDialog;
import com.spark.halo.sleepsure.ui.dialog.WeightPickerDialog;
import com.spark.halo.sleepsure.ui.get_start.GetStartedActivity;
import com.spark.halo.sleepsure.utils.DateUtils;
import com.spark.halo.sleepsure.utils.ImageUtil;
import com.spark.halo.sleepsure.utils.KeyboardUtils;
import com.spark.halo.sleepsure.utils.PermissionUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AddBabyActivity extends PrefsBaseActivity implements
    View.OnClickListener, CompoundButton.OnCheckedChangeListener, AddBabyView {
    /**
     * 1 selects the metric rows (kg, cm); any other value selects the imperial rows (lbs/oz, in).
     * It also decides where picker results are written and how the presenter converts the values
     * on save.
     */
    int unitSystem;
    AddBabyPresenter presenter;

    TextView addPhotoText;
    RelativeLayout photoLayout;
    LinearLayout addPhotoLayout;
    ImageView photoView;

    EditText firstNameEdit;

    RadioButton boyRadio;
    RadioButton girlRadio;

    TextView birthdayText;

    LinearLayout dueDateLayout;
    CheckBox prematureCheck;
    TextView dueDateText;

    LinearLayout weightLbsLayout;
    TextView weightLbsText;
    TextView weightOzText;
    LinearLayout heightInLayout;
    TextView heightInText;

    LinearLayout weightKgLayout;
    TextView weightKgText;
    LinearLayout heightCmLayout;
    TextView heightCmText;

    SimpleDateFormat dateFormat;


    private String logTag = AddBabyActivity.class.getSimpleName();
    /**
     * 1 means gallery and 2 means camera, read from AddPhotoDialog's result. It is kept in the
     * saved state because the permission callback acts on it later.
     */
    protected int photoType;//拍照类型

    /**
     * Output of the second crop pass; saveBaby sends it as the icon file.
     */
    private Uri iconUri;
    /**
     * Set with cameraUri when the camera is launched and passed to the presenter for compression.
     */
    private File cameraFile;
    /**
     * Holds the original image source until the first crop finishes, then that crop's output;
     * showIcon displays it.
     */
    private Uri cameraUri;
    /**
     * set once cameraUri holds the first cropped photo and the next crop yields the icon
     */
    boolean iconCropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_baby);
        presenter = new AddBabyPresenter(this);
        // Restores the photo-flow state, so a camera, crop or permission result that reaches a
        // recreated activity still finds its URIs and flags.
        if (savedInstanceState != null) {
            iconUri = savedInstanceState.getParcelable("iconUri");
            cameraUri = savedInstanceState.getParcelable("cameraUri");
            cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
            iconCropped = savedInstanceState.getBoolean("iconCropped");
            photoType = savedInstanceState.getInt("photoType");
        }
        // Fixed to 2 here, so the imperial weight and height rows are the ones shown.
        this.unitSystem =2;

        // The presenter parses the birthday and due-date text with this same MM/dd/yyyy pattern,
        // so the two have to stay in step.
        dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        // All view lookup and wiring happens in the overridden autoLoginByToken below, which runs
        // after the saved state has been restored.
        autoLoginByToken();
    }

    /**
     * Calls super first, then finds the views, registers this activity as click and checked-change
     * listener, and shows the rows of one unit system.
     */
    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();


        photoLayout = findViewById(R.id.photo_rl);
        photoView = findViewById(R.id.photo_iv);
        addPhotoLayout = findViewById(R.id.add_photo_ll);
        addPhotoText = findViewById(R.id.add_photo_tv);
        firstNameEdit = findViewById(R.id.first_name_et);
        boyRadio = findViewById(R.id.boy_rb);
        girlRadio = findViewById(R.id.girl_rb);
        birthdayText = findViewById(R.id.birthday_tv);
        prematureCheck = findViewById(R.id.born_premature_cb);
        dueDateLayout = findViewById(R.id.due_date_ll);
        dueDateText = findViewById(R.id.due_date_tv);
        weightLbsLayout = findViewById(R.id.weight_lbs_ll);
        weightLbsText = findViewById(R.id.weight_lbs_tv);
        weightOzText = findViewById(R.id.weight_oz_tv);
        heightInLayout = findViewById(R.id.height_in_ll);
        heightInText = findViewById(R.id.height_in_tv);

        weightKgLayout = findViewById(R.id.weight_kg_ll);
        weightKgText = findViewById(R.id.weight_kg_tv);
        heightCmLayout = findViewById(R.id.height_cm_ll);
        heightCmText = findViewById(R.id.height_cm_tv);

        addPhotoText.setOnClickListener(this);
        firstNameEdit.setOnClickListener(this);
        birthdayText.setOnClickListener(this);
        dueDateText.setOnClickListener(this);
        weightLbsText.setOnClickListener(this);
        weightOzText.setOnClickListener(this);
        heightInText.setOnClickListener(this);
        weightKgText.setOnClickListener(this);
        heightCmText.setOnClickListener(this);

        findViewById(R.id.photo_iv).setOnClickListener(this);
        findViewById(R.id.save_bt).setOnClickListener(this);

        prematureCheck.setOnCheckedChangeListener(this);
        findViewById(R.id.boy_rb).setOnClickListener(this);
        findViewById(R.id.girl_rb).setOnClickListener(this);

        if (unitSystem == 1) {
            weightLbsLayout.setVisibility(View.GONE);
            heightInLayout.setVisibility(View.GONE);

            weightKgLayout.setVisibility(View.VISIBLE);
            heightCmLayout.setVisibility(View.VISIBLE);
        } else {
            weightLbsLayout.setVisibility(View.VISIBLE);
            heightInLayout.setVisibility(View.VISIBLE);

            weightKgLayout.setVisibility(View.GONE);
            heightCmLayout.setVisibility(View.GONE);
        }

        // Opens the keyboard on the name field as soon as the form appears.
        KeyboardUtils.showKeyboard(firstNameEdit, this);
        // Stores 5 under the pre-activity key in the shared prefs from PrefsBaseActivity;
        // CreateBabyProfileActivity writes 11 to the same key.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("com.spark.halo.sleepsure.PREF_PRE_ACTIVITY", 5).apply();
    }

    @Override
    public void onClick(View view) {
        // Every dialog uses request code 10000; only its result code tells the dialogs apart on
        // return.
        switch (view.getId()) {
            case R.id.add_photo_tv:
            case R.id.photo_iv:
                // The keyboard is hidden before any dialog opens, so it does not cover the dialog.
                KeyboardUtils.hideKeyboard(firstNameEdit, getWindow().peekDecorView(), this);
                Intent intent1 = new Intent(this, AddPhotoDialog.class);
                startActivityForResult(intent1, 10000);
                break;

            case R.id.first_name_et:
                KeyboardUtils.showKeyboard(firstNameEdit, this);
                break;

            case R.id.birthday_tv:
                KeyboardUtils.hideKeyboard(firstNameEdit, getWindow().peekDecorView(), this);
                Intent intent2 = new Intent(this, DatePickerDialog.class);
                intent2.putExtra("DatePickerDialog.TYPE_EXTRA", 1);
                // The current birthday text, parsed with dateFormat, becomes the picker's starting
                // time; the returned TYPE_EXTRA of 1 sends the result back to birthdayText.
                intent2.putExtra("DatePickerDialog.TIME_EXTRA", DateUtils.parseTimeMillis(birthdayText, dateFormat));
                startActivityForResult(intent2, 10000);
                break;

            case R.id.boy_rb:
                KeyboardUtils.hideKeyboard(firstNameEdit, getWindow().peekDecorView(), this);
                break;

            case R.id.girl_rb:
                KeyboardUtils.hideKeyboard(firstNameEdit, getWindow().peekDecorView(), this);
                break;

            case R.id.due_date_tv:
                KeyboardUtils.hideKeyboard(firstNameEdit, getWindow().peekDecorView(), this);
                Intent intent3 = new Intent(this, DatePickerDialog.class);
                intent3.putExtra("DatePickerDialog.TYPE_EXTRA", 2);
                // The due-date text is parsed only according to the premature flag, the same
                // helper the presenter uses on save.
                long time = DateUtils.parseTimeMillisIfEnabled(dueDateText, dateFormat, prematureCheck.isChecked());
                intent3.putExtra("DatePickerDialog.TIME_EXTRA", time);
                startActivityForResult(intent3, 10000);
                break;

            case R.id.weight_lbs_tv:
            case R.id.weight_oz_tv: {
                KeyboardUtils.hideKeyboard(firstNameEdit, getWindow().peekDecorView(), this);
                Intent intent4 = new Intent(this, WeightPickerDialog.class);
                // Unit 2 asks the weight picker for imperial; its starting value is built from the
                // ounce and pound texts.
                intent4.putExtra("UnitDialogParent.UNIT_EXTRA", 2);
                double value = DateUtils.combineToValue(weightOzText, weightLbsText);
                intent4.putExtra("UnitDialogParent.DATA_EXTRA", value);
                startActivityForResult(intent4, 10000);
                break;
            }

            case R.id.weight_kg_tv: {
                KeyboardUtils.hideKeyboard(firstNameEdit, getWindow().peekDecorView(), this);
                // An empty kg field starts the metric picker at 0.
                double value = 0;
                if(!weightKgText.getText().toString().equals(""))
                          value =Double.parseDouble(weightKgText.getText().toString());

                Intent intent4 = new Intent(this, WeightPickerDialog.class);
                intent4.putExtra("UnitDialogParent.UNIT_EXTRA", 1);

                intent4.putExtra("UnitDialogParent.DATA_EXTRA", value);
                startActivityForResult(intent4, 10000);
                break;
            }

            case R.id.height_in_tv: {
                KeyboardUtils.hideKeyboard(firstNameEdit, getWindow().peekDecorView(), this);
                Intent intent5 = new Intent(this, LengthPickerDialog.class);
                intent5.putExtra("UnitDialogParent.UNIT_EXTRA", 2);

                // An empty inch field starts the picker at 0.5; the cm branch below starts at 10.
                double height = 0.5;
                if(!heightInText.getText().toString().equals(""))
                      height = Double.parseDouble(heightInText.getText().toString());

                intent5.putExtra("UnitDialogParent.DATA_EXTRA", height);
                startActivityForResult(intent5, 10000);
                break;
            }

            case R.id.height_cm_tv: {
                KeyboardUtils.hideKeyboard(firstNameEdit, getWindow().peekDecorView(), this);
                Intent intent5 = new Intent(this, LengthPickerDialog.class);
                intent5.putExtra("UnitDialogParent.UNIT_EXTRA", 1);
                double height = 10;
                if(!heightCmText.getText().toString().equals(""))
                    height = Double.parseDouble(heightCmText.getText().toString());
                intent5.putExtra("UnitDialogParent.DATA_EXTRA", height);
                startActivityForResult(intent5, 10000);
                break;
            }

            case R.id.save_bt:
                KeyboardUtils.hideKeyboard(firstNameEdit, getWindow().peekDecorView(), this);
                // Reads every field, including both unit sets; the presenter validates and
                // converts only the set that matches unitSystem.
                String name = firstNameEdit.getText().toString();
                // Gender is 2 whenever the boy radio is not checked, which includes the case where
                // neither radio is checked.
                int gender = boyRadio.isChecked() ? 1 : 2;
                String birthday = birthdayText.getText().toString();

                boolean premature = prematureCheck.isChecked();
                String due = dueDateText.getText().toString();
                String weightKgStr = weightKgText.getText().toString();
                String heightCmStr = heightCmText.getText().toString();
                String weightLbStr = weightLbsText.getText().toString();
                String weightOzStr = weightOzText.getText().toString();
                String heightInStr = heightInText.getText().toString();
                presenter.saveBaby(name, gender, birthday, premature, due, unitSystem, weightKgStr, heightCmStr,
                    weightLbStr, weightOzStr, heightInStr, iconUri,cameraUri,cameraFile, this);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.cancelTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.closeRepo();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("iconUri", iconUri);
        outState.putParcelable("cameraUri", cameraUri);
        outState.putSerializable("cameraFile", cameraFile);
        outState.putBoolean("iconCropped", iconCropped);
        outState.putInt("photoType", photoType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A gallery pick returns its image URI in data. iconCropped is reset so the next crop
        // result counts as the first pass.
        if (requestCode == 2) {
            if (data != null) {
                iconCropped = false;
                Uri uri = data.getData();
                if (uri != null) {
                    cameraUri = uri;
                    ImageUtil.startCropFromActivity(this, uri, false);
                } else {
                    ToastUtil.showShortToast(this, getString(R.string.toast_cannot_retrieve_selected_image));
                }
            }
        }else if (requestCode == 101) {
            // The camera writes to cameraUri, which was set when it was launched, so data is not
            // read here.
            if (resultCode == RESULT_OK) {
                Log.e(logTag,"mCameraUri:"+cameraUri);
                iconCropped = false;

                if (cameraUri!=null)
                {
                    ImageUtil.startCropFromActivity(this, cameraUri, false);
                }else
                {
                    ToastUtil.showShortToast(this, getString(R.string.toast_cannot_retrieve_selected_image));
                }

            } else
            {
                // A cancelled capture clears cameraUri, so no stale photo is sent on save.
                cameraUri=null;//获取照片失败
            }

        } else if (requestCode == UCrop.REQUEST_CROP) {

            // A null result means the crop screen was closed without producing an image.
            if (data == null) {
                Logger.error(logTag, "Screenshot closed。");
            } else {
                // Second pass: its output becomes the icon, and the photo shown is the first
                // pass's output held in cameraUri.
                if (iconCropped)
                {
                    iconCropped = false;
                    iconUri = UCrop.getOutput(data);
                    Logger.error(logTag, "Circle Icon： mIconCameraUri=" + iconUri + "    mCameraUri:" + cameraUri);
                    if (iconUri != null) {
                       if(cameraUri!=null)
                           showIcon(cameraUri);
                        else
                        {
                            ToastUtil.showShortToast(this, getString(R.string.toast_cannot_retrieve_cropped_image));
                        }

                    } else {
                        ToastUtil.showShortToast(this, getString(R.string.toast_cannot_retrieve_cropped_image));
                    }
                } else {
                    // First pass: the second crop starts from the original source before cameraUri
                    // is overwritten with this output. Swapping these two lines would make the
                    // icon a crop of the already-cropped image.
                    Uri uri = UCrop.getOutput(data);
                    ImageUtil.startCropFromActivity(this, cameraUri, true);
                    cameraUri = uri;
                    // Routes the next crop result to the icon branch above.
                    iconCropped = true;

                }
            }
        }


        // Only the picker dialogs and AddPhotoDialog reply with request 10000; the photo requests
        // handled above end here.
        if (requestCode != 10000) {
            return;
        }
        // The date picker echoes TYPE_EXTRA, 1 for birthday and anything else for due date; a
        // missing time falls back to now.
        if (resultCode == 20006) {
            if (data == null)
                return;
            long timeStamp = data.getLongExtra("DatePickerDialog.TIME_EXTRA", new Date().getTime());
            Date date = new Date(timeStamp);
            int type = data.getIntExtra("DatePickerDialog.TYPE_EXTRA", 1);
            if (type == 1) {
                birthdayText.setText(dateFormat.format(date));
            } else {
                dueDateText.setText(dateFormat.format(date));
            }
        } else if (resultCode == 20007) {
            // A value of 0 clears every weight field. In imperial the whole part becomes pounds
            // and the fraction times 16, truncated, becomes ounces: 7.5 gives "7" and "8", and 7.3
            // gives 4.8, shown as "4".
            double value = data.getDoubleExtra("UnitDialogParent.DATA_EXTRA", 0);
            if (value == 0)
            {
                weightKgText.setText("");
                weightLbsText.setText("");
                weightOzText.setText("");
            }else {
                if (unitSystem == 1) {
                    weightKgText.setText("" + value);
                } else {
                    int pound = (int) value;
                    weightLbsText.setText("" + pound);
                    int oz = (int) ((value - pound) * 16);
                    weightOzText.setText("" + oz);
                }
            }
        } else if (resultCode == 20008) {
            // The length is written as returned. Unlike the weight branch, there is no zero case.
            double value = data.getDoubleExtra("UnitDialogParent.DATA_EXTRA", 0);
            if (unitSystem == 1) {
                heightCmText.setText("" + value);
            } else {
                heightInText.setText("" + value);
            }
        } else if (resultCode == AddPhotoDialog.RESULT_COME_FROM_EDIT_IMAGE) {
            try {
                // Only CAMERA is requested, even when photoType chooses the gallery.
                ArrayList<String> permissionArray = new ArrayList<>();
                permissionArray.add(Manifest.permission.CAMERA);//将需要获取的权限交给处理数组

                // photoType is stored before the permission request, so onRequestPermissionsResult
                // can resume the same choice.
                photoType = data.getIntExtra("AddPhotoDialog.PHOTO_TYPE_EXTRA", 1);
                // The flow continues here only when the call returns true. Otherwise it is picked
                // up in onRequestPermissionsResult through request code 1225.
                if (PermissionUtil.requestMissingPermissions(permissionArray,
                    this, 1225))
                {//检查权限
                if (photoType == 1)
                {
                    ImageUtil.pickImageFromActivity(this);
                } else if (photoType == 2)//调用照相机
                {
                    // The URI and file are kept so that request 101 and the save step can find the
                    // captured photo.
                    cameraUri = ImageUtil.takePhoto(this, null);
                    cameraFile = ImageUtil.getPhotoFile();
                }

                }
            } catch (Exception e) {
                // Any failure in this branch is logged and reported as an image that could not be
                // retrieved.
                Logger.error(logTag, e.toString());
                ToastUtil.showShortToast(this, getString(R.string.toast_cannot_retrieve_selected_image));
            }
        }

    }
    /**
     * Also replaces cameraUri with the shown URI, and swaps the add-photo placeholder for the
     * image view.
     */
    public void showIcon(Uri icon) {
        cameraUri = icon;
        Log.e(logTag,"uri:"+cameraUri.toString());

        addPhotoLayout.setVisibility(View.GONE);
        photoLayout.setVisibility(View.VISIBLE);
        photoView.setImageURI(icon);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Log.e(logTag,"授权回调");
        // 1225 matches the request made in onActivityResult. Only the first grant is checked,
        // since CAMERA is the only permission in the list.
        if (requestCode == 1225) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.e(logTag, "Authorization successful");
                    // Repeats the branch from onActivityResult now that permission has been
                    // granted.
                    if (photoType == 1)
                    {

                        ImageUtil.pickImageFromActivity(this);
                    } else if (photoType == 2)//调用照相机
                   {
                       Log.e(logTag,"授权打开相机");
                       cameraUri = ImageUtil.takePhoto(this, null);
                       cameraFile = ImageUtil.getPhotoFile();
                   }
                } else {
                    ToastUtil.showLongToast(this, getString(R.string.scan_no_required_permission));
                }
            }
        }
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        // Only the due-date row's visibility changes. Its text stays, and on save it counts only
        // when premature is checked.
        if (compoundButton.getId()==R.id.born_premature_cb) {
            if (b) {
                dueDateLayout.setVisibility(View.VISIBLE);
            } else {
                dueDateLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void openNextScreen(Class screenClass) {
        // Starts GetStartedActivity whatever class is passed, and finishes so Back does not return
        // to the form.
        startActivity(new Intent(this, GetStartedActivity.class));
        finish();
    }

    @Override
    public void showError(String msg) {
        // Errors go to a centered toast; the presenter uses this for an invalid login (code 104).
        ToastUtil.showCenteredToast(this, msg);
    }
}
