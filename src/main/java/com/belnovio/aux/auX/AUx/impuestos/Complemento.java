/*
 * Holds the complements a CFDI 4.0 comprobante may carry and converts them to and from the
 * cfdi:Complemento element, with one field per supported type plus a list for payroll. fromElement
 * looks up each complement by its prefixed tag. Where a single version is supported, it checks the
 * Version attribute, then delegates parsing to that complement's class. writeXml does the reverse,
 * appending each non-null complement in a fixed order. setTimbre and getTimbre expose the timbre
 * through the base type's VersionedComplement contract.
 */
package com.belnovio.aux.auX.AUx.impuestos;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.belnovio.aux.base.ComplementBase;
import com.belnovio.aux.base.VersionedComplement;
import com.belnovio.aux.base.XmlReadable;
import com.belnovio.cfdi.model.complement.xml.implocal.ImpuestosLocales;
import com.belnovio.aux.auX.AUx.Aux.donatarias.Donatarias;
import com.belnovio.aux.auX.AUx.Aux.comercioexterior11.ComercioExterior11;
import com.belnovio.aux.auX.AUx.Aux.ine11.Ine11;
import com.belnovio.cfdi.xml.ext.complemento.leyendas.LeyendasFiscales;
import com.belnovio.aux.auX.AUx.Aux.cartaporte20.CartaPorte;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.CartaPorte30;
import com.belnovio.aux.cfdi.nomina12.complementos.Nomina12;
import com.belnovio.aux.cfdi.timbre.TimbreFiscalDigital11;
import com.belnovio.cfdi.pagos20.Pagos20;

/**
 * Nodo {@code <cfdi:Complemento>} del CFDI 4.0 que agrupa los complementos soportados:
 *
 * <ul>
 *   <li>{@code tfd:TimbreFiscalDigital} versión 1.1</li>
 *   <li>{@code donat:Donatarias} versión 1.1</li>
 *   <li>{@code implocal:ImpuestosLocales} versión 1.0</li>
 *   <li>{@code nomina12:Nomina} (lista)</li>
 *   <li>{@code pago20:Pagos} versión 2.0</li>
 *   <li>{@code cce11:ComercioExterior} versión 1.1</li>
 *   <li>{@code ine:INE} versión 1.1</li>
 *   <li>{@code leyendasFisc:LeyendasFiscales} versión 1.0</li>
 *   <li>{@code cartaporte20/cartaporte30/cartaporte31:CartaPorte}</li>
 * </ul>
 */
public class Complemento extends ComplementBase {
  /**
   * Only a TimbreFiscalDigital11 fits here; setTimbre casts to it.
   */
  TimbreFiscalDigital11 tfd;
  Donatarias donatarias;
  ImpuestosLocales impuestosLocales;
  /**
   * Null means no payroll complement was read or set; an empty list still counts as present in
   * writeXml.
   */
  List<Nomina12> nominas;
  Pagos20 pagos;
  ComercioExterior11 comercioExterior;
  Ine11 ine;
  LeyendasFiscales leyendasFiscales;
  CartaPorte cartaPorte20;
  CartaPorte30 cartaPorte30;
  /**
   * Fully qualified because the simple name CartaPorte is already taken by the imported type
   * behind cartaPorte20.
   */
  com.belnovio.aux.cartaporte31.CartaPorte cartaPorte31;

  public TimbreFiscalDigital11 getTfd() {
    return tfd;
  }

  @Override
  public VersionedComplement getTimbre() {
    return getTfd();
  }

  @Override
  public void setTimbre(VersionedComplement complemento) {
    // Any other VersionedComplement implementation fails this cast with a ClassCastException,
    // leaving tfd unchanged; null passes and clears it.
    this.tfd = (TimbreFiscalDigital11) complemento;
  }

  public Donatarias getDonatarias() {
    return donatarias;
  }

  public void setDonatarias(Donatarias donatarias) {
    this.donatarias = donatarias;
  }

  public void setTfd(TimbreFiscalDigital11 tfd) {
    this.tfd = tfd;
  }

  public ImpuestosLocales getImpuestosLocales() {
    return impuestosLocales;
  }

  public void setImpuestosLocales(ImpuestosLocales impuestosLocales) {
    this.impuestosLocales = impuestosLocales;
  }

