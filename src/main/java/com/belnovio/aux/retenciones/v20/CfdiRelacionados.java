/*
 * Maps one related-document reference, a relation type and a UUID, to and from a
 * retenciones:CfdiRetenRelacionados element. writeXml appends a new child to the given parent,
 * while parseFrom and readXml read the attributes from the element passed in itself.
 */
package com.belnovio.aux.retenciones.v20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/**
 * CfdiRelacionadosRET20 - CfdiRelacionadosRET20 Node for RET 2.0
 */
public class CfdiRelacionados extends XmlNode {
  String tipoRelacion;
  String uuid;

  public String getTipoRelacion() {
    return tipoRelacion;
  }

  public void setTipoRelacion(String tipoRelacion) {
    this.tipoRelacion = tipoRelacion;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para CfdiRelacionadosRET20");
    } else {
      // The element name differs from the class name; Retenciones.parseFrom selects children by
      // this same tag, so both places must change together.
      Element e = parent.appendElement("retenciones:CfdiRetenRelacionados");
      writeRequiredAttr(e, "TipoRelacion", getTipoRelacion());
      writeRequiredAttr(e, "UUID", getUuid());
    }
  }

  public CfdiRelacionados parseFrom(Element element) {
    setTipoRelacion(readRequiredAttr(element, "TipoRelacion"));
    setUuid(readRequiredAttr(element, "UUID"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element parent) {
    return parseFrom(parent);
  }
}
