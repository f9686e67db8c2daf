package com.belnovio.cofac.dao2;

import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.global.CertificadoSatDto;

import java.util.List;

/**
 * Implementa el acceso a datos para la tabla de certificados del SAT.
 */
public interface CertificadoSatDao {
  /**
   * Asocia un archivo a un certificado.
   *
   * @param d El objeto certificado.
   * @param f El archivo a guardar en BD.
   * @return El objeto certificado actualizado.
   */
  CertificadoSatDto attachFile(CertificadoSatDto d, ArchivoDto f);

  /**
   * Remueve la informacion asociada a un certificado.
   *
   * @param numeroSerie El numero de serie del certificado.
   */
  void delete(String numeroSerie);

  /**
   * Encuentra los certificados registrados en el sistema.
   *
   * @return La lista de certificados.
   */
  List<CertificadoSatDto> findAll();

  /**
   * Encuentra un certificado dado su numero de serie.
   *
   * @param numeroSerie El numero de serie.
   * @return El certificado encontrado.
   */
  CertificadoSatDto findByKey(String numeroSerie);

}
