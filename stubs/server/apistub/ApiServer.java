// Stand-in for the app's HTTP JSON API server. This is NOT the real server: it answers the app's
// /api/ calls from made-up data in data.json kept in memory. It is started by the command in the
// README (main) and by the tests (ApiServer.start(port) / stop()).
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static final DateTimeFormatter APP_DATE =
            DateTimeFormatter.ofPattern("dd-MM-uuuu HH:mm").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter DB_DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");
    private static final DateTimeFormatter MSG_DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm");
    private static final Pattern WITH_ID = Pattern.compile("^(/api/(?:booking/user/cancel|customer_calls/edit))/([^/]+)$");

    private final HttpServer server;
    private final ExecutorService pool;
    private final JSONObject data;
    private final JSONArray bookings;
    private final JSONArray messages;
    private int nextBookingId;
    private int nextMessageId;

    private ApiServer(HttpServer server, ExecutorService pool, JSONObject data) throws Exception {
        this.server = server;
        this.pool = pool;
        this.data = data;
        this.bookings = data.getJSONArray("bookings");
        this.messages = data.getJSONArray("messages");
        // Seed times are given relative to now ("..._in_hours") so the seeds never go stale.
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject b = bookings.getJSONObject(i);
            relative(b, "pickup_in_hours", "pickup_date", DB_DATE);
            relative(b, "start_in_hours", "start_date", DB_DATE);
            relative(b, "end_in_hours", "end_date", DB_DATE);
            if (!b.has("start_date")) b.put("start_date", JSONObject.NULL);
            if (!b.has("end_date")) b.put("end_date", JSONObject.NULL);
        }
        for (int i = 0; i < messages.length(); i++) relative(messages.getJSONObject(i), "date_in_hours", "date", MSG_DATE);
        nextBookingId = maxId(bookings) + 1;
        nextMessageId = maxId(messages) + 1;
    }

    /** Loads a fresh copy of data.json, binds 127.0.0.1:port and starts serving. */
    public static ApiServer start(int port) throws IOException {
        JSONObject data;
        try (InputStream in = ApiServer.class.getResourceAsStream("data.json")) {
            if (in == null) throw new IOException("data.json not found next to ApiServer");
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("data.json could not be read: " + e, e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        ApiServer api;
        try {
            api = new ApiServer(http, pool, data);
        } catch (Exception e) {
            http.stop(0);
            pool.shutdownNow();
            throw new IOException("data.json is not as expected: " + e, e);
        }
        http.createContext("/", api::handle);
        http.setExecutor(pool);
        http.start();
        return api;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        try {
            start(port);
        } catch (IOException e) {
            System.err.println("API stand-in could not start: " + e.getMessage());
            System.exit(1);
        }
        System.out.println("API stand-in listening on http://127.0.0.1:" + port);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.matches("^/(img/avatars|images/articles)/[^/]+$")) {
                try (InputStream in = ApiServer.class.getResourceAsStream("placeholder.png")) {
                    send(ex, 200, "image/png", in.readAllBytes());
                }
                return;
            }
            if (!path.startsWith("/api/")) { sendJson(ex, 404, error("Not found")); return; }
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                sendJson(ex, 401, error("Unauthorized"));
                return;
            }
            String id = null, key = path;
            Matcher m = WITH_ID.matcher(path);
            if (m.matches()) { key = m.group(1) + "/{id}"; id = m.group(2); }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            JSONObject reply;
            synchronized (this) {
                reply = route(key, id, body);
            }
            sendJson(ex, reply == null ? 404 : 200, reply == null ? error("Not found") : reply);
        } catch (Exception e) {
            e.printStackTrace();
            try { sendJson(ex, 500, error("Server error")); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private JSONObject route(String key, String id, JSONObject b) throws Exception {
        switch (key) {
            case "/api/search": return search(b);
            case "/api/get_fees": return getFees(b);
            case "/api/check_coupon": return checkCoupon(b);
            case "/api/user/booking/add": return addBooking(b);
            case "/api/booking": return listBookings(b);
            case "/api/booking/user/cancel/{id}": return cancelBooking(id);
            case "/api/customer_calls/edit/{id}": return editCall(id, b);
            case "/api/user": return user(b);
            case "/api/articles": return articles();
            case "/api/chat": return chat(b);
            case "/api/chat/add": return addChat(b);
            default: return null;
        }
    }

    private boolean authorized(String header) throws Exception {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        JSONObject auth = data.getJSONObject("auth");
        try {
            String given = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return given.equals(auth.getString("username") + ":" + auth.getString("password"));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static void sendJson(HttpExchange ex, int code, JSONObject reply) throws IOException {
        send(ex, code, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    // ---------------------------------------------------------------- endpoints

    private JSONObject search(JSONObject b) throws Exception {
        if (!b.has("region")) {
            JSONObject regions = new JSONObject();
            JSONArray all = data.getJSONArray("regions");
            for (int i = 0; i < all.length(); i++) regions.put(String.valueOf(i), pick(all.getJSONObject(i), "id", "region"));
            return obj("count", "0", "regions", regions);
        }
        JSONObject errors = new JSONObject();
        LocalDateTime pickup = pickup(b);
        if (pickup == null || !pickup.isAfter(LocalDateTime.now())) {
            errors.put("pickup_date", new JSONArray().put("The pickup date must be a date after now."));
        }
        if (isOne(str(b, "dif_end_address")) && str(b, "end_address").isBlank()) {
            errors.put("end_address", new JSONArray().put("The drop-off address is required."));
        }
        if (errors.length() > 0) return obj("count", "0", "errors", errors);

        String region = str(b, "region");
        JSONObject drivers = new JSONObject();
        JSONArray all = data.getJSONArray("drivers");
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject d = all.getJSONObject(i);
            if (!contains(d.optJSONArray("regions"), region)) continue;
            drivers.put(String.valueOf(n++), pick(d, "id", "avatar", "first_name", "last_name", "rating",
                    "price_per_hour", "price_per_hour_night", "description_en", "description_fr"));
        }
        long[] split = dayNightMinutes(pickup, Math.max(0, minutes(str(b, "duration"))));
        return obj("count", String.valueOf(n), "drivers", drivers,
                "durations", obj("duration_day", hoursText(split[0]), "duration_night", hoursText(split[1])));
    }

    private JSONObject getFees(JSONObject b) throws Exception {
        if (find(data.getJSONArray("drivers"), str(b, "driver_id")) == null) return count(0);
        BigDecimal amount = decimal(str(b, "amount"));
        String d = str(b, "coupon_discount");
        BigDecimal discount = d.isBlank() ? BigDecimal.ZERO : decimal(d);
        if (amount == null || discount == null) return count(0);
        return obj("count", "1", "payment_breakdown", feeBreakdown(amount, discount));
    }

    private JSONObject checkCoupon(JSONObject b) throws Exception {
        JSONObject c = findCoupon(str(b, "customer_id"), str(b, "coupon_code"));
        if (c == null) return count(0);
        return obj("count", "1", "coupon_id", str(c, "id"), "code", str(c, "code"), "discount", str(c, "discount"));
    }

    private JSONObject addBooking(JSONObject b) throws Exception {
        String customerId = str(b, "customer_id"), region = str(b, "region");
        if (find(data.getJSONArray("customers"), customerId) == null) return error("Please sign in to book a driver.");
        JSONObject driver = find(data.getJSONArray("drivers"), str(b, "driver_id"));
        if (driver == null || !contains(driver.optJSONArray("regions"), region)) {
            return error("The selected driver does not drive in this region.");
        }
        if (str(b, "start_address").isBlank()) return error("The pickup address is required.");
        LocalDateTime pickup = pickup(b);
        if (pickup == null || !pickup.isAfter(LocalDateTime.now())) return error("The pickup date must be a date after now.");
        long minutes = minutes(str(b, "duration"));
        if (minutes <= 0) return error("The duration is not valid.");
        String code = str(b, "coupon_code");
        JSONObject coupon = null;
        if (!code.isBlank()) {
            coupon = findCoupon(customerId, code);
            if (coupon == null) return error("The coupon code is not valid.");
        }
        LocalDateTime end = pickup.plusMinutes(minutes);
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject o = bookings.getJSONObject(i);
            String st = str(o, "status");
            if (!str(o, "driver_id").equals(str(driver, "id")) || !(st.equals("1") || st.equals("2"))) continue;
            LocalDateTime oStart = LocalDateTime.parse(str(o, "pickup_date"), DB_DATE);
            LocalDateTime oEnd = oStart.plusSeconds(Long.parseLong(str(o, "duration")));
            if (pickup.isBefore(oEnd) && oStart.isBefore(end)) return error("The driver is not available at this time.");
        }
        // Priced like the app does: day hours x day rate + night hours x night rate (day rate when none).
        long[] split = dayNightMinutes(pickup, minutes);
        BigDecimal day = new BigDecimal(str(driver, "price_per_hour")).movePointLeft(2);
        String nightText = str(driver, "price_per_hour_night");
        BigDecimal night = nightText.isBlank() ? day : new BigDecimal(nightText).movePointLeft(2);
        BigDecimal amount = day.multiply(new BigDecimal(hoursText(split[0])))
                .add(night.multiply(new BigDecimal(hoursText(split[1])))).setScale(2, RoundingMode.HALF_UP);
        JSONObject fees = feeBreakdown(amount, coupon == null ? BigDecimal.ZERO : new BigDecimal(str(coupon, "discount")));

        String id = String.valueOf(nextBookingId++);
        bookings.put(obj("id", id, "customer_id", customerId, "driver_id", str(driver, "id"), "region_id", region,
                "start_address", str(b, "start_address"), "end_address", str(b, "end_address"),
                "start_lat", "0", "start_lng", "0", "pickup_date", pickup.format(DB_DATE),
                "start_date", JSONObject.NULL, "end_date", JSONObject.NULL,
                "hours", str(b, "duration"), "duration", String.valueOf(minutes * 60), "distance", "0",
                "cost", new BigDecimal(fees.getString("total")).movePointRight(2).toBigInteger().toString(),
                "status", "1", "payment_breakdown", fees.toString(), "cancellation_reason", "0",
                "coupon_id", coupon == null ? "0" : str(coupon, "id"), "coupon_code", coupon == null ? "" : str(coupon, "code")));
        return obj("count", "1", "booking_id", id);
    }

    private JSONObject listBookings(JSONObject b) throws Exception {
        String customerId = str(b, "customer_id");
        List<JSONObject> mine = new ArrayList<>();
        for (int i = 0; i < bookings.length(); i++) {
            if (str(bookings.getJSONObject(i), "customer_id").equals(customerId)) mine.add(bookings.getJSONObject(i));
        }
        mine.sort((x, y) -> str(y, "pickup_date").compareTo(str(x, "pickup_date")));
        JSONArray out = new JSONArray();
        for (JSONObject bk : mine) {
            JSONObject o = new JSONObject(bk.toString());
            int unread = 0;
            for (int i = 0; i < messages.length(); i++) {
                JSONObject msg = messages.getJSONObject(i);
                if (str(msg, "booking_id").equals(str(bk, "id")) && str(msg, "sender").equals("driver")
                        && !msg.optBoolean("read")) unread++;
            }
            o.put("chat_customer_count", String.valueOf(unread));
            JSONObject d = find(data.getJSONArray("drivers"), str(bk, "driver_id"));
            JSONArray driverData = new JSONArray();
            if (d != null) driverData.put(pick(d, "first_name", "last_name", "mobile", "email", "avatar"));
            o.put("driver_data", driverData);
            out.put(o);
        }
        return obj("count", String.valueOf(out.length()), "bookings", out);
    }

    private JSONObject cancelBooking(String id) throws Exception {
        JSONObject bk = find(bookings, id);
        if (bk == null) return count(0);
        String status = str(bk, "status");
        if (!status.equals("1") && !status.equals("2")) return count(0);
        long minutesLeft = Duration.between(LocalDateTime.now(), LocalDateTime.parse(str(bk, "pickup_date"), DB_DATE)).toMinutes();
        bk.put("status", "4");
        bk.put("cancellation_reason", cancellationReason(status, minutesLeft));
        return count(1);
    }

    /** "3" before the driver accepted (status 1); once accepted: "4" >= 24 h left, "5" >= 12 h, else "6". */
    static String cancellationReason(String status, long minutesBeforePickup) {
        if ("1".equals(status)) return "3";
        if (minutesBeforePickup >= 24 * 60) return "4";
        if (minutesBeforePickup >= 12 * 60) return "5";
        return "6";
    }

    private JSONObject editCall(String id, JSONObject b) throws Exception {
        JSONObject call = find(data.getJSONArray("customer_calls"), id);
        String status = str(b, "status");
        if (call == null || status.isBlank()) return count(0);
        call.put("status", status);
        return count(1);
    }

    private JSONObject user(JSONObject b) throws Exception {
        JSONObject c = find(data.getJSONArray("customers"), str(b, "customer_id"));
        if (c == null) return count(0);
        return obj("count", "1", "user", pick(c, "id", "first_name", "last_name", "email"));
    }

    private JSONObject articles() throws Exception {
        JSONArray all = data.getJSONArray("articles");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) list.add(all.getJSONObject(i));
        list.sort((x, y) -> str(y, "date").compareTo(str(x, "date")));
        JSONArray out = new JSONArray();
        for (JSONObject a : list) out.put(pick(a, "id", "title", "text", "image", "date"));
        return obj("count", String.valueOf(out.length()), "articles", out);
    }

    private JSONObject chat(JSONObject b) throws Exception {
        String bookingId = str(b, "booking_id");
        JSONArray out = new JSONArray();
        if (find(bookings, bookingId) == null) return obj("count", "0", "messages", out);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (!str(m, "booking_id").equals(bookingId)) continue;
            out.put(pick(m, "id", "booking_id", "sender", "message", "date"));
            if (str(m, "sender").equals("driver")) m.put("read", true);
        }
        return obj("count", String.valueOf(out.length()), "messages", out);
    }

    private JSONObject addChat(JSONObject b) throws Exception {
        String bookingId = str(b, "booking_id"), text = str(b, "message");
        if (find(bookings, bookingId) == null || text.isBlank()) return count(0);
        messages.put(obj("id", String.valueOf(nextMessageId++), "booking_id", bookingId, "sender", "customer",
                "message", text, "date", LocalDateTime.now().format(MSG_DATE), "read", true));
        return count(1);
    }

    // ---------------------------------------------------------------- shared helpers

    /** The fee split used by get_fees and booking add; the coupon discount lowers the app fee (and its VAT) only. */
    private JSONObject feeBreakdown(BigDecimal amount, BigDecimal discountPercent) throws Exception {
        JSONObject fees = data.getJSONObject("fees");
        BigDecimal vat = new BigDecimal(str(fees, "vat_percent")).movePointLeft(2);
        BigDecimal appRate = new BigDecimal(str(fees, "app_fee_percent")).movePointLeft(2);
        BigDecimal keep = BigDecimal.ONE.subtract(discountPercent.movePointLeft(2));
        BigDecimal appFeeExact = amount.multiply(appRate).multiply(keep);
        BigDecimal driverFee = cents(amount), driverVat = cents(amount.multiply(vat));
        BigDecimal appFee = cents(appFeeExact), appVat = cents(appFeeExact.multiply(vat));
        BigDecimal total = driverFee.add(driverVat).add(appFee).add(appVat);
        return obj("driver_fee", money(driverFee), "driver_vat", money(driverVat), "app_fee", money(appFee),
                "app_vat", money(appVat), "total", money(total));
    }

    private static BigDecimal cents(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP);
    }

    private static String money(BigDecimal v) {
        return String.format(Locale.US, "%.2f", v);
    }

    /** Accepts "220.00" and "220,00"; null when not a number. */
    private static BigDecimal decimal(String s) {
        try {
            return new BigDecimal(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Minutes in a duration given in hours ("3", "2.5"); -1 when not a number. */
    private static long minutes(String hours) {
        BigDecimal h = decimal(hours);
        return h == null ? -1 : h.multiply(BigDecimal.valueOf(60)).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    /** Hours with no trailing zeros: 180 -> "3", 150 -> "2.5", 45 -> "0.75", 0 -> "0". */
    private static String hoursText(long minutes) {
        if (minutes == 0) return "0";
        return BigDecimal.valueOf(minutes).divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    /** {day minutes, night minutes} of a booking starting at start, stepping minute by minute. */
    private long[] dayNightMinutes(LocalDateTime start, long minutes) throws Exception {
        JSONObject fees = data.getJSONObject("fees");
        LocalTime nightStart = LocalTime.parse(str(fees, "night_start")), nightEnd = LocalTime.parse(str(fees, "night_end"));
        long night = 0;
        LocalTime t = start.toLocalTime();
        for (long i = 0; i < minutes; i++, t = t.plusMinutes(1)) {
            boolean isNight = nightStart.isAfter(nightEnd)
                    ? !t.isBefore(nightStart) || t.isBefore(nightEnd)
                    : !t.isBefore(nightStart) && t.isBefore(nightEnd);
            if (isNight) night++;
        }
        return new long[] {minutes - night, night};
    }

    /** The request's pickup_date "dd-MM-yyyy" + pickup_time "HH:mm", or null when they do not parse. */
    private static LocalDateTime pickup(JSONObject b) {
        try {
            return LocalDateTime.parse(str(b, "pickup_date").trim() + " " + str(b, "pickup_time").trim(), APP_DATE);
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject findCoupon(String customerId, String code) throws Exception {
        JSONArray all = data.getJSONArray("coupons");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            String owner = str(c, "customer_id");
            if (str(c, "code").equals(code) && c.optBoolean("active") && (owner.isEmpty() || owner.equals(customerId))) return c;
        }
        return null;
    }

    private static JSONObject find(JSONArray arr, String id) throws Exception {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (str(o, "id").equals(id)) return o;
        }
        return null;
    }

    private static boolean contains(JSONArray arr, String value) {
        if (arr == null) return false;
        for (int i = 0; i < arr.length(); i++) if (String.valueOf(arr.opt(i)).equals(value)) return true;
        return false;
    }

    /** A value as text; "" when missing or JSON null (the same with the Android and the Maven org.json). */
    private static String str(JSONObject o, String key) {
        Object v = o.opt(key);
        return JSONObject.NULL.equals(v) ? "" : String.valueOf(v);
    }

    private static boolean isOne(String s) {
        BigDecimal d = decimal(s);
        return d != null && d.compareTo(BigDecimal.ONE) == 0;
    }

    /** Copies the given keys; JSON null stays JSON null. */
    private static JSONObject pick(JSONObject src, String... keys) throws Exception {
        JSONObject out = new JSONObject();
        for (String k : keys) {
            Object v = src.opt(k);
            out.put(k, v == null ? JSONObject.NULL : v);
        }
        return out;
    }

    private static JSONObject obj(Object... keysAndValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static JSONObject count(int n) throws Exception {
        return obj("count", String.valueOf(n));
    }

    private static JSONObject error(String text) {
        try {
            return obj("count", "0", "error", text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Turns a seed's "X_in_hours" (relative to now) into an absolute date under target. */
    private static void relative(JSONObject o, String key, String target, DateTimeFormatter format) throws Exception {
        if (!o.has(key)) return;
        long minutes = Math.round(o.getDouble(key) * 60);
        o.put(target, LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).plusMinutes(minutes).format(format));
        o.remove(key);
    }

    private static int maxId(JSONArray arr) throws Exception {
        int max = 0;
        for (int i = 0; i < arr.length(); i++) {
            try {
                max = Math.max(max, Integer.parseInt(str(arr.getJSONObject(i), "id")));
            } catch (NumberFormatException ignored) { }
        }
        return max;
    }
}
