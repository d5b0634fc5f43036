/*
 * Lets the user edit one baby's profile: name, gender, birthday, an optional due date for a
 * premature baby, birth weight and height, and a photo. onCreate builds the presenter, takes the
 * baby and the account's unit setting from it, and then calls autoLoginByToken, which binds the
 * views and fills them from the baby. Every picker and confirmation dialog is a separate activity
 * launched for result. onActivityResult writes the chosen values back into the views, or chains
 * photo picking, camera capture and two crop passes. Saving converts the shown values back to
 * ounces and inches and hands them, with the compressed images, to the presenter.
 */
package com.spark.halo.sleepsure.ui.editbaby;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.PrefsBaseActivity;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.dialog.AddPhotoDialog;
import com.spark.halo.sleepsure.ui.dialog.DatePickerDialog;
import com.spark.halo.sleepsure.ui.dialog.DeleteDialog;
import com.spark.halo.sleepsure.ui.dialog.LengthPickerDialog;
import com.spark.halo.sleepsure.ui.dialog.WeightPickerDialog;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.DateUtils;
import com.spark.halo.sleepsure.utils.ImageUtil;
import com.spark.halo.sleepsure.utils.KeyboardUtils;
import com.spark.halo.sleepsure.utils.PermissionUtil;
import com.spark.halo.sleepsure.utils.PhotoStorage;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EditBabyActivity extends PrefsBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, EditBabyView {
    ImageView photoView;//照片
    LinearLayout addPhotoLayout;//添加照片背景图
    TextView addPhotoText;//添加照片
    TextView changePhotoText;//更换照片
    RelativeLayout photoLayout;

    EditText nameEdit;//名字
    RadioButton boyRadio;
    RadioButton girlRadio;//男孩，女孩
    TextView birthdayText;//生日
    CheckBox prematureCheck;//早产儿
    TextView dueDateText;//预产期
    LinearLayout dueDateLayout;


    LinearLayout weightLbsLayout;//磅布局
    LinearLayout weightKgLayout;//kg布局
    TextView weightLbsText, weightOzText;//镑,盎司
    TextView weightKgText;
    TextView heightInText;//inch
    LinearLayout heightInLayout;
    LinearLayout heightCmLayout;
    TextView heightCmText;//cm


    /**
     * Read once from the account in onCreate. The value 1 selects the kg/cm views, and any other
     * value selects the lbs/oz/inch views when the layout is set up.
     */
    int unit;
    EditBabyPresenter presenter;

    BabyBean baby;
    /**
     * True between starting the second crop pass and receiving its result, so the next UCrop
     * result is treated as the icon crop instead of starting another crop.
     */
    boolean cropPending;// 判断剪出图片
    /**
     * Output of the second crop pass; at save it is compressed as the small icon file.
     */
    private Uri iconUri;

    /**
     * Holds the picked or captured image until the first crop finishes, then that crop's output,
     * which is what showPhoto displays and save compresses as the large photo.
     */
    private Uri cameraUri;//拍照返回地址
    private File cameraFile;//来自相机选的图片
    /**
     * Kept in a field and saved across recreation because onRequestPermissionsResult must repeat
     * the choice after the permission prompt.
     */
    protected int photoType;//照片类型 1从相册选取，2从相机获取
    protected DecimalFormat wholeFormat;//整数格式
    protected DecimalFormat decimalFormat;//有小数点的
    /**
     * Pattern MM/dd/yyyy, used both to show dates and to read them back from the text views for
     * the pickers.
     */
    SimpleDateFormat dateFormat;
    private String TAG = EditBabyActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_baby);
        wholeFormat = new DecimalFormat("0");
        decimalFormat = new DecimalFormat("0.0");
        presenter = new EditBabyPresenter(this, this);
        // Photo and crop state is restored here because the gallery, camera and crop activities
        // can outlive this activity instance, and their results must still find the URIs and the
        // crop stage.
        if (savedInstanceState != null) {
            iconUri = savedInstanceState.getParcelable("iconUri");
            cameraUri = savedInstanceState.getParcelable("cameraUri");
            cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
            cropPending = savedInstanceState.getBoolean("cropPending");
            photoType = savedInstanceState.getInt("photoType");
        }
        baby = presenter.getBabyBean();
        // Must be set before autoLoginByToken runs, since the view setup branches on it.
        unit = presenter.getAccountBean().realmGet$unit(); //1 公制，2 英制
        dateFormat = new SimpleDateFormat("MM/dd/yyyy");//日期模板
        // Called last because it reads baby and unit, which the lines above set.
        autoLoginByToken();
    }



    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();
        changePhotoText = (TextView) findViewById(R.id.change_photo_tv);//更换照片
        photoLayout = (RelativeLayout) findViewById(R.id.photo_rl);
        photoView = (ImageView) findViewById(R.id.photo_iv);//照片
        addPhotoLayout = (LinearLayout) findViewById(R.id.add_photo_ll);//添加照片背景图
        addPhotoText = (TextView) findViewById(R.id.add_photo_tv);//添加照片
        nameEdit = (EditText) findViewById(R.id.first_name_et);//名字
        boyRadio = (RadioButton) findViewById(R.id.boy_rb);//男孩
        girlRadio = (RadioButton) findViewById(R.id.girl_rb);//女孩
        birthdayText = (TextView) findViewById(R.id.birthday_tv);//生日
        prematureCheck = (CheckBox) findViewById(R.id.born_premature_cb);//早产儿
        dueDateLayout = (LinearLayout) findViewById(R.id.due_date_ll);//预产期布局
        dueDateText = (TextView) findViewById(R.id.due_date_tv);//预产期时间

        weightLbsLayout = (LinearLayout) findViewById(R.id.weight_lbs_ll);//磅布局
        weightLbsText = (TextView) findViewById(R.id.weight_lbs_tv);//磅
        weightOzText = (TextView) findViewById(R.id.weight_oz_tv);//盎司
        heightInLayout = (LinearLayout) findViewById(R.id.height_in_ll);//inch布局
        heightInText = (TextView) findViewById(R.id.height_in_tv);

        weightKgLayout = (LinearLayout) findViewById(R.id.weight_kg_ll);//kg布局
        weightKgText = (TextView) findViewById(R.id.weight_kg_tv);
        heightCmLayout = (LinearLayout) findViewById(R.id.height_cm_ll);//cm布局
        heightCmText = (TextView) findViewById(R.id.height_cm_tv);

        changePhotoText.setOnClickListener(this);//更换按钮事件
        addPhotoText.setOnClickListener(this);//添加照片
        nameEdit.setOnClickListener(this);
        birthdayText.setOnClickListener(this);//生日
        dueDateText.setOnClickListener(this);//预产期
        weightLbsText.setOnClickListener(this);//磅
        weightOzText.setOnClickListener(this);//盎司
        heightInText.setOnClickListener(this);//inch
        weightKgText.setOnClickListener(this);//kg
        heightCmText.setOnClickListener(this); //cm
        findViewById(R.id.photo_iv).setOnClickListener(this);//照片
        findViewById(R.id.save_bt).setOnClickListener(this);//保存
        findViewById(R.id.delete_bt).setOnClickListener(this);//删除
        prematureCheck.setOnCheckedChangeListener(this);//早产儿
        findViewById(R.id.boy_rb).setOnClickListener(this);//男孩
        findViewById(R.id.girl_rb).setOnClickListener(this);//女孩
        if (unit == 1) {//kg，cm
            weightLbsLayout.setVisibility(View.GONE);
            heightInLayout.setVisibility(View.GONE);
            weightKgLayout.setVisibility(View.VISIBLE);
            heightCmLayout.setVisibility(View.VISIBLE);
        } else {//磅，inch
            weightLbsLayout.setVisibility(View.VISIBLE);
            heightInLayout.setVisibility(View.VISIBLE);
            weightKgLayout.setVisibility(View.GONE);
            heightCmLayout.setVisibility(View.GONE);
        }
        // The keyboard is hidden first so the form opens without the name field taking input.
        KeyboardUtils.hideKeyboard(nameEdit, getWindow().peekDecorView(), this);
        nameEdit.setText(baby.realmGet$name());//名字
        // A local format with the same pattern as the field; it shadows the field inside this
        // method.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        String birthdayString = baby.realmGet$birthdayTime();//时间
        long birthdayMillis;
        // Dots are stripped and at most 13 digits kept, so a value like "1600000000000.0" becomes
        // "16000000000000" and then 1600000000000 milliseconds.
        if (birthdayString.length() >= 13)//确保是正确的时间毫秒数，过滤掉，点，或，后面的
            birthdayMillis = Long.parseLong(birthdayString.replace(".", "").substring(0, 13));
        else
            birthdayMillis = Long.parseLong(birthdayString.replace(".", ""));

        String dueDateString = baby.realmGet$dueDateTime();
        long dueDateMillis;
        // In both branches the text "null" or an empty string maps to -1, meaning no due date. Any
        // other value is parsed the same way as the birthday.
        if (dueDateString.length() >= 13) {//确保是正确的时间毫秒数，过滤掉，点，或，后面的
            if (dueDateString.equals("null") || dueDateString.equals(""))//过滤掉null
                dueDateMillis = -1;//-1 表示无预产期
            else
                dueDateMillis = Long.parseLong(dueDateString.replace(".", "").substring(0, 13));
        } else {
            if (dueDateString.equals("null") || dueDateString.equals(""))//过滤掉null
                dueDateMillis = -1;//-1 表示无预产期
            else
                dueDateMillis = Long.parseLong(dueDateString.replace(".", ""));
        }


        Date birthday = new Date(birthdayMillis);//时间毫秒数转date
        birthdayText.setText(dateFormat.format(birthday));//显示生日
        // A due date is what marks the baby as premature: it ticks the box and reveals the due
        // date row.
        if (dueDateMillis != -1) {
            prematureCheck.setChecked(true);//预产儿选中
            dueDateLayout.setVisibility(View.VISIBLE);//布局可见
            Date dueDate = new Date(dueDateMillis);//时间毫秒数转date
            dueDateText.setText(dateFormat.format(dueDate));//预产期布局
        } else {
            prematureCheck.setChecked(false);//选中与否
            dueDateLayout.setVisibility(View.GONE);//预产期布局
            dueDateText.setText("");
        }
        // Any gender other than 1 shows as girl.
        if (baby.realmGet$gender() == 1)//男孩
            boyRadio.setChecked(true);
        else
            girlRadio.setChecked(true);

        // Weight is stored in ounces and height in inches; the views show them converted.
        double weight = baby.realmGet$weight();//奥司
        double height = baby.realmGet$height();//inch
        if (unit == 1) {//kg cm
            // The comma is swapped for a dot because DecimalFormat follows the default locale, and
            // the text is later parsed with Double.parseDouble. Example: 120 oz × 0.028349523125 =
            // 3.40 → "3.4"; 20 in × 2.54 → "50.8".
            String kg = decimalFormat.format(weight * 0.028349523125).replace(",", ".");//盎司转kg
            String cm = decimalFormat.format(height * 2.54).replace(",", ".");//inch转cm
            weightKgText.setText(kg);
            heightCmText.setText(cm);
        } else if (unit == 2) {//lbs  inch
            // Splits total ounces into whole pounds and remaining ounces: 120 oz gives 7 lbs and 8
            // oz.
            int weightInt = (int) (weight / 16);//磅
            weight = weight % 16;
            weightLbsText.setText(String.valueOf(weightInt));
            weightOzText.setText(wholeFormat.format(weight));
            heightInText.setText(decimalFormat.format(height).replace(",", "."));
        }
        // A missing, "null" or empty square path means no photo, so the add-photo prompt is shown
        // instead of the photo frame.
        if (baby.realmGet$square() == null || baby.realmGet$square().equals("null") || baby.realmGet$square().equals("")) {//没图片 ，则添加图片
            addPhotoLayout.setVisibility(View.VISIBLE);
            photoLayout.setVisibility(View.GONE);
        } else {//有图片
            addPhotoLayout.setVisibility(View.GONE);
            photoLayout.setVisibility(View.VISIBLE);
            // The locally saved copy is shown at once so the frame is not blank while the download
            // runs.
            Bitmap bitmap = PhotoStorage.loadProfilePhoto(2, this);
            if (bitmap != null)//本地图片有数据
                photoView.setImageBitmap(bitmap);
            // The download runs off the main thread. The ImageView is only touched inside
            // runOnUiThread, and the fresh image is also kept in MyApplication and saved locally.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap thumbBitmap = ImageUtil.downloadBitmap(ApiUrls.IMAGE_BASE_URL + baby.realmGet$square(), EditBabyActivity.this);//下载图片

                    if (thumbBitmap != null) {//存在
                        MyApplication.thumbBitmap = thumbBitmap;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                photoView.setImageBitmap(thumbBitmap);
                            }
                        });
                        PhotoStorage.saveProfilePhoto(2, thumbBitmap, EditBabyActivity.this);//图片保存在本地
                    }

                }
            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_photo_tv://添加照片
            case R.id.change_photo_tv://更换照片
            case R.id.photo_iv://照片
                KeyboardUtils.hideKeyboard(nameEdit, getWindow().peekDecorView(), this);
                startActivityForResult(new Intent(this, AddPhotoDialog.class), 20981);//弹出相机选择弹窗
                break;
            case R.id.boy_rb://男宝
                KeyboardUtils.hideKeyboard(nameEdit, getWindow().peekDecorView(), this);
                break;
            case R.id.girl_rb://女宝
                KeyboardUtils.hideKeyboard(nameEdit, getWindow().peekDecorView(), this);
                break;
            case R.id.delete_bt://删除按钮
                KeyboardUtils.hideKeyboard(nameEdit, getWindow().peekDecorView(), this);
                //需要Activity处理的删除
                Intent deleteIntent = new Intent(this, DeleteDialog.class);
                // Delete type 2 is passed to the dialog; its confirmation comes back with result
                // code 30012.
                deleteIntent.putExtra("DeleteDialog.DELETE_TYPE_EXTRA", 2);
                startActivityForResult(deleteIntent, 20981);//弹窗
                break;
            case R.id.birthday_tv://宝宝出生时间
                KeyboardUtils.hideKeyboard(nameEdit, getWindow().peekDecorView(), this);
                Intent startDateIntent = new Intent(this, DatePickerDialog.class);
                // Type 1 marks the birthday picker and type 2 the due date picker; the dialog
                // returns the type so the result lands in the right view.
                startDateIntent.putExtra("DatePickerDialog.TYPE_EXTRA", 1);
                startDateIntent.putExtra("DatePickerDialog.TIME_EXTRA", DateUtils.parseTimeMillis(birthdayText, dateFormat));//获取时间毫秒数
                startActivityForResult(startDateIntent, 20981);//弹窗
                break;
            case R.id.due_date_tv://宝宝预产期
                KeyboardUtils.hideKeyboard(nameEdit, getWindow().peekDecorView(), this);

                Intent dueDateIntent = new Intent(this, DatePickerDialog.class);
                dueDateIntent.putExtra("DatePickerDialog.TYPE_EXTRA", 2);
                // The due date's current value is passed together with whether the premature box
                // is ticked.
                dueDateIntent.putExtra("DatePickerDialog.TIME_EXTRA", DateUtils.parseTimeMillisIfEnabled(dueDateText, dateFormat, prematureCheck.isChecked()));
                startActivityForResult(dueDateIntent, 20981);//弹窗
                break;
            case R.id.weight_lbs_tv://磅
            case R.id.weight_oz_tv://盎司
                KeyboardUtils.hideKeyboard(nameEdit, getWindow().peekDecorView(), this);
                Intent intent2 = new Intent(this, WeightPickerDialog.class);
                // In imperial mode the picker gets a value built from the ounce and pound views.
                intent2.putExtra("UnitDialogParent.UNIT_EXTRA", 2);
                intent2.putExtra("UnitDialogParent.DATA_EXTRA", DateUtils.combineToValue(weightOzText, weightLbsText));
                startActivityForResult(intent2, 20981);//弹窗
                break;
            case R.id.height_in_tv://inch
                KeyboardUtils.hideKeyboard(nameEdit, getWindow().peekDecorView(), this);
                Intent intent3 = new Intent(this, LengthPickerDialog.class);
                intent3.putExtra("UnitDialogParent.UNIT_EXTRA", 2);
                // Empty fields give the picker a starting value: 0.5 inch here, 0.0 kg and 10.0 cm
                // below.
                intent3.putExtra("UnitDialogParent.DATA_EXTRA", heightInText.getText().toString().equals("") ? 0.5 : Double.parseDouble(heightInText.getText().toString()));
                startActivityForResult(intent3, 20981);//弹窗
                break;
            case R.id.weight_kg_tv://kg
                KeyboardUtils.hideKeyboard(nameEdit, getWindow().peekDecorView(), this);
                Intent intent4 = new Intent(this, WeightPickerDialog.class);//kg选取
                intent4.putExtra("UnitDialogParent.UNIT_EXTRA", 1);
                intent4.putExtra("UnitDialogParent.DATA_EXTRA", weightKgText.getText().toString().equals("") ? 0.0 : Double.parseDouble(weightKgText.getText().toString()));
                startActivityForResult(intent4, 20981);//弹窗
                break;
            case R.id.height_cm_tv://cm
                KeyboardUtils.hideKeyboard(nameEdit, getWindow().peekDecorView(), this);
                Intent intent5 = new Intent(this, LengthPickerDialog.class);
                intent5.putExtra("UnitDialogParent.UNIT_EXTRA", 1);
                intent5.putExtra("UnitDialogParent.DATA_EXTRA", heightCmText.getText().toString().equals("") ? 10.0 : Double.parseDouble(heightCmText.getText().toString()));
                startActivityForResult(intent5, 20981);//弹窗
                break;
            case R.id.save_bt://存
                KeyboardUtils.hideKeyboard(nameEdit, getWindow().peekDecorView(), this);
                // validateForm shows its own message, so a failed check simply stops the save.
                if (!validateForm())//校验输入
                    return;
                double weight, height;
                if (unit == 1) {//cm，kg
                    double kg = Double.parseDouble(weightKgText.getText().toString());
                    double cm = Double.parseDouble(heightCmText.getText().toString());
                    // Converts back to the stored units: 3.4 kg × 35.2739619 ≈ 119.93 oz, and 50.8
                    // cm × 0.3937 = 20 in.
                    weight = kg * 35.2739619;//kg转盎司
                    height = cm * 0.393700787402;//cm转inch
                } else {//盎司，inch
                    weight = DateUtils.combineToValue(weightOzText, weightLbsText);
                    height = Double.parseDouble(heightInText.getText().toString());
                }
                // iconUri comes from the second crop pass, and cameraUri with cameraFile from the
                // first crop or the capture; both are compressed before being sent.
                File iconFile = ImageUtil.compressImageToFile(this, iconUri, null, true);//压缩图片,从裁剪来的,小
                File photoFile = ImageUtil.compressImageToFile(this, cameraUri, cameraFile, false);//压缩图片，从相机来的，大
                // Gender is sent as 1 for boy and 2 otherwise. Dates go as MM/dd/yyyy text, and
                // the due date text is sent even when the premature box is unticked, with the box
                // state alongside it.
                presenter.editBaby(baby.realmGet$babyid(), nameEdit.getText().toString(), boyRadio.isChecked() ? 1 : 2, weight, height,
                        birthdayText.getText().toString(), dueDateText.getText().toString(), prematureCheck.isChecked(), iconFile, photoFile);//编辑宝宝

                break;
            case R.id.first_name_et:
                KeyboardUtils.hideKeyboard(nameEdit, getWindow().peekDecorView(), this);
                break;
            default:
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
        // Stops the presenter's running work when the screen is no longer visible.
        presenter.cancelTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter's repository is closed only when the activity is destroyed, so it stays
        // usable across stop and restart.
        presenter.closeRepo();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Mirrors the restore in onCreate; the keys must match there.
        outState.putParcelable("iconUri", iconUri);
        outState.putParcelable("cameraUri", cameraUri);
        outState.putSerializable("cameraFile", cameraFile);
        outState.putBoolean("cropPending", cropPending);
        outState.putInt("photoType", photoType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {//从相册选取
            if (data != null) {
                cropPending = false;
                Uri originalUri = data.getData();//相册返回字段
                if (originalUri != null) {
                    // The picked image is kept so the second crop pass can start from it again.
                    this.cameraUri = originalUri;
                    ImageUtil.startCropFromActivity(this, originalUri, false);//裁剪
                } else
                    ToastUtil.showShortToast(this, getString(R.string.toast_cannot_retrieve_selected_image));
            }
        } else if (requestCode == 101) {//拍照
            if (resultCode == RESULT_OK) {
                Log.e(TAG, "mCameraUri:" + cameraUri);
                cropPending = false;
                if (cameraUri != null)
                    ImageUtil.startCropFromActivity(this, cameraUri, false);//剪切
                else
                    ToastUtil.showShortToast(this, getString(R.string.toast_cannot_retrieve_selected_image));
            } else {//拍照无反应则为null
                // A cancelled capture clears cameraUri so save does not use a file that was never
                // written.
                cameraUri = null;
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {//剪切照片 69
            if (data == null) {
                Logger.error(TAG, "Screenshot stopped。");
            } else {
                // Second pass finished: both the icon crop and the first crop must exist before
                // the photo is shown.
                if (cropPending) {//需要在剪切
                    cropPending = false;
                    iconUri = UCrop.getOutput(data);//剪切返回地址
                    Logger.error(TAG, " mIconCameraUri=" + iconUri + "    mCameraUri:" + cameraUri);
                    if (iconUri != null && cameraUri != null)//剪切的小图和原图
                        showPhoto(cameraUri);//显示原图
                    else
                        ToastUtil.showShortToast(this, getString(R.string.toast_cannot_retrieve_cropped_image));
                } else {
                    Uri resultUri = UCrop.getOutput(data);//,返回切图地址
                    // The second crop reads cameraUri before the next line overwrites it, so it
                    // crops the same source as the first pass; swapping these lines would crop the
                    // first crop's output instead.
                    ImageUtil.startCropFromActivity(this, cameraUri, true);//剪切
                    cameraUri = resultUri;//cameraUri原图，resultUri切图
                    cropPending = true;//剪切待释放
                }
            }
        }
        if (requestCode == 20981) {
            if (resultCode == 20006) {//出生时间，20006
                if (data == null)
                    return;
                // Falls back to the current time if the dialog sent no time.
                Date selectedDate = new Date(data.getLongExtra("DatePickerDialog.TIME_EXTRA", new Date().getTime()));//日期
                int type = data.getIntExtra("DatePickerDialog.TYPE_EXTRA", 1);
                if (type == 1)
                    birthdayText.setText(dateFormat.format(selectedDate));//出生时间
                else
                    dueDateText.setText(dateFormat.format(selectedDate));//预产期
            } else if (resultCode == 20007) {//称重
                double weightDouble = data.getDoubleExtra("UnitDialogParent.DATA_EXTRA", 0.0);
                // A zero weight clears every weight view, so validateForm later asks for a weight.
                if (weightDouble == 0) {
                    weightKgText.setText("");
                    weightLbsText.setText("");
                    weightOzText.setText("");
                } else {
                    if (unit == 1) {
                        weightKgText.setText("" + weightDouble);
                    } else {
                        // The imperial picker returns pounds with a fraction: 7.5 gives 7 lbs and
                        // (0.5 × 16) = 8 oz, truncated to whole ounces.
                        int lbs = (int) weightDouble;
                        weightLbsText.setText("" + lbs);
                        weightOzText.setText("" + (int) ((weightDouble - lbs) * 16));
                    }
                }
            } else if (resultCode == 20008) {
                // Length is shown as returned, in the unit of the current layout.
                double lengthDouble = data.getDoubleExtra("UnitDialogParent.DATA_EXTRA", 0.0);
                if (unit == 1)
                    heightCmText.setText("" + lengthDouble);
                else
                    heightInText.setText("" + lengthDouble);
            } else if (resultCode == AddPhotoDialog.RESULT_COME_FROM_EDIT_IMAGE) {//照片相机,39087
                try {
                    ArrayList<String> mPermissionList = new ArrayList<>();
                    mPermissionList.add(Manifest.permission.CAMERA);
                    photoType = data.getIntExtra("AddPhotoDialog.PHOTO_TYPE_EXTRA", 1);//photoType 1从相册选取，2从相机获取
                    // The picker or camera starts here only when the helper returns true;
                    // otherwise the same choice is repeated in onRequestPermissionsResult for
                    // request code 1225.
                    if (PermissionUtil.requestMissingPermissions(mPermissionList, this, 1225)) {//权限申请,1225
                        if (photoType == 1) {//从相册选取
                            ImageUtil.pickImageFromActivity(this);
                        } else if (photoType == 2) {
                            cameraUri = ImageUtil.takePhoto(this, null);//相机
                            // The capture file is kept with its URI so save can compress it.
                            cameraFile=ImageUtil.getPhotoFile();
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                    ToastUtil.showShortToast(this, getString(R.string.toast_cannot_retrieve_selected_image));
                }

            } else if (resultCode == 30012) {//30012
                // Nothing happens unless the dialog confirms; the presenter then deletes the baby.
                boolean deleteBaby = data.getBooleanExtra("DeleteDialog.DELETE_STATUS_EXTRA", false);//是否确认删除
                if (deleteBaby) {
                    presenter.deleteBaby(baby);//删除宝宝
                }
            }
        }
    }


    /**
     * Returns result code 9172 with the flag under the extra
     * "EditBabyActivity.IS_DELETE_BABY_PROFILE", then closes the screen.
     */
    protected void finishWithDeleteResult(boolean isDeleteAccount) {
        Intent intent = new Intent();
        intent.putExtra("EditBabyActivity.IS_DELETE_BABY_PROFILE", isDeleteAccount);
        setResult(9172, intent);
        finish();
    }


    /**
     * Also stores the URI in cameraUri, so the shown image is the one saved as the large photo.
     */
    public void showPhoto(Uri uri) {//展示照片
        cameraUri = uri;
        Log.e(TAG, "uri:" + uri.toString());
        addPhotoLayout.setVisibility(View.GONE);//隐藏背景
        photoLayout.setVisibility(View.VISIBLE);
        photoView.setImageURI(uri);//显示照片
    }

    /**
     * Checks run in order and stop at the first empty field with its own message. The due date is
     * required only when premature is ticked. In imperial mode both pounds and ounces must be
     * filled.
     */
    protected boolean validateForm() {
        if (nameEdit.getText().toString().equals("")) {
            ToastUtil.showLongToast(this, "Please enter a valid name.");
            return false;
        }

        if (birthdayText.getText().toString().equals("")) {
            ToastUtil.showLongToast(this, "Enter baby’s birthday.");
            return false;
        }

        if (prematureCheck.isChecked() && dueDateText.getText().toString().equals("")) {
            ToastUtil.showLongToast(this, "Enter due date.");
            return false;
        }

        if (unit == 1) {
            if (weightKgText.getText().toString().equals("")) {
                ToastUtil.showLongToast(this, "Enter birth weight.");
                return false;
            }
            if (heightCmText.getText().toString().equals("")) {
                ToastUtil.showLongToast(this, "Enter birth height.");
                return false;
            }
        } else {
            if (weightLbsText.getText().toString().equals("") || weightOzText.getText().toString().equals("")) {
                ToastUtil.showLongToast(this, "Enter birth weight.");
                return false;
            }
            if (heightInText.getText().toString().equals("")) {
                ToastUtil.showLongToast(this, "Enter birth height.");
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e(TAG, "授权回调");
        if (requestCode == 1225) {//1225
            if (grantResults.length <= 0)
                return;
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {//在选相册那边判断权限，这边照片选取
                Log.e(TAG, "Authorization successful");
                        /*        图片获取        */
                if (photoType == 1) {
                    ImageUtil.pickImageFromActivity(this);
                } else if (photoType == 2) {
                    Log.e(TAG, "授权打开相机");
                    cameraUri = ImageUtil.takePhoto(this, null);
                    cameraFile=ImageUtil.getPhotoFile();
                }
            } else {
                ToastUtil.showLongToast(this, getString(R.string.scan_no_required_permission));
            }
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {//早产儿多选

        if (buttonView.getId() == R.id.born_premature_cb) {
            if (isChecked)
                dueDateLayout.setVisibility(View.VISIBLE);
            else
                dueDateLayout.setVisibility(View.GONE);
        }
    }
}
