/*
 * Extends PersonaDto with a numeroLicencia string and a vigenciaLicencia LocalDate, a date with no
 * time or zone. Both stay null until their setters run, and nothing here checks the date.
 */
package com.belnovio.cofac.dto.empresa.support;

import com.belnovio.cofac.dto.empresa.PersonaDto;

import java.time.LocalDate;

public class OperadorDto extends PersonaDto {

  String numeroLicencia;

  LocalDate vigenciaLicencia;


  public String getNumeroLicencia() {
    return numeroLicencia;
  }

  public void setNumeroLicencia(String numeroLicencia) {
    this.numeroLicencia = numeroLicencia;
  }

  public LocalDate getVigenciaLicencia() {
    return vigenciaLicencia;
  }

  public void setVigenciaLicencia(LocalDate vigenciaLicencia) {
    this.vigenciaLicencia = vigenciaLicencia;
  }
}
