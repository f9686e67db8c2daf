/*
 * Form for entering or editing one quotation line item (partida) with its taxes. loadPartida
 * rebuilds the layout, resets every field, copies in an existing PartidaCotizacionDto if one is
 * given, and returns the result of showDialog. The caller then reads the getters and
 * getImpuestosJson. Edits to cantidad or precio recompute importe, then the checked taxes, then
 * total; edits to descuento and clicks on tax check boxes join that chain further down. Check
 * boxes, amount fields and ImpuestoDto entries are tied together by nombreUnico through three
 * maps, which are filled while the tax panels are built.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.cotizacion.PartidaCotizacionDto;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.ui.DecimalTextField;
import com.belnovio.cofac.util2.CfdiReportUtils;

/**
 * Also listens to its own tax check boxes: createImpuestoPanel registers this dialog as their
 * ActionListener.
 */
public class PartidaDialog extends FormDialog implements ActionListener {

    /**
     * Taxes on offer. Their order drives both the panels and the cumulative base in
     * getImpuestosJson, and only tipos starting with Traslado or Retension get a check box.
     */
    List<ImpuestoDto> impuestos;
    JTextField unidadField;
    JTextField codigoField;
    JTextField descripcionField;
    BigDecimalTextField cantidadField;
    DecimalTextField precioField;
    /**
     * Importe and total are read-only on screen; the recalcular methods derive them from cantidad,
     * precio, descuento and the checked taxes.
     */
    BigDecimalTextField importeField;
    DecimalTextField descuentoField;
    BigDecimalTextField totalField;
    JTextArea comentariosArea;

    /**
     * Check box for each offered tax, keyed by nombreUnico. Exempt traslados have a box here but
     * no entry in camposImpuesto, and a duplicate nombreUnico replaces the earlier box.
     */
    Map<String, JCheckBox> checkBoxesPorNombre;
    /**
     * Reverse of checkBoxesPorNombre, used by actionPerformed to get the tax name from the clicked
     * box.
     */
    Map<JCheckBox, String> nombresPorCheckBox;
    /**
     * Read-only amount field for each non-exempt tax, keyed by nombreUnico; it is set to null
     * whenever its box is cleared or the form is reset.
     */
    Map<String, BigDecimalTextField> camposImpuesto;