  public List<Nomina12> getNominas() {
    return nominas;
  }

  public void setNominas(List<Nomina12> nominas) {
    this.nominas = nominas;
  }

  public Pagos20 getPagos() {
    return pagos;
  }

  public void setPagos(Pagos20 pagos) {
    this.pagos = pagos;
  }

  public ComercioExterior11 getComercioExterior() {
    return comercioExterior;
  }

  public void setComercioExterior(ComercioExterior11 comercioExterior) {
    this.comercioExterior = comercioExterior;
  }

  public Ine11 getIne() {
    return ine;
  }

  public void setIne(Ine11 ine) {
    this.ine = ine;
  }

  public LeyendasFiscales getLeyendasFiscales() {
    return leyendasFiscales;
  }

  public void setLeyendasFiscales(LeyendasFiscales leyendasFiscales) {
    this.leyendasFiscales = leyendasFiscales;
  }

  public CartaPorte getCartaPorte20() {
    return cartaPorte20;
  }

  public void setCartaPorte20(CartaPorte cartaPorte20) {
    this.cartaPorte20 = cartaPorte20;
  }

  public CartaPorte30 getCartaPorte30() {
    return cartaPorte30;
  }

  public void setCartaPorte30(CartaPorte30 cartaPorte30) {
    this.cartaPorte30 = cartaPorte30;
  }

  public com.belnovio.aux.cartaporte31.CartaPorte getCartaPorte31() {
    return cartaPorte31;
  }

