/*
 * Activity shown as a dialog that lets the user pick a relation to the child from a string-array
 * wheel and returns the chosen index. The starting index comes from the RELATION_EXTRA intent
 * extra and is clamped before the picker is set. Save returns the picker's position with result
 * code 19202, and Cancel finishes without setting a result.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.views.wheelView.StringScrollPicker;

import java.util.ArrayList;
import java.util.Arrays;

public class RelationToChildDialog extends Activity implements View.OnClickListener {
    private static final String TAG = "RelationToChildDialog";
    private TextView titleView;
    private StringScrollPicker picker;
    protected String[] relationItems;
    int relation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the dialog_languge layout, which supplies title_tv, select_view and the two
        // buttons looked up in initViews.
        setContentView(R.layout.dialog_languge);
        // Defaults to 2 when the extra is absent.
        relation = getIntent().getIntExtra("RelationToChildDialog.RELATION_EXTRA", 2);
        initViews();
    }



    protected void initViews(){
        titleView = (TextView) findViewById(R.id.title_tv);
        picker = (StringScrollPicker) findViewById(R.id.select_view);
        findViewById(R.id.save_bt).setOnClickListener(this);
        findViewById(R.id.cancel_bt).setOnClickListener(this);
        titleView.setText(R.string.Relation_to_Child);
        loadRelations();
    }


    private void loadRelations(){
        // 定义一个字符串数组
        relationItems  = getResources().getStringArray(R.array.relation_to_child);
        picker.setData(new ArrayList<String>(Arrays.asList(relationItems)));
        // 设置选中那个位置item
        int relationIndex = relation;
        // Values outside 0..4 fall back to 2; for example, -1 or 7 selects the third item. The
        // upper bound is fixed at 4 and is not taken from the array length.
        if(relationIndex < 0 || relationIndex > 4){
            relationIndex = 2;
        }
        picker.setSelectedPosition(relationIndex);
    }



    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancel_bt:
                finish();
                break;
            case R.id.save_bt:
                Intent intent = new Intent();
                // 获取选中的位置
                int index = picker.getSelectedPosition();

                intent.putExtra("RelationToChildDialog.RELATION_EXTRA", index);
                setResult(19202, intent);
                // onBackPressed finishes the activity after setResult, so the caller receives the
                // index.
                onBackPressed();
                break;
        }
    }
}
