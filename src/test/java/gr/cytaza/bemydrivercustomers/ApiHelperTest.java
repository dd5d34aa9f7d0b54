/*
 * Checks ApiHelper's two duration formatters under Robolectric, using the application's context.
 */
package gr.cytaza.bemydrivercustomers;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {

    @Test
    public void durationsReadAsTextWithSingularPluralWholeHoursAndUnderAnHour() {
        Context context = RuntimeEnvironment.getApplication();
        // DurationToText takes seconds, and the expected texts round part minutes up: 61 seconds
        // reads as 2 minutes, and 3661 reads as 1 hour and 2 minutes.
        assertEquals("1 minute", ApiHelper.DurationToText(context, 59));
        assertEquals("2 minutes", ApiHelper.DurationToText(context, 61));
        assertEquals("1 hour", ApiHelper.DurationToText(context, 3600));
        assertEquals("1 hour and 1 minute", ApiHelper.DurationToText(context, 3660));
        assertEquals("1 hour and 2 minutes", ApiHelper.DurationToText(context, 3661));
        // Whole hours drop the minutes part, and the singular form is used only for a count of 1.
        assertEquals("2 hours", ApiHelper.DurationToText(context, 7200));
        assertEquals("2 hours and 1 minute", ApiHelper.DurationToText(context, 7260));
        assertEquals("2 hours and 30 minutes", ApiHelper.DurationToText(context, 9000));

        // PaymentBreakdownDuration takes fractional hours, so 0.75 is 45 minutes, and the minutes
        // are shown even when they are 0.
        assertEquals("0h 45m", ApiHelper.PaymentBreakdownDuration(context, 0.75));
        assertEquals("2h 0m", ApiHelper.PaymentBreakdownDuration(context, 2.0));
        assertEquals("1h 30m", ApiHelper.PaymentBreakdownDuration(context, 1.5));
    }
}
