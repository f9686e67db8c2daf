package com.belnovio.cofac.dto.empresa.ventas.support;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoVirtualDto;
import com.belnovio.cofac.dto.empresa.ventas.PreCorteDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDto;
import com.belnovio.common.util.NumericUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Clase de soporte para almacenar un corte de caja, sea una venta finalizada o
 * un precorte. Todo en una sola clase, para que el reporte de una venta y el de
 * un precorte tenga el mismo formato. El tipo distinguirá de cual es el origen.
 *
 */
public class CorteCajaDtoSupport implements Serializable {
    
	/**
     * Tipo de corte: Venta o Precorte.
     */
    String tipo;

    /**
     * Alias de la tienda en la que se realizó la venta.
     */
    String sucursalAlias;

    /**
     * Caja donde se realizó la venta.
     */
    String cajaNombre;

    /**
     * Fecha del corte de caja.
     */
    Date fecha;

    /**
     * Hora en que se abre la caja.
     */
    Date apertura;

    /**
     * El usuario, el cajero, quien abrió la caja.
     */
    String abrio;
    /**
     * La hora del corte.
     */
    Date corte;

    /**
     * Usuario (cajero) que realizó el corte.
     */
    String realizoCorte;

    /**
     * Número de corte.
     */
    int numero;

    /**
     * Fondo fijo de caja.
     */
    BigDecimal fondoFijo;

    /**
     * Tipo de cambio del dólar.
     */
    BigDecimal tipoCambioUsd;

    // Totales de la operación.
    /**
     * Total en efectivo.
     */
    BigDecimal totalEfectivo;

    /**
     * Total de entradas.
     */
    BigDecimal totalEntradas;

    /**
     * Total de salidas.
     */
    BigDecimal totalSalidas;

    /**
     * Total calculado por el sistema.
     */
    BigDecimal totalSistema;

    /**
     * Total contado en caja.
     */
    BigDecimal totalCaja;

    /**
     * Diferencia entre lo que se contó y lo que el sistema calculó.
     */
    BigDecimal diff;

    /**
     * Desgloce del conteo de caja.
     */
    String desgloce;

    // Observaciones
    /**
     * String con las observaciones de este corte.
     */
    String observaciones;

    // Cheques
    /**
     * Total de cheques.
     */
    BigDecimal cheque = NumericUtils.ZERO;

    /**
     * Total de transferencias.
     */
    BigDecimal transferencia = NumericUtils.ZERO;

    /**
     * Total de ventas realizadas con tarjeta de crédito.
     */
    BigDecimal tarjetaCredito = NumericUtils.ZERO;

    /**
     * Total de ventas realizadas con tarjeta de débito.
     */
    BigDecimal tarjetaDebito = NumericUtils.ZERO;

    /**
     * Total de ventas a crédito.
     */
    BigDecimal credito = NumericUtils.ZERO;

    /**
     * Total en dólares (USD).
     */
    BigDecimal dolaresUsd = NumericUtils.ZERO;

    /**
     * Suma de las entradas de clientes.
     */
    BigDecimal entradasClientes = NumericUtils.ZERO;

    // Detalles
    /**
     * Detalle de los documentos en efectivo.
     */
    List<VentaDocumentoDtoSupport> efectivoList = new ArrayList<>();

    /**
     * Detalle de los documentos con cheque.
     */
    List<VentaDocumentoDtoSupport> chequeList = new ArrayList<>();

    /**
     * Detalle de los documentos con transferencia.
     */
    List<VentaDocumentoDtoSupport> transferenciaList = new ArrayList<>();

    /**
     * Detalle de todas las ventas con tarjetas de crédito.
     */
    List<VentaDocumentoDtoSupport> tarjetaCreditoList = new ArrayList<>();

    /**
     * Detalle de todas las ventas con tarjeta de débito.
     */
    List<VentaDocumentoDtoSupport> tarjetaDebitoList = new ArrayList<>();

    /**
     * Detalle del crédito.
     */
    List<VentaDocumentoDtoSupport> creditoList = new ArrayList<>();

    /**
     * Saldos de clientes.
     */
    List<SaldoDtoSupport> saldoClientesList = new ArrayList<>();

    /**
     * Total de ventas canceladas.
     */
    BigDecimal cancelado = NumericUtils.ZERO;

    /**
     * Lista de ventas canceladas.
     */
    List<VentaDto> ventasCanceladas = new ArrayList<>();

    /**
     * Total de movimientos cancelados.
     */
    BigDecimal canceladoMovs = NumericUtils.ZERO;

    /**
     * Lista de movimientos cancelados.
     */
    List<VentaMovimientoDto> movsCancelados = new ArrayList<>();
    
    /**
     * Número de precortes relacionados.
     */
    int precortes;
    
