package com.belnovio.aux.api;

import com.belnovio.aux.cfdi.model.LicenseManager;

import java.util.Map;

/**
 * Single operation for answering a cancellation request; each implementation decides how the
 * answer string is sent.
 */
public interface CancellationResponder {

  /**
   * Responde a una solicitud de cancelación de factura.
   *
   * @param cfdiBuilder Objeto que contiene los datos para la construcción del CFDI.
   * @param respuesta   Cadena que identifica la respuesta a la cancelación.
   * @param parameters  Parámetros adicionales.
   */
  void respondCancellation(LicenseManager cfdiBuilder, String respuesta, Map<String, Object> parameters);

}
