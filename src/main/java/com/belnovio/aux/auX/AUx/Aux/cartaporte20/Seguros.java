/*
 * Maps an insurance record of seven strings to and from a cartaporte20:Seguros element. writeXml
 * appends the element under a given parent. It sends the two civil-liability values through
 * writeRequiredAttr and the other five through writeOptionalAttr. parseXml reads them back with
 * the same required and optional split, and readXml just forwards to it. The fields are
 * package-private with plain accessors, so classes in this package can also set them directly.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

public class Seguros extends XmlNode {
  String aseguradoraRespCivil;
  String polizaRespCivil;
  String aseguradoraMedAmbiente;
  String polizaMedAmbiente;
  String aseguradoraCarga;
  String polizaCarga;
  String primaSeguro;

  public String getAseguradoraRespCivil() {
    return aseguradoraRespCivil;
  }

  public void setAseguradoraRespCivil(String aseguradoraRespCivil) {
    this.aseguradoraRespCivil = aseguradoraRespCivil;
  }

  public String getPolizaRespCivil() {
    return polizaRespCivil;
  }

  public void setPolizaRespCivil(String polizaRespCivil) {
    this.polizaRespCivil = polizaRespCivil;
  }

  public String getAseguradoraMedAmbiente() {
    return aseguradoraMedAmbiente;
  }

  public void setAseguradoraMedAmbiente(String aseguradoraMedAmbiente) {
    this.aseguradoraMedAmbiente = aseguradoraMedAmbiente;
  }

  public String getPolizaMedAmbiente() {
    return polizaMedAmbiente;
  }

  public void setPolizaMedAmbiente(String polizaMedAmbiente) {
    this.polizaMedAmbiente = polizaMedAmbiente;
  }

  public String getAseguradoraCarga() {
    return aseguradoraCarga;
  }

  public void setAseguradoraCarga(String aseguradoraCarga) {
    this.aseguradoraCarga = aseguradoraCarga;
  }

  public String getPolizaCarga() {
    return polizaCarga;
  }

  public void setPolizaCarga(String polizaCarga) {
    this.polizaCarga = polizaCarga;
  }

  public String getPrimaSeguro() {
    return primaSeguro;
  }

  public void setPrimaSeguro(String primaSeguro) {
    this.primaSeguro = primaSeguro;
  }

  @Override
  public void writeXml(Element parent) {
    // The check runs before appendElement, so a null parent fails with a message naming this node
    // rather than a NullPointerException at the append call.
    if (parent == null)
      throw new RuntimeException("Elemento parent es nulo para SegurosCartaPorte20");
    // The cartaporte20 prefix is part of the literal tag name. appendElement always adds a new
    // last child, so each call produces another Seguros element instead of updating an existing
    // one.
    Element seguros = parent.appendElement("cartaporte20:Seguros");
    // jsoup keeps attributes in insertion order, so the order of these calls is the attribute
    // order in the output XML.
    writeRequiredAttr(seguros, "AseguraRespCivil", getAseguradoraRespCivil());
    writeRequiredAttr(seguros, "PolizaRespCivil", getPolizaRespCivil());
    writeOptionalAttr(seguros, "AseguraMedAmbiente", getAseguradoraMedAmbiente());
    writeOptionalAttr(seguros, "PolizaMedAmbiente", getPolizaMedAmbiente());
    writeOptionalAttr(seguros, "AseguraCarga", getAseguradoraCarga());
    writeOptionalAttr(seguros, "PolizaCarga", getPolizaCarga());
    writeOptionalAttr(seguros, "PrimaSeguro", getPrimaSeguro());
  }

  /**
   * Overwrites all seven fields of this instance and returns it. The attribute names here must
   * stay equal to those in writeXml for values to survive a write and read.
   */
  public Seguros parseXml(Element seg) {
    setAseguradoraRespCivil(readRequiredAttr(seg, "AseguraRespCivil"));
    setPolizaRespCivil(readRequiredAttr(seg, "PolizaRespCivil"));
    setAseguradoraMedAmbiente(readOptionalAttr(seg, "AseguraMedAmbiente"));
    setPolizaMedAmbiente(readOptionalAttr(seg, "PolizaMedAmbiente"));
    setAseguradoraCarga(readOptionalAttr(seg, "AseguraCarga"));
    setPolizaCarga(readOptionalAttr(seg, "PolizaCarga"));
    setPrimaSeguro(readOptionalAttr(seg, "PrimaSeguro"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element in) {
    return parseXml(in);
  }
}
