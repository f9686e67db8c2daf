package com.belnovio.cofac.facade2;

import org.apache.commons.lang3.StringUtils;

/**
 * Interfaz para notificar el avance del proceso.
 */
public interface Notifier {
  /**
   * Notifica el avance del proceso.
   *
   * @param percentage avance del proceso
   */
  void notifyProgress(int percentage);

  /**
   * Envía un reporte con archivos adjuntos.
   *
   * @param reportType tipo de reporte
   * @param introduction texto de introducción
   * @param explainText texto de presentación principal
   * @param customText info adicional
   * @param files archivos adjuntos
   */
  void sendReport(int reportType, final String introduction, final String explainText, final String customText, final UploadedFile... files);

  /**
   * Crea la etiqueta con el texto sin acentos y el alcance entre picoparéntesis.
   * @param introduction texto de introducción
   * @param scope     nombre del alcance
   * @return etiqueta, o el alcance si el texto está vacío
   */
  static String formatLabel(final String introduction, String scope) {
    // Null or blank text yields the scope alone; otherwise accents are stripped, e.g.
    // ("Notificación", "web") gives "Notificacion<web>".
    return StringUtils.isNotBlank(introduction)
        ? String.format("%s<%s>", StringUtils.stripAccents(introduction), scope)
        : scope;
  }
}//Notifier
