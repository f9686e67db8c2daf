/*
 * Pairs a sale's ticket folio and time with up to three document strings and an amount paid. Two
 * constructors that take a VentaDto delegate to the six-argument one, which assigns every field
 * through the setters. The three-argument constructor sets only documento, documentoDos and
 * pagado, leaving ticket, hora and documentoTres null.
 */
package com.belnovio.cofac.dto.empresa.ventas.support;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class VentaDocumentoDtoSupport implements Serializable {

    String ticket;
    Date hora;
    String documento;
    String documentoDos;
    String documentoTres;
    BigDecimal pagado;

    /**
     * Takes folio, fecha, all three document fields and the sale's total from venta, so pagado
     * here equals the sale total.
     */
    public VentaDocumentoDtoSupport(VentaDto venta) {
        this(venta.getFolio(), venta.getFecha(), venta.getDocumento(), venta.getDocumentoDos(), venta.getDocumentoTres(), venta.getTotal());
    }

    /**
     * Only folio and fecha are read from venta; the documents and pagado come from the arguments,
     * so venta's own document fields and total are ignored.
     */
    public VentaDocumentoDtoSupport(VentaDto venta, String documento, String documentoDos, String documentoTres, BigDecimal pagado) {
        this(venta.getFolio(), venta.getFecha(), documento, documentoDos, documentoTres, pagado);
    }

    public VentaDocumentoDtoSupport(String ticket, Date hora, String documento, String documentoDos, String documentoTres, BigDecimal pagado) {
        setTicket(ticket);
        setHora(hora);
        setDocumento(documento);
        setDocumentoDos(documentoDos);
        setDocumentoTres(documentoTres);
        setPagado(pagado);
    }

    public VentaDocumentoDtoSupport(String documento, String documentoDos, BigDecimal pagado) {
        setDocumento(documento);
        setDocumentoDos(documentoDos);
        setPagado(pagado);
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public Date getHora() {
        return hora;
    }

    public void setHora(Date hora) {
        this.hora = hora;
    }

    public String getDocumento() {
        return documento;
    }

    public void setDocumento(String documento) {
        this.documento = documento;
    }

    public String getDocumentoDos() {
        return documentoDos;
    }

    public void setDocumentoDos(String documentoDos) {
        this.documentoDos = documentoDos;
    }

    public String getDocumentoTres() {
        return documentoTres;
    }

    public void setDocumentoTres(String documentoTres) {
        this.documentoTres = documentoTres;
    }

    public BigDecimal getPagado() {
        return pagado;
    }

    public void setPagado(BigDecimal pagado) {
        this.pagado = pagado;
    }
}
