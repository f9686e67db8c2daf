package com.belnovio.cofac.dao2;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementa el acceso a datos para la tabla de empresas.
 */
public interface EmpresaDao {
  /**
   * Guarda una nueva empresa en BD.
   *
   * @param d La nueva empresa.
   * @param rev Indicador adicional para el registro.
   * @return La empresa guardada.
   */
  EmpresaDto save(EmpresaDto d, boolean rev);

  /**
   * Actualiza los datos de una empresa.
   *
   * @param d La empresa a actualizar.
   */
  void update(EmpresaDto d);

  /**
   * Remueve la informacion de una empresa del sistema.
   *
   * @param idEmpresa El id. unico de la empresa a borrar.
   */
  void deleteById(int idEmpresa);

  /**
   * Indica si una empresa con el RFC especificado esta registrada en el catalogo.
   *
   * @param rfc El RFC.
   * @return Verdadero si la empresa esta registrada.
   */
  boolean existsByRfc(String rfc);

  /**
   * Encuentra las empresas guardadas en el sistema.
   *
   * @return Las empresas registradas.
   */
  List<EmpresaDto> findAll();

  /**
   * Encuentra las empresas que cumplen con un grupo de criterios.
   *
   * @param filters Los criterios de busqueda.
   * @return Las empresas solicitadas.
   */
  List<EmpresaDto> findByFilters(List<Filter> filters);

  /**
   * Encuentra una empresa dado su identificador unico en BD.
   *
   * @param idEmpresa El identificador de la empresa.
   * @return La empresa encontrada.
   */
  EmpresaDto findById(int idEmpresa);

  /**
   * The company whose schema is the given one ("cofac_" followed by the company id).
   */
  default EmpresaDto findBySchema(String schema) {
    return findById(Integer.parseInt(StringUtils.removeStart(schema, "cofac_")));
  }

  default EmpresaDto findByDataSource(int idEmpresa) {
    return findById(idEmpresa);
  }
}
