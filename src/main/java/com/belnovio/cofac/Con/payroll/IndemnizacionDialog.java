/*
 * A Swing dialog that sets up one employee's severance payment and saves it through nominaService.
 * createContent loads the employee's latest termination record, fills the dates and salaries, and
 * wires listeners that recompute seniority and the day counts for each severance concept.
 * startPreCalculo runs a preview on a background thread and shows it in a reusable non-modal text
 * window. onConfirm then builds a CalculoFiniquitoDto, with the chosen concepts packed into a JSON
 * string, and submits it. The preCalculado flag links the two steps: onConfirm asks for a preview
 * only while it is still false.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.DateField;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class IndemnizacionDialog extends FormDialog {

    /**
     * Within this class, catalogo and dataService are read only while building the form (the
     * record lookup and resolveSerie), and nominaService only when saving in onConfirm.
     */
    DataAccess catalogo;
    CatalogoDao dataService;
    RecordService nominaService;
    EmpleadoNominaDto empleado;
    DateField fechaIngreso;
    DateField fechaBaja;
    JLabel motivoLabel;
    DateField fechaPago;
    JCheckBox modificarSalarios;
    JTextField anios;
    JTextField meses;
    JTextField dias;
    BigDecimalTextField salarioDiario;
    BigDecimalTextField salarioMensual;
    BigDecimalTextField salarioIntegrado;
    BigDecimalTextField salarioBaseCot;
    JTextField antiguedad;
    JTextField antiguedadSemanas;
    JCheckBox generarCfdi;
    JCheckBox indemnizacionFija;
    JCheckBox indemnizacionPorAnio;
    JCheckBox primaAntiguedad;
    JCheckBox salariosCaidos;
    JCheckBox otrosPagos;
    JTextField diasIndemnizacionFija;
    JTextField diasPorAnio;
    JTextField diasPrima;
    JTextField diasSalariosCaidos;
    BigDecimalTextField importeOtrosPagos;
    JTextField serieCfdi;

    /**
     * Id of the saved calculation, set only by onConfirm after a successful submit; until then it
     * keeps the int default of 0.
     */
    int calculoId;

    /**
     * Preview window, created lazily by the first startPreCalculo and reused by later calls, so
     * its size and font setup runs once.
     */
    TextAreaDialog calculoDialog;
    /**
     * Becomes true as soon as a preview task has been started; onConfirm reads it to decide
     * whether to suggest a preview first.
     */
    boolean preCalculado;

    /**
     * Only stores the collaborators and sets the header text from the employee's number, name and
     * periodicity; all data loading happens in createContent.
     */
    public IndemnizacionDialog(Window owner, DataAccess catalogo, CatalogoDao dataService, RecordService nominaService, EmpleadoNominaDto empleado) {
        super(owner);
        this.catalogo = catalogo;
        this.dataService = dataService;
        this.nominaService = nominaService;
        this.empleado = empleado;
        setTitle("Indemnización de Empleado");
        setFormTitle(empleado.getNumero()+" : "+empleado.getPersonaNombre()+" ("+empleado.getPeriodicidad()+")");
        setFormDescription("Ingrese la información aplicable a la indemnización del empleado");
    }

    @Override
    protected JComponent createContent() {
        // Filters by this employee's id, orders by termination date descending and takes element
        // 0, so the first row is the one with the latest termination date; an empty result makes
        // get(0) throw and the form is never built.
        CalculoFiniquitoDto calculo = dataService.findCalculosFiniquito(
                CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.empleado_id", Integer.valueOf(empleado.getId()))}),
                CollectionUtils.toList(new Order[]{Order.desc("e.fechabaja")}), 1, -1).get(0);
        fechaIngreso = GuiUtils.createDateField();
        fechaBaja = GuiUtils.createDateField();
        motivoLabel = GuiUtils.createBoldLabel(calculo.getMotivo());
        fechaPago = GuiUtils.createDateField();
        modificarSalarios = GuiUtils.createCheckBox("Modificar Información de Salarios");
        anios = GuiUtils.createTextField();
        meses = GuiUtils.createTextField();
        dias = GuiUtils.createTextField();
        salarioDiario = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        salarioMensual = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        salarioIntegrado = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        salarioBaseCot = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        antiguedad = GuiUtils.createTextField();
        antiguedadSemanas = GuiUtils.createTextField();
        generarCfdi = GuiUtils.createCheckBox("Generar CFDI");
        indemnizacionFija = GuiUtils.createCheckBox("Indemnización Fija (mínimo 90)");
        indemnizacionPorAnio = GuiUtils.createCheckBox("Indemnización Por Año (mínimo 20)");
        primaAntiguedad = GuiUtils.createCheckBox("Prima de Antigüedad (mínimo 12)");
        salariosCaidos = GuiUtils.createCheckBox("Salarios Caídos");
        otrosPagos = GuiUtils.createCheckBox("Otros Pagos por Separación");
        diasIndemnizacionFija = GuiUtils.createTextField();
        diasPorAnio = GuiUtils.createTextField();
        diasPrima = GuiUtils.createTextField();
        diasSalariosCaidos = GuiUtils.createTextField();
        importeOtrosPagos = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        serieCfdi = GuiUtils.createTextField();

        // The salary fields start locked, and the CFDI box is checked and disabled, so
        // buildCalculoDto always sends generarCfdi as true.
        modificarSalarios.setSelected(false);
        generarCfdi.setSelected(true);
        generarCfdi.setEnabled(false);
        fechaIngreso.setLocalDate(calculo.getFechaIngreso());
        fechaBaja.setLocalDate(calculo.getFechaBaja());
        // The payment date starts equal to the termination date, which makes the initial salarios
        // caídos span zero days.
        fechaPago.setLocalDate(calculo.getFechaBaja());
        // The employee's own series is used unless it holds the default placeholder, in which case
        // resolveSerie looks up the configured series.
        serieCfdi.setText(resolveSerie(empleado.getCfdiSerie(),
                "__290__",
                "__040__"));

        // In MigLayout a "!" width is fixed, so both value columns stay at 90 pixels and the last
        // column at 50, whatever the content length.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[90!]15[][90!]0[50!]"));

        panel.add(GuiUtils.createSimpleLabel("Fecha de Ingreso"));
        panel.add(fechaIngreso, "growx");
        panel.add(GuiUtils.createSimpleLabel("Motivo Separación"));
        panel.add(motivoLabel, "wrap");

        panel.add(GuiUtils.createSimpleLabel("Fecha de Baja"));
        panel.add(fechaBaja, "growx");
        panel.add(GuiUtils.createSimpleLabel("Fecha de Pago"));
        panel.add(fechaPago, "growx, wrap");

        panel.add(modificarSalarios, "span, align left, wrap");

        panel.add(GuiUtils.createSimpleLabel("Años"));
        // These seniority and salary fields start read-only; updateSalarioEditable later unlocks
        // only the four salary fields, so the seniority values always come from updateAntiguedad.
        panel.add(GuiUtils.setReadOnly(anios), "growx");
        panel.add(GuiUtils.createSimpleLabel("Salario Diario"));
        panel.add(GuiUtils.setReadOnly(salarioDiario), "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Meses"));
        panel.add(GuiUtils.setReadOnly(meses), "growx");
        panel.add(GuiUtils.createSimpleLabel("Salario Mensual"));
        panel.add(GuiUtils.setReadOnly(salarioMensual), "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Dias"));
        panel.add(GuiUtils.setReadOnly(dias), "growx");
        panel.add(GuiUtils.createSimpleLabel("Salario Integrado"));
        panel.add(GuiUtils.setReadOnly(salarioIntegrado), "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Antigüedad"));
        panel.add(GuiUtils.setReadOnly(antiguedad), "growx");
        panel.add(GuiUtils.createSimpleLabel("Salario Base Cot"));
        panel.add(GuiUtils.setReadOnly(salarioBaseCot), "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Ant. en Semanas"));
        panel.add(GuiUtils.setReadOnly(antiguedadSemanas), "growx, wrap 10");

        // Second grid of four columns: concept checkbox, a fixed 80-pixel value field, a unit
        // label and a legal-reference link.
        JPanel panel2 = new JPanel(new MigLayout("insets 0", "[]5[80!][][]"));
        panel2.add(DefaultComponentFactory.getInstance().createSeparator("Indemnización"), "span, growx, wrap");

        LinkLabel linkLabel1 = GuiUtils.createLinkLabel(Color.blue);
        linkLabel1.setText("Sustento Legal");

        LinkLabel linkLabel2 = GuiUtils.createLinkLabel(Color.blue);
        linkLabel2.setText("Sustento Legal");

        LinkLabel linkLabel3 = GuiUtils.createLinkLabel(Color.blue);
        linkLabel3.setText("Sustento Legal");

        LinkLabel linkLabel4 = GuiUtils.createLinkLabel(Color.blue);
        linkLabel4.setText("Sustento Legal");

        LinkLabel linkLabel5 = GuiUtils.createLinkLabel(Color.blue);
        linkLabel5.setText("Sustento Legal");

        panel2.add(generarCfdi, "l");
        panel2.add(GuiUtils.createSimpleLabel("CFDI Serie"), "al r");
        panel2.add(serieCfdi, "growx, wrap");

        panel2.add(indemnizacionFija);
        panel2.add(diasIndemnizacionFija, "growx");
        panel2.add(GuiUtils.createSimpleLabel("días"));
        panel2.add(linkLabel1, "wrap");

        panel2.add(indemnizacionPorAnio);
        panel2.add(diasPorAnio, "growx");
        panel2.add(GuiUtils.createSimpleLabel("días por año"));
        panel2.add(linkLabel2, "wrap");

        panel2.add(primaAntiguedad);
        panel2.add(diasPrima, "growx");
        panel2.add(GuiUtils.createSimpleLabel("días por año"));
        panel2.add(linkLabel3, "wrap");

        panel2.add(salariosCaidos);
        panel2.add(diasSalariosCaidos, "growx");
        panel2.add(GuiUtils.createSimpleLabel("días"));
        panel2.add(linkLabel4, "wrap");

        panel2.add(otrosPagos);
        panel2.add(importeOtrosPagos, "growx");
        panel2.add(GuiUtils.createSimpleLabel("importe"));
        panel2.add(linkLabel5, "wrap");

        JPanel buttonsPanel = createAcceptCancelPanel();

        // Inserting at index 0 and then a strut at index 1 puts the pre-calculate button to the
        // left of the accept and cancel buttons, with a 10-pixel gap.
        buttonsPanel.add(GuiUtils.createButton(new PreCalculateAction(this)), 0);
        buttonsPanel.add(Box.createHorizontalStrut(10), 1);

        panel.add(panel2, "span, growx, wrap 15");
        panel.add(buttonsPanel, "span, align center");

        // Key listeners go only on the four day-count fields; the amount field is a
        // BigDecimalTextField, and parseDias still rejects text that is not an integer.
        diasIndemnizacionFija.addKeyListener(new SoloNumerosKeyListener());
        diasPorAnio.addKeyListener(new SoloNumerosKeyListener());
        diasPrima.addKeyListener(new SoloNumerosKeyListener());
        diasSalariosCaidos.addKeyListener(new SoloNumerosKeyListener());

        // Changing any of the three dates recomputes seniority; since updateAntiguedad also
        // refreshes salarios caídos when that box is checked, a new termination or payment date
        // also updates that day count.
        fechaIngreso.setUserInputListener((e) -> updateAntiguedad());
        fechaBaja.setUserInputListener((e) -> updateAntiguedad());
        fechaPago.setUserInputListener((e) -> updateAntiguedad());

        modificarSalarios.addActionListener(new ModificarSalariosListener(this));
        indemnizacionFija.addActionListener((e) -> updateIndemnizacionFijaDias());
        indemnizacionPorAnio.addActionListener((e) -> updateIndemnizacionAnioDias());
        primaAntiguedad.addActionListener((e) -> updatePrimaDias());
        salariosCaidos.addActionListener((e) -> updateSalariosCaidosDias());
        otrosPagos.addActionListener((e) -> updateOtrosPagos());

        // Each link label gets its own listener object built around this dialog; the
        // package-visible show…Info methods below are what such listeners can call.
        linkLabel1.addMouseListener(new ClickAdapter(this));
        linkLabel2.addMouseListener(new ClickForwarder(this));
        linkLabel3.addMouseListener(new ClickHandler(this));
        linkLabel4.addMouseListener(new ClickForwarder2(this));
        linkLabel5.addMouseListener(new RowClickAdapter(this));

        // This must run after the dates are filled from the record, because updateAntiguedad
        // throws when the entry or payment date is empty. At this point salariosCaidos is
        // unchecked, so no day count is computed yet.
        updateAntiguedad();

        // Every concept box is unchecked here, so these calls clear each value field and make it
        // non-editable until the user ticks the concept.
        updateIndemnizacionFijaDias();
        updateIndemnizacionAnioDias();
        updatePrimaDias();
        updateSalariosCaidosDias();
        updateOtrosPagos();

        // Salaries come straight from the loaded record. The monthly value is derived from the
        // daily one: a daily salary of 350 gives 350 × 30.4 = 10640 before rounding.
        salarioDiario.setValue(calculo.getSalarioDiario());
        // monthly salary taken as 30.4 days of the daily salary
        salarioMensual.setValue(CfdiReportUtils.round2(NumericUtils.bgMuliply(calculo.getSalarioDiario(), NumericUtils.newBg(30.4))));
        salarioIntegrado.setValue(calculo.getSalarioDiarioIntegrado());
        salarioBaseCot.setValue(calculo.getSalarioBaseCotizacion());

        return panel;
    }

    /**
     * Returns the employee's series unchanged unless it equals the "<Usar Predeterminado>"
     * placeholder. In that case it takes the name stored under propClave, and if that name is
     * empty it falls back to the catalog token for defaultSerieClave.
     */
    private String resolveSerie(String empleadoSerie, String propClave, String defaultSerieClave) {
        String serieResult = empleadoSerie;
        if ("<Usar Predeterminado>".equals(serieResult)) {
            serieResult = dataService.nombrePorClave(propClave);
            if (serieResult.length() == 0) {
                serieResult = catalogo.findNameToken(defaultSerieClave);
            }
        }
        return serieResult;
    }

    /**
     * Splits the span from entry date to payment date (not termination date) into whole years,
     * then whole months of the remainder, then leftover days. Each later unit is measured from a
     * reference moved forward by the earlier ones, so no time is counted twice.
     */
    private void updateAntiguedad() {
        Date d1 = fechaIngreso.getDate();
        Date d2 = fechaPago.getDate();
        if (d1 == null) {
            throw new RuntimeException("La fecha de ingreso es requerida");
        }
        if (d2 == null) {
            throw new RuntimeException("La fecha de pago es requerida");
        }
        LocalDate ld1 = LocalDateUtils.toLocalDate(d1);
        LocalDate ld2 = LocalDateUtils.toLocalDate(d2);
        // Example: payment 8 years, 6 months and 15 days after entry gives anios 8, meses 6, dias
        // 15 and antiguedad 9. Exactly 8 years, 6 months and 0 days gives antiguedad 8, and 8
        // years and 7 months gives 9.
        long periodoAnios = ChronoUnit.YEARS.between(ld1, ld2);
        LocalDate referencia = ld1.plusYears(periodoAnios);
        long periodoMeses = ChronoUnit.MONTHS.between(referencia, ld2);

        referencia = referencia.plusMonths(periodoMeses);
        long periodoDias = ChronoUnit.DAYS.between(referencia, ld2);

        anios.setText(Long.toString(periodoAnios));
        meses.setText(Long.toString(periodoMeses));
        dias.setText(Long.toString(periodoDias));
        // more than six months of an unfinished year counts as a full year
        antiguedad.setText(Long.toString(periodoAnios + (periodoMeses > 6 || (periodoMeses == 6 && periodoDias > 0) ? 1 : 0)));
        // The week count is taken from the raw Date values through CfdiReportUtils.weeksBetween,
        // separately from the year, month and day split above.
        antiguedadSemanas.setText(Integer.toString(CfdiReportUtils.weeksBetween(d1, d2).intValue()));

        if (salariosCaidos.isSelected()) {
            calcularDiasSalariosCaidos();
        }
    }

    /**
     * Package-visible so a listener class in this package can call it. It toggles only the four
     * salary fields together, following the checkbox.
     */
    final void updateSalarioEditable() {
        final boolean editable = modificarSalarios.isSelected();
        salarioDiario.setEditable(editable);
        salarioMensual.setEditable(editable);
        salarioIntegrado.setEditable(editable);
        salarioBaseCot.setEditable(editable);
    }

    /**
     * When checked, the field gets the legal minimum of 90 days and becomes editable. When
     * unchecked, the text is cleared, which parseDias later reads as 0 days.
     */
    private void updateIndemnizacionFijaDias() {
        diasIndemnizacionFija.setText(indemnizacionFija.isSelected() ? "90" : null);
        diasIndemnizacionFija.setEditable((indemnizacionFija.isSelected()));
    }

    /**
     * Same pattern with a default of 20 days per year of service.
     */
    private void updateIndemnizacionAnioDias() {
        diasPorAnio.setText(indemnizacionPorAnio.isSelected() ? "20" : null);
        diasPorAnio.setEditable((indemnizacionPorAnio.isSelected()));
    }

    /**
     * Same pattern with a default of 12 days per year for the seniority premium.
     */
    private void updatePrimaDias() {
        diasPrima.setText(primaAntiguedad.isSelected() ? "12" : null);
        diasPrima.setEditable((primaAntiguedad.isSelected()));
    }

    /**
     * Unlike the fixed defaults, this day count is derived from the dates. Checking the box
     * recomputes it, which overwrites any value typed earlier.
     */
    private void updateSalariosCaidosDias() {
        if (salariosCaidos.isSelected()) {
            calcularDiasSalariosCaidos();
        } else {
            diasSalariosCaidos.setText(null);
        }
        diasSalariosCaidos.setEditable((salariosCaidos.isSelected()));
    }

    /**
     * Counts calendar days from the termination date to the payment date. Example: payment 45 days
     * after termination gives "45". If either date is missing, or payment is on or before
     * termination, the count is "0" instead of a negative number.
     */
    private void calcularDiasSalariosCaidos() {
        if (fechaBaja.getDate() == null || fechaPago.getDate() == null) {
            diasSalariosCaidos.setText("0");
            return;
        }
        LocalDate ld1 = LocalDateUtils.toLocalDate(fechaBaja.getDate());
        LocalDate ld2 = LocalDateUtils.toLocalDate(fechaPago.getDate());
        if (!ld1.isBefore(ld2)) {
            diasSalariosCaidos.setText("0");
            return;
        }
        diasSalariosCaidos.setText(Long.toString(ChronoUnit.DAYS.between(ld1, ld2)));
    }

    /**
     * Checking the box starts the amount at zero and makes it editable; unchecking sets it to
     * null, and parseImporte passes that null through NumericUtils.safeBg.
     */
    private void updateOtrosPagos() {
        importeOtrosPagos.setValue(otrosPagos.isSelected() ? NumericUtils.ZERO : null);
        importeOtrosPagos.setEditable((otrosPagos.isSelected()));
    }

    /**
     * Shows the legal basis for the fixed indemnity in a modal information box; the text lines are
     * joined with the platform line separator.
     */
    final void showIndemnizacionFijaInfo() {
        String nl = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append("CPEUM - ARTÍCULO 123, APARTADO A, FRACCIÓN XXII. El patrón que despida a un obrero sin causa justificada o por haber").append(nl);
        sb.append("ingresado a una asociación o sindicato, o por haber tomado parte en una huelga lícita, estará obligado, a elección").append(nl);
        sb.append("del trabajador, a cumplir el contrato o a indemnizarlo con el importe de tres meses de salario").append(nl);
        sb.append("LFT - ARTÍCULO 48. El trabajador podrá solicitar ante la Junta de Conciliación y Arbitraje, a su elección, que se le").append(nl);
        sb.append("reinstale en el trabajo que desempeñaba, o que se le indemnice con el importe de tres meses de salario, a razón del que").append(nl);
        sb.append("corresponda a la fecha en que se realice el pago.");
        JOptionPane.showMessageDialog(this,
                sb.toString(),
                "Indemnización Fija (mínimo 90)",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows the legal basis for the per-year indemnity in the same modal format.
     */
    final void showIndemnizacionAnioInfo() {
        String nl = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append("LFT - ARTÍCULO 49. El patrón quedará eximido  de la obligación de reinstalar al trabajador, mediante el pago de las indemnizaciones").append(nl);
        sb.append("que se determinan en el artículo 50.").append(nl);
        sb.append("LFT - ARTÍCULO 50. Las indemnizaciones a que se refiere el artículo anterior consistirán: Si la relación de trabajo fuere por tiempo").append(nl);
        sb.append("indeterminado, la indemnización consistirá en veinte días de salario por cada uno de los años de servicios prestados").append(nl);
        sb.append("LFT - ARTÍCULO 51, ARTÍCULO 52, ARTÍCULO 439 y ARTÍCULO 947.");
        JOptionPane.showMessageDialog(this,
                sb.toString(),
                "Indemnización Por Año (mínimo 20)",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows the legal basis for the seniority premium in the same modal format.
     */
    final void showPrimaAntiguedadInfo() {
        String nl = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append("LFT - ARTÍCULO 162. Los trabajadores de planta tienen derecho a una prima de antigüedad, de conformidad con las normas siguientes:").append(nl);
        sb.append("I. La prima de antigüedad consistirá en el importe de doce días de salario, por cada año de servicios;").append(nl);
        sb.append("II. Para determinar el monto del salario, se estará a lo dispuesto en los artículos 485 y 486;").append(nl);
        sb.append("III. La prima de antigüedad se pagará a los trabajadores que se separen voluntariamente de su empleo, siempre que hayan cumplido").append(nl);
        sb.append("quince años de servicios, por lo menos. Asimismo se pagará a los que se separen por causa justificada y a los que sean separados").append(nl);
        sb.append("de su empleo, independientemente de la justificación o injustificación del despido;");
        JOptionPane.showMessageDialog(this,
                sb.toString(),
                "Prima de Antigüedad (mínimo 12)",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows the legal basis for salarios caídos in the same modal format.
     */
    final void showSalariosCaidosInfo() {
        String nl = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append("LFT - ARTÍCULO 48. Si en el juicio correspondiente no comprueba el patrón la causa de la rescisión, el trabajador tendrá derecho, además, ").append(nl);
        sb.append("cualquiera que hubiese sido la acción intentada, a que se le paguen los salarios vencidos computados desde la fecha del despido hasta por un").append(nl);
        sb.append("período máximo de doce meses, en términos de lo preceptuado en la última parte del párrafo anterior.").append(nl);
        sb.append("LFT - ARTÍCULO 50, FRACCIÓN III. Además de las indemnizaciones a que se refieren las fracciones anteriores, en el importe de tres meses de").append(nl);
        sb.append("salario y el pago de los salarios vencidos e intereses, en su caso, en los términos previstos en el artículo 48 de esta Ley.");
        JOptionPane.showMessageDialog(this,
                sb.toString(),
                "Salarios Caídos",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows the legal basis for other separation payments in the same modal format.
     */
    final void showOtrosPagosInfo() {
        String nl = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append("LFT - ARTÍCULO 79 SEGUNDO PÁRRAFO. Si la relación de trabajo termina antes de que se cumpla el año de servicios, el trabajador tendrá").append(nl);
        sb.append("derecho a una remuneración proporcionada al tiempo de servicios prestados.");
        JOptionPane.showMessageDialog(this,
                sb.toString(),
                "Otros Pagos por Separación",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Delegates to the inherited showDialog and returns its result directly.
     */
    public boolean isConfirmed() {
        return showDialog();
    }

    /**
     * Meaningful only after isConfirmed has returned and onConfirm has saved; otherwise it is 0.
     */
    public int getCalculoId() {
        return calculoId;
    }

    /**
     * Builds the record to submit from the current form state. Several fields are fixed values
     * rather than read from the form: periodo 0, motivo empty, factor de integración zero and días
     * pagados zero. The year comes from the termination date.
     */
    protected CalculoFiniquitoDto buildCalculoDto() {
        CalculoFiniquitoDto dto = new CalculoFiniquitoDto();
        dto.setEmpleadoId(empleado.getId());
        dto.setEmpleadoNumero(empleado.getNumero());
        dto.setPersonaId(empleado.getPersonaId());
        dto.setPersonaNombre(empleado.getPersonaNombre());
        dto.setFechaIngreso(fechaIngreso.getLocalDate());
        dto.setFechaBaja(fechaBaja.getLocalDate());
        dto.setFechaPago(LocalDateUtils.toLocalDate(fechaPago.getDate()));
        dto.setAnio(dto.getFechaBaja().getYear());
        dto.setPeriodo(0);
        dto.setPeriodicidad(empleado.getPeriodicidad());
        dto.setMotivo("");
        dto.setSalarioDiario(salarioDiario.getValue());
        dto.setFactorIntegracion(NumericUtils.ZERO);
        dto.setSalarioDiarioIntegrado(salarioIntegrado.getValue());
        dto.setSalarioBaseCotizacion(salarioBaseCot.getValue());
        // Seniority is sent as the rounded year count shown in antiguedad (9 in the example
        // above), not as the separate years, months and days.
        dto.setAntiguedad(NumericUtils.newBg(antiguedad.getText()));
        dto.setAntiguedadEnSemanas(parseDias(antiguedadSemanas));
        dto.setGenerarCfdi(generarCfdi.isSelected());
        dto.setDiasPagados(NumericUtils.ZERO);
        dto.setSerie(StringUtils.trimToEmpty(serieCfdi.getText()));

        // Every concept key is always present. An unchecked concept has blank text and goes in as
        // 0, so with only the fixed indemnity checked the parameters read IndemnizacionFijaDias 90
        // and the other day keys 0.
        JSONObject jo = new JSONObject();
        jo.put("SueldoMensualOrdinario", salarioMensual.getValue());
        jo.put("IndemnizacionFijaDias", parseDias(diasIndemnizacionFija));
        jo.put("IndemnizacionPorAnioDias", parseDias(diasPorAnio));
        jo.put("PrimaAntiguedadDias", parseDias(diasPrima));
        jo.put("SalariosCaidosDias", parseDias(diasSalariosCaidos));
        jo.put("OtrosPagosPorSeparacion", parseImporte(importeOtrosPagos));
        dto.setParametros(jo.toString());

        return dto;
    }

    /**
     * Trims the text and returns 0 when nothing is left. For example " 20 " gives 20 and "" gives
     * 0, while "20.5" throws a RuntimeException quoting the bad text, which aborts building the
     * record.
     */
    private int parseDias(JTextField txt) {
        String sdias = StringUtils.trimToEmpty(txt.getText());
        if (sdias.length() > 0) {
            try {
                return Integer.parseInt(sdias);
            } catch (NumberFormatException ex) {
                throw new RuntimeException("El valor no es un número entero: " + sdias);
            }
        }
        return 0;
    }

    private BigDecimal parseImporte(BigDecimalTextField txt) {
        return NumericUtils.safeBg(txt.getValue());
    }

    /**
     * Needs all three dates and at least one checked concept; any missing input throws before a
     * window or thread is created.
     */
    final void startPreCalculo() {
        if (fechaIngreso.getLocalDate() == null) {
            throw new RuntimeException("La fecha de ingreso es inválida");
        }
        if (fechaBaja.getLocalDate() == null) {
            throw new RuntimeException("La fecha de baja es inválida");
        }
        LocalDate fechaPagoNomina = fechaPago.getLocalDate();
        if (fechaPagoNomina == null) {
            throw new RuntimeException("La fecha de pago es inválida");
        }
        if (!indemnizacionFija.isSelected() && !indemnizacionPorAnio.isSelected() && !primaAntiguedad.isSelected() && !salariosCaidos.isSelected() && !otrosPagos.isSelected()) {
            throw new RuntimeException("Seleccione al menos un concepto de pago");
        }

        // The window is non-modal, so the user can keep editing the form while the preview is
        // shown. Its monospaced font and disabled wrapping keep column-aligned text intact.
        if (calculoDialog == null) {
            calculoDialog = new TextAreaDialog(this);
            calculoDialog.setModal(false);
            calculoDialog.buildLayout();
            calculoDialog.setSize(800, 500);
            calculoDialog.setTitle("Cálculo de Nómina (Indemnización)");
            calculoDialog.getTextArea().setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            calculoDialog.getTextArea().setWrapStyleWord(false);
            calculoDialog.getTextArea().setLineWrap(false);
        }
        // The header is refreshed on every call, so a reused window shows the current payment
        // date.
        calculoDialog.setFormTitle("Cálculo (Indemnización)");
        calculoDialog.setFormDescription("Fecha de Pago: " + fechaPagoNomina.format(LocalDateUtils.SimpleDateFormat) + " (PRE-CALCULO)");

        // The calculation runs on a separate named thread that receives this dialog and the output
        // window, so the Swing event thread is not held while it works.
        Thread thread = new Thread(new FiniquitoCalculationTask(this, calculoDialog));
        thread.setName("CalculoNominaBajaThread");
        thread.start();
        calculoDialog.resetAndShow();

        // The flag is set once the task has been started, without waiting for it to finish, and
        // nothing in this class resets it.
        preCalculado = true;
    }

    @Override
    public void onConfirm() {
        if (fechaIngreso.getLocalDate() == null) {
            throw new RuntimeException("La fecha de ingreso es inválida");
        }
        if (fechaBaja.getLocalDate() == null) {
            throw new RuntimeException("La fecha de baja es inválida");
        }
        if (fechaPago.getLocalDate() == null) {
            throw new RuntimeException("La fecha de pago es inválida");
        }
        if (!indemnizacionFija.isSelected() && !indemnizacionPorAnio.isSelected() && !primaAntiguedad.isSelected() && !salariosCaidos.isSelected() && !otrosPagos.isSelected()) {
            throw new RuntimeException("Seleccione al menos un concepto de pago");
        }
        if (!preCalculado) {
            // Button indexes map to the returned result: 0 starts a preview and 2 cancels, and
            // both keep the form open. Choosing 1, or closing the prompt (which returns -1), falls
            // through to saving.
            int result = JOptionPane.showOptionDialog(this, "Es recomendable realizar un pre-cálculo de la indemnización, ¿Desea realizarlo?", "Advertencia",
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                    new String[]{"Realizar Pre-Cálculo", "Realizar Indemnización", "Cancelar"}, null);
            if (result == 0) {
                startPreCalculo();
                setKeepOpen(true);
                return;
            } else if (result == 2) {
                setKeepOpen(true);
                return;
            }
        }

        // Only the id of the returned calculation is kept; it becomes available through
        // getCalculoId once the dialog has closed.
        CalculoFiniquitoDto dto = buildCalculoDto();
        calculoId = nominaService.recalculateFiniquito(dto, true).getCalculoDto().getId();
    }
}
