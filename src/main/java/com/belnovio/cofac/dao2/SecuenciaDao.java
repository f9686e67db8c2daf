package com.belnovio.cofac.dao2;

import java.util.Date;

/**
 * Implementa el acceso a datos para la tabla de secuencias de comprobantes.
 */
public interface SecuenciaDao {
  /**
   * Obtiene el siguiente numero de folio disponible para la secuencia.
   *
   * @param idUsuario     El id del usuario.
   * @param serie         La serie de la secuencia.
   * @param fecha         La fecha de emision.
   * @param version       La version del comprobante.
   * @param rfc           El RFC.
   * @param ref           La referencia.
   * @return El siguiente folio disponible.
   */
  int reserveFolio(int idUsuario, String serie, Date fecha, int version, String rfc, int ref);

  /**
   * Establece la serie de la secuencia.
   *
   * @param idUsuario     El id del usuario.
   * @param serie         La serie de la secuencia.
   */
  void setPrefix(int idUsuario, String serie);

  /**
   * Indica si la secuencia en el indice proporcionado es la activa.
   *
   * @param idUsuario     El id del usuario.
   * @param index         El indice en la lista de secuencias.
   * @return Verdadero si la secuencia es la activa.
   */
  boolean checkActive(int idUsuario, int index);

  /**
   * Define la secuencia en el indice proporcionado como la activa.
   *
   * @param idUsuario     El id del usuario.
   * @param index         El indice en la lista de secuencias.
   */
  void setActive(int idUsuario, int index);

}
