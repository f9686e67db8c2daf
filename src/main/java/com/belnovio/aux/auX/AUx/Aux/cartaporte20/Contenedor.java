/*
 * Maps one container entry, a cartaporte20:Contenedor element, between three string fields and
 * that element's attributes.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class Contenedor extends XmlNode {
    /**
     * Held as matricula but written and read as the MatriculaContenedor attribute, so the two
     * method bodies must keep that name in step.
     */
    String matricula;
    String tipoContenedor;
    String numPrecinto;

    public String getMatricula() {
        return matricula;
    }

    public void setMatricula(String matricula) {
        this.matricula = matricula;
    }

    public String getTipoContenedor() {
        return tipoContenedor;
    }

    public void setTipoContenedor(String tipoContenedor) {
        this.tipoContenedor = tipoContenedor;
    }

    public String getNumPrecinto() {
        return numPrecinto;
    }

    public void setNumPrecinto(String numPrecinto) {
        this.numPrecinto = numPrecinto;
    }


    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para ContenedorCartaPorte20");
        Element e = parent.appendElement("cartaporte20:Contenedor");

        writeRequiredAttr(e, "MatriculaContenedor", getMatricula());
        writeRequiredAttr(e, "TipoContenedor", getTipoContenedor());
        writeOptionalAttr(e, "NumPrecinto", getNumPrecinto());
    }
    /**
     * Reads only the element's own attributes, because there are no children to visit. It returns
     * this so a new instance can be built and filled in one expression, as the parent classes do.
     */
    public Contenedor readFrom(Element parent){
        setMatricula(readRequiredAttr(parent, "MatriculaContenedor"));
        setTipoContenedor(readRequiredAttr(parent, "TipoContenedor"));
        setNumPrecinto(readOptionalAttr(parent, "NumPrecinto"));
        return this;
    }
    @Override
    public XmlReadable readXml(Element parent) {
        return readFrom(parent);
    }
}
