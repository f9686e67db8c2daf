/*
 * Holds the arbitrary child elements of an addenda: readFrom wraps each child element of the
 * source in a GenericNode, and writeXml appends a prefixed Addenda element and has every held
 * child write itself inside it, in list order.
 */
package com.belnovio.aux.auX.AUx.taxes;

import java.util.List;
import java.util.stream.Collectors;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.ChildrenHolder;
import com.belnovio.aux.base.GenericNode;
import com.belnovio.aux.base.XmlReadable;

public class Addenda extends ChildrenHolder {

    @Override
    public void writeXml(Element parent) {
        if(parent==null)
            throw new RuntimeException("Elemento parent es nulo para AddendaCFDI33");
        Element addenda=parent.appendElement(Comprobante.PREFIX+":Addenda");
        // With no children an empty Addenda element is still appended.
        getChildren().forEach(xmlNode -> xmlNode.writeXml(addenda));
    }

    public Addenda readFrom(Element element){
        setChildren((List) element.children().stream().map( element1 -> new GenericNode().loadFrom(element1)).collect(Collectors.toList()));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return readFrom(element);
    }
}
