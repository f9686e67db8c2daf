/*
 * Wraps a list of RemolqueCartaPorte30 entries in one cartaporte30:Remolques element. Writing
 * appends the container and lets each entry write itself into it in list order. Parsing adds one
 * parsed entry for each cartaporte30|Remolque match.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

public class Trailers extends XmlNode {
    List<RemolqueCartaPorte30> trailers = new ArrayList<>();

    public List<RemolqueCartaPorte30> getTrailers() {
        return trailers;
    }

    public void setTrailers(List<RemolqueCartaPorte30> trailers) {
        this.trailers = trailers;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) {
            throw new RuntimeException("Elemento parent es nulo para RemolquesCartaPorte30");
        }
        Element element = parent.appendElement("cartaporte30:Remolques");
        // An empty list still leaves an empty Remolques element in the output.
        getTrailers().forEach(t -> t.writeXml(element));
    }

    /**
     * Matches are added to the list already held, and nothing is cleared first, so an instance
     * parsed twice holds both sets.
     */
    public Trailers parse(Element parent) {
        for (Element remolque : parent.select("cartaporte30|Remolque")) {
            getTrailers().add(new RemolqueCartaPorte30().parse(remolque));
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return parse(parent);
    }
}
