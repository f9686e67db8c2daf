/*
 * Links one customer collection settled through factoring to an emitted payment CFDI that carries
 * two payments: the sum the factor transferred and the commissions it kept. The constructor stores
 * the collection, the commission payment and the candidate pairs. createContent fills read-only
 * summary fields from the collection and the payment, and turns each pair into one table row.
 * onConfirm checks the one selected row against those amounts and then calls
 * service.setCobroEstatus with the collection id and the left payment's id. createContent must run
 * before onConfirm, because onConfirm reads the table that createContent creates.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.support.AsociarCobroFactorajeDtoSupport;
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
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.Pair;

public class AsociarCobroFactorajeDialog extends FormDialog
{
    RecordService service;
    CobroRealizadoDto cobro;
    PagoRealizadoDto pago;
    /**
     * Candidate pairs; the left element fills every Uno column plus the serie/folio, UUID and
     * date, and the right element fills only the Dos columns and the second id, as mapped in
     * createContent.
     */
    List<Pair<PagoIngresoDto,PagoIngresoDto>> pares;
    JTextField fechaCobroField;
    JTextField formaCobroField;
    BigDecimalTextField montoCxcField;
    BigDecimalTextField montoRealFactorField;
    JTextField fechaPagoFactorField;
    JTextField formaPagoFactorField;
    BigDecimalTextField montoComisionesField;
    PojoTable<AsociarCobroFactorajeDtoSupport> table;
    /**
     * The form title reads the client name and concepto of dto and the beneficiary name and
     * concepto of pago, so the constructor needs both arguments to be non-null; pares is kept as
     * given and only read when createContent builds the rows.
     */
    public AsociarCobroFactorajeDialog(Window window, RecordService service, CobroRealizadoDto dto, PagoRealizadoDto pago, List<Pair<PagoIngresoDto,PagoIngresoDto>> pares)
    {
        super(window);
        this.service = service;
        this.cobro = dto;
        this.pago = pago;
        this.pares = pares;
        setTitle("Asociar Cobro Realizado por Factoraje");
        setFormTitle(String.format("Cliente: %s [%s], Factor: %s [%s]",
            dto.getClienteNombre(), dto.getConcepto(),
            pago.getBeneficiarioNombre(), pago.getConcepto()
            )
        );
        setFormDescription("Seleccione el CFDI emitido de tipo pago que representa el cobro por factoraje");
    }
    @Override
    protected JComponent createContent()
    {
        fechaCobroField = GuiUtils.createTextField();
        formaCobroField = GuiUtils.createTextField();
        // All three amount fields use the same BigDecimal field settings and six-decimal format,
        // so they line up with the amount columns of the table.
        montoCxcField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        montoRealFactorField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        fechaPagoFactorField = GuiUtils.createTextField();
        formaPagoFactorField = GuiUtils.createTextField();
        montoComisionesField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        // Each column key is a property of AsociarCobroFactorajeDtoSupport and must match a setter
        // used in the mapping below; renaming one side without the other leaves the column without
        // data.
        table = new PojoTable<>(AsociarCobroFactorajeDtoSupport.class, new PojoColumn[]{
            new DefaultPojoColumn("serieFolio", "Serie/Folio", "Serie y folio del CFDI emitido de tipo pago"),
            new DefaultPojoColumn("uuid",  "UUID", "Folio fiscal del CFDI emitido de tipo pago"),
            new DefaultPojoColumn("fechaPago",  "Fecha", "Fecha de pago", CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
            new DefaultPojoColumn("formaPagoUno",  "Forma Cobro", "Forma de pago que realizó el factor"),
            new DefaultPojoColumn("monedaUno",  "Moneda Cobro", "Moneda de pago que utilizó el factor"),
            new DefaultPojoColumn("tipoCambioUno",  "TC Cobro", "Tipo de cambio que utilizó el factor", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("montoUno",  "Monto Cobro", "Monto real transferido por el factor", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            new DefaultPojoColumn("formaPagoDos",  "Forma Coms.", "Forma de pago en las comisiones retenidas por el factor"),
            new DefaultPojoColumn("montoDos",  "Monto Coms.", "Monto de las comisiones retenidas", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
        }, false, false);
        table.setPreferredScrollableViewportSize(new Dimension(120,20));
        // each pair holds the factor's payment (left) and the retained commissions (right)
        table.getPojoModel().setDataSource(new LocalListPojoDataSource<>(pares.stream()
            .map(pair -> {
                var dto = new AsociarCobroFactorajeDtoSupport();
                dto.setSerieFolio(pair.getLeft().getIngresoSerieFolio());
                dto.setUuid(pair.getLeft().getIngresoUuid());
                dto.setFechaPago(pair.getLeft().getFechaPago());
                // Both payment ids are kept on the row, but only pagoIngresoUnoId is passed to the
                // service in onConfirm.
                dto.setPagoIngresoUnoId(pair.getLeft().getId());
                dto.setFormaPagoUno(pair.getLeft().getFormaPago());
                dto.setMonedaUno(pair.getLeft().getMoneda());
                dto.setTipoCambioUno(pair.getLeft().getTipoCambio());
                dto.setMontoUno(pair.getLeft().getMonto());
                dto.setPagoIngresoDosId(pair.getRight().getId());
                dto.setFormaPagoDos(pair.getRight().getFormaPago());
                dto.setMontoDos(pair.getRight().getMonto());
                return dto;
            })
            .collect(Collectors.toList())));
        // Single selection backs the exactly-one-row check at the start of onConfirm.
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        var scrollPane = new JScrollPane(table);
        // The JScrollPane constructor has already put the table into its viewport, so getParent
        // here returns that viewport and this colors the area behind short tables.
        table.getParent().setBackground(Color.white);
        // Five columns: a label and a 250-pixel field for the collection, a label and a 250-pixel
        // field for the commissions, then a growing filler; the seventh row, which holds the
        // table, is fixed at 200 pixels.
        var panel = new JPanel(new MigLayout("insets 10", "[]5[250!] 5 []5[250!] 0 [fill,grow]", "[]3[]3[]3[]3[]3[]3[200!]15[]"));
        panel.add(GuiUtils.createBoldLabel("Información del Cobro Realizado al Factor"), "span 2");
        panel.add(GuiUtils.createBoldLabel("Información de las Comisiones del Factor"), "span 2, wrap");
        panel.add(GuiUtils.createSimpleLabel("Fecha de Pago"), "right");
        panel.add(GuiUtils.setReadOnly(fechaCobroField), "w 100!");
        panel.add(GuiUtils.createSimpleLabel("Fecha de Pago"), "right");
        panel.add(GuiUtils.setReadOnly(fechaPagoFactorField), "w 100!, wrap");
        panel.add(GuiUtils.createSimpleLabel("Forma de Pago"), "right");
        panel.add(GuiUtils.setReadOnly(formaCobroField), "growx");
        panel.add(GuiUtils.createSimpleLabel("Forma de Pago"), "right");
        panel.add(GuiUtils.setReadOnly(formaPagoFactorField), "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Pago Total a la CxC"), "right");
        panel.add(GuiUtils.setReadOnly(montoCxcField), "w 100!");
        panel.add(GuiUtils.createBoldLabel("Pago de Comisiones"), "right");
        panel.add(GuiUtils.setReadOnly(montoComisionesField), "w 100!, wrap");
        panel.add(GuiUtils.createBoldLabel("Real Pagado del Factor"), "right");
        // The derived amount has no partner on the right, so its row wraps early with a 20-pixel
        // gap before the table heading.
        panel.add(GuiUtils.setReadOnly(montoRealFactorField), "w 100!, wrap 20");
        panel.add(GuiUtils.createBoldLabel("Seleccione el CFDI emitido de tipo pago con los dos pagos que amparan el pago del factor y sus comisiones"), "span, wrap 2");
        panel.add(scrollPane, "span, grow, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, al c");
        // Fields are filled after layout from the stored DTOs; Real Pagado del Factor comes from
        // the collection total and the commission amount through the same NumericUtils.bgDel call
        // that onConfirm repeats as its second check.
        fechaCobroField.setText(FormatUtils.SimpleDateFormat.format(cobro.getFechaPago()));
        formaCobroField.setText(cobro.getFormaPago());
        montoCxcField.setValue(cobro.getMonto());
        montoRealFactorField.setValue(NumericUtils.bgDel(cobro.getMonto(),pago.getMonto()));
        fechaPagoFactorField.setText(FormatUtils.SimpleDateFormat.format(pago.getFechaPago()));
        formaPagoFactorField.setText(pago.getFormaPago());
        montoComisionesField.setValue(pago.getMonto());

        // Double-click property events from the table are sent to ReloadOnChangeListener, which
        // receives this dialog.
        table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new ReloadOnChangeListener(this));
        return panel;
    }

    /**
     * Returns the boolean that showDialog gives back.
     */
    public boolean isAccepted()
    {
        return showDialog();
    }


    @Override
    public void onConfirm()
    {
        // Each failed check throws a RuntimeException carrying a message for the user, and the
        // service is called only after all four checks pass.
        if(table.getSelectedRowCount()!=1) throw new RuntimeException("Debe seleccionar un CFDI de pago");
        var seleccion = table.getSelectedPojo();
        // Worked case: for a CxC total of 1000 and commissions of 30, a row with Monto Coms 30
        // passes the last check, and the sum rule in the message then needs Monto Cobro plus 30 to
        // equal 1000, that is 970.
        if(NumericUtils.ne(NumericUtils.bgAdd(seleccion.getMontoUno(),seleccion.getMontoDos()),cobro.getMonto()))
        {
            throw new RuntimeException("La suma del 'Monto Cobro' y 'Monto Coms' en el CFDI seleccionado debe ser igual al 'Pago Total a la CxC'");
        }
        // Compares Monto Cobro with the same derived value that the Real Pagado del Factor field
        // shows.
        if(NumericUtils.ne(NumericUtils.bgDel(cobro.getMonto(),pago.getMonto()),seleccion.getMontoUno()))
        {
            throw new RuntimeException("El 'Monto Cobro' en el CFDI seleccionado debe ser igual a 'Real Pagado del Factor'");
        }
        // The commission part of the CFDI must match the commission payment exactly.
        if(NumericUtils.ne(seleccion.getMontoDos(),pago.getMonto()))
        {
            throw new RuntimeException("El 'Monto Coms' en el CFDI seleccionado debe ser igual al 'Pago de Comisiones'");
        }
        // Only the left payment's id is stored against the collection.
        service.setCobroEstatus(cobro.getId(),seleccion.getPagoIngresoUnoId());
    }

}
