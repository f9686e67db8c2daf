/*
 * Wraps a list of TransportFigure objects as the cartaporte30:FiguraTransporte element. writeXml
 * appends the container and has each figure append its own child in list order. parse adds one
 * figure per TiposFigura descendant.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FiguraTransporte extends XmlNode {
    List<TransportFigure> figuras;
    /**
     * The list starts empty and parse only appends, so parsing twice into one instance doubles the
     * figures; writeXml iterates the list directly, so it must not be set to null.
     */
    public FiguraTransporte() {
        figuras = new ArrayList<>();
    }

    public List<TransportFigure> getFiguras() {
        return figuras;
    }

    public void setFiguras(List<TransportFigure> figuras) {
        this.figuras = figuras;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para FiguraTransporteCartaPorte30");
        Element figuraTransporte = parent.appendElement("cartaporte30:FiguraTransporte");
        getFiguras().forEach(item -> {
            item.writeXml(figuraTransporte);
        });
    }

    public FiguraTransporte parse(Element figuraTransporte) {
        Elements items = figuraTransporte.select("cartaporte30|TiposFigura");
        for (Element item : items) {
            getFiguras().add(new TransportFigure().parse(item));
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return this.parse(element);
    }


}
