/*
 * Edit screen for the account's first baby. It fills the shared baby form from the stored record,
 * converting weight and height into the account's unit, and shows a cached photo before a
 * background download replaces it. Saving converts the form back to ounces and inches, compresses
 * the chosen images and hands everything to EditBabyPresenter. Deleting first asks for
 * confirmation through DeleteDialog and acts on its answer in onActivityResult. onCreateView must
 * look up the baby before bindViews runs, since bindViews reads it; stopping the fragment cancels
 * the presenter's task and destroying it closes the repository.
 */
package com.spark.halo.sleepsure.ui.main.fragment.editbaby;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.ui.dialog.DeleteDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.main.fragment.baby.BabyInfoFormFragment;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.DateUtils;
import com.spark.halo.sleepsure.utils.ImageUtil;
import com.spark.halo.sleepsure.utils.KeyboardUtils;
import com.spark.halo.sleepsure.utils.PhotoStorage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditBabyFragment extends BabyInfoFormFragment implements View.OnClickListener, EditBabyView {

  TextView tvChangePhoto;

  EditBabyPresenter presenter;

  private String tag3 = EditBabyFragment.class.getSimpleName();

  /**
   * Record being edited, taken from index 0 of the account's baby list; its id is sent on save and
   * the object itself is passed to deleteBaby.
   */
  BabyBean babyBean;

  AccountBean userInfo;

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mainActivity = (MainActivity) getActivity();
    // The inflated view is kept across calls, so a view returned before is detached from its old
    // parent below; Android lets a view have only one parent, and adding it again would throw.
    if(rootView == null){
      rootView = inflater.inflate(R.layout.fragment_edit_baby,container, false);
    }
    ViewGroup parent = (ViewGroup) rootView.getParent();
    if(parent != null){
      parent.removeView(rootView);
    }
    presenter = new EditBabyPresenter(this,mainActivity);
    userInfo = presenter.getAccountBean();
    // bindViews and the save handler read this: 1 shows and reads kg/cm fields, 2 shows lbs/oz/in
    // fields.
    unitType = userInfo.realmGet$unit();
    // get(0) needs the account to hold at least one baby; an empty list throws here.
    babyBean = userInfo.realmGet$babyBeanList().get(0);
    Log.e(tag3,"babyBean:"+babyBean);

    bindViews(rootView);
    dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    return rootView;
  }

  @Override protected void bindViews(View inflate) {
    super.bindViews(inflate);
    tvChangePhoto = (TextView) inflate.findViewById(R.id.change_photo_tv);
    tvChangePhoto.setOnClickListener(this);
    inflate.findViewById(R.id.delete_bt).setOnClickListener(this);
    firstNameEdit.setText(babyBean.realmGet$name());

    SimpleDateFormat newDateFormat = new SimpleDateFormat("MM/dd/yyyy");
    // Timestamps may carry a decimal point; only the first 13 digits (milliseconds) are used
    String birthday = babyBean.realmGet$birthdayTime();
    long birthdayLong = 0;
    // Example: "12345678901234" is cut to its first 13 digits, "1234567890123", and parsed as
    // epoch milliseconds; shorter strings are parsed whole after dots are removed.
    if(birthday.length() >=13) {
      birthdayLong = Long.parseLong(birthday.replace(".","").substring(0, 13));
    }else{
      birthdayLong = Long.parseLong(birthday.replace(".",""));
    }

    String pregnancy = babyBean.realmGet$dueDateTime();
    // -1 means no due date; the strings "null" and empty keep -1, which unchecks the premature box
    // and hides the due date row.
    long  pregnancyTime = -1;

    if(pregnancy.length() >=13) {
      if(pregnancy.equals("null")||pregnancy.equals("")){
        pregnancyTime = -1;
      }else {
        pregnancyTime = Long.parseLong(pregnancy.replace(".","").substring(0, 13));
      }
    }else{
      if(pregnancy.equals("null")||pregnancy.equals("")){
        pregnancyTime = -1;
      }else {
        pregnancyTime = Long.parseLong(pregnancy.replace(".",""));
      }
    }
    Date birthDate = new Date(birthdayLong);
    birthdayText.setText(newDateFormat.format(birthDate));

    if(pregnancyTime !=-1){
      bornPrematureCheck.setChecked(true);
      dueDateLayout.setVisibility(View.VISIBLE);
      Date pregnancyDate = new Date(pregnancyTime);
      dueDateText.setText(newDateFormat.format(pregnancyDate));
    }else{
      bornPrematureCheck.setChecked(false);
      dueDateLayout.setVisibility(View.GONE);
      dueDateText.setText("");
    }
    if(babyBean.realmGet$gender() == 1){
      boyRadio.setChecked(true);
    }else{
      girlRadio.setChecked(true);
    }
    // Weight is stored in ounces and height in inches
    double weightInOz = babyBean.realmGet$weight();
    double heightInInch = babyBean.realmGet$height();
    if (unitType == 1) {
      // Example: 160 oz × 0.028349523125 ≈ 4.536 kg and 20 in × 2.54 = 50.8 cm; the comma replace
      // keeps a dot as decimal separator in locales that format with a comma.
      String weight = oneDecimalFormat.format(weightInOz * 0.028349523125).replace(",",".");
      String height = oneDecimalFormat.format(heightInInch * 2.54).replace(",",".");
      weightKgText.setText(weight);
      heightCmText.setText(height);
    } else if (unitType == 2){
      // Example: 130 oz gives 8 lbs (130 / 16, truncated) and 2 oz left over (130 % 16).
      int weightLbs = (int) (weightInOz / 16);
      double weightOz = weightInOz % 16;
      weightLbsText.setText(String.valueOf(weightLbs));
      weightOzText.setText(integerFormat.format(weightOz));
      heightInText.setText(oneDecimalFormat.format(heightInInch).replace(",","."));
    }


    // square is appended to IMAGE_BASE_URL to fetch the photo; null, "null" or empty shows the
    // add-photo layout instead.
    if(babyBean.realmGet$square() == null ||babyBean.realmGet$square().equals("null")||babyBean.realmGet$square().equals("")){
      addPhotoLayout.setVisibility(View.VISIBLE);
      photoLayout.setVisibility(View.GONE);
    }else{
      addPhotoLayout.setVisibility(View.GONE);
      photoLayout.setVisibility(View.VISIBLE);
      // Slot 2 of PhotoStorage is shown at once so an image appears before the network answers.
      Bitmap bitmap = PhotoStorage.loadProfilePhoto(2,mainActivity);
        if(bitmap!=null) {
            photoImage.setImageBitmap(bitmap);
        }
      // The download runs off the main thread and only setImageBitmap is posted back to the UI
      // thread. A fresh bitmap is also kept in MyApplication.thumbBitmap and written to slot 2; a
      // null result leaves the cached image in place.
      new Thread(new Runnable() {
        @Override
        public void run() {
          final Bitmap photo = ImageUtil.downloadBitmap(ApiUrls.IMAGE_BASE_URL+babyBean.realmGet$square(), mainActivity);
          if (photo != null) {
            MyApplication.thumbBitmap = photo;
            mainActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                photoImage.setImageBitmap(photo);
              }
            });
            PhotoStorage.saveProfilePhoto(2,photo,mainActivity);
          }
        }
      }).start();

    }

  }

  @Override public void onClick(View v) {
    // The base form handles its own clicks first; this switch adds save, photo and delete.
    super.onClick(v);
    switch (v.getId()) {
      case R.id.save_bt:
        KeyboardUtils.hideKeyboard(firstNameEdit,rootView,mainActivity);
        // An invalid form stops here, before any parsing, so the parseDouble calls below see
        // validated text.
        if (!validateInput()) {
          return;
        }
        double weight;
        double height;
        // Values go back to stored units: 4.5 kg × 35.2739619 ≈ 158.7 oz and 50 cm ×
        // 0.393700787402 ≈ 19.7 in. Any unit other than 1 reads the lbs/oz and inch fields.
        if (unitType == 1) {
          double weightKg = Double.parseDouble(weightKgText.getText().toString());
          double heightCm = Double.parseDouble(heightCmText.getText().toString());
          weight = weightKg * 35.2739619;
          height = heightCm * 0.393700787402;
        } else {
          weight = DateUtils.combineToValue(weightOzText, weightLbsText);
          height = Double.parseDouble(heightInText.getText().toString());
        }
        // The cropped image becomes the icon file and the camera image the full photo; the
        // presenter sends both as multipart files.
        File fileIcon = ImageUtil.compressImageToFile(mainActivity, getCroppedUri(), null, true);
        File file = ImageUtil.compressImageToFile(mainActivity, getCameraUri(), getPhotoFile(), false);
        int  gender = 0;
        // 1 for boy and 2 otherwise, the same coding bindViews reads back.
        if(boyRadio.isChecked()){
          gender = 1;
        }else{
          gender = 2;
        }

        presenter.saveBaby(babyBean.realmGet$babyid(), firstNameEdit.getText().toString(), gender, weight, height, birthdayText.getText().toString(), dueDateText.getText().toString(), bornPrematureCheck.isChecked(),
            fileIcon, file);
        break;
      case R.id.change_photo_tv:
      case R.id.photo_iv:
        KeyboardUtils.hideKeyboard(firstNameEdit,rootView,mainActivity);
        showAddPhotoDialog();
        break;
      case R.id.delete_bt:
        KeyboardUtils.hideKeyboard(firstNameEdit,rootView,mainActivity);
        // Type 2 is passed to the dialog, and request 30001 brings its answer back to
        // onActivityResult.
        Intent intent = new Intent(mainActivity, DeleteDialog.class);
        intent.putExtra("DeleteDialog.DELETE_TYPE_EXTRA", 2);
        startActivityForResult(intent, 30001);
        break;
      default:
        break;
    }
  }

  /**
   * The same code the delete dialog is started with, so results under it reach the shared case in
   * onActivityResult.
   */
  @Override
  protected int getRequestCode(){
    return 30001;
  }

  @Override public void onResume() {
    super.onResume();
  }

  @Override public void onStop() {
    // Cancels the presenter's pending task before the fragment stops.
    if (presenter != null) {
      presenter.cancelTask();
    }
    super.onStop();
  }

  @Override public void onBabySaved(String babyName) {
      mainActivity.refreshBabyName(babyName);
  }


  @Override public void onDestroy() {
    // Closes the repository the presenter uses; a new presenter is made on the next onCreateView.
    if(presenter!=null){
      presenter.closeRepo();
    }
    super.onDestroy();

  }



  @Override public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.e(tag3,"setActivityResult()   requestCode:"+requestCode);
    switch (requestCode) {
      case 2:
      case 101:
      case 69:
      case 30001:
        // Result code 30012 carries the dialog's delete flag, and only a true flag deletes. Other
        // results for these request codes go to the base form's handleActivityResult.
        if (resultCode == 30012) {
          Boolean delete = data.getBooleanExtra("DeleteDialog.DELETE_STATUS_EXTRA", false);
          if (delete) {
            presenter.deleteBaby(babyBean);
          }
        } else {
          handleActivityResult(requestCode, resultCode, data);
        }

        break;

    }

  }

}
