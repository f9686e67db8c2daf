package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.support.QueryFilters;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.cobro.ui.CobroDialog;
import com.belnovio.cofac.cobro.ui.CobroDialog2;
import com.belnovio.cofac.cobro.ui.CobroFactorajeDialog;
import com.belnovio.cofac.cobro.ui.CobroFormDialog;
import com.belnovio.cofac.cobro.ui.CobroMultipleDialog;
import com.belnovio.cofac.cobro.ui.ConfirmacionActualizacion;
import com.belnovio.cofac.cobro.ui.EstadoCobro;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.NumericUtils;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.apache.commons.collections.map.HashedMap;
import org.json.JSONObject;

public class CobroPanel extends BaseReportPanel<CobroRealizadoDto> implements PropertyChangeListener {

    CatalogoCache printer;
    protected JComboBox comboBox;
    List<String> accountNames;


    @Override
    protected void modificar() {
        // The row index is taken before any dialog opens because it is used again to reselect the
        // same row once the edited cobro is reloaded.
        int selectedRow = getTable().getSelectedRow();
        CobroRealizadoDto dto = AppHelpers.mapToCobro(this.getSelectedRowsList());
        // Called before accountNames is passed to any of the dialogs below.
        initAccountNames();
        boolean modified = false;
        if ("Ninguno".equals(dto.getTipoDocumento())) {
            CobroFormDialog dialog = new CobroFormDialog(this.getOwnerWindow(), this.getCatalogProvider(),
                    this.getFacade(), this.getCobroService(),
                    accountNames);
            if (dialog.loadCobro(dto)) {
                modified = true;
            }
        } else if ("CfdiEmitido".equals(dto.getTipoDocumento())) {
            IngresoDto ingreso = this.getFacade().findIngreso(QueryFilters.filterById(dto.getIngresoId()));
            List impuestos = CfdiTaxUtils.parseTaxesFromJson(ingreso.getImpuestos());
            List partidas = this.getFacade().queryPartidas(QueryFilters.filterEq("e.ingreso_id", dto.getIngresoId()),
                    Order.toList(Order.asc("e.id")), -1, -1);
            BigDecimal subtotal = ingreso.getSubtotal();
            BigDecimal descuento = NumericUtils.safeBg(ingreso.getDescuento());
            BigDecimal total = ingreso.getTotal();
            BigDecimal montoAplicado = NumericUtils.ZERO;
            // Defaults to a complete cobro. Only when this cobro's monto is below the invoice
            // total does it become PARCIAL, and montoAplicado then sums the other movements on the
            // same ingreso, leaving out this cobro's own id. For example, a total of 1000, this
            // cobro 400 and others of 300 and 200 give montoAplicado 500.
            EstadoCobro estado = EstadoCobro.COMPLETO;
            // verifica el estado del cobro
            if (NumericUtils.lt(dto.getMonto(), ingreso.getTotal())) {
                // busca en los cobros la suma de los otros cobros aplicados sin considerar el actual
                montoAplicado = this.getFacade().queryMovimientos(Arrays.asList(FilterFactory.eq("e.ingreso_id", dto.getIngresoId()), FilterFactory.not_eq("e.id", dto.getId())), null, -1, -1).stream()
                        .map(m -> m.getMonto())
                        .reduce(montoAplicado, (acc, value) -> NumericUtils.bgAdd(acc, value));
                estado = EstadoCobro.PARCIAL;
            }
            CobroDialog2 dialog = new CobroDialog2(this.getOwnerWindow(), this.getCatalogProvider(),
                    this.getFacade(), this.getCobroService(),
                    accountNames, subtotal, descuento, total, montoAplicado, dto, impuestos, partidas, estado);
            dialog.setSubtitle("Modificar Cobro para: " + dto.getClienteNombre());
            if (dialog.loadCobro()) {
                modified = true;
            }
        } else if ("CfdisEmitidos".equals(dto.getTipoDocumento())) {
            List<Integer> ids = this.getFacade().findIngresoIdsByCobro(dto.getId());
            List<IngresoDto> ingresos = this.getFacade().queryIngresos(QueryFilters.filterIn("e.id", ids),
                    Order.toList(Order.asc("e.fechaexpedicion")), -1, -1);
            Map taxesMap = CfdiTaxUtils.groupIngresoTaxesById(ingresos);
            List<Integer> personaIds = new ArrayList<>();
            for (IngresoDto i : ingresos) {
                // Keeps each persona id once, in the order of the ingresos.
                if (!personaIds.contains(i.getPersonaId())) {
                    personaIds.add(i.getPersonaId());
                }
            }
            // Personas matching the collected ids, or having this RFC, are loaded and sorted by
            // name.
            List personas = this.getFacade().queryPersonas(FilterFactory.toList(FilterFactory.or(FilterFactory.in("e.id", personaIds), FilterFactory.eq("e.rfc", "XAXX010101000"))),
                    Order.toList(Order.asc("e.nombre")), -1, -1);
            CobroMultipleDialog dialog = new CobroMultipleDialog(this.getOwnerWindow(),
                    this.getCatalogProvider(), this.getFacade(), this.getCobroService(),
                    accountNames, dto, personas, ingresos, taxesMap);
            if (dialog.loadCobro()) {
                modified = true;
            }
        } else if ("CfdiRecibido".equals(dto.getTipoDocumento())) {
            EgresoDto egreso = this.getFacade().findEgreso(QueryFilters.filterById(dto.getEgresoId()));
            List impuestos = CfdiTaxUtils.parseTaxesFromJson(egreso.getImpuestos());
            List partidas = this.getFacade().queryPartidasEgreso(dto.getEgresoId());
            BigDecimal subtotal = egreso.getSubtotal();
            BigDecimal descuento = NumericUtils.safeBg(egreso.getDescuento());
            BigDecimal total = egreso.getTotal();
            BigDecimal montoAplicado = NumericUtils.ZERO;
            // Unlike CfdiEmitido, a received CFDI never gets a partial check here: montoAplicado
            // stays zero and the state is always COMPLETO.
            EstadoCobro estado = EstadoCobro.COMPLETO;

            CobroDialog2 dialog = new CobroDialog2(this.getOwnerWindow(), this.getCatalogProvider(),
                    this.getFacade(), this.getCobroService(),
                    this.accountNames, subtotal, descuento, total, montoAplicado, dto, impuestos, partidas, estado);
            // Marks the dialog as deducible; this is the only branch that does so.
            dialog.setDeducible(true);
            dialog.setTitle("Modificar Devolución del Proveedor");
            dialog.setSubtitle("Devolución de: " + dto.getClienteNombre());
            if (dialog.loadCobro()) {
                modified = true;
            }
        } else {
            // Covers every tipoDocumento not handled above. Taxes and partidas are gathered per
            // cuenta before the dialog opens.
            List<CuentaPorCobrarMovimientoDto> movimientos = this.getFacade().queryMovimientosByCobro(
                    QueryFilters.filterEq("e.cobrorealizado_id", dto.getId()),
                    Order.toList(Order.asc("e.id")), -1, -1);
            Map taxesByCuenta = new HashedMap();
            Map partidasByCuenta = new HashedMap();
            // Each movement's entry is read with getJSONObject, which throws if the key from
            // getMovimientoKey is missing, so impuestosMxn must hold an object for every movement
            // of the cobro.
            JSONObject impuestosJson = new JSONObject(dto.getImpuestosMxn());
            List<Integer> cuentaIds = new ArrayList<>();
            for (CuentaPorCobrarMovimientoDto m : movimientos) {
                cuentaIds.add(m.getCuentaId());
                // A positive cuentaIngresoId sends the cuenta to the ingreso branch. Zero or
                // negative treats it as a venta, looked up by cuentaVentaId.
                if (m.getCuentaIngresoId() > 0) {
                    List impuestos = CfdiTaxUtils.parseTaxesFromJson(
                            this.getFacade().findIngreso(QueryFilters.filterById(m.getCuentaIngresoId())).getImpuestos());
                    List partidas = this.getFacade().queryPartidas(QueryFilters.filterEq("e.ingreso_id", m.getCuentaIngresoId()),
                            Order.toList(Order.asc("e.id")), -1, -1);

                    taxesByCuenta.put(m.getCuentaId(), impuestos);
                    partidasByCuenta.put(m.getCuentaId(), partidas);
                } else {
                    VentaDto venta = this.getFacade().findVenta(QueryFilters.filterById(m.getCuentaVentaId()));
                    List partidas = this.getFacade().queryVentaPartidas(QueryFilters.filterEq("e.venta_id", m.getCuentaVentaId()),
                            null, -1, -1);
                    taxesByCuenta.put(m.getCuentaId(), CfdiTaxUtils.getVentaTaxes(venta));
                    partidasByCuenta.put(m.getCuentaId(), CurrencyUtils.toPartidaList(partidas));
                }
                // carga el importe en MXN
                JSONObject movJson = impuestosJson.getJSONObject(CurrencyUtils.getMovimientoKey(m));
                // pag_mxn is taken out of the movement's JSON so that what is handed to
                // setImpuestosJson no longer carries it. Without it, the MXN amount is the plain
                // importePagado.
                if (movJson.has("pag_mxn")) {
                    m.setImportePagadoMxn(movJson.getBigDecimal("pag_mxn"));
                    movJson.remove("pag_mxn");
                } else {
                    m.setImportePagadoMxn(m.getImportePagado());
                }
                m.setImpuestosJson(movJson);
            }
            // carga las cuentas por cobrar
            Map cuentas = this.getFacade().queryCuentas(QueryFilters.filterIn("e.id", cuentaIds),
                    Order.toList(Order.asc("e.fecha")), -1, -1).stream()
                    .collect(Collectors.toMap(c -> c.getId(), c -> c));

            // Any tipoDocumento not matched above other than CxC goes to the factoraje dialog,
            // together with the pago found by the cobro's egreso id.
            if ("CxC".equals(dto.getTipoDocumento())) {
                CobroDialog dialog2 = new CobroDialog(this.getOwnerWindow(), this.getCatalogProvider(),
                        this.getFacade(), this.getCobroService(),
                        this.accountNames,
                        cuentas,
                        this.printer.getMonedasValidas(),
                        taxesByCuenta, partidasByCuenta);
                dialog2.setTitle("Capturar Cobro");
                dialog2.setSubtitle("Modificar cobro de: " + dto.getClienteNombre());
                if (dialog2.loadCobro(dto, movimientos)) {
                    modified = true;
                }
            } else {
                PagoRealizadoDto pago = this.getFacade().findPagoRealizado(QueryFilters.filterEq("e.egreso_id", dto.getEgresoId()));
                CobroFactorajeDialog dialog3 = new CobroFactorajeDialog(this.getOwnerWindow(),
                        this.getCatalogProvider(),
                        this.getFacade(), this.getCobroService(),
                        this.accountNames, cuentas,
                        this.printer.getMonedasValidas(),
                        taxesByCuenta, partidasByCuenta);
                dialog3.setSubtitle("Modificar cobro para : " + dto.getClienteNombre());
                if (dialog3.loadCobro(dto, movimientos, pago)) {
                    modified = true;
                }
            }
        }
        // Reloads the cobro by id so the row shows what was stored, then reselects the row that
        // was selected on entry.
        if (modified) {
            // actualiza la tabla y el objeto
            CobroRealizadoDto cobro = this.getFacade().findCobroRealizado(QueryFilters.filterById(dto.getId()));
            this.getTable().getPojoModel().updatePojo(cobro);
            this.getTable().clearSelection();
            this.getTable().setRowSelectionInterval(selectedRow, selectedRow);
        }
    }

