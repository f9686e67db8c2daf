package com.belnovio.cofac.dao2;

import com.belnovio.cofac.dto.global.MonedaDto;

import java.util.List;
import java.util.Map;

/**
 * Implementa acceso a datos para la tabla de monedas.
 */
public interface MonedaDao {
  /**
   * Guarda una moneda en BD.
   *
   * @param d Los datos de la moneda.
   * @return La moneda guardada.
   */
  MonedaDto save(MonedaDto d);

  /**
   * Actualiza los datos de una moneda.
   *
   * @param d Los datos de la moneda.
   */
  void update(MonedaDto d);

  /**
   * Remueve una moneda del catalogo.
   *
   * @param idMoneda El identificador de la moneda.
   */
  void deleteByCode(String idMoneda);

  /**
   * Obtiene todas las monedas almacenadas en BD.
   *
   * @return Las monedas.
   */
  List<MonedaDto> findAll();

  /**
   * Obtiene las monedas habilitadas del catalogo.
   *
   * @return Las monedas habilitadas.
   */
  List<MonedaDto> findAllActive();

  /**
   * Encuentra una moneda dado su identificador.
   *
   * @param idMoneda El identificador de la moneda.
   * @return La moneda encontrada.
   */
  MonedaDto findByCode(String idMoneda);

  /**
   * Obtiene las monedas mapeadas a su identificador.
   *
   * @return Las monedas indizadas por sus identificadores.
   */
  Map<String, MonedaDto> findAllAsMap();

}
