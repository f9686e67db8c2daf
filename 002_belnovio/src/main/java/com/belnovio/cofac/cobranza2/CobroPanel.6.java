package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.dialogs.EmailDialog;
import com.belnovio.cofac.dialogs.StamperSelectionDialog;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.cobro.ui.CancelCfdiDialog;
import com.belnovio.cofac.cobro.ui.PolizaGenerator;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.dialogs2.IngresoPartidasReport;
import com.belnovio.cofac.dialogs2.OptionSelectorDialog;
import com.belnovio.cofac.dialogs2.ReceivedItemsDialog;
import com.belnovio.cofac.ui.empresa.permission.PermissionDialog;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONArray;
import org.json.JSONObject;

public class CobroPanel extends BaseReportPanel<CobroRealizadoDto> implements PropertyChangeListener {

    CatalogoCache printer;
    protected javax.swing.JComboBox yearCombo;
    protected javax.swing.JComboBox comboBox;

    /**
     * Emails the payment CFDIs of the selected cobros. A single CFDI that already has XML is
     * emailed through an editable dialog; any other selection goes out as a batch.
     */
    final void sendCfdiByEmail() {
        List<CobroRealizadoDto> selectedCobros = getTable().getSelectedPojos();
        List<IngresoDto> emitidos = new ArrayList<>();
        Map<Integer, List<CobroRealizadoDto>> cobroDetalles = new HashMap<>();
        // Cobros are grouped by their emitted CFDI, so each distinct CFDI is fetched once and gets
        // the full list of cobros it covers. A single cobro with emitidoId 0 aborts the whole
        // selection before anything is sent.
        for (CobroRealizadoDto cro : selectedCobros) {
            if (cro.getEmitidoId() == 0)
                throw new RuntimeException("Algun cobro no ha creado su CFDI de pago");
            if (!cobroDetalles.containsKey(cro.getEmitidoId())) {
                IngresoDto emitido = getService().getIngreso(FilterBuilder.filterById(cro.getEmitidoId()));
                emitidos.add(emitido);
                cobroDetalles.put(cro.getEmitidoId(), new ArrayList<>());
            }
            cobroDetalles.get(cro.getEmitidoId()).add(cro);
        }

        // CFDIs with xmlId 0 have no XML yet. A stamper is asked for only when at least one such
        // CFDI is present.
        long binding = emitidos.stream().filter(e -> e.getXmlId() == 0).count();

        int stamperType = 0;
        boolean stampAdministrator = getService().getBooleanParam("__830__");
        // When param __830__ is set, stamperType stays 0 and no stamper is chosen here. A
        // configured "Pago" stamper other than 0 skips the dialog, and cancelling that dialog
        // aborts the whole send.
        if (binding > 0L && !stampAdministrator) {
            // Preguntar que timbrado utilizar
            stamperType = getService().getIntParam(CurrencyUtils.getStamperParamKey("Pago"));
            if (stamperType == 0) {
                StamperSelectionDialog stamperDialog = new StamperSelectionDialog(getFrame());
                if (!stamperDialog.showDialog())
                    return;
                stamperType = stamperDialog.getStamperType();
            }
        }

        String sentEmails;

        // Only a single CFDI that already has XML gets the interactive email dialog. Several
        // CFDIs, or a single unstamped one, go to the batch SendReceiptsTask path.
        if (emitidos.size() == 1 && emitidos.get(0).getXmlId() > 0) {
            IngresoDto e = emitidos.get(0);
            int currency = CurrencyUtils.selectCurrency(getSession(), getEmpresa(), getFrame());
            // -1 means the currency selection was cancelled; nothing is sent.
            if (currency == -1)
                return;

            String clienteEmail = null;

            // The address's payment email wins; the client's payment email is the fallback.
            // trimToNull makes a blank address count as missing.
            if (e.getDomicilioId() > 0)
                clienteEmail = StringUtils.trimToNull(getService().getDomicilio(
                    FilterFactory.toList(FilterFactory.eq("e.id", e.getDomicilioId()))).getCorreoPagos());
            if (clienteEmail == null)
                clienteEmail = StringUtils.trimToNull(getService().getPersona(FilterBuilder.filterById(e.getPersonaId())).getClienteCorreoPagos());

            if (clienteEmail == null)
                throw new RuntimeException("El cliente no posee un correo para notificación de pagos");

            Map<String, String> params = CurrencyUtils.getTemplateParams(e, false);

            String afxSubject = getService().getStringParam("__061__");
            String afxMessage = getService().getStringParam("__278__");

            String afxSubjectN = CofacUtils.replacePlaceholders(afxSubject, params);
            String afxMessageN = CofacUtils.replacePlaceholders(afxMessage, params);


            EmailDialog emailDialog = new EmailDialog(getFrame(), true, true);
            // The title says "Reenvío" when the CFDI already has a sent mark.
            emailDialog.setTitle((e.getEnviado() == null ? "Envío" : "Reenvío") + " de CFDI por Correo Electrónico");
            emailDialog.setHeaderTitle("Cliente: " + e.getPersonaNombre());
            emailDialog.setHeaderMessage("Rellene la información requerida");
            emailDialog.initContent();
            emailDialog.setSize(900, 650);

            // Returning false here cancels before any thread is started.
            if (!emailDialog.showEmail(clienteEmail, afxSubjectN, afxMessageN))
                return;


            TextDialog dialog = new TextDialog(getFrame());

            dialog.setTitle("Envio de Correo");
            dialog.setHeaderTitle("Envio de Correo");
            dialog.setHeaderMessage("Envio de comprobantes al correo electrónico");

            sentEmails = emailDialog.getEmails();
            String subject = emailDialog.getSubject();
            String message = emailDialog.getMessage();

            // Sending runs off the UI thread, and the TextDialog is handed to the task.
            Thread thread = new Thread(new ComprobanteEnvioTask(this, dialog, e, stamperType, cobroDetalles, sentEmails, currency, subject, message));
            thread.setName("SendFilesThread");
            thread.start();
            dialog.clear();
        } else {
            int existen = 0;
            for (IngresoDto e : emitidos) {
                if (e.getEnviado() != null)
                    existen++;
            }
            // The user must confirm before any already-sent CFDI is sent again; cancelling sends
            // none of the selection.
            if (existen > 0) {
                if (JOptionPane.showConfirmDialog(getFrame(), "Existen " + existen + " comprobantes que ya fueron enviados', ¿Desea reenviarlos?", "Reenviar Comprobantes", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
                    return;
            }

            int currency = CurrencyUtils.selectCurrency(getSession(), getEmpresa(), getFrame());
            if (currency == -1)
                return;

            TextDialog dialog = new TextDialog(getFrame());

            dialog.setTitle("Envio de Correo");
            dialog.setHeaderTitle("Envio de Correo");
            dialog.setHeaderMessage("Envio de comprobantes al correo electrónico");

            Thread thread = new Thread(new SendReceiptsTask(this, emitidos, dialog, stamperType, cobroDetalles, currency));
            thread.setName("SendFilesThread");
            thread.start();
            dialog.clear();
        }
    }

    /**
     * Cancels the CFDI of the single selected cobro on a background thread, after a permission
     * check, the motive dialog and a stamper choice.
     */
    final void cancelCfdis() {

        // The permission check comes first, so an unauthorized user never reaches the cancellation
        // dialog.
        PermissionDialog dialog = new PermissionDialog(getFrame(), getSession(), "ROL_COMPROBANTES_ESPECIAL_CANCELAR_CFDIS_EMITIDOS");
        dialog.setHeaderTitle("Permiso para Cancelar CFDIs Emitidos");
        if (!dialog.checkPermission())
            return;


        final CobroRealizadoDto cobro = getSelectedPojo();

        final CancelCfdiDialog ccd = new CancelCfdiDialog(getFrame(), getService(), cobro);
        ccd.setHeaderTitle("Cancelación para CFDI: " + cobro.getEmitidoSerieFolio());
        ccd.setHeaderMessage("Cliente: " + cobro.getClienteNombre());
        if (!ccd.showDialog())
            return;

        // Preguntar que timbrado utilizar
        int stamperType = 0;
        boolean stampAdministrator = getService().getBooleanParam("__830__");
        // Unlike sending, a stamper is asked for on every cancellation unless __830__ is set,
        // whatever the CFDI's XML state.
        if (!stampAdministrator) {
            stamperType = getService().getIntParam(CurrencyUtils.getStamperParamKey("Pago"));
            if (stamperType == 0) {
                final StamperSelectionDialog stamperDialog = new StamperSelectionDialog(getFrame());
                if (!stamperDialog.showDialog())
                    return;
                stamperType = stamperDialog.getStamperType();
            }
        }



        // The selected row is captured before the thread starts, so the task gets the row as it
        // was when cancellation was launched.
        final int  selectedRow = getTable().getSelectedRow();

        final String motive = ccd.getMotive();

        TextDialog progressDialog = new TextDialog(getFrame());
        progressDialog.setTitle("Cancelación");
        progressDialog.setHeaderTitle("Cancelación");
        progressDialog.setHeaderMessage("Cancelación de timbrado");
        Thread thread = new Thread(new CancelCobroTask(this, progressDialog, motive, cobro, selectedRow, stamperType));
        thread.setName("CancelTimbresThread");
        thread.start();
        progressDialog.clear();
    }


    final void showDetails() {
        List<CobroRealizadoDto> selectedCobros = getSelectedItems();
        // Obtenemos el listado de partidas para mostrarlo al usuario
        List<? extends CfdiPartidaDto> partidas = getPartidas(selectedCobros);
        // The type of the first partida picks the dialog. getPartidas never mixes emitted and
        // received partidas.
        if (partidas.get(0) instanceof PartidaIngresoDto) {
            IngresoPartidasReport d = new IngresoPartidasReport(getFrame());
            d.showItems(selectedCobros.size(), partidas);
        } else {
            ReceivedItemsDialog d = new ReceivedItemsDialog(getFrame());
            d.showItems(selectedCobros.size(), partidas);
        }
    }

    final void exportCobrosReport() {

        PolizaGenerator d = new PolizaGenerator(getFrame(), getService(), getController());
        d.generate(null);

    }

    /**
     * Collects the invoice lines behind the given cobros. It returns an empty list when no CFDI is
     * found and throws when the selection mixes emitted and received CFDIs.
     */
    private List<? extends CfdiPartidaDto> getPartidas(List<CobroRealizadoDto> cobros) {

        // Clasificamos los cobros por el tipo de cfdi con el que se relacionaron
        List<Integer> ingresos = new ArrayList<>();
        List<Integer> egresos = new ArrayList<>();

        for (CobroRealizadoDto cobro : cobros) {
            if ("CfdiRecibido".equals(cobro.getTipoDocumento())) {
                egresos.add(cobro.getEgresoId());
            } else if ("CfdiEmitido".equals(cobro.getTipoDocumento())) {
                ingresos.add(cobro.getIngresoId());
            } else {
                // Cobros of any other document type are traced through their receivable movements.
                // Only these movement ids are de-duplicated; ids from the two direct branches are
                // added as they come.
                List<CuentaPorCobrarMovimientoDto> movimientos = getService().getCuentaPorCobrarMovimientos(FilterBuilder.filterEq("e.cobrorealizado_id", cobro.getId()), null, -1, -1);
                for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
                    if (!ingresos.contains(movimiento.getCuentaIngresoId())) {
                        ingresos.add(movimiento.getCuentaIngresoId());
                    }
                }
            }
        }

        if (ingresos.size() == 0 && egresos.size() == 0)
            return Collections.emptyList();

        if (ingresos.size() > 0 && egresos.size() > 0)
            throw new RuntimeException("Selección cobros para cfdis emitidos o recibidos, por favor seleccione de un solo tipo");

        if (ingresos.size() > 0) {
            List<Filter> filters = FilterFactory.toList(FilterFactory.in("e.ingreso_id", ingresos));
            // Partidas are ordered by client name, then expedition date, then description.
            List<Order> orders = Order.toList(Order.asc("p.nombre"), Order.asc("ing.fechaExpedicion"), Order.asc("e.descripcion"));
            return getService().getPartidasIngreso(filters, orders, -1, -1);
        } else {
            List<Filter> filters = FilterFactory.toList(FilterFactory.in("e.egreso_id", egresos));
            List<Order> orders = Order.toList(Order.asc("p.nombre"), Order.asc("egr.fechaExpedicion"), Order.asc("e.descripcion"));
            return  getService().getPartidasEgreso(filters, orders, -1, -1);
        }
    }


    List<String> accountNames;

    OptionSelectorDialog dataHelper;

    /**
     * Builds the yearly or monthly cobros workbook from the report service's JSON and opens it.
     */
    final void exportExcelReport() {
        int year = ((NamedObject)yearCombo.getSelectedItem()).getId();
        // Id -1 is the all-years entry, which this report refuses.
        if (year == -1)
            throw new RuntimeException("El reporte no se puede generar para todos los años");
        Date[] dates = CofacUtils.getDateRange(yearCombo, comboBox);

        NamedObject month = (NamedObject) comboBox.getSelectedItem();

        String afxName = null;
        initAccountNames();

        // The selector appears only when there is more than one account name. Otherwise afxName
        // stays null when passed to the report.
        if (accountNames.size() > 1) {
            // The selector is built once and reused on later exports. Its ids are name hash codes,
            // and the choice is read back by name.
            if (dataHelper == null) {

                dataHelper = new OptionSelectorDialog(getFrame(), accountNames.stream()
                    .map(n -> new NamedObject(n.hashCode(), n)).collect(Collectors.toList()));

                dataHelper.setTitle("Selector...");
                dataHelper.setHeaderTitle("Seleccionar Aplica Para");
                dataHelper.setHeaderMessage("Indique una opción");
            }
            if (!dataHelper.showDialog()) {
                return;
            }
            afxName = dataHelper.getSelected().getName();
        }

        final JSONObject report = getReportService().getCobrosReport(afxName, dates[0], dates[1], false);

        File tmp = null;
        try {
            tmp = File.createTempFile("cofac", ".xlsx");
            // The temporary file is removed when the JVM exits, after the workbook has been opened
            // from it.
            tmp.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }


        final Workbook wb = ExcelUtils.createWorkbook(tmp);
        Font font10 = ExcelUtils.createFont(wb,null, 10, false, false);
        Font fontB10 = ExcelUtils.createFont(wb,null, 10, true, false);


        CellStyle style = wb.createCellStyle();
        style.setFont(font10);

        CellStyle styleC = wb.createCellStyle();
        styleC.setFont(font10);
        styleC.setAlignment(HorizontalAlignment.CENTER);

        CellStyle styleB = wb.createCellStyle();
        styleB.setFont(fontB10);

        CellStyle styleBC = wb.createCellStyle();
        styleBC.setFont(fontB10);
        styleBC.setAlignment(HorizontalAlignment.CENTER);

        // Built-in formats: 14 date, 1 integer, 4 "#,##0.00"
        CellStyle styleD = wb.createCellStyle();
        styleD.setFont(font10);
        styleD.setDataFormat((short) 14);

        CellStyle styleN = wb.createCellStyle();
        styleN.setFont(font10);
        styleN.setDataFormat((short) 1);

        CellStyle styleM = wb.createCellStyle();
        styleM.setFont(font10);
        styleM.setDataFormat((short) 4);

        CellStyle styleBM = wb.createCellStyle();
        styleBM.setFont(fontB10);
        styleBM.setDataFormat((short) 4);


        // Hoja
        Sheet sheet = ExcelUtils.createSheet(wb, "Hoja 1");

        // Encabezados
        EmpresaDto beneficiario = new EmpresaDto();

        beneficiario.setNombre(report.getString("empresa"));
        beneficiario.setRfc(report.getString("rfc"));

        ExcelUtils.writeHeader(wb, sheet, beneficiario, "Revisión de Cobros", "Periodo " + month + " del " + year);

        // Tabla de Cobros
        int rowIdx = 6;
        int c = 0;
        Row row = ExcelUtils.createRow(sheet, rowIdx++);
        ExcelUtils.setTextCell(row, c++, "Fecha", styleBC);
        ExcelUtils.setTextCell(row, c++, "Cliente", styleBC);
        ExcelUtils.setTextCell(row, c++, "Concepto", styleBC);
        ExcelUtils.setTextCell(row, c++, "Acumulable", styleBC);
        ExcelUtils.setTextCell(row, c++, "CFDI", styleBC);
        ExcelUtils.setTextCell(row, c++, "Base ISR (Acumulable)", styleBC);
        ExcelUtils.setTextCell(row, c++, "Base ISR (No Aplica)", styleBC);
        ExcelUtils.setTextCell(row, c++, "IVA 16", styleBC);
        ExcelUtils.setTextCell(row, c++, "IVA 8", styleBC);
        ExcelUtils.setTextCell(row, c++, "RET ISR", styleBC);
        ExcelUtils.setTextCell(row, c++, "RET IVA", styleBC);
        ExcelUtils.setTextCell(row, c++, "IEPS", styleBC);
        ExcelUtils.setTextCell(row, c++, "ISH", styleBC);
        ExcelUtils.setTextCell(row, c++, "Otros Impuestos", styleBC);
        // Each entry is one row. "i" identifies its cobro, "f" is the date and "b", "c", "d" are
        // client, concept and acumulable.
        JSONArray cobros = report.getJSONArray("cobros");

        int last = 0;
        for (int i = 0; i < cobros.length(); i++) {
            JSONObject cobro = cobros.getJSONObject(i);
            int x = cobro.getInt("i");

            row = ExcelUtils.createRow(sheet, rowIdx++);

            c = 0;
            // Only the first row of each cobro shows its date, client, concept and acumulable
            if (x != last) {
                ExcelUtils.setDateCell(row, c++, FormatUtils.parse(FormatUtils.FullDateTimeFormat, cobro.getString("f")), styleD);
                ExcelUtils.setTextCell(row, c++, cobro.optString("b"), style);
                ExcelUtils.setTextCell(row, c++, cobro.optString("c"), style);
                ExcelUtils.setTextCell(row, c++, cobro.optString("d"), style);
                last = x;
            } else {
                c += 4;
            }
            ExcelUtils.setTextCell(row, c++, cobro.optString("cfdi"), style);


            // The ISR base goes in column 5 when the row is "Acumulable" and in column 6
            // otherwise. c moves past both columns either way, so the tax columns after it stay
            // aligned.
            if ("Acumulable".equals(cobro.optString("d"))) {
                ExcelUtils.setAmountCell(row, c++, cobro.getBigDecimal("isr"), styleM);
                c++;
            } else {
                c++;
                ExcelUtils.setAmountCell(row, c++, cobro.getBigDecimal("isr"), styleM);
            }
            if (cobro.has("iva16"))
                ExcelUtils.setAmountCell(row, c, cobro.getBigDecimal("iva16"), styleM);
            // c advances even when a tax key is absent, so a missing tax leaves a blank cell
            // instead of shifting the later columns left.
            c++;
            if (cobro.has("iva8"))
                ExcelUtils.setAmountCell(row, c, cobro.getBigDecimal("iva8"), styleM);
            c++;
            if (cobro.has("retisr"))
                ExcelUtils.setAmountCell(row, c, cobro.getBigDecimal("retisr"), styleM);
            c++;
            if (cobro.has("retiva"))
                ExcelUtils.setAmountCell(row, c, cobro.getBigDecimal("retiva"), styleM);
            c++;
            if (cobro.has("ieps"))
                ExcelUtils.setAmountCell(row, c, cobro.getBigDecimal("ieps"), styleM);
            c++;
            if (cobro.has("ish"))
                ExcelUtils.setAmountCell(row, c, cobro.getBigDecimal("ish"), styleM);
            c++;
            if (cobro.has("otros"))
                ExcelUtils.setAmountCell(row, c, cobro.getBigDecimal("otros"), styleM);
        }

        // Totales
        row = ExcelUtils.createRow(sheet, rowIdx + 1);
        // Each total sums only the data rows just written. With 3 cobros, the header is row 6,
        // data rows are 7 to 9 and rowIdx ends at 10, so the range is 7 to 9 (10 − 3 to 10 − 1).
        // The totals row goes at 11, leaving row 10 blank.
        ExcelUtils.setFormulaCell(row, 5, "SUM(" + ExcelUtils.rangeRef(rowIdx - cobros.length(), 5, rowIdx - 1, 5) + ")", styleBM);
        ExcelUtils.setFormulaCell(row, 6, "SUM(" + ExcelUtils.rangeRef(rowIdx - cobros.length(), 6, rowIdx - 1, 6) + ")", styleBM);
        ExcelUtils.setFormulaCell(row, 7, "SUM(" + ExcelUtils.rangeRef(rowIdx - cobros.length(), 7, rowIdx - 1, 7) + ")", styleBM);
        ExcelUtils.setFormulaCell(row, 8, "SUM(" + ExcelUtils.rangeRef(rowIdx - cobros.length(), 8, rowIdx - 1, 8) + ")", styleBM);
        ExcelUtils.setFormulaCell(row, 9, "SUM(" + ExcelUtils.rangeRef(rowIdx - cobros.length(), 9, rowIdx - 1, 9) + ")", styleBM);
        ExcelUtils.setFormulaCell(row, 10, "SUM(" + ExcelUtils.rangeRef(rowIdx - cobros.length(), 10, rowIdx - 1, 10) + ")", styleBM);
        ExcelUtils.setFormulaCell(row, 11, "SUM(" + ExcelUtils.rangeRef(rowIdx - cobros.length(), 11, rowIdx - 1, 11) + ")", styleBM);
        ExcelUtils.setFormulaCell(row, 12, "SUM(" + ExcelUtils.rangeRef(rowIdx - cobros.length(), 12, rowIdx - 1, 12) + ")", styleBM);
        ExcelUtils.setFormulaCell(row, 13, "SUM(" + ExcelUtils.rangeRef(rowIdx - cobros.length(), 13, rowIdx - 1, 13) + ")", styleBM);

        GuiUtils.openFile(ExcelUtils.saveWorkbook(wb, tmp));
    }


}
