/*
 * Stores and reads issuer certificates keyed by serie; saving takes the certificate data and both
 * of its files in one call.
 */
package com.belnovio.cofac.dao.api.empresa;

import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;

import java.util.List;

/**
 * The company's issuer certificates (CSD), each with its certificate and key files.
 */
public interface CertificadoDao {

  CertificadoEmisorDto saveCertificado(CertificadoEmisorDto target, ArchivoDto cer, ArchivoDto key);

  /**
   * Serie identifies a certificate here and in findBySerie.
   */
  void deleteBySerie(String serie);

  List<CertificadoEmisorDto> findAll();

  /**
   * The certificate in force today, or null.
   */
  CertificadoEmisorDto findVigente();

  CertificadoEmisorDto findBySerie(String serie);
}
