/*
 * Tax-declaration settings form for the loaded company. createComponent must run first, because it
 * builds every widget that reloadData, saveData and the update methods touch, and it attaches a
 * listener to each regime checkbox. reloadData reads each key through the catalog DAO, sets
 * personaFisica, fills the widgets and then calls the six update methods. saveData checks the
 * persona moral rules and writes every widget through the record service. The coefficient table is
 * edited in memory by the add, recalculate and delete methods and is stored, as one JSON text,
 * only by saveData.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.cofac.dto.empresa.impuestos.PmCoeficienteUtilidadDto;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.Con.actions.SessionAwarePanel;
import com.belnovio.cofac.Con.config.forms.UtilityCoefficientDialog;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings panel for the tax declarations. reloadData fills the widgets from the company config,
 * and saveData writes them back under the same keys. Each regime checkbox controls a group of
 * dependent fields below it, and those fields are cleared and disabled while the regime is off.
 */
public class TaxRegimePanel extends SessionAwarePanel {
  @Override
  public String getTitle() {
    return "";
  }

  @Override
  public String getDescription() {
    return "";
  }

  /**
   * Set only by reloadData and read only by updateSimplificadoFields; it is false while no company
   * is loaded.
   */
  boolean personaFisica;
  JCheckBox exentoIva;
  /**
   * The three rate checkboxes are independent: several can be ticked together, and each one is
   * saved under its own key.
   */
  JCheckBox noObjetoIva;
  JCheckBox tasa0Iva;
  JCheckBox tasa8Iva;
  JCheckBox tasa16Iva;
  JCheckBox ieps;
  JCheckBox ish;
  JCheckBox actividadEmpresarial;
  JXDatePicker fechaActividadEmpresarial;
  JCheckBox ivaPagadoActEmpresarial;
  JCheckBox serviciosProfesionales;
  JXDatePicker fechaServiciosProfesionales;
  JCheckBox ivaPagadoServProfesionales;
  JCheckBox arrendamiento;
  JXDatePicker fechaArrendamiento;
  JCheckBox ivaPagadoArrendamiento;
  JCheckBox deduccionOpcional;
  JCheckBox declaracionTrimestral;
  JCheckBox incorporacionFiscal;
  JXDatePicker fechaIncorporacionFiscal;
  JCheckBox ivaPagadoIncorporacion;
  JCheckBox tieneEmpleados;
  JCheckBox ingresosMayores300Mil;
  JCheckBox soloVentasPublico;
  /**
   * Both combos hold NamedObject items. saveData stores the item's id, not its index, and
   * reloadData turns the id back into an index.
   */
  JComboBox actividadIva;
  JComboBox actividadIeps;
  JCheckBox simplificadoConfianza;
  JXDatePicker fechaSimplificadoConfianza;
  JCheckBox actividadesAgropecuarias;
  JCheckBox ivaPagadoSimplificado;
  JCheckBox incluirPersonaMoral;
  /**
   * This is the only regime whose update method also fires a property change, named
   * PersonaMoralEnGeneral.
   */
  JCheckBox personaMoralGeneral;
  JXDatePicker fechaInicioPersonaMoral;
  JCheckBox ivaPagadoPersonaMoral;
  JCheckBox calculoIsrFlujo;
  JCheckBox calculoIsrCoeficiente;
  /**
   * Holds PmCoeficienteUtilidadDto rows and is the only working copy of the coefficients between a
   * load and a save.
   */
  PojoTable coeficientesTable;

