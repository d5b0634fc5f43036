/*
 * Drives a form for a baby's photo, name, sex, birthday, optional due date, and birth weight and
 * height, in metric or imperial units. bindViews wires the fields to this fragment's click and
 * check handlers. Each picker field opens a dialog activity seeded with its current value, and
 * handleActivityResult writes the returned value back into the matching text view. The photo flow
 * chains an add-photo dialog, a gallery pick or camera capture, and two crop passes, carrying the
 * image through cameraUri, croppedUri and isCropping between results. unitType and dateFormat are
 * read but never assigned in this class, so they must hold their values before bindViews and the
 * date pickers run.
 */
package com.spark.halo.sleepsure.ui.main.fragment.baby;

import android.app.Activity;
import android.content.Intent;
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

import androidx.annotation.Nullable;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseFragment;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.dialog.AddPhotoDialog;
import com.spark.halo.sleepsure.ui.dialog.DatePickerDialog;
import com.spark.halo.sleepsure.ui.dialog.LengthPickerDialog;
import com.spark.halo.sleepsure.ui.dialog.WeightPickerDialog;
import com.spark.halo.sleepsure.utils.DateUtils;
import com.spark.halo.sleepsure.utils.ImageUtil;
import com.spark.halo.sleepsure.utils.KeyboardUtils;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BabyInfoFormFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    protected View rootView;
    protected RelativeLayout photoLayout;
    protected ImageView photoImage;
    protected LinearLayout addPhotoLayout;
    protected TextView addPhotoText;
    protected EditText firstNameEdit;
    protected RadioButton boyRadio;
    protected RadioButton girlRadio;
    protected TextView birthdayText;
    protected CheckBox bornPrematureCheck;
    protected LinearLayout dueDateLayout;
    protected TextView dueDateText;
    protected LinearLayout weightLbsLayout;
    protected TextView weightLbsText;
    protected TextView weightOzText;
    protected LinearLayout weightKgLayout;
    protected TextView weightKgText;
    protected LinearLayout heightInLayout;
    protected TextView heightInText;
    protected LinearLayout heightCmLayout;
    protected TextView heightCmText;
    protected DecimalFormat oneDecimalFormat;
    protected DecimalFormat integerFormat;
    protected SimpleDateFormat dateFormat;
    protected int unitType;
    protected int photoType;
    private String tag = BabyInfoFormFragment.class.getSimpleName();
    /**
     * Holds the image being worked on: the camera target, the gallery pick, or, after the first
     * crop pass, that pass's output. It is cleared when a camera capture is cancelled.
     */
    private Uri cameraUri/*照片的URI*/;
    private File photoFile;
    /**
     * False while the next UCrop result is the first crop pass, and true while it is the second;
     * see the UCrop branch of handleActivityResult.
     */
    boolean isCropping;
    /**
     * Output of the second crop pass; it stays null until that pass returns with data.
     */
    private Uri croppedUri;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the number formats are created here; dateFormat is not, so it has to be assigned
        // before any birthday or due date is shown or parsed.
        integerFormat = new DecimalFormat("0");
        oneDecimalFormat = new DecimalFormat("0.0");
    }

    /**
     * Looks up every form view under the given root and registers this fragment as their listener.
     * unitType is read once here to pick which weight and height rows are visible, so it must be
     * set before this call; changing it later does not switch the rows.
     */
    protected void bindViews(View rootView) {
        photoLayout = rootView.findViewById(R.id.photo_rl);
        photoImage = rootView.findViewById(R.id.photo_iv);
        addPhotoLayout = rootView.findViewById(R.id.add_photo_ll);
        addPhotoText = rootView.findViewById(R.id.add_photo_tv);
        firstNameEdit = rootView.findViewById(R.id.first_name_et);
        boyRadio = rootView.findViewById(R.id.boy_rb);
        girlRadio = rootView.findViewById(R.id.girl_rb);
        birthdayText = rootView.findViewById(R.id.birthday_tv);
        bornPrematureCheck = rootView.findViewById(R.id.born_premature_cb);
        dueDateLayout = rootView.findViewById(R.id.due_date_ll);
        dueDateText = rootView.findViewById(R.id.due_date_tv);
        weightLbsLayout = rootView.findViewById(R.id.weight_lbs_ll);
        weightLbsText = rootView.findViewById(R.id.weight_lbs_tv);
        weightOzText = rootView.findViewById(R.id.weight_oz_tv);
        weightKgLayout = rootView.findViewById(R.id.weight_kg_ll);
        weightKgText = rootView.findViewById(R.id.weight_kg_tv);
        heightInLayout = rootView.findViewById(R.id.height_in_ll);
        heightInText = rootView.findViewById(R.id.height_in_tv);
        heightCmLayout = rootView.findViewById(R.id.height_cm_ll);
        heightCmText = rootView.findViewById(R.id.height_cm_tv);

        addPhotoText.setOnClickListener(this);
        firstNameEdit.setOnClickListener(this);
        birthdayText.setOnClickListener(this);
        dueDateText.setOnClickListener(this);
        weightLbsText.setOnClickListener(this);
        weightOzText.setOnClickListener(this);
        weightKgText.setOnClickListener(this);
        heightInText.setOnClickListener(this);
        heightCmText.setOnClickListener(this);

        // onClick has no case for save_bt, so in this class a save click reaches the empty default
        // branch.
        rootView.findViewById(R.id.save_bt).setOnClickListener(this);
        rootView.findViewById(R.id.cancel_bt).setOnClickListener(this);
        rootView.findViewById(R.id.add_photo_tv).setOnClickListener(this);
        bornPrematureCheck.setOnCheckedChangeListener(this);
        rootView.findViewById(R.id.boy_rb).setOnClickListener(this);
        rootView.findViewById(R.id.girl_rb).setOnClickListener(this);

        // unitType 1: kg / cm, otherwise lbs+oz / inches
        if (unitType == 1) {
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

        KeyboardUtils.showKeyboard(firstNameEdit, mainActivity);
    }


    @Override
    public void onClick(View v) {
        // Every picker is launched with getRequestCode(). handleActivityResult separates date,
        // weight and length replies by resultCode rather than by request code.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.add_photo_tv:
                KeyboardUtils.hideKeyboard(firstNameEdit, rootView, mainActivity);
                showAddPhotoDialog();
                break;
            case R.id.birthday_tv:
                KeyboardUtils.hideKeyboard(firstNameEdit, rootView, mainActivity);
                intent = new Intent(mainActivity, DatePickerDialog.class);
                // Type 1 marks the birthday. handleActivityResult writes a returned type 1 into
                // birthdayText and any other type into dueDateText.
                intent.putExtra("DatePickerDialog.TYPE_EXTRA", 1);
                intent.putExtra("DatePickerDialog.TIME_EXTRA", DateUtils.parseTimeMillis(birthdayText, dateFormat));
                startActivityForResult(intent, getRequestCode());
                break;
            case R.id.due_date_tv:
                KeyboardUtils.hideKeyboard(firstNameEdit, rootView, mainActivity);
                intent = new Intent(mainActivity, DatePickerDialog.class);
                intent.putExtra("DatePickerDialog.TYPE_EXTRA", 2);
                intent.putExtra("DatePickerDialog.TIME_EXTRA", DateUtils.parseTimeMillisIfEnabled(dueDateText, dateFormat, bornPrematureCheck.isChecked()));
                startActivityForResult(intent, getRequestCode());
                break;
            case R.id.weight_kg_tv:
                KeyboardUtils.hideKeyboard(firstNameEdit, rootView, mainActivity);
                // An empty kg field opens the picker at 0. Otherwise the text is parsed as a
                // double, which relies on the plain number text this class writes, such as "3.2".
                double weightKgValue = weightKgText.getText().toString().equals("") ? 0 : Double.parseDouble(weightKgText.getText().toString());
                intent = new Intent(mainActivity, WeightPickerDialog.class);
                intent.putExtra("UnitDialogParent.UNIT_EXTRA", 1);
                intent.putExtra("UnitDialogParent.DATA_EXTRA", weightKgValue);
                startActivityForResult(intent, getRequestCode());
                break;
            case R.id.weight_lbs_tv:
            case R.id.weight_oz_tv:
                KeyboardUtils.hideKeyboard(firstNameEdit, rootView, mainActivity);
                // Lbs and oz are two views but one picker value, so tapping either opens the same
                // picker with the combined value. Unit extra 2 selects imperial and 1 selects
                // metric.
                double weightValue = DateUtils.combineToValue(weightOzText, weightLbsText);
                intent = new Intent(mainActivity, WeightPickerDialog.class);
                intent.putExtra("UnitDialogParent.UNIT_EXTRA", 2);
                intent.putExtra("UnitDialogParent.DATA_EXTRA", weightValue);
                startActivityForResult(intent, getRequestCode());
                break;
            case R.id.height_cm_tv:
                KeyboardUtils.hideKeyboard(firstNameEdit, rootView, mainActivity);
                // An empty cm field starts the picker at 10.
                double heightCmValue = heightCmText.getText().toString().equals("") ? 10 : Double.parseDouble(heightCmText.getText().toString());
                intent = new Intent(mainActivity, LengthPickerDialog.class);
                intent.putExtra("UnitDialogParent.UNIT_EXTRA", 1);
                intent.putExtra("UnitDialogParent.DATA_EXTRA", heightCmValue);
                startActivityForResult(intent, getRequestCode());
                break;
            case R.id.height_in_tv:
                KeyboardUtils.hideKeyboard(firstNameEdit, rootView, mainActivity);
                // An empty inch field starts the picker at 0.5. The 10.0 divisor keeps the
                // division floating-point, since 5 / 10 in integer arithmetic would give 0.
                double heightInValue = heightInText.getText().toString().equals("") ? 5 / 10.0 : Double.parseDouble(heightInText.getText().toString());
                intent = new Intent(mainActivity, LengthPickerDialog.class);
                intent.putExtra("UnitDialogParent.UNIT_EXTRA", 2);
                intent.putExtra("UnitDialogParent.DATA_EXTRA", heightInValue);
                startActivityForResult(intent, getRequestCode());
                break;
            case R.id.cancel_bt:
                KeyboardUtils.hideKeyboard(firstNameEdit, rootView, mainActivity);
                // Leaves the form without validating or storing anything.
                mainActivity.showAccountFragment();
                break;
            case R.id.girl_rb:
            case R.id.boy_rb:
                KeyboardUtils.hideKeyboard(firstNameEdit, rootView, mainActivity);
                break;
            case R.id.first_name_et:
                KeyboardUtils.showKeyboard(firstNameEdit, mainActivity);
                break;
            default:

                break;
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first empty one with a toast naming it, so
     * only one problem is reported per call. The due date is required only while the premature box
     * is checked.
     */
    protected boolean validateInput() {
        if (firstNameEdit.getText().toString().equals("")) {//孩子姓名
            ToastUtil.showLongToast(mainActivity, "Please enter a valid name.");
            return false;
        } else if (birthdayText.getText().toString().equals("")) {
            ToastUtil.showLongToast(mainActivity, "Enter baby’s birthday.");
            return false;
        } else if (bornPrematureCheck.isChecked() && dueDateText.getText().toString().equals("")) {//宝宝是否早产
            //如果宝宝早产，就要设置预产期
            ToastUtil.showLongToast(mainActivity, "Enter due date.");
            return false;
        } else if (unitType == 1) {//判断是国际单位制还是英制单位
            if (weightKgText.getText().toString().equals("")) {
                ToastUtil.showLongToast(mainActivity, "Enter birth weight.");
                return false;
            } else if (heightCmText.getText().toString().equals("")) {
                ToastUtil.showLongToast(mainActivity, "Enter birth height.");
                return false;
            }
        } else {
            // Imperial weight needs both lbs and oz filled. A picked 7.0 lbs still writes "0" into
            // oz, which passes.
            if (weightLbsText.getText().toString().equals("") || weightOzText.getText().toString().equals("")) {
                ToastUtil.showLongToast(mainActivity, "Enter birth weight.");
                return false;
            } else if (heightInText.getText().toString().equals("")) {
                ToastUtil.showLongToast(mainActivity, "Enter birth height.");
                return false;
            }
        }

        return true;
    }

    /**
     * Dispatches on requestCode first (2 for an image pick, 101 for the camera, then
     * UCrop.REQUEST_CROP) and only afterwards on resultCode. A reply whose request code matches
     * one of those is therefore never read as a picker result.
     */
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(tag, "setActivityResult()   requestCode:" + requestCode);
        //选择图片
        if (requestCode == 2) {
            // A pick that returns no data leaves everything unchanged. The picked Uri goes into
            // cameraUri, so the crop steps below use one field for both sources.
            if (data == null) return;
            isCropping = false;
            Uri uri = data.getData();
            if (uri != null) {
                Log.e(tag, "uri:" + uri.toString());
                //开始裁剪图片
                cameraUri = uri;
                ImageUtil.startCropFromFragment(mainActivity, this, uri, false);
            } else {
                Log.e(tag, "uri:null");
                ToastUtil.showLongToast(mainActivity, getString(R.string.toast_cannot_retrieve_selected_image));
            }
        } else if (requestCode == 101) {
            // The camera path crops from cameraUri, which openPhotoSource filled before the camera
            // opened. A cancelled capture clears it.
            if (resultCode == Activity.RESULT_OK) {
                Log.e(tag, "mCameraUri:" + cameraUri);
                isCropping = false;
                if (cameraUri != null) {//直接拍照
                    //开始裁剪图片
                    ImageUtil.startCropFromFragment(mainActivity, this, cameraUri, false);
                } else {
                    ToastUtil.showShortToast(mainActivity, getString(R.string.toast_cannot_retrieve_selected_image));
                }
            } else {
                cameraUri = null;
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // A crop closed without data returns early and leaves isCropping and both Uris as they
            // were.
            if (data == null) {
                Logger.error(tag, "Screenshot closed。");
                return;
            }
            Logger.error(tag, "Whether to intercept the return of the circle icon：" + isCropping);
            if (isCropping) {//裁剪后的图片返回
                isCropping = false;
                final Uri resultUri = UCrop.getOutput(data);
                croppedUri = resultUri;
                Logger.error(tag, "Intercept the return of the circle icon：" + " mIconCameraUri=" + croppedUri + "    mCameraUri:" + cameraUri);
                // On the second return, the photo view shows cameraUri, which now holds the first
                // pass's output. croppedUri keeps the second pass's output for getCroppedUri().
                // Both must be non-null, or a toast is shown instead.
                if (croppedUri != null && cameraUri != null) {//裁剪后成功回调，设置裁剪后的按钮图标和所有属性
                    addPhotoLayout.setVisibility(View.GONE);
                    // Without a photo container, the image view itself is made visible.
                    if (photoLayout != null) {
                        photoLayout.setVisibility(View.VISIBLE);
                    } else {
                        photoImage.setVisibility(View.VISIBLE);
                    }
                    photoImage.setImageURI(cameraUri);
                } else {
                    ToastUtil.showShortToast(mainActivity, getString(R.string.toast_cannot_retrieve_cropped_image));
                }
            } else {//选择图片后返回，继续裁剪
                // The second crop is started on cameraUri before it is overwritten, so it receives
                // the earlier image. Only afterwards are the first pass's output and isCropping
                // stored; reordering these lines changes which image each pass gets.
                final Uri resultUri = UCrop.getOutput(data);
                ImageUtil.startCropFromFragment(mainActivity.getApplicationContext(), this, cameraUri, true);
                cameraUri = resultUri;
                isCropping = true;
            }
        } else if (resultCode == 20006) {//生日、预产期日期选择结果
            // Missing extras fall back to the current time and to type 1, so a reply without a
            // type lands in the birthday field.
            if (data == null) return;
            long time = data.getLongExtra("DatePickerDialog.TIME_EXTRA", new Date().getTime());
            Date date = new Date(time);
            int type = data.getIntExtra("DatePickerDialog.TYPE_EXTRA", 1);
            if (type == 1) {
                birthdayText.setText(dateFormat.format(date));
            } else {
                dueDateText.setText(dateFormat.format(date));
            }
        } else if (resultCode == 20007) {//选择体重结果
            double weight = data.getDoubleExtra("UnitDialogParent.DATA_EXTRA", 0D);
            // A weight of zero clears all three weight fields. Metric stores the double's text, so
            // 3 becomes "3.0".
            if (weight == 0) {
                weightKgText.setText("");
                weightLbsText.setText("");
                weightOzText.setText("");
            } else if (unitType == 1) {
                weightKgText.setText(weight + "");
            } else {
                // Whole pounds come from truncation, and the fraction times 16 is truncated to
                // ounces. For example, 7.5 gives 7 lbs 8 oz, and 7.99 gives 7 lbs 15 oz, since
                // 0.99 * 16 = 15.84.
                int lbs = (int) weight;
                double ozTmp = weight - lbs;
                int oz = (int) (ozTmp * 16);
                weightLbsText.setText(lbs + "");
                weightOzText.setText(oz + "");
            }
        } else if (resultCode == 20008) {//选择身高（长度）结果
            // Unlike weight, a length of 0 is written as "0.0" instead of clearing the field.
            double digit = data.getDoubleExtra("UnitDialogParent.DATA_EXTRA", 0D);
            if (unitType == 1) {
                heightCmText.setText(digit + "");
            } else {
                heightInText.setText(digit + "");
            }
        } else if (resultCode == AddPhotoDialog.RESULT_COME_FROM_EDIT_IMAGE) {
            // A missing type means the gallery. Request codes 30001 and 23487 map to states 2 and
            // 3, and any other code maps to -1. The source opens only when stateName()
            // returns true for that state.
            photoType = data.getIntExtra("AddPhotoDialog.PHOTO_TYPE_EXTRA", 1);
            // photoType is kept in the field, so openPhotoSource knows which source to open
            // whether it runs now or is called again later.
            int stateCode = -1;
            if (getRequestCode() == 30001) {
                stateCode = 2;
            } else if (getRequestCode() == 23487) {
                stateCode = 3;
            }
            if (mainActivity.stateName(stateCode)) {
                openPhotoSource();
            }
        }
    }

    /**
     * Public so the photo source can be opened again once stateName() allows it. Values
     * other than 1 or 2 do nothing.
     */
    public void openPhotoSource() {
        // photoType 1: pick from gallery, 2: take a photo
        if (photoType == 1) {
            ImageUtil.pickImageFromFragment(this);
        } else if (photoType == 2) {
            // The camera target Uri is stored before the capture result arrives, because the
            // requestCode 101 branch crops from cameraUri rather than from the returned intent.
            cameraUri = ImageUtil.takePhoto(mainActivity, this);
            // Set only on this camera path, right after takePhoto.
            photoFile = ImageUtil.getPhotoFile();
        }
    }

    protected void showAddPhotoDialog() {
        // The dialog's reply is handled by the RESULT_COME_FROM_EDIT_IMAGE branch of
        // handleActivityResult.
        Intent intent = new Intent(mainActivity, AddPhotoDialog.class);
        startActivityForResult(intent, getRequestCode());
    }

    /**
     * After the first crop pass, this returns that pass's output rather than the original capture
     * or pick.
     */
    protected Uri getCameraUri() {
        return cameraUri;
    }

    protected Uri getCroppedUri() {
        return croppedUri;
    }

    protected File getPhotoFile() {
        return photoFile;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Shows the due date row only while the box is checked. Unchecking hides the row but
        // leaves dueDateText as it is, and validateInput then stops requiring it.
        if (buttonView.getId() == R.id.born_premature_cb) {
            KeyboardUtils.hideKeyboard(firstNameEdit, rootView, mainActivity);
            if (isChecked) {
                dueDateLayout.setVisibility(View.VISIBLE);
            } else {
                dueDateLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns 0 here, and that value is used for every launch in this class; with 0, the add-photo
     * branch maps to state -1.
     */
    protected int getRequestCode() {
        return 0;
    }
}
