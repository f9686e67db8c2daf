/*
 * Specialises the income editor for payment receipts. The constructor maps each origin receipt in
 * extras "ingresos" to a prior payment movement, rejecting origins with no outstanding balance or,
 * when editing, whose latest payment belongs to another receipt. buildPanel adds a payments tab
 * that cargarValores fills from extras "pagos". guardar validates, collects those payment rows
 * with the related CFDIs, and inserts or updates through the config store. agregarRelacionados
 * appends receipts picked in a search dialog and refuses UUIDs that are already listed.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.dialogs2.SearchInvoiceDialog;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class PaymentCfdiPanel extends IngresoEditorPanel {
	Set<Integer> selectedIds;
	/**
	 * Keyed by origin receipt id. A null value means no earlier movement applies: either the
	 * origin has none, or the payment being edited is its only movement.
	 */
	Map<Integer,MovimientoPagoIngresoDto> pagosByIngreso;
	PojoTable pagosTable;
	int tempId=-1;
	public PaymentCfdiPanel(Window owner,CatalogoCache catalogos,IngresoDto ingreso,List<PartidaIngresoDto> partidasOriginales,Map<String,Object> extras,List<PersonaDto> clientesCat,List<String> metodosPago) {
		super(owner, catalogos, ingreso, partidasOriginales, extras, null, clientesCat,null,false,false,false,Collections.EMPTY_LIST,metodosPago,Collections.EMPTY_LIST);
		selectedIds=new HashSet<Integer>();		
		pagosByIngreso=new HashMap<Integer,MovimientoPagoIngresoDto>();
		// Without an "ingresos" entry the map stays empty and none of the origin checks run.
		if (extras.containsKey("ingresos")) {
			List<IngresoDto> ingresos=(List<IngresoDto>)extras.get("ingresos");
			// Por cada CFDI origen se toma su ultimo movimiento de pago (o el anterior si se edita el pago)
			for (IngresoDto ingresoOrigen:ingresos) {
				List<MovimientoPagoIngresoDto> movimientos=(List<MovimientoPagoIngresoDto>)catalogos.getParametros().getMovimientosPago(ingresoOrigen.getId());
				// An origin with no movements is recorded as null and skips both checks below.
				if (movimientos.size()==0) {
					pagosByIngreso.put(ingresoOrigen.getId(), null);
				} else {
					// When editing (id above zero), the payment that owns movement 0 must be this
					// receipt; otherwise the edit is refused, naming the origin's series and
					// folio.
					if (ingreso.getId()>0) {
						PagoIngresoDto pago=catalogos.getParametros().getPagoIngreso(AppHelpers.FilterBuilder.filterById(movimientos.get(0).getPagoIngresoId()));
						if (pago.getIngresoId()!=ingreso.getId()) {
							throw new RuntimeException("No se puede modificar el CFDI de Pago por que no representa el último pago/abono del CFDI original "+ingresoOrigen.getSerie()+ingresoOrigen.getFolio());
						}
					}
					MovimientoPagoIngresoDto movimiento=movimientos.get(0);
					if (ingreso.getId()==0) {
						// For a new payment, movement 0 is the starting point, and an origin whose
						// outstanding balance on it is zero is refused.
						if (NumericUtils.eqZero(movimiento.getSaldoInsoluto())) {
							throw new RuntimeException("El CFDI "+ingresoOrigen.getSerie()+ingresoOrigen.getFolio()+" no tiene saldo pendiente");
						} else {
							pagosByIngreso.put(ingresoOrigen.getId(), movimiento);
						}						
					} else {
						// The check above makes movement 0 this payment's own, so the one before
						// it (index 1) is kept, or null if this payment was the first.
						pagosByIngreso.put(ingresoOrigen.getId(), movimientos.size()>1?movimientos.get(1):null);
					}
				}				
			}
		}
	}
	protected JComponent buildPanel() {
		List<PojoColumn> columnas=new ArrayList<PojoColumn>();
		columnas.add(new DefaultPojoColumn("fechaPago","Fecha","Fecha de pago",FormatUtils.TimestampSatFormat));
		columnas.add(new DefaultPojoColumn("formaPago","Forma","Forma de pago"));
		columnas.add(new DefaultPojoColumn("moneda","Moneda"));
		columnas.add(new DefaultPojoColumn("tipoCambio","Cambio","Tipo de cambio",FormatUtils.MillionFormatSixDigits));
		columnas.add(new DefaultPojoColumn("monto","Monto","Monto pagado",FormatUtils.MillionFormatSixDigits));
		columnas.add(new DefaultPojoColumn("numeroOperacion","No. Operación"));
		columnas.add(new DefaultPojoColumn("cuentaEmisorCuenta","Cuenta Emisor"));
		columnas.add(new DefaultPojoColumn("cuentaEmisorBancoNombre","Banco Emisor"));
		columnas.add(new DefaultPojoColumn("cuentaReceptorCuenta","Cuenta Destino"));
		columnas.add(new DefaultPojoColumn("cuentaReceptorBancoNombre","Banco Destino"));
		// Columns are bound by property name to PagoIngresoDto, and the exchange-rate and amount
		// columns use the six-decimal formatter.
		pagosTable=new PojoTable(PagoIngresoDto.class,columnas.toArray(new PojoColumn[columnas.size()]),false,false);
		pagosTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	    pagosTable.setPreferredScrollableViewportSize(new Dimension(120,20));
	    pagosTable.setSortingType(PojoTable.SORTING_DISABLED);
	    JScrollPane scrollTableArticulos=new JScrollPane(pagosTable);
	    // getParent() is the scroll pane's viewport only once the JScrollPane above wraps the
	    // table, so this line must stay after it; it paints the area below the rows white.
	    pagosTable.getParent().setBackground(Color.white);
	    
	    JPanel panelArticulos=new JPanel(new MigLayout("insets 10","[][][][fill,grow]","[fill,grow]"));
	    panelArticulos.add(scrollTableArticulos,"span, grow");
	    
		// Assigns the inherited tabs field; tabs appear in insertion order, so payments come last,
		// after the voucher and related-CFDI tabs.
		tabs=new JTabbedPane();		
		tabs.addTab("Comprobante", ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"),crearPestanaComprobante(),"Capturar la información del comprobante");
		tabs.addTab("CFDI's Relacionados", ResourceUtils.getImage("com/famfamfam/silk/transmit.png"),crearPestanaRelacionados(),"CFDI's relacionados al nuevo CFDI");
		tabs.addTab("Pagos Recibidos", ResourceUtils.getImage("com/famfamfam/silk/money.png"),panelArticulos,"Capturar los pagos recibidos");
		
		JPanel panelContenedor=new JPanel(new MigLayout("insets 10","[fill,grow]","[fill,grow]10[]"));
		panelContenedor.add(tabs,"wrap");
		// "grow 0" keeps the button panel at its preferred size, centred under the tabs.
		panelContenedor.add(crearPanelBotones(),"grow 0, al center");
		return panelContenedor;
	}
	protected JPanel crearPanelPartidas() {
		List<PojoColumn> columnas=new ArrayList<PojoColumn>();
		columnas.add(new DefaultPojoColumn("codigoSat","Código SAT"));
		columnas.add(new DefaultPojoColumn("unidadSat","Unidad SAT"));
		columnas.add(new DefaultPojoColumn("descripcion","Descripción"));
		columnas.add(new DefaultPojoColumn("cantidad","Cantidad",FormatUtils.MillionFormatSixDigits));
		columnas.add(new DefaultPojoColumn("costoUnitario","Costo","Costo unitario",FormatUtils.MillionFormatSixDigits));
		columnas.add(new DefaultPojoColumn("importe","Importe","Importe total",FormatUtils.MillionFormatSixDigits));		
		// Same table setup as the payments table, here bound to PartidaIngresoDto and assigned to
		// the inherited partidas field.
		partidas=new PojoTable(PartidaIngresoDto.class,columnas.toArray(new PojoColumn[columnas.size()]),false,false);
		partidas.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	    partidas.setPreferredScrollableViewportSize(new Dimension(120,20));
	    partidas.setSortingType(PojoTable.SORTING_DISABLED);
	    JScrollPane scrollTableArticulos=new JScrollPane(partidas);
	    partidas.getParent().setBackground(Color.white);
	    JPanel panelArticulos=new JPanel(new MigLayout("insets 0","[fill,grow]","[150,fill,grow]"));	    
	    panelArticulos.add(scrollTableArticulos,"grow");
	    return panelArticulos;
	}
	@Override
	public void cargarValores() {
		super.cargarValores();
		// Unchecked cast: the "pagos" extra must be a list of PagoIngresoDto, since guardar later
		// casts each row back to that type.
		List<PagoIngresoDto> pagos=(List<PagoIngresoDto>)extras.get("pagos");
		pagosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(pagos));
	}
	@Override
	protected void guardar() {
		// validar runs before the row check, so its errors are reported first.
		validar();
		if (pagosTable.getRowCount()==0) {
			throw new RuntimeException("Debe capturar al menos un pago");
		}
		List<PagoIngresoDto> pagos=new ArrayList<PagoIngresoDto>();
		// Sorting is disabled on this table, so row index i here is also the model's index i.
		for (int i=0;i<pagosTable.getRowCount();i++) {
			pagos.add((PagoIngresoDto)pagosTable.getPojoModel().getPojo(i));
		}
		List<CfdiRelacionadoDto> relacionadosDto=getRelacionados();
		// An id of 0 marks a receipt not yet stored. The id returned by the insert is written
		// back, so a second save takes the update branch.
		if (ingreso.getId()==0) {
			int ingresoId=catalogos.getConfigStore().insertarCfdiPago(ingreso, partidasOriginales, relacionadosDto,pagos);
			ingreso.setId(ingresoId);
		} else {
			catalogos.getConfigStore().actualizarCfdiPago(ingreso, partidasOriginales, relacionadosDto,pagos);
		}
	}
	protected void agregarRelacionados() {
		PersonaDto cliente=clienteSelector.getSelectedPersona();
		if (cliente==null) {
			throw new RuntimeException("Seleccione un cliente primero");
		}
		// The search is limited to the selected customer's receipts that have an XML id and whose
		// tipocomprobante is "pago".
		SearchInvoiceDialog dialogo=new SearchInvoiceDialog(this, catalogos.getParametros(), cliente, AppHelpers.CurrencyUtils.combineFilters(new Filter[]{FilterFactory.notNull("e.xml_id"),FilterFactory.eq("e.tipocomprobante", "pago")}), true);
		boolean searched=dialogo.search((String)null);
		if (searched) {
			List<IngresoDto> vouchers=dialogo.getSelectedVouchers();
			// Holds the UUIDs already in the related table. A picked voucher matching one aborts
			// the loop with an exception, and vouchers inserted earlier in the same loop stay in
			// the table.
			Set<String> uuids=new HashSet<String>();
			for (int i=0;i<relacionados.getRowCount();i++) {
				CfdiRelacionadoDto relacionado=(CfdiRelacionadoDto)relacionados.getPojoModel().getPojo(i);
				uuids.add(relacionado.getDestinoUuid());
			}
			for (IngresoDto voucher:vouchers) {
				if (uuids.contains(voucher.getUuid())) {
					throw new RuntimeException("El UUID "+voucher.getUuid()+" ya fué agregado");
				}
				CfdiRelacionadoDto relacionado=new CfdiRelacionadoDto();
				// Pre-decrementing the shared tempIdPartidas counter gives each new row an id one
				// below the last id it handed out.
				relacionado.setId(--tempIdPartidas);
				relacionado.setDestinoId(voucher.getId());
				relacionado.setDestinoFechaExpedicion(voucher.getFechaExpedicion());
				// trimToEmpty treats a null series or folio as empty, so a voucher with folio 120
				// and no series shows as "120".
				relacionado.setDestinoSerieFolio(StringUtils.trimToEmpty(voucher.getSerie())+StringUtils.trimToEmpty(voucher.getFolio()));
				relacionado.setDestinoStatus(voucher.getStatus());
				relacionado.setDestinoUuid(voucher.getUuid());
				relacionados.getPojoModel().insertPojo(relacionado);
			}
		}
	}
}
