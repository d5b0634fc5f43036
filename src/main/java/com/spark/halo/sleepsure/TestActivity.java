/*
 * Spins an image view without end around its own centre. startRotation, called from onCreate,
 * builds a 0 to 360 degree rotation at constant speed that takes 12 seconds per turn and repeats
 * forever.
 */
package com.spark.halo.sleepsure;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.halosleep.sleepsurealt.R;

public class TestActivity extends AppCompatActivity {
    ImageView imageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        imageView = findViewById(R.id.imageview);
        startRotation();
    }

    public void startRotation() {
        //参数一：从哪个角度开始 参数二：转到什么角度 参数三：x轴旋转中心的类型 参数四：x轴旋转中心的值 参数五：y轴旋转中心的类型 参数六：y轴旋转中心的值
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());// 不停顿
        // 12000 ms per full turn works out to 30 degrees per second.
        rotate.setDuration(12000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setFillAfter(true);
        rotate.setStartOffset(0);

        // setAnimation only attaches the rotation to the view; it starts when the view is next
        // drawn, without a startAnimation call.
        imageView.setAnimation(rotate);
    }
}