    public PartidaDialog(Window owner, List<ImpuestoDto> impuestos) {
        super(owner);
        this.impuestos = impuestos;

        setTitle("Partida");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        unidadField = GuiUtils.createTextField();
        codigoField = GuiUtils.createTextField();
        descripcionField = GuiUtils.createTextField();
        // Cantidad, precio and descuento display with MillionFormatSixDigits, while the derived
        // importe and total use MillionFormat.
        cantidadField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        precioField = new DecimalTextField(FormatUtils.MillionFormatSixDigits, null, 2);
        importeField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        descuentoField = new DecimalTextField(FormatUtils.MillionFormatSixDigits, null, 2);
        totalField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        comentariosArea = GuiUtils.createTextArea();
        // Keeps the area's style and size but switches to a monospaced face.
        Font f = comentariosArea.getFont();
        comentariosArea.setFont(new Font("Monospaced", f.getStyle(), f.getSize()));

        cantidadField.setHorizontalAlignment(SwingConstants.RIGHT);
        precioField.setHorizontalAlignment(SwingConstants.RIGHT);
        importeField.setHorizontalAlignment(SwingConstants.RIGHT);
        descuentoField.setHorizontalAlignment(SwingConstants.RIGHT);
        totalField.setHorizontalAlignment(SwingConstants.RIGHT);

        // The maps must exist before the two panels are built, because createImpuestoPanel fills
        // them.
        checkBoxesPorNombre = new HashMap<>();
        nombresPorCheckBox = new HashMap<>();
        camposImpuesto = new HashMap<>();
        // Each panel takes only the taxes whose tipo starts with the given prefix, so a tax
        // matching neither prefix gets no check box.
        JPanel trasladoPanel = createImpuestoPanel("Traslado", impuestos);
        JPanel retencionPanel = createImpuestoPanel("Retension", impuestos);

        // Five columns: labels, a fixed 100-wide field column, two fixed 180-wide tax columns and
        // a growing filler; the tax panels span the four rows from precio to total.
        JPanel cp = new JPanel(new MigLayout("insets 10",
                "[]5[100!]50[180!]20[180!][60,fill,grow]",
                "[][][][][][][][][grow][]"));
        // Subclass hook; anything added here comes before the Unidad row in the same layout.
        beforeFields(cp);

        cp.add(GuiUtils.createSimpleLabel("Unidad"), "right");
        cp.add(unidadField, "growx, wrap");

        cp.add(GuiUtils.createSimpleLabel("Código"), "right");
        cp.add(codigoField, "growx, wrap");

        cp.add(GuiUtils.createBoldLabel("Descripción (*)"), "right");
        cp.add(descripcionField, "span, growx, wrap");

        cp.add(GuiUtils.createBoldLabel("Cantidad (*)"), "right");
        cp.add(cantidadField, "growx");
        cp.add(GuiUtils.createBoldLabel("Impuestos Trasladados"), "center");
        cp.add(GuiUtils.createBoldLabel("Impuestos Retenidos"), "center, wrap");

        cp.add(GuiUtils.createBoldLabel("Precio Unitario (*)"), "right");
        cp.add(precioField, "growx");
        cp.add(trasladoPanel, "spany 4, grow");
        cp.add(retencionPanel, "spany 4, grow, wrap");

        cp.add(GuiUtils.createBoldLabel("Importe (*)"), "right");
        cp.add(GuiUtils.setReadOnly(importeField), "growx, wrap");

        cp.add(GuiUtils.createSimpleLabel("Descuento"), "right");
        cp.add(descuentoField, "growx, wrap");

        cp.add(GuiUtils.createBoldLabel("Total (*)"), "right");
        cp.add(GuiUtils.setReadOnly(totalField), "growx, wrap");

        cp.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
        cp.add(new JScrollPane(comentariosArea), "span, h 80, grow, wrap");

        afterFields(cp);

        cp.add(createAcceptCancelPanel(), "span, gaptop 15, center");

        // The pairs chain unidad through comentarios to the accept button; importeField is left
        // out of the chain.
        bindEnterNavigation(unidadField, codigoField);
        bindEnterNavigation(codigoField, descripcionField);
        bindEnterNavigation(descripcionField, cantidadField);
        bindEnterNavigation(cantidadField, precioField);
        bindEnterNavigation(precioField, descuentoField);
        bindEnterNavigation(descuentoField, totalField);
        bindEnterNavigation(totalField, comentariosArea);
        bindEnterNavigation(comentariosArea, getAcceptButton());

        // Cantidad and precio feed importe, so they restart the whole chain, while descuento only
        // moves the tax base and total, so it starts at recalcularImpuestos.
        cantidadField.addUserInputListener((b) -> recalcularImporte());
        precioField.addUserInputListener((b) -> recalcularImporte());
        descuentoField.addUserInputListener((b) -> recalcularImpuestos());

        return cp;
    }

    /**
     * Place to add some fields at the very begin of a dialog
     *
     * @param panelContent the panel content
     */
    protected void beforeFields(JPanel panelContent) {
        //override here
    }

    /**
     * Place to add some fields at the end of a dialog
     *
     * @param panelContent the panel content
     */
    protected void afterFields(JPanel panelContent) {
        //override here
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only non-exempt boxes register this listener, so the looked-up name has an amount field
        // in camposImpuesto.
        JCheckBox checkBox = (JCheckBox) e.getSource();
        String nombreImp = nombresPorCheckBox.get(checkBox);
        BigDecimalTextField field = camposImpuesto.get(nombreImp);

        // Finds the tax by nombreUnico; if names repeat, the first match wins.
        ImpuestoDto impuestoDto = impuestos.stream()
                .filter((dto) -> nombreImp.equals(dto.getNombreUnico()))
                .findFirst()
                .orElse(null);

        // When checked, the tax is its percentage of importe minus descuento, passed through
        // round2; for example, importe 100 and descuento 10 give a base of 90. When unchecked, the
        // field is cleared so it stops counting toward total.
        if (checkBox.isSelected()) {
            BigDecimal base = NumericUtils.bgDel(NumericUtils.safeBg(importeField.getValue()),
                    NumericUtils.safeBg(descuentoField.getValue()));
            BigDecimal impuesto = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(base, impuestoDto.getPorcentaje()));
            field.setValue(impuesto);
        } else {
            field.setValue(null);
        }

