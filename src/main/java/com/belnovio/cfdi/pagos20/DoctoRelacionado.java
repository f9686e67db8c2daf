/*
 * Converts one pago20:DoctoRelacionado element to and from a jsoup tree. writeXml appends the
 * element to a parent and writes ten attributes. It then lets an optional
 * DoctoRelacionadoImpuestos20 append itself under that element. readFrom reads the same attributes
 * and builds the tax child through its parse method. Pago20 creates one instance for each
 * DoctoRelacionado element it reads and writes each one from its list.
 */
package com.belnovio.cfdi.pagos20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

public class DoctoRelacionado extends XmlNode {
    /**
     * Amounts such as ImpSaldoAnt, ImpPagado and ImpSaldoInsoluto are held as strings, so no
     * arithmetic or balance check between them happens here.
     */
    String _idDocumento;
    String _serie;
    String _folio;
    String _monedaDR;
    String _equivalenciaDR;
    String _numParcialidad;
    String _impSaldoAnt;
    String _impPagado;
    String _impSaldoInsoluto;
    String _objetoImpDR;
    /**
     * Optional tax child: written only when non-null, and replaced by readFrom only when an
     * ImpuestosDR element is found.
     */
    DoctoRelacionadoImpuestos20 _impuestosDR;

    String reserved;


    public String getIdDocumento() {
        return _idDocumento;
    }

    public void setIdDocumento(String idDocumento) {
        _idDocumento = idDocumento;
    }

    public String getSerie() {
        return _serie;
    }

    public void setSerie(String serie) {
        _serie = serie;
    }

    public String getFolio() {
        return _folio;
    }

    public void setFolio(String folio) {
        _folio = folio;
    }

    public String getMonedaDR() {
        return _monedaDR;
    }

    public void setMonedaDR(String monedaDR) {
        _monedaDR = monedaDR;
    }

    public String getEquivalenciaDR() {
        return _equivalenciaDR;
    }

    public void setEquivalenciaDR(String equivalenciaDR) {
        _equivalenciaDR = equivalenciaDR;
    }

    public String getNumParcialidad() {
        return _numParcialidad;
    }

    public void setNumParcialidad(String numParcialidad) {
        _numParcialidad = numParcialidad;
    }

    public String getImpSaldoAnt() {
        return _impSaldoAnt;
    }

    public void setImpSaldoAnt(String impSaldoAnt) {
        _impSaldoAnt = impSaldoAnt;
    }

    public String getImpPagado() {
        return _impPagado;
    }

    public void setImpPagado(String impPagado) {
        _impPagado = impPagado;
    }

    public String getImpSaldoInsoluto() {
        return _impSaldoInsoluto;
    }

    public void setImpSaldoInsoluto(String impSaldoInsoluto) {
        _impSaldoInsoluto = impSaldoInsoluto;
    }

    public String getObjetoImpDR() {
        return _objetoImpDR;
    }

    public void setObjetoImpDR(String objetoImpDR) {
        _objetoImpDR = objetoImpDR;
    }

    public DoctoRelacionadoImpuestos20 getImpuestosDR() {
        return _impuestosDR;
    }

    public void setImpuestosDR(DoctoRelacionadoImpuestos20 impuestosDR) {
        _impuestosDR = impuestosDR;
    }

    public String getReserved() {
        return reserved;
    }

    public void setReserved(String s) {
        reserved = s;
    }

    @Override
    public void writeXml(Element parent) {
        // A null parent fails here with a RuntimeException before anything is appended.
        if(parent == null) throw new RuntimeException("Elemento parent es nulo para DoctoRelacionadoPagos20");
        Element node = parent.appendElement("pago20:DoctoRelacionado");
        // The required attributes are IdDocumento, MonedaDR, NumParcialidad, the three amounts and
        // ObjetoImpDR. Serie, Folio and EquivalenciaDR use the optional writer, and the call order
        // sets the attribute order.
        writeRequiredAttr(node,"IdDocumento", getIdDocumento());
        writeOptionalAttr(node, "Serie",getSerie());
        writeOptionalAttr(node,"Folio",getFolio());
        writeRequiredAttr(node,"MonedaDR",getMonedaDR());
        writeOptionalAttr(node,"EquivalenciaDR",getEquivalenciaDR());
        writeRequiredAttr(node,"NumParcialidad",getNumParcialidad());
        writeRequiredAttr(node,"ImpSaldoAnt",getImpSaldoAnt());
        writeRequiredAttr(node,"ImpPagado",getImpPagado());
        writeRequiredAttr(node,"ImpSaldoInsoluto",getImpSaldoInsoluto());
        writeRequiredAttr(node,"ObjetoImpDR",getObjetoImpDR());
        // The tax child comes after all attributes and is the only child element this class
        // writes.
        if(getImpuestosDR()!=null) getImpuestosDR().writeXml(node);
    }

    /**
     * Reads the ten attributes, with the same required and optional split as writeXml, and returns
     * this for chaining.
     */
    public DoctoRelacionado readFrom(Element element){
        setIdDocumento(readRequiredAttr(element, "IdDocumento"));
        setSerie(readOptionalAttr(element, "Serie"));
        setFolio(readOptionalAttr(element, "Folio"));
        setMonedaDR(readRequiredAttr(element, "MonedaDR"));
        setEquivalenciaDR(readOptionalAttr(element, "EquivalenciaDR"));
        setNumParcialidad(readRequiredAttr(element, "NumParcialidad"));
        setImpSaldoAnt(readRequiredAttr(element, "ImpSaldoAnt"));
        setImpPagado(readRequiredAttr(element,"ImpPagado"));
        setImpSaldoInsoluto(readRequiredAttr(element, "ImpSaldoInsoluto"));
        setObjetoImpDR(readRequiredAttr(element, "ObjetoImpDR"));
        // pago20|ImpuestosDR matches the tag pago20:ImpuestosDR anywhere below element, and
        // first() is null if there is none. The child is built with parse, so its reading logic
        // lives in DoctoRelacionadoImpuestos20.
        Element impuestosDR = element.select("pago20|ImpuestosDR").first();
        if(impuestosDR !=null){
            setImpuestosDR((new DoctoRelacionadoImpuestos20()).parse(impuestosDR));
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return readFrom(element);
    }
}
