/*
 * Holds three collections that the class only stores and returns: a list of operadores strings and
 * two maps, tractores and remolques, each from a String key to a list of strings. None is
 * initialized, so all are null until set.
 */
package com.belnovio.cofac.dto.empresa.support;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class OpcionesParaCartaPorteDto implements Serializable {

  List<String> operadores;

  Map<String, List<String>> tractores;

  Map<String, List<String>> remolques;


  public List<String> getOperadores() {
    return operadores;
  }

  public void setOperadores(List<String> operadores) {
    this.operadores = operadores;
  }

  public Map<String, List<String>> getTractores() {
    return tractores;
  }

  public void setTractores(Map<String, List<String>> tractores) {
    this.tractores = tractores;
  }

  public Map<String, List<String>> getRemolques() {
    return remolques;
  }

  public void setRemolques(Map<String, List<String>> remolques) {
    this.remolques = remolques;
  }
}
