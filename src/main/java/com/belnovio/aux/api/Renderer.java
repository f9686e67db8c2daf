package com.belnovio.aux.api;

import java.util.Map;

/**
 * Implementations turn a raw map of parameters into one string.
 */
public interface Renderer {

  /**
   * Genera una cadena a partir de los parámetros indicados.
   */
  String render(Map parameters);

}
