package com.belnovio.cofac.dao2;

import com.belnovio.cofac.dto.common.ConfiguracionDto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Almacena en BD la configuracion de la aplicacion.
 */
public interface ConfiguracionDao {
  /**
   * Recarga la configuracion.
   */
  void reload();

  /**
   * Establece el valor de una propiedad de configuracion como un entero.
   *
   * @param name  El nombre de la propiedad.
   * @param value El valor de la propiedad.
   */
  void putInt(String name, int value);

  /**
   * Establece el valor de una propiedad de configuracion como un valor booleano.
   *
   * @param name  El nombre de la propiedad.
   * @param value El valor de la propiedad.
   */
  void putBoolean(String name, boolean value);

  /**
   * Establece el valor de una propiedad de configuracion como una cadena de caracteres.
   *
   * @param name  El nombre de la propiedad.
   * @param value El valor de la propiedad.
   */
  void putString(String name, String value);

  /**
   * Establece el valor de una propiedad de configuracion como una fecha.
   *
   * @param name  El nombre de la propiedad.
   * @param value El valor de la propiedad.
   */
  void putDate(String name, Date value);

  /**
   * Establece el valor de una propiedad de configuracion como una fecha de calendario.
   *
   * @param name  El nombre de la propiedad.
   * @param value El valor de la propiedad.
   */
  void putLocalDate(String name, LocalDate value);

  /**
   * Establece el valor de una propiedad de configuracion como una fecha y hora.
   *
   * @param name  El nombre de la propiedad.
   * @param value El valor de la propiedad.
   */
  void putLocalDateTime(String name, LocalDateTime value);

  /**
   * Establece el valor de una propiedad de configuracion como un numero con punto
   * decimal.
   *
   * @param name  El nombre de la propiedad.
   * @param value El valor de la propiedad.
   */
  void putBigDecimal(String name, BigDecimal value);

  /**
   * Establece el valor de una propiedad de configuracion como un objeto JSON.
   *
   * @param name  El nombre de la propiedad.
   * @param value El valor de la propiedad.
   */
  void putJsonObject(String name, JSONObject value);

  /**
   * Establece el valor de una propiedad de configuracion como un arreglo JSON.
   *
   * @param name  El nombre de la propiedad.
   * @param value El valor de la propiedad.
   */
  void putJsonArray(String name, JSONArray value);

  /**
   * Remueve una propiedad de la configuracion.
   *
   * @param name El nombre de la propiedad.
   */
  void remove(String name);

  /**
   * Obtiene el valor de una propiedad de configuracion como un valor entero.
   *
   * @param name El nombre de la propiedad.
   * @return El valor de la propiedad.
   */
  int getInt(String name);

  /**
   * Obtiene el valor de una propiedad de configuracion como un valor booleano.
   *
   * @param name El nombre de la propiedad.
   * @return El valor de la propiedad.
   */
  boolean getBoolean(String name);

  /**
   * Obtiene el valor de una propiedad de configuracion como una cadena de
   * caracteres.
   *
   * @param name El nombre de la propiedad.
   * @return El valor de la propiedad.
   */
  String getString(String name);

  /**
   * Obtiene el valor de una propiedad de configuracion como una fecha.
   *
   * @param name El nombre de la propiedad.
   * @return El valor de la propiedad.
   */
  Date getDate(String name);

  /**
   * Obtiene el valor de una propiedad de configuracion como una fecha de
   * calendario.
   *
   * @param name El nombre de la propiedad.
   * @return El valor de la propiedad.
   */
  LocalDate getLocalDate(String name);

  /**
   * Obtiene el valor de una propiedad de configuracion como una fecha y hora.
   *
   * @param name El nombre de la propiedad.
   * @return El valor de la propiedad.
   */
  LocalDateTime getLocalDateTime(String name);

  /**
   * Obtiene el valor de una propiedad de configuracion como un numero con punto
   * decimal.
   *
   * @param name El nombre de la propiedad.
   * @return El valor de la propiedad.
   */
  BigDecimal getBigDecimal(String name);

  /**
   * Obtiene el valor de una propiedad de configuracion como un objeto JSON.
   *
   * @param name El nombre de la propiedad.
   * @return El valor de la propiedad.
   */
  JSONObject getJsonObject(String name);

  /**
   * Obtiene el valor de una propiedad de configuracion como un arreglo JSON.
   *
   * @param name El nombre de la propiedad.
   * @return El valor de la propiedad.
   */
  JSONArray getJsonArray(String name);

  /**
   * Obtiene una lista con las propiedades de configuracion almacenadas.
   *
   * @return La lista de propiedades.
   */
  List<ConfiguracionDto> findAll();

  // The callers' other names for getString.
  default String getValue(String name) { return getString(name); }
  default String getValor(String name) { return getString(name); }
  default String findValue(String name) { return getString(name); }
  default String getStringValue(String name) { return getString(name); }
}
