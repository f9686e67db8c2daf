/*
 * Builds a dialog that shows one employee's annual tax calculation: twelve header fields copied
 * from the CalculoAnualNominaDto, and a table whose rows come from the calculation's detail JSON.
 * createContentPanel overrides the BaseDialog hook that supplies the dialog body. It parses the
 * JSON into one row per month and sums the months into a totals row. It then appends rows
 * describing how the annual tax was determined. All rows feed a single PojoTable whose amount
 * columns read each row's importesMap by key. showDialog displays the dialog and reports whether
 * it was accepted.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.partidas.table.MapValueColumn;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.RegistroDetallesAnualDto;
import com.belnovio.cofac.gui.main.BaseDialog;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class AnnualDetailPanel extends BaseDialog {

    DataService calculator;
    /**
     * Source of every value shown; its number, employee and year also build the header text in the
     * constructor.
     */
    CalculoAnualNominaDto calculo;
    /**
     * Header fields, created and filled in createContentPanel; the first six sit in the upper
     * field row and the rest in the lower one.
     */
    BigDecimalTextField totPercepcionesField;
    BigDecimalTextField percepcionesExentasField;
    BigDecimalTextField deduccionesField;
    BigDecimalTextField impuestoLocalField;
    BigDecimalTextField baseGravableField;
    BigDecimalTextField subsidioCorrespondidoField;
    BigDecimalTextField isrProvisionalField;
    BigDecimalTextField isrProvisionalSigField;
    BigDecimalTextField isrReintegradoField;
    BigDecimalTextField isrReintegradoSigField;
    BigDecimalTextField isrRetenidoField;
    BigDecimalTextField isrCompensadoField;

    /**
     * Only stores the inputs and sets the titles; widgets are built later in createContentPanel.
     * calculo must be non-null here because its getters build the header text.
     */
    public AnnualDetailPanel(Window parent, DataService calculator, CalculoAnualNominaDto calculo) {
        super(parent);
        this.calculator = calculator;
        this.calculo = calculo;
        setTitle("Visor de Detalles");
        setHeaderTitle(
                calculo.getNumero() + " - " + calculo.getEmpleado()
        );
        setHeaderDescription(
                "Información detallada del cálculo anual año " + calculo.getAnio()
        );
    }

    /**
     * Builds every widget from calculo in a fixed order: header fields, monthly rows, totals,
     * determination rows, columns, then the layout.
     */
    @Override
    protected JComponent createContentPanel() {
        // All twelve fields share the same size arguments and the six-decimal million format; each
        // one is passed through setReadOnly only when it is added to the panel below.
        totPercepcionesField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        percepcionesExentasField =  GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        deduccionesField =  GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        impuestoLocalField =  GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        baseGravableField =  GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        subsidioCorrespondidoField =  GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        isrProvisionalField =  GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        isrProvisionalSigField =  GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        isrReintegradoField =  GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        isrReintegradoSigField =  GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        isrRetenidoField =  GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        isrCompensadoField =  GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

        // Values are set once here; nothing in this class updates the fields afterwards.
        totPercepcionesField.setValue(calculo.getTotalPercepciones());
        percepcionesExentasField.setValue(calculo.getPercepcionesExentas());
        deduccionesField.setValue(calculo.getDeducciones());
        impuestoLocalField.setValue(calculo.getImpuestoLocal());
        baseGravableField.setValue(calculo.getBaseGravable());
        subsidioCorrespondidoField.setValue(calculo.getSubsidioCorrespondido());
        isrProvisionalField.setValue(calculo.getIsrProvisional());
        isrProvisionalSigField.setValue(calculo.getIsrProvisionalSig());
        isrReintegradoField.setValue(calculo.getIsrReintegrado());
        isrReintegradoSigField.setValue(calculo.getIsrReintegradoSig());
        isrRetenidoField.setValue(calculo.getIsrRetenido());
        isrCompensadoField.setValue(calculo.getIsrCompensado());


        // The detail JSON must parse as a JSON object; malformed text makes the JSONObject
        // constructor throw JSONException, and no content is built.
        JSONObject dj = new JSONObject(calculo.getDetalleJson());

        // List order is display order, because sorting is disabled on the table: twelve month
        // rows, the totals row, then the optional determination rows.
        List<RegistroDetallesAnualDto> items = new ArrayList<>();


        // One row per month; the JSON keys are the month indexes 0..11
        for(int m = 0; m <= 11; ++m){
            String key = Integer.toString(m);
            // A row is created for every month even when the JSON has no entry for it, so the
            // table always starts with twelve rows; a missing month just has no amounts.
            RegistroDetallesAnualDto de = new RegistroDetallesAnualDto(MonthNames.getName(m) );
            items.add(de);
            if(dj.has(key)){
                JSONObject monthJson =  dj.getJSONObject(key);
                // optBigDecimal with a null default stores null for a key that is absent or cannot
                // be converted, so such cells hold null rather than zero.
                de.getImportesMap().put("totper", monthJson.optBigDecimal("totper", null));
                de.getImportesMap().put("perexe", monthJson.optBigDecimal("perexe", null));
                de.getImportesMap().put("ded", monthJson.optBigDecimal("ded", null));
                de.getImportesMap().put("imploc", monthJson.optBigDecimal("imploc", null));
                de.getImportesMap().put("subcor", monthJson.optBigDecimal("subcor", null));
                de.getImportesMap().put("subquenocor", monthJson.optBigDecimal("subquenocor", null));
                de.getImportesMap().put("isrprov", monthJson.optBigDecimal("isrprov", null));
                de.getImportesMap().put("isrreint", monthJson.optBigDecimal("isrreint", null));
                de.getImportesMap().put("subent", monthJson.optBigDecimal("subent", null));
                de.getImportesMap().put("subentnocor", monthJson.optBigDecimal("subentnocor", null));
            }
        }

        // Starts empty and is filled only from non-null month values, so a key that is null or
        // absent in every month never gets an entry in the totals row.
        RegistroDetallesAnualDto totals = new RegistroDetallesAnualDto("Totales");

        // Sum every monthly amount into the totals row
        for( RegistroDetallesAnualDto item : items ){
            Map<String,BigDecimal> detalleMap = item.getImportesMap();
            for( String attr: detalleMap.keySet() ){
                BigDecimal x = detalleMap.get(attr);
                // Null amounts are skipped. For the first non-null amount of a key, y is null and
                // goes through safeBg before the add. Example: totper 1000.00 in January, null in
                // February and 1200.00 in March gives a totals totper of 2200.00.
                if(x!=null){
                    BigDecimal y = (BigDecimal) totals.getImportesMap().get(attr);
                    y = NumericUtils.bgAdd( NumericUtils.safeBg(y), x);
                    totals.getImportesMap().put(attr, y);
                }
            }
        }

        // The totals row is appended only after the summing loop, and the determination rows after
        // it, so neither is counted in the sum.
        items.add(totals);
        // This block appears only when the JSON has a deter object. Inside it, lim_inf, bas_exc,
        // por_exc, excedente, cuo_fij, isr_anu and isr_net are read with getBigDecimal, which
        // throws JSONException if any is missing; isr_car and isr_fav are optional.
        if( dj.has("deter") ){
            JSONObject det = dj.getJSONObject("deter");
            // Title-only row used as a section label with no amounts. It names the proportional
            // tariff up to fec_lim when that key exists, otherwise the full annual tariff.
            items.add(new RegistroDetallesAnualDto(det.has("fec_lim") ? "Tarifa Proporcional al " + det.getString("fec_lim") : "Tarifa Anual Completa"));
            // Base gravable, subsidio correspondido and ISR retenido come from calculo rather than
            // the JSON, so these rows match the header fields.
            items.add(createSummaryRow("Base Gravable", calculo.getBaseGravable()));
            items.add(createSummaryRow("Límite Inferior", det.getBigDecimal("lim_inf")));
            items.add(createSummaryRow("Base Excedente", det.getBigDecimal("bas_exc")));
            items.add(createSummaryRow("Por. Excedente", det.getBigDecimal("por_exc")));
            items.add(createSummaryRow("Excedente", det.getBigDecimal("excedente")));
            items.add(createSummaryRow("Cuota Fija", det.getBigDecimal("cuo_fij")));
            items.add(createSummaryRow("ISR Determinado", det.getBigDecimal("isr_anu")));
            items.add(createSummaryRow("Subsidio Correspondido", calculo.getSubsidioCorrespondido()));
            items.add(createSummaryRow("ISR Neto", det.getBigDecimal("isr_net")));
            items.add(createSummaryRow("ISR Retenido", calculo.getIsrRetenido()));
            // The charge row and the refund row each appear only if their own key is present, so
            // either, both or neither may be shown.
            if( det.has("isr_car") ) {
                items.add(createSummaryRow("ISR A Cargo", det.getBigDecimal("isr_car")));
            }
            if( det.has("isr_fav") ) {
                items.add(createSummaryRow("ISR A Favor", det.getBigDecimal("isr_fav")));
            }
        }


        // The first column reads the row's mes property, and every other column reads importesMap
        // under its key. A key here must match one used when filling the rows, or that column
        // stays empty.
        List<PojoColumn> cols = new ArrayList<>();

        cols.add(new DefaultPojoColumn("mes", "Mes" , "Mes"));
        cols.add(new MapValueColumn("importesMap", BigDecimal.class,"Total Percepciones",  FormatUtils.MillionFormat, "totper"));
        cols.add(new MapValueColumn("importesMap", BigDecimal.class,"Percepciones Exentas",  FormatUtils.MillionFormat, "perexe"));
        cols.add(new MapValueColumn("importesMap", BigDecimal.class,"Deducciones",  FormatUtils.MillionFormat, "ded"));
        cols.add(new MapValueColumn("importesMap", BigDecimal.class,"Impuesto Local",  FormatUtils.MillionFormat, "imploc"));
        cols.add(new MapValueColumn("importesMap", BigDecimal.class,"Sub Correspondido",  FormatUtils.MillionFormat, "subcor"));
        cols.add(new MapValueColumn("importesMap", BigDecimal.class,"Sub Que No Correspondía",  FormatUtils.MillionFormat, "subquenocor"));
        cols.add(new MapValueColumn("importesMap", BigDecimal.class,"Isr Provisional",  FormatUtils.MillionFormat, "isrprov"));
        cols.add(new MapValueColumn("importesMap", BigDecimal.class,"Isr Reintegrado",  FormatUtils.MillionFormat, "isrreint"));
        cols.add(new MapValueColumn("importesMap", BigDecimal.class,"Sub Entregado",  FormatUtils.MillionFormat, "subent"));
        cols.add(new MapValueColumn("importesMap", BigDecimal.class,"Sub Ajustado",  FormatUtils.MillionFormat, "subentnocor"));

        PojoTable<RegistroDetallesAnualDto> table;
        table = new PojoTable<RegistroDetallesAnualDto>(RegistroDetallesAnualDto.class,
                cols.toArray(new PojoColumn[cols.size()]), false, true);
        // items is fully built before it is handed to the data source.
        table.getPojoModel().setDataSource(new LocalListPojoDataSource<RegistroDetallesAnualDto>(items));
        JScrollPane tableScroll = new JScrollPane(table);

        // Sorting stays off because position carries meaning: months, then totals, then the
        // determination rows.
        table.setSortingType(PojoTable.SORTING_DISABLED);
        // getParent returns the scroll pane's viewport only because the table was wrapped in a
        // JScrollPane above; called before that, it would return null.
        table.getParent().setBackground(Color.white);
        table.setSize(200, 50);

        JPanel contentPanel;
        // Six fixed 120px columns with 2px gaps hold six labels or fields per row, and the seventh
        // column (minimum 70) takes the spare width. The rows are: labels, fields, labels, fields,
        // the table at 440px and growing, then the buttons.
        contentPanel = new JPanel(
                new MigLayout(
                        "insets 10",
                        "[120!]2[120!]2[120!]2[120!]2[120!]2[120!]2[70,fill,grow]",
                        "[]2[]5[]2[]10[440,fill,grow]15[]"
                )
        );

        JLabel lblx;

        // Labels and fields are added in the same column order, so each label sits above its
        // value; the sixth label in each row carries wrap to start the next grid row.
        contentPanel.add(lblx = GuiUtils.createBoldLabel("Tot Percepciones"));
        lblx.setToolTipText("Total de percepciones (exentas y gravadas) obtenidas durante el ejercicio");

        contentPanel.add(lblx = GuiUtils.createBoldLabel("Percepciones Exentas"));
        lblx.setToolTipText("Total de percepciones exentas");

        contentPanel.add(lblx = GuiUtils.createBoldLabel("Deducciones"));
        lblx.setToolTipText("Sumatoria de deducciones aplicables al cálculo anual");

        contentPanel.add(lblx = GuiUtils.createBoldLabel("Impuesto Local"));
        lblx.setToolTipText("Total de impuesto local retenido durante el ejercicio");

        contentPanel.add(lblx = GuiUtils.createBoldLabel("Base Gravable"));
        lblx.setToolTipText("Base gravable del ejercicio (total de percepciones menos exentas, deducciones e impuesto local)");

        contentPanel.add(lblx = GuiUtils.createBoldLabel("Sub. Correspondido"), "wrap");
        lblx.setToolTipText("Total de subsidio que le correspondió en todo el ejercicio");


        // Each field goes through setReadOnly as it is added; growx fills its 120px cell, and wrap
        // on the sixth ends the row.
        contentPanel.add(GuiUtils.setReadOnly(totPercepcionesField), "growx");
        contentPanel.add(GuiUtils.setReadOnly(percepcionesExentasField), "growx");
        contentPanel.add(GuiUtils.setReadOnly(deduccionesField), "growx");
        contentPanel.add(GuiUtils.setReadOnly(impuestoLocalField), "growx");
        contentPanel.add(GuiUtils.setReadOnly(baseGravableField), "growx");
        contentPanel.add(GuiUtils.setReadOnly(subsidioCorrespondidoField), "growx, wrap");

        contentPanel.add(lblx = GuiUtils.createBoldLabel("Isr Prov"));
        lblx.setToolTipText("ISR provisional retenido durante el ejercicio");

        contentPanel.add(lblx = GuiUtils.createBoldLabel("Isr Prov Sig Año"));
        lblx.setToolTipText("ISR provisional retenido en el siguiente ejercicio (por que las nóminas del actual ya habian sido calculadas)");

        contentPanel.add(lblx = GuiUtils.createBoldLabel("Isr Reintegrado"));
        lblx.setToolTipText("ISR reintegrado durante el ejercicio");

        contentPanel.add(lblx = GuiUtils.createBoldLabel("Isr Reint Sig Año"));
        lblx.setToolTipText("ISR reintegrado en el siguiente ejercicio (por que las nóminas del actual ya habian sido calculadas)");

        contentPanel.add(lblx = GuiUtils.createBoldLabel("Isr Retenido Neto"));
        lblx.setToolTipText("Total de ISR retenido aplicable al cálculo anual");

        contentPanel.add(lblx = GuiUtils.createBoldLabel("Isr Compensado"), "wrap");
        lblx.setToolTipText("Monto total de ISR que ha sido compensado en caso de que el cálculo anual tuviera un saldo a favor y no se pudo reintegrar");

        contentPanel.add(GuiUtils.setReadOnly(isrProvisionalField), "growx");
        contentPanel.add(GuiUtils.setReadOnly(isrProvisionalSigField), "growx");
        contentPanel.add(GuiUtils.setReadOnly(isrReintegradoField), "growx");
        contentPanel.add(GuiUtils.setReadOnly(isrReintegradoSigField), "growx");
        contentPanel.add(GuiUtils.setReadOnly(isrRetenidoField), "growx");
        contentPanel.add(GuiUtils.setReadOnly(isrCompensadoField), "growx, wrap");

        // The table spans all seven columns and fills the growing row. The button panel is
        // centered below it without stretching (growx 0).
        contentPanel.add(tableScroll, "spanx, grow, wrap");
        contentPanel.add(createButtonPanel(), "spanx, growx 0, al c" );

        return contentPanel;
    }

    // Summary rows show their single value in the first amount column
    private RegistroDetallesAnualDto createSummaryRow(String title, BigDecimal value){
        // A fresh HashMap replaces the row's map before the value is stored, so the row carries
        // only the totper entry; a null value still creates that entry.
        RegistroDetallesAnualDto row = new RegistroDetallesAnualDto(title);
        row.setImportesMap(new HashMap<>());
        row.getImportesMap().put("totper", value);
        return row;
    }

    /**
     * Returns what isAccepted reports right after display() returns.
     */
    public boolean showDialog() {
        display();
        return isAccepted();
    }
}
