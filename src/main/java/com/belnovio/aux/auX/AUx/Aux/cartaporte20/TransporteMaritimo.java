/*
 * Maps a maritime-transport record onto a cartaporte20:TransporteMaritimo element and back. The
 * record is twenty-one string values plus a list of Contenedor objects. writeXml appends the
 * element to a given parent and sets its attributes in a fixed order. It then calls writeXml on
 * each Contenedor with that same element as parent. parseXml reverses the path: it reads each
 * attribute into its field, collects the cartaporte20:Contenedor elements under the node, and
 * builds one Contenedor per element through readFrom into a new list. readXml only forwards to
 * parseXml.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TransporteMaritimo extends XmlNode {
  /**
   * Every scalar field is kept as text with no conversion. Numeric-looking values such as Eslora
   * or AnioEmbarcacion are written exactly as set and read back as the attribute string.
   */
  String permSct;
  String numPermisoSct;
  String nombreAseguradora;
  String numPolizaSeguro;
  String tipoEmbarcacion;
  String matricula;
  String numeroOmi;
  String anioEmbarcacion;
  String nombreEmbarcacion;
  String nacionalidadEmbarcacion;
  String unidadesArqBruto;
  String tipoCarga;
  String numCertificadoItc;
  String eslora;
  String manga;
  String calado;
  String lineaNaviera;
  String nombreAgenteNaviero;
  String numAutorizacionNaviero;
  String numViaje;
  String numConocimientoEmbarcacion;
  /**
   * Starts empty so writeXml can iterate it without a null check. Setting it to null makes writeXml
   * throw a NullPointerException.
   */
  List<Contenedor> contenedores = new ArrayList<>();

  public String getPermSct() {
    return permSct;
  }

  public void setPermSct(String permSct) {
    this.permSct = permSct;
  }

  public String getNumPermisoSct() {
    return numPermisoSct;
  }

  public void setNumPermisoSct(String numPermisoSct) {
    this.numPermisoSct = numPermisoSct;
  }

  public String getNombreAseguradora() {
    return nombreAseguradora;
  }

  public void setNombreAseguradora(String nombreAseguradora) {
    this.nombreAseguradora = nombreAseguradora;
  }

  public String getNumPolizaSeguro() {
    return numPolizaSeguro;
  }

  public void setNumPolizaSeguro(String numPolizaSeguro) {
    this.numPolizaSeguro = numPolizaSeguro;
  }

  public String getTipoEmbarcacion() {
    return tipoEmbarcacion;
  }

  public void setTipoEmbarcacion(String tipoEmbarcacion) {
    this.tipoEmbarcacion = tipoEmbarcacion;
  }

  public String getMatricula() {
    return matricula;
  }

  public void setMatricula(String matricula) {
    this.matricula = matricula;
  }

  public String getNumeroOmi() {
    return numeroOmi;
  }

  public void setNumeroOmi(String numeroOmi) {
    this.numeroOmi = numeroOmi;
  }

  public String getAnioEmbarcacion() {
    return anioEmbarcacion;
  }

  public void setAnioEmbarcacion(String anioEmbarcacion) {
    this.anioEmbarcacion = anioEmbarcacion;
  }

  public String getNombreEmbarcacion() {
    return nombreEmbarcacion;
  }

  public void setNombreEmbarcacion(String nombreEmbarcacion) {
    this.nombreEmbarcacion = nombreEmbarcacion;
  }

  public String getNacionalidadEmbarcacion() {
    return nacionalidadEmbarcacion;
  }

  public void setNacionalidadEmbarcacion(String nacionalidadEmbarcacion) {
    this.nacionalidadEmbarcacion = nacionalidadEmbarcacion;
  }

  public String getUnidadesArqBruto() {
    return unidadesArqBruto;
  }

  public void setUnidadesArqBruto(String unidadesArqBruto) {
    this.unidadesArqBruto = unidadesArqBruto;
  }

  public String getTipoCarga() {
    return tipoCarga;
  }

  public void setTipoCarga(String tipoCarga) {
    this.tipoCarga = tipoCarga;
  }

  public String getNumCertificadoItc() {
    return numCertificadoItc;
  }

  public void setNumCertificadoItc(String numCertificadoItc) {
    this.numCertificadoItc = numCertificadoItc;
  }

  public String getEslora() {
    return eslora;
  }

  public void setEslora(String eslora) {
    this.eslora = eslora;
  }

  public String getManga() {
    return manga;
  }

  public void setManga(String manga) {
    this.manga = manga;
  }

  public String getCalado() {
    return calado;
  }

  public void setCalado(String calado) {
    this.calado = calado;
  }

  public String getLineaNaviera() {
    return lineaNaviera;
  }

  public void setLineaNaviera(String lineaNaviera) {
    this.lineaNaviera = lineaNaviera;
  }

  public String getNombreAgenteNaviero() {
    return nombreAgenteNaviero;
  }

  public void setNombreAgenteNaviero(String nombreAgenteNaviero) {
    this.nombreAgenteNaviero = nombreAgenteNaviero;
  }

  public String getNumAutorizacionNaviero() {
    return numAutorizacionNaviero;
  }

  public void setNumAutorizacionNaviero(String numAutorizacionNaviero) {
    this.numAutorizacionNaviero = numAutorizacionNaviero;
  }

  public String getNumViaje() {
    return numViaje;
  }

  public void setNumViaje(String numViaje) {
    this.numViaje = numViaje;
  }

  public String getNumConocimientoEmbarcacion() {
    return numConocimientoEmbarcacion;
  }

  public void setNumConocimientoEmbarcacion(String numConocimientoEmbarcacion) {
    this.numConocimientoEmbarcacion = numConocimientoEmbarcacion;
  }

  /**
   * Returns the stored list itself, so adding to the result changes what writeXml emits. After
   * parseXml, this is the list parseXml created, not one passed earlier to setContenedores.
   */
  public List<Contenedor> getContenedores() {
    return contenedores;
  }

  /**
   * Stores the caller's list reference without copying, so changes made later through either
   * reference are seen by writeXml.
   */
  public void setContenedores(List<Contenedor> contenedores) {
    this.contenedores = contenedores;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null)
      throw new RuntimeException("Elemento parent es nulo para TransporteMaritimoCartaPorte20");
    // appendElement adds a new last child each call, so writing the same object twice yields two
    // sibling TransporteMaritimo elements under the parent.
    Element cp = parent.appendElement("cartaporte20:TransporteMaritimo");
    // jsoup keeps attributes in insertion order, so the sequence of these twenty-one calls is the
    // attribute order in the output.
    writeOptionalAttr(cp, "PermSCT", getPermSct());
    writeOptionalAttr(cp, "NumPermisoSCT", getNumPermisoSct());
    writeOptionalAttr(cp, "NombreAseg", getNombreAseguradora());
    writeOptionalAttr(cp, "NumPolizaSeguro", getNumPolizaSeguro());
    writeRequiredAttr(cp, "TipoEmbarcacion", getTipoEmbarcacion());
    writeRequiredAttr(cp, "Matricula", getMatricula());
    writeRequiredAttr(cp, "NumeroOMI", getNumeroOmi());
    writeOptionalAttr(cp, "AnioEmbarcacion", getAnioEmbarcacion());
    writeOptionalAttr(cp, "NombreEmbarc", getNombreEmbarcacion());
    writeRequiredAttr(cp, "NacionalidadEmbarc", getNacionalidadEmbarcacion());
    writeRequiredAttr(cp, "UnidadesDeArqBruto", getUnidadesArqBruto());
    writeRequiredAttr(cp, "TipoCarga", getTipoCarga());
    writeRequiredAttr(cp, "NumCertITC", getNumCertificadoItc());
    writeOptionalAttr(cp, "Eslora", getEslora());
    writeOptionalAttr(cp, "Manga", getManga());
    writeOptionalAttr(cp, "Calado", getCalado());
    writeOptionalAttr(cp, "LineaNaviera", getLineaNaviera());
    writeRequiredAttr(cp, "NombreAgenteNaviero", getNombreAgenteNaviero());
    writeRequiredAttr(cp, "NumAutorizacionNaviero", getNumAutorizacionNaviero());
    writeOptionalAttr(cp, "NumViaje", getNumViaje());
    writeOptionalAttr(cp, "NumConocEmbarc", getNumConocimientoEmbarcacion());
    // Runs after all attributes are set, so containers appear as child elements in list order. An
    // empty list writes no children at all.
    getContenedores().forEach(contenedor -> contenedor.writeXml(cp));
  }

  /**
   * Replaces all twenty-one attribute fields and the container list. For example, a node with two
   * Contenedor descendants leaves getContenedores() at size 2, whatever the list held before.
   */
  public TransporteMaritimo parseXml(Element tm) {
    setPermSct(readOptionalAttr(tm, "PermSCT"));
    setNumPermisoSct(readOptionalAttr(tm, "NumPermisoSCT"));
    setNombreAseguradora(readOptionalAttr(tm, "NombreAseg"));
    setNumPolizaSeguro(readOptionalAttr(tm, "NumPolizaSeguro"));
    setTipoEmbarcacion(readOptionalAttr(tm, "TipoEmbarcacion"));
    setMatricula(readRequiredAttr(tm, "Matricula"));
    setNumeroOmi(readOptionalAttr(tm, "NumeroOMI"));
    setAnioEmbarcacion(readOptionalAttr(tm, "AnioEmbarcacion"));
    setNombreEmbarcacion(readOptionalAttr(tm, "NombreEmbarc"));
    setNacionalidadEmbarcacion(readOptionalAttr(tm, "NacionalidadEmbarc"));
    setUnidadesArqBruto(readRequiredAttr(tm, "UnidadesDeArqBruto"));
    setTipoCarga(readOptionalAttr(tm, "TipoCarga"));
    setNumCertificadoItc(readRequiredAttr(tm, "NumCertITC"));
    setEslora(readOptionalAttr(tm, "Eslora"));
    setManga(readOptionalAttr(tm, "Manga"));
    setCalado(readOptionalAttr(tm, "Calado"));
    setLineaNaviera(readOptionalAttr(tm, "LineaNaviera"));
    setNombreAgenteNaviero(readRequiredAttr(tm, "NombreAgenteNaviero"));
    setNumAutorizacionNaviero(readRequiredAttr(tm, "NumAutorizacionNaviero"));
    setNumViaje(readOptionalAttr(tm, "NumViaje"));
    setNumConocimientoEmbarcacion(readOptionalAttr(tm, "NumConocEmbarc"));
    // The ns|tag selector matches tags named cartaporte20:Contenedor. select searches descendants
    // at any depth, not only direct children, and returns them in document order.
    Elements cnt = tm.select("cartaporte20|Contenedor");
    // A fresh list is installed before the loop, so containers from an earlier parse are dropped
    // and a list the caller gave to setContenedores is not modified.
    setContenedores(new ArrayList<>());
    // Each element gets its own new Contenedor, and whatever readFrom returns is the object added
    // to the list.
    for (Element elem : cnt) 
      getContenedores().add(new Contenedor().readFrom(elem));
    return this;
  }

  @Override
  public XmlReadable readXml(Element in) {
    return parseXml(in);
  }
}
