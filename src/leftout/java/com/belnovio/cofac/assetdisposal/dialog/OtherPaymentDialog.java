/*
 * Modal form for an "other" payment method: date, beneficiary, RFC, amount and the invoices
 * (PolizaComprobanteDto) the payment covers. loadData must run first: it stores the
 * beneficiary-to-RFC map, fills and preselects the combo boxes, loads the invoice rows and returns
 * showDialog's result. Each row carries its own seleccionado flag, which the select-all,
 * deselect-all and mark-selected buttons set. Every such change recomputes the amount as the sum
 * of the flagged rows. After acceptance the caller reads the getters, and getSelectedIds gives the
 * flagged invoice ids.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaComprobanteDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaPagoOtroDto;
import com.belnovio.cofac.main.TaxLabels.BaseDialog;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

public class OtherPaymentDialog extends BaseDialog {

    /**
     * Maps each beneficiary name to its RFCs; it is set by loadData and read by refreshRfcItems,
     * which fails with a null pointer if called before loadData.
     */
    Map<String, List<String>> rfcsByBeneficiary;

    JXDatePicker datePicker;
    JComboBox beneficiaryBox;
    JComboBox rfcBox;
    BigDecimalTextField amountField;
    PojoTable invoiceTable;

    /**
     * Created along with the content panel and attached to beneficiaryBox only at the end of
     * loadData.
     */
    ActionListener beneficiaryListener;

    public OtherPaymentDialog(Window parent) {
        super(parent);

        setTitle("Otro Método de Pago");
        setHeader("Otro Método de Pago");
        setInstructions("Indique la información requerida");
    }

    @Override
    protected JComponent createContentPanel() {
        datePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        beneficiaryBox = GuiUtils.createEditableAutocompletableComboBox();
        rfcBox = GuiUtils.createEditableAutocompletableComboBox();

        amountField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);

        // The seleccionado column shows the per-row flag that getSelectedIds and updateTotal read;
        // it is separate from the table's highlighted row selection used by selectChecked.
        invoiceTable = new PojoTable(PolizaComprobanteDto.class, new PojoColumn[]{
            new DefaultPojoColumn("seleccionado", "Seleccionado", "Indica que el CFDI se va a relacionar con este pago"),
            new DefaultPojoColumn("personaNombre", "Nombre", "Nombre del Cliente, Proveedor o Empleado"),
            new DefaultPojoColumn("personaRfc", "RFC", "RFC del Cliente, Proveedor o Empleado"),
            new DefaultPojoColumn("fechaExpedicion", "Fecha Expedición", "Fecha de Expedición del Comprobante", FormatUtils.TimestampSatFormat),
            new DefaultPojoColumn("total", "Total", "Importe total del Comprobante", FormatUtils.MillionFormatSixDigits),},
            false, true);

        invoiceTable.setSortingType(PojoTable.SORTING_ENABLED);
        invoiceTable.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);

        JScrollPane tableScrollPane = new JScrollPane(invoiceTable);
        // Once the table is wrapped, its parent is the scroll pane's viewport, so this paints the
        // empty area below the rows white.
        invoiceTable.getParent().setBackground(Color.white);
        invoiceTable.getPreferredScrollableViewportSize().setSize(new Dimension(100, 50));

        JPanel buttonsPanel = new JPanel(new MigLayout("insets 0"));
        buttonsPanel.add(GuiUtils.createButton(new SelectAllAction2(this)));
        buttonsPanel.add(GuiUtils.createButton(new DeselectAllAction(this)), "gapleft 5");
        buttonsPanel.add(GuiUtils.createButton(new MarkSelectedAction(this)), "gapleft 5");

        final FormLayout layout;
        // Labels sit in column 1 and inputs in column 3; odd rows hold content and even rows are
        // gaps, and only row 13, the invoice table, grows vertically.
        layout = new FormLayout(
            "p, 2dlu, 100dlu, 200dlu:grow",
            "p, 2dlu, p, 2dlu, p, 2dlu, p, 5dlu, p, 2dlu, p, 2dlu, 150dlu:grow, 5dlu, p"
        );

        final PanelBuilder builder;
        final CellConstraints cc;
        builder = new PanelBuilder(layout);
        cc = new CellConstraints();

        builder.setDefaultDialogBorder();

        builder.addLabel("Fecha", cc.xy(1, 1));
        builder.add(datePicker, cc.xy(3, 1));

        builder.addLabel("Beneficiario", cc.xy(1, 3));
        builder.add(beneficiaryBox, cc.xy(3, 3));

        builder.addLabel("RFC", cc.xy(1, 5));
        builder.add(rfcBox, cc.xy(3, 5));

        builder.addLabel("Monto", cc.xy(1, 7));
        builder.add(amountField, cc.xy(3, 7));

        builder.add(GuiUtils.createBoldSizedLabel("Marque los comprobantes que amparan éste pago", 20), cc.xyw(1, 9, 4, "l, c"));
        builder.add(buttonsPanel, cc.xyw(1, 11, 4, "l, c"));
        builder.add(tableScrollPane, cc.xyw(1, 13, 4, "f, f"));

        builder.add(createButtonPanel(), cc.xyw(1, 15, 4, "c, c"));

        beneficiaryListener = new MarkSelectedListener(this);

        return builder.getPanel();
    }

    /**
     * Rebuilds the RFC list for the current beneficiary and preselects an entry only when there is
     * a single RFC. With two RFCs the index is -1, so getRfc stays null until the user picks one.
     * A beneficiary that is null or not in the map leaves the box empty.
     */
    final void refreshRfcItems() {
        String beneficiary = getBeneficiary();
        rfcBox.removeAllItems();

        if (beneficiary != null) {
            List<String> rfcItems = rfcsByBeneficiary.get(beneficiary);
            if (rfcItems != null) {
                for (String rfc : rfcItems)
                    rfcBox.addItem(rfc);
                rfcBox.setSelectedIndex(rfcItems.size() == 1 ? 0 : -1);
            }
        }
    }

    /**
     * Sums total over the rows whose seleccionado flag is set and overwrites the amount field with
     * it; e.g. rows of 100 (flagged), 50 (not flagged) and 25 (flagged) give 125.
     */
    private void updateTotal() {
        BigDecimal total = NumericUtils.ZERO;

        for (int k = 0; k < invoiceTable.getRowCount(); k++) {
            final PolizaComprobanteDto dto;
            dto = (PolizaComprobanteDto) invoiceTable.getPojoModel().getPojo(k);

            if (dto.isSeleccionado())
                total = NumericUtils.bgAdd(total, dto.getTotal());
        }

        amountField.setValue(total);
    }

    public boolean loadData(PolizaPagoOtroDto dto,
        Map<String, List<String>> rfcsByBeneficiary,
        List<PolizaComprobanteDto> invoices) {
        reset();

        this.rfcsByBeneficiary = rfcsByBeneficiary;

        // the listener is detached while the combo boxes are being refilled
        beneficiaryBox.removeActionListener(beneficiaryListener);
        beneficiaryBox.removeAllItems();

        // Beneficiaries are listed in natural String order, so uppercase names sort before
        // lowercase ones.
        List<String> beneficiaries = rfcsByBeneficiary.keySet().stream().collect(Collectors.toList());
        Collections.sort(beneficiaries);
        for (String beneficiary : beneficiaries)
            beneficiaryBox.addItem(beneficiary);

        // A new payment starts blank, except that a lone beneficiary is preselected; the refresh
        // then also preselects its RFC if that beneficiary has just one.
        if (dto == null) {
            datePicker.setDate(null);
            beneficiaryBox.setSelectedIndex(beneficiaries.size() == 1 ? 0 : -1);
            refreshRfcItems();
            amountField.setValue(null);
        } else {
            datePicker.setDate(dto.getFecha());
            beneficiaryBox.setSelectedItem(dto.getBeneficiario());
            rfcBox.setSelectedItem(dto.getRfc());
            amountField.setValue(dto.getMonto());
        }

        beneficiaryBox.addActionListener(beneficiaryListener);

        invoiceTable.getPojoModel().setDataSource(new LocalListPojoDataSource(invoices));

        // This runs after the rows are loaded, so the amount becomes the sum of the rows already
        // flagged seleccionado, replacing the value set above in either branch.
        updateTotal();

        return showDialog();
    }

    @Override
    protected void onAccept() {
        // Checks run in this order and the first failure throws its message. A blank beneficiary
        // or RFC counts as missing because the getters trim to null, and the amount must be
        // greater than zero.
        if (getDate() == null)
            throw new RuntimeException("La fecha es inválida");

        if (getBeneficiary() == null)
            throw new RuntimeException("El beneficiario es inválido");

        if (getRfc() == null)
            throw new RuntimeException("El RFC es inválido");

        if (!NumericUtils.gtZero(getMonto()))
            throw new RuntimeException("El monto es inválido");

        // With no flagged invoice the user must confirm; choosing OK accepts the payment with an
        // empty invoice list.
        if (getSelectedIds().size() == 0) {
            if (JOptionPane.showConfirmDialog(this,
                "No seleccionó ningún comprobante que ampare el pago, ¿Continuar?",
                "Confirmación",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
                // keeps the dialog open when the user does not confirm
                setCloseBlocked(true);
            }
        }
    }

    public Date getDate() {
        return datePicker.getDate();
    }

    public String getBeneficiary() {
        return StringUtils.trimToNull((String) beneficiaryBox.getSelectedItem());
    }

    public String getRfc() {
        return StringUtils.trimToNull((String) rfcBox.getSelectedItem());
    }

    public BigDecimal getMonto() {
        return NumericUtils.safeBg((BigDecimal) amountField.getValue());
    }

    /**
     * Returns the ids of rows flagged seleccionado, in model row order; rows that are only
     * highlighted in the table are not included.
     */
    public List<Integer> getSelectedIds() {
        List<Integer> result = new ArrayList<>();

        for (int k = 0; k < invoiceTable.getRowCount(); k++) {
            final PolizaComprobanteDto dto;
            dto = (PolizaComprobanteDto) invoiceTable.getPojoModel().getPojo(k);

            if (dto.isSeleccionado())
                result.add(dto.getId());
        }

        return result;
    }

    /**
     * Flags every row, pushes each change back through updatePojo, then recomputes the amount.
     */
    final void selectAll() {
        for (int k = 0; k < invoiceTable.getRowCount(); k++) {
            final PolizaComprobanteDto dto;
            dto = (PolizaComprobanteDto) invoiceTable.getPojoModel().getPojo(k);
            dto.setSeleccionado(true);
            invoiceTable.getPojoModel().updatePojo(dto);
        }

        updateTotal();
    }

    final void deselectAll() {
        for (int k = 0; k < invoiceTable.getRowCount(); k++) {
            final PolizaComprobanteDto dto;
            dto = (PolizaComprobanteDto) invoiceTable.getPojoModel().getPojo(k);
            dto.setSeleccionado(false);
            invoiceTable.getPojoModel().updatePojo(dto);
        }

        updateTotal();
    }

    /**
     * Flags only the rows highlighted in the table and leaves the flags on other rows unchanged;
     * the double cast adapts the raw list type.
     */
    final void selectChecked() {
        for (PolizaComprobanteDto dto : (List<PolizaComprobanteDto>) (List) invoiceTable.getSelectedPojos()) {
            dto.setSeleccionado(true);
            invoiceTable.getPojoModel().updatePojo(dto);
        }

        updateTotal();
    }

}
