/*
 * Edits company-wide tax settings: a two-column table of alias lists for a fixed set of tax names,
 * a rounding checkbox and fourteen IVA and IEPS percentage fields. createComponent builds every
 * widget and then calls loadSettings, which fills each widget from the company DataAccess under
 * its own key. ModifyAliasAction calls editAliases, which changes the selected row's alias text in
 * memory only. Nothing is stored until saveData rebuilds a JSON object from the rows and writes
 * it, the flag and each decimal back under the keys loadSettings reads. All three methods share
 * the widget fields, so createComponent has to run first.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.cofac.Con.actions.AbstractController;
import com.belnovio.cofac.Con.dialogs.TextCaptureDialog;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoDataSource;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TaxConfigPanel extends AbstractController {
    public TaxConfigPanel() {
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    protected JComponent createComponent() {
        // Each row is an ImpuestoDto: the first column shows its nombreUnico, and the second shows
        // siglas, the comma-separated alias text that editAliases replaces and saveData splits.
        table = new PojoTable(ImpuestoDto.class, new PojoColumn[]{new DefaultPojoColumn("nombreUnico", "Impuesto", "Nombre del impuesto que CoFac utiliza"), new DefaultPojoColumn("siglas", "Aliases", "Alias separados por coma para el impuesto")}, false, false);
        JScrollPane scrollPane = new JScrollPane(table);
        // getParent returns a parent only after the table is placed in the scroll pane. That
        // parent is the viewport, so the empty area below the rows is painted white.
        table.getParent().setBackground(Color.white);
        // The two widths add up to 700, just under the 705-pixel width the scroll pane is fixed to
        // further down.
        SwingHelper.setPreferredColumnWidths(table, 100, 600);
        redondeoCheckBox = GuiUtils.createCheckBox("Redondear a 2 decimales las bases de impuestos de los CFDI's al momento de pasarlas al panel de impuestos");
        // All fourteen rate fields are built with the same arguments, so they share one format.
        // Each one is bound to a single key in both loadSettings and saveData.
        ivaMineria = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
        ivaManufactura = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
        ivaComercio = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
        ivaServicios = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
        ivaComidaMedicinas = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
        iepsAlcoholFabricante = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
        iepsAlcoholVendedor = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
        iepsAlimentosFabricante = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
        iepsAlimentosVendedor = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
        iepsTabacoLabrado = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
        iepsTabaco = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
        iepsPlaguicidas = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
        iepsBebidasSaborizadas = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
        iepsCerveza = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
        JPanel jPanel1 = new JPanel(new MigLayout("insets 0"));
        jPanel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyAliasAction(this))));
        // The layout has three columns: the rate fields go in the first, fixed at 50 pixels; their
        // labels go in the second; the third grows to fill the rest and holds the second button.
        JPanel jPanel2 = new JPanel(new MigLayout("insets 10", "[50!][][fill,grow]"));
        jPanel2.add(DefaultComponentFactory.getInstance().createSeparator("Configuraciones Globales para Impuestos"), "span, growx, wrap 15");
        jPanel2.add(GuiUtils.createBoldLabel("Nombres Adicionales (Alias) para los impuestos que CoFac requiere para los cálculos"), "wrap 5");
        jPanel2.add(jPanel1, "span, wrap 5");
        jPanel2.add(scrollPane, "span, w 705!, h 150!, wrap 20");
        jPanel2.add(redondeoCheckBox, "span, wrap 20");
        jPanel2.add(GuiUtils.createBoldLabel("Las siguientes configuraciones aplican solo al Régimen de Incorporación Fiscal"), "wrap 5");
        jPanel2.add(GuiUtils.createSimpleLabel("Indique el porcentaje (%) de IVA a pagar por ventas al público"), "span 2, wrap");
        jPanel2.add(ivaMineria, "growx");
        jPanel2.add(GuiUtils.createSimpleLabel("Mineria"));
        // This button goes in the third column of the Mineria row and spans two rows, so it sits
        // beside the first two rate fields. Because of wrap, the next field starts a new row.
        jPanel2.add(GuiUtils.reporteForm(GuiUtils.createButton(new LicenseSaveAction(this))), "align left, span 1 2, growx 0, wrap");
        jPanel2.add(ivaManufactura, "growx");
        jPanel2.add(GuiUtils.createSimpleLabel("Manufactura y/o construcción"), "wrap");
        jPanel2.add(ivaComercio, "growx");
        jPanel2.add(GuiUtils.createSimpleLabel("Comercio (incluyendo renta de inmobiliario)"), "wrap");
        jPanel2.add(ivaServicios, "growx");
        jPanel2.add(GuiUtils.createSimpleLabel("Prestación de Servicios (incluidos restaurantes, fondas, bares etc)"), "wrap");
        jPanel2.add(ivaComidaMedicinas, "growx");
        jPanel2.add(GuiUtils.createSimpleLabel("Negocios dedicados únicamente a la venta de comida y/o medicinas"), "wrap 15");
        jPanel2.add(GuiUtils.createSimpleLabel("Indique el porcentaje (%) de IEPS a pagar por ventas al público"), "span 2, wrap");
        jPanel2.add(iepsAlcoholFabricante, "growx");
        jPanel2.add(GuiUtils.createSimpleLabel("Fabricante de bebidas alcohólicas (no incluye cerveza)"), "wrap");
        jPanel2.add(iepsAlcoholVendedor, "growx");
        jPanel2.add(GuiUtils.createSimpleLabel("Vendedor de bebidas alcohólicas (no incluye cerveza)"), "wrap");
        jPanel2.add(iepsAlimentosFabricante, "growx");
        jPanel2.add(GuiUtils.createSimpleLabel("Fabricante de alimentos no básicos de alta densidad calórica"), "wrap");
        jPanel2.add(iepsAlimentosVendedor, "growx");
        jPanel2.add(GuiUtils.createSimpleLabel("Vendedor de alimentos no básicos de alta densidad calórica"), "wrap");
        jPanel2.add(iepsTabacoLabrado, "growx");
        jPanel2.add(GuiUtils.createSimpleLabel("Puros y otros tabacos labrados enteramente a mano"), "wrap");
        jPanel2.add(iepsTabaco, "growx");
        jPanel2.add(GuiUtils.createSimpleLabel("Tabacos en general"), "wrap");
        jPanel2.add(iepsPlaguicidas, "growx");
        jPanel2.add(GuiUtils.createSimpleLabel("Fabricantes o vendedores de plaguicidas"), "wrap");
        jPanel2.add(iepsBebidasSaborizadas, "growx");
        jPanel2.add(GuiUtils.createSimpleLabel("Fabricante de bebidas saborizadas"), "wrap");
        jPanel2.add(iepsCerveza, "growx");
        jPanel2.add(GuiUtils.createSimpleLabel("Fabricante de cervezas"), "wrap 15");
        // Loading has to come after every field above is created, because loadSettings sets
        // a value on each of them.
        loadSettings();
        return SwingHelper.createScrollPaneDefault(jPanel2);
    }

    /**
     * The rows come from a fixed list of eight tax names, not from the stored object. A stored key
     * outside that list never shows in the table, and because saveData builds its object from
     * table rows only, such a key is not written back.
     */
    private void loadSettings() {
        DataAccess dataAccess = getCompanyService();
        JSONObject jsonObject = dataAccess.findJsonObjectByName("__229__");
        List<ImpuestoDto> arrayList = new ArrayList<>();
        // Six names come from taxDisplayName, called with a kind, a tax and an optional rate (16,
        // 8 and 0 for the IVA transfers, none for the exempt and withheld ones). IEPS and ISH are
        // used as plain strings.
        for(String s : Arrays.asList(CfdiReportUtils.taxDisplayName("Traslado", "IVA", NumericUtils.newBg(16)), CfdiReportUtils.taxDisplayName("Traslado", "IVA", NumericUtils.newBg(8)), CfdiReportUtils.taxDisplayName("Traslado", "IVA", NumericUtils.ZERO), CfdiReportUtils.taxDisplayName("TrasladoExento", "IVA", (BigDecimal) null), "IEPS", "ISH", CfdiReportUtils.taxDisplayName("Retension", "ISR", (BigDecimal) null), CfdiReportUtils.taxDisplayName("Retension", "IVA", (BigDecimal) null))) {
            ImpuestoDto impuestoDto = new ImpuestoDto();
            impuestoDto.setNombreUnico(s);
            if (jsonObject.has(s)) {
                // The stored array is joined into one line: ["IVA16", "T16"] becomes "IVA16, T16".
                // The separator is added only before the second and later items, so the text never
                // starts with a comma.
                JSONArray jsonArray = jsonObject.getJSONArray(s);
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i < jsonArray.length(); ++i) {
                    if (sb.length() > 0) {
                        sb.append(", ");
					}
                    sb.append(jsonArray.getString(i));
                }
                impuestoDto.setSiglas(sb.toString());
            }else{
                // A name with no stored entry gets empty alias text, which saveData then treats as
                // having no aliases.
                impuestoDto.setSiglas("");
            }
            arrayList.add(impuestoDto);
        }
        // The table now holds these DTO objects themselves: editAliases changes them in place, and
        // saveData reads them back through the same model.
        table.getPojoModel().setDataSource((PojoDataSource) new LocalListPojoDataSource(arrayList));
        // The checkbox reflects only whether the key exists; saveData stores it with setFlag under
        // that same key.
        redondeoCheckBox.setSelected(dataAccess.existsByName("__244__"));
        // Each rate field is filled from its own key, __230__ through __243__ in field order.
        // saveData writes the same pairs, so changing a key means changing both places.
        ivaMineria.setValue(dataAccess.findDecimalByName("__230__"));
        ivaManufactura.setValue(dataAccess.findDecimalByName("__231__"));
        ivaComercio.setValue(dataAccess.findDecimalByName("__232__"));
        ivaServicios.setValue(dataAccess.findDecimalByName("__233__"));
        ivaComidaMedicinas.setValue(dataAccess.findDecimalByName("__234__"));
        iepsAlcoholFabricante.setValue(dataAccess.findDecimalByName("__235__"));
        iepsAlcoholVendedor.setValue(dataAccess.findDecimalByName("__236__"));
        iepsAlimentosFabricante.setValue(dataAccess.findDecimalByName("__237__"));
        iepsAlimentosVendedor.setValue(dataAccess.findDecimalByName("__238__"));
        iepsTabacoLabrado.setValue(dataAccess.findDecimalByName("__239__"));
        iepsTabaco.setValue(dataAccess.findDecimalByName("__240__"));
        iepsPlaguicidas.setValue(dataAccess.findDecimalByName("__241__"));
        iepsBebidasSaborizadas.setValue(dataAccess.findDecimalByName("__242__"));
        iepsCerveza.setValue(dataAccess.findDecimalByName("__243__"));
    }

    /**
     * Expects exactly one selected row, which ModifyAliasAction ensures by enabling itself only
     * then. setSize keeps the height the dialog has after buildLayout and sets the width to 600.
     */
    final void editAliases() {
        ImpuestoDto impuestoDto = (ImpuestoDto) table.getSelectedPojo();
        TextCaptureDialog textCaptureDialog = new TextCaptureDialog(getWindow());
        textCaptureDialog.setTitle("Capturar Alias");
        textCaptureDialog.setFormTitle("Alias para el impuesto: " + impuestoDto.getNombreUnico());
        textCaptureDialog.setFormDescription("Escriba uno o varios alias separados por coma");
        textCaptureDialog.buildLayout();
        textCaptureDialog.setSize(600, textCaptureDialog.getHeight());
        // The dialog is prefilled with the current alias text. The DTO is updated only when
        // showWithText returns true, and the change stays in memory until saveData runs.
        if (textCaptureDialog.showWithText(impuestoDto.getSiglas())) {
            impuestoDto.setSiglas(textCaptureDialog.getText());
            SwingHelper.reselectSelectedRows((JTable) table);
        }

    }

    /**
     * Builds the stored object from the table rows. A row adds its nombreUnico as a key only if
     * its alias text has at least one non-blank piece.
     */
    final void saveData() {
        JSONObject jsonObject = new JSONObject();
        for(int i = 0; i < table.getRowCount(); ++i) {
            ImpuestoDto impuestoDto = (ImpuestoDto) table.getPojoModel().getPojo(i);
            // trimToNull turns empty or whitespace-only text into null, so those rows are skipped
            // before any splitting.
            String string = StringUtils.trimToNull(impuestoDto.getSiglas());
            if (string != null) {
                JSONArray jsonArray = new JSONArray();
                for(String string2 : (List<String>) (List) CollectionUtils.stringCommaToStringList(string)) {
                    // Blank pieces are dropped and the others are stored trimmed, so a piece "
                    // T16 " is stored as "T16".
                    if (StringUtils.trimToNull(string2) != null) {
                        jsonArray.put(StringUtils.trimToEmpty(string2));
                    }

                }
                // If every piece was blank the array stays empty and the key is left out, so
                // loadSettings later shows that tax with empty aliases.
                if (jsonArray.length() > 0) {
                    jsonObject.put(impuestoDto.getNombreUnico(), jsonArray);
                }
            }
        }
        DataAccess dataAccess = getCompanyService();
        // The object written here holds only the taxes that ended up with aliases; loadSettings
        // reads it back from this same key.
        dataAccess.setJsonObject("__229__", jsonObject);
        dataAccess.setFlag("__244__", redondeoCheckBox.isSelected());
        dataAccess.setDecimal("__230__", ivaMineria.getValue());
        dataAccess.setDecimal("__231__", ivaManufactura.getValue());
        dataAccess.setDecimal("__232__", ivaComercio.getValue());
        dataAccess.setDecimal("__233__", ivaServicios.getValue());
        dataAccess.setDecimal("__234__", ivaComidaMedicinas.getValue());
        dataAccess.setDecimal("__235__", iepsAlcoholFabricante.getValue());
        dataAccess.setDecimal("__236__", iepsAlcoholVendedor.getValue());
        dataAccess.setDecimal("__237__", iepsAlimentosFabricante.getValue());
        dataAccess.setDecimal("__238__", iepsAlimentosVendedor.getValue());
        dataAccess.setDecimal("__239__", iepsTabacoLabrado.getValue());
        dataAccess.setDecimal("__240__", iepsTabaco.getValue());
        dataAccess.setDecimal("__241__", iepsPlaguicidas.getValue());
        dataAccess.setDecimal("__242__", iepsBebidasSaborizadas.getValue());
        dataAccess.setDecimal("__243__", iepsCerveza.getValue());
        // The confirmation comes after the last write, so it is shown only if none of the calls
        // above throws.
        JOptionPane.showMessageDialog(getWindow(), "Los datos han sido guardados", "Información", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Package-private so ModifyAliasAction can read its selection. It is assigned in
     * createComponent and is null until then.
     */
    PojoTable table;
    JCheckBox redondeoCheckBox;
    /**
     * The rate fields are declared in the same order as their keys, __230__ to __243__, in
     * loadSettings and saveData.
     */
    BigDecimalTextField ivaMineria;
    BigDecimalTextField ivaManufactura;
    BigDecimalTextField ivaComercio;
    BigDecimalTextField ivaServicios;
    BigDecimalTextField ivaComidaMedicinas;
    BigDecimalTextField iepsAlcoholFabricante;
    BigDecimalTextField iepsAlcoholVendedor;
    BigDecimalTextField iepsAlimentosFabricante;
    BigDecimalTextField iepsAlimentosVendedor;
    BigDecimalTextField iepsTabacoLabrado;
    BigDecimalTextField iepsTabaco;
    BigDecimalTextField iepsPlaguicidas;
    BigDecimalTextField iepsBebidasSaborizadas;
    BigDecimalTextField iepsCerveza;
}
