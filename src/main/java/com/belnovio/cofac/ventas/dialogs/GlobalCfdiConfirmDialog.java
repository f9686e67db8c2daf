/*
 * Asks for choices before a global CFDI is generated for a list of sales, and is only shown when
 * some sale needs one. createContent counts the sales already invoiced and the retention taxes
 * found in each sale's tax JSON. It then shows an exclude checkbox and a keep-or-remove retentions
 * choice for each non-zero count. validateSelection must run first, because it builds the layout
 * where those counts and controls come into being. getFilteredSales then applies the choices,
 * dropping invoiced sales or rewriting sales without their retentions.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Implementa el diálogo de confirmación para la generación del CFDI Global, solicita información especifica dependiendo
 * de las ventas incluidas.
 */
public class GlobalCfdiConfirmDialog extends FormDialog {
    List<VentaDto> sales;
    /**
     * Unique names of the given taxes whose type is a retention; they are matched against the keys
     * of each sale's tax JSON.
     */
    Set<String> uniqueTaxNames;
    // ui
    JCheckBox excludeCheck;
    ButtonGroup retentionGroup;
    JRadioButton keepRetentionsRadio;
    JRadioButton removeRetentionsRadio;
    // aux
    int invoicedCount = 0;
    /**
     * Adds one per matching tax key, not one per sale, so a sale holding two retention taxes adds
     * two.
     */
    int retentionCount = 0;

    public GlobalCfdiConfirmDialog(Window parent, List<VentaDto> sales, List<ImpuestoDto> impuestos) {
        super(parent);
        this.sales = sales;
        this.uniqueTaxNames = impuestos.stream()
            .filter((impuesto) -> CfdiReportUtils.isRetencionType(impuesto.getTipo()))
            .map((impuesto) -> impuesto.getNombreUnico())
            .collect(Collectors.toSet());
        setTitle("Confirmación CFDI Global");
        setFormTitle("Confirmación CFDI Global");
        setFormDescription("Total de Ventas: " + Integer.toString(sales.size()));
    }

    @Override
    protected JComponent createContent() {
        this.excludeCheck = GuiUtils.createCheckBox("No incluir en el CFDI Global");
        // Neither radio button is selected at first, which is why onConfirm demands a choice when
        // retentions exist.
        this.retentionGroup = new ButtonGroup();
        this.retentionGroup.add(this.keepRetentionsRadio = GuiUtils.createRadioButton("Dejar Retenciones"));
        this.retentionGroup.add(this.removeRetentionsRadio = GuiUtils.createRadioButton("Quitar Retenciones"));
        // Determinación de cantidad de elementos
        for (final VentaDto dto : this.sales) {
            // Any positive ingresoId counts the sale as invoiced.
            if (dto.getIngresoId() > 0) {
                this.invoicedCount++;
            }
            // The raw cast treats the JSON object's key set as tax names, and every key found in
            // uniqueTaxNames raises the retention count.
            for (final String taxName : (Set<String>) (Set) VentaJsonUtils.parseJsonOrEmpty(dto.getImpuestosJson()).keySet()) {
                if (this.uniqueTaxNames.contains(taxName)) {
                    this.retentionCount++;
                }
            }
        }
        // Presentación
        final JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[20!]"));
        // Each block appears only for a non-zero count, so a control is on screen only when its
        // filter can apply.
        if (this.invoicedCount > 0) {
            panel.add(
                GuiUtils.createSimpleLabel("Ventas Facturadas que no han sido timbradas:"),
                "al r");
            panel.add(
                GuiUtils.createBoldLabel(Integer.toString(this.invoicedCount)),
                "wrap");
            panel.add(this.excludeCheck, "al l, wrap 15");
        }
        if (this.retentionCount > 0) {
            panel.add(
                GuiUtils.createSimpleLabel("Ventas al Público en General con Retenciones: "),
                "al r");
            panel.add(
                GuiUtils.createBoldLabel(Integer.toString(this.retentionCount)),
                "wrap");
            panel.add(this.keepRetentionsRadio, "split 2, al l");
            panel.add(this.removeRetentionsRadio, "gapleft 20, al l, wrap 15");
        }
        panel.add(createAcceptCancelPanel(), "span, al c");
        addCloseListener(getCancelButton());
        return panel;
    }

    /**
     * Obtiene las ventas a incluir, ajustadas de acuerdo a las opciones elegidas.
     */
    public List<VentaDto> getFilteredSales() {
        Stream<VentaDto> stream = this.sales.stream();
        // Invoiced sales are dropped only if the checkbox was shown and ticked, and the filter
        // keeps just the sales whose ingresoId is exactly 0.
        if (this.invoicedCount > 0 && this.excludeCheck.isSelected()) {
            // Excluir facturadas
            stream = stream.filter((dto) -> dto.getIngresoId() == 0);
        }
        if (this.retentionCount > 0 && this.removeRetentionsRadio.isSelected()) {
            // peek changes the caller's VentaDto objects in place, so the original list sees the
            // rewritten values too. Every tax that is not a transfer is counted as a retention.
            stream = stream.peek((dto) -> {
                final List<CfdiImpuestoDto> traslados = new ArrayList<>();
                BigDecimal trasladosTotal = NumericUtils.ZERO;
                BigDecimal retencionesTotal = NumericUtils.ZERO;
                for (final CfdiImpuestoDto impuesto : TaxUtils.parseTaxListJson(dto.getImpuestosJson())) {
                    if (CfdiReportUtils.isTrasladoType(impuesto.getTipo())) {
                        traslados.add(impuesto);
                        trasladosTotal = NumericUtils.bgAdd(trasladosTotal, impuesto.getValor());
                    } else {
                        retencionesTotal = NumericUtils.bgAdd(retencionesTotal, impuesto.getValor());
                    }
                }
                // A sale is rewritten only when its retentions add up to more than zero. For
                // example, transfers of 16 and retentions of 10 set taxes to 16 and leave only the
                // transfers in the tax JSON. The total is rebuilt through bgDel from the subtotal
                // plus these taxes and the discount.
                if (NumericUtils.gtZero(retencionesTotal)) {
                    dto.setImpuestos(trasladosTotal);
                    dto.setTotal(NumericUtils.bgDel(NumericUtils.bgAdd(dto.getSubtotal(), dto.getImpuestos()), dto.getDescuento()));
                    dto.setImpuestosJson(TaxUtils.taxListToJson(traslados));
                }
            });
        }
        return stream.collect(Collectors.toList());
    }


    /**
     * Construye el diálogo y solo lo muestra si existen ventas que requieren confirmación; de lo contrario regresa
     * verdadero sin mostrarlo.
     */
    public boolean validateSelection() {
        buildLayout();
        // When nothing needs a choice, the dialog is never shown and true is returned, so
        // getFilteredSales hands back the sales unchanged.
        if (this.invoicedCount == 0 && this.retentionCount == 0) {
            return true;
        } else {
            return showDialog();
        }
    }

    /**
     * Implementa validaciones de usuario.
     */
    @Override
    public void onConfirm() {
        // Throws while retentions exist and neither radio button is selected; with no retentions,
        // any state passes.
        if (!(this.retentionCount == 0 || this.keepRetentionsRadio.isSelected() || this.removeRetentionsRadio.isSelected())) {
            throw new RuntimeException("Indique como tratar las ventas con retenciones desglosadas");
        }
    }

}
