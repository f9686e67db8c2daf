package com.belnovio.aux.api;

import com.belnovio.aux.cfdi.model.CajaFormatterHost;
import com.belnovio.aux.cfdi.model.LicenseManager;
import com.belnovio.aux.cfdi.model.StampResult;

import java.util.Map;

/**
 * Two overloads, one per document model type; each returns the stamp data obtained for that
 * document.
 */
public interface Stamper {

  /**
   * Timbra el Comprobante Fiscal
   *
   * @param builder    Objeto que contiene los datos para la construcción del CFDI.
   * @param parameters Parámetros adicionales.
   * @return Información del Timbre Fiscal del Comprobante Fiscal.
   */
  StampResult stamp(LicenseManager builder, Map<String, Object> parameters);

  StampResult stamp(CajaFormatterHost builder, Map<String, Object> parameters);

}
