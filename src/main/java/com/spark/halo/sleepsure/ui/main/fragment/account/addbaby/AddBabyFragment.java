/*
 * Form screen for adding a baby to the signed-in account. onCreateView reuses one cached root
 * view, loads the account through an EditBabyPresenter to learn its unit system, and wires the
 * form. On save it validates the fields and converts them to ounces and inches. It stores the
 * birthday and due date as epoch-millisecond strings, compresses the chosen photos, and hands
 * everything to a new AddBabyPresenter. Image-picker and permission results are routed back to the
 * base form's handler by request code.
 */
package com.spark.halo.sleepsure.ui.main.fragment.account.addbaby;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.ui.addbaby.AddBabyPresenter;
import com.spark.halo.sleepsure.ui.addbaby.AddBabyView;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.main.fragment.editbaby.EditBabyPresenter;
import com.spark.halo.sleepsure.ui.main.fragment.editbaby.EditBabyView;
import com.spark.halo.sleepsure.ui.main.fragment.baby.BabyInfoFormFragment;
import com.spark.halo.sleepsure.utils.DateUtils;
import com.spark.halo.sleepsure.utils.ImageUtil;

import java.io.File;
import java.text.SimpleDateFormat;

public class AddBabyFragment extends BabyInfoFormFragment implements View.OnClickListener, EditBabyView, AddBabyView {

    AccountBean user;
    BabyBean baby;
    EditBabyPresenter presenter;
    private String logTag = AddBabyFragment.class.getSimpleName();

    @Override
    protected int getRequestCode() {
        // Must match the 23487 case in onActivityResult; otherwise results for this request never
        // reach handleActivityResult.
        return 23487;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mainActivity = (MainActivity) getActivity();

        // The root view is inflated once and kept across view recreations. It is detached from any
        // previous parent below because Android refuses to add a view that already has a parent.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_add_baby, container,false);
        }

        ViewGroup parent = (ViewGroup)rootView.getParent();
        if(parent != null) {
            parent.removeView(rootView);
        }

        // The account is read here so that unitType is set before bindViews runs; a value of 1
        // selects the metric fields in onClick.
        presenter = new EditBabyPresenter(this, mainActivity);
        user = presenter.getAccountBean();
        unitType = user.realmGet$unit();
        // The account's first baby, or null when the account has none yet.
        baby = user.realmGet$babyBeanList().isEmpty() ? null : user.realmGet$babyBeanList().get(0);

        bindViews(rootView);

        dateFormat = new SimpleDateFormat("MM/dd/yyyy");

        return rootView;
    }

    @Override
    protected void bindViews(View parent) {

        super.bindViews(parent);

        parent.findViewById(R.id.photo_iv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);

        switch (v.getId()) {

            case R.id.save_bt:

                // The fields are parsed with Double.parseDouble below, so this check must reject
                // non-numeric input, or those calls throw NumberFormatException.
                if(!validateInput()) {

                    return;
                }

                double weightOz;
                double heightIn;
                if(unitType == 1) {

                    // Example: 3.5 kg gives 3.5 × 35.2739619 ≈ 123.46 oz, and 50 cm gives 50 ×
                    // 0.393700787402 ≈ 19.69 in. The stored values are ounces and inches whatever
                    // the unitType.
                    double weightKg = Double.parseDouble(weightKgText.getText().toString());
                    double heightCm = Double.parseDouble(heightCmText.getText().toString());

                    // kilograms to ounces, centimetres to inches
                    weightOz = weightKg * 35.2739619;
                    heightIn = heightCm * 0.393700787402;
                } else {

                    // Imperial weight is split over pound and ounce fields, which
                    // DateUtils.combineToValue merges into the single value stored as weightOz;
                    // height is entered directly in inches.
                    weightOz = DateUtils.combineToValue(weightOzText, weightLbsText);
                    heightIn = Double.parseDouble(heightInText.getText().toString());
                }

                BabyBean newBaby = new BabyBean();
                newBaby.realmSet$name(firstNameEdit.getText().toString());
                // Gender code is 1 when the boy radio is checked and 2 otherwise.
                newBaby.realmSet$gender(boyRadio.isChecked() ? 1 : 2);
                // Dates are stored as decimal strings of the millisecond values, and saveBaby
                // parses them back with Long.parseLong, so each must be a plain number. The due
                // date goes through parseTimeMillisIfEnabled with the premature checkbox state.
                newBaby.realmSet$birthdayTime("" + DateUtils.parseTimeMillis(birthdayText, dateFormat));
                newBaby.realmSet$dueDateTime("" + DateUtils.parseTimeMillisIfEnabled(dueDateText, dateFormat, bornPrematureCheck.isChecked()));
                newBaby.realmSet$weight(weightOz);
                newBaby.realmSet$height(heightIn);

                // Both photos are compressed on the UI thread before saving starts, and the
                // cropped image and the camera image are passed on separately.
                final File croppedUri = ImageUtil.compressImageToFile(mainActivity, getCroppedUri(), null, true);

                final File cameraUri = ImageUtil.compressImageToFile(mainActivity, getCameraUri(), getPhotoFile(), false);

                saveBaby(newBaby, croppedUri, cameraUri);
                break;
        }
    }

    private void saveBaby(BabyBean baby, File croppedUri, File cameraUri) {
        // The BabyBean only carries values here: each field is unpacked again into addBaby's
        // parameters, and the bean itself is not passed on.
        new AddBabyPresenter(this).addBaby(baby.realmGet$name(), baby.realmGet$gender(), Long.parseLong(baby.realmGet$birthdayTime()),
            Long.parseLong(baby.realmGet$dueDateTime()), baby.realmGet$weight(), baby.realmGet$height(), croppedUri, cameraUri, mainActivity);
    }

    @Override
    public void openNextScreen(Class screenClass) {
        // After the requested screen is started, the main activity is switched back to its account
        // fragment.
        startActivity(new Intent(mainActivity, screenClass));
        mainActivity.showAccountFragment();
    }

    @Override
    public void showError(String msg) {
        showToast(msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only these request codes are forwarded. 23487 is this fragment's own code from
        // getRequestCode, and the others are passed unchanged to the base handler.
        switch (requestCode) {

            case 23487:
            case 2:
            case 101:
            case 69:

                handleActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBabySaved(String babyName) {

    }
}
