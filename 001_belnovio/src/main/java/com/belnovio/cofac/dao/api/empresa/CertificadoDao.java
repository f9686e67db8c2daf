package com.belnovio.cofac.dao.api.empresa;

import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;

import java.util.List;

/**
 * The company's issuer certificates (CSD), keyed by serie; the .cer and .key files are stored as
 * archivo rows.
 */
public interface CertificadoDao {

  CertificadoEmisorDto saveCertificado(CertificadoEmisorDto target, ArchivoDto cer, ArchivoDto key);

  void deleteBySerie(String serie);

  List<CertificadoEmisorDto> findAll();

  CertificadoEmisorDto findVigente();

  CertificadoEmisorDto findBySerie(String serie);
}