        recalcularTotal();
    }
    /**
     * For example, cantidad 2 and precio 50 give importe 100; taxes and total follow because both
     * depend on importe.
     */
    private void recalcularImporte() {
        importeField.setValue(CfdiReportUtils.round2(NumericUtils.bgMuliply(getCantidad(), getPrecio())));
        recalcularImpuestos();
    }

    /**
     * Uses the same base as actionPerformed: importe minus descuento.
     */
    private void recalcularImpuestos() {
        BigDecimal importe = NumericUtils.bgDel(getImporte(), getDescuento());

        for (ImpuestoDto imp : impuestos) {
            // Exempt traslados have no amount field and are skipped; unchecked taxes keep their
            // cleared value.
            if (!CfdiReportUtils.isTrasladoExento(imp.getTipo())) {
                if (checkBoxesPorNombre.get(imp.getNombreUnico()).isSelected()) {
                    BigDecimal impuesto = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(importe, imp.getPorcentaje()));
                    BigDecimalTextField field = camposImpuesto.get(imp.getNombreUnico());
                    field.setValue(impuesto);
                }
            }
        }

        recalcularTotal();
    }

    /**
     * Starts from importe minus descuento, adds each checked traslado amount and subtracts every
     * other checked non-exempt amount. For example, a base of 90 with a traslado of 14.40 and a
     * retención of 9.00 gives 95.40.
     */
    private void recalcularTotal() {
        BigDecimal total = NumericUtils.bgDel(getImporte(), getDescuento());
        BigDecimal impuesto;

        for (ImpuestoDto imp : impuestos) {
            if (checkBoxesPorNombre.get(imp.getNombreUnico()).isSelected()) {
                if (!CfdiReportUtils.isTrasladoExento(imp.getTipo())) {
                    // The tipo prefix decides the sign: Traslado adds, and anything else, which
                    // here means the Retension panel, subtracts.
                    if (imp.getTipo().startsWith("Traslado")) {
                        impuesto = camposImpuesto.get(imp.getNombreUnico()).getValue();
                        total = NumericUtils.bgAdd(total, impuesto);
                    } else {
                        impuesto = camposImpuesto.get(imp.getNombreUnico()).getValue();
                        total = NumericUtils.bgDel(total, impuesto);
                    }
                }
            }
        }
        totalField.setValue(total);
    }

    /**
     * Builds one column of check boxes for the taxes whose tipo starts with tipo; each non-exempt
     * tax also gets a read-only amount field and this dialog as its listener.
     */
    private JPanel createImpuestoPanel(String tipo, List<ImpuestoDto> impuestos) {
        JPanel panel = new JPanel(new MigLayout("insets 0",
                "[]2[80!]"));
        for (ImpuestoDto imp : impuestos) {
            if (imp.getTipo().startsWith(tipo)) {
                JCheckBox cb = new JCheckBox(imp.getNombreUnico());
                checkBoxesPorNombre.put(imp.getNombreUnico(), cb);
                nombresPorCheckBox.put(cb, imp.getNombreUnico());
                // An exempt traslado has no amount, so its box sits alone on its row with no
                // listener; its state only matters to getImpuestosJson and fillImpuestoSelection.
                if (CfdiReportUtils.isTrasladoExento(imp.getTipo())) {
                    panel.add(cb, "wrap");
                } else {
                    BigDecimalTextField tf = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
                    tf.setEditable(false);
                    camposImpuesto.put(imp.getNombreUnico(), tf);
                    panel.add(cb);
                    panel.add(tf, "growx, wrap");
                    cb.addActionListener(this);
                }
            }
        }
        return panel;
    }

    /**
     * Load the data and run dialog
     *
     * @param partidaCotizacionDto the partida
     * @return a boolean
     */
    public boolean loadPartida(PartidaCotizacionDto partidaCotizacionDto) {
        // Each call rebuilds the layout, then resets every field (cantidad 1, amounts zero, text
        // empty, every box unchecked) so nothing from a previous partida carries over.
        this.buildLayout();
        codigoField.setText(null);
        unidadField.setText(null);
        descripcionField.setText(null);
        cantidadField.setValue(NumericUtils.ONE);
        precioField.setValue(NumericUtils.ZERO);
        importeField.setValue(NumericUtils.ZERO);
        descuentoField.setValue(NumericUtils.ZERO);
        totalField.setValue(NumericUtils.ZERO);
        comentariosArea.setText(null);
        for (ImpuestoDto imp : impuestos) {
            checkBoxesPorNombre.get(imp.getNombreUnico()).setSelected(false);
            // Only taxes for which isTrasladoOrRetension holds have their amount field cleared
            // here.
            if (CfdiReportUtils.isTrasladoOrRetension(imp.getTipo())) {
                camposImpuesto.get(imp.getNombreUnico()).setValue(null);
            }
        }

        // With null, the dialog opens as a blank new partida holding the defaults above.
        if (partidaCotizacionDto != null) {
            codigoField.setText(partidaCotizacionDto.getCodigo());
            unidadField.setText(partidaCotizacionDto.getUnidad());
            descripcionField.setText(partidaCotizacionDto.getDescripcion());
            // Stored values are shown as saved; this method calls none of the recalcular methods.
            cantidadField.setValue(partidaCotizacionDto.getCantidad());
            precioField.setValue(partidaCotizacionDto.getPrecio());
            importeField.setValue(partidaCotizacionDto.getImporte());
            descuentoField.setValue(partidaCotizacionDto.getDescuento());
            totalField.setValue(partidaCotizacionDto.getTotal());
            comentariosArea.setText(partidaCotizacionDto.getComentarios());

            // Parsed as a JSON object keyed by nombreUnico, the same shape getImpuestosJson
            // produces; only the keys and each entry's v are read back.
            JSONObject impuestosJson = new JSONObject(partidaCotizacionDto.getImpuestosJson());
            for (String nombreUnico : impuestosJson.keySet()) {
                JCheckBox checkBox = checkBoxesPorNombre.get(nombreUnico);
                // Names that are no longer offered are ignored, a missing v loads as zero, and
                // exempt boxes are checked with no amount.
                if (checkBox != null) {
                    checkBox.setSelected(true);
                    JSONObject impuestoJson = impuestosJson.getJSONObject(nombreUnico);
                    if (camposImpuesto.containsKey(nombreUnico)) {
                        BigDecimalTextField field = camposImpuesto.get(nombreUnico);
                        field.setValue(impuestoJson.optBigDecimal("v", NumericUtils.ZERO));
                    }
                }
            }
        }

        // Focus starts at unidad, the head of the Enter chain, before the dialog is shown.
        unidadField.requestFocus();
        return this.showDialog();
    }

    /**
     * Unidad
     *
     * @return a {@code String} representing the unidad property
     */
    public String getUnidad() {
        // The text getters trim, so a description made only of spaces counts as empty in
        // onConfirm.
        return unidadField.getText().trim();
    }

    /**
     * Codigo
     *
     * @return a {@code String} representing the codigo property
     */
    public String getCodigo() {
        return codigoField.getText().trim();
    }

    /**
     * Descripcion *
     *
     * @return a {@code String} representing the descripcion property
     */
    public String getDescripcion() {
        return descripcionField.getText().trim();
    }

    /**
     * Cantidad
     *
     * @return a {@code BigDecimal} representing the cantidad property
     */
    public BigDecimal getCantidad() {
        return NumericUtils.safeBg(cantidadField.getValue());
    }

    /**
     * Precio
     *
     * @return a {@code BigDecimal} representing the precio property
     */
    public BigDecimal getPrecio() {
        return NumericUtils.safeBg(precioField.getValue());
    }

    /**
     * Importe
     *
     * @return a {@code BigDecimal} representing the importe property
     */
    public BigDecimal getImporte() {
        return NumericUtils.safeBg(importeField.getValue());
    }

    /**
     * Descuento
     *
     * @return a {@code BigDecimal} representing the descuento property
     */
    public BigDecimal getDescuento() {
        return NumericUtils.safeBg(descuentoField.getValue());
    }

    /**
     * Total
     *
     * @return a {@code BigDecimal} representing the total property
     */
    public BigDecimal getTotal() {
        return NumericUtils.safeBg(totalField.getValue());
    }

    /**
     * Comentarios
     *
     * @return a {@code String} representing the comentarios property
     */
    public String getComentarios() {
        return comentariosArea.getText().trim();
    }

    /**
     * Impuestos Json
     *
     * @return a {@code String} representing the impuestosJson property
     */
    public String getImpuestosJson() {
        // base starts at importe minus descuento. Each checked traslado/retención
        // replaces it via solveTaxBase, and the new base carries to the next tax, so list order
        // affects the result.
        BigDecimal base = NumericUtils.bgDel(getImporte(), getDescuento());
        // Keyed by nombreUnico so that loadPartida can match each entry back to its check box.
        JSONObject imps = new JSONObject();

        for (ImpuestoDto dto : impuestos) {
            if (checkBoxesPorNombre.get(dto.getNombreUnico()).isSelected()) {
                // A tax for which isTrasladoOrRetension is false keeps v at zero and records the
                // running base without changing it.
                BigDecimal importe = NumericUtils.ZERO;
                if (CfdiReportUtils.isTrasladoOrRetension(dto.getTipo())) {
                    importe = camposImpuesto.get(dto.getNombreUnico()).getValue();
                    // solveTaxBase gets the amount, the percentage and the running base; its
                    // result becomes b for this tax and the starting base for the next one.
                    base = CfdiReportUtils.solveTaxBase(importe, dto.getPorcentaje(), base, null);
                }
                JSONObject dtoJson = new JSONObject();
                // Keys: b is the base, s the siglas, pos the posicion, por the porcentaje, t the
                // tipo, l the local flag and v the amount.
                dtoJson.put("b", base);
                dtoJson.put("s", dto.getSiglas());
                dtoJson.put("pos", dto.getPosicion());
                dtoJson.put("por", dto.getPorcentaje());
                dtoJson.put("t", dto.getTipo());
                dtoJson.put("l", dto.isLocal());
                dtoJson.put("v", importe);

                imps.put(dto.getNombreUnico(), dtoJson);
            }
        }

        // Unchecked taxes are left out, so with nothing checked the result is an empty object.
        return imps.toString();
    }

    /**
     * Return selected taxes
     *
     * @param seleccionImpuestos a map of taxes
     */
    public void fillImpuestoSelection(Map<String, Boolean> seleccionImpuestos) {
        // Only keys already in the map are updated with their box state; names that have no box
        // keep their value, and no keys are added.
        for (String taxName : seleccionImpuestos.keySet()) {
            JCheckBox checkBox = checkBoxesPorNombre.get(taxName);
            if (checkBox != null) {
                seleccionImpuestos.put(taxName, checkBox.isSelected());
            }
        }
    }

    @Override
    public void onConfirm() {
        // keepOpen is true from the start, so a declined zero-price prompt always keeps the dialog
        // open.
        boolean keepOpen = true;

        // Failures are signalled by throwing with the message as the reason; the checks run in
        // order and the first failure stops the rest.
        if (getDescripcion().length() == 0) {
            throw new RuntimeException("La descripcion es requerida");
        }

        if (NumericUtils.lteZero(getCantidad())) {
            throw new RuntimeException("La cantidad no puede ser negativa ni cero");
        }

        if (NumericUtils.lteZero(getCantidad())) {
            throw new RuntimeException("La cantidad debe ser mayor que cero");
        }

        // A negative price is refused outright, while a zero price only needs the user's OK below.
        if (NumericUtils.ltZero(getPrecio())) {
            throw new RuntimeException("El precio es negativo");
        }

        if (NumericUtils.eqZero(getPrecio())) {
            // Any answer other than OK, including closing the prompt, leads to setKeepOpen(true).
            if (JOptionPane.showConfirmDialog(this,
                    "El precio es 0, ¿Desea continuar?",
                    "Confirmación",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.INFORMATION_MESSAGE) != JOptionPane.OK_OPTION) {

                setKeepOpen(keepOpen);
            }
        }
    }
}
