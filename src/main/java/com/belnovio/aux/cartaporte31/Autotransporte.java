/*
 * Reads and writes the cartaporte31:Autotransporte element: two permit attributes plus optional
 * IdentificacionVehicular, Seguros and Remolques children. fromElement fills the fields from an
 * existing element, building each child through its own class. writeXml appends a new element with
 * the attributes first and then each non-null child, in that fixed order.
 */
package com.belnovio.aux.cartaporte31;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

/**
 * 3.1 Autotransporte: permit, vehicle, insurance and optional trailers.
 */
public class Autotransporte extends XmlNode {

    /**
     * Held as permisoSCT but written and read under the attribute name PermSCT.
     */
    String permisoSCT; // required
    String numPermisoSCT; // required
    IdentificacionVehicular identificacionVehicular;
    Seguros seguros;
    Remolques remolques;

    public String getPermisoSCT() { return permisoSCT; }
    public void setPermisoSCT(String permisoSCT) { this.permisoSCT = permisoSCT; }
    public String getNumPermisoSCT() { return numPermisoSCT; }
    public void setNumPermisoSCT(String numPermisoSCT) { this.numPermisoSCT = numPermisoSCT; }
    public IdentificacionVehicular getIdentificacionVehicular() { return identificacionVehicular; }
    public void setIdentificacionVehicular(IdentificacionVehicular identificacionVehicular) { this.identificacionVehicular = identificacionVehicular; }
    public Seguros getSeguros() { return seguros; }
    public void setSeguros(Seguros seguros) { this.seguros = seguros; }
    public Remolques getRemolques() { return remolques; }
    public void setRemolques(Remolques remolques) { this.remolques = remolques; }

    @Override
    public void writeXml(Element parent) {
        // A null parent fails before any element is created.
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para AutotransporteCartaPorte31");
        // The literal cartaporte31 prefix matches the one spelled in the fromElement selectors, so
        // written output can be read back.
        Element e = parent.appendElement("cartaporte31:Autotransporte");
        writeRequiredAttr(e, "PermSCT", getPermisoSCT());
        writeRequiredAttr(e, "NumPermisoSCT", getNumPermisoSCT());
        // Children are written only when set, in the order IdentificacionVehicular, Seguros,
        // Remolques.
        if (getIdentificacionVehicular() != null) {
            getIdentificacionVehicular().writeXml(e);
        }
        if (getSeguros() != null) {
            getSeguros().writeXml(e);
        }
        if (getRemolques() != null) {
            getRemolques().writeXml(e);
        }
    }

    public Autotransporte fromElement(Element element) {
        // Both attributes go through readRequiredAttr. The three children below are optional and
        // stay null when absent.
        setPermisoSCT(readRequiredAttr(element, "PermSCT"));
        setNumPermisoSCT(readRequiredAttr(element, "NumPermisoSCT"));
        // The leading > restricts the match to direct children of this element, and first() keeps
        // only the first match.
        Element identificacionVehicularElement = element.select("> cartaporte31|IdentificacionVehicular").first();
        if (identificacionVehicularElement != null) {
            setIdentificacionVehicular(new IdentificacionVehicular().fromElement(identificacionVehicularElement));
        }
        Element segurosElement = element.select("> cartaporte31|Seguros").first();
        if (segurosElement != null) {
            setSeguros(new Seguros().fromElement(segurosElement));
        }
        Element remolquesElement = element.select("> cartaporte31|Remolques").first();
        if (remolquesElement != null) {
            // Remolques is built through loadFrom, while the other two children use fromElement.
            setRemolques(new Remolques().loadFrom(remolquesElement));
        }
        // Returns this so readXml can hand the filled instance straight back.
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        // Base-class entry point. It delegates to fromElement, so both paths give the same result.
        return fromElement(element);
    }
}