    /**
     * Lista de precortes relacionados.
     */
    List<PreCorteDto> precortesList;

    /**
     * Lista de productos vendidos.
     */
    List<ProductoVentaDto> productosList;

    /**
     * Lista de movimientos de inventario.
     */
    List<SaldoDtoSupport> inventarioList;

    /**
     * Lista de movimientos virtuales.
     */
    List<ProductoMovimientoVirtualDto> virtualesList;

    /**
     * Builds a "Precorte" report. The store, box, date, opening, fund and exchange rate come from
     * the box dto. The cut time, cashier, number, totals, breakdown and remarks come from the
     * precorte. Both arguments must be non-null.
     */
    public CorteCajaDtoSupport(VentaCajaDto dto, PreCorteDto precorte) {
        // Runs the field initializers. Every payment total starts at zero and every detail list
        // starts empty. precortesList, productosList, inventarioList and virtualesList stay null
        // until set.
        this();
        // Encabezados de la venta.
        this.tipo = "Precorte";
        this.sucursalAlias = dto.getSucursalAlias();
        this.cajaNombre = dto.getCajaNombre();
        this.fecha = dto.getFecha();
        this.apertura = dto.getApertura();
        this.abrio = dto.getAbrio();
        // The time and cashier are the precorte's own, not the box's closing. This lets each
        // precorte of one box show its own cut.
        this.corte = precorte.getHora();
        this.realizoCorte = precorte.getCajero();

        // This is the precorte's number, not the box's number.
        this.numero = precorte.getNumero();
        this.fondoFijo = dto.getFondoFijo();
        this.tipoCambioUsd = dto.getTipoCambioUsd();
        // These totals are the precorte's snapshot, not the box's final totals. diff is copied as
        // given and never recomputed from totalCaja and totalSistema.
        this.totalEfectivo = precorte.getTotalEfectivo();
        this.totalEntradas = precorte.getTotalEntradas();
        this.totalSalidas = precorte.getTotalSalidas();
        this.totalSistema = precorte.getTotalSistema();
        this.totalCaja = precorte.getTotalCaja();
        this.diff = precorte.getDiferencia();

        this.desgloce = precorte.getDesgloce();
        this.observaciones = precorte.getObservaciones();
    }

    /**
     * Builds a "Venta" report entirely from the box dto. The cut time and the cashier come from
     * the box's closing fields (cierre, cerro).
     */
    public CorteCajaDtoSupport(VentaCajaDto dto) {
        this();
        // Encabezados de la venta.
        this.tipo = "Venta";
        this.sucursalAlias = dto.getSucursalAlias();
        this.cajaNombre = dto.getCajaNombre();
        this.fecha = dto.getFecha();
        this.apertura = dto.getApertura();
        this.abrio = dto.getAbrio();
        this.corte = dto.getCierre();
        this.realizoCorte = dto.getCerro();

        this.numero = dto.getNumero();
        this.fondoFijo = dto.getFondoFijo();
        this.tipoCambioUsd = dto.getTipoCambioUsd();
        this.totalEfectivo = dto.getTotalEfectivo();
        this.totalEntradas = dto.getTotalEntradas();
        this.totalSalidas = dto.getTotalSalidas();
        this.totalSistema = dto.getTotalSistema();
        this.totalCaja = dto.getTotalCaja();
        this.diff = dto.getDiferencia();

        this.desgloce = dto.getDesgloce();
        this.observaciones = dto.getObservaciones();
    }

    /**
     * @return the tipo
     */
    public String getTipo() {
        // Header fields and totals have getters only. They are fixed by whichever public
        // constructor ran.
        return tipo;
    }
    /**
     * This constructor is private, so an instance can only come from one of the two public
     * constructors, and tipo is always set.
     */
    private CorteCajaDtoSupport() {
    }

    /**
     * @return the sucursalAlias
     */
    public String getSucursalAlias() {
        return sucursalAlias;
    }

    /**
     * @return the cajaNombre
     */
    public String getCajaNombre() {
        return cajaNombre;
    }

    /**
     * @return the fecha
     */
    public Date getFecha() {
        return fecha;
    }

    /**
     * @return the apertura
     */
    public Date getApertura() {
        return apertura;
    }

    /**
     * @return the abrio
     */
    public String getAbrio() {
        return abrio;
    }

    /**
     * @return the corte
     */
    public Date getCorte() {
        return corte;
    }

    /**
     * @return the realizoCorte
     */
    public String getRealizoCorte() {
        return realizoCorte;
    }

    /**
     * @return the numero
     */
    public int getNumero() {
        return numero;
    }

    /**
     * @return the fondoFijo
     */
    public BigDecimal getFondoFijo() {
        return fondoFijo;
    }

