/*
 * Builds a cash-count dialog for a sale's register in one of two modes, chosen by which
 * constructor is used. The capture mode takes counts per peso denomination plus dollars, and the
 * detail mode fills the same fields read-only from a saved JSON breakdown. Both modes lay out a
 * CashCountTotalizer through buildCountPanel, and createContent picks the mode by whether
 * breakdown is null. On confirm in capture mode, the counter's JSON goes to the record service. It
 * is sent either as a pre-cut, whose resulting ids are kept for getResultIds, or as a final cut.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

/**
 * Implementa el diálogo para capturar el contenido de la caja al realizar el corte o pre corte, o para mostrar el
 * desglose de una captura previa.
 */
@SuppressWarnings("serial")
public class CashCutDialog extends FormDialog {
    /**
     * Both services are set only by the capture constructor; in detail mode they stay null.
     */
    CatalogoDao cashRegisterService;
    RecordService cutService;
    // data
    VentaCajaDto sale;
    /**
     * Selects the window title in both modes and, in onConfirm, whether the pre-cut or the
     * final-cut service call is made.
     */
    boolean preCut;
    /**
     * The rate is handed to each CashCountTotalizer and shown in the dollar row label; in capture
     * mode it is read from the sale.
     */
    BigDecimal exchangeRate;
    // auxiliary
    JSONObject breakdown;
    // ui
    CashCountTotalizer countForm;
    CashCountTotalizer providerForm;
    // results
    int[] resultIds;

    /**
     * Capture-mode constructor: the sale must be non-null because its exchange rate is read at
     * once. Breakdown stays null, which makes createContent build the editable form.
     */
    public CashCutDialog(final Window jparent, CatalogoDao cashRegisterService, RecordService cutService, VentaCajaDto sale, boolean preCut) {
        super(jparent);
        this.cashRegisterService = cashRegisterService;
        this.cutService = cutService;
        this.sale = sale;
        this.preCut = preCut;
        this.exchangeRate = sale.getTipoCambioUsd();
        if (preCut) {
            setTitle("Pre Corte de Caja");
            setFormTitle("Realizar Pre Corte");
        } else {
            setTitle("Corte de Caja");
            setFormTitle("Realizar Corte");
        }
        setFormDescription("Proporcione la información de su caja");
    }

    /**
     * Detail-mode constructor: the breakdown text is parsed here by org.json, so malformed JSON
     * throws before any UI is built. The non-null breakdown then selects the read-only form.
     */
    public CashCutDialog(final Window jparent, boolean preCut, BigDecimal exchangeRate, String breakdown) {
        super(jparent);
        this.preCut = preCut;
        this.exchangeRate = exchangeRate;
        this.breakdown = new JSONObject(breakdown);
        if (preCut) {
            setTitle("Pre Corte de Caja");
        } else {
            setTitle("Corte de Caja");
        }
        setFormTitle("Desglose de Captura");
        setFormDescription("Detalle de la captura");
    }

    @Override
    protected JComponent createContent() {
        // A null breakdown means capture mode, since only the detail constructor sets it.
        if (breakdown == null) {
            return buildSalesForm();
        } else {
            return buildDetailForm();
        }
    }

    private JPanel buildSalesForm() {
        // This counter is kept in a field because onConfirm later reads its total and its JSON.
        this.countForm = new CashCountTotalizer(this, exchangeRate);
        // CAJA DE VENTAS
        JPanel countPanel = buildCountPanel(this.countForm, "Caja de Ventas");
        // ContentPanel
        final JPanel panel = new JPanel(new MigLayout("insets 10", "[]", "[]2[]15[]"));
        // The row constraints leave 2 pixels under this title and 15 pixels above the button row.
        panel.add(GuiUtils.createBoldSizedLabel("Caja de Ventas", 15), "wrap");
        panel.add(countPanel);
        panel.add(createAcceptCancelPanel(), "newline, span, al c");
        // Behaviours
        bindEnterNavigation(this.countForm.usdAmount, getAcceptButton());
        // Display it
        return panel;
    }

