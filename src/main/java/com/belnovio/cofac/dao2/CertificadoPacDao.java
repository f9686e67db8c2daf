package com.belnovio.cofac.dao2;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.global.CertificadoPacDto;

/**
 * Implementa el acceso a datos para la tabla de certificados del PAC.
 */
public interface CertificadoPacDao extends BaseDao<CertificadoPacDto> {
  /**
   * Asocia un archivo a un certificado.
   *
   * @param d El objeto certificado.
   * @param f El archivo a guardar en BD.
   * @return El objeto certificado actualizado.
   */
  CertificadoPacDto attachFile(CertificadoPacDto d, ArchivoDto f);

  /**
   * Remueve un certificado PAC.
   *
   * @param nombre El nombre del certificado PAC.
   */
  void delete(String nombre);

  /**
   * Busca un certificado PAC dado su nombre.
   *
   * @param nombre El nombre del certificado PAC.
   * @return El certificado encontrado.
   */
  CertificadoPacDto findByKey(String nombre);

}