  public void setCartaPorte31(com.belnovio.aux.cartaporte31.CartaPorte cartaPorte31) {
    this.cartaPorte31 = cartaPorte31;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para ComplementoCFDI40");
    }
    // Sin ningún complemento no se escribe el nodo.
    if ((getDonatarias() == null) &&
        (getImpuestosLocales() == null) &&
        (getNominas() == null) &&
        (getPagos() == null) &&
        (getComercioExterior() == null) &&
        (getIne() == null) &&
        (getLeyendasFiscales() == null) &&
        (getCartaPorte20() == null) &&
        (getCartaPorte30() == null) &&
        (getCartaPorte31() == null) &&
        (getTfd() == null)) {
      return;
    }
    // Reached when at least one field is non-null. For example, nominas set to an empty list with
    // every other field null still gives an empty cfdi:Complemento element.
    Element compNode = parent.appendElement("cfdi:Complemento");
    // Children are appended in this order however they were read, so the timbre always ends up
    // last; reordering these blocks changes the output XML.
    if (getDonatarias() != null) {
      getDonatarias().writeXml(compNode);
    }
    if (getImpuestosLocales() != null) {
      getImpuestosLocales().writeXml(compNode);
    }
    if (getNominas() != null) {
      // Each payroll entry becomes its own sibling element, in list order.
      for (Nomina12 currentNomina : getNominas()) {
        currentNomina.writeXml(compNode);
      }
    }
    if (getPagos() != null) {
      getPagos().writeXml(compNode);
    }
    if (getComercioExterior() != null) {
      getComercioExterior().writeXml(compNode);
    }
    if (getIne() != null) {
      getIne().writeXml(compNode);
    }
    if (getLeyendasFiscales() != null) {
      getLeyendasFiscales().writeXml(compNode);
    }
    if (getCartaPorte20() != null) {
      getCartaPorte20().writeXml(compNode);
    }
    if (getCartaPorte30() != null) {
      getCartaPorte30().writeXml(compNode);
    }
    if (getCartaPorte31() != null) {
      getCartaPorte31().writeXml(compNode);
    }
    if (getTfd() != null) {
      getTfd().writeXml(compNode);
    }
  }

  public Complemento fromElement(Element elem) {
    // jsoup select matches the prefixed tag at any depth below elem, and first keeps only the
    // earliest match in document order; further donatarias elements are ignored.
    Element donatariasElement = elem.select("donat|Donatarias").first();
    if (donatariasElement != null) {
      // A missing attribute gives an empty string from attr, which also fails this test. A
      // mismatch throws, and the same holds for each checked complement below; complements parsed
      // before a failing one stay set on this object.
      if (!"1.1".equals(donatariasElement.attr("Version"))) {
        throw new RuntimeException("El complemento para donatarias version " + donatariasElement.attr("Version") + " no es soportado");
      }
      this.setDonatarias(new Donatarias().readFrom(donatariasElement));
    }
    Element impLocalElement = elem.select("implocal|ImpuestosLocales").first();
    if (impLocalElement != null) {
      if (!"1.0".equals(impLocalElement.attr("Version"))) {
        throw new RuntimeException("El complemento para impuestos locales version " + impLocalElement.attr("Version") + " no es soportado");
      }
      this.setImpuestosLocales(new ImpuestosLocales().loadFrom(impLocalElement));
    }
    // Unlike the single complements, every matching payroll element is parsed, and none of them
    // has its version checked.
    Elements nominasElements = elem.select("nomina12|Nomina");
    if (nominasElements.size() > 0) {
      // A new list is set only when something matched; with no matches nominas keeps its prior
      // value, null on a fresh instance.
      setNominas(new ArrayList<>());
      for (int i = 0; i < nominasElements.size(); i++) {
        Element currentElement = nominasElements.get(i);
        this.getNominas().add(new Nomina12().readFrom(currentElement));
      }
    }
    Element pagosElement = elem.select("pago20|Pagos").first();
    if (pagosElement != null) {
      // The message ties the 2.0 requirement to CFDI 4.0, the only comprobante version this class
      // serves.
      if (!"2.0".equals(pagosElement.attr("Version"))) {
        throw new RuntimeException("El complemento para recepción de pagos version " + pagosElement.attr("Version") + " no es soportado para la version 4.0 del CFDI");
      }
      // Each complement class has its own entry point (readFrom, loadFrom or parse), so a new
      // complement must use whichever method its class offers.
      this.setPagos(new Pagos20().parse(pagosElement));
    }
    Element comercioExterior = elem.select("cce11|ComercioExterior").first();
    if (comercioExterior != null) {
      if (!"1.1".equals(comercioExterior.attr("Version"))) {
        throw new RuntimeException("El complemento para comercio exterior version " + comercioExterior.attr("Version") + " no es soportado");
      }
      this.setComercioExterior(new ComercioExterior11().parse(comercioExterior));
    }
    Element ineElement = elem.select("ine|INE").first();
    if (ineElement != null) {
      if (!"1.1".equals(ineElement.attr("Version"))) {
        throw new RuntimeException("El complemento para el INE version " + ineElement.attr("Version") + " no es soportado");
      }
      this.setIne(new Ine11().parse(ineElement));
    }
    Element leyendasElement = elem.select("leyendasFisc|LeyendasFiscales").first();
    if (leyendasElement != null) {
      if (!"1.0".equals(leyendasElement.attr("Version"))) {
        throw new RuntimeException("El complemento para LeyendasFiscales version " + leyendasElement.attr("Version") + " no es soportado");
      }
      this.setLeyendasFiscales(new LeyendasFiscales().parse(leyendasElement));
    }
    // The three carta porte variants are told apart only by prefix, and none checks Version, so a
    // document holding more than one fills each matching field.
    Element cartaPorte20Element = elem.select("cartaporte20|CartaPorte").first();
    if (cartaPorte20Element != null) {
      this.setCartaPorte20(new CartaPorte().readFrom(cartaPorte20Element));
    }
    Element cartaPorte30Element = elem.select("cartaporte30|CartaPorte").first();
    if (cartaPorte30Element != null) {
      this.setCartaPorte30(new CartaPorte30().parse(cartaPorte30Element));
    }
    Element cartaPorte31Element = elem.select("cartaporte31|CartaPorte").first();
    if (cartaPorte31Element != null) {
      this.setCartaPorte31(new com.belnovio.aux.cartaporte31.CartaPorte().parse(cartaPorte31Element));
    }
    Element tfdElement = elem.select("tfd|TimbreFiscalDigital").first();
    if (tfdElement != null) {
      if (!"1.1".equals(tfdElement.attr("Version"))) {
        throw new RuntimeException("El complemento para TFD version " + tfdElement.attr("Version") + " no es soportado");
      }
      // Same check-then-parse pattern; tfd ends up holding a TimbreFiscalDigital11, which
      // getTimbre then returns.
      this.setTfd(new TimbreFiscalDigital11().parse(tfdElement));
    }
    return this;
  }

  @Override
  public XmlReadable readXml(Element elem) {
    return fromElement(elem);
  }

}
