/*
 * Holds one booking as received from the bookings API, with every value kept as the string it
 * arrived as. The constructor only stores its arguments, and most getters return them unchanged.
 * Two getters prepare values for display: getEndAddress replaces a blank or "null" address with
 * "-", and getPickupDate reformats the pickup timestamp through changeDateFormat and cuts it to 16
 * characters.
 */
package gr.cytaza.bemydrivercustomers;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Bookings {
    String id;
    String customer_id;
    String driver_id;
    String region_id;
    String start_address;
    String end_address;
    String start_lat;
    String start_lng;
    String pickup_date;
    String start_date;
    String end_date;
    String hours;
    String duration;
    String distance;
    String cost;
    String status;
    String driver_name;
    String driver_mobile;
    String driver_email;
    String driver_avatar;
    String chat_customer_count;
    String payment_breakdown;
    String cancellation_reason;

    /**
     * Arguments are stored as given, without checks. Callers must pass them in this exact order,
     * since all 23 are strings and a swap still compiles.
     */
    public Bookings(String id, String customer_id, String driver_id, String region_id, String start_address, String end_address, String start_lat, String start_lng, String pickup_date, String start_date, String end_date, String hours, String duration, String distance, String cost, String status, String driver_name, String driver_mobile, String driver_email, String driver_avatar, String chat_customer_count, String payment_breakdown, String cancellation_reason) {
        this.id = id;
        this.customer_id = customer_id;
        this.driver_id = driver_id;
        this.region_id = region_id;
        this.start_address = start_address;
        this.end_address = end_address;
        this.start_lat = start_lat;
        this.start_lng = start_lng;
        this.pickup_date = pickup_date;
        this.start_date = start_date;
        this.end_date = end_date;
        this.hours = hours;
        this.duration = duration;
        this.distance = distance;
        this.cost = cost;
        this.status = status;
        this.driver_name = driver_name;
        this.driver_mobile = driver_mobile;
        this.driver_email = driver_email;
        this.driver_avatar = driver_avatar;
        this.chat_customer_count = chat_customer_count;
        this.payment_breakdown = payment_breakdown;
        this.cancellation_reason = cancellation_reason;
    }

    public String getID() {
        return id;
    }

    public String getCustomerID() {
        return customer_id;
    }

    public String getDriverID() {
        return driver_id;
    }

    public String getRegionID() {
        return region_id;
    }

    public String getStartAddress() {
        return start_address;
    }

    public String getEndAddress() {
        // The "null" text covers a JSON null read with getString, and " " covers a single space;
        // each of these shows as "-", while two spaces or other whitespace pass through unchanged.
        if (end_address==null || end_address.isEmpty() || end_address.equals("") || end_address.equals(" ") || end_address.equals("null")) {
            return "-";
        }
        else {
            Log.wtf("end_address", end_address);
            return end_address;
        }
    }

    public String getStartlat() {
        return start_lat;
    }

    public String getStartlng() {
        return start_lng;
    }

    public String getPickupDate() {
        // changeDateFormat output is 16 characters (dd-MM-yyyy HH:mm), so the substring keeps all
        // of it. If parsing failed, changeDateFormat returns null and substring throws
        // NullPointerException.
        String final_date = changeDateFormat(pickup_date);
        return final_date.substring(0,16);
    }

    public String getStartDate() {
        return start_date;
    }

    public String getEndDate() {
        return end_date;
    }

    public String getHours() {
        return hours;
    }

    public String getDuration() {
        return duration;
    }

    public String getDistance() {
        return distance;
    }

    public String getCost() {
        return cost;
    }

    public String getStatus() {
        return status;
    }

    public String getDriverName() {
        return driver_name;
    }

    public String getDriverMobile() {
        return driver_mobile;
    }

    public String getDriverEmail() {
        return driver_email;
    }

    public String getDriverAvatar() {
        return driver_avatar;
    }

    public String getChatCount() {
        return chat_customer_count;
    }

    public String getPaymentBreakdown() {
        return payment_breakdown;
    }

    public String getCancellationReason() {
        return cancellation_reason;
    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss and rewrites it as dd-MM-yyyy HH:mm, dropping the seconds. Both
     * formats use the default time zone, so the clock time is not shifted.
     */
    public String changeDateFormat(String date) {
        SimpleDateFormat strTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat strTime2 = new SimpleDateFormat("dd-MM-yyyy HH:mm");

        String date2;
        try {
            // parse reads from the start of the text and ignores anything after the pattern. It is
            // lenient by default, so out-of-range fields roll over instead of failing. Text that
            // does not match the pattern throws ParseException, which gives null.
            date2 = strTime2.format(strTime.parse(date));
        }
        catch (ParseException e) {
            e.printStackTrace();
            date2 = null;
        }

        return date2;
    }
}
