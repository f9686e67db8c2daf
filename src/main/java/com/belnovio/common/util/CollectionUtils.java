/*
 * Converts between delimited text and arrays or lists of ints, doubles and strings, using comma or
 * pipe as the separator. The joining methods render each element as a string and join them with
 * the separator, so empty input gives an empty string. The splitting methods all go through
 * stringStream, then trim each piece and parse it. A few further helpers turn an arbitrary object,
 * a map or varargs into arrays and lists, and collect ids from a list of DTOs.
 */
package com.belnovio.common.util;

import com.belnovio.common.dto.AbstractDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CollectionUtils {
  public static String integersToStringComma(int[] items) {
    return Arrays.stream(items).mapToObj(i -> Integer.toString(i)).collect(Collectors.joining(","));
  }

  public static String integersToStringComma(List<Integer> items) {
    return items.stream().map(item -> item.toString()).collect(Collectors.joining(","));
  }

  /**
   * Double.toString may use exponent form, e.g. 1.0E10, which Double.parseDouble in the splitting
   * methods reads back.
   */
  public static String doublesToStringComma(double[] items) {
    return Arrays.stream(items).mapToObj(d -> Double.toString(d)).collect(Collectors.joining(","));
  }

  public static String doublesToStringComma(List<Double> items) {
    return items.stream().map(d -> d.toString()).collect(Collectors.joining(","));
  }

  public static String stringsToStringComma(String[] items) {
    return Arrays.stream(items).collect(Collectors.joining(","));
  }

  public static String stringsToStringComma(List<String> items) {
    return items.stream().collect(Collectors.joining(","));
  }

  public static String integersToStringPipe(int[] items) {
    return Arrays.stream(items).mapToObj(i -> Integer.toString(i)).collect(Collectors.joining("|"));
  }

  public static String integersToStringPipe(List<Integer> items) {
    return items.stream().map(item -> item.toString()).collect(Collectors.joining("|"));
  }

  public static String doublesToStringPipe(double[] items) {
    return Arrays.stream(items).mapToObj(d -> Double.toString(d)).collect(Collectors.joining("|"));
  }

  public static String doublesToStringPipe(List<Double> items) {
    return items.stream().map(d -> d.toString()).collect(Collectors.joining("|"));
  }

  public static String stringsToStringPipe(String[] items) {
    return Stream.of(items).collect(Collectors.joining("|"));
  }

  public static String stringsToStringPipe(List<String> items) {
    return items.stream().collect(Collectors.joining("|"));
  }

  public static int[] stringCommaToIntegerArray(String text) {
    // Example: " 1, 2,3" splits into " 1", " 2" and "3", which are trimmed and parsed to {1, 2,
    // 3}; an empty piece, as in "1,,2", makes Integer.parseInt throw NumberFormatException.
    return stringStream(text, "\\,").map(i -> i.trim()).mapToInt(i -> Integer.parseInt(i)).toArray();
  }

  public static List<Integer> stringCommaToIntegerList(String text) {
    return stringStream(text, "\\,").map(d -> d.trim()).map(d -> new Integer(d)).collect(Collectors.toList());
  }

  public static double[] stringCommaToDoubleArray(String text) {
    return stringStream(text, "\\,").map(d -> d.trim()).mapToDouble(d -> Double.parseDouble(d)).toArray();
  }

  public static List<Double> stringCommaToDoubleList(String text) {
    return stringStream(text, "\\,").map(d -> d.trim()).map(d -> new Double(d)).collect(Collectors.toList());
  }

  public static String[] stringCommaToStringArray(String text) {
    return stringStream(text, "\\,").map(s -> s.trim()).toArray(n -> new String[n]);
  }

  public static List<String> stringCommaToStringList(String text) {
    return stringStream(text, "\\,").map(s -> s.trim()).collect(Collectors.toList());
  }

  public static int[] stringPipeToIntegerArray(String text) {
    // The pipe is escaped because a bare | is regex alternation in String.split.
    return stringStream(text, "\\|").map(i -> i.trim()).mapToInt(i -> Integer.parseInt(i)).toArray();
  }

  public static List<Integer> stringPipeToIntegerList(String text) {
    return stringStream(text, "\\|").map(d -> d.trim()).map(d -> new Integer(d)).collect(Collectors.toList());
  }

  public static double[] stringPipeToDoubleArray(String text) {
    return stringStream(text, "\\|").map(d -> d.trim()).mapToDouble(d -> Double.parseDouble(d)).toArray();
  }

  public static List<Double> stringPipeToDoubleList(String text) {
    return stringStream(text, "\\|").map(d -> d.trim()).map(d -> new Double(d)).collect(Collectors.toList());
  }

  public static String[] stringPipeToStringArray(String text) {
    return stringStream(text, "\\|").map(s -> s.trim()).toArray(n -> new String[n]);
  }

  public static List<String> stringPipeToStringList(String text) {
    return stringStream(text, "\\|").map(s -> s.trim()).collect(Collectors.toList());
  }

  /**
   * Null or empty text yields an empty stream, so every parser returns an empty array or list
   * instead of one empty element. String.split drops trailing empty pieces, so "1,2," yields two
   * pieces, while leading or inner empty pieces are kept.
   */
  private static Stream<String> stringStream(String text, String patter) {
    if (text == null || text.length() == 0) {
      return Stream.empty();
    }

    return Arrays.stream(text.split(patter));
  }

  /**
   * A Collection is copied into a new array and an Object[] is returned as the same array;
   * anything else, including null, is wrapped in a one-element array.
   */
  public static Object[] toArray(Object object) {
    if (object instanceof Collection) {
      return ((Collection<?>) object).toArray();
    } else if (object instanceof Object[]) {
      return (Object[]) object;
    } else {
      Object[] jpaArgs = new Object[] { object };
      return jpaArgs;
    }
  }

  public static <K, V> List mapValuesToList(Map<K, V> map) {
    return map.values().stream().collect(Collectors.toList());
  }

  public static <K, V> List mapKeysToList(Map<K, V> map) {
    return map.keySet().stream().collect(Collectors.toList());
  }

  /**
   * Arrays.asList is fixed-size, so copying into an ArrayList lets callers add or remove elements.
   */
  public static <T> List<T> toList(@SuppressWarnings("unchecked") T... forms) {
    return new ArrayList<T>(Arrays.asList(forms));
  }

  /**
   * Returns one id per element, in list order, including duplicates.
   */
  public static <T extends AbstractDto> List<Integer> getIds(List<T> list) {
    return list.stream().map(d -> d.getId()).collect(Collectors.toList());
  }
}
