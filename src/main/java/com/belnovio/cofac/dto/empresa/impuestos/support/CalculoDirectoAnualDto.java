/*
 * Groups five CalculoDirectoAnualRegimenDto slots, one per field, behind plain getters and
 * setters, with no logic that combines them. Any slot never set stays null, so readers must check
 * each slot before use.
 */
package com.belnovio.cofac.dto.empresa.impuestos.support;

import java.io.Serializable;

public class CalculoDirectoAnualDto implements Serializable {

  /**
   * Returns the stored reference itself, so changes a caller makes to the returned object are seen
   * by every other holder of this instance.
   */
  public CalculoDirectoAnualRegimenDto getSueldosSalarios() {
    return sueldosSalarios;
  }

  /**
   * Stores the argument as given without copying it, and null is accepted, which clears the slot.
   */
  public void setSueldosSalarios(CalculoDirectoAnualRegimenDto sueldosSalarios) {
    this.sueldosSalarios = sueldosSalarios;
  }

  public CalculoDirectoAnualRegimenDto getActividadEmpresarial() {
    return actividadEmpresarial;
  }

  public void setActividadEmpresarial(CalculoDirectoAnualRegimenDto actividadEmpresarial) {
    this.actividadEmpresarial = actividadEmpresarial;
  }

  public CalculoDirectoAnualRegimenDto getServiciosProfesionales() {
    return serviciosProfesionales;
  }

  public void setServiciosProfesionales(CalculoDirectoAnualRegimenDto serviciosProfesionales) {
    this.serviciosProfesionales = serviciosProfesionales;
  }

  public CalculoDirectoAnualRegimenDto getArrendamiento() {
    return arrendamiento;
  }

  public void setArrendamiento(CalculoDirectoAnualRegimenDto arrendamiento) {
    this.arrendamiento = arrendamiento;
  }

  public CalculoDirectoAnualRegimenDto getIncorporacionFiscal() {
    return incorporacionFiscal;
  }

  public void setIncorporacionFiscal(CalculoDirectoAnualRegimenDto incorporacionFiscal) {
    this.incorporacionFiscal = incorporacionFiscal;
  }

  /**
   * Package access lets same-package code set these slots directly without going through the
   * setters.
   */
  CalculoDirectoAnualRegimenDto sueldosSalarios;

  CalculoDirectoAnualRegimenDto actividadEmpresarial;
  CalculoDirectoAnualRegimenDto serviciosProfesionales;
  CalculoDirectoAnualRegimenDto arrendamiento;
  CalculoDirectoAnualRegimenDto incorporacionFiscal;

}
