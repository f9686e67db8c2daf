/*
 * Static change tests for DAO updates: plain values compare by equals, BigDecimals by value and
 * JSON texts by parsed content. A length range check treats null as empty.
 */
package com.belnovio.querier;

import java.math.BigDecimal;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Comparisons that DAOs use to decide which columns an update writes, and length checks.
 */
public class Helper {

	private Helper() {
	}

	/**
	 * True when the two values differ; numbers compare by value, so 1.0 and 1.00 are equal.
	 */
	public static boolean isDiff(Object actual, Object other) {
		if (actual instanceof BigDecimal && other instanceof BigDecimal) {
			return ((BigDecimal) actual).compareTo((BigDecimal) other) != 0;
		}
		// Mixed types such as Integer 1 and BigDecimal 1 differ, since only two BigDecimals
		// compare by value.
		return !Objects.equals(actual, other);
	}

	/**
	 * True when two JSON texts hold different data; key order and spacing do not count. Text that
	 * is no JSON compares as text.
	 */
	public static boolean isDiffJson(String actual, String other) {
		if (actual == null || other == null) {
			// Both null is no difference; exactly one null is a difference.
			return actual != other;
		}
		try {
			Object a = new JSONTokener(actual).nextValue();
			Object b = new JSONTokener(other).nextValue();
			if (a instanceof JSONObject) {
				// similar compares content without regard to key order, so {"a":1,"b":2} and
				// {"b":2,"a":1} are no difference.
				return !((JSONObject) a).similar(b);
			}
			if (a instanceof JSONArray) {
				return !((JSONArray) a).similar(b);
			}
			return !Objects.equals(a, b);
		} catch (JSONException ex) {
			return !actual.equals(other);
		}
	}

	/**
	 * True when the text's length lies between min and max, both included; null has length 0.
	 */
	public static boolean safeBw(String value, int min, int max) {
		// safeBw(null, 0, 5) is true and safeBw(null, 1, 5) is false.
		int length = value != null ? value.length() : 0;
		return length >= min && length <= max;
	}
}