    /**
     * Refreshes the selected rows from the facade only after the confirmation dialog reports
     * success; if it does not, the table is left as is.
     */
    final void actualizarPojos() {
        List<CobroRealizadoDto> cobros = getSelectedCobros();
        initAccountNames();
        ConfirmacionActualizacion dialog = new ConfirmacionActualizacion(getOwnerWindow(),
                getCobroService(), getFacade(), cobros, null, accountNames);
        if (dialog.confirm()) {
            // actualiza los cobros
            for (CobroRealizadoDto dto : cobros) {
                CobroRealizadoDto cobro = this.getFacade().findCobroRealizado(QueryFilters.filterById(dto.getId()));
                this.getTable().getPojoModel().updatePojo(cobro);
            }
        }
    }

    @Override
    protected void eliminar() {
        // Anything other than OK, including closing the dialog, cancels the deletion.
        if (JOptionPane.showConfirmDialog(this.getOwnerWindow(), "¿Eesea eliminar los cobros seleccionados?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // Each cobro is deleted in the service before its row is removed. If a deletion throws,
        // the cobros already processed stay deleted and the rest stay listed.
        for (CobroRealizadoDto dto : getSelectedCobros()) {
            this.getCobroService().deleteCobro(dto.getId());
            this.getTable().getPojoModel().deletePojo(dto);
        }
    }
}
