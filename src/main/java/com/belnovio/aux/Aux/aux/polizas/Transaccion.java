/*
 * Represents one transaction line of a journal entry: an account, a description, a concept, a
 * debit and a credit, plus six lists of supporting documents and payments. writeXml appends a
 * PLZ:Transaccion element and writes the five attributes. It then has each list entry append its
 * own child element by calling that entry's writeXml. parse reads the five attributes, then fills
 * each list by selecting the matching tag and calling the entry class's parse on every match. The
 * lists are independent, and writeXml skips any that is null.
 */
package com.belnovio.aux.Aux.aux.polizas;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Transaccion extends XmlNode {
  String numCta;
  String desCta;
  String concepto;
  String debe;
  String haber;
  /**
   * writeXml skips each of these lists when it is null. After parse, each list is a new ArrayList,
   * empty when no matching element was found.
   */
  List<ComprobanteNacional> compNal;
  List<ComprobanteNacionalOtro> compNalOtr;
  List<ComprobanteExtranjero> compExt;
  List<Cheque> cheques;
  List<PolizasTransferencia> transferencias;
  List<OtroMetodoPago> otrosMetodos;

  public String getNumCta() {
    return numCta;
  }

  public void setNumCta(String value) {
    this.numCta = value;
  }

  public String getDesCta() {
    return desCta;
  }

  public void setDesCta(String value) {
    this.desCta = value;
  }

  public String getConcepto() {
    return concepto;
  }

  public void setConcepto(String value) {
    this.concepto = value;
  }

  public String getDebe() {
    return debe;
  }

  public void setDebe(String value) {
    this.debe = value;
  }

  public String getHaber() {
    return haber;
  }

  public void setHaber(String value) {
    this.haber = value;
  }

  public List<ComprobanteNacional> getCompNal() {
    return compNal;
  }

  public void setCompNal(List<ComprobanteNacional> value) {
    this.compNal = value;
  }

  public List<ComprobanteNacionalOtro> getCompNalOtr() {
    return compNalOtr;
  }

  public void setCompNalOtr(List<ComprobanteNacionalOtro> value) {
    this.compNalOtr = value;
  }

  public List<ComprobanteExtranjero> getCompExt() {
    return compExt;
  }

  public void setCompExt(List<ComprobanteExtranjero> value) {
    this.compExt = value;
  }

  public List<Cheque> getCheques() {
    return cheques;
  }

  public void setCheques(List<Cheque> value) {
    this.cheques = value;
  }

  public List<PolizasTransferencia> getTransferencias() {
    return transferencias;
  }

  public void setTransferencias(List<PolizasTransferencia> value) {
    this.transferencias = value;
  }

  public List<OtroMetodoPago> getOtrosMetodos() {
    return otrosMetodos;
  }

  public void setOtrosMetodos(List<OtroMetodoPago> value) {
    this.otrosMetodos = value;
  }


  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para PolizasTransaccion13");
    }
    Element elem = parent.appendElement("PLZ:Transaccion");
    this.writeRequiredAttr(elem, "NumCta", this.getNumCta());
    this.writeRequiredAttr(elem, "DesCta", this.getDesCta());
    this.writeRequiredAttr(elem, "Concepto", this.getConcepto());
    this.writeRequiredAttr(elem, "Debe", this.getDebe());
    this.writeRequiredAttr(elem, "Haber", this.getHaber());
    // Children are grouped by kind in a fixed order: CompNal, CompNalOtr, CompExt, Cheque,
    // Transferencia, OtrMetodoPago. A source whose children were interleaved, for example a Cheque
    // before a CompNal, is written back as the CompNal first and then the Cheque.
    if (this.getCompNal() != null) {
      for (ComprobanteNacional value : this.getCompNal()) {
        value.writeXml(elem);
      }
    }
    if (this.getCompNalOtr() != null) {
      for (ComprobanteNacionalOtro value : this.getCompNalOtr()) {
        value.writeXml(elem);
      }
    }
    if (this.getCompExt() != null) {
      for (ComprobanteExtranjero value : this.getCompExt()) {
        value.writeXml(elem);
      }
    }
    if (this.getCheques() != null) {
      for (Cheque value : this.getCheques()) {
        value.writeXml(elem);
      }
    }
    if (this.getTransferencias() != null) {
      for (PolizasTransferencia value : this.getTransferencias()) {
        value.writeXml(elem);
      }
    }
    if (this.getOtrosMetodos() != null) {
      for (OtroMetodoPago value : this.getOtrosMetodos()) {
        value.writeXml(elem);
      }
    }
  }

  /**
   * Every list field is replaced with a fresh ArrayList, so calling parse twice on the same object
   * does not accumulate entries.
   */
  public Transaccion parse(Element elem) {
    this.setNumCta(this.readRequiredAttr(elem, "NumCta"));
    this.setDesCta(this.readRequiredAttr(elem, "DesCta"));
    this.setConcepto(this.readRequiredAttr(elem, "Concepto"));
    this.setDebe(this.readRequiredAttr(elem, "Debe"));
    this.setHaber(this.readRequiredAttr(elem, "Haber"));
    // select scans the whole subtree of elem, not only direct children. "PLZ|CompNal" matches only
    // the exact tag name "PLZ:CompNal", so a PLZ:CompNalOtr element is not picked up here.
    Elements nodes = elem.select("PLZ|CompNal");
    // When nothing matches, the loop adds nothing and the list stays empty but set.
    if (nodes != null) {
      this.setCompNal(new ArrayList<>());
      for (Element sub : nodes) {
        this.getCompNal().add(new ComprobanteNacional().parse(sub));
      }
    }
    nodes = elem.select("PLZ|CompNalOtr");
    if (nodes != null) {
      this.setCompNalOtr(new ArrayList<>());
      for (Element sub : nodes) {
        this.getCompNalOtr().add(new ComprobanteNacionalOtro().parse(sub));
      }
    }
    nodes = elem.select("PLZ|CompExt");
    if (nodes != null) {
      this.setCompExt(new ArrayList<>());
      for (Element sub : nodes) {
        this.getCompExt().add(new ComprobanteExtranjero().parse(sub));
      }
    }
    nodes = elem.select("PLZ|Cheque");
    if (nodes != null) {
      this.setCheques(new ArrayList<>());
      for (Element sub : nodes) {
        this.getCheques().add(new Cheque().parse(sub));
      }
    }
    // Transfers are read through PolizasTransferencia.parse, in the same way as the other entry
    // kinds.
    nodes = elem.select("PLZ|Transferencia");
    if (nodes != null) {
      this.setTransferencias(new ArrayList<>());
      for (Element sub : nodes) {
        this.getTransferencias().add(new PolizasTransferencia().parse(sub));
      }
    }
    // This is the last selector. Each kind is collected in its own pass, so the lists do not
    // record how the kinds were interleaved in the source.
    nodes = elem.select("PLZ|OtrMetodoPago");
    if (nodes != null) {
      this.setOtrosMetodos(new ArrayList<>());
      for (Element sub : nodes) {
        this.getOtrosMetodos().add(new OtroMetodoPago().parse(sub));
      }
    }
    return this;
  }

  @Override
  public XmlReadable readXml(Element elem) {
    return this.parse(elem);
  }
}
