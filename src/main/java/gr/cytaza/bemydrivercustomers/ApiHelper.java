/*
 * Formats durations for display and holds the app's single Volley request queue, all through
 * static members. DurationToText takes seconds, rounds up to whole minutes and picks singular or
 * plural minute and hour resources. PaymentBreakdownDuration takes fractional hours, truncates to
 * whole minutes and always prints both an hour part and a minute part. getRequestQueue creates the
 * queue on its first call and returns that same instance afterwards.
 */
package gr.cytaza.bemydrivercustomers;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Static formatting helpers that turn durations into display text using string resources from the
 * Context passed in, and the app's one request queue.
 */
public class ApiHelper {
    /**
     * Set only by setupContext; the formatting methods below read resources from the Context
     * passed to each call instead.
     */
    private static Context theContext;
    private static RequestQueue requestQueue;

    public static void setupContext(Context context) {
        theContext=context;
    }

    /**
     * The app's one request queue, started on first use with the application context, so every
     * screen's requests share its dispatcher threads.
     */
    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Expects seconds: 61 becomes ceil(1.02) = 2 minutes and gives "2" plus code_minutes, 3660
     * gives 61 minutes and code_1_hour_and + "1" + code_minute, and 7200 gives 120 minutes and "2"
     * plus code_hours. Zero gives "0" plus code_minutes; a null duration throws
     * NullPointerException when unboxed.
     */
    public static String DurationToText(Context context, Integer duration) {
        //Get booking duration from seconds into final format.
        Integer duration_in_min= Double.valueOf(Math.ceil(duration/60.0)).intValue();
        String code_duration;

        if (duration_in_min < 60) { //hours=0
            if (duration_in_min == 1) {
                code_duration = duration_in_min+ context.getResources().getString(R.string.code_minute);
            }
            else {
                code_duration = duration_in_min+ context.getResources().getString(R.string.code_minutes);
            }
        }
        else { //hours=1 or more
            // Exactly one hour uses its own resources, so 60 minutes gives code_1_hour alone and
            // 75 gives code_1_hour_and + "15" + code_minutes.
            if (duration_in_min < 120) { //hours=1
                if (duration_in_min%60 == 0) {
                    code_duration = context.getResources().getString(R.string.code_1_hour);
                }
                else {
                    if (duration_in_min%60 == 1) { //minutes=1
                        code_duration = context.getResources().getString(R.string.code_1_hour_and) + duration_in_min%60 + context.getResources().getString(R.string.code_minute);
                    }
                    else { //minutes>1
                        code_duration = context.getResources().getString(R.string.code_1_hour_and) + duration_in_min%60 + context.getResources().getString(R.string.code_minutes);
                    }
                }
            }
            else { //hours>=2
                if ((duration_in_min%60) == 0) {
                    // Whole hours come from integer division, e.g. 150 min gives 2 and 30.
                    code_duration = duration_in_min/60 + context.getResources().getString(R.string.code_hours);
                }
                else {
                        if (duration_in_min%60 == 1) { //minutes=1
                            code_duration = duration_in_min/60 + context.getResources().getString(R.string.code_hours_and) + duration_in_min%60 + context.getResources().getString(R.string.code_minute);
                        }
                        else { //minutes>1
                            code_duration = duration_in_min/60 + context.getResources().getString(R.string.code_hours_and) + duration_in_min%60 + context.getResources().getString(R.string.code_minutes);
                        }
                }
            }
        }

        return code_duration;
    }

    /**
     * Unlike DurationToText, the fraction of a minute is cut off by intValue, not rounded up: 1.5
     * hours gives 90 minutes and "1" + initial_hour + " 30" + initial_minute, while 0.25 gives "0"
     * + initial_hour + " 15" + initial_minute.
     */
    public static String PaymentBreakdownDuration(Context context, Double hours) {
        Integer duration = Double.valueOf(hours*60).intValue();
        String final_duration;

        if (duration < 60) { //< 1 hour
            final_duration = "0" + context.getResources().getString(R.string.initial_hour) + " "+duration+context.getResources().getString(R.string.initial_minute);
        }
        else { //>= 1 hour
            // Whole hours still print a zero minute part, so 2.0 hours gives "2" + initial_hour +
            // " 0" + initial_minute.
            if (duration % 60 == 0) {
                final_duration = duration / 60 + context.getResources().getString(R.string.initial_hour)+ " 0"+context.getResources().getString(R.string.initial_minute);
            } else {
                final_duration = duration / 60 + context.getResources().getString(R.string.initial_hour) + " " + duration % 60 + context.getResources().getString(R.string.initial_minute);
            }
        }

        return final_duration;
    }


}
