/*
 * Represents one journal entry. writeXml appends a PLZ:Poliza element with its identifier, date
 * and concept, then has each Transaccion append its own PLZ:Transaccion child under it. parse
 * reverses this, turning every matching Transaccion element into a new Transaccion object. Each
 * parse call replaces the transaction list with a new one, so earlier contents are discarded.
 */
package com.belnovio.aux.Aux.aux.polizas;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Poliza extends XmlNode {
  String numUnIdenPol;
  String fecha;
  String concepto;
  /**
   * Must be non-null before writeXml, which iterates it without a check. An empty list writes a
   * Poliza element with no transactions.
   */
  List<Transaccion> transacciones;

  public String getNumUnIdenPol() {
    return numUnIdenPol;
  }

  public void setNumUnIdenPol(String numUnIdenPol) {
    this.numUnIdenPol = numUnIdenPol;
  }

  public String getFecha() {
    return fecha;
  }

  public void setFecha(String value) {
    this.fecha = value;
  }

  public String getConcepto() {
    return concepto;
  }

  public void setConcepto(String value) {
    this.concepto = value;
  }

  public List<Transaccion> getTransacciones() {
    return transacciones;
  }

  public void setTransacciones(List<Transaccion> value) {
    this.transacciones = value;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para PolizasPoliza13");
    }
    Element elem = parent.appendElement("PLZ:Poliza");
    this.writeRequiredAttr(elem, "NumUnIdenPol", this.getNumUnIdenPol());
    this.writeRequiredAttr(elem, "Fecha", this.getFecha());
    this.writeRequiredAttr(elem, "Concepto", this.getConcepto());
    // Transactions are written in list order, which after parse is the document order of the
    // matched elements.
    for (Transaccion transaccion : this.getTransacciones()) {
      transaccion.writeXml(elem);
    }
  }

  public Poliza parse(Element elem) {
    this.setNumUnIdenPol(this.readRequiredAttr(elem, "NumUnIdenPol"));
    this.setFecha(this.readRequiredAttr(elem, "Fecha"));
    this.setConcepto(this.readRequiredAttr(elem, "Concepto"));
    // select searches the whole subtree of elem, not only direct children, so a PLZ:Transaccion
    // nested at any depth below this element is also collected.
    Elements nodes = elem.select("PLZ|Transaccion");
    this.setTransacciones(new ArrayList<>());
    for (Element sub : nodes) {
      this.getTransacciones().add(new Transaccion().parse(sub));
    }
    return this;
  }

  @Override
  public XmlReadable readXml(Element elem) {
    return this.parse(elem);
  }
}
