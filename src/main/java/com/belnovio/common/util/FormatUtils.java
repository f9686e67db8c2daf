/*
 * Holds shared, preconfigured date and number formatters for display, file and query layouts, plus
 * null-tolerant parse and format helpers. Every formatter is a single public static mutable
 * instance created at class load, so a pattern or rounding change made through one caller affects
 * all others. No Locale is passed, so month names and the decimal and grouping symbols come from
 * the JVM default locale.
 */
package com.belnovio.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Métodos y formatos de utilidad.
 * 
 */
public class FormatUtils {
  /**
   * General
   */
  public static SimpleDateFormat SimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
  public static SimpleDateFormat SimpleDateFormatGuion = new SimpleDateFormat("yyyy-MM-dd");
  public static SimpleDateFormat MonthYearFormat = new SimpleDateFormat("MM/yyyy");
  public static SimpleDateFormat FullDateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
  public static SimpleDateFormat FullDateTimeSecsFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
  /**
   * Quoted text is literal; five M letters give the full month name, while MMM elsewhere gives the
   * abbreviated one.
   */
  public static SimpleDateFormat StringDateFormat = new SimpleDateFormat("dd 'de' MMMMM 'del' yyyy");
  public static SimpleDateFormat StringDateFormatShort = new SimpleDateFormat("dd'-'MMMMM'-'yyyy");
  public static SimpleDateFormat StringMonthYearFormat = new SimpleDateFormat("MMMMM 'del ' yyyy");
  public static SimpleDateFormat StringMonthYearFormatShort = new SimpleDateFormat("MMM 'del ' yyyy");
  public static SimpleDateFormat StringMonthFormat = new SimpleDateFormat("MMMMM");
  public static SimpleDateFormat StringMonthFormatShort = new SimpleDateFormat("MMM");
  public static SimpleDateFormat HourMinuteFormat = new SimpleDateFormat("HH:mm");
  public static SimpleDateFormat HourMinuteSecondFormat = new SimpleDateFormat("HH:mm:ss");
  public static SimpleDateFormat TimestampSatFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  /**
   * XXX renders the zone offset with a colon, such as -06:00, or Z for a zero offset.
   */
  public static SimpleDateFormat TimestampSatRetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
  public static SimpleDateFormat TimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  public static SimpleDateFormat TimestampInverseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
  public static SimpleDateFormat FullQueryDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
  public static SimpleDateFormat YearMonthFormat = new SimpleDateFormat("yyyy-MM");
  public static SimpleDateFormat MonthStringFormat = new SimpleDateFormat("MMMMM");
  public static SimpleDateFormat YearFormat = new SimpleDateFormat("yyyy");
  public static SimpleDateFormat YearMonthDayFormat = new SimpleDateFormat("yyyyMMdd");
  public static SimpleDateFormat YearShortMonthDayFormat = new SimpleDateFormat("yyMMdd");
  /**
   * Two-digit yy years are parsed into the window from 80 years before to 20 years after the time
   * this instance was created.
   */
  public static SimpleDateFormat DayMonthYearFormat = new SimpleDateFormat("ddMMyy");
  public static SimpleDateFormat DayMonthFullYearFormat = new SimpleDateFormat("ddMMyyyy");
  public static SimpleDateFormat DayMonthFormat = new SimpleDateFormat("dd/MMM");
  public static SimpleDateFormat DayMonthHourMinuteFormat = new SimpleDateFormat("dd/MMM HH:mm");
  /**
   * Números con decimales
   */
  public static DecimalFormat MillionFormat = new DecimalFormat("###,###,##0.00");
  public static DecimalFormat MillionFormatFourDigits = new DecimalFormat("###,###,##0.0000");
  public static DecimalFormat MillionNoDecimalsFormat = new DecimalFormat("###,###,##0");
  /**
   * Shows two to six decimals: 1.5 gives 1.50, and 1.1234567 gives 1.123457.
   */
  public static DecimalFormat MillionFormatSixDigits = new DecimalFormat("###,###,##0.00####");
  public static DecimalFormat FourDigitsTwoDecimalsFormat = new DecimalFormat("#,##0.00");
  public static DecimalFormat ThreeDigitsTwoDecimalsFormat = new DecimalFormat("##0.00");
  public static DecimalFormat TwoDigitsTwoDecimalsFormat = new DecimalFormat("#0.00");
  public static DecimalFormat TwoDigitsFourDecimalsFormat = new DecimalFormat("#0.0000");
  public static DecimalFormat TwoDigitsOneDecimalsFormat = new DecimalFormat("#0.0");
  /**
   * Valores enteros
   */
  public static DecimalFormat SixDigitsFormat = new DecimalFormat("000000");
  public static DecimalFormat FourDigitsFormat = new DecimalFormat("0000");
  public static DecimalFormat ThreeDigitsFormat = new DecimalFormat("000");
  public static DecimalFormat TwoDigitsFormat = new DecimalFormat("00");
  public static DecimalFormat OneDigitFormat = new DecimalFormat("0");
  public static DecimalFormat PercentNineDecimalsFormat = new DecimalFormat("#0.00#######");
  /**
   * No grouping and up to nine decimals; a whole value such as 3.0 prints as 3 without a decimal
   * point.
   */
  public static DecimalFormat ExcelFormat = new DecimalFormat("########0.#########");
  /**
   * Moneda
   */
  public static DecimalFormat MillionFormatCurrency = new DecimalFormat("$###,###,##0.00");

  static {
    // Only these six formats round HALF_UP; the rest keep DecimalFormat's default HALF_EVEN, so
    // BigDecimal 0.125 gives 0.13 through MillionFormat but $0.12 through MillionFormatCurrency.
    MillionFormat.setRoundingMode(RoundingMode.HALF_UP);
    MillionNoDecimalsFormat.setRoundingMode(RoundingMode.HALF_UP);
    FourDigitsTwoDecimalsFormat.setRoundingMode(RoundingMode.HALF_UP);
    ThreeDigitsTwoDecimalsFormat.setRoundingMode(RoundingMode.HALF_UP);
    TwoDigitsTwoDecimalsFormat.setRoundingMode(RoundingMode.HALF_UP);
    TwoDigitsFourDecimalsFormat.setRoundingMode(RoundingMode.HALF_UP);
  }

  /**
   * Returns null for null or unparseable text; characters after a successful match are ignored.
   */
  public static Date parse(SimpleDateFormat sdf, String dateText) {
    if (dateText == null) {
      return null;
    }
    try {
      return sdf.parse(dateText);
    } catch (ParseException e) {
      return null;
    }
  }

  public static BigDecimal parse(DecimalFormat df, String numero) {
    if (numero == null) {
      return null;
    }
    try {
      // DecimalFormat.parse stops at the first character it cannot use, so "12abc" yields 12, and
      // the value passes through double before NumericUtils.newBg.
      return NumericUtils.newBg(df.parse(numero).doubleValue());
    } catch (ParseException e) {
      return null;
    }
  }

  public static String safeFormat(DecimalFormat df, BigDecimal n) {
    return (n != null ? df.format(n) : null);
  }
}
