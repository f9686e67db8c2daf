/*
 * Declares a typed key-value store in which each setter has a getter for the same type and key,
 * covering int, boolean, dates, BigDecimal, org.json objects and arrays, and a map of boolean
 * flags.
 */
package com.belnovio.cofac.config;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provee una manera de almacenar y recuperar valores de propiedades.
 */
public interface PropertyStore {

	void setInt(String key, int n);
	
	void setBoolean(String key, boolean b);
	
	void setString(String key, String str);
	
	void setDate(String key, Date date);
	
	void setLocalDate(String key, LocalDate date);
	
	void setLocalDateTime(String key, LocalDateTime dateTime);
	
	void setDecimal(String key, BigDecimal number);
	
	void setJsonObject(String key, JSONObject jo);
	
	void setJsonArray(String key, JSONArray ja);
	
	void setFlags(String key, Map<String,Boolean> flags);

	int getInt(String key);
	
	boolean getBoolean(String key);
	
	String getString(String key);
	
	Date getDate(String key);
	
	LocalDate getLocalDate(String key);
	
	LocalDateTime getLocalDateTime(String key);
	
	BigDecimal getDecimal(String key);
	
	JSONObject getJsonObject(String key);
	
	JSONArray getJsonArray(String key);
	
	Map<String,Boolean> getFlags(String key);

	// The callers' other names for the text value.
	default String getValue(String key) { return getString(key); }
	/**
	 * Like getValue, this reads through getString, so changes to text lookup belong there.
	 */
	default String getValor(String key) { return getString(key); }
	/**
	 * Delegates to setString, so it stores text exactly as setString does for the same key.
	 */
	default void setValue(String key, String str) { setString(key, str); }
}
