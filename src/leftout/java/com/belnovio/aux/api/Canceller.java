package com.belnovio.aux.api;

import com.belnovio.aux.cfdi.model.CajaFormatterHost;
import com.belnovio.aux.cfdi.model.LicenseManager;

import java.util.Map;

public interface Canceller {

  /**
   * Cancela un Comprobante Fiscal.
   *
   * @param builder           Objeto que contiene los datos para la construcción del CFDI.
   * @param motivo            Motivo de la cancelación por el cual se cancela.
   * @param folioSustitucion  UUID del nuevo comprobante fiscal en caso de CFDI reemplazado al
   *                          cancelar, de lo contrario se indica null.
   * @param parameters        Parámetros adicionales.
   * @return Resultado de la cancelación
   */
  CancelResult cancel(LicenseManager builder, String motivo, String folioSustitucion,
      Map<String, Object> parameters);

  /**
   * Same contract for the other document model. folioSustitucion may be null; PacClient turns null
   * into an empty field before sending.
   */
  CancelResult cancel(CajaFormatterHost builder, String motivo, String folioSustitucion,
      Map<String, Object> parameters);

}
