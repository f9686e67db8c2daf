/*
 * Turns DTOs into NamedObject entries that carry an id, a display name built from a few DTO
 * fields, and the DTO itself as the attached object. Each single-DTO method builds its own name
 * format, and the plural methods map a list in order by calling the matching single method once
 * per element. Optional parts such as an interior number, a second surname or a description are
 * left out when blank after trimming; other parts are appended as they are, so a null field shows
 * up as the text "null".
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.AlumnoDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NamedObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NamedObjectFactory {
  /**
   * The name is the branch alias alone; the DTO is stored as the object, so a caller can get back
   * to it from the selected entry.
   */
  public static NamedObject sucursalNamedObject(SucursalDto sucursal) {
    NamedObject n = new NamedObject();
    n.setId(sucursal.getId());
    n.setName(sucursal.getAlias());
    n.setObject(sucursal);
    return n;
  }

  public static NamedObject personaNamedObject(PersonaDto persona) {
    NamedObject n = new NamedObject();
    n.setId(persona.getId());
    StringBuilder sb = new StringBuilder();
    // Only a null RFC drops the prefix; RFC "X1" with name "Ana" gives "X1 - Ana", while an empty
    // RFC still gives " - Ana".
    if (persona.getRfc() != null) {
      sb.append(persona.getRfc() + " - " + persona.getNombre());
    } else {
      sb.append(persona.getNombre());
    }
    n.setName(sb.toString());
    n.setObject(persona);
    return n;
  }

  public static NamedObject domicilioNamedObject(DomicilioFiscalDto domicilio) {
    StringBuilder sb = new StringBuilder();
    // With calle "Juarez", exterior "10", interior "B", colonia "Centro", municipio "M", estado
    // "E" and postal code "01000", the name is "Juarez No. 10 Int B Col. Centro, M E, C.P. 01000".
    sb.append(domicilio.getCalle());
    sb.append(" No. ");
    sb.append(domicilio.getExterior());
    // The check trims, but the untrimmed interior value is what gets appended.
    if (StringUtils.trimToNull(domicilio.getInterior()) != null) {
      sb.append(" Int ");
      sb.append(domicilio.getInterior());
    }
    sb.append(" Col. ");
    sb.append(domicilio.getColonia());
    sb.append(", ");
    sb.append(domicilio.getMunicipio());
    sb.append(" ");
    sb.append(domicilio.getEstado());
    sb.append(", C.P. ");
    sb.append(domicilio.getCodigoPostal());
    NamedObject n = new NamedObject();
    n.setId(domicilio.getId());
    n.setName(sb.toString());
    n.setObject(domicilio);
    return n;
  }

  public static NamedObject certificadoNamedObject(CertificadoEmisorDto certificado) {
    StringBuilder sb = new StringBuilder();
    sb.append(certificado.getSerie());
    sb.append(" - Desde[");
    // Both validity dates are written with FormatUtils.FullDateTimeFormat, giving "serie -
    // Desde[...] Hasta[...]".
    sb.append(FormatUtils.FullDateTimeFormat.format(certificado.getDesde()));
    sb.append("] Hasta[");
    sb.append(FormatUtils.FullDateTimeFormat.format(certificado.getHasta()));
    sb.append("]");
    NamedObject n = new NamedObject();
    // Every certificate entry gets id 0, so entries can only be told apart by name or by their
    // object.
    n.setId(0);
    n.setName(sb.toString());
    n.setObject(certificado);
    return n;
  }


  public static NamedObject empleadoNamedObject(EmpleadoNominaDto ent) {
    NamedObject n = new NamedObject();
    n.setId(ent.getId());
    // Built by string concatenation, so number 12 and names "Ana", "Ruiz", "Paz" give "12 - Ana
    // Ruiz Paz", and a missing second surname shows as "null".
    n.setName(ent.getNumero() + " - " + ent.getNombre() + " " + ent.getPaterno() + " " + ent.getMaterno());
    n.setObject(ent);
    return n;
  }

  public static NamedObject conceptoNamedObject(ConceptoNominaDto percepcion) {
    NamedObject n = new NamedObject();
    n.setId(percepcion.getId());
    // Uses the same "clave - descripcion" format as the percepcion and deduccion entries.
    n.setName(percepcion.getClave() + " - " + percepcion.getDescripcion());
    n.setObject(percepcion);
    return n;
  }

  public static NamedObject percepcionNamedObject(PercepcionDto percepcion) {
    NamedObject n = new NamedObject();
    n.setId(percepcion.getId());
    n.setName(percepcion.getClave() + " - " + percepcion.getDescripcion());
    n.setObject(percepcion);
    return n;
  }

  public static NamedObject deduccionNamedObject(DeduccionDto deduccion) {
    NamedObject n = new NamedObject();
    n.setId(deduccion.getId());
    n.setName(deduccion.getClave() + " - " + deduccion.getDescripcion());
    n.setObject(deduccion);
    return n;
  }

  public static NamedObject alumnoNamedObject(AlumnoDto alumno) {
    StringBuilder sb = new StringBuilder();
    sb.append(alumno.getNombre());
    sb.append(" ");
    sb.append(alumno.getPaterno());
    // The second surname and its space are added only when non-blank, so "Ana" and "Ruiz" with no
    // second surname give "Ana Ruiz" with no trailing space.
    if (StringUtils.trimToNull(alumno.getMaterno()) != null) {
      sb.append(" ");
      sb.append(alumno.getMaterno());
    }
    NamedObject n = new NamedObject();
    n.setId(alumno.getId());
    n.setName(sb.toString());
    n.setObject(alumno);
    return n;
  }

  public static NamedObject rvoeNamedObject(RvoeDto rvoe) {
    StringBuilder sb = new StringBuilder();
    sb.append(rvoe.getClave());
    // A blank description leaves just the key, so the name has no dangling " - ".
    if (StringUtils.trimToNull(rvoe.getDescripcion()) != null) {
      sb.append(" - ");
      sb.append(rvoe.getDescripcion());
    }
    NamedObject n = new NamedObject();
    n.setId(rvoe.getId());
    n.setName(sb.toString());
    n.setObject(rvoe);
    return n;
  }

  public static NamedObject cuentaNamedObject(CuentaContableDto cuenta) {
    NamedObject n = new NamedObject();
    n.setId(cuenta.getId());
    // Account number first, then its name, for example "1101 - Caja".
    n.setName(cuenta.getCuenta() + " - " + cuenta.getNombre());
    n.setObject(cuenta);
    return n;
  }

  public static NamedObject inmuebleNamedObject(InmuebleDto inmueble) {
    StringBuilder sb = new StringBuilder();
    // The property tax number goes in parentheses: "(P1) Calle 5, Ciudad Estado, C.P. 01000".
    sb.append("(");
    sb.append(inmueble.getPredial());
    sb.append(") ");
    sb.append(inmueble.getDomicilio());
    sb.append(", ");
    sb.append(inmueble.getCiudad());
    sb.append(" ");
    sb.append(inmueble.getEstado());
    sb.append(", C.P. ");
    sb.append(inmueble.getCodigoPostal());
    NamedObject n = new NamedObject();
    n.setId(inmueble.getId());
    n.setName(sb.toString());
    n.setObject(inmueble);
    return n;
  }

  public static NamedObject almacenProductoNamedObject(AlmacenProductoDto almacenProducto) {
    StringBuilder sb = new StringBuilder();
    // Unlike the rvoe name, the description here is always appended, even when blank.
    sb.append(almacenProducto.getClave());
    sb.append(" - ");
    sb.append(almacenProducto.getDescripcion());
    NamedObject n = new NamedObject();
    n.setId(almacenProducto.getId());
    n.setName(sb.toString());
    n.setObject(almacenProducto);
    return n;
  }

  public static List<NamedObject> personaNamedObjects(List<PersonaDto> personas) {
    // The list is sized to the input up front; a null list or a null element throws
    // NullPointerException.
    List<NamedObject> namedObjects = new ArrayList<>(personas.size());
    for (PersonaDto dto : personas) namedObjects.add(personaNamedObject(dto));
    return namedObjects;
  }

  public static List<NamedObject> certificadoNamedObjects(List<CertificadoEmisorDto> certificados) {
    List<NamedObject> namedObjects = new ArrayList<>(certificados.size());
    // The result keeps input order, and every entry has id 0, as set by certificadoNamedObject.
    for (CertificadoEmisorDto dto : certificados) namedObjects.add(certificadoNamedObject(dto));
    return namedObjects;
  }

  public static List<NamedObject> empleadoNamedObjects(List<EmpleadoNominaDto> empleados) {
    List<NamedObject> namedObjects = new ArrayList<>(empleados.size());
    for (EmpleadoNominaDto dto : empleados) namedObjects.add(empleadoNamedObject(dto));
    return namedObjects;
  }
  public static List<NamedObject> conceptoNamedObjects(List<ConceptoNominaDto> conceptos) {
    List<NamedObject> namedObjects = new ArrayList<>(conceptos.size());
    for (ConceptoNominaDto dto : conceptos) namedObjects.add(conceptoNamedObject(dto));
    return namedObjects;
  }

  public static List<NamedObject> percepcionNamedObjects(List<PercepcionDto> percepciones) {
    List<NamedObject> namedObjects = new ArrayList<>(percepciones.size());
    for (PercepcionDto dto : percepciones) namedObjects.add(percepcionNamedObject(dto));
    return namedObjects;
  }


  public static List<NamedObject> deduccionNamedObjects(List<DeduccionDto> deducciones) {
    List<NamedObject> namedObjects = new ArrayList<>(deducciones.size());
    for (DeduccionDto dto : deducciones) namedObjects.add(deduccionNamedObject(dto));
    return namedObjects;
  }

  public static List<NamedObject> alumnoNamedObjects(List<AlumnoDto> alumnos) {
    List<NamedObject> namedObjects = new ArrayList<>(alumnos.size());
    for (AlumnoDto dto : alumnos) namedObjects.add(alumnoNamedObject(dto));
    return namedObjects;
  }

  public static List<NamedObject> cuentaNamedObjects(List<CuentaContableDto> cuentas) {
    List<NamedObject> namedObjects = new ArrayList<>(cuentas.size());
    for (CuentaContableDto dto : cuentas) namedObjects.add(cuentaNamedObject(dto));
    return namedObjects;
  }

  public static List<NamedObject> inmuebleNamedObjects(List<InmuebleDto> inmuebles) {
    List<NamedObject> namedObjects = new ArrayList<>(inmuebles.size());
    for (InmuebleDto dto : inmuebles) namedObjects.add(inmuebleNamedObject(dto));
    return namedObjects;
  }

  public static List<NamedObject> almacenProductoNamedObjects(List<AlmacenProductoDto> almacenProductoes) {
    List<NamedObject> namedObjects = new ArrayList<>(almacenProductoes.size());
    for (AlmacenProductoDto dto : almacenProductoes) namedObjects.add(almacenProductoNamedObject(dto));
    return namedObjects;
  }
}
