/*
 * Turns a response header map into a CacheStore.CacheEntry, or into null when the response must
 * not be cached, and converts header dates to and from milliseconds. parseHeaders reads single
 * header values through HttpHelper, passes the date strings to parseDate, and derives the expiry
 * from them. parseDate and formatDate share one SimpleDateFormat per thread from getDateFormat, so
 * both use the same pattern, time zone and US locale.
 */
package net.rentarex.cache;

import anet.channel.util.HttpHelper;
import text.codec.runtime.StringDecoder;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds cache entries from response headers and parses and formats header dates.
 */
public class CacheDates {

    /**
     * Applied to every formatter this class creates, so parsed and formatted times do not depend
     * on the JVM default time zone.
     */
    private static final TimeZone TIME_ZONE = TimeZone.getTimeZone(StringDecoder.decode(""));
    /**
     * SimpleDateFormat keeps parsing state and is not thread-safe, so each thread gets its own
     * instance, created lazily by getDateFormat.
     */
    private static final ThreadLocal<SimpleDateFormat> formatHolder = new ThreadLocal<SimpleDateFormat>();

    /**
     * Returns null when one particular token appears in rawMaxAge, or when no lifetime can be
     * derived and no eTag is present; otherwise the entry carries the parsed dates, the eTag as
     * validator and the header map itself.
     */
    public static CacheStore.CacheEntry parseHeaders(Map<String, List<String>> responseHeaders) {
        // A single clock reading serves every branch below, so all lifetimes are measured from the
        // same instant.
        long now = System.currentTimeMillis();

        String rawMaxAge = HttpHelper.getSingleHeaderFieldByKey(responseHeaders,
                StringDecoder.decode(""));
        long maxAgeSeconds = 0;
        // Records that the header was present separately from maxAgeSeconds, so a present header
        // with no usable number still gives an expiry of now instead of falling through to the
        // date-based rules.
        boolean hasRawMaxAge = false;
        if (rawMaxAge != null) {
            hasRawMaxAge = true;
            // Each trimmed token is tested against two exact tokens and one prefix; tokens
            // matching none are ignored.
            String[] parts = rawMaxAge.split(StringDecoder.decode(""));
            maxAgeSeconds = 0;
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i].trim();

                // This token aborts the whole parse with null, even if a lifetime token came
                // before it.
                if (part.equals(StringDecoder.decode(""))) {
                    return null;
                }
                else if (part.equals(StringDecoder.decode(""))) {
                    // This token zeroes the lifetime and stops the scan, so later tokens,
                    // including one that would return null, are never examined.
                    maxAgeSeconds = 0;
                    break;
                }
                else if (part.startsWith(StringDecoder.decode(""))) {
                    try {
                        // The number follows an 8-character prefix; for example a token whose text
                        // after those 8 characters is "60" gives 60 seconds. A token that fails to
                        // parse leaves any value from an earlier token unchanged.
                        maxAgeSeconds = Long.parseLong(part.substring(8));
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
        String rawDateValue = HttpHelper.getSingleHeaderFieldByKey(responseHeaders,
                StringDecoder.decode(""));
        // parseDate yields 0 for a missing, empty or malformed date, and the branches below treat
        // 0 as absent.
        long servedDate = rawDateValue != null ? parseDate(rawDateValue) : 0;
        String expires = HttpHelper.getSingleHeaderFieldByKey(responseHeaders,
                StringDecoder.decode(""));
        long expiresMillis = expires != null ? parseDate(expires) : 0;
        String lastModifiedString = HttpHelper.getSingleHeaderFieldByKey(responseHeaders,
                StringDecoder.decode(""));
        long lastModified = lastModifiedString != null ? parseDate(lastModifiedString) : 0;
        String eTag = HttpHelper.getSingleHeaderFieldByKey(responseHeaders,
                StringDecoder.decode(""));
        // Kept only when the header is absent, the date pair is unusable and lastModified is
        // positive; isFresh then turns false right after parsing.
        long expirationDate = now;
        if (hasRawMaxAge) {
            // Seconds become milliseconds; for example 60 gives now + 60000. A zero lifetime gives
            // now rather than 0, so the null check below does not drop the entry.
            expirationDate = now + maxAgeSeconds * 1000;
        }
        else if (servedDate > 0 && expiresMillis >= servedDate) {
            // The lifetime is the distance between the served date and the expiry date.
            expirationDate = now + (expiresMillis - servedDate);
        }
        else if (lastModified <= 0) {
            // none of those exist, disable cache by setting expiration to 0.
            expirationDate = 0;
        }

        // Expiry is 0 only when no lifetime header, no usable date pair and no positive
        // lastModified exist; such a response is still kept if it has an eTag, which becomes the
        // validator.
        if (expirationDate == 0  && eTag == null) {
            return null;
        }
        CacheStore.CacheEntry entry = new CacheStore.CacheEntry();
        entry.validator = eTag;
        entry.expiryMillis = expirationDate;
        entry.dateMillis = servedDate;
        entry.lastModifiedMillis = lastModified;
        // The entry holds the caller's map itself, so later changes to that map show through the
        // entry.
        entry.responseHeaders = responseHeaders;
        return entry;
    }

    /**
     * Creates this thread's formatter on first use and reuses it afterwards; the time zone is set
     * before the instance is stored, so no caller sees one without it.
     */
    private static SimpleDateFormat getDateFormat() {
        SimpleDateFormat simpleDateFormat = formatHolder.get();
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat(StringDecoder.decode(""),
                Locale.US);
            simpleDateFormat.setTimeZone(TIME_ZONE);
            formatHolder.set(simpleDateFormat);
        }
        return simpleDateFormat;
    }

    /**
     * Formats the millisecond time {@code date} as a header date string.
     */
    public static String formatDate(long date) {
        // Uses the same per-thread formatter as parseDate, so output and parsing share pattern,
        // time zone and locale.
        SimpleDateFormat simpleDateFormat = getDateFormat();
        return simpleDateFormat.format(new Date(date));
    }

    /**
     * Returns the millisecond time of the header date {@code value}, or 0 if it cannot be parsed.
     */
    private static long parseDate(String value) {
        // Empty input returns 0 before any formatter is created.
        if (value.length() == 0) {
            return 0;
        }
        
        try {
            // The ParsePosition form reports failure through the index instead of throwing; on
            // failure the index stays 0 and the date is null, so for non-empty input the check
            // below returns 0 before the null date is used.
            ParsePosition position = new ParsePosition(0);
            SimpleDateFormat simpleDateFormat = getDateFormat();
            Date date = simpleDateFormat.parse(value, position);
            // Trailing text invalidates the value; for example a valid date followed by extra
            // characters leaves the index short of the length and gives 0.
            if (position.getIndex() == value.length()) {
                // entire value matched.
                return date.getTime();
            }
            else {
                return 0;
            }
        }
        catch (Exception e) {
            // Any exception during parsing is reported as 0, the same as a missing date.
            return 0;
        }
    }
}