    /**
     * Builds the read-only view: a fresh local counter is filled from the breakdown and its fields
     * are locked. Only a close button is offered, and nothing built here is stored for onConfirm.
     */
    private JPanel buildDetailForm() {
        CashCountTotalizer detailCounter = new CashCountTotalizer(this, exchangeRate);
        // CAJA DE VENTAS
        JPanel countPanel = buildCountPanel(detailCounter, "Detalle");
        // Each of these fifteen keys is read with getBigDecimal, which in org.json throws when the
        // key is absent or not numeric. A breakdown missing any of them therefore fails while the
        // form is built.
        detailCounter.bills1000.setValue(breakdown.getBigDecimal("B1000P"));
        detailCounter.bills500.setValue(breakdown.getBigDecimal("B500P"));
        detailCounter.bills200.setValue(breakdown.getBigDecimal("B200P"));
        detailCounter.bills100.setValue(breakdown.getBigDecimal("B100P"));
        detailCounter.bills50.setValue(breakdown.getBigDecimal("B50P"));
        detailCounter.bills20.setValue(breakdown.getBigDecimal("B20P"));
        detailCounter.coins20.setValue(breakdown.getBigDecimal("M20P"));
        detailCounter.coins10.setValue(breakdown.getBigDecimal("M10P"));
        detailCounter.coins5.setValue(breakdown.getBigDecimal("M5P"));
        detailCounter.coins2.setValue(breakdown.getBigDecimal("M2P"));
        detailCounter.coins1.setValue(breakdown.getBigDecimal("M1P"));
        detailCounter.centavos50.setValue(breakdown.getBigDecimal("M50C"));
        detailCounter.centavos20.setValue(breakdown.getBigDecimal("M20C"));
        detailCounter.centavos10.setValue(breakdown.getBigDecimal("M10C"));
        detailCounter.centavos5.setValue(breakdown.getBigDecimal("M5C"));
        // The usd key is read only when the breakdown holds it, so a breakdown without it is
        // accepted.
        if (breakdown.has("usd")) {
            detailCounter.usdAmount.setValue(breakdown.getBigDecimal("usd"));
        }
        // Fields are locked only after their values have been set.
        GuiUtils.setReadOnly(detailCounter.bills1000);
        GuiUtils.setReadOnly(detailCounter.bills500);
        GuiUtils.setReadOnly(detailCounter.bills200);
        GuiUtils.setReadOnly(detailCounter.bills100);
        GuiUtils.setReadOnly(detailCounter.bills50);
        GuiUtils.setReadOnly(detailCounter.bills20);
        GuiUtils.setReadOnly(detailCounter.coins20);
        GuiUtils.setReadOnly(detailCounter.coins10);
        GuiUtils.setReadOnly(detailCounter.coins5);
        GuiUtils.setReadOnly(detailCounter.coins2);
        GuiUtils.setReadOnly(detailCounter.coins1);
        GuiUtils.setReadOnly(detailCounter.centavos50);
        GuiUtils.setReadOnly(detailCounter.centavos20);
        GuiUtils.setReadOnly(detailCounter.centavos10);
        GuiUtils.setReadOnly(detailCounter.centavos5);
        // The dollar field is locked only when it is enabled; a disabled one is left as it is.
        if (detailCounter.usdAmount.isEnabled()) {
            GuiUtils.setReadOnly(detailCounter.usdAmount);
        }

        final JPanel panel = new JPanel(new MigLayout("insets 10", "[]", "[]2[]15[]"));
        panel.add(GuiUtils.createBoldSizedLabel("Caja de Ventas", 15), "wrap");
        panel.add(countPanel);
        panel.add(createCloseOnlyPanel(), "newline, span, al c");
        return panel;
    }

