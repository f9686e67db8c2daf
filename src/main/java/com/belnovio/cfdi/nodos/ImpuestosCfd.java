/*
 * Holds the two tax totals and the lists of withholdings and transfers, reading them from an
 * Impuestos element and writing them back under a new one. A list is created only when the source
 * has at least one matching entry, and writeXml uses a null list to leave out the Retenciones or
 * Traslados wrapper.
 */
package com.belnovio.cfdi.nodos;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

public class ImpuestosCfd extends XmlNode {
  String totalRetenidos;
  String totalTrasladados;
  List<RetencionCfd> retenciones;
  List<TrasladoCfd> traslados;

  public String getTotalRetenidos() {
    return totalRetenidos;
  }

  public void setTotalRetenidos(String totalRetenidos) {
    this.totalRetenidos = totalRetenidos;
  }

  public String getTotalTrasladados() {
    return totalTrasladados;
  }

  public void setTotalTrasladados(String totalTrasladados) {
    this.totalTrasladados = totalTrasladados;
  }

  public List<RetencionCfd> getRetenciones() {
    return retenciones;
  }

  public void setRetenciones(List<RetencionCfd> retenciones) {
    this.retenciones = retenciones;
  }

  public List<TrasladoCfd> getTraslados() {
    return traslados;
  }

  public void setTraslados(List<TrasladoCfd> traslados) {
    this.traslados = traslados;
  }

  @Override
  public void writeXml(Element parent){
    if(parent==null)throw new RuntimeException("Elemento parent es nulo para ImpuestosCFDI");
    var el = parent.appendElement("Impuestos");
    writeOptionalAttr(el,"totalImpuestosRetenidos",getTotalRetenidos());
    writeOptionalAttr(el,"totalImpuestosTrasladados",getTotalTrasladados());
    // Retenciones is always written before Traslados; a non-null but empty list still produces an
    // empty wrapper element.
    if(getRetenciones()!=null) {
      var el2 = el.appendElement("Retenciones");
      for(var r:getRetenciones())
        r.writeXml(el2);
    }
    if(getTraslados()!=null) {
      var el2 = el.appendElement("Traslados");
      for(var r:getTraslados())
        r.writeXml(el2);
    }
  }

  public ImpuestosCfd readFrom(Element node){
    // Both totals are read untrimmed, so a missing total is stored as "" rather than null.
    setTotalRetenidos(node.attr("totalImpuestosRetenidos"));
    setTotalTrasladados(node.attr("totalImpuestosTrasladados"));
    var els = node.select("Retenciones > Retencion");
    // For example, a node with two Traslado elements and no Retencion gives traslados a size of 2
    // and leaves retenciones untouched, which is null on a new object.
    if(els.size()>0) {
      setRetenciones(new ArrayList<>());
      for (int i = 0; i < els.size(); i++) {
        var el = els.get(i);
        getRetenciones().add(new RetencionCfd().readFrom(el));
      }
    }
    els = node.select("Traslados > Traslado");
    if(els.size()>0) {
      setTraslados(new ArrayList<>());
      for (int i = 0; i < els.size(); i++) {
        var el = els.get(i);
        getTraslados().add(new TrasladoCfd().readFrom(el));
      }
    }
    return this;
  }

  @Override
  public XmlReadable readXml(Element node){
    return readFrom(node);
  }


}
