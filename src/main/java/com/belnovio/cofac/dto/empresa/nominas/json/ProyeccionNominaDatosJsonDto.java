/*
 * Holds a single package-private string field and declares no accessors or constructor.
 */
package com.belnovio.cofac.dto.empresa.nominas.json;

public class ProyeccionNominaDatosJsonDto {
    String periodicidad;
}