    /**
     * Lays out one label and one field per denomination in two columns, with labels right-aligned
     * and fields 80 pixels wide. A 10 pixel gap follows the last bill, the last peso coin and the
     * last centavo coin. Both modes use this method, so the order here is the order on screen.
     */
    private JPanel buildCountPanel(CashCountTotalizer countForm, String title) {
        JPanel countPanel = new JPanel(new MigLayout("insets 0", "[]5[80]"));
        countPanel.add(GuiUtils.createSimpleLabel("<html>Billetes de <b>1000</b> Pesos</html>"), "al r");
        countPanel.add(countForm.bills1000, "growx, wrap");
        countPanel.add(GuiUtils.createSimpleLabel("<html>Billetes de <b>500</b> Pesos</html>"), "al r");
        countPanel.add(countForm.bills500, "growx, wrap");
        countPanel.add(GuiUtils.createSimpleLabel("<html>Billetes de <b>200</b> Pesos</html>"), "al r");
        countPanel.add(countForm.bills200, "growx, wrap");
        countPanel.add(GuiUtils.createSimpleLabel("<html>Billetes de <b>100</b> Pesos</html>"), "al r");
        countPanel.add(countForm.bills100, "growx, wrap");
        countPanel.add(GuiUtils.createSimpleLabel("<html>Billetes de <b>50</b> Pesos</html>"), "al r");
        countPanel.add(countForm.bills50, "growx, wrap");
        countPanel.add(GuiUtils.createSimpleLabel("<html>Billetes de  <b>20</b> Pesos</html>"), "al r");
        countPanel.add(countForm.bills20, "growx, wrap 10");
        countPanel.add(GuiUtils.createSimpleLabel("<html>Monedas de <b>20</b> Pesos</html>"), "al r");
        countPanel.add(countForm.coins20, "growx, wrap");
        countPanel.add(GuiUtils.createSimpleLabel("<html>Monedas de <b>10</b> Pesos</html>"), "al r");
        countPanel.add(countForm.coins10, "growx, wrap");
        countPanel.add(GuiUtils.createSimpleLabel("<html>Monedas de <b>5</b> Pesos</html>"), "al r");
        countPanel.add(countForm.coins5, "growx, wrap");
        countPanel.add(GuiUtils.createSimpleLabel("<html>Monedas de <b>2</b> Pesos</html>"), "al r");
        countPanel.add(countForm.coins2, "growx, wrap");
        countPanel.add(GuiUtils.createSimpleLabel("<html>Monedas de <b>1</b> Peso</html>"), "al r");
        countPanel.add(countForm.coins1, "growx, wrap 10");
        countPanel.add(GuiUtils.createSimpleLabel("<html>Monedas de <b>50</b> Centavos</html>"), "al r");
        countPanel.add(countForm.centavos50, "growx, wrap");
        countPanel.add(GuiUtils.createSimpleLabel("<html>Monedas de <b>20</b> Centavos</html>"), "al r");
        countPanel.add(countForm.centavos20, "growx, wrap");
        countPanel.add(GuiUtils.createSimpleLabel("<html>Monedas de <b>10</b> Centavos</html>"), "al r");
        countPanel.add(countForm.centavos10, "growx, wrap");
        countPanel.add(GuiUtils.createSimpleLabel("<html>Monedas de <b>5</b> Centavos</html>"), "al r");
        countPanel.add(countForm.centavos5, "growx, wrap 10");
        // The dollar row appears only when the counter's dollar field is editable. Its label shows
        // the counter's exchange rate formatted with MillionFormatSixDigits.
        if (countForm.usdAmount.isEditable()) {
            countPanel.add(GuiUtils.
                createSimpleLabel("<html>Dolares <b>USD: </b>" + FormatUtils.MillionFormatSixDigits.format(countForm.exchangeRate) + " * </html>"), "al r");
            countPanel.add(countForm.usdAmount, "growx, wrap 10");
        }
        countPanel.add(GuiUtils.createBoldLabel("Sumatoria"), "al r");
        // The total field is made read-only here in both modes.
        countPanel.add(GuiUtils.setReadOnly(countForm.total), "growx, wrap 15");
        return countPanel;
    }

    /**
     * Obtiene los identificadores resultantes del pre corte realizado con esta captura.
     */
    public int[] getResultIds() {
        // Holds ids only after a confirmed pre-cut; it is null before confirming and after a final
        // cut.
        return resultIds;
    }

    @Override
    public void onConfirm() {
        // A zero total needs explicit confirmation, and declining returns early without calling
        // the service. With OK_CANCEL_OPTION, showConfirmDialog returns OK_OPTION, which has the
        // same value as YES_OPTION, so the comparison accepts OK.
        if (NumericUtils.eqZero(NumericUtils.safeBg(countForm.total.getValue()))) {
            int confirm = JOptionPane.showConfirmDialog(this, "La sumatoria en la caja de ventas es cero, ¿Continuar?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION) {
                setKeepOpen(true);
                return;
            }
        }
        // Applies the same zero check to the provider counter, but only when that counter is
        // non-null.
        if (providerForm != null && NumericUtils.eqZero(NumericUtils.safeBg(providerForm.total.getValue()))) {
            int confirm = JOptionPane.showConfirmDialog(this, "La sumatoria en la caja de proveedores es cero, ¿Continuar?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION) {
                setKeepOpen(true);
                return;
            }
        }
        // A pre-cut stores the ids returned by calculateVentaDetalle, while a final cut calls
        // applyVentaDetalle and keeps no result. Both send the sale id, the counter's JSON, 0 and
        // null, and both read countForm and sale, which only the capture constructor path sets.
        if (preCut) {
            // Pre-Corte
            resultIds = cutService.calculateVentaDetalle(sale.getId(), this.countForm.toJson(), 0, (JSONObject) null);
        } else {
            // Corte
            cutService.applyVentaDetalle(sale.getId(), this.countForm.toJson(), 0, null);
        }
    }
}
