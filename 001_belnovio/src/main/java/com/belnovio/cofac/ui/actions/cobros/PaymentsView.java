package com.belnovio.cofac.ui.actions.cobros;

import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.Polizas.actions.PolizaFormPanel;
import com.belnovio.cofac.Con.Polizas.actions.TipoPoliza;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.BasesImpuestos;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.PolizaTemplates;
import com.belnovio.cofac.util2.PolizaUtils;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JTable;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.util.Assert;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.payroll.ledger.taxes.TaxAmounts;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import java.awt.Color;
import java.io.File;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javax.swing.JComboBox;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.json.JSONArray;

/**
 * Paged table of PagoRealizadoDto rows. It listens for property changes.
 */
public class PaymentsView extends PojoPagedPanel<PagoRealizadoDto> implements PropertyChangeListener {
	private static final String TotalLiteral = "__Total__";
	private static final String CxpLiteral = "CancelacionPasivo";
	private static final String GastoLiteral = "Gasto";

	/**
	 * Builds one unified Egreso poliza from the selected payments and opens it in PolizaFormPanel.
	 * At least one payment must be selected, since get(0) throws on an empty selection. All
	 * payments must share a currency. Any validation failure throws before the panel opens.
	 */
	final void goToPreviousPage() {
		//Obtenemos el tipo consecutivo
		String tipoConsecutivo = getBusinessService().getStringParam("__031__");
		// The consecutive type must be exactly "Ejercicio" or "Periodo". Otherwise Assert throws
		// IllegalArgumentException with this message.
		Assert.isTrue(tipoConsecutivo.equals("Ejercicio") || tipoConsecutivo.equals("Periodo"), "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");

		List<PagoRealizadoDto> selectedDtos = getSelectedDtos();
		// The first payment sets the currency. All others are normalised the same way, so a peso
		// amount compares equal to "MXN".
		final String moneda = CfdiReportUtils.currencyOrMxn(selectedDtos.get(0).getMoneda(), selectedDtos.get(0).getTipoCambio());
		//verificamos que todos los pagos sean de la misma moneda
		for (PagoRealizadoDto dto : selectedDtos) {
			if (!moneda.equals(CfdiReportUtils.currencyOrMxn(dto.getMoneda(), dto.getTipoCambio()))) {
				throw new RuntimeException("La moneda debe ser la misma en todos los cobros seleccionados");
			}
		}
		//Ordenamos por fecha de pago
		selectedDtos.sort((pr1, pr2) -> pr1.getFechaPago().compareTo(pr2.getFechaPago()));
		final boolean incluyeRetencionesSeparadas = getBusinessService().getBooleanParam("__038__");
		final boolean incluyeRetencionesTotal = getBusinessService().getBooleanParam("__140__");
		final JSONObject objectParams = getCompanyService().getJsonParam("__157__");
		final PolizaTemplates polizaTemplates = new PolizaTemplates(objectParams, "Egreso");
		//Todos los tipos poliza se usará para seleccionar el tipo poliza a utilizar
		final List tipoPolizaList = getBusinessService().findTiposPoliza();
		Collections.sort(tipoPolizaList, new NaturalOrderComparator());

		//Cuentas contables activas ordenadas por cuenta
		final List cuentaContableDtos = getBusinessService().findCuentasContables(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.inactiva", Boolean.FALSE)}), CollectionUtils.toList(new Order[]{Order.asc("e.cuenta")}), -1, -1);
		//Para reutilizar los templates de pago por beneficiario
		Map<Integer, Map> pagoMovimientoMap = new HashMap<>();
		//Movimientos unificados por clave
		Map<String, PolizaMovimientoDto> unificadoMovimientoMap = new HashMap<>();
		//Listas para cada sección de la póliza
		List<PolizaMovimientoDto> movimientosCompensacionCxP = new ArrayList<>();
		List<PolizaMovimientoDto> movimientosCompensacionCxPImpuestos = new ArrayList<>();
		List<PolizaMovimientoDto> movimientosSubtotalGasto = new ArrayList<>();
		List<PolizaMovimientoDto> movimientosTrasladosRetenciones = new ArrayList<>();
		List<PolizaMovimientoDto> movimientosTotalGasto = new ArrayList<>();
		List<PolizaMovimientoDto> movimientosExtrasGasto = new ArrayList<>();
		for (int i = 0; i < selectedDtos.size(); i++) {
			final PagoRealizadoDto pagoRealizadoDto = selectedDtos.get(i);
			//Dependiendo del tipo documento (CxP u otro) se generan distintos movimientos
			if ("CxP".equals(pagoRealizadoDto.getTipoDocumento())) {
				//Obtenemos todos los movimientos de CxP de este pago
				List<CuentaPorPagarMovimientoDto> cuentaPorPagarMovimientoDtos = getBusinessService().findCxpMovimientos(FilterBuilders.fieldFilter("e.pagorealizado_id", Integer.valueOf(pagoRealizadoDto.getId())), null, -1, -1);
				//todas las CxP deben estar contabilizadas y sin póliza de cancelación
				for (CuentaPorPagarMovimientoDto movimientoCxP : cuentaPorPagarMovimientoDtos) {
					// A zero poliza id means the CxP liability was never posted. Any positive
					// cancellation id means it was already cancelled. Either case stops the whole
					// poliza.
					if (movimientoCxP.getCuentaPolizaPasivoId() == 0) {
						throw new RuntimeException("Alguna CxP en el pago no ha sido contabilizada");
					}
					if (movimientoCxP.getCuentaPolizaCancelacionId() > 0) {
						throw new RuntimeException("Alguna CxP en el pago tiene póliza de cancelación de pasivo");
					}
				}
				// Only the first CxP movement's origin is checked. An empty movement list fails
				// here on get(0).
				if (!"CfdiRecibido".equals(cuentaPorPagarMovimientoDtos.get(0).getCuentaOrigen())) {
					throw new RuntimeException("El pago de una cuenta de nómina no se puede unificar");
				}
				List<String> currentCfdiMoneda = new ArrayList<>();
				for (CuentaPorPagarMovimientoDto cuentaPorPagarMovimientoDto : cuentaPorPagarMovimientoDtos) {
					if (CfdiReportUtils.isPesoAmount(cuentaPorPagarMovimientoDto.getCuentaCfdiMoneda(), cuentaPorPagarMovimientoDto.getCuentaCfdiTipoCambio())) {
						CfdiReportUtils.addIfNotNullAndFlag(currentCfdiMoneda, !currentCfdiMoneda.contains("MXN"), "MXN");
					} else {
						CfdiReportUtils.addIfNotNullAndFlag(currentCfdiMoneda, !currentCfdiMoneda.contains(cuentaPorPagarMovimientoDto.getCuentaCfdiMoneda()), cuentaPorPagarMovimientoDto.getCuentaCfdiMoneda());
					}
				}
				//Para actualizar el tipo de cambio en moneda extranjera, tenemos que revisar si una CxP es en MXN
				if (currentCfdiMoneda.size() > 1) {
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos que amparen cuentas de dos o más monedas diferentes " + currentCfdiMoneda.get(0) + " y " + currentCfdiMoneda.get(1) + ". Contacte a Sistemas Ejemplo para una solución.");
				}
				// remove returns true only if "MXN" was collected. Afterwards the list holds at
				// most one foreign currency, and it is empty for a pure MXN debt.
				boolean cfdiMxn = currentCfdiMoneda.remove("MXN");
				if (cfdiMxn && !"MXN".equals(moneda)) {
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos en moneda extranjera cuando la deuda se contrajo en pesos mexicanos. Contacte a Sistemas Ejemplo para una solución.");
				}
				if (!"MXN".equals(moneda) && currentCfdiMoneda.size() == 1 && !currentCfdiMoneda.get(0).equals(moneda)) {
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos que amparen una moneda extranjera y el pago sea con otra moneda extranjera. Contacte a Sistemas Ejemplo para una solución.");
				}
				//obtenemos todos los ids de CxP y sus egresos origen
				List<Integer> cxpIds = new ArrayList<>();
				List<Integer> egresoIds = new ArrayList<>();
				for (CuentaPorPagarMovimientoDto cuentaPorPagarMovimientoDto : cuentaPorPagarMovimientoDtos) {
					cxpIds.add(cuentaPorPagarMovimientoDto.getCuentaId());
					egresoIds.add(cuentaPorPagarMovimientoDto.getCuentaEgresoId());
				}
				//Obtenemos todos los egresos correspondientes a todas las CxP para poder obtener los impuestos agrupados
				List<EgresoDto> egresoDtos = getBusinessService().findEgresos(FilterBuilders.fieldFilter("e.id", egresoIds), CollectionUtils.toList(new Order[]{Order.asc("e.fechaexpedicion")}), -1, -1);
				Map<Integer, List<CfdiImpuestoDto>> impuestosEgresosMap = TaxUtils.taxesByEgresoId(egresoDtos);
				//obtenemos el nombre de todos los impuestos trasladados y retenciones
				List<String> trasladosNames = new ArrayList<>();
				List<String> retencionesNames = new ArrayList<>();
				Map<String, CfdiImpuestoDto> impuestosMap = new HashMap<>();
				for (Integer egresoId : egresoIds) {
					// egresoIds may repeat when several CxP share an egreso. The contains checks
					// keep each tax name once, in first-seen order, and that order sets the order
					// of the tax movements.
					for (CfdiImpuestoDto cfdiImpuestoDto : impuestosEgresosMap.get(egresoId)) {
						if ("Traslado".equals(cfdiImpuestoDto.getTipo()) && !trasladosNames.contains(cfdiImpuestoDto.getNombreUnico())) {
							trasladosNames.add(cfdiImpuestoDto.getNombreUnico());
							impuestosMap.put(cfdiImpuestoDto.getNombreUnico(), cfdiImpuestoDto);
						} else if ("Retension".equals(cfdiImpuestoDto.getTipo()) && !retencionesNames.contains(cfdiImpuestoDto.getNombreUnico())) {
							retencionesNames.add(cfdiImpuestoDto.getNombreUnico());
							impuestosMap.put(cfdiImpuestoDto.getNombreUnico(), cfdiImpuestoDto);
						}
					}
				}
				//Letra de los egresos para el pago
				Map<Integer, EgresoDto> egresoIdMap = new HashMap<>();
				// Labels are joined with ", " in fechaexpedicion order, because the egresos were
				// queried in that order.
				StringBuilder egresoLeteraBuilder = new StringBuilder();
				for (EgresoDto egresoDto : egresoDtos) {
					if (egresoLeteraBuilder.length() > 0) {
						egresoLeteraBuilder.append(", ");
					}
					egresoLeteraBuilder.append(CfdiReportUtils.egresoLabel(egresoDto));
					egresoIdMap.put(egresoDto.getId(), egresoDto);
				}
				//obtenemos todos los beneficiarios de las CxP
				List<Integer> beneficiarios = new ArrayList<>();
				for (CuentaPorPagarMovimientoDto cuentaPorPagarMovimientoDto : cuentaPorPagarMovimientoDtos) {
					if (!beneficiarios.contains(cuentaPorPagarMovimientoDto.getCuentaBeneficiarioId())) {
						beneficiarios.add(cuentaPorPagarMovimientoDto.getCuentaBeneficiarioId());
					}
				}
				//Para agrupar los movimientos según la agrupación deseada, cada lista de cada agrupación será distinta
				Map groupPolizaTemplateCxp = PolizaUtils.indexRelaciones(getBusinessService().findPolizaTemplates(CollectionUtils.toList(new Filter[]{FilterFactory.or(FilterFactory.in("e.persona_id", beneficiarios), FilterFactory.isNull("e.persona_id")), FilterFactory.eq("e.tipopoliza", Integer.valueOf(3)), FilterFactory.eq("e.agrupacion", "cxp")}), null, -1, -1));
				Map groupPolizaTemplatePago = PolizaUtils.indexRelaciones(getBusinessService().findPolizaTemplates(CollectionUtils.toList(new Filter[]{FilterFactory.or(FilterFactory.eq("e.persona_id", Integer.valueOf(pagoRealizadoDto.getBeneficiarioId())), FilterFactory.isNull("e.persona_id")), FilterFactory.eq("e.tipopoliza", Integer.valueOf(2)), FilterFactory.eq("e.agrupacion", "pago")}), null, -1, -1));

				//El json de impuestos tiene todas las partes de los impuestos incluyendo las retenciones
				JSONObject jsonObject = new JSONObject(pagoRealizadoDto.getImpuestosMxn());
				// Only three currency combinations pass the earlier checks. Mode 1 is a debt in
				// MXN paid in MXN. Mode 2 is a foreign-currency debt paid in MXN. Mode 3 is a
				// foreign-currency debt paid in that same currency.
				int dynamicMode = 0;
				if (cfdiMxn && "MXN".equals(moneda)) {
					dynamicMode = 1; // toda la cuenta se cubre en pesos
				} else if (!cfdiMxn && "MXN".equals(moneda)) {
					dynamicMode = 2; // se realiza en pesos el pago de un cfdi de moneda extranjera
				} else {
					dynamicMode = 3; // se realiza en moneda extranjera el pago del cfdi en moneda extranjera
				}
				//Importes acumulados por beneficiario
				Map<Integer, BigDecimal> cxpImpMxnCambioMoneda = new HashMap<>();
				Map<Integer, BigDecimal> cxpSubtotalCambioMoneda = new HashMap<>();
				Map<String, BigDecimal> baseItemNameMap = null;
				Map<String, BigDecimal> itemNameMap = new HashMap<>();
				if (dynamicMode == 1) {
					for (CuentaPorPagarMovimientoDto cuentaPorPagarMovimientoDto : cuentaPorPagarMovimientoDtos) { //Del mismo tipo de cambio tanto para impuestos como el total
						BigDecimal cambioMoneda = NumericUtils.safeBg(cxpSubtotalCambioMoneda.get(cuentaPorPagarMovimientoDto.getCuentaBeneficiarioId()));
						BigDecimal nuevoCambioMoneda = NumericUtils.bgAdd(cambioMoneda, cuentaPorPagarMovimientoDto.getImportePagado());
						List<CfdiImpuestoDto> cfdiImpuestoDtos = impuestosEgresosMap.get(cuentaPorPagarMovimientoDto.getCuentaEgresoId());
						//Obtenemos los impuestos de json de impuestos convertidos a MXN, segun el egreso origen de la CxP
						JSONObject jo = TaxUtils.getCuentaEgresoJson(cuentaPorPagarMovimientoDto, jsonObject);
						for (CfdiImpuestoDto cfdiImpuestoDto : cfdiImpuestoDtos) {
							if (jo.has(cfdiImpuestoDto.getNombreUnico())) {
								//agrupamos por nombreUnico
								BigDecimal impuestoMxn = jo.getBigDecimal(cfdiImpuestoDto.getNombreUnico());
								BigDecimal savedImporte = NumericUtils.safeBg(itemNameMap.get(cfdiImpuestoDto.getNombreUnico()));
								itemNameMap.put(cfdiImpuestoDto.getNombreUnico(), NumericUtils.bgAdd(impuestoMxn, savedImporte));
								//Si las retenciones no van separadas, se suman al importe de la CxP
								if (!incluyeRetencionesSeparadas && "Retension".equals(cfdiImpuestoDto.getTipo())) {
									nuevoCambioMoneda = NumericUtils.bgAdd(nuevoCambioMoneda, impuestoMxn);
								}
							}
						}
						cxpSubtotalCambioMoneda.put(cuentaPorPagarMovimientoDto.getCuentaBeneficiarioId(), nuevoCambioMoneda);
					}
					//Creamos un movimiento por cada beneficiario
					for (Integer beneficiarioId : beneficiarios) {
						BigDecimal importeMxn = cxpSubtotalCambioMoneda.get(beneficiarioId);
						// The key includes the beneficiary, so each beneficiary keeps its own CxP
						// total movement even when it appears in several selected payments.
						String item = "@__Total__";
						String unificadoKey = CxpLiteral + "-" + item + "-" + beneficiarioId;
						PolizaMovimientoDto cxpMov = unificadoMovimientoMap.get(unificadoKey);
						if (cxpMov == null) {
							cxpMov = PolizaUtils.pagoMovimiento(groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, item, 0, egresoLeteraBuilder.toString(), importeMxn, null);
							movimientosCompensacionCxP.add(cxpMov); //Agregamos a la sección cxp
							unificadoMovimientoMap.put(unificadoKey, cxpMov);
						} else {
							PolizaUtils.addPagoCargo(cxpMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, item, egresoLeteraBuilder.toString(), importeMxn);
						}
					}
					//Cargamos todos los impuestos de los traslados
					for (String trasladoName : trasladosNames) {
						BigDecimal importeMxn = itemNameMap.get(trasladoName);
						CfdiImpuestoDto cfdiImpuestoDto = impuestosMap.get(trasladoName);
						String item = "@" + PolizaUtils.impuestoLabel(cfdiImpuestoDto.getSiglas(), cfdiImpuestoDto.getTipo());
						// Tax keys carry no beneficiary, so one movement per tax label collects
						// that tax from every CxP payment.
						String unificadoKey = CxpLiteral + "-" + item;
						PolizaMovimientoDto impuestosMov = unificadoMovimientoMap.get(unificadoKey);
						if (impuestosMov == null) {
							impuestosMov = PolizaUtils.pagoMovimientoAbono(groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, item, 0, egresoLeteraBuilder.toString(), importeMxn, null);
							movimientosCompensacionCxPImpuestos.add(impuestosMov); //Agregamos a la sección cxp
							unificadoMovimientoMap.put(unificadoKey, impuestosMov);
						} else {
							PolizaUtils.addPagoAbono(impuestosMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, item, egresoLeteraBuilder.toString(), importeMxn);
						}
					}
					//agregamos los impuestos de las retenciones siempre y cuando la opción de retenciones separadas esté encendida
					if (incluyeRetencionesSeparadas) {
						for (String retencionName : retencionesNames) {
							BigDecimal importeMxn = itemNameMap.get(retencionName);
							CfdiImpuestoDto cfdiImpuestoDto = impuestosMap.get(retencionName);
							String item = "@" + PolizaUtils.impuestoLabel(cfdiImpuestoDto.getSiglas(), cfdiImpuestoDto.getTipo());
							String unificadoKey = CxpLiteral + "-" + item;
							PolizaMovimientoDto retencionMov = unificadoMovimientoMap.get(unificadoKey);
							if (retencionMov == null) {
								retencionMov = PolizaUtils.pagoMovimiento(groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, item, 0, egresoLeteraBuilder.toString(), importeMxn, null);
								movimientosCompensacionCxPImpuestos.add(retencionMov); //Agregamos a la sección cxp
								unificadoMovimientoMap.put(unificadoKey, retencionMov);
							} else {
								PolizaUtils.addPagoCargo(retencionMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, item, egresoLeteraBuilder.toString(), importeMxn);
							}
						}
					}
					//baseItemNameMap no será usado en en este modo
				} else {
					// In modes 2 and 3, taxes are prorated per CxP instead of read from the
					// payment's MXN JSON. baseItemNameMap keeps the CFDI-currency amounts and
					// itemNameMap the MXN amounts.
					baseItemNameMap = new HashMap<>(); //impuestos en la moneda del egreso
					itemNameMap = new HashMap<>();     //impuestos con el tipo de cambio del egreso
					for (CuentaPorPagarMovimientoDto cuentaPorPagarMovimientoDto : cuentaPorPagarMovimientoDtos) {
						EgresoDto egresoDto = egresoIdMap.get(cuentaPorPagarMovimientoDto.getCuentaEgresoId()); //se necesita el total del egreso original
						//Porcentaje pagado: Monto Aplicación / Total Egreso
						BigDecimal pagoPercent = NumericUtils.bgPercentOf(cuentaPorPagarMovimientoDto.getImportePagado(), egresoDto.getTotal());
						BigDecimal importePagado = cuentaPorPagarMovimientoDto.getImportePagado();
						// The CxP amount is converted with the CxP's CFDI exchange rate, while the
						// taxes below use the egreso's rate.
						BigDecimal importePagadoMxn = NumericUtils.bgMuliply(cuentaPorPagarMovimientoDto.getImportePagado(), cuentaPorPagarMovimientoDto.getCuentaCfdiTipoCambio());
						//Cada cfdi se pudo haber emitido en diferentes monedas
						for (CfdiImpuestoDto cfdiImpuestoDto : impuestosEgresosMap.get(cuentaPorPagarMovimientoDto.getCuentaEgresoId())) {
							// Zero taxes never enter baseItemNameMap or itemNameMap. This is why
							// the later loops check containsKey before reading.
							if (NumericUtils.eqZero(cfdiImpuestoDto.getValor())) continue;
							//El impuesto proporcional al pago, en la moneda del egreso y convertido con su tipo de cambio
							BigDecimal importe = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(cfdiImpuestoDto.getValor(), pagoPercent));
							BigDecimal itemImporteMxn = CfdiReportUtils.round2(NumericUtils.bgMuliply(importe, egresoDto.getTipoCambio()));
							BigDecimal baseItemImporte = NumericUtils.safeBg(baseItemNameMap.get(cfdiImpuestoDto.getNombreUnico()));
							baseItemNameMap.put(cfdiImpuestoDto.getNombreUnico(), NumericUtils.bgAdd(baseItemImporte, importe));
							BigDecimal itemImporte = NumericUtils.safeBg(itemNameMap.get(cfdiImpuestoDto.getNombreUnico()));
							itemNameMap.put(cfdiImpuestoDto.getNombreUnico(), NumericUtils.bgAdd(itemImporte, itemImporteMxn));
							//Si las retenciones no van separadas, se suman al importe de la CxP
							if (!incluyeRetencionesSeparadas && "Retension".equals(cfdiImpuestoDto.getTipo())) {
								importePagado = NumericUtils.bgAdd(importePagado, importe);
								importePagadoMxn = NumericUtils.bgAdd(importePagadoMxn, itemImporteMxn);
							}
						}
						// Per beneficiary, the first map sums the paid amount in the CFDI currency
						// and the second sums the MXN amount. Both include retentions only when
						// they are not posted separately.
						BigDecimal savedImporte = NumericUtils.safeBg(cxpImpMxnCambioMoneda.get(cuentaPorPagarMovimientoDto.getCuentaBeneficiarioId()));
						cxpImpMxnCambioMoneda.put(cuentaPorPagarMovimientoDto.getCuentaBeneficiarioId(), NumericUtils.bgAdd(savedImporte, importePagado));
						BigDecimal savedImporteCxC = NumericUtils.safeBg(cxpSubtotalCambioMoneda.get(cuentaPorPagarMovimientoDto.getCuentaBeneficiarioId()));
						cxpSubtotalCambioMoneda.put(cuentaPorPagarMovimientoDto.getCuentaBeneficiarioId(), NumericUtils.bgAdd(savedImporteCxC, importePagadoMxn));
					}
					// With this option, the MXN total goes to one movement per beneficiary, using
					// the same key as mode 1.
					if (incluyeRetencionesTotal) {
						//Creamos un movimiento por cada beneficiario
						for (Integer beneficiarioId : beneficiarios) {
							BigDecimal importeMxn = cxpSubtotalCambioMoneda.get(beneficiarioId);
							String item = "@__Total__";
							String unificadoKey = CxpLiteral + "-" + item + "-" + beneficiarioId;
							PolizaMovimientoDto cxpMov = unificadoMovimientoMap.get(unificadoKey);
							if (cxpMov == null) {
								cxpMov = PolizaUtils.pagoMovimiento(groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, item, 0, egresoLeteraBuilder.toString(), importeMxn, null);
								movimientosCompensacionCxP.add(cxpMov); //Agregamos a la sección cxp
								unificadoMovimientoMap.put(unificadoKey, cxpMov);
							} else {
								PolizaUtils.addPagoCargo(cxpMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, item, egresoLeteraBuilder.toString(), importeMxn);
							}
						}
					} else {
						for (Integer beneficiarioId : beneficiarios) {
							BigDecimal importeCuentasPagadas = cxpImpMxnCambioMoneda.get(beneficiarioId);
							BigDecimal importeMxn = cxpSubtotalCambioMoneda.get(beneficiarioId);
							// Without incluyeRetencionesTotal, the CxP movement is keyed by the
							// CFDI currency rather than by beneficiary. All beneficiaries of that
							// currency accumulate on one movement, which carries the beneficiary
							// of whoever created it.
							String item = "@__Total__" + cuentaPorPagarMovimientoDtos.get(0).getCuentaCfdiMoneda();
							String unificadoKey = CxpLiteral + "-" + item;
							PolizaMovimientoDto cxpMov = unificadoMovimientoMap.get(unificadoKey);
							if (cxpMov == null) {
								cxpMov = PolizaUtils.pagoMovimiento(groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, item, 0, egresoLeteraBuilder.toString(), importeCuentasPagadas, null);
								movimientosCompensacionCxP.add(cxpMov); //Agregamos a la sección cxp
								unificadoMovimientoMap.put(unificadoKey, cxpMov);
							} else {
								PolizaUtils.addPagoCargo(cxpMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, item, egresoLeteraBuilder.toString(), importeCuentasPagadas);
							}
							//Si los montos son iguales, no habrá diferencial cambiario
							if (NumericUtils.eq(importeCuentasPagadas, importeMxn)) {
								continue;
							}
							//De lo contrario se usa el sentido del cargo o del abono segun el diferencial del tipo de cambio
							String diferenciaCambiariaCuenta = "@__Diferencia__" + cuentaPorPagarMovimientoDtos.get(0).getCuentaCfdiMoneda();
							String diferenciaCambiariaKey = CxpLiteral + "-" + diferenciaCambiariaCuenta;
							PolizaMovimientoDto difCambiariaMov = unificadoMovimientoMap.get(diferenciaCambiariaKey);
							if (difCambiariaMov == null) {
								// The direction follows the sign: cargo when importeMxn is larger,
								// abono otherwise. The amount is always the positive gap, for
								// example 120 against 100 gives a cargo of 20.
								if (NumericUtils.gt(importeMxn, importeCuentasPagadas)) { //La diferencia es el primer monto menos el segundo
									BigDecimal difereencial = NumericUtils.bgDel(importeMxn, importeCuentasPagadas);
									difCambiariaMov = PolizaUtils.pagoMovimiento(groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, diferenciaCambiariaCuenta, 0, egresoLeteraBuilder.toString(), difereencial, null);
								} else { //La diferencia es el segundo monto menos el primero
									BigDecimal difereencial = NumericUtils.bgDel(importeCuentasPagadas, importeMxn);
									difCambiariaMov = PolizaUtils.pagoMovimientoAbono(groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, diferenciaCambiariaCuenta, 0, egresoLeteraBuilder.toString(), difereencial, null);
								}
								movimientosCompensacionCxP.add(difCambiariaMov); //Agregamos a la sección cxp
								unificadoMovimientoMap.put(diferenciaCambiariaKey, difCambiariaMov);
							} else {
								// On an existing difference movement, the direction is chosen
								// again per beneficiary. One movement can therefore receive both
								// cargos and abonos.
								if (NumericUtils.gt(importeMxn, importeCuentasPagadas)) { //La diferencia es el primer monto menos el segundo
									BigDecimal difereencial = NumericUtils.bgDel(importeMxn, importeCuentasPagadas);
									PolizaUtils.addPagoCargo(difCambiariaMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, diferenciaCambiariaCuenta, egresoLeteraBuilder.toString(), difereencial);
								} else { //La diferencia es el segundo monto menos el primero
									BigDecimal difereencial = NumericUtils.bgDel(importeCuentasPagadas, importeMxn);
									PolizaUtils.addPagoAbono(difCambiariaMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, diferenciaCambiariaCuenta, egresoLeteraBuilder.toString(), difereencial);
								}
							}
						}
					}
					//Cargamos todos los impuestos de los traslados base
					for (String trasladoName : trasladosNames) {
						if (!itemNameMap.containsKey(trasladoName)) continue;
						BigDecimal importeMxn = itemNameMap.get(trasladoName);
						CfdiImpuestoDto cfdiImpuestoDto = impuestosMap.get(trasladoName);
						String clave = PolizaUtils.impuestoLabelFromDto(cfdiImpuestoDto);
						String item = "@" + clave;
						String unificadoKey = CxpLiteral + "-" + item;
						PolizaMovimientoDto impuestosMov = unificadoMovimientoMap.get(unificadoKey);
						if (impuestosMov == null) {
							impuestosMov = PolizaUtils.pagoMovimientoAbono(groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, item, 0, egresoLeteraBuilder.toString(), importeMxn, null);
							movimientosCompensacionCxPImpuestos.add(impuestosMov); //Agregamos a la sección cxp
							unificadoMovimientoMap.put(unificadoKey, impuestosMov);
						} else {
							PolizaUtils.addPagoAbono(impuestosMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, item, egresoLeteraBuilder.toString(), importeMxn);
						}
					}
					//agregamos los impuestos de las retenciones siempre y cuando la opción de retenciones separadas esté encendida
					if (incluyeRetencionesSeparadas) {
						for (String retencionName : retencionesNames) {
							if (!itemNameMap.containsKey(retencionName)) continue;
							BigDecimal importeMxn = itemNameMap.get(retencionName);
							CfdiImpuestoDto cfdiImpuestoDto = impuestosMap.get(retencionName);
							String clave = PolizaUtils.impuestoLabelFromDto(cfdiImpuestoDto);
							String item = "@" + clave;
							String unificadoKey = CxpLiteral + "-" + item;
							PolizaMovimientoDto retencionMov = unificadoMovimientoMap.get(unificadoKey);
							if (retencionMov == null) {
								retencionMov = PolizaUtils.pagoMovimiento(groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, item, 0, egresoLeteraBuilder.toString(), importeMxn, null);
								movimientosCompensacionCxPImpuestos.add(retencionMov); //Agregamos a la sección cxp
								unificadoMovimientoMap.put(unificadoKey, retencionMov);
							} else {
								PolizaUtils.addPagoCargo(retencionMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, item, egresoLeteraBuilder.toString(), importeMxn);
							}
						}
					}
				}
				if (dynamicMode == 1 || dynamicMode == 2) {
					BigDecimal hab = NumericUtils.ZERO;
					BigDecimal errorHab = NumericUtils.ZERO;
					// Mode 2 compares, per CxP, the MXN actually paid with the paid amount valued
					// at the egreso rate. Example: 500 paid at egreso rate 17.00 gives cxpTC
					// 8500.00. With pagoRealizadoMonto 8750.00, hab grows by 250.00. The reverse
					// case grows errorHab instead.
					if (dynamicMode == 2) {
						for (CuentaPorPagarMovimientoDto cuentaPorPagarMovimientoDto : cuentaPorPagarMovimientoDtos) {
							EgresoDto egresoDto = egresoIdMap.get(cuentaPorPagarMovimientoDto.getCuentaEgresoId());
							BigDecimal cxpTC = CfdiReportUtils.round2(NumericUtils.bgMuliply(cuentaPorPagarMovimientoDto.getImportePagado(), egresoDto.getTipoCambio()));
							BigDecimal rateDiff = cuentaPorPagarMovimientoDto.getPagoRealizadoMonto();
							if (NumericUtils.gt(rateDiff, cxpTC)) { //La diferencia es el primer monto menos el segundo
								hab = NumericUtils.bgAdd(hab, NumericUtils.bgDel(rateDiff, cxpTC));
							} else {
								if (NumericUtils.gt(cxpTC, rateDiff)) { //La diferencia es el primer monto menos el segundo
									errorHab = NumericUtils.bgAdd(errorHab, NumericUtils.bgDel(cxpTC, rateDiff));
								}
							}
						}
					}
					//Cargamos todos los impuestos de los traslados, para compensar el abono anterior
					for (String trasladoName : trasladosNames) {
						BigDecimal importeMxn = itemNameMap.get(trasladoName);
						CfdiImpuestoDto cfdiImpuestoDto = impuestosMap.get(trasladoName);
						String clave = PolizaUtils.impuestoLabelFromDto(cfdiImpuestoDto);
						// This key has the same form as the non-CxP branch's "Impuestos-" key. CxP
						// and non-CxP payments whose tax labels come out equal therefore share one
						// tax movement. Traslados go as cargo and retentions as abono, the reverse
						// of their CxP-side entries.
						String item = "Impuestos-" + clave;
						PolizaMovimientoDto impuestosMov = unificadoMovimientoMap.get(item);
						if (impuestosMov == null) {
							impuestosMov = PolizaUtils.pagoMovimiento(groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, clave, 0, egresoLeteraBuilder.toString(), importeMxn, "Doble clic para asignar cuenta de " + clave + " pagado");
							movimientosTrasladosRetenciones.add(impuestosMov); //Agregamos a la sección impuestos
							unificadoMovimientoMap.put(item, impuestosMov);
						} else {
							PolizaUtils.addPagoCargo(impuestosMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, clave, egresoLeteraBuilder.toString(), importeMxn);
						}
					}
					//agregamos los impuestos de las retenciones, para compensar el cargo anterior
					for (String retencionName : retencionesNames) {
						BigDecimal importeMxn = itemNameMap.get(retencionName);
						CfdiImpuestoDto cfdiImpuestoDto = impuestosMap.get(retencionName);
						String clave = PolizaUtils.impuestoLabelFromDto(cfdiImpuestoDto);
						String item = "Impuestos-" + clave;
						PolizaMovimientoDto retencionMov = unificadoMovimientoMap.get(item);
						if (retencionMov == null) {
							retencionMov = PolizaUtils.pagoMovimientoAbono(groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, clave, 0, egresoLeteraBuilder.toString(), importeMxn, "Doble clic para asignar cuenta de " + clave + " por enterar");
							movimientosTrasladosRetenciones.add(retencionMov); //Agregamos a la sección impuestos
							unificadoMovimientoMap.put(item, retencionMov);
						} else {
							PolizaUtils.addPagoAbono(retencionMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, clave, egresoLeteraBuilder.toString(), importeMxn);
						}
					}
					// Only the first two characters of formaPago are looked up. Anything not
					// recognised as a banked form falls back to the cash entry.
					NamedDescription formaPagoBanco = PaymentFormCatalog.catalog.isBankedForm(StringUtils.substring(pagoRealizadoDto.getFormaPago(), 0, 2));
					if (formaPagoBanco == null) {
						formaPagoBanco = PaymentFormCatalog.cash;
					}
					// The item carries the payment form and account, but the key "Gasto-__Total__"
					// ignores both. Every CxP payment in the selection therefore accumulates on
					// one bank abono, and that movement keeps the item and description of the
					// first payment that created it.
					String item = "__Total__" + formaPagoBanco.getName();
					boolean cuentaIncluida = false;
					if (StringUtils.isNotBlank(pagoRealizadoDto.getCuentaEmisorCuenta())) {
						item += ("__" + pagoRealizadoDto.getCuentaEmisorCuenta());
						cuentaIncluida = true;
					}
					String unificadoKey = "Gasto-__Total__";
					PolizaMovimientoDto cargoMovimientoDto1 = unificadoMovimientoMap.get(unificadoKey);
					if (cargoMovimientoDto1 == null) {
						// Modes 1 and 2 post the bank abono with getMonto(), while mode 3 uses
						// getMontoMxn().
						cargoMovimientoDto1 = PolizaUtils.pagoMovimientoAbono(groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, item, 0, egresoLeteraBuilder.toString(), pagoRealizadoDto.getMonto(), "Doble clic para asignar cuenta de " + formaPagoBanco.getDescription() + (cuentaIncluida ? " " + pagoRealizadoDto.getCuentaEmisorCuenta() : ""));
						movimientosTotalGasto.add(cargoMovimientoDto1); //Agregamos
						unificadoMovimientoMap.put(unificadoKey, cargoMovimientoDto1);
					} else {
						PolizaUtils.addPagoAbono(cargoMovimientoDto1, groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, item, egresoLeteraBuilder.toString(), pagoRealizadoDto.getMonto());
					}
					// errorHab (payment below the egreso-rate value) is posted as a cargo under an
					// item ending "_GAN". hab (payment above it) is posted as an abono under
					// "_PER".
					if (NumericUtils.gtZero(errorHab)) {
						// Example with moneda USD: item2 is "__Total___USD_GAN", and the key is
						// "Gasto-" plus that. Each currency gets its own movement.
						String item2 = "__Total__" + "_" + pagoRealizadoDto.getMoneda() + "_GAN";
						String unificadoKey2 = "Gasto-" + item2;
						PolizaMovimientoDto habMov = unificadoMovimientoMap.get(unificadoKey2);
						if (habMov == null) {
							habMov = PolizaUtils.pagoMovimiento(groupPolizaTemplatePago, pagoRealizadoDto.getId(), pagoRealizadoDto.getBeneficiarioId(), item2, 0, egresoLeteraBuilder.toString(), errorHab, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + pagoRealizadoDto.getMoneda());
							movimientosTotalGasto.add(habMov);
							unificadoMovimientoMap.put(unificadoKey2, habMov);
						} else {
							PolizaUtils.addPagoCargo(habMov, groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, item2, egresoLeteraBuilder.toString(), errorHab);
						}
					}
					if (NumericUtils.gtZero(hab)) {
						String item2 = "__Total__" + "_" + pagoRealizadoDto.getMoneda() + "_PER";
						String unificadoKey2 = "Gasto-" + item2;
						PolizaMovimientoDto perMov = unificadoMovimientoMap.get(unificadoKey2);
						if (perMov == null) {
							perMov = PolizaUtils.pagoMovimientoAbono(groupPolizaTemplatePago, pagoRealizadoDto.getId(), pagoRealizadoDto.getBeneficiarioId(), item2, 0, egresoLeteraBuilder.toString(), hab, "Doble clic para asignar cuenta de Perdida Cambiaria en " + pagoRealizadoDto.getMoneda());
							movimientosTotalGasto.add(perMov);
							unificadoMovimientoMap.put(unificadoKey2, perMov);
						} else {
							PolizaUtils.addPagoAbono(perMov, groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, item2, egresoLeteraBuilder.toString(), hab);
						}
					}
				} else { // Pagos en moneda extranjera de cfdi en moneda extranjera
					BigDecimal hab = NumericUtils.ZERO;
					BigDecimal errorHab = NumericUtils.ZERO;
					//Diferencia cambiaria de la base entre el tipo de cambio del egreso y el del pago
					for (CuentaPorPagarMovimientoDto cuentaPorPagarMovimientoDto : cuentaPorPagarMovimientoDtos) {
						EgresoDto egresoDto = egresoIdMap.get(cuentaPorPagarMovimientoDto.getCuentaEgresoId());
						BigDecimal pagoPercent = NumericUtils.bgPercentOf(cuentaPorPagarMovimientoDto.getImportePagado(), egresoDto.getTotal());
						//el subtotal - descuentos del egreso, proporcional al pago
						BigDecimal baseImpuesto = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(CfdiReportUtils.subtractAmounts(egresoDto.getSubtotal(), egresoDto.getDescuento()), pagoPercent));
						BigDecimal baseCfdiMxn = CfdiReportUtils.round2(NumericUtils.bgMuliply(baseImpuesto, egresoDto.getTipoCambio()));   //El Tipo Cambio del CFDI
						BigDecimal baseMovMxn = CfdiReportUtils.round2(NumericUtils.bgMuliply(baseImpuesto, pagoRealizadoDto.getTipoCambio())); //El Tipo Cambio del Pago
						if (NumericUtils.gt(baseMovMxn, baseCfdiMxn)) {
							hab = NumericUtils.bgAdd(hab, NumericUtils.bgDel(baseMovMxn, baseCfdiMxn));
						} else if (NumericUtils.gt(baseCfdiMxn, baseMovMxn)) {
							errorHab = NumericUtils.bgAdd(errorHab, NumericUtils.bgDel(baseCfdiMxn, baseMovMxn));
						}
					}
					//agregamos los impuestos de los traslados, para compensar el abono anterior
					for (String trasladoName : trasladosNames) {
						// Zero-valued taxes were skipped when the maps were filled, so a name can
						// be missing here and must not be looked up.
						if (!baseItemNameMap.containsKey(trasladoName)) continue;
						// Tax amounts here come from baseItemNameMap, which holds CFDI-currency
						// values, revalued at the payment's rate. The CxP side used the egreso's
						// rate, so the two sides can differ for the same tax.
						BigDecimal importeDlls = CfdiReportUtils.round2(NumericUtils.bgMuliply(baseItemNameMap.get(trasladoName), pagoRealizadoDto.getTipoCambio()));
						CfdiImpuestoDto cfdiImpuestoDto = impuestosMap.get(trasladoName);
						String clave = PolizaUtils.impuestoLabelFromDto(cfdiImpuestoDto);
						String item = "Impuestos-" + clave;
						PolizaMovimientoDto impuestosMov = unificadoMovimientoMap.get(item);
						if (impuestosMov == null) {
							impuestosMov = PolizaUtils.pagoMovimiento(groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, clave, 0, egresoLeteraBuilder.toString(), importeDlls, "Doble clic para asignar cuenta de " + clave + " pagado");
							movimientosTrasladosRetenciones.add(impuestosMov); //Agregamos a la sección impuestos
							unificadoMovimientoMap.put(item, impuestosMov);
						} else {
							PolizaUtils.addPagoCargo(impuestosMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, clave, egresoLeteraBuilder.toString(), importeDlls);
						}
					}
					//agregamos los impuestos de las retenciones, para compensar el cargo anterior
					for (String retencionName : retencionesNames) {
						if (!baseItemNameMap.containsKey(retencionName)) continue;
						BigDecimal importeDlls = CfdiReportUtils.round2(NumericUtils.bgMuliply(baseItemNameMap.get(retencionName), pagoRealizadoDto.getTipoCambio()));
						CfdiImpuestoDto cfdiImpuestoDto = impuestosMap.get(retencionName);
						String clave = PolizaUtils.impuestoLabelFromDto(cfdiImpuestoDto);
						String item = "Impuestos-" + clave;
						PolizaMovimientoDto retencionMov = unificadoMovimientoMap.get(item);
						if (retencionMov == null) {
							retencionMov = PolizaUtils.pagoMovimientoAbono(groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, clave, 0, egresoLeteraBuilder.toString(), importeDlls, "Doble clic para asignar cuenta de " + clave + " por enterar");
							movimientosTrasladosRetenciones.add(retencionMov); //Agregamos a la sección impuestos
							unificadoMovimientoMap.put(item, retencionMov);
						} else {
							PolizaUtils.addPagoAbono(retencionMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, clave, egresoLeteraBuilder.toString(), importeDlls);
						}
					}
					NamedDescription formaPagoBanco = PaymentFormCatalog.catalog.isBankedForm(StringUtils.substring(pagoRealizadoDto.getFormaPago(), 0, 2));
					if (formaPagoBanco == null) {
						formaPagoBanco = PaymentFormCatalog.cash;
					}
					String item = "__Total__" + formaPagoBanco.getName();
					boolean cuentaIncluida = false;
					if (StringUtils.isNotBlank(pagoRealizadoDto.getCuentaEmisorCuenta())) {
						item += ("__" + pagoRealizadoDto.getCuentaEmisorCuenta());
						cuentaIncluida = true;
					}
					String unificadoKey = "Gasto-__Total__";
					PolizaMovimientoDto cargoMovimientoDto1 = unificadoMovimientoMap.get(unificadoKey);
					if (cargoMovimientoDto1 == null) {
						cargoMovimientoDto1 = PolizaUtils.pagoMovimientoAbono(groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, item, 0, egresoLeteraBuilder.toString(), pagoRealizadoDto.getMontoMxn(), "Doble clic para asignar cuenta de " + formaPagoBanco.getDescription() + (cuentaIncluida ? " " + pagoRealizadoDto.getCuentaEmisorCuenta() : ""));
						movimientosTotalGasto.add(cargoMovimientoDto1); //Agregamos
						unificadoMovimientoMap.put(unificadoKey, cargoMovimientoDto1);
					} else {
						PolizaUtils.addPagoAbono(cargoMovimientoDto1, groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, item, egresoLeteraBuilder.toString(), pagoRealizadoDto.getMontoMxn());
					}
					if (NumericUtils.gtZero(errorHab)) {
						String item2 = "__Total__" + "_" + pagoRealizadoDto.getMoneda() + "_GAN";
						String unificadoKey2 = "Gasto-" + item2;
						PolizaMovimientoDto habMov = unificadoMovimientoMap.get(unificadoKey2);
						if (habMov == null) {
							habMov = PolizaUtils.pagoMovimiento(groupPolizaTemplatePago, pagoRealizadoDto.getId(), pagoRealizadoDto.getBeneficiarioId(), item2, 0, egresoLeteraBuilder.toString(), errorHab, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + pagoRealizadoDto.getMoneda());
							movimientosTotalGasto.add(habMov);
							unificadoMovimientoMap.put(unificadoKey2, habMov);
						} else {
							PolizaUtils.addPagoCargo(habMov, groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, item2, egresoLeteraBuilder.toString(), errorHab);
						}
					}
					if (NumericUtils.gtZero(hab)) {
						String item2 = "__Total__" + "_" + pagoRealizadoDto.getMoneda() + "_PER";
						String unificadoKey2 = "Gasto-" + item2;
						PolizaMovimientoDto perMov = unificadoMovimientoMap.get(unificadoKey2);
						if (perMov == null) {
							perMov = PolizaUtils.pagoMovimientoAbono(groupPolizaTemplatePago, pagoRealizadoDto.getId(), pagoRealizadoDto.getBeneficiarioId(), item2, 0, egresoLeteraBuilder.toString(), hab, "Doble clic para asignar cuenta de Perdida Cambiaria en " + pagoRealizadoDto.getMoneda());
							movimientosTotalGasto.add(perMov);
							unificadoMovimientoMap.put(unificadoKey2, perMov);
						} else {
							PolizaUtils.addPagoAbono(perMov, groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, item2, egresoLeteraBuilder.toString(), hab);
						}
					}
				}
			} else {
				// Only CfdiRecibido documents load their egreso and its taxes. Any other tipo gets
				// a synthesized egreso with two zero-valued IVA traslados at 16 and 8 and no
				// retentions. Only those two traslados can then yield tax movements.
				Map<String, CfdiImpuestoDto> impuestosMap = new HashMap<>();
				EgresoDto egresoDto0 = null;
				List<CfdiImpuestoDto> allImp = null;
				if ("CfdiRecibido".equals(pagoRealizadoDto.getTipoDocumento())) {
					egresoDto0 = getBusinessService().findEgreso(FilterBuilders.byId(pagoRealizadoDto.getEgresoId()));
					allImp = TaxUtils.taxesByIngresoId(egresoDto0.getImpuestos());
				} else {
					//Requerimos un objeto egreso para poder tener sus impuestos correspondientes
					egresoDto0 = new EgresoDto();
					egresoDto0.setPersonaId(pagoRealizadoDto.getBeneficiarioId());
					egresoDto0.setPersonaNombre(pagoRealizadoDto.getBeneficiarioNombre());
					egresoDto0.setSerie(pagoRealizadoDto.getConcepto());
					allImp = new ArrayList<>();
					String ivaTrasladado16 = CfdiReportUtils.buildDocumentLabel("Traslado", "IVA", CatalogConstants.sixteen);
					String ivaTrasladado8 = CfdiReportUtils.buildDocumentLabel("Traslado", "IVA", CatalogConstants.eight);
					allImp.add(new CfdiImpuestoDto(ivaTrasladado16, null, "IVA", "Traslado", 1, CatalogConstants.sixteen, false, NumericUtils.ZERO));
					allImp.add(new CfdiImpuestoDto(ivaTrasladado8, null, "IVA", "Traslado", 2, CatalogConstants.eight, false, NumericUtils.ZERO));
				}
				List<CfdiImpuestoDto> trasladados = new ArrayList<>();
				List<CfdiImpuestoDto> retencions = new ArrayList<>();
				for (CfdiImpuestoDto imp : allImp) {
					// Taxes are deduplicated by nombreUnico and the first occurrence wins. Its
					// tipo then decides whether it is a traslado or a retention.
					if (impuestosMap.containsKey(imp.getNombreUnico())) continue;
					else impuestosMap.put(imp.getNombreUnico(), imp);
					if ("Traslado".equals(imp.getTipo())) {
						trasladados.add(imp);
					} else if ("Retension".equals(imp.getTipo())) {
						retencions.add(imp);
					}
				}
				//Templates de pago del beneficiario
				Map pagoTemplateDtos = pagoMovimientoMap.get(pagoRealizadoDto.getBeneficiarioId());
				if (pagoTemplateDtos == null) {
					pagoTemplateDtos = PolizaUtils.indexRelaciones(getBusinessService().findPolizaTemplates(CollectionUtils.toList(new Filter[]{FilterFactory.or(FilterFactory.eq("e.persona_id", Integer.valueOf(pagoRealizadoDto.getBeneficiarioId())), FilterFactory.isNull("e.persona_id")), FilterFactory.eq("e.tipopoliza", Integer.valueOf(2)), FilterFactory.eq("e.agrupacion", "pago")}), null, -1, -1));
					//por persona o default
					pagoMovimientoMap.put(pagoRealizadoDto.getBeneficiarioId(), pagoTemplateDtos);
				}
				// An egreso with a positive id labels the movements. Otherwise the payment
				// concepto is used.
				String letra = egresoDto0.getId() > 0 ? CfdiReportUtils.egresoLabel(egresoDto0) : pagoRealizadoDto.getConcepto();
				//Leemos las partes del json de impuestos
				BasesImpuestos basesImpuestos = TaxUtils.parseBasesImpuestos(pagoRealizadoDto.getImpuestosMxn());
				// cargo is the sum of all tax bases and habono the sum of all discounts. A
				// discount movement is added only when habono is above zero.
				BigDecimal cargo = CfdiReportUtils.sumAmounts(NumericUtils.ZERO, basesImpuestos.baseIvaGral, basesImpuestos.baseIvaZfn, basesImpuestos.baseIvaZfs, basesImpuestos.baseIvaCero, basesImpuestos.baseIvaExento, basesImpuestos.baseNoObjeto);
				BigDecimal habono = CfdiReportUtils.sumAmounts(NumericUtils.ZERO, basesImpuestos.descIvaGral, basesImpuestos.descIvaZfn, basesImpuestos.descIvaZfs, basesImpuestos.descIvaCero, basesImpuestos.descIvaExento, basesImpuestos.descNoObjeto);
				PolizaMovimientoDto cargoMovimientoDto = null;
				String item = "Gasto-__Subtotal__";
				cargoMovimientoDto = unificadoMovimientoMap.get(item);
				if (cargoMovimientoDto == null) {
					cargoMovimientoDto = PolizaUtils.pagoMovimiento(pagoTemplateDtos, pagoRealizadoDto.getId(), pagoRealizadoDto.getBeneficiarioId(), "__Subtotal__", 0, letra, cargo, "Doble clic para asignar cuenta de Gastos o Compras");
					movimientosSubtotalGasto.add(cargoMovimientoDto); //Agregamos a la sección subtotal
					unificadoMovimientoMap.put(item, cargoMovimientoDto);
				} else {
					PolizaUtils.addPagoCargo(cargoMovimientoDto, pagoTemplateDtos, pagoRealizadoDto.getId(), pagoRealizadoDto.getBeneficiarioId(), "__Subtotal__", letra, cargo);
				}
				if (NumericUtils.gtZero(habono)) {
					PolizaMovimientoDto abonoMovimientoDto = null;
					String item2 = "Gasto-__Descuento__";
					abonoMovimientoDto = unificadoMovimientoMap.get(item2);
					if (abonoMovimientoDto == null) {
						abonoMovimientoDto = PolizaUtils.pagoMovimientoAbono(pagoTemplateDtos, pagoRealizadoDto.getId(), 0, "__Descuento__", 0, letra, habono, "Doble clic para asignar cuenta de Devoluciones");
						movimientosSubtotalGasto.add(abonoMovimientoDto); //Agregamos a la sección subtotal
						unificadoMovimientoMap.put(item2, abonoMovimientoDto);
					} else {
						PolizaUtils.addPagoAbono(abonoMovimientoDto, pagoTemplateDtos, pagoRealizadoDto.getId(), 0, "__Descuento__", letra, habono);
					}
				}
				// This builds the expected total: bases minus discounts, plus traslados, minus
				// retentions. Example: base 1000, discount 0, traslado 160, retention 100 gives
				// 1060.
				BigDecimal impuesto = NumericUtils.bgDel(cargo, habono);
				impuesto = trasladados.stream()
						.map(imp -> basesImpuestos.impuestosMap.getOrDefault(imp.getNombreUnico(), NumericUtils.ZERO))
						.reduce(impuesto, (b1, b2) -> NumericUtils.bgAdd(b1, b2));
				//Restamos las retenciones
				impuesto = retencions.stream()
						.map(imp -> basesImpuestos.impuestosMap.getOrDefault(imp.getNombreUnico(), NumericUtils.ZERO))
						.reduce(impuesto, (b1, b2) -> NumericUtils.bgDel(b1, b2));
				//La diferencia se usa para verificar la deducibilidad
				if (NumericUtils.gt(pagoRealizadoDto.getMontoMxn(), impuesto)) {
					BigDecimal diferencia = NumericUtils.bgDel(pagoRealizadoDto.getMontoMxn(), impuesto);
					//La diferencia significa un gasto no deducible
					String unificadoKey = "Gasto-__Diferencia__";
					PolizaMovimientoDto errorMov = unificadoMovimientoMap.get(unificadoKey);
					if (errorMov == null) {
						errorMov = PolizaUtils.pagoMovimiento(pagoTemplateDtos, pagoRealizadoDto.getId(), 0, "__Diferencia__", 0, letra, diferencia, "Doble clic para asignar cuenta de Gastos no Deducibles");
						movimientosSubtotalGasto.add(errorMov);
						unificadoMovimientoMap.put(unificadoKey, errorMov);
					} else {
						PolizaUtils.addPagoCargo(errorMov, pagoTemplateDtos, pagoRealizadoDto.getId(), 0, "__Diferencia__", letra, diferencia);
					}
				}
				//Iteramos sobre los impuestos trasladados
				for (CfdiImpuestoDto cfdiImpuestoDto : trasladados) {
					BigDecimal importe = basesImpuestos.impuestosMap.getOrDefault(cfdiImpuestoDto.getNombreUnico(), NumericUtils.ZERO);
					//Si el importe es mayor a cero, colocamos el item con la clave de impuesto
					if (NumericUtils.gtZero(importe)) {
						PolizaMovimientoDto cargoMovimientoDto2 = null;
						impuesto = NumericUtils.bgAdd(impuesto, importe);
						String clave = PolizaUtils.impuestoLabel(cfdiImpuestoDto.getSiglas(), cfdiImpuestoDto.getTipo());
						String item2 = "Impuestos-" + clave;
						cargoMovimientoDto2 = unificadoMovimientoMap.get(item2);
						if (cargoMovimientoDto2 == null) {
							cargoMovimientoDto2 = PolizaUtils.pagoMovimiento(pagoTemplateDtos, pagoRealizadoDto.getId(), 0, clave, 0, letra, importe, "Doble clic para asignar cuenta de " + clave + " Pagado");
							movimientosTrasladosRetenciones.add(cargoMovimientoDto2);
							unificadoMovimientoMap.put(item2, cargoMovimientoDto2);
						} else {
							PolizaUtils.addPagoCargo(cargoMovimientoDto2, pagoTemplateDtos, pagoRealizadoDto.getId(), 0, clave, letra, importe);
						}
					}
				}
				//Iteramos sobre los impuestos retenidos
				for (CfdiImpuestoDto cfdiImpuestoDto : retencions) {
					BigDecimal importe = basesImpuestos.impuestosMap.getOrDefault(cfdiImpuestoDto.getNombreUnico(), NumericUtils.ZERO);
					//Si el importe es mayor a cero, colocamos el item
					if (NumericUtils.gtZero(importe)) {
						PolizaMovimientoDto abonoMovimientoDto2 = null;
						impuesto = NumericUtils.bgDel(impuesto, importe);
						String clave = PolizaUtils.impuestoLabel(cfdiImpuestoDto.getSiglas(), cfdiImpuestoDto.getTipo());
						String item2 = "Impuestos-" + clave;
						abonoMovimientoDto2 = unificadoMovimientoMap.get(item2);
						if (abonoMovimientoDto2 == null) {
							abonoMovimientoDto2 = PolizaUtils.pagoMovimientoAbono(pagoTemplateDtos, pagoRealizadoDto.getId(), 0, clave, 0, letra, importe, "Doble clic para asignar cuenta de " + clave + " por Enterar");
							movimientosTrasladosRetenciones.add(abonoMovimientoDto2); //Agregamos a la sección impuestos
							unificadoMovimientoMap.put(item2, abonoMovimientoDto2);
						} else {
							PolizaUtils.addPagoAbono(abonoMovimientoDto2, pagoTemplateDtos, pagoRealizadoDto.getId(), 0, clave, letra, importe);
						}
					}
				}
				// A non-positive montoMxn posts no bank abono for this payment.
				if (NumericUtils.gtZero(pagoRealizadoDto.getMontoMxn())) {
					NamedDescription formaPagoBanco = PaymentFormCatalog.catalog.isBankedForm(StringUtils.substring(pagoRealizadoDto.getFormaPago(), 0, 2));
					if (formaPagoBanco == null) {
						formaPagoBanco = PaymentFormCatalog.cash;
					}
					String item9 = TotalLiteral + formaPagoBanco.getName();
					boolean cuentaIncluida = false;
					if (StringUtils.isNotBlank(pagoRealizadoDto.getCuentaEmisorCuenta())) {
						item9 += ("__" + pagoRealizadoDto.getCuentaEmisorCuenta());
						cuentaIncluida = true;
					}
					// Unlike the CxP branch, this key includes the payment form name but not the
					// account. Non-CxP payments made with different forms get separate bank
					// movements, and they never merge with the CxP "Gasto-__Total__" movement.
					String unificadoKey = GastoLiteral + "-" + TotalLiteral + formaPagoBanco.getName();
					PolizaMovimientoDto abonoMovimientoDto1 = unificadoMovimientoMap.get(unificadoKey);
					if (abonoMovimientoDto1 == null) {
						abonoMovimientoDto1 = PolizaUtils.pagoMovimientoAbono(pagoTemplateDtos, pagoRealizadoDto.getId(), 0, item9, 0, letra, pagoRealizadoDto.getMontoMxn(), "Doble clic para asignar cuenta de " + formaPagoBanco.getDescription() + (cuentaIncluida ? " " + pagoRealizadoDto.getCuentaEmisorCuenta() : ""));
						movimientosTotalGasto.add(abonoMovimientoDto1); //Agregamos a la sección total
						unificadoMovimientoMap.put(unificadoKey, abonoMovimientoDto1);
					} else {
						PolizaUtils.addPagoAbono(abonoMovimientoDto1, pagoTemplateDtos, pagoRealizadoDto.getId(), 0, item9, letra, pagoRealizadoDto.getMontoMxn());
					}
				}
			}
		}
		// Header values come from the earliest payment after the sort.
		LocalDate localDate = LocalDateUtils.toLocalDate(selectedDtos.get(0).getFechaPago());
		Map<String, Object> paramsObjects = new HashMap<>();
		paramsObjects.put("${TD}", selectedDtos.get(0).getTipoDocumento());
		paramsObjects.put("${CONT_RFC}", selectedDtos.get(0).getBeneficiarioRfc());
		paramsObjects.put("${CONT_NOMBRE}", selectedDtos.get(0).getBeneficiarioNombre());
		paramsObjects.put("${CONT_CUENTA}", selectedDtos.get(0).getCuentaEmisorCuenta());
		paramsObjects.put("${AÑO}", localDate.getYear());
		// Month and day are two digits, so March gives "03".
		paramsObjects.put("${MES}", FormatUtils.TwoDigitsFormat.format(localDate.getMonthValue()));
		paramsObjects.put("${MES_LETRA}", StringUtils.upperCase(localDate.format(LocalDateUtils.StringMonthFormat)));
		paramsObjects.put("${DIA}", FormatUtils.TwoDigitsFormat.format(localDate.getDayOfMonth()));
		paramsObjects.put("${CONCEPTO}", selectedDtos.get(0).getConcepto());
		paramsObjects.put("${FORMA_PAGO}", selectedDtos.get(0).getFormaPago());
		paramsObjects.put("${NO_OPERACION}", selectedDtos.get(0).getNumeroOperacion());
		paramsObjects.put("${CUENTA}", selectedDtos.get(0).getCuentaReceptorCuenta());
		paramsObjects.put("${COMENTARIOS}", StringUtils.trimToEmpty(selectedDtos.get(0).getComentarios()));
		//Creamos la lista de cfdis relacionados
		List cfdiPartidas = findCfdiPartidas(selectedDtos);
		PolizaDto polizaDto = new PolizaDto();
		//La poliza
		polizaDto.setFecha(selectedDtos.get(0).getFechaPago());
		polizaDto.setEjercicio(0);
		polizaDto.setPeriodo(0);
		// Tipo 2 matches the tipopoliza used when querying the pago templates.
		polizaDto.setTipo(2);
		polizaDto.setTipoString("Egreso");
		polizaDto.setNumero(0);
		polizaDto.setConcepto(polizaTemplates.renderPolizaTemplate(paramsObjects));
		polizaDto.setTotalCargo(NumericUtils.ZERO);
		polizaDto.setTotalAbono(NumericUtils.ZERO);
		polizaDto.setClaveMetodo(null);
		polizaDto.setDescripcionMetodo(null);
		polizaDto.setCodigoMoneda(null);
		polizaDto.setDescripcionMoneda(null);
		polizaDto.setTipoCambio(null);
		final PolizaFormPanel rn = new PolizaFormPanel(getWindow(), getCompanyService(), getBusinessService(), getAccountingService(), getCatalogService(), tipoConsecutivo, tipoPolizaList, cuentaContableDtos, getAccountingItems(), cfdiPartidas);
		rn.setTitle("Creación de Póliza de Egreso Unificada");
		if ("MXN".equals(moneda)) {
			rn.setSubtitle("Nueva Póliza Unificada para " + Integer.toString(selectedDtos.size()) + " Pagos");
		} else {
			rn.setSubtitle("Nueva Póliza Unificada para " + Integer.toString(selectedDtos.size()) + " Pagos (Moneda: " + moneda + ")");
		}
		// Sections are concatenated in this fixed order, and numberMovimientos numbers them in
		// this order.
		List<PolizaMovimientoDto> movimientoDtos = new ArrayList<>();
		movimientoDtos.addAll(movimientosCompensacionCxP);
		movimientoDtos.addAll(movimientosCompensacionCxPImpuestos);
		movimientoDtos.addAll(movimientosSubtotalGasto);
		movimientoDtos.addAll(movimientosTrasladosRetenciones);
		movimientoDtos.addAll(movimientosTotalGasto);
		movimientoDtos.addAll(movimientosExtrasGasto);
		PolizaUtils.numberMovimientos(movimientoDtos, polizaTemplates, paramsObjects);
		// Rows are reloaded from the service only when loadPoliza returns true. The previous
		// selection is then restored.
		if (rn.loadPoliza(TipoPoliza.Pago, CollectionUtils.getIds(selectedDtos), polizaDto, movimientoDtos)) {
			for (PagoRealizadoDto pojo : selectedDtos) {
				PagoRealizadoDto db = getBusinessService().findPagoRealizado(FilterBuilders.byId(pojo.getId()));
				getTable().getPojoModel().updatePojo(db);
			}
			SwingHelper.reselectSelectedRows((JTable) getTable());
		}
	}

    /*
     * Paged panel over PagoRealizadoDto records that can also export the VAT review workbook.
     */
    protected JComboBox yearCombo;
    protected JComboBox periodCombo;

    /**
     * Builds an .xlsx comparing the VAT paid in each payment with the VAT posted in its journal
     * entry, then opens it; showCfdi is passed to the report service.
     */
    private void exportFlowReport(boolean showCfdi) {
        int year = ((NamedObject) yearCombo.getSelectedItem()).getId();
        // An id of -1 means every year is selected; the report needs a single year.
        if (year == -1) throw new RuntimeException("El reporte no se puede generar para todos los años");

        Date[] DR = FormUtils.selectedDates(yearCombo, periodCombo);
        JSONObject report = this.getReportService().getIvaReviewReport(DR[0], DR[1], showCfdi);
        Map taxNames = TaxUtils.parseTaxListJson(getCompanyService().getParameter("__229__"));

        File file = null;
        try {
            file = File.createTempFile("cofac", ".xlsx");
            // The workbook lives in a temp file that is removed when the JVM exits.
            file.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Workbook wb = ExcelHelper.createWorkbookForFile(file);
        IndexedColorMap indexedColorMap = ExcelHelper.getIndexedColorMap(wb);

        Font font = ExcelHelper.createFont(wb, null, 10, false, false);
        Font fontInvalid = ExcelHelper.createFont(wb, null, 10, false, false, IndexedColors.RED.getIndex());
        Font fontNoDeducible = ExcelHelper.createFont(wb, null, 10, false, false, IndexedColors.ORANGE.getIndex());
        Font fontParcial= ExcelHelper.createFont(wb, null, 10, false, false, IndexedColors.PINK.getIndex());
        Font fontBold = ExcelHelper.createFont(wb, null, 10, true, false);

        CellStyle normalCellStyle = wb.createCellStyle();
        normalCellStyle.setFont(font);

        CellStyle invalidCellStyle = wb.createCellStyle();
        invalidCellStyle.setFont(fontInvalid);

        CellStyle noDeducibleCellStyle = wb.createCellStyle();
        noDeducibleCellStyle.setFont(fontNoDeducible);

        CellStyle parcialCellStyle = wb.createCellStyle();
        parcialCellStyle.setFont(fontParcial);

        CellStyle normalCenteredCellStyle = wb.createCellStyle();
        normalCenteredCellStyle.setFont(font);
        normalCenteredCellStyle.setAlignment(HorizontalAlignment.CENTER);

        CellStyle boldNormalCellStyle = wb.createCellStyle();
        boldNormalCellStyle.setFont(fontBold);

        CellStyle boldCenteredCellStyle = wb.createCellStyle();
        boldCenteredCellStyle.setFont(fontBold);
        boldCenteredCellStyle.setAlignment(HorizontalAlignment.CENTER);

        CellStyle blueTitle = wb.createCellStyle();
        blueTitle.setFont(fontBold);
        blueTitle.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) blueTitle).setFillForegroundColor(new XSSFColor(Color.decode("#A9E2F3"), indexedColorMap));
        blueTitle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        CellStyle yellowTitle = wb.createCellStyle();
        yellowTitle.setFont(fontBold);
        yellowTitle.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) yellowTitle).setFillForegroundColor(new XSSFColor(Color.decode("#F5DA81"), indexedColorMap));
        yellowTitle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        CellStyle dateStyle = wb.createCellStyle();
        dateStyle.setFont(font);
        // Built-in formats: 14 is a short date, 1 is "0" and 4 is "#,##0.00".
        dateStyle.setDataFormat((short) 14);

        CellStyle integerStyle = wb.createCellStyle();
        integerStyle.setFont(font);
        integerStyle.setDataFormat((short) 1);

        CellStyle decimalStyle = wb.createCellStyle();
        decimalStyle.setFont(font);
        decimalStyle.setDataFormat((short) 4);

        CellStyle decimalInvalidStyle = wb.createCellStyle();
        decimalInvalidStyle.setFont(fontInvalid);
        decimalInvalidStyle.setDataFormat((short) 4);

        CellStyle decimalNoDeducibleStyle = wb.createCellStyle();
        decimalNoDeducibleStyle.setFont(fontNoDeducible);
        decimalNoDeducibleStyle.setDataFormat((short) 4);

        CellStyle decimalParcialStyle = wb.createCellStyle();
        decimalParcialStyle.setFont(fontParcial);
        decimalParcialStyle.setDataFormat((short) 4);

        Sheet sheet1 = ExcelHelper.createSheet(wb, "Hoja 1");
        EmpresaDto company = new EmpresaDto();
        company.setNombre(report.getString("empresa"));
        company.setRfc(report.getString("rfc"));

        String period = ((NamedObject) periodCombo.getSelectedItem()).getName();
        ExcelHelper.writeReportHeader(wb, sheet1, company, "Revisión Contable-Fiscal para IVA", String.format("Periodo %s del %s", period, year));
        // The merges span the two header groups: 7 payment columns (0-6) and 8 entry columns
        // (7-14).
        sheet1.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(6, 0, 6, 6)));
        sheet1.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(6, 7, 6, 14)));

        // Group titles go on row 6, column headers on row 7, and the data starts on row 8.
        int rowNum = 8;
        Row titlesRow = ExcelHelper.getOrCreateRow(sheet1, rowNum-2);
        ExcelHelper.setCellStringStyled(titlesRow, 0, "Información del Egreso", blueTitle);
        ExcelHelper.setCellStringStyled(titlesRow, 7, "Información de la Póliza", yellowTitle);
        // The counters are AtomicInteger so the lambda below can change them.
        AtomicInteger cellNum = new AtomicInteger(0);

        Row headersRow = ExcelHelper.getOrCreateRow(sheet1, rowNum-1);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Beneficiario", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Deducible", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Fecha", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Forma de Pago", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Concepto", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Importe IVA", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Moneda", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Ejercicio", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Periodo", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Número", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Fecha", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Monto", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Cuenta", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Nombre", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Referencia", yellowTitle);

        JSONArray jsonFlow = report.getJSONArray("pagos-contabilidad");
        AtomicInteger accounts = new AtomicInteger(0);
        for (int i = 0, I = jsonFlow.length(); i < I; i++) {
            JSONObject jsonFlowItem = jsonFlow.getJSONObject(i);
            // This copy is effectively final so the lambda can capture it while rowNum keeps
            // moving.
            int rowNum_=rowNum;
            Row row = ExcelHelper.getOrCreateRow(sheet1, rowNum_);
            cellNum.set(0);
            accounts.set(0);
            // getString and getJSONArray throw if a key is missing, while optString returns "". So
            // fecha, formaPago, concepto and impuestosMxn are required, and beneficiario,
            // deducible and moneda are optional.
            TaxAmounts tax_ = new TaxAmounts(jsonFlowItem.getString("impuestosMxn"), taxNames);
            BigDecimal ivaSum_ = CfdiReportUtils.sumAmounts(tax_.ivaOther, tax_.iva8);
            // A payment without an entry counts as zero accounting VAT, so any nonzero paid VAT on
            // it shows as a mismatch.
            BigDecimal ivaAccounting = jsonFlowItem.has("pEjercicio") && jsonFlowItem.has("iva") ? jsonFlowItem.getJSONObject("iva").getBigDecimal("total") : NumericUtils.ZERO;
            // rows whose cash-flow VAT differs from the accounting entry are highlighted
            CellStyle cs, cs2;
            // A mismatch outranks the deductibility colors. Only the amount and account cells take
            // these styles.
            if (NumericUtils.ne(ivaSum_, ivaAccounting)) {
                cs = invalidCellStyle;
                cs2 = decimalInvalidStyle;
            } else if ("No Aplica".equals(jsonFlowItem.optString("deducible"))) {
                cs = noDeducibleCellStyle;
                cs2 = decimalNoDeducibleStyle;
            }else if ("No Deducible".equals(jsonFlowItem.optString("deducible"))) {
                cs = parcialCellStyle;
                cs2 = decimalParcialStyle;
            }else {
                cs = normalCellStyle;
                cs2 = decimalStyle;
            }
            // The cells are written in the same order as the headers above; keep the two in step.
            ExcelHelper.setCellStringStyled(row, cellNum.getAndIncrement(), jsonFlowItem.optString("beneficiario"), normalCellStyle);
            ExcelHelper.setCellStringStyled(row, cellNum.getAndIncrement(), jsonFlowItem.optString("deducible"), normalCellStyle);
            ExcelHelper.setCellDateStyled(row, cellNum.getAndIncrement(), FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, jsonFlowItem.getString("fecha")), dateStyle);
            ExcelHelper.setCellStringStyled(row, cellNum.getAndIncrement(), jsonFlowItem.getString("formaPago"), normalCellStyle);
            ExcelHelper.setCellStringStyled(row, cellNum.getAndIncrement(), jsonFlowItem.getString("concepto"), normalCellStyle);
            ExcelHelper.setCellDecimalStyled(row, cellNum.getAndIncrement(), ivaSum_, cs2);
            ExcelHelper.setCellStringStyled(row, cellNum.getAndIncrement(), jsonFlowItem.optString("moneda"), normalCellStyle);

            // With no entry, the entry columns stay blank and the item takes one row.
            if (!jsonFlowItem.has("pEjercicio")) {
                rowNum += 1;
            } else {
                ExcelHelper.setCellDoubleStyled(row, cellNum.getAndIncrement(), jsonFlowItem.getInt("pEjercicio"), integerStyle);
                ExcelHelper.setCellDoubleStyled(row, cellNum.getAndIncrement(), jsonFlowItem.getInt("pPeriodo"), integerStyle);
                ExcelHelper.setCellDoubleStyled(row, cellNum.getAndIncrement(), jsonFlowItem.getInt("pNumero"), integerStyle);
                ExcelHelper.setCellDateStyled(row, cellNum.getAndIncrement(), FormatUtils.parse(FormatUtils.SimpleDateFormat, jsonFlowItem.getString("pFecha")), dateStyle);

                Consumer<String> taxCons = (taxGroup) -> {
                    if (jsonFlowItem.has(taxGroup)) {
                        JSONObject FM = jsonFlowItem.getJSONObject(taxGroup);
                        JSONObject acc = FM.getJSONObject("cuentas");
                        // The widest account list sets how many rows this item spans.
                        accounts.set(Math.max(accounts.get(), acc.length()));
                        Set<String> keys = acc.keySet();
                        int ak = 0;
                        // Accounts follow the key order of the JSON object, one row each, starting
                        // at the item's first row.
                        for (String c : keys) {
                            JSONObject cta = acc.getJSONObject(c);
                            Row row2 = ExcelHelper.getOrCreateRow(sheet1, rowNum_ + ak++);
                            ExcelHelper.setCellDecimalStyled(row2, cellNum.get(), cta.getBigDecimal("monto"), cs2);
                            ExcelHelper.setCellStringStyled(row2, cellNum.get()+1, c, cs);
                            ExcelHelper.setCellStringStyled(row2, cellNum.get()+2, cta.getString("nombre"), cs);
                            List<String> refs=new ArrayList<>();
                            JSONArray refs_=cta.getJSONArray("ref");
                            for (int r=0;r<refs_.length();r++){
                                // Empty references are dropped and repeats removed, keeping the
                                // first. For example, ["A","","A","B"] becomes "A, B".
                                if (refs_.getString(r).length()>0) refs.add(refs_.getString(r));
                            }
                            ExcelHelper.setCellStringStyled(row2, cellNum.get()+3, refs.stream().distinct().collect(Collectors.joining(", ")), cs);
                        }
                    }
                    cellNum.set(cellNum.get()+2);
                };

                taxCons.accept("iva");

                // An item with an entry takes at least one row, even with no "iva" group. With 3
                // accounts starting at row 8 it fills rows 8-10, and the next item starts at row
                // 11.
                rowNum += Math.max(accounts.get(), 1);
            }
        }

        // The totals go two rows below the last data row.
        Row totalRow= ExcelHelper.getOrCreateRow(sheet1, rowNum+2);
        ExcelHelper.setCellStringStyled(totalRow, 8, "Total Flujo de Efectivo", boldNormalCellStyle);
        // Column 5 holds the paid VAT and column 11 the account amounts. SUM ignores the text
        // title and header cells in rows 6-7.
        ExcelHelper.setCellFormulaStyled(totalRow, 10, "SUM(" + ExcelHelper.toRangeAddress(6,5, rowNum-accounts.get(), 5) + ")", decimalStyle);
        Row accountingTotalRow= ExcelHelper.getOrCreateRow(sheet1, rowNum+3);
        ExcelHelper.setCellStringStyled(accountingTotalRow, 8, "Total Contabilidad", boldNormalCellStyle);
        ExcelHelper.setCellFormulaStyled(accountingTotalRow, 10, "SUM(" + ExcelHelper.toRangeAddress(6,11, rowNum-accounts.get(), 11) + ")", decimalStyle);

        file = ExcelHelper.writeWorkbookToFile(wb, file);
        // Hands the finished file to the system's default application.
        GuiUtils.openFile(file);
    }
}
