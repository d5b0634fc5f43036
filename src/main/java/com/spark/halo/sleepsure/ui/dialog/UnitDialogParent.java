/*
 * Base for unit-based picker dialogs. It holds the unit code, the current value and the wheel item
 * arrays, and it wires the shared save and cancel buttons to onClick, which subclasses override.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;

public class UnitDialogParent extends Activity implements View.OnClickListener {

    protected TextView unitView;
    protected String[] integerItems;
    protected String[] decimalItems;
    int unit;
    double data;


    /**
     * Subclasses must call setContentView first, because these lookups read the inflated layout.
     */
    protected void initViews(){
        unitView = (TextView) findViewById(R.id.unit_tv);
        findViewById(R.id.save_bt).setOnClickListener(this);
        findViewById(R.id.cancel_bt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

    }
}
