/*
 * Lets the user pick which payment record from emitted payment CFDIs backs one completed customer
 * collection. The constructor stores the collection and the list of PagoIngresoDto candidates.
 * createContent shows the collection's date, form, currency, exchange rate and total in read-only
 * fields and lists the candidates in a single-selection table. onConfirm needs exactly one
 * selected row and asks for confirmation when the form, currency or amount differ; it then calls
 * service.setCobroEstatus with the collection id and the chosen payment's id. onConfirm depends on
 * the table that createContent builds.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class AsociarCobroRealizadoDialog extends FormDialog
{
    RecordService service;
    CobroRealizadoDto cobro;
    /**
     * Used as the table's data source as it stands, so rows appear in list order.
     */
    List<PagoIngresoDto> ingresos;
    JTextField fechaPagoField;
    JTextField formaPagoField;
    JTextField monedaField;
    BigDecimalTextField tipoCambioField;
    BigDecimalTextField montoField;
    /**
     * Declared with the raw PojoTable type, so onConfirm has to cast getSelectedPojo to
     * PagoIngresoDto.
     */
    PojoTable table;
    public AsociarCobroRealizadoDialog(Window window, RecordService service, CobroRealizadoDto dto, List<PagoIngresoDto> ingresos)
    {
        super(window);
        this.service = service;
        this.cobro = dto;
        this.ingresos = ingresos;
        setTitle("Asociar Cobro Realizado");
        setFormTitle(dto.getClienteNombre() + ": " + dto.getConcepto());
        setFormDescription("Seleccione un pago de los existentes en los cfdis emitidos de tipo pago");
    }
    @Override
    protected JComponent createContent()
    {
        fechaPagoField = GuiUtils.createTextField();
        formaPagoField = GuiUtils.createTextField();
        monedaField = GuiUtils.createTextField();
        tipoCambioField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        montoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        // Each column key is a PagoIngresoDto property name read for the cell value; dates and
        // amounts get their own renderers.
        table = new PojoTable<>(PagoIngresoDto.class, new PojoColumn[]{
            new DefaultPojoColumn("ingresoSerieFolio", "Serie/Folio", "Serie y folio del CFDI emitido de tipo pago"),
            new DefaultPojoColumn("ingresoUuid",  "UUID", "Folio fiscal del CFDI emitido de tipo pago"),
            new DefaultPojoColumn("fechaPago",  "Fecha", "Fecha de pago", CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
            new DefaultPojoColumn("formaPago",  "Forma", "Forma de pago"),
            new DefaultPojoColumn("moneda",  "Moneda", "Moneda de pago"),
            new DefaultPojoColumn("tipoCambio",  "T.C.", "Tipo de cambio", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("monto",  "Monto", "Monto total del pago", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
        }, false, false);
        table.setPreferredScrollableViewportSize(new Dimension(120,20));
        table.getPojoModel().setDataSource(new LocalListPojoDataSource<>(ingresos));
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        var scrollPane = new JScrollPane(table);
        table.getParent().setBackground(Color.white);
        // Columns: a label, a 120-pixel field, a label, a 100-pixel field, then a growing area of
        // at least 300 pixels; the table row is fixed at 200 pixels.
        var panel = new JPanel(new MigLayout("insets 10", "[]5[120!]10[]5[100!] 5 [300,fill,grow]", "[]3[]3[]3[]3[]3[]3[200!]15[]"));
        panel.add(GuiUtils.createBoldLabel("Información del Cobro Realizado que está Seleccionado"), "span, wrap");
        panel.add(GuiUtils.createSimpleLabel("Fecha de Pago"), "right");
        panel.add(GuiUtils.setReadOnly(fechaPagoField), "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Forma de Pago"), "right");
        // Forma de Pago spans three columns so a long form-of-payment text has room.
        panel.add(GuiUtils.setReadOnly(formaPagoField), "span 3, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Moneda (*)"), "right");
        panel.add(GuiUtils.setReadOnly(monedaField), "growx");
        panel.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right");
        panel.add(GuiUtils.setReadOnly(tipoCambioField), "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Monto Total"), "right");
        panel.add(GuiUtils.setReadOnly(montoField), "growx, wrap 10");
        panel.add(GuiUtils.createBoldLabel("Seleccione el registro de pago de los CFDI's emitidos que amparan este cobro al cliente"), "span, wrap");
        panel.add(scrollPane, "span, grow, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, al c");
        // Every field shows the stored collection and is read-only, so what the user sees is
        // exactly what onConfirm compares against.
        fechaPagoField.setText(FormatUtils.SimpleDateFormat.format(cobro.getFechaPago()));
        formaPagoField.setText(cobro.getFormaPago());
        monedaField.setText(cobro.getMoneda());
        tipoCambioField.setValue(cobro.getTipoCambio());
        montoField.setValue(cobro.getMonto());
        // Double-click property events from the table are sent to ReloadOnChangeListenerC, which
        // receives this dialog.
        table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new ReloadOnChangeListenerC(this));
        return panel;
    }

    @Override
    public void onConfirm()
    {
        // Without exactly one selected row the confirm fails with a RuntimeException and nothing
        // is stored.
        if(table.getSelectedRowCount()!=1)
        {
            throw new RuntimeException("Debe seleccionar el pago de entre los CFDI's emitidos de tipo pago que represente el cobro hecho al cliente");
        }
        var pagoIngreso = (PagoIngresoDto)table.getSelectedPojo();
        // a mismatch in payment form (first two characters), currency or amount needs the user's confirmation
        if(!cobro.getFormaPago().substring(0,2).equals(pagoIngreso.getFormaPago().substring(0,2)) ||
            !cobro.getMoneda().equals(pagoIngreso.getMoneda()) ||
            NumericUtils.ne(cobro.getMonto(), pagoIngreso.getMonto()))
        {
            int rs = JOptionPane.showConfirmDialog(this,"La forma de pago o la moneda o el monto no coinciden, ¿Desea continuar?","Confirmación",JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE);
            // Any answer other than OK, including closing the prompt, returns before the service
            // call, with setKeepOpen(true) set on that path.
            if(rs!=JOptionPane.OK_OPTION)
            {
                setKeepOpen(true);
                return;
            }
        }
        // Reached when all three values match, or when the user accepted the mismatch.
        service.setCobroEstatus(cobro.getId(), pagoIngreso.getId());
    }

}