    /**
     * @return the tipoCambioUsd
     */
    public BigDecimal getTipoCambioUsd() {
        // This always comes from the box dto, even for a precorte.
        return tipoCambioUsd;
    }

    /**
     * @return the totalEfectivo
     */
    public BigDecimal getTotalEfectivo() {
        return totalEfectivo;
    }

    /**
     * @return the totalEntradas
     */
    public BigDecimal getTotalEntradas() {
        return totalEntradas;
    }

    /**
     * @return the totalSalidas
     */
    public BigDecimal getTotalSalidas() {
        return totalSalidas;
    }

    /**
     * @return the totalSistema
     */
    public BigDecimal getTotalSistema() {
        return totalSistema;
    }

    /**
     * @return the totalCaja
     */
    public BigDecimal getTotalCaja() {
        return totalCaja;
    }

    /**
     * @return the diff
     */
    public BigDecimal getDiff() {
        // Copied as is from the source. Nothing here checks it against totalCaja minus
        // totalSistema.
        return diff;
    }

    /**
     * @return the desgloce
     */
    public String getDesgloce() {
        return desgloce;
    }

    /**
     * @return the observaciones
     */
    public String getObservaciones() {
        return observaciones;
    }

    /**
     * @return the cheque
     */
    public BigDecimal getCheque() {
        // Starts at zero, so reading it before any setter never yields null.
        return cheque;
    }

    /**
     * @param cheque the cheque to set
     */
    public void setCheque(BigDecimal cheque) {
        // Accepts null, which replaces the zero default. Later arithmetic on it would then need a
        // null check.
        this.cheque = cheque;
    }

    /**
     * @return the transferencia
     */
    public BigDecimal getTransferencia() {
        return transferencia;
    }

    /**
     * @param transferencia the transferencia to set
     */
    public void setTransferencia(BigDecimal transferencia) {
        this.transferencia = transferencia;
    }

    /**
     * @return the tarjetaCredito
     */
    public BigDecimal getTarjetaCredito() {
        return tarjetaCredito;
    }

    /**
     * @param tarjetaCredito the tarjetaCredito to set
     */
    public void setTarjetaCredito(BigDecimal tarjetaCredito) {
        this.tarjetaCredito = tarjetaCredito;
    }

    /**
     * @return the tarjetaDebito
     */
    public BigDecimal getTarjetaDebito() {
        return tarjetaDebito;
    }

    /**
     * @param tarjetaDebito the tarjetaDebito to set
     */
    public void setTarjetaDebito(BigDecimal tarjetaDebito) {
        this.tarjetaDebito = tarjetaDebito;
    }

    /**
     * @return the credito
     */
    public BigDecimal getCredito() {
        return credito;
    }

    /**
     * @param credito the credito to set
     */
    public void setCredito(BigDecimal credito) {
        this.credito = credito;
    }

    /**
     * @return the dolaresUsd
     */
    public BigDecimal getDolaresUsd() {
        // This amount is kept in dollars. Nothing here converts it with tipoCambioUsd.
        return dolaresUsd;
    }

    /**
     * @param dolaresUsd the dolaresUsd to set
     */
    public void setDolaresUsd(BigDecimal dolaresUsd) {
        this.dolaresUsd = dolaresUsd;
    }

    /**
     * @return the entradasClientes
     */
    public BigDecimal getEntradasClientes() {
        return entradasClientes;
    }

    /**
     * @param entradasClientes the entradasClientes to set
     */
    public void setEntradasClientes(BigDecimal entradasClientes) {
        this.entradasClientes = entradasClientes;
    }

    /**
     * @return the efectivoList
     */
    public List<VentaDocumentoDtoSupport> getEfectivoList() {
        // Returns the stored list itself. Adding to it changes this report directly.
        return efectivoList;
    }

    /**
     * @param efectivoList the efectivoList to set
     */
    public void setEfectivoList(List<VentaDocumentoDtoSupport> efectivoList) {
        // Stores the given list without copying it. A null here removes the empty-list default.
        this.efectivoList = efectivoList;
    }

    /**
     * @return the chequeList
     */
    public List<VentaDocumentoDtoSupport> getChequeList() {
        return chequeList;
    }

    /**
     * @param chequeList the chequeList to set
     */
    public void setChequeList(List<VentaDocumentoDtoSupport> chequeList) {
        this.chequeList = chequeList;
    }

    /**
     * @return the transferenciaList
     */
    public List<VentaDocumentoDtoSupport> getTransferenciaList() {
        return transferenciaList;
    }

    /**
     * @param transferenciaList the transferenciaList to set
     */
    public void setTransferenciaList(List<VentaDocumentoDtoSupport> transferenciaList) {
        this.transferenciaList = transferenciaList;
    }

    /**
     * @return the tarjetaCreditoList
     */
    public List<VentaDocumentoDtoSupport> getTarjetaCreditoList() {
        return tarjetaCreditoList;
    }

