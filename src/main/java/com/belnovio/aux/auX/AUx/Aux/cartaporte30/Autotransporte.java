/*
 * Maps a cartaporte30:Autotransporte element to and from this object with jsoup. writeXml appends
 * the element and writes PermSCT and NumPermisoSCT. It then has the
 * IdentificacionVehicularCartaPorte30, Seguros and, if set, Remolques objects append their own
 * children, in that fixed order. identificacionVehicular and seguros are called without a null
 * check, so both must be set before writing. parse reads the same attributes and builds each child
 * from the first matching descendant, skipping Remolques when it is absent.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

public class Autotransporte extends XmlNode {

    String permSct; // required string
    String numPermisoSct; // required string
    IdentificacionVehicularCartaPorte30 identificacionVehicular; // required element
    Seguros seguros; // required element
    Trailers remolques; // optional element

    public String getPermSct() {
        return permSct;
    }

    public void setPermSct(String permSct) {
        this.permSct = permSct;
    }

    public String getNumPermisoSct() {
        return numPermisoSct;
    }

    public void setNumPermisoSct(String numPermisoSct) {
        this.numPermisoSct = numPermisoSct;
    }

    public IdentificacionVehicularCartaPorte30 getIdentificacionVehicular() {
        return identificacionVehicular;
    }

    public void setIdentificacionVehicular(IdentificacionVehicularCartaPorte30 identificacionVehicular) {
        this.identificacionVehicular = identificacionVehicular;
    }

    public Seguros getSeguros() {
        return seguros;
    }

    public void setSeguros(Seguros seguros) {
        this.seguros = seguros;
    }

    public Trailers getRemolques() {
        return remolques;
    }

    public void setRemolques(Trailers remolques) {
        this.remolques = remolques;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para AutotransporteCartaPorte30");
        Element autotransporte = parent.appendElement("cartaporte30:Autotransporte");
        writeRequiredAttr(autotransporte, "PermSCT", this.getPermSct());
        writeRequiredAttr(autotransporte, "NumPermisoSCT", this.getNumPermisoSct());
        this.getIdentificacionVehicular().writeXml(autotransporte);
        this.getSeguros().writeXml(autotransporte);
        if (this.getRemolques() != null) {
            this.getRemolques().writeXml(autotransporte);
        }
    }

    /**
     * Fills this instance in place and returns it, which supports the new
     * Autotransporte().parse(element) pattern used across the package; remolques keeps its earlier
     * value when no Remolques element exists.
     */
    public Autotransporte parse(Element autotransporte) {
        // mandatory attributes
        this.setPermSct(readRequiredAttr(autotransporte, "PermSCT"));
        this.setNumPermisoSct(readRequiredAttr(autotransporte, "NumPermisoSCT"));
        // mandatory elements
        Element identificacionVehicular =
                autotransporte.select("cartaporte30|IdentificacionVehicular").first();
        this.setIdentificacionVehicular(new IdentificacionVehicularCartaPorte30().parse(identificacionVehicular));

        Element seguros = autotransporte.select("cartaporte30|Seguros").first();
        this.setSeguros(new Seguros().parse(seguros));

        // optionals
        Element remolques = autotransporte.select("cartaporte30|Remolques").first();
        if (remolques != null) {
            this.setRemolques(new Trailers().parse(remolques));
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        // Delegates to parse, so generic callers get this same populated object back.
        return this.parse(element);
    }
}