  /**
   * Builds every widget and lays them out in one MigLayout panel with three columns. It hooks the
   * regime checkboxes to listeners and returns the panel inside a scroll pane. All fields used by
   * reloadData and the update methods are assigned here, so calling those methods before this one
   * fails on null fields.
   */
  @Override
  protected JComponent createComponent() {
    this.exentoIva = GuiUtils.createCheckBox(
        "Realizo ventas exentas de IVA");
    this.noObjetoIva = GuiUtils.createCheckBox(
        "Realizo ventas No Objeto de IVA");
    this.tasa0Iva = GuiUtils.createCheckBox(
        "Realizo ventas de IVA a tasa 0%");
    this.tasa8Iva = GuiUtils.createCheckBox(
        "Realizo ventas de IVA a tasa 8%");
    this.tasa16Iva = GuiUtils.createCheckBox(
        "Realizo ventas de IVA a tasa 16%");
    this.ieps = GuiUtils.createCheckBox(
        "Realizo ventas con IEPS");
    this.ish = GuiUtils.createCheckBox(
        "Realizo ventas con ISH");
    this.actividadEmpresarial = GuiUtils.createCheckBox(
        "Ingresos por Actividad Empresarial");
    this.fechaActividadEmpresarial = GuiUtils.createDatePicker();
    this.ivaPagadoActEmpresarial = GuiUtils.createCheckBox(
        "Utilizar IVA Pagado como Gasto para ISR");
    this.serviciosProfesionales = GuiUtils.createCheckBox(
        "Ingresos por Servicios Profesionales");
    this.fechaServiciosProfesionales = GuiUtils.createDatePicker();
    this.ivaPagadoServProfesionales = GuiUtils.createCheckBox(
        "Utilizar IVA Pagado como Gasto para ISR");
    this.arrendamiento = GuiUtils.createCheckBox(
        "Ingresos por Arrendamiento");
    this.fechaArrendamiento = GuiUtils.createDatePicker();
    this.ivaPagadoArrendamiento = GuiUtils.createCheckBox(
        "Utilizar IVA Pagado como Gasto para ISR");
    this.deduccionOpcional = GuiUtils.createCheckBox(
        "Utilizar Deducción Opcional");
    this.declaracionTrimestral = GuiUtils.createCheckBox(
        "Realizar Declaración Trimestral");
    this.incorporacionFiscal = GuiUtils.createCheckBox(
        "Ingresos por Incorporación Fiscal");
    this.fechaIncorporacionFiscal = GuiUtils.createDatePicker();
    this.ivaPagadoIncorporacion = GuiUtils.createCheckBox(
        "Utilizar IVA Pagado como Gasto para ISR");
    this.tieneEmpleados = GuiUtils.createCheckBox(
        "Tengo Empleados");
    this.ingresosMayores300Mil = GuiUtils.createCheckBox(
        "Obtuve ingresos por más de 300 mil pesos en algún ejercicio anterior");
    this.soloVentasPublico = GuiUtils.createCheckBox(
        "Sólo Ventas al Público en General");
    this.actividadIva = GuiUtils.createComboBox();
    this.actividadIeps = GuiUtils.createComboBox();
    this.simplificadoConfianza = GuiUtils.createCheckBox(
        "Ingresos por Simplificado de Confianza");
    this.fechaSimplificadoConfianza = GuiUtils.createDatePicker();
    this.actividadesAgropecuarias = GuiUtils.createCheckBox(
        "Me dedico exclusivamente a las actividades Agrícolas, Ganaderas, Silvícolas o Pesqueras");
    this.ivaPagadoSimplificado = GuiUtils.createCheckBox(
        "Utilizar IVA Pagado como Gasto para ISR");
    this.incluirPersonaMoral = GuiUtils.createCheckBox(
        "Incluir Movimientos de Persona Moral (activela solo si entiende para que sirve)");
    this.personaMoralGeneral = GuiUtils.createCheckBox(
        "Ingresos por Persona Moral en General");
    this.fechaInicioPersonaMoral = GuiUtils.createDatePicker();
    this.ivaPagadoPersonaMoral = GuiUtils.createCheckBox(
        "Utilizar IVA Pagado como Gasto para ISR");
    this.calculoIsrFlujo = GuiUtils.createCheckBox(
        "Realizar Cálculo de ISR en base a Flujo");
    this.calculoIsrCoeficiente = GuiUtils.createCheckBox(
        "Realizar Cálculo de ISR en base a Coeficiente de Utilidad");
    // Desde and Hasta show only month and year. The stored values are full dates.
    this.coeficientesTable = new PojoTable(PmCoeficienteUtilidadDto.class,
            new PojoColumn[]{
                new DefaultPojoColumn("anio", "Año"),
                new DefaultPojoColumn("desde", "Desde",
                    CellRendererFactory.of(DateTimeFormatter.ofPattern("MM/yyyy"))),
                new DefaultPojoColumn("hasta", "Hasta",
                    CellRendererFactory.of(DateTimeFormatter.ofPattern("MM/yyyy"))),
                new DefaultPojoColumn("coeficiente", "Coeficiente",
                    CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
            }, false, false);
    // Sorting is disabled, so rows keep the descending order set on load and on add.
    this.coeficientesTable.setSortingType(PojoTable.SORTING_DISABLED);
    this.coeficientesTable.getPreferredScrollableViewportSize().setSize(50, 50);
    JScrollPane coeficientesTablePane = new JScrollPane(this.coeficientesTable);
    // The table's parent only exists after it is wrapped in the scroll pane above. This colors the
    // viewport area below the last row.
    this.coeficientesTable.getParent().setBackground(Color.white);
    // reloadData selects the IVA combo by index id - 1, so these items must stay in this order
    // with ids 1 to 5. Inserting or reordering an item breaks that arithmetic.
    this.actividadIva.addItem(new NamedObject(1, "Minería"));
    this.actividadIva.addItem(new NamedObject(2, "Manufactura y/o construcción"));
    this.actividadIva.addItem(new NamedObject(3, "Comercio (incluyendo renta de inmobiliario)"));
    this.actividadIva.addItem(new NamedObject(4, "Prestación de Servicios (incluidos restaurantes, fondas, bares etc)"));
    this.actividadIva.addItem(new NamedObject(5, "Negocios dedicados únicamente a la venta de comida y/o medicinas"));
    // The null first item lets IEPS be left unselected. The IVA combo has no such item and relies
    // on index -1 for no selection.
    this.actividadIeps.addItem(null);
    // The IEPS combo is selected by index id - 5, so the null item must stay first and ids 6 to 14
    // must follow it in order.
    this.actividadIeps.addItem(new NamedObject(6, "Fabricante de bebidas alcohólicas (no incluye cerveza)"));
    this.actividadIeps.addItem(new NamedObject(7, "Vendedor de bebidas alcohólicas (no incluye cerveza)"));
    this.actividadIeps.addItem(new NamedObject(8, "Fabricante de alimentos no básicos de alta densidad calórica"));
    this.actividadIeps.addItem(new NamedObject(9, "Vendedor de alimentos no básicos de alta densidad calórica"));
    this.actividadIeps.addItem(new NamedObject(10, "Puros y otros tabacos labrados enteramente a mano"));
    this.actividadIeps.addItem(new NamedObject(11, "Tabacos en general"));
    this.actividadIeps.addItem(new NamedObject(12, "Fabricantes o vendedores de plaguicidas"));
    this.actividadIeps.addItem(new NamedObject(13, "Fabricante de bebidas saborizadas"));
    this.actividadIeps.addItem(new NamedObject(14, "Fabricante de cervezas"));
    // Add, edit and delete buttons for the coefficient table, laid out left to right with 5-pixel
    // struts between them; each action is given this panel.
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddCoeficienteAction(this))));
    buttonPanel.add(Box.createHorizontalStrut(5));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAction(this))));
    buttonPanel.add(Box.createHorizontalStrut(5));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteCoefficientAction(this))));
    // The third column is the only one with fill and grow, so it takes any extra width; insets 10
    // pads the whole form.
    JPanel contentPanel = new JPanel(new MigLayout("insets 10", "[][][fill,grow]"));
    // span and growx make the separator fill the row, and wrap 15 leaves a 15-pixel gap before the
    // next row.
    contentPanel.add(DefaultComponentFactory.getInstance().createSeparator(
            "Configuración de Impuestos para las Declaraciones"),
            "span, growx, wrap 15");
    contentPanel.add(this.exentoIva, "growx");
    // The help button spans two rows beside the first sales checkboxes. growx 0 keeps it from
    // stretching to the column width.
    contentPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowHelpAction(this))), "align l, span 1 2, growx 0, wrap");
    contentPanel.add(this.noObjetoIva, "wrap");
    contentPanel.add(this.tasa0Iva, "wrap");
    contentPanel.add(this.tasa8Iva, "wrap");
    contentPanel.add(this.tasa16Iva, "wrap");
    contentPanel.add(this.ieps, "wrap");
    contentPanel.add(this.ish, "wrap 15");
    contentPanel.add(GuiUtils.createBoldLabel(
            "Seleccione los regímenes para realizar cálculos de impuestos"),
        "span, wrap");
    // Each regime follows one pattern. The checkbox sits on its own row, and its dependents are
    // indented by gapleft 30. Each date picker shares a row with its label through split 2 and is
    // held at a fixed 100-pixel width by w 100!.
    contentPanel.add(this.actividadEmpresarial, "wrap");
    contentPanel.add(this.fechaActividadEmpresarial, "gapleft 30, split 2, w 100!");
    contentPanel.add(GuiUtils.createSimpleLabel("Fecha de ingreso al régimen"), "wrap");
    contentPanel.add(this.ivaPagadoActEmpresarial, "gapleft 30, wrap");
    contentPanel.add(this.serviciosProfesionales, "wrap");
    contentPanel.add(this.fechaServiciosProfesionales, "gapleft 30, split 2, w 100!");
    contentPanel.add(GuiUtils.createSimpleLabel("Fecha de ingreso al régimen"), "wrap");
    contentPanel.add(this.ivaPagadoServProfesionales, "gapleft 30, wrap");
    contentPanel.add(this.arrendamiento, "wrap");
    contentPanel.add(this.fechaArrendamiento, "gapleft 30, split 2, w 100!");
    contentPanel.add(GuiUtils.createSimpleLabel("Fecha de ingreso al régimen"), "wrap");
    contentPanel.add(this.ivaPagadoArrendamiento, "gapleft 30, wrap");
    contentPanel.add(this.deduccionOpcional, "gapleft 30, wrap");
    contentPanel.add(this.declaracionTrimestral, "gapleft 30, wrap");
    contentPanel.add(this.incorporacionFiscal, "wrap");
    contentPanel.add(this.fechaIncorporacionFiscal, "gapleft 30, split 2, w 100!");
    contentPanel.add(GuiUtils.createSimpleLabel("Fecha de ingreso al régimen"), "wrap");
    contentPanel.add(this.ivaPagadoIncorporacion, "gapleft 30, wrap");
    contentPanel.add(this.tieneEmpleados, "gapleft 30, wrap");
    contentPanel.add(this.ingresosMayores300Mil, "gapleft 30, wrap");
    contentPanel.add(this.soloVentasPublico, "gapleft 30, wrap");
    // The labels are fixed at 110 pixels with !, so both activity combos start at the same x
    // position.
    contentPanel.add(GuiUtils.createSimpleLabel("Actividad para IVA"), "gapleft 30, split 2, w 110!");
    contentPanel.add(this.actividadIva, "growx, wrap");
    contentPanel.add(GuiUtils.createSimpleLabel("Actividad para IEPS"), "gapleft 30, split 2, w 110!");
    contentPanel.add(this.actividadIeps, "growx, wrap");
    contentPanel.add(this.simplificadoConfianza, "wrap");
    contentPanel.add(this.fechaSimplificadoConfianza, "gapleft 30, split 2, w 100!");
    contentPanel.add(GuiUtils.createSimpleLabel("Fecha de ingreso al régimen"), "wrap");
    contentPanel.add(this.actividadesAgropecuarias, "gapleft 30, wrap");
    contentPanel.add(this.ivaPagadoSimplificado, "gapleft 30, wrap");
    contentPanel.add(this.incluirPersonaMoral, "gapleft 30, wrap");
    contentPanel.add(this.personaMoralGeneral, "wrap");
    contentPanel.add(this.fechaInicioPersonaMoral, "gapleft 30, split 2, w 100!");
    contentPanel.add(GuiUtils.createSimpleLabel("Fecha de inicio de actividades"), "wrap");
    contentPanel.add(this.ivaPagadoPersonaMoral, "gapleft 30, wrap");
    contentPanel.add(this.calculoIsrFlujo, "gapleft 30, wrap");
    contentPanel.add(this.calculoIsrCoeficiente, "gapleft 30, wrap");
    // The coefficient label, buttons and table are indented under the persona moral group, but no
    // update method enables, disables or clears them.
    contentPanel.add(GuiUtils.createSimpleLabel("Tabla de Coeficientes de Utilidad"), "gapleft 30, wrap");
    contentPanel.add(buttonPanel,"gapleft 30, wrap");
    // Fixed width and height keep the coefficient table at a fixed size inside the scrolling form.
    contentPanel.add(coeficientesTablePane, "gapleft 30, w 350!, h 150!, grow");
    // A second copy of the help action sits after the table, and ay bottom aligns it to the
    // table's bottom edge.
    contentPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowHelpAction(this))), "ay bottom, wrap");
    // Four regimes get listener objects that are given the panel; Servicios Profesionales and
    // Persona Moral call their update method directly through lambdas. A regime checkbox with no
    // listener would leave its dependents disabled after it is ticked, until the next reload.
    this.actividadEmpresarial.addActionListener(new LogoSelectListener(this));
    this.serviciosProfesionales.addActionListener(e -> updateServProfFields());
    this.arrendamiento.addActionListener(new ArrendamientoListener(this));
    this.incorporacionFiscal.addActionListener(new ToggleActionListener(this));
    this.simplificadoConfianza.addActionListener(new RefreshActionListener(this));
    this.personaMoralGeneral.addActionListener(e -> updatePersonaMoralFields());
    // The caller receives the scroll pane, not contentPanel.
    return SwingHelper.createScrollPaneDefault(contentPanel);
  }

  /**
   * Turning Actividad Empresarial off clears its date and IVA option. Both stay disabled unless a
   * company is loaded and the regime is on.
   */
  final void updateActEmpresarialFields() {
    // Clearing happens whether or not a company is loaded. The enabled state is computed
    // afterwards from the checkbox as it now stands.
    if (!this.actividadEmpresarial.isSelected()) {
      // A picker set to null here makes saveData store a null date for this regime's key.
      this.fechaActividadEmpresarial.setDate(null);
      this.ivaPagadoActEmpresarial.setSelected(false);
    }
    // hasEmpresa is checked on every call, so these stay disabled without a company even if the
    // checkbox is ticked.
    this.fechaActividadEmpresarial.setEnabled(getSession().hasEmpresa() && this.actividadEmpresarial.isSelected());
    this.ivaPagadoActEmpresarial.setEnabled(getSession().hasEmpresa() && this.actividadEmpresarial.isSelected());
  }

  /**
   * Same pattern as updateActEmpresarialFields. Unticking Servicios Profesionales clears its date
   * and IVA option, and both are enabled only while a company is loaded and the regime is on.
   */
  final void updateServProfFields() {
    if (!this.serviciosProfesionales.isSelected()) {
      this.fechaServiciosProfesionales.setDate(null);
      this.ivaPagadoServProfesionales.setSelected(false);
    }
    this.fechaServiciosProfesionales.setEnabled(getSession().hasEmpresa() && this.serviciosProfesionales.isSelected());
    this.ivaPagadoServProfesionales.setEnabled(getSession().hasEmpresa() && this.serviciosProfesionales.isSelected());
  }

  /**
   * Arrendamiento also owns the deducción opcional and declaración trimestral options, which are
   * cleared and disabled with it.
   */
  final void updateArrendamientoFields() {
    if (!this.arrendamiento.isSelected()) {
      this.fechaArrendamiento.setDate(null);
      this.ivaPagadoArrendamiento.setSelected(false);
      // These two are cleared only here. After a reload they keep a stored true only if
      // arrendamiento is also stored as on.
      this.deduccionOpcional.setSelected(false);
      this.declaracionTrimestral.setSelected(false);
    }
    this.fechaArrendamiento.setEnabled(getSession().hasEmpresa() && this.arrendamiento.isSelected());
    this.ivaPagadoArrendamiento.setEnabled(getSession().hasEmpresa() && this.arrendamiento.isSelected());
    this.deduccionOpcional.setEnabled(getSession().hasEmpresa() && this.arrendamiento.isSelected());
    this.declaracionTrimestral.setEnabled(getSession().hasEmpresa() && this.arrendamiento.isSelected());
  }

  /**
   * Unchecking Incorporación Fiscal clears all six dependents. Both activity combos go to index
   * -1, which saveData stores as 0.
   */
  final void updateIncorporacionFields() {
    if (!this.incorporacionFiscal.isSelected()) {
      this.fechaIncorporacionFiscal.setDate(null);
      this.ivaPagadoIncorporacion.setSelected(false);
      this.tieneEmpleados.setSelected(false);
      this.ingresosMayores300Mil.setSelected(false);
      this.soloVentasPublico.setSelected(false);
      this.actividadIva.setSelectedIndex(-1);
      this.actividadIeps.setSelectedIndex(-1);
    }
    this.fechaIncorporacionFiscal.setEnabled(getSession().hasEmpresa() && this.incorporacionFiscal.isSelected());
    this.ivaPagadoIncorporacion.setEnabled(getSession().hasEmpresa() && this.incorporacionFiscal.isSelected());
    this.tieneEmpleados.setEnabled(getSession().hasEmpresa() && this.incorporacionFiscal.isSelected());
    this.ingresosMayores300Mil.setEnabled(getSession().hasEmpresa() && this.incorporacionFiscal.isSelected());
    this.soloVentasPublico.setEnabled(getSession().hasEmpresa() && this.incorporacionFiscal.isSelected());
    this.actividadIva.setEnabled(getSession().hasEmpresa() && this.incorporacionFiscal.isSelected());
    this.actividadIeps.setEnabled(getSession().hasEmpresa() && this.incorporacionFiscal.isSelected());
  }

  /**
   * incluirPersonaMoral is cleared here along with the other Simplificado dependents, even though
   * it is laid out as its own line.
   */
  final void updateSimplificadoFields() {
    if (!this.simplificadoConfianza.isSelected()) {
      this.fechaSimplificadoConfianza.setDate(null);
      this.actividadesAgropecuarias.setSelected(false);
      this.ivaPagadoSimplificado.setSelected(false);
      this.incluirPersonaMoral.setSelected(false);
    }
    this.fechaSimplificadoConfianza.setEnabled(getSession().hasEmpresa() && this.simplificadoConfianza.isSelected());
    // Agropecuarias applies only to persona física. The two checkboxes below apply only when it is
    // not a persona física. All three also need the regime on and a company loaded.
    this.actividadesAgropecuarias.setEnabled(getSession().hasEmpresa() && personaFisica && this.simplificadoConfianza.isSelected());
    this.ivaPagadoSimplificado.setEnabled(getSession().hasEmpresa() && !personaFisica && this.simplificadoConfianza.isSelected());
    this.incluirPersonaMoral.setEnabled(getSession().hasEmpresa() && !personaFisica && this.simplificadoConfianza.isSelected());
  }

  /**
   * Turning persona moral off clears both ISR calculation modes, so the mutual-exclusion check in
   * saveData cannot fire for them.
   */
  final void updatePersonaMoralFields() {
    if (!this.personaMoralGeneral.isSelected()) {
      this.fechaInicioPersonaMoral.setDate(null);
      this.ivaPagadoPersonaMoral.setSelected(false);
      this.calculoIsrFlujo.setSelected(false);
      this.calculoIsrCoeficiente.setSelected(false);
    }
    this.fechaInicioPersonaMoral.setEnabled(getSession().hasEmpresa() && this.personaMoralGeneral.isSelected());
    this.ivaPagadoPersonaMoral.setEnabled(getSession().hasEmpresa() && this.personaMoralGeneral.isSelected());
    this.calculoIsrFlujo.setEnabled(getSession().hasEmpresa() && this.personaMoralGeneral.isSelected());
    this.calculoIsrCoeficiente.setEnabled(getSession().hasEmpresa() && this.personaMoralGeneral.isSelected());
    // The old value is always the opposite of the new one, so the two never differ in the way that
    // would suppress the event. The event fires on every call, including each reload.
    fireBooleanChange("PersonaMoralEnGeneral", !this.personaMoralGeneral.isSelected(), this.personaMoralGeneral.isSelected());
  }

  /**
   * Loads every setting of the current company into the widgets, or blanks them all when there is
   * no company. It then runs the six update methods so that enabled states and dependent values
   * match the loaded checkboxes.
   */
  @Override
  protected void reloadData() {
    // Reset first so that with no company the flag stays false and never carries over from a
    // previous company.
    this.personaFisica = false;
    // The top-level checkboxes are usable only while a company is loaded. Their dependents are
    // handled by the update methods at the end.
    this.exentoIva.setEnabled(getSession().hasEmpresa());
    this.noObjetoIva.setEnabled(getSession().hasEmpresa());
    this.tasa0Iva.setEnabled(getSession().hasEmpresa());
    this.tasa8Iva.setEnabled(getSession().hasEmpresa());
    this.tasa16Iva.setEnabled(getSession().hasEmpresa());
    this.ieps.setEnabled(getSession().hasEmpresa());
    this.ish.setEnabled(getSession().hasEmpresa());
    this.actividadEmpresarial.setEnabled(getSession().hasEmpresa());
    this.serviciosProfesionales.setEnabled(getSession().hasEmpresa());
    this.arrendamiento.setEnabled(getSession().hasEmpresa());
    this.incorporacionFiscal.setEnabled(getSession().hasEmpresa());
    this.simplificadoConfianza.setEnabled(getSession().hasEmpresa());
    this.personaMoralGeneral.setEnabled(getSession().hasEmpresa());
    // All keys are read into locals before any widget is set. An exception from the DAO part way
    // through therefore leaves every widget value as it was.
    if (getSession().hasEmpresa()) {
      // Only a 13-character value marks a persona física. Any other length leaves the flag false.
      // The flag decides which Simplificado de Confianza options can be enabled.
      this.personaFisica = getCatalogoDao().nombrePorClave("__004__").length() == 13;
      boolean _exentoIva = getCatalogoDao().existePorClave("__322__");
      boolean _ventasNoObjeto = getCatalogoDao().existePorClave("__326__");
      boolean _ventasTasa0 = getCatalogoDao().existePorClave("__321__");
      boolean _ventasTasa8 = getCatalogoDao().existePorClave("__325__");
      boolean _ventasTasa16 = getCatalogoDao().existePorClave("__320__");
      boolean _cobraIeps = getCatalogoDao().existePorClave("__323__");
      boolean _cobraIsh = getCatalogoDao().existePorClave("__324__");
      boolean _actividadEmpresarial = getCatalogoDao().existePorClave("__331__");
      LocalDate _fechaActividadEmpresarial = getCatalogoDao().fechaHoraLocalPorClave("__337__");
      boolean _ivaAcredEmpresarial = getCatalogoDao().existePorClave("__347__");
      boolean _servProfesional = getCatalogoDao().existePorClave("__335__");
      LocalDate _fechaServProfesional = getCatalogoDao().fechaHoraLocalPorClave("__338__");
      boolean _ivaAcredServiciosProfesionales = getCatalogoDao().existePorClave("__350__");
      boolean _arrendamiento = getCatalogoDao().existePorClave("__333__");
      LocalDate _fechaArrendamiento = getCatalogoDao().fechaHoraLocalPorClave("__339__");
      boolean _ivaAcredArrendamiento = getCatalogoDao().existePorClave("__348__");
      boolean _deduccionOpcional = getCatalogoDao().existePorClave("__360__");
      boolean _declaracionTrimestral = getCatalogoDao().existePorClave("__361__");
      boolean _incorporacion = getCatalogoDao().existePorClave("__332__");
      Date _fechaIncorporacion = getCatalogoDao().fechaPorClave("__363__");
      boolean _ivaAcredIncorporacion = getCatalogoDao().existePorClave("__349__");
      boolean _utilizaEmpleados = getCatalogoDao().existePorClave("__366__");
      boolean _enParaisoFiscal = getCatalogoDao().existePorClave("__364__");
      boolean _soloVentasAlPublico = getCatalogoDao().existePorClave("__362__");
      // The number returned here is used as the stored activity id, and it is mapped to a combo
      // index further down.
      int _actividadIVA = getCatalogoDao().countPorClave("__365__");
      int _actividadIEPS = getCatalogoDao().countPorClave("__367__");
      boolean _simplificado = getCatalogoDao().existePorClave("__336__");
      LocalDate _fechaSimplificado = getCatalogoDao().fechaHoraLocalPorClave("__353__");
      boolean _actividadesAgropecuarias = getCatalogoDao().existePorClave("__340__");
      boolean _ivaAcredSimplificado = getCatalogoDao().existePorClave("__352__");
      boolean _incluirMovimientos = getCatalogoDao().existePorClave("__341__");
      boolean _general = getCatalogoDao().existePorClave("__334__");
      LocalDate _fechaInicio = getCatalogoDao().fechaHoraLocalPorClave("__343__");
      boolean _ivaAcredGeneral = getCatalogoDao().existePorClave("__351__");
      boolean _calculoFlujo = getCatalogoDao().existePorClave("__344__");
      boolean _calculoCoeficiente = getCatalogoDao().existePorClave("__346__");
      // The coefficient table is stored as JSON text under a single key, not as separate entries.
      JSONObject _coeficientes = VentaJsonUtils.parseJsonOrEmpty(getCatalogoDao().nombrePorClave("__345__"));
      // setSelected on a JCheckBox fires no ActionEvent, so the regime listeners do not run during
      // loading. The dependents are synced by the update calls at the end instead.
      this.exentoIva.setSelected(_exentoIva);
      this.noObjetoIva.setSelected(_ventasNoObjeto);
      this.tasa0Iva.setSelected(_ventasTasa0);
      this.tasa8Iva.setSelected(_ventasTasa8);
      this.tasa16Iva.setSelected(_ventasTasa16);
      this.ieps.setSelected(_cobraIeps);
      this.ish.setSelected(_cobraIsh);
      this.actividadEmpresarial.setSelected(_actividadEmpresarial);
      // A missing date clears the picker rather than leaving the previous company's date on
      // screen.
      this.fechaActividadEmpresarial.setDate((_fechaActividadEmpresarial != null) ?
          LocalDateUtils.fromLocalDate(_fechaActividadEmpresarial) : null);
      this.ivaPagadoActEmpresarial.setSelected(_ivaAcredEmpresarial);
      this.serviciosProfesionales.setSelected(_servProfesional);
      this.fechaServiciosProfesionales.setDate((_fechaServProfesional != null) ?
          LocalDateUtils.fromLocalDate(_fechaServProfesional) : null);
      this.ivaPagadoServProfesionales.setSelected(_ivaAcredServiciosProfesionales);
      this.arrendamiento.setSelected(_arrendamiento);
      this.fechaArrendamiento.setDate((_fechaArrendamiento != null) ?
          LocalDateUtils.fromLocalDate(_fechaArrendamiento) : null);
      this.ivaPagadoArrendamiento.setSelected(_ivaAcredArrendamiento);
      this.deduccionOpcional.setSelected(_deduccionOpcional);
      this.declaracionTrimestral.setSelected(_declaracionTrimestral);
      this.incorporacionFiscal.setSelected(_incorporacion);
      // This date is read as java.util.Date and goes to the picker without conversion. saveData
      // writes it back the same way.
      this.fechaIncorporacionFiscal.setDate(_fechaIncorporacion);
      this.ivaPagadoIncorporacion.setSelected(_ivaAcredIncorporacion);
      this.tieneEmpleados.setSelected(_utilizaEmpleados);
      this.ingresosMayores300Mil.setSelected(_enParaisoFiscal);
      this.soloVentasPublico.setSelected(_soloVentasAlPublico);
      // IVA ids 1 to 5 sit at indexes 0 to 4, so a stored 3 selects index 2 and a stored 0 gives
      // -1, no selection. For the IEPS combo below, id 6 lands on index 1 and id 14 on index 9.
      this.actividadIva.setSelectedIndex(_actividadIVA - 1);
      // IEPS ids start at 6 and follow the empty first item
      this.actividadIeps.setSelectedIndex((_actividadIEPS > 0) ? _actividadIEPS - 5 : -1);
      this.simplificadoConfianza.setSelected(_simplificado);
      this.fechaSimplificadoConfianza.setDate((_fechaSimplificado != null) ?
          LocalDateUtils.fromLocalDate(_fechaSimplificado) : null);
      this.actividadesAgropecuarias.setSelected(_actividadesAgropecuarias);
      this.ivaPagadoSimplificado.setSelected(_ivaAcredSimplificado);
      this.incluirPersonaMoral.setSelected(_incluirMovimientos);
      this.personaMoralGeneral.setSelected(_general);
      this.fechaInicioPersonaMoral.setDate((_fechaInicio != null) ?
          LocalDateUtils.fromLocalDate(_fechaInicio) : null);
      this.ivaPagadoPersonaMoral.setSelected(_ivaAcredGeneral);
      this.calculoIsrFlujo.setSelected(_calculoFlujo);
      this.calculoIsrCoeficiente.setSelected(_calculoCoeficiente);
      // The list is created even when the JSON is empty, so the table is always replaced and never
      // keeps another company's rows.
      List<PmCoeficienteUtilidadDto> dtos = new ArrayList<>();
      // org.json returns null from names() on an empty object, so this check must come before the
      // loop. Each key is a year as text, and Integer.parseInt throws if a key is not numeric.
      // Each value holds "de", "ha" and "co".
      if (_coeficientes.length() > 0) {
        JSONArray keys = _coeficientes.names();
        // For example, a stored object with keys "2024" and "2023" yields two DTOs with anio 2024
        // and 2023, in whatever order names() returns them.
        for (int i = 0; i < keys.length(); i++) {
          String key = keys.getString(i);
          JSONObject json = _coeficientes.getJSONObject(key);
          LocalDate inicio = LocalDateUtils.parseDate(
              LocalDateUtils.SimpleDateFormat, json.getString("de"));
          LocalDate fin = LocalDateUtils.parseDate(
              LocalDateUtils.SimpleDateFormat, json.getString("ha"));
          BigDecimal coeficiente = json.getBigDecimal("co");
          dtos.add(new PmCoeficienteUtilidadDto(Integer.parseInt(key), inicio, fin, coeficiente));
        }
        // Key order in a JSONObject is not fixed. Sorting and then reversing puts rows in the
        // reverse of the DTO's natural order, the same order addCurrentYearCoeficiente produces.
        Collections.sort(dtos);
        Collections.reverse(dtos);
      }
      // Setting a new data source replaces all rows at once.
      this.coeficientesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(dtos));
    } else {
      // With no company every widget is blanked. ivaPagadoArrendamiento and ivaPagadoIncorporacion
      // are not listed here, but the update calls below clear them, because every regime is now
      // unticked.
      this.exentoIva.setSelected(false);
      this.noObjetoIva.setSelected(false);
      this.tasa0Iva.setSelected(false);
      this.tasa8Iva.setSelected(false);
      this.tasa16Iva.setSelected(false);
      this.ieps.setSelected(false);
      this.ish.setSelected(false);
      this.actividadEmpresarial.setSelected(false);
      this.fechaActividadEmpresarial.setDate(null);
      this.ivaPagadoActEmpresarial.setSelected(false);
      this.serviciosProfesionales.setSelected(false);
      this.fechaServiciosProfesionales.setDate(null);
      this.ivaPagadoServProfesionales.setSelected(false);
      this.arrendamiento.setSelected(false);
      this.fechaArrendamiento.setDate(null);
      this.deduccionOpcional.setSelected(false);
      this.declaracionTrimestral.setSelected(false);
      this.incorporacionFiscal.setSelected(false);
      this.fechaIncorporacionFiscal.setDate(null);
      this.tieneEmpleados.setSelected(false);
      this.ingresosMayores300Mil.setSelected(false);
      this.soloVentasPublico.setSelected(false);
      this.actividadIva.setSelectedIndex(-1);
      this.actividadIeps.setSelectedIndex(-1);
      this.simplificadoConfianza.setSelected(false);
      this.fechaSimplificadoConfianza.setDate(null);
      this.actividadesAgropecuarias.setSelected(false);
      this.ivaPagadoSimplificado.setSelected(false);
      this.incluirPersonaMoral.setSelected(false);
      this.personaMoralGeneral.setSelected(false);
      this.fechaInicioPersonaMoral.setDate(null);
      this.ivaPagadoPersonaMoral.setSelected(false);
      this.calculoIsrFlujo.setSelected(false);
      this.calculoIsrCoeficiente.setSelected(false);
      this.coeficientesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.emptyList()));
    }
    // These calls must come after every value is loaded. They set the enabled state from the
    // loaded checkboxes and clear any dependent value stored for a regime that is off, so the next
    // save writes those values cleared. updateSimplificadoFields also relies on personaFisica,
    // which is set above.
    updateActEmpresarialFields();
    updateServProfFields();
    updateArrendamientoFields();
    updateIncorporacionFields();
    updateSimplificadoFields();
    // updatePersonaMoralFields runs last, so its PersonaMoralEnGeneral event fires only after
    // every widget holds its loaded value.
    updatePersonaMoralFields();
  }

  /**
   * Checks the persona moral rules and then writes every widget to the key that reloadData reads
   * for it. It rebuilds the coefficient JSON from the table rows and ends with a confirmation
   * dialog. Invalid input raises a RuntimeException, which is not caught here, so the caller
   * decides how the message reaches the user.
   */
  final void saveData() {
    // Both checks throw before anything is put, so an invalid form writes nothing. Persona moral
    // with cálculo por flujo needs a start date, and flujo and coeficiente cannot both be on.
    // Outside persona moral neither rule applies.
    if (this.personaMoralGeneral.isSelected()) {
      // The checks run in this order. With persona moral on, flujo on and no start date, the first
      // message is thrown even if coeficiente is also ticked.
      if (this.calculoIsrFlujo.isSelected() && this.fechaInicioPersonaMoral.getDate() == null) {
        throw new RuntimeException("La fecha de inicio de actividades para persona moral es requerida cuando calcula en base a flujo");
      }
      if (this.calculoIsrFlujo.isSelected() && this.calculoIsrCoeficiente.isSelected()) {
        throw new RuntimeException("Tiene habilitado cálculo en base a flujo y coeficiente para persona moral");
      }
    }
    // The date pickers return java.util.Date, while most keys store LocalDate. A null date passes
    // through as null.
    Function<Date, LocalDate> asLocalDate = (tmp) -> (tmp != null) ? LocalDateUtils.toLocalDate(tmp) : null;
    getRecordService().setConfiguracionBoolean("__322__", this.exentoIva.isSelected());
    getRecordService().setConfiguracionBoolean("__326__", this.noObjetoIva.isSelected());
    getRecordService().setConfiguracionBoolean("__321__", this.tasa0Iva.isSelected());
    getRecordService().setConfiguracionBoolean("__325__", this.tasa8Iva.isSelected());
    getRecordService().setConfiguracionBoolean("__320__", this.tasa16Iva.isSelected());
    getRecordService().setConfiguracionBoolean("__323__", this.ieps.isSelected());
    getRecordService().setConfiguracionBoolean("__324__", this.ish.isSelected());
    getRecordService().setConfiguracionBoolean("__331__", this.actividadEmpresarial.isSelected());
    // A cleared picker passes null on to setConfiguracionFechaLocal through asLocalDate.
    getRecordService().setConfiguracionFechaLocal("__337__", asLocalDate.apply(this.fechaActividadEmpresarial.getDate()));
    getRecordService().setConfiguracionBoolean("__347__", this.ivaPagadoActEmpresarial.isSelected());
    getRecordService().setConfiguracionBoolean("__335__", this.serviciosProfesionales.isSelected());
    getRecordService().setConfiguracionFechaLocal("__338__", asLocalDate.apply(this.fechaServiciosProfesionales.getDate()));
    getRecordService().setConfiguracionBoolean("__350__", this.ivaPagadoServProfesionales.isSelected());
    getRecordService().setConfiguracionBoolean("__333__", this.arrendamiento.isSelected());
    getRecordService().setConfiguracionFechaLocal("__339__", asLocalDate.apply(this.fechaArrendamiento.getDate()));
    getRecordService().setConfiguracionBoolean("__348__", this.ivaPagadoArrendamiento.isSelected());
    getRecordService().setConfiguracionBoolean("__360__", this.deduccionOpcional.isSelected());
    getRecordService().setConfiguracionBoolean("__361__", this.declaracionTrimestral.isSelected());
    getRecordService().setConfiguracionBoolean("__332__", this.incorporacionFiscal.isSelected());
    getRecordService().setConfiguracionFecha("__363__", this.fechaIncorporacionFiscal.getDate());
    getRecordService().setConfiguracionBoolean("__349__", this.ivaPagadoIncorporacion.isSelected());
    getRecordService().setConfiguracionBoolean("__366__", this.tieneEmpleados.isSelected());
    getRecordService().setConfiguracionBoolean("__364__", this.ingresosMayores300Mil.isSelected());
    getRecordService().setConfiguracionBoolean("__362__", this.soloVentasPublico.isSelected());
    // An empty combo, or the blank first IEPS item, is stored as 0. On load, 0 maps back to index
    // -1 for IVA and to -1 for IEPS, so an unset activity round-trips.
    getRecordService().setStringInt("__365__", (this.actividadIva.getSelectedItem() != null) ? ((NamedObject) this.actividadIva.getSelectedItem()).getId() : 0);
    getRecordService().setStringInt("__367__", (this.actividadIeps.getSelectedItem() != null) ? ((NamedObject) this.actividadIeps.getSelectedItem()).getId() : 0);
    getRecordService().setConfiguracionBoolean("__336__", this.simplificadoConfianza.isSelected());
    getRecordService().setConfiguracionFechaLocal("__353__", asLocalDate.apply(this.fechaSimplificadoConfianza.getDate()));
    getRecordService().setConfiguracionBoolean("__340__", this.actividadesAgropecuarias.isSelected());
    getRecordService().setConfiguracionBoolean("__352__", this.ivaPagadoSimplificado.isSelected());
    getRecordService().setConfiguracionBoolean("__341__", this.incluirPersonaMoral.isSelected());
    getRecordService().setConfiguracionBoolean("__334__", this.personaMoralGeneral.isSelected());
    getRecordService().setConfiguracionFechaLocal("__343__", asLocalDate.apply(this.fechaInicioPersonaMoral.getDate()));
    getRecordService().setConfiguracionBoolean("__351__", this.ivaPagadoPersonaMoral.isSelected());
    getRecordService().setConfiguracionBoolean("__344__", this.calculoIsrFlujo.isSelected());
    getRecordService().setConfiguracionBoolean("__346__", this.calculoIsrCoeficiente.isSelected());
    // The object is keyed by year, so two rows with the same year would collapse into one on save.
    // Dates use the same format that reloadData parses, so the text round-trips.
    JSONObject jsonCoefs = new JSONObject();
    for (int i = 0; i < coeficientesTable.getRowCount(); i++) {
      // The cast holds because only PmCoeficienteUtilidadDto rows are ever put in the data source,
      // both in reloadData and in addCurrentYearCoeficiente.
      PmCoeficienteUtilidadDto dto = (PmCoeficienteUtilidadDto) coeficientesTable.getPojoModel().getPojo(i);
      // For a 2024 row this puts key "2024" holding de and ha as formatted dates and co as the
      // BigDecimal coefficient.
      jsonCoefs.put(Integer.toString(dto.getAnio()), new JSONObject()
            .put("de", LocalDateUtils.SimpleDateFormat.format(dto.getDesde()))
            .put("ha", LocalDateUtils.SimpleDateFormat.format(dto.getHasta()))
            .put("co", dto.getCoeficiente()));
    }
    // The whole table is written as one text value. An empty table writes {}, which reloadData
    // reads back as no rows.
    getRecordService().setConfiguracionTexto("__345__", jsonCoefs.toString());
    // The confirmation appears only after every write has returned without throwing.
    JOptionPane.showMessageDialog(getParentWindow(), "Los datos han sido guardados", "Información", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Asks UtilityCoefficientDialog for a year and a coefficient and builds a row covering the
   * March-to-February period of that year. The table's rows are then replaced by the old ones plus
   * the new one, ordered the way reloadData orders them.
   */
  final void addCurrentYearCoeficiente() {
    // The years already in the table go to the dialog. A repeated year would overwrite its twin
    // when saveData keys the JSON by year.
    List<Integer> existingYears = new ArrayList<>();
    List<PmCoeficienteUtilidadDto> coefsList = new ArrayList<>();
    // Every existing row is copied, because the data source is replaced below rather than appended
    // to.
    for (int i = 0; i < coeficientesTable.getRowCount(); i++) {
      PmCoeficienteUtilidadDto dto = (PmCoeficienteUtilidadDto) coeficientesTable.getPojoModel().getPojo(i);
      existingYears.add(dto.getAnio());
      coefsList.add(dto);
    }
    UtilityCoefficientDialog dialog =
        new UtilityCoefficientDialog(getParentWindow(), existingYears);
    // The dialog opens on the current year with a zero coefficient. The row is added only when it
    // returns true.
    if (dialog.loadCoefficient(Year.now().getValue(), NumericUtils.ZERO)) {
      // The year is read back from the dialog, so it need not be the current year that was offered
      // as the starting value.
      int newYear = dialog.getYear();
      BigDecimal coefficient = dialog.getCoefficient();
      // The coefficient period runs from March 1 of the chosen year to the day before March 1 of
      // the next year. For 2024 that is 2024-03-01 to 2025-02-28, and for 2023 it ends on
      // 2024-02-29.
      LocalDate startDate = LocalDate.of(newYear, Month.MARCH, 1);
      LocalDate endDate = startDate.plusYears(1).minusDays(1);
      coefsList.add(new PmCoeficienteUtilidadDto(newYear, startDate, endDate, coefficient));
      Collections.sort(coefsList);
      Collections.reverse(coefsList);
      // Adds, edits and deletes change only the table. Nothing reaches the config until saveData
      // runs.
      coeficientesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(coefsList));
    }
  }

  /**
   * Opens the dialog on the selected row's year and coefficient. If the dialog returns true, the
   * new coefficient is set on the same object and the model is told to refresh it.
   */
  final void recalculateSelectedCoeficiente() {
    PmCoeficienteUtilidadDto selected = (PmCoeficienteUtilidadDto) coeficientesTable.getSelectedPojo();
    // When editing, only the coefficient changes. The year and the March to February dates of the
    // row are kept.
    UtilityCoefficientDialog dialog = new UtilityCoefficientDialog(getParentWindow(), null);
    // Only getCoefficient is read back, so any year chosen in the dialog is ignored here.
    if (dialog.loadCoefficient(selected.getAnio(), selected.getCoeficiente())) {
      selected.setCoeficiente(dialog.getCoefficient());
      // The object was changed in place, so updatePojo only refreshes its row and the rows are not
      // re-sorted.
      coeficientesTable.getPojoModel().updatePojo(selected);
    }
  }

  /**
   * Removes the selected row object from the model without asking for confirmation.
   */
  final void deleteSelectedCoeficiente() {
    PmCoeficienteUtilidadDto selected = (PmCoeficienteUtilidadDto) coeficientesTable.getSelectedPojo();
    // The row leaves the table only. The stored JSON is rewritten from the remaining rows on the
    // next save.
    coeficientesTable.getPojoModel().deletePojo(selected);
  }

}