    /**
     * @param tarjetaCreditoList the tarjetaCreditoList to set
     */
    public void setTarjetaCreditoList(List<VentaDocumentoDtoSupport> tarjetaCreditoList) {
        this.tarjetaCreditoList = tarjetaCreditoList;
    }

    /**
     * @return the tarjetaDebitoList
     */
    public List<VentaDocumentoDtoSupport> getTarjetaDebitoList() {
        return tarjetaDebitoList;
    }

    /**
     * @param tarjetaDebitoList the tarjetaDebitoList to set
     */
    public void setTarjetaDebitoList(List<VentaDocumentoDtoSupport> tarjetaDebitoList) {
        this.tarjetaDebitoList = tarjetaDebitoList;
    }

    /**
     * @return the creditoList
     */
    public List<VentaDocumentoDtoSupport> getCreditoList() {
        return creditoList;
    }

    /**
     * @param creditoList the creditoList to set
     */
    public void setCreditoList(List<VentaDocumentoDtoSupport> creditoList) {
        this.creditoList = creditoList;
    }

    /**
     * @return the saldoClientesList
     */
    public List<SaldoDtoSupport> getSaldoClientesList() {
        return saldoClientesList;
    }

    /**
     * @param saldoClientesList the saldoClientesList to set
     */
    public void setSaldoClientesList(List<SaldoDtoSupport> saldoClientesList) {
        this.saldoClientesList = saldoClientesList;
    }

    /**
     * @return the cancelado
     */
    public BigDecimal getCancelado() {
        // This total is set separately from ventasCanceladas. Nothing here derives one from the
        // other or keeps them equal.
        return cancelado;
    }

    /**
     * @param cancelado the cancelado to set
     */
    public void setCancelado(BigDecimal cancelado) {
        this.cancelado = cancelado;
    }

    /**
     * @return the ventasCanceladas
     */
    public List<VentaDto> getVentasCanceladas() {
        return ventasCanceladas;
    }

    /**
     * @param ventasCanceladas the ventasCanceladas to set
     */
    public void setVentasCanceladas(List<VentaDto> ventasCanceladas) {
        this.ventasCanceladas = ventasCanceladas;
    }

    /**
     * @return the canceladoMovs
     */
    public BigDecimal getCanceladoMovs() {
        // Set independently of movsCancelados, in the same way as cancelado is.
        return canceladoMovs;
    }

    /**
     * @param canceladoMovs the canceladoMovs to set
     */
    public void setCanceladoMovs(BigDecimal canceladoMovs) {
        this.canceladoMovs = canceladoMovs;
    }

    /**
     * @return the movsCancelados
     */
    public List<VentaMovimientoDto> getMovsCancelados() {
        return movsCancelados;
    }

    /**
     * @param movsCancelados the movsCancelados to set
     */
    public void setMovsCancelados(List<VentaMovimientoDto> movsCancelados) {
        this.movsCancelados = movsCancelados;
    }

    /**
     * @return the precortes
     */
    public int getPrecortes() {
        // The count is kept apart from precortesList. Nothing here keeps the two in step, and
        // precortesList may be null while this is above zero.
        return precortes;
    }

    /**
     * @param precortes the precortes to set
     */
    public void setPrecortes(int precortes) {
        this.precortes = precortes;
    }

    /**
     * @return the precortesList
     */
    public List<PreCorteDto> getPrecortesList() {
        // Returns null unless setPrecortesList was called, unlike the payment detail lists.
        return precortesList;
    }

    /**
     * @param precortesList the precortesList to set
     */
    public void setPrecortesList(List<PreCorteDto> precortesList) {
        this.precortesList = precortesList;
    }

    /**
     * @return the productosList
     */
    public List<ProductoVentaDto> getProductosList() {
        return productosList;
    }

    /**
     * @param productosList the productosList to set
     */
    public void setProductosList(List<ProductoVentaDto> productosList) {
        this.productosList = productosList;
    }

    /**
     * @return the inventarioList
     */
    public List<SaldoDtoSupport> getInventarioList() {
        // Uses the same element type as saldoClientesList, but holds inventory movements rather
        // than client balances.
        return inventarioList;
    }

    /**
     * @param inventarioList the inventarioList to set
     */
    public void setInventarioList(List<SaldoDtoSupport> inventarioList) {
        this.inventarioList = inventarioList;
    }

    /**
     * @return the virtualesList
     */
    public List<ProductoMovimientoVirtualDto> getVirtualesList() {
        return virtualesList;
    }

    /**
     * @param virtualesList the virtualesList to set
     */
    public void setVirtualesList(List<ProductoMovimientoVirtualDto> virtualesList) {
        this.virtualesList = virtualesList;
    }

}
