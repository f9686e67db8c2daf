package com.belnovio.cofac.dao2;

import com.belnovio.querier.Query;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * Proporciona una interfaz generica para ejecutar queries.
 */
public interface QueryExecutor {
  /**
   * Ejecuta una sentencia SQL.
   *
   * @param sql La sentencia a ejecutar.
   */
  void execute(String sql);

  /**
   * Ejecuta un query.
   *
   * @param query El query a ejecutar.
   */
  void executeUpdate(Query query);

  /**
   * Obtiene un objeto usando una instancia de un RowMapper.
   *
   * @param query  El query a ejecutar.
   * @param mapper la clase que puede trasladar los resultados a objetos.
   * @param <T>    El tipo de objeto a retornar.
   * @return El objeto.
   */
  <T> T queryForObject(Query query, RowMapper<T> mapper);

  /**
   * Encuentra una lista de objetos usando una instancia de un RowMapper.
   *
   * @param query  El query a ejecutar.
   * @param mapper la clase que puede trasladar los resultados a objetos.
   * @param <T>    El tipo de objeto a retornar.
   * @return La lista de objetos solicitada.
   */
  <T> List<T> queryForList(Query query, RowMapper<T> mapper);

  /**
   * Obtiene el resultado de un query como entero.
   *
   * @param query El query a ejecutar.
   */
  int queryForInt(Query query);

  /**
   * Obtiene el resultado de un query como cadena de caracteres.
   *
   * @param query El query a ejecutar.
   */
  String queryForString(Query query);

  /**
   * Obtiene el resultado de un query como valor booleano.
   *
   * @param query El query a ejecutar.
   */
  boolean queryForBoolean(Query query);

  /**
   * Obtiene el resultado de un query como fecha.
   *
   * @param query El query a ejecutar.
   */
  Date queryForDate(Query query);

  /**
   * Obtiene el resultado de un query como fecha de calendario.
   *
   * @param query El query a ejecutar.
   */
  LocalDate queryForLocalDate(Query query);

  /**
   * Obtiene el resultado de un query como fecha y hora.
   *
   * @param query El query a ejecutar.
   */
  LocalDateTime queryForLocalDateTime(Query query);

  /**
   * Obtiene el resultado de un query como hora.
   *
   * @param query El query a ejecutar.
   */
  LocalTime queryForLocalTime(Query query);

  /**
   * Obtiene el resultado de un query como intervalo de tiempo.
   *
   * @param query El query a ejecutar.
   */
  Duration queryForDuration(Query query);


}
