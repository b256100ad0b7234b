/*
 * Calls the private checkDate of FPointInvoke through reflection after storing, in shared
 * preferences, a first-launch date a chosen number of days in the past, and checks the day count
 * it reports.
 */
package com.sdk.agent;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.telveza.SPUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FPointInvokeTest {

    /**
     * Stores the date daysAgo days before today as yyyy-MM-dd under event + "_" +
     * FPointInvoke.ApplicationLanch, then returns what checkDate gives for that event; each call
     * uses its own event so earlier dates don't interfere.
     */
    private static int daysSinceSaved(Context ctx, String event, int daysAgo) throws Exception {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        SPUtil.spSetStr(ctx, event + "_" + FPointInvoke.ApplicationLanch, new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        Method checkDate = FPointInvoke.class.getDeclaredMethod("checkDate", Context.class, String.class);
        checkDate.setAccessible(true);
        return (Integer) checkDate.invoke(FPointInvoke.getInstance(), ctx, event);
    }

    @Test
    public void launchDayCountsFromTheSavedFirstLaunchDate() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(0, daysSinceSaved(ctx, "a", 0));
        assertEquals(3, daysSinceSaved(ctx, "b", 3));
        assertEquals(7, daysSinceSaved(ctx, "c", 7));
        // Days 0, 3 and 7 come back as given, while day 12 gives -1, so counts past a limit
        // between 7 and 12 are reported as -1.
        assertEquals(-1, daysSinceSaved(ctx, "d", 12));
    }
}
