/*
 * Aggregates the taxes of a document: two total attributes, plus optional lists of withholdings
 * (Retencion) and transferred taxes (TransferTax). writeXml appends a prefixed Impuestos element
 * carrying the totals, then a Retenciones block before a Traslados block, and each entry writes
 * itself. readFrom reverses this by locating those blocks and parsing their entries in document
 * order.
 */
package com.belnovio.aux.auX.AUx.taxes;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class Impuestos extends XmlNode {

    String totalImpuestosRetenidos;

    String totalImpuestosTrasladados;

    List<Retencion> retenciones;

    List<TransferTax> traslados;

    public String getTotalImpuestosRetenidos() {
        return totalImpuestosRetenidos;
    }

    public void setTotalImpuestosRetenidos(String totalImpuestosRetenidos) {
        this.totalImpuestosRetenidos = totalImpuestosRetenidos;
    }

    public String getTotalImpuestosTrasladados() {
        return totalImpuestosTrasladados;
    }

    public void setTotalImpuestosTrasladados(String totalImpuestosTrasladados) {
        this.totalImpuestosTrasladados = totalImpuestosTrasladados;
    }

    public List<Retencion> getRetenciones() {
        return retenciones;
    }

    public void setRetenciones(List<Retencion> retenciones) {
        this.retenciones = retenciones;
    }

    public List<TransferTax> getTraslados() {
        return traslados;
    }

    public void setTraslados(List<TransferTax> traslados) {
        this.traslados = traslados;
    }

    @Override
    public void writeXml(Element parent) {
        if(parent==null)
            throw new RuntimeException("Elemento parent es nulo para ImpuestosCFDI33");
        Element impuestos=parent.appendElement(Comprobante.PREFIX+":Impuestos");
        writeOptionalAttr(impuestos,"TotalImpuestosRetenidos", getTotalImpuestosRetenidos());
        writeOptionalAttr(impuestos,"TotalImpuestosTrasladados", getTotalImpuestosTrasladados());

        // A null list omits the whole Retenciones block, while an empty list still writes an empty
        // one.
        if(getRetenciones()!=null){
            Element retenciones=impuestos.appendElement(Comprobante.PREFIX+":Retenciones");
            for(Retencion ret: getRetenciones()){
                ret.writeXml(retenciones);
            }
        }

        if(getTraslados()!=null){
            Element traslados=impuestos.appendElement(Comprobante.PREFIX+":Traslados");
            for(TransferTax tra: getTraslados()){
                tra.writeXml(traslados);
            }
        }
    }

    public Impuestos readFrom(Element element){
        // jsoup's attr returns an empty string for a missing attribute, and trimToNull turns that
        // or a blank value into null, so an absent total reads back as null.
        setTotalImpuestosRetenidos(StringUtils.trimToNull(element.attr("TotalImpuestosRetenidos")));
        setTotalImpuestosTrasladados(StringUtils.trimToNull(element.attr("TotalImpuestosTrasladados")));

        // select searches all descendants, so the first Retenciones found anywhere under the
        // element is used. If none exists, the list is left untouched, which on a fresh instance
        // means null.
        Element retenciones=element.select("cfdi|Retenciones").first();
        if(retenciones!=null){
            Elements rets=retenciones.select("cfdi|Retencion");
            // The list is created only when the block exists, so a present but empty block yields
            // an empty list rather than null, mirroring what writeXml emits.
            this.setRetenciones(new ArrayList<>());
            for(int i=0;i<rets.size();i++){
                Element retencion=rets.get(i);
                this.getRetenciones().add(new Retencion().readFrom(retencion));
            }
        }

        Element traslados=element.select("cfdi|Traslados").first();
        if(traslados!=null){
            Elements trasls=traslados.select("cfdi|Traslado");
            this.setTraslados(new ArrayList<>());
            for(int i=0;i<trasls.size();i++){
                Element traslado=trasls.get(i);
                // Traslado entries are built through TransferTax.parse rather than a readFrom
                // method.
                this.getTraslados().add(new TransferTax().parse(traslado));
            }
        }

        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return readFrom(element);
    }
}
