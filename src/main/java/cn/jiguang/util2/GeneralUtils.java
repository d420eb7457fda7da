/*
 * Static helpers for shuffling a collection, closing and reading streams, gzip compression, a
 * two-byte big-endian read and two time-window checks. The isRateLimited overloads fill in
 * defaults and delegate to the three-argument form, which keeps one record per key in a static map
 * shared by every caller in the process. readFully, gzip and gunzip release their streams through
 * closeQuietly in finally blocks, so close errors never replace the result or the original
 * exception.
 */
package cn.jiguang.util2;

import android.os.SystemClock;
import android.util.Pair;

import cn.jiguang.log3.Logger2;

import strings.runtime.decoder.StringDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GeneralUtils {

	/**
	 * Key to (wall-clock ms of the last accepted call, count of accepted calls); this class never
	 * removes entries, so each distinct key stays for the life of the process.
	 */
	private static HashMap<Object, Pair<Long, Integer>> rateLimitMap = new HashMap<>();

	public static <T> LinkedList<T> shuffled(Collection<T> objects) {
		// A null collection is treated like an empty one and yields a new empty list.
		int count = objects != null ? objects.size() : 0;

		LinkedList<T> urls = new LinkedList<T>();
		if (count == 0) {
			return urls;
		}

		if (count == 1) {
			urls.addAll(objects);
			return urls;
		}

		Random rand = new SecureRandom();
		int i = 0;
		for (T url : objects) {
			// Each element goes to a random index from 0 to the current size, inclusive, which
			// gives a uniform random order; for example, the third element lands at index 0, 1 or
			// 2 of the two-element list.
			urls.add(rand.nextInt(++i), url);
		}

		return urls;
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				// Any Throwable from close(), including errors, is swallowed.
				closeable.close();
			} catch (Throwable ignored) {}
		}
	}

	/**
	 * Within The Exclusion Time Domain
	 * @param checkpoint start time
	 * @param exclusionMs excluze time domain
	 * @return true if no checkpoint is set, the clock is not past it, or the exclusion time is over
	 */
	public static boolean isWithinWindow(long checkpoint, long exclusionMs) {
		// A zero or negative window is rejected with AssertionError instead of returning a result.
		if (exclusionMs <= 0) {
			throw new AssertionError();
		}

		// elapsedRealtime() counts time since boot, so checkpoint must come from the same clock
		// and not from currentTimeMillis().
		final long now = SystemClock.elapsedRealtime();
		if (checkpoint <= 0 || now <= checkpoint) {
			return true;
		}

		// Example: with checkpoint 1000 and exclusionMs 500, now 1400 returns false and now 1501
		// returns true.
		return now > (checkpoint + exclusionMs);
	}

	public static boolean isRateLimited(Object userdata) {
		// Uses a one-hour window and no limit on the count.
		return isRateLimited(userdata, 0L);
	}

	public static boolean isRateLimited(Object userdata, long timeSpace) {
		return isRateLimited(userdata, timeSpace, 0);
	}

	/**
	 * A call is refused when this key was last accepted within timeSpace ms or has already been
	 * accepted times times. Refused calls do not touch the record, so the window runs from the
	 * last accepted call. Example with 60000 and 3: accept at 0, refuse at 30000, accept at 70000,
	 * accept at 140000; every later call is refused because the count never drops.
	 */
	public static boolean isRateLimited(Object userdata, long timeSpace, int times) {
		if(timeSpace <=0){
			timeSpace = 1 * 60 * 60 * 1000;//1 hour
		}

		if(times <=0){
			times = Integer.MAX_VALUE;
		}

		try {
			long systime = System.currentTimeMillis();
			long tempsystime = 0L;
			int temptimes = 0;
			if (rateLimitMap.containsKey(userdata)) {
				Pair<Long, Integer> limitData = rateLimitMap.get(userdata);
				if (limitData != null) {
					tempsystime = limitData.first;
					temptimes = limitData.second;
					// Math.abs makes a backward jump of the wall clock count as being inside the
					// window too.
					long diffTime = Math.abs(systime - tempsystime);
					Logger2.debug(StringDecoder.decode(""),StringDecoder.decode("") + userdata + StringDecoder.decode("") + timeSpace + StringDecoder.decode("") + diffTime + StringDecoder.decode("") + times + StringDecoder.decode("") +temptimes);
					if(diffTime <= timeSpace || temptimes>= times){
						return true;
					}
				} else {
					// A key mapped to null starts counting again from zero.
					temptimes = 0;
				}
			}
			Pair<Long, Integer> newLimitData = new Pair<>(systime,temptimes + 1);
			rateLimitMap.put(userdata,newLimitData);
		} catch (Throwable th) {
			// On any failure the error is logged and the call is reported as not limited.
			Logger2.warn(StringDecoder.decode(""),StringDecoder.decode("") + th.getMessage());
		}
		return false;
	}

	public static byte[] readAvailableBytes(InputStream inputStream) throws IOException {
		if (inputStream == null) {
			throw new IOException(StringDecoder.decode(""));
		}
		// The array is sized from available(), the byte count readable without blocking; readFully
		// is the variant that reads to end of stream.
		int length = inputStream.available();
		byte[] bytes = new byte[length];
		inputStream.read(bytes);
		return bytes;
	}

	public static byte[] readFully(InputStream inputStream) throws IOException {
		if (inputStream == null) {
			throw new IOException(StringDecoder.decode(""));
		}
		ByteArrayOutputStream bais = null;
		try {
			byte[] buf = new byte[1024];
			int readNum = 0;
			bais = new ByteArrayOutputStream();
			// Reads 1 KB at a time until read() returns -1; the input stream is left open for the
			// caller.
			while ((readNum = inputStream.read(buf)) != -1) {
				bais.write(buf, 0, readNum);
			}
			return bais.toByteArray();
		} finally {
			closeQuietly(bais);
		}
	}

	public static byte [] gzip(byte[] data) throws IOException {
		// Null or empty input is returned as is, without a gzip header.
		if (data == null || data.length == 0) {
			return data;
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gzip = null;
		try {
			gzip = new GZIPOutputStream(bos);
			gzip.write(data);
			// Closing the gzip stream writes the trailer, so it must happen before toByteArray();
			// the second close in finally is harmless.
			gzip.close();
			return bos.toByteArray();
		} finally {
			closeQuietly(bos);
			closeQuietly(gzip);
		}
	}

	public static byte [] gunzip(byte[] data) throws IOException {
		if (data == null || data.length == 0) {
			return data;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		GZIPInputStream gzipIs = null;
		try {
			gzipIs = new GZIPInputStream(bais);
			byte[] buff = new byte[256];
			int n;

			while ((n = gzipIs.read(buff)) >= 0) {
				baos.write(buff, 0, n);
			}
			return baos.toByteArray();
		} finally {
			closeQuietly(baos);
			closeQuietly(bais);
			closeQuietly(gzipIs);
		}
	}

	/**
	 * Null or empty input throws. One byte is sign-extended, so 0xFF gives -1. With two or more,
	 * the first two form a big-endian value and the rest are ignored: {0x12, 0x34} gives 4660,
	 * {0xFF, 0xFE} gives -2.
	 */
	public static short readShort(byte[] ary) throws Exception {
		int retval;
		if (ary == null || ary.length == 0) {
			throw new Exception(StringDecoder.decode(""));
		} else if (ary.length == 1) {
			retval = ary[0];
		} else {
			retval = (short) ((ary[0] & 0xFF) << 8) |
					(short) (ary[1] & 0xFF);
		}
		return (short) retval;
	}
}
