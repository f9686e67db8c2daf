/*
 * Converts a cartaporte20:Carro element to and from this object. Four required attributes carry
 * the car type, registration, guide and net tonnes, and any Contenedor2 objects follow them as
 * cartaporte20:Contenedor children. read fills the attributes and then rebuilds the container list
 * from every matching element.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Carro extends XmlNode {

  String tipoCarro;
  String matricula;
  String guia;
  String toneladasNetas;

  List<Contenedor2> contenedores;

  public String getTipoCarro() {
    return tipoCarro;
  }

  public void setTipoCarro(String tipoCarro) {
    this.tipoCarro = tipoCarro;
  }

  public String getMatricula() {
    return matricula;
  }

  public void setMatricula(String matricula) {
    this.matricula = matricula;
  }

  public String getGuia() {
    return guia;
  }

  public void setGuia(String guia) {
    this.guia = guia;
  }

  public String getToneladasNetas() {
    return toneladasNetas;
  }

  public void setToneladasNetas(String toneladasNetas) {
    this.toneladasNetas = toneladasNetas;
  }

  public List<Contenedor2> getContenedores() {
    return contenedores;
  }

  public void setContenedores(List<Contenedor2> contenedores) {
    this.contenedores = contenedores;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null)
      throw new RuntimeException("Elemento parent es nulo para CarroCartaPorte20");
    Element element = parent.appendElement("cartaporte20:Carro");
    writeRequiredAttr(element, "TipoCarro", getTipoCarro());
    // The XML names add a Carro suffix that the fields lack: MatriculaCarro, GuiaCarro and
    // ToneladasNetasCarro, spelled the same in read.
    writeRequiredAttr(element, "MatriculaCarro", getMatricula());
    writeRequiredAttr(element, "GuiaCarro", getGuia());
    writeRequiredAttr(element, "ToneladasNetasCarro", getToneladasNetas());
    // A null list writes no containers, and an empty list has the same effect.
    if (getContenedores() != null)
      getContenedores().forEach(item -> item.writeXml(element));
  }

  @Override
  public XmlReadable readXml(Element element) {
    return read(element);
  }

  public Carro read(Element element) {
    setTipoCarro(readRequiredAttr(element, "TipoCarro"));
    setMatricula(readRequiredAttr(element, "MatriculaCarro"));
    setGuia(readRequiredAttr(element, "GuiaCarro"));
    setToneladasNetas(readRequiredAttr(element, "ToneladasNetasCarro"));
    Elements elements = element.select("cartaporte20|Contenedor");
    // The list is replaced with a new one even when no Contenedor matches, so after read the
    // getter returns an empty list, never null; Mercancia instead leaves its lists null when
    // nothing matches.
    setContenedores(new ArrayList<>());
    for (Element child : elements)
      getContenedores().add(new Contenedor2().read(child));
    return this;
  }
}
