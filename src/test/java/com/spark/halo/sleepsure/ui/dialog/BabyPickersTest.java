/*
 * Opens each picker dialog under Robolectric with a unit and a starting value in its intent,
 * checks the item each wheel shows, then presses save and reads back the result code and the
 * returned value. The helpers form one flow: open builds and resumes the dialog, wheel reads a
 * wheel's selected text, and saved clicks save, checks the code and pulls out the value extra. The
 * date test instead moves the month wheel and calls the dialog's selection callback itself before
 * saving.
 */
package com.spark.halo.sleepsure.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.views.wheelView.StringScrollPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

/**
 * The baby form's pickers: where they open for the value they are given and what they hand back.
 */
@RunWith(RobolectricTestRunner.class)
public class BabyPickersTest {

    /**
     * The extra keys are literal strings, so they must match the keys the dialogs read; setup
     * drives the activity from creation through resume.
     */
    private static <T extends Activity> T open(Class<T> dialog, int unit, double value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), dialog)
                .putExtra("UnitDialogParent.UNIT_EXTRA", unit).putExtra("UnitDialogParent.DATA_EXTRA", value);
        return Robolectric.buildActivity(dialog, intent).setup().get();
    }

    /**
     * Returns -1 when the result carries no value extra, which fails every expectation below
     * because all of them are positive.
     */
    private static double saved(Activity dialog, int resultCode) {
        dialog.findViewById(R.id.save_bt).performClick();
        ShadowActivity shadow = shadowOf(dialog);
        assertEquals(resultCode, shadow.getResultCode());
        return shadow.getResultIntent().getDoubleExtra("UnitDialogParent.DATA_EXTRA", -1);
    }

    private static String wheel(Activity dialog, int id) {
        return ((StringScrollPicker) dialog.findViewById(id)).getSelectedItem();
    }

    @Test
    public void weightAndLengthOpenAtTheGivenValueAndReturnIt() {
        // Imperial weight comes in as ounces and goes back as pounds: 130 oz is 8 lb 2 oz.
        WeightPickerDialog pounds = open(WeightPickerDialog.class, 2, 130);
        // select_view_1 holds the pounds and select_view_0 the ounces; 8 + 2/16 gives the 8.125
        // pounds saved below.
        assertEquals("8", wheel(pounds, R.id.select_view_1));
        assertEquals("2", wheel(pounds, R.id.select_view_0));
        assertEquals(8.125, saved(pounds, 20007), 1e-9);

        // Metric weight keeps one truncated decimal: 3.75 kg opens on 3 and 7.
        WeightPickerDialog kilos = open(WeightPickerDialog.class, 1, 3.75);
        // select_view_0 holds the tenth; 3.75 keeps 7 instead of rounding up to 8, so 3.7 comes
        // back.
        assertEquals("7", wheel(kilos, R.id.select_view_0));
        assertEquals(3.7, saved(kilos, 20007), 1e-9);

        // No weight yet opens on 1 and 0.
        assertEquals(1.0, saved(open(WeightPickerDialog.class, 2, 0), 20007), 1e-9);

        // Lengths run in half steps; a value between steps opens on the step below it.
        LengthPickerDialog inches = open(LengthPickerDialog.class, 2, 19.7);
        // 19.7 lies between the steps 19.5 and 20.0, so the wheel takes 19.5.
        assertEquals("19.5", wheel(inches, R.id.select_view));
        assertEquals(19.5, saved(inches, 20008), 1e-9);
    }

    @Test
    public void aDayTheNewMonthLacksMovesToItsLastDay() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Calendar jan31 = Calendar.getInstance();
        // This form of set changes only year, month and day, so the time of day stays as it was
        // when the Calendar was created.
        jan31.set(year, Calendar.JANUARY, 31);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DatePickerDialog.class)
                .putExtra(DatePickerDialog.TYPE_EXTRA, 2).putExtra(DatePickerDialog.TIME_EXTRA, jan31.getTimeInMillis());
        DatePickerDialog dialog = Robolectric.buildActivity(DatePickerDialog.class, intent).setup().get();
        assertEquals("31", wheel(dialog, R.id.select_view_day));
        assertEquals(String.valueOf(year), wheel(dialog, R.id.select_view_year));

        StringScrollPicker month = dialog.findViewById(R.id.select_view_month);
        // Calendar.FEBRUARY is 1, the zero-based month index, used as both the wheel position and
        // the callback argument.
        month.setSelectedPosition(Calendar.FEBRUARY);
        dialog.onPickerSelected(month, Calendar.FEBRUARY);
        // For 2024, 2024 % 4 == 0 gives 29; for 2025 it gives 28.
        int lastOfFebruary = year % 4 == 0 ? 29 : 28;
        assertEquals(String.valueOf(lastOfFebruary), wheel(dialog, R.id.select_view_day));

        dialog.findViewById(R.id.save_bt).performClick();
        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals(20006, shadowOf(dialog).getResultCode());
        // The type sent in the intent comes back unchanged in the result.
        assertEquals(2, result.getIntExtra(DatePickerDialog.TYPE_EXTRA, 0));
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(result.getLongExtra(DatePickerDialog.TIME_EXTRA, 0));
        assertEquals(Calendar.FEBRUARY, picked.get(Calendar.MONTH));
        assertEquals(lastOfFebruary, picked.get(Calendar.DAY_OF_MONTH));
    }
}
