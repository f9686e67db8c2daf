package com.belnovio.cofac.gui.modules.bancos;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Finishings;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.Sides;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.util.Assert;
import com.belnovio.cofac.Con.Polizas.actions.PolizaFormPanel;
import com.belnovio.cofac.Con.Polizas.actions.PolizaDetailPanel;
import com.belnovio.cofac.Con.Polizas.actions.TipoPoliza;
import com.belnovio.cofac.Con.discount.AsociarPagoRealizadoDialog;
import com.belnovio.cofac.Con.discount.SaldosCuentaBancariaDialog;
import com.belnovio.cofac.dialogs.EmittedLinesDialog;
import com.belnovio.cofac.dialogs.PartidasDialog;
import com.belnovio.cofac.reports.service.ReportService;
import com.belnovio.cofac.reports.definitions.PolizaReport;
import com.belnovio.cofac.support.CfdiFiles;
import com.belnovio.cofac.support.CurrencyHelper;
import com.belnovio.cofac.support.Filters;
import com.belnovio.cofac.util2.PolizaPrinter;
import com.belnovio.cofac.support.TableUtils;

/**
 * Table of realized payments with actions for their accounting entries (pólizas), the payment
 * CFDIs linked to them, and the line items of the invoices they settle.
 */
public class PaymentsView
		extends PojoPagedPanel<PagoRealizadoDto>
		implements PropertyChangeListener {

	/**
	 * Opens the payment's póliza for editing. All lookups use the selected payment's polizaId, so
	 * a payment must be selected.
	 */
	final void goToNextPage() {
		PagoRealizadoDto pago = getSelectedDto();
		// Row index is saved before the modal editor opens so the same row can be selected again
		// after its pojo is replaced.
		int selectedType = getTable().getSelectedRow();
		String XmlPattern = getQueryService()
				.getParametro("__031__");

		PolizaDto polizaPago = getQueryService()
				.findPoliza(Filters.byId(pago.getPolizaId()));
		List items = getQueryService()
				.findPolizaMovimientos(pago.getPolizaId());
		String currencyCode = CurrencyHelper.currencyOrMxn(pago.getMoneda(), pago.getTipoCambio());
		List conceptosContables = getQueryService().findConceptosContables();
		Collections.sort(conceptosContables, new NaturalOrderComparator());
		List pagos = getQueryService()
				.findCuentasContables(CollectionUtils.toList(
						FilterFactory.eq("e.inactiva", Boolean.FALSE)),
						CollectionUtils.toList(Order.asc("e.cuenta")),
						-1, -1);

		List<? extends CfdiPartidaDto> ventasAsociadosPago = findCfdiPartidas(
				getQueryService()
						.findPagosRealizados(Filters.eq("e.poliza_id", Integer.valueOf(pago.getPolizaId())),
								null, -1, -1));
		PolizaFormPanel panel
				= new PolizaFormPanel(getWindow(), getCatalogService(),
				getQueryService(), getUpdateService(),
				getSessionContext(),
				XmlPattern,
				conceptosContables,
				pagos,
				getAccountingItems(),
				ventasAsociadosPago);
		panel.setTitle("Edición de Póliza de Ingreso para " + pago.getConcepto());
		// MXN payments show only the beneficiary. Any other currency also shows the code and the
		// exchange rate with six decimals.
		if ("MXN".equals(currencyCode)) {
			panel.setSubtitle("Beneficiario: " + pago.getBeneficiarioNombre());
		} else {
			panel.setSubtitle("Beneficiario: "
					+ pago.getBeneficiarioNombre()
					+ " (Moneda: "
					+ currencyCode
					+ ", TC: "
					+ FormatUtils.MillionFormatSixDigits.format(pago.getTipoCambio())
					+ ")");
		}

		// editar returns true only when the edit was saved. The row is then reloaded from the
		// query service rather than patched in place.
		if (panel.editar(TipoPoliza.Pago, pago.getId(), polizaPago, items)) {
			PagoRealizadoDto dto
					= getQueryService()
					.findPagoRealizado(Filters.byId(pago.getId()));
			getTable().getPojoModel()
					.updatePojo(dto);
			getTable().clearSelection();
			getTable().setRowSelectionInterval(selectedType, selectedType);
		}
	}

	/**
	 * Opens a read-only, non-modal view of the selected payment's póliza.
	 */
	final void goToLastPage() {
		PagoRealizadoDto pago = getSelectedDto();
		PolizaDto polizaPago = getQueryService().findPoliza(CollectionUtils.toList(
				FilterFactory.eq("e.id", pago.getPolizaId())));
		List<? extends CfdiPartidaDto> ventasAsociadosPago
				= findCfdiPartidas(
				getQueryService()
						.findPagosRealizados(Filters.eq("e.poliza_id", Integer.valueOf(pago.getPolizaId())),
								null, -1, -1));
		PolizaDetailPanel panel
				= new PolizaDetailPanel(getWindow(), getQueryService(), getUpdateService(), ventasAsociadosPago);
		panel.setModal(false);
		panel.setTitle("Ver Póliza");
		panel.setHeaderTitle("Ver Póliza Contable");
		panel.setHeaderSubtitle("Póliza del periodo");
		panel.mostrar(polizaPago);
	}

	/**
	 * Deletes the pólizas of every selected payment after confirmation. Cancelling or closing the
	 * dialog deletes nothing.
	 */
	final void firePaginationEvent() {
		List<PagoRealizadoDto> pagos = getSelectedDtos();

		if (JOptionPane.showConfirmDialog(
				getWindow(),
				"¿Desea eliminar las pólizas de egreso seleccionadas?",
				"Confirmación",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE)
				!= JOptionPane.OK_OPTION) {
			return;
		}
		for (PagoRealizadoDto pago : pagos) {
			getUpdateService()
					.eliminarPoliza(pago.getPolizaId());
			// The local row is cleared instead of being queried again; polizaId 0 marks a payment
			// without a póliza. The table refresh below then shows the change.
			pago.setPolizaId(0);
			pago.setPoliza(null);
		}
		TableUtils.refresh((JTable) getTable());
	}

	/**
	 * true sends the pólizas to the printer; false opens the report on screen, without signatures.
	 */
	private void printOrShowPolizas(boolean imprimir) {
		List<Integer> polizasIds = getSelectedDtos().stream().map(dto -> dto.getPolizaId()).collect(Collectors.toList());
		if (imprimir) {
			PolizaPrinter.print(getWindow(), getBean(ReportService.class), polizasIds, false);
		} else {
			Map<String, Object> parameters = new HashMap();
			parameters.put("opcion", new Integer(1));
			parameters.put("ids", polizasIds);
			parameters.put("conFirmas", Boolean.FALSE);
			getBean(ReportService.class).showAwt(PolizaReport.class, parameters);
		}
	}

	final void toggleCfdiAsociacion() {
		int selected = getTable().getSelectedRow();
		PagoRealizadoDto pago = getSelectedDto();
		// A recibidoId of 0 means no CFDI is linked yet, so this branch offers to link one.
		// Otherwise the branch below offers to unlink it.
		if (pago.getRecibidoId() == 0) {
			Calendar calendar = DateUtils.getCalendar();

			calendar.setTime(DateUtils.trimDate(pago.getFechaPago()));

			// Retrieve the first date time for intended day
			Date fromDate = calendar.getTime();
			// Adding one day and then subtracting 1 ms gives the last instant of the same day. A
			// payment dated during one day therefore searches from 00:00:00.000 to 23:59:59.999 of
			// that day.
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			calendar.add(Calendar.MILLISECOND, -1);
			Date toDate = calendar.getTime();

			// Candidates are the beneficiary's payment CFDIs for that day that are not yet linked
			// to any realized payment.
			List openedCfdis = getQueryService()
					.findCfdisRecibidosPago(CollectionUtils.toList(
							FilterFactory.eq("egr.persona_id", Integer.valueOf(pago.getBeneficiarioId())),
							FilterFactory.bw("e.fechapago", fromDate, toDate),
							FilterFactory.isNull("e.pagorealizado_id")),
							CollectionUtils.toList(Order.asc("e.fechapago")),
							-1, -1);
			if (openedCfdis.size() == 0) {
				throw new RuntimeException("No existen CFDI's recibidos de "
						+ "tipo pago para la fecha y el proveedor del "
						+ "pago seleccionado");
			}
			AsociarPagoRealizadoDialog dialog = new AsociarPagoRealizadoDialog(
					getWindow(),
					getUpdateService(),
					pago, openedCfdis);
			if (dialog.showDialog()) {
				PagoRealizadoDto dto = getQueryService()
						.findPagoRealizado(Filters.byId(pago.getId()));
				getTable().getPojoModel().updatePojo(dto);
				getTable().clearSelection();
				getTable().setRowSelectionInterval(selected, selected);
			}
		} else {
			if (JOptionPane.showConfirmDialog(
					getWindow(),
					"El pago seleccionado ya fué asociado con su "
							+ "CFDI de Pago, ¿Desea eliminar ésta asociación?",
					"Confirmación",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE)
					!= JOptionPane.OK_OPTION) {
				return;
			}
			getUpdateService()
					.desasociarCfdiPago(pago.getId());
			PagoRealizadoDto dto = getQueryService()
					.findPagoRealizado(Filters.byId(pago.getId()));
			getTable().getPojoModel().updatePojo(dto);
			getTable().clearSelection();
			getTable().setRowSelectionInterval(selected, selected);
		}
	}

	final void openXml() {
		PagoRealizadoDto pago = getSelectedDto();
		if (pago.getRecibidoXmlId() == 0) {
			throw new RuntimeException("El registro de pago no tiene asociado un XML");
		}
		com.belnovio.common.util.GuiUtils.openFile(
				CfdiFiles.cachedXmlFile(getQueryService(),
						pago.getRecibidoXmlId(),
						pago.getRecibidoUuid()));
	}

	final void openPdf() {
		PagoRealizadoDto pago = getSelectedDto();
		com.belnovio.common.util.GuiUtils.openFile(
				CfdiFiles.cachedPdfAlt(getQueryService(),
						getSessionContext().getCacheDirectory(),
						pago.getRecibidoId(),
						pago.getRecibidoUuid()));
	}

	/**
	 * Prints the PDF of each selected received CFDI on one printer chosen once, with A4, single
	 * copy, single-sided and stapled as the dialog defaults.
	 */
	final void printPdfs() {
		// Establece parámetros de impresión
		PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
		aset.add(MediaSizeName.ISO_A4);
		aset.add(new Copies(1));
		aset.add(Sides.ONE_SIDED);
		aset.add(Finishings.STAPLE);

		//Seleccionando impresora
		PrintService service = ServiceUI.printDialog(null, 200, 200, PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null), PrintServiceLookup.lookupDefaultPrintService(), DocFlavor.INPUT_STREAM.AUTOSENSE, aset);
		// A null service means the dialog was cancelled, and nothing is printed.
		if (service == null) {
			return;
		}
		try {
			for (PagoRealizadoDto pago : getSelectedDtos()) {
				// A payment without an XML stops the loop. PDFs already sent for earlier payments
				// stay printed, and the failure is rethrown wrapped in a RuntimeException.
				Assert.isTrue(pago.getRecibidoXmlId() > 0, "Algún registro de pago no tiene asociado un XML");
				PDDocument document = null;
				try {
					document = PDDocument.load(CfdiFiles.cachedPdfAlt(getQueryService(),
							getSessionContext().getCacheDirectory(),
							pago.getRecibidoId(),
							pago.getRecibidoUuid()));
					PrinterJob job = PrinterJob.getPrinterJob();
					job.setPrintService(service);
					document.silentPrint(job);
				} finally {
					if (document != null) {
						try {
							document.close();
						} catch (IOException e) {
							// FIXME: Mute exception, perhaps log it
						}
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	final void deletePdf() {
		PagoRealizadoDto pago = getSelectedDto();
		// Only the copy in the session cache directory is removed, keyed by the received UUID. The
		// payment record is not touched.
		CfdiFiles.deleteCachedPdf(getSessionContext().getCacheDirectory(), pago.getRecibidoUuid());
		JOptionPane.showMessageDialog(getWindow(),
				"El PDF ha sido eliminado",
				"Mensaje", JOptionPane.INFORMATION_MESSAGE);
	}

	final void printPartidas() {
		List<PagoRealizadoDto> pagos = getSelectedDtos();
		List<? extends CfdiPartidaDto> partidas = findCfdiPartidas(pagos);
		// The type of the first item picks the dialog: income lines go to EmittedLinesDialog and
		// expense lines go to PartidasDialog.
		if (partidas.get(0) instanceof PartidaIngresoDto) {
			EmittedLinesDialog dialog = new EmittedLinesDialog(getWindow());
			dialog.loadLines(pagos.size(), partidas);
		} else {
			PartidasDialog dialog = new PartidasDialog(getWindow());
			dialog.setSelectedItems(pagos.size(), partidas);
		}
	}

	final void openCfdiPagoDialog() {
		SaldosCuentaBancariaDialog dialog
				= new SaldosCuentaBancariaDialog(getWindow(), getQueryService(), getUpdateService());
		dialog.seleccionarCuenta(null);
	}

	/**
	 * Gathers the CFDI line items behind the payments. Returns an empty list when no ids are
	 * found, and throws when the selection mixes issued and received CFDIs.
	 */
	private List<? extends CfdiPartidaDto> findCfdiPartidas(List<PagoRealizadoDto> pagos) {
		List<Integer> ingresosIds = new ArrayList<>();
		List<Integer> egresosIds = new ArrayList<>();
		for (PagoRealizadoDto pago : pagos) {
			// The document type decides the source of ids: one income id, one expense id, several
			// expense ids from the query service, or the expense ids of the accounts-payable
			// movements tied to the payment.
			if ("CfdiEmitido".equals(pago.getTipoDocumento())) {
				ingresosIds.add(pago.getIngresoId());
			} else if ("CfdiRecibido".equals(pago.getTipoDocumento())) {
				egresosIds.add(pago.getEgresoId());
			} else if ("CfdisRecibidos".equals(pago.getTipoDocumento())) {
				egresosIds.addAll(getQueryService().findEgresosIds(pago.getId()));
			} else {
				// Obtener CFDIs recibidos de los movimientos que originaron
				// este pago
				List<CuentaPorPagarMovimientoDto> cppmList
						= getQueryService().findCuentaPorPagarMovimientos(
						Filters
								.eq("e.pagorealizado_id", Integer.valueOf(pago.getId())),
						null, -1, -1);
				for (CuentaPorPagarMovimientoDto item : cppmList) {
					// Several movements can point to the same expense, so ids already collected
					// are skipped in this branch.
					if (!egresosIds.contains(item.getCuentaEgresoId())) {
						egresosIds.add(item.getCuentaEgresoId());
					}
				}
			}
		}
		if (ingresosIds.size() == 0 && egresosIds.size() == 0) {
			return Collections.EMPTY_LIST;
		}

		if (ingresosIds.size() > 0 && egresosIds.size() > 0) {
			throw new RuntimeException("Selección pagos para cfdis "
					+ "emitidos o recibidos, por favor seleccione de un "
					+ "solo tipo");
		}

		if (ingresosIds.size() > 0) {
			List<Filter> filters = CollectionUtils.toList(
					FilterFactory.in("e.ingreso_id", ingresosIds));
			// Results are ordered by party name, then issue date, then line description.
			List<Order> orders = CollectionUtils.toList(
					Order.asc("p.nombre"),
					Order.asc("ing.fechaExpedicion"),
					Order.asc("e.descripcion"));
			return getQueryService()
					.findPartidasIngreso(filters, orders, -1, -1);
		}
		List<Filter> filters = CollectionUtils.toList(
				FilterFactory.in("e.egreso_id", egresosIds));
		List<Order> orders = CollectionUtils.toList(
				Order.asc("p.nombre"),
				Order.asc("egr.fechaExpedicion"),
				Order.asc("e.descripcion"));
		return getQueryService()
				.findPartidasEgreso(filters, orders, -1, -1);
	}
}
