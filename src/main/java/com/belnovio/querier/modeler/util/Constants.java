/*
 * Holds fully qualified Java type names as string constants: annotation names, one interface name,
 * java.time and java.sql type names, and a fixed list of basic value types. The list is built once
 * during class initialization and cannot be changed afterwards.
 */
package com.belnovio.querier.modeler.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Constants {

	/**
	 * The private constructor blocks instantiation, so members are reached only statically.
	 */
	private Constants() {
	}

	/**
	 * Each value is a fully qualified class name kept as plain text, not as a class reference.
	 */
	public static final String TABLE = "com.belnovio.querier.annotations.QuerierTable";
	public static final String TABLE_MAPPING = "com.belnovio.querier.annotations.QuerierTableMapping";
	public static final String PRIMARY_KEY = "com.belnovio.querier.annotations.QuerierPrimaryKey";
	public static final String COLUMN_ID = "com.belnovio.querier.annotations.QuerierColumnId";
	public static final String COLUMN = "com.belnovio.querier.annotations.QuerierColumn";
	public static final String JOIN = "com.belnovio.querier.annotations.QuerierJoin";
	public static final String JOIN_CONDITION = "com.belnovio.querier.annotations.QuerierJoinCondition";
	public static final String JDBC = "com.belnovio.querier.annotations.QuerierJdbc";

	public static final String VERSIONABLE = "com.belnovio.querier.jdbc.Versionable";

	public static final String TIMEAPI_DATE = "java.time.LocalDate";
	public static final String TIMEAPI_DATETIME = "java.time.LocalDateTime";
	public static final String TIMEAPI_TIME = "java.time.LocalTime";
	public static final String TIMEAPI_DURATION = "java.time.Duration";

	public static final String SQLAPI_DATE = "java.sql.Date";
	public static final String SQLAPI_TIMESTAMP = "java.sql.Timestamp";
	public static final String SQLAPI_TIME = "java.sql.Time";

	/**
	 * Filled once during class initialization by allBasicTypes.
	 */
	public static final List<String> BASIC_TYPES = allBasicTypes();

	/**
	 * Collects 17 names: the wrapper types and String, the two big-number types, the legacy date
	 * and time types, and Blob. Primitive names such as "int" are absent. java.util.Date and
	 * java.sql.Date stay distinct because full names are used.
	 */
	private static List<String> allBasicTypes() {
		final var strings = new ArrayList<String>();
		strings.add(String.class.getName());
		strings.add(Boolean.class.getName());
		strings.add(Byte.class.getName());
		strings.add(Character.class.getName());
		strings.add(Short.class.getName());
		strings.add(Integer.class.getName());
		strings.add(Long.class.getName());
		strings.add(Float.class.getName());
		strings.add(Double.class.getName());
		strings.add(BigInteger.class.getName());
		strings.add(BigDecimal.class.getName());
		strings.add(Date.class.getName());
		strings.add(Calendar.class.getName());
		strings.add(java.sql.Date.class.getName());
		strings.add(Time.class.getName());
		strings.add(Timestamp.class.getName());
		strings.add(Blob.class.getName());
		// The wrapper throws UnsupportedOperationException on any add or remove.
		return Collections.unmodifiableList(strings);
	}

}
