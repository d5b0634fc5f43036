/*
 * Shows a full-width dialog activity where the user types a new display name and passes it, with
 * the activity as Context, to ChangeNamePresenter. Once the server accepts the name, the presenter
 * calls onNameChanged. That method returns the name to the caller under result code 20027 and
 * closes the dialog. Cancel closes the dialog without setting a result. onDestroy tells the
 * presenter to release its repository and any pending save.
 */
package com.spark.halo.sleepsure.ui.dialog.change_name;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.dialog.BaseUiActivity;

public class ChangeNameDialog extends BaseUiActivity implements View.OnClickListener, ChangeNameView {

    private static final String TAG = "ChangeNameDialog";

    ChangeNamePresenter presenter;

    EditText nameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_name);

        presenter = new ChangeNamePresenter(this);

        // The layout must already be set. Handing the changed params to onWindowAttributesChanged
        // applies them, so the dialog spans the screen width and its height fits the content.
        setDialogSize();
        bindViews();
    }

    public void setDialogSize() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        onWindowAttributesChanged(params);
    }

    protected void bindViews() {
        nameEditText = findViewById(R.id.name_et);
        findViewById(R.id.save_bt).setOnClickListener(this);
        findViewById(R.id.cancel_bt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_bt:
                onBackPressed();
                break;
            case R.id.save_bt:
                // The name is not trimmed, so a name made only of spaces passes the presenter's
                // empty check and is sent to the server.
                String newName = nameEditText.getText().toString();
                presenter.saveName(newName, this);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the repository and cancelling the stored save task ties the presenter's
        // database work to this activity's lifetime.
        presenter.closeRepo();
        presenter.cancelTask();
    }

    @Override
    public void onNameChanged(String newName) {
        Intent data = new Intent();
        data.putExtra("ChangeNameDialog.NEW_NAME_EXTRA", newName);
        // The caller finds the new name under this extra key when the result code is 20027.
        setResult(20027, data);

        onBackPressed();
    }
}
