package com.belnovio.cofac.dao2;

import com.belnovio.cofac.dto.empresa.nominas.support.EmpleadoEventoDtoSupport;
import com.belnovio.cofac.dto.empresa.support.ContraseniaEventoDtoSupport;

import java.util.List;

/**
 * Implementa el acceso a datos para los eventos internos.
 */
public interface EventoDao {

  /**
   * Encuentra los eventos de empleados.
   *
   * @return La lista de eventos.
   */
  List<EmpleadoEventoDtoSupport> findEmployeeEvents();

  /**
   * Encuentra los eventos de contrasenias.
   *
   * @return La lista de eventos.
   */
  List<ContraseniaEventoDtoSupport> findPasswordEvents();

}
