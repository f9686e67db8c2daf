/*
 * Holds the local-taxes complement: two totals plus lists of withheld and transferred local taxes.
 * writeXml emits an implocal:ImpuestosLocales element with version and both totals, then lets
 * every RetencionLocal and then every TrasladoLocal append its own child element. loadFrom reads
 * the totals and rebuilds each list from the matching child elements.
 */
package com.belnovio.cfdi.model.complement.xml.implocal;

import com.belnovio.aux.base.VersionedElement;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ImpuestosLocales extends VersionedElement {

  /**
   * Passed to the superclass constructor; writeXml writes getVersion() as the version attribute.
   */
  public static final String VERSION = "1.0";
  public static final String PREFIX = "implocal";
  public static final String NAMESPACE = "http://www.sat.gob.mx/implocal";
  public static final String SCHEMA_LOCATION =
      "http://www.sat.gob.mx/sitio_internet/cfd/implocal/implocal.xsd";
  String totalRetenciones;
  String totalTraslados;
  /**
   * Both lists start null and stay null after loading when no matching child element exists;
   * writeXml skips a null list.
   */
  List<RetencionLocal> retenciones;
  List<TrasladoLocal> traslados;

  public ImpuestosLocales() {
    super(ImpuestosLocales.VERSION);
  }

  public String getTotalRetenciones() {
    return totalRetenciones;
  }

  public void setTotalRetenciones(String totalRetenciones) {
    this.totalRetenciones = totalRetenciones;
  }

  public String getTotalTraslados() {
    return totalTraslados;
  }

  public void setTotalTraslados(String totalTraslados) {
    this.totalTraslados = totalTraslados;
  }

  public List<RetencionLocal> getRetenciones() {
    return retenciones;
  }

  public void setRetenciones(List<RetencionLocal> local) {
    this.retenciones = local;
  }

  public List<TrasladoLocal> getTraslados() {
    return traslados;
  }

  public void setTraslados(List<TrasladoLocal> traslados) {
    this.traslados = traslados;
  }

  /**
   * Escribe la información del nodo de impuestos locales.
   *
   * @param parent Elemento XML en el que se escribe el nodo.
   */
  @Override
  public void writeXml(final Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para ImpuestosLocales10CFDI");
    }
    final var e = parent.appendElement("implocal:ImpuestosLocales");
    this.writeRequiredAttr(e, "version", this.getVersion());
    this.writeRequiredAttr(e, "TotaldeRetenciones", this.getTotalRetenciones());
    this.writeRequiredAttr(e, "TotaldeTraslados", this.getTotalTraslados());
    // Children always come out grouped, retentions before transfers, whatever order they were set
    // or read in.
    if (getRetenciones() != null) {
      for (RetencionLocal ret : this.getRetenciones()) {
        ret.writeXml(e);
      }
    }
    if (getTraslados() != null) {
      for (TrasladoLocal tra : this.getTraslados()) {
        tra.writeXml(e);
      }
    }
  }

  public ImpuestosLocales loadFrom(Element element) {
    // jsoup's attr yields an empty string for a missing attribute, and unlike the child nodes
    // these totals are stored untrimmed.
    this.setTotalRetenciones(element.attr("TotaldeRetenciones"));
    this.setTotalTraslados(element.attr("TotaldeTraslados"));
    // The prefixed selector searches all descendants; a fresh list is built only when at least one
    // match exists, so a repeated load with matches replaces the list instead of appending to it.
    Elements retenciones = element.select("implocal|RetencionesLocales");
    if (retenciones.size() > 0) {
      this.setRetenciones(new ArrayList<RetencionLocal>());
      for (var i = 0; i < retenciones.size(); i++) {
        Element el = retenciones.get(i);
        this.getRetenciones().add(new RetencionLocal().loadFrom(el));
      }
    }
    Elements traslados = element.select("implocal|TrasladosLocales");
    if (traslados.size() > 0) {
      this.setTraslados(new ArrayList<TrasladoLocal>());
      for (var i = 0; i < traslados.size(); i++) {
        Element el = traslados.get(i);
        this.getTraslados().add(new TrasladoLocal().loadFrom(el));
      }
    }
    return this;
  }

  @Override
  public XmlReadable readXml(Element parent) {
    return this.loadFrom(parent);
  }


}
