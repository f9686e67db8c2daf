/*
 * Builds the Swing number fields and two status labels for one month of an ISR worksheet, fills
 * them from a JSON object, and turns them back into JSON when asked. The constructor creates the
 * fields first, then colours the labels from the calculation state and the shared lock map, and
 * only then copies values in from the JSON. Fields fall into three blocks: the month's own
 * figures, their accumulated counterparts, and a payroll block with two decimals. The IVA, IEPS
 * and ISH flags decide whether three optional field pairs exist at all. The same instance is also
 * the Swing action that Enter in impuestoPagado fires, which hands this object to the owning
 * panel's guardarEfectivamente.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.time.Month;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.json.JSONObject;

/**
 * Extends AbstractAction so that the object holding a month's fields can also be put in an
 * ActionMap. When the panel is called back, it receives the very instance whose fields it must
 * read.
 */
final
class MonthIsrAction
	extends AbstractAction
{

	/**
	 * Order matters here: every field must exist before fillFields runs, because fillFields calls
	 * setValue on each one. The three tax flags must also be set before any createField call,
	 * because the optional fields are created only when their flag is true. calculationState is
	 * passed straight to setCalculationState, so the lock map must already be stored by then.
	 */
	public MonthIsrAction( final SimplificadoMoralPanel panel, final Month month, final Map<Month, Boolean> lockedByMonth, final int calculationState, final JSONObject monthISR, final boolean hasIva, final boolean hasIeps, final boolean hasIsh ){
		super();
		// Kept only so actionPerformed can pass this instance back to the panel that owns it.
		owner = panel;
		this.month = month;
		// Stores the caller's map reference rather than a copy. Later changes the caller makes to
		// the map are seen by the next setCalculationState call.
		this.lockedByMonth = lockedByMonth;
		monthLabel = GuiUtils.createSimpleLabel( com.belnovio.cofac.util2.CatalogConstants.monthNameByMonth( month ) );
		accumulatedLabel = GuiUtils.createSimpleLabel( "Acumulado" );
		// These flags are copied before the fields are created because both the field creation
		// below and the later JSON reads and writes branch on them.
		this.hasIva = hasIva;
		this.hasIeps = hasIeps;
		this.hasIsh = hasIsh;
		// Arguments are editable, bold and withDecimals, in that order. Most month fields are
		// plain, with no decimals, black text and normal weight.
		ingresosCobrados = createField( false, false, false );
		ingresosPorDisminuir = createField( false, false, false );
		ingresosAdicionales = createField( false, false, false );
		// Totals such as totalIngresos pass editable=true. In createField that only turns the text
		// blue, so the flag marks these fields visually.
		totalIngresos = createField( true, false, false );
		egresos = createField( false, false, false );
		ingresosDevoluciones = createField( false, false, false );
		egresosNoDeducibles = createField( false, false, false );
		egresosAdicionales = createField( false, false, false );
		// When a flag is false the matching field stays null. Every later use in this class is
		// wrapped in the same flag test, so any new access must be guarded as well.
		if ( hasIva ){
			egresosIvaPagado = createField( false, false, false );
		}
		if ( hasIeps ){
			egresosIepsPagado = createField( false, false, false );
		}
		if ( hasIsh ){
			egresosIshPagado = createField( false, false, false );
		}
		egresosOtrosImpuestosPagado = createField( false, false, false );
		gastosNomina = createField( false, false, false );
		subtotalEgresos = createField( true, false, false );
		facturasEgresos = createField( false, false, false );
		totalEgresos = createField( true, false, false );
		inversiones = createField( false, false, false );
		inversionesManual = createField( false, false, false );
		estimulosPorDisminuir = createField( false, false, false );
		totalDeduccionesAutorizadas = createField( true, false, false );
		ptu = createField( false, false, false );
		perdidasFiscales = createField( false, false, false );
		utilidadFiscal = createField( true, false, false );
		// Built directly instead of through createField so it can be red. Its scale of 0 and
		// no-decimal format match what createField would give without decimals. It is bold like
		// the computed totals, and unlike them it is not blue.
		perdidaFiscal = GuiUtils.createBigDecimal( 10, 0, FormatUtils.MillionNoDecimalsFormat );
		perdidaFiscal.setHorizontalAlignment( JTextField.RIGHT );
		perdidaFiscal.setForeground( Color.red );
		perdidaFiscal.setFont( perdidaFiscal.getFont().deriveFont( java.awt.Font.BOLD ) );
		// tasaAplicable is the only field before the payroll block that keeps two decimals. It is
		// bold but not blue.
		tasaAplicable = createField( false, true, true );
		// causado, aCargo and porPagar are bold and blue, and they have no accumulated counterpart
		// below.
		causado = createField( true, true, false );
		dividendos = createField( false, false, false );
		pagosProvisionales = createField( false, false, false );
		retenido = createField( false, false, false );
		aCargo = createField( true, true, false );
		subsidioIsr = createField( false, false, false );
		compensaciones = createField( false, false, false );
		estimulos = createField( false, false, false );
		porPagar = createField( true, true, false );
		// The accumulated block mirrors the month block, except that perdidaFiscal, tasaAplicable,
		// causado, aCargo and porPagar have no Acum field. Some styling also differs:
		// totalIngresosAcum is bold, while totalIngresos is not.
		ingresosCobradosAcum = createField( false, false, false );
		ingresosPorDisminuirAcum = createField( false, false, false );
		ingresosAdicionalesAcum = createField( false, false, false );
		totalIngresosAcum = createField( true, true, false );
		egresosAcum = createField( false, false, false );
		ingresosDevolucionesAcum = createField( false, false, false );
		egresosNoDeduciblesAcum = createField( false, false, false );
		egresosAdicionalesAcum = createField( false, false, false );
		// Same flag guard as the month block, so each optional tax has both or neither of its
		// month and accumulated fields.
		if ( hasIva ){
			egresosIvaPagadoAcum = createField( false, false, false );
		}
		if ( hasIeps ){
			egresosIepsPagadoAcum = createField( false, false, false );
		}
		if ( hasIsh ){
			egresosIshPagadoAcum = createField( false, false, false );
		}
		egresosOtrosImpuestosPagadoAcum = createField( false, false, false );
		gastosNominaAcum = createField( false, false, false );
		subtotalEgresosAcum = createField( true, false, false );
		facturasEgresosAcum = createField( false, false, false );
		totalEgresosAcum = createField( true, false, false );
		inversionesAcum = createField( false, false, false );
		inversionesManualAcum = createField( false, false, false );
		estimulosPorDisminuirAcum = createField( false, false, false );
		// totalDeduccionesAutorizadasAcum and utilidadFiscalAcum are bold, while their month
		// counterparts are not.
		totalDeduccionesAutorizadasAcum = createField( true, true, false );
		ptuAcum = createField( false, false, false );
		perdidasFiscalesAcum = createField( false, false, false );
		utilidadFiscalAcum = createField( true, true, false );
		dividendosAcum = createField( false, false, false );
		pagosProvisionalesAcum = createField( false, false, false );
		retenidoAcum = createField( false, false, false );
		subsidioIsrAcum = createField( false, false, false );
		compensacionesAcum = createField( false, false, false );
		estimulosAcum = createField( false, false, false );


		// The payroll block uses withDecimals=true throughout, so these fields show two decimals,
		// unlike most fields above.
		queRetuve = createField( false, false, true );
		sueldos = createField( false, false, true );
		reintegrado = createField( false, false, true );
		compensado = createField( false, false, true );
		// sueldosNeto and sueldosNetoAcum are the only blue fields in the payroll block.
		sueldosNeto = createField( true, false, true );
		subsidioEmpleo = createField( false, false, true );
		imss = createField( false, false, true );
		infonavit = createField( false, false, true );
		fonacot = createField( false, false, true );
		perExentasTrabajador = createField( false, false, true );
		perExentasTrabajadorDedAl47 = createField( false, false, true );
		perExentasTrabajadorDedAl53 = createField( false, false, true );
		impuestoPagado = createField( false, false, true );
		queRetuveAcum = createField( false, false, true );
		sueldosAcum = createField( false, false, true );
		reintegradoAcum = createField( false, false, true );
		compensadoAcum = createField( false, false, true );
		sueldosNetoAcum = createField( true, false, true );
		subsidioEmpleoAcum = createField( false, false, true );
		imssAcum = createField( false, false, true );
		infonavitAcum = createField( false, false, true );
		fonacotAcum = createField( false, false, true );
		perExentasTrabajadorAcum = createField( false, false, true );
		perExentasTrabajadorDedAl47Acum = createField( false, false, true );
		perExentasTrabajadorDedAl53Acum = createField( false, false, true );
		impuestoPagadoAcum = createField( false, false, true );


		// Pressing Enter in the tax-paid field triggers this action (save)
		final KeyStroke enterAction = KeyStroke.getKeyStroke( "pressed ENTER" );
		// WHEN_FOCUSED means the binding fires only while impuestoPagado itself has keyboard
		// focus. Enter in any other field of this month does not save.
		impuestoPagado.getInputMap( JComponent.WHEN_FOCUSED ).put( enterAction, "enterGuardar" );
		// The string "enterGuardar" is what links the InputMap entry above to this action in the
		// ActionMap. Both sides must use the same key.
		impuestoPagado.getActionMap().put( "enterGuardar", this );

		// Only affects the two labels, so it does not depend on any field values. It does require
		// lockedByMonth to be set when the state is positive.
		setCalculationState( calculationState );
		// Runs last, so every field, including the optional ones whose flag is true, already
		// exists when its value is set.
		fillFields( monthISR );
	}

	/**
	 * The event itself is ignored. The panel is given this whole object, so it can read the fields
	 * or call toJson.
	 */
	@Override
	public void actionPerformed( final ActionEvent e ){
		owner.guardarEfectivamente( this );
	}

	/**
	 * Creates one right-aligned number field. withDecimals picks both the scale and the display
	 * format, so a field created with (true, true, false) gets scale 0, the no-decimal format,
	 * blue text and a bold font.
	 */
	private
	BigDecimalTextField createField( final boolean editable, final boolean bold, final boolean withDecimals ){
		// With withDecimals=true the scale is 2 with FormatUtils.MillionFormat; otherwise the
		// scale is 0 with FormatUtils.MillionNoDecimalsFormat. The 10 is passed the same way for
		// every field.
		final BigDecimalTextField field = GuiUtils.createBigDecimal( 10, withDecimals ? 2 : 0, withDecimals ? FormatUtils.MillionFormat : FormatUtils.MillionNoDecimalsFormat );
		field.setHorizontalAlignment( JTextField.RIGHT );
		// Nothing here changes whether the field accepts input. The flag only sets a blue
		// foreground.
		if ( editable ){
			field.setForeground( Color.blue );
		}
		// deriveFont keeps the field's current font family and size and changes only the style to
		// bold.
		if ( bold ){
			field.setFont( field.getFont().deriveFont( java.awt.Font.BOLD ) );
		}
		return field;
	}

	/**
	 * Stores the state and recolours both labels with the same colour and tooltip. A positive
	 * state splits on the month's lock flag; zero or a negative value counts as not calculated.
	 * For example, state 1 with lockedByMonth mapping this month to false gives orange labels with
	 * the "no bloqueado" tooltip.
	 */
	public void setCalculationState( final int calculationState ){
		this.calculationState = calculationState;
		// Only values above zero count as done, so a negative state falls through to the red
		// branch just as zero does.
		if ( this.calculationState > 0 ){
			// Precondition: with a positive state, lockedByMonth must hold a non-null entry for
			// this month. get returns a Boolean that is unboxed here, so a missing entry throws
			// NullPointerException.
			if ( lockedByMonth.get( month ) ){
				// The green is built from a fixed RGB value each time instead of a named Color
				// constant.
				final Color green = new Color( 0x08900A );
				monthLabel.setForeground( green );
				accumulatedLabel.setForeground( green );
				monthLabel.setToolTipText( "Cálculo realizado y bloqueado" );
				accumulatedLabel.setToolTipText( "Cálculo realizado y bloqueado" );
			} else{
				final Color orange = new Color( 0xE0B423 );
				monthLabel.setForeground( orange );
				accumulatedLabel.setForeground( orange );
				monthLabel.setToolTipText( "Cálculo realizado pero no bloqueado" );
				accumulatedLabel.setToolTipText( "Cálculo realizado pero no bloqueado" );
			}
		} else{
			// The not-calculated case uses the library's Color.red, the same colour as
			// perdidaFiscal's text.
			monthLabel.setForeground( Color.red );
			accumulatedLabel.setForeground( Color.red );
			monthLabel.setToolTipText( "Cálculo no realizado" );
			accumulatedLabel.setToolTipText( "Cálculo no realizado" );
		}
	}

	@SuppressWarnings( "DuplicatedCode" )
	private
	void fillFields( final JSONObject monthISR ){
		ingresosCobrados.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrIngresosCobrados" ) );
		ingresosPorDisminuir.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrIngresosPorDisminuir" ) );
		ingresosAdicionales.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrIngresosAdicionales" ) );
		totalIngresos.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrTotalIngresos" ) );
		egresos.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrEgresos" ) );
		ingresosDevoluciones.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrIngresosDevoluciones" ) );
		egresosNoDeducibles.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrEgresosNoDeducibles" ) );
		egresosAdicionales.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrEgresosAdicionales" ) );
		// The guard prevents a setValue call on a null field when the company has no IVA. Any key
		// present in the JSON for a disabled tax is left unread.
		if ( hasIva ){
			egresosIvaPagado.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrEgresosIvaPagado" ) );
		}
		if ( hasIeps ){
			egresosIepsPagado.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrEgresosIepsPagado" ) );
		}
		if ( hasIsh ){
			egresosIshPagado.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrEgresosIshPagado" ) );
		}
		egresosOtrosImpuestosPagado.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrEgresosOtrosImpuestosPagado" ) );
		gastosNomina.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrGastosNomina" ) );

		// Subtotal and total fields are read from stored values like every other field; nothing
		// here recomputes them from their parts.
		subtotalEgresos.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrSubtotalEgresos" ) );
		facturasEgresos.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrFacturasEgresos" ) );
		totalEgresos.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrTotalEgresos" ) );

		inversiones.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrInversiones" ) );
		inversionesManual.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrInversionesManual" ) );
		estimulosPorDisminuir.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrEstimulosPorDisminuir" ) );
		totalDeduccionesAutorizadas.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrTotalDeduccionesAutorizadas" ) );

		ptu.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrPtu" ) );
		perdidasFiscales.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrPerdidasFiscales" ) );
		utilidadFiscal.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrUtilidadFiscal" ) );
		// perdidaFiscal, the red field, reads its own key, separate from isrPerdidasFiscales,
		// which feeds perdidasFiscales.
		perdidaFiscal.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrPerdidaFiscal" ) );

		tasaAplicable.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrTasaAplicable" ) );
		causado.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrCausado" ) );
		dividendos.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrDividendos" ) );
		pagosProvisionales.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrPagosProvisionales" ) );
		retenido.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrRetenido" ) );
		aCargo.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrACargo" ) );
		// Named subsidioIsr, but the key is "isrSubsidioEmpleo". The payroll field subsidioEmpleo
		// reads the different key "subsidioEmpleo".
		subsidioIsr.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrSubsidioEmpleo" ) );
		compensaciones.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrCompensaciones" ) );
		estimulos.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrEstimulos" ) );
		porPagar.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrPorPagar" ) );

		// Start of the accumulated block. Every key here ends in "Acum" and otherwise matches its
		// month key.
		ingresosCobradosAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrIngresosCobradosAcum" ) );
		ingresosPorDisminuirAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrIngresosPorDisminuirAcum" ) );
		ingresosAdicionalesAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrIngresosAdicionalesAcum" ) );
		totalIngresosAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrTotalIngresosAcum" ) );
		egresosAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrEgresosAcum" ) );
		ingresosDevolucionesAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrIngresosDevolucionesAcum" ) );
		egresosNoDeduciblesAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrEgresosNoDeduciblesAcum" ) );
		egresosAdicionalesAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrEgresosAdicionalesAcum" ) );
		if ( hasIva ){
			egresosIvaPagadoAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrEgresosIvaPagadoAcum" ) );
		}
		if ( hasIeps ){
			egresosIepsPagadoAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrEgresosIepsPagadoAcum" ) );
		}
		if ( hasIsh ){
			egresosIshPagadoAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrEgresosIshPagadoAcum" ) );
		}
		egresosOtrosImpuestosPagadoAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrEgresosOtrosImpuestosPagadoAcum" ) );
		gastosNominaAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrGastosNominaAcum" ) );
		subtotalEgresosAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrSubtotalEgresosAcum" ) );
		facturasEgresosAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrFacturasEgresosAcum" ) );
		totalEgresosAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrTotalEgresosAcum" ) );
		inversionesAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrInversionesAcum" ) );
		inversionesManualAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrInversionesManualAcum" ) );
		estimulosPorDisminuirAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrEstimulosPorDisminuirAcum" ) );
		totalDeduccionesAutorizadasAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrTotalDeduccionesAutorizadasAcum" ) );
		ptuAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrPtuAcum" ) );
		perdidasFiscalesAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrPerdidasFiscalesAcum" ) );
		utilidadFiscalAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrUtilidadFiscalAcum" ) );
		dividendosAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrDividendosAcum" ) );
		pagosProvisionalesAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrPagosProvisionalesAcum" ) );
		retenidoAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrRetenidoAcum" ) );
		// subsidioIsrAcum maps to "isrSubsidioEmpleoAcum", while subsidioEmpleoAcum below maps
		// to "subsidioEmpleoAcum".
		subsidioIsrAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrSubsidioEmpleoAcum" ) );
		compensacionesAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrCompensacionesAcum" ) );
		estimulosAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrEstimulosAcum" ) );


		// The payroll block: the first five keys keep the "isr" prefix, and the rest, starting
		// with subsidioEmpleo, do not.
		queRetuve.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrQueRetuve" ) );
		sueldos.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrSueldos" ) );
		reintegrado.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrReintegrado" ) );
		compensado.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrCompensado" ) );
		sueldosNeto.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrSueldosNeto" ) );
		// From here through impuestoPagado the keys equal the field names exactly, with no prefix.
		subsidioEmpleo.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "subsidioEmpleo" ) );
		imss.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "imss" ) );
		infonavit.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "infonavit" ) );
		fonacot.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "fonacot" ) );
		perExentasTrabajador.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "perExentasTrabajador" ) );
		perExentasTrabajadorDedAl47.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "perExentasTrabajadorDedAl47" ) );
		perExentasTrabajadorDedAl53.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "perExentasTrabajadorDedAl53" ) );
		impuestoPagado.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "impuestoPagado" ) );

		// The fields queRetuveAcum and sueldosAcum drop the "isr" prefix that their keys keep.
		queRetuveAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrQueRetuveAcum" ) );
		sueldosAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrSueldosAcum" ) );
		reintegradoAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrReintegradoAcum" ) );
		compensadoAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrCompensadoAcum" ) );
		sueldosNetoAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "isrSueldosNetoAcum" ) );
		// Reads "subsidioEmpleoAcum", not "isrSubsidioEmpleoAcum", so the two subsidy fields never
		// share a value.
		subsidioEmpleoAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "subsidioEmpleoAcum" ) );
		imssAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "imssAcum" ) );
		infonavitAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "infonavitAcum" ) );
		fonacotAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "fonacotAcum" ) );
		perExentasTrabajadorAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "perExentasTrabajadorAcum" ) );
		perExentasTrabajadorDedAl47Acum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "perExentasTrabajadorDedAl47Acum" ) );
		perExentasTrabajadorDedAl53Acum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "perExentasTrabajadorDedAl53Acum" ) );
		impuestoPagadoAcum.setValue( com.belnovio.cofac.util2.CfdiReportUtils.getJsonBigDecimal( monthISR, "impuestoPagadoAcum" ) );
	}

	@SuppressWarnings( { "DuplicatedCode", "UnnecessaryToStringCall" } )
	public
	JSONObject toJson(){
		final JSONObject json = new JSONObject();
		// Values are stored as strings rather than numbers, so anything reading this JSON has to
		// parse them back.
		json.put( "isrIngresosCobrados", ingresosCobrados.getValue().toString() );
		json.put( "isrIngresosPorDisminuir", ingresosPorDisminuir.getValue().toString() );
		json.put( "isrIngresosAdicionales", ingresosAdicionales.getValue().toString() );
		json.put( "isrTotalIngresos", totalIngresos.getValue().toString() );
		json.put( "isrEgresos", egresos.getValue().toString() );
		json.put( "isrIngresosDevoluciones", ingresosDevoluciones.getValue().toString() );
		json.put( "isrEgresosNoDeducibles", egresosNoDeducibles.getValue().toString() );
		json.put( "isrEgresosAdicionales", egresosAdicionales.getValue().toString() );
		// Omitted when hasIva is false, because the field was never created.
		if ( hasIva ){
			json.put( "isrEgresosIvaPagado", egresosIvaPagado.getValue().toString() );
		}
		if ( hasIeps ){
			json.put( "isrEgresosIepsPagado", egresosIepsPagado.getValue().toString() );
		}
		if ( hasIsh ){
			json.put( "isrEgresosIshPagado", egresosIshPagado.getValue().toString() );
		}
		json.put( "isrEgresosOtrosImpuestosPagado", egresosOtrosImpuestosPagado.getValue().toString() );
		json.put( "isrGastosNomina", gastosNomina.getValue().toString() );
		json.put( "isrSubtotalEgresos", subtotalEgresos.getValue().toString() );
		json.put( "isrFacturasEgresos", facturasEgresos.getValue().toString() );
		json.put( "isrTotalEgresos", totalEgresos.getValue().toString() );
		json.put( "isrInversiones", inversiones.getValue().toString() );
		json.put( "isrInversionesManual", inversionesManual.getValue().toString() );
		json.put( "isrEstimulosPorDisminuir", estimulosPorDisminuir.getValue().toString() );
		json.put( "isrTotalDeduccionesAutorizadas", totalDeduccionesAutorizadas.getValue().toString() );
		json.put( "isrPtu", ptu.getValue().toString() );
		json.put( "isrPerdidasFiscales", perdidasFiscales.getValue().toString() );
		json.put( "isrUtilidadFiscal", utilidadFiscal.getValue().toString() );
		// Written under its own key, so it stays separate from isrPerdidasFiscales in the output.
		json.put( "isrPerdidaFiscal", perdidaFiscal.getValue().toString() );
		json.put( "isrTasaAplicable", tasaAplicable.getValue().toString() );
		json.put( "isrCausado", causado.getValue().toString() );
		json.put( "isrDividendos", dividendos.getValue().toString() );
		json.put( "isrPagosProvisionales", pagosProvisionales.getValue().toString() );
		json.put( "isrRetenido", retenido.getValue().toString() );
		json.put( "isrACargo", aCargo.getValue().toString() );
		// Written under "isrSubsidioEmpleo", the same key fillFields reads into subsidioIsr.
		json.put( "isrSubsidioEmpleo", subsidioIsr.getValue().toString() );
		json.put( "isrCompensaciones", compensaciones.getValue().toString() );
		json.put( "isrEstimulos", estimulos.getValue().toString() );
		json.put( "isrPorPagar", porPagar.getValue().toString() );

		// Accumulated keys, in the same order and with the same flag guards as the month keys
		// above.
		json.put( "isrIngresosCobradosAcum", ingresosCobradosAcum.getValue().toString() );
		json.put( "isrIngresosPorDisminuirAcum", ingresosPorDisminuirAcum.getValue().toString() );
		json.put( "isrIngresosAdicionalesAcum", ingresosAdicionalesAcum.getValue().toString() );
		json.put( "isrTotalIngresosAcum", totalIngresosAcum.getValue().toString() );
		json.put( "isrEgresosAcum", egresosAcum.getValue().toString() );
		json.put( "isrIngresosDevolucionesAcum", ingresosDevolucionesAcum.getValue().toString() );
		json.put( "isrEgresosNoDeduciblesAcum", egresosNoDeduciblesAcum.getValue().toString() );
		json.put( "isrEgresosAdicionalesAcum", egresosAdicionalesAcum.getValue().toString() );
		if ( hasIva ){
			json.put( "isrEgresosIvaPagadoAcum", egresosIvaPagadoAcum.getValue().toString() );
		}
		if ( hasIeps ){
			json.put( "isrEgresosIepsPagadoAcum", egresosIepsPagadoAcum.getValue().toString() );
		}
		if ( hasIsh ){
			json.put( "isrEgresosIshPagadoAcum", egresosIshPagadoAcum.getValue().toString() );
		}
		json.put( "isrEgresosOtrosImpuestosPagadoAcum", egresosOtrosImpuestosPagadoAcum.getValue().toString() );
		json.put( "isrGastosNominaAcum", gastosNominaAcum.getValue().toString() );
		json.put( "isrSubtotalEgresosAcum", subtotalEgresosAcum.getValue().toString() );
		json.put( "isrFacturasEgresosAcum", facturasEgresosAcum.getValue().toString() );
		json.put( "isrTotalEgresosAcum", totalEgresosAcum.getValue().toString() );
		json.put( "isrInversionesAcum", inversionesAcum.getValue().toString() );
		json.put( "isrInversionesManualAcum", inversionesManualAcum.getValue().toString() );
		json.put( "isrEstimulosPorDisminuirAcum", estimulosPorDisminuirAcum.getValue().toString() );
		json.put( "isrTotalDeduccionesAutorizadasAcum", totalDeduccionesAutorizadasAcum.getValue().toString() );
		json.put( "isrPtuAcum", ptuAcum.getValue().toString() );
		json.put( "isrPerdidasFiscalesAcum", perdidasFiscalesAcum.getValue().toString() );
		json.put( "isrUtilidadFiscalAcum", utilidadFiscalAcum.getValue().toString() );
		json.put( "isrDividendosAcum", dividendosAcum.getValue().toString() );
		json.put( "isrPagosProvisionalesAcum", pagosProvisionalesAcum.getValue().toString() );
		json.put( "isrRetenidoAcum", retenidoAcum.getValue().toString() );
		// Uses the "isrSubsidioEmpleoAcum" key, distinct from the "subsidioEmpleoAcum" key that
		// subsidioEmpleoAcum writes further down.
		json.put( "isrSubsidioEmpleoAcum", subsidioIsrAcum.getValue().toString() );
		json.put( "isrCompensacionesAcum", compensacionesAcum.getValue().toString() );
		json.put( "isrEstimulosAcum", estimulosAcum.getValue().toString() );

		// Payroll keys follow, with the same prefix split that fillFields uses.
		json.put( "isrQueRetuve", queRetuve.getValue().toString() );
		json.put( "isrSueldos", sueldos.getValue().toString() );
		json.put( "isrReintegrado", reintegrado.getValue().toString() );
		json.put( "isrCompensado", compensado.getValue().toString() );
		json.put( "isrSueldosNeto", sueldosNeto.getValue().toString() );
		// No "isr" prefix here, matching fillFields. Adding one would make a later fillFields read
		// a different key.
		json.put( "subsidioEmpleo", subsidioEmpleo.getValue().toString() );
		json.put( "imss", imss.getValue().toString() );
		json.put( "infonavit", infonavit.getValue().toString() );
		json.put( "fonacot", fonacot.getValue().toString() );
		json.put( "perExentasTrabajador", perExentasTrabajador.getValue().toString() );
		json.put( "perExentasTrabajadorDedAl47", perExentasTrabajadorDedAl47.getValue().toString() );
		json.put( "perExentasTrabajadorDedAl53", perExentasTrabajadorDedAl53.getValue().toString() );
		// The field bound to Enter is saved under the unprefixed key "impuestoPagado".
		json.put( "impuestoPagado", impuestoPagado.getValue().toString() );
		json.put( "isrQueRetuveAcum", queRetuveAcum.getValue().toString() );
		json.put( "isrSueldosAcum", sueldosAcum.getValue().toString() );
		json.put( "isrReintegradoAcum", reintegradoAcum.getValue().toString() );
		json.put( "isrCompensadoAcum", compensadoAcum.getValue().toString() );
		json.put( "isrSueldosNetoAcum", sueldosNetoAcum.getValue().toString() );
		json.put( "subsidioEmpleoAcum", subsidioEmpleoAcum.getValue().toString() );
		json.put( "imssAcum", imssAcum.getValue().toString() );
		json.put( "infonavitAcum", infonavitAcum.getValue().toString() );
		json.put( "fonacotAcum", fonacotAcum.getValue().toString() );
		json.put( "perExentasTrabajadorAcum", perExentasTrabajadorAcum.getValue().toString() );
		json.put( "perExentasTrabajadorDedAl47Acum", perExentasTrabajadorDedAl47Acum.getValue().toString() );
		json.put( "perExentasTrabajadorDedAl53Acum", perExentasTrabajadorDedAl53Acum.getValue().toString() );
		json.put( "impuestoPagadoAcum", impuestoPagadoAcum.getValue().toString() );
		// Returns the JSON without attaching it to this object or the panel; the caller decides
		// where it goes.
		return json;
	}

	/**
	 * Final and set once in the constructor; it is the target that every Enter-key save is sent
	 * to.
	 */
	final SimplificadoMoralPanel owner;
	/**
	 * The month this instance represents; it is also the key looked up in lockedByMonth.
	 */
	Month month;
	/**
	 * Shared with the caller and read on every setCalculationState call. The value for this month
	 * decides green versus orange once a calculation exists.
	 */
	Map<Month, Boolean> lockedByMonth;
	/**
	 * Last state passed to setCalculationState. It is only stored and compared here.
	 */
	int calculationState;
	/**
	 * Both labels are recoloured together, so they always show the same colour and tooltip after
	 * any setCalculationState call.
	 */
	JLabel monthLabel;
	JLabel accumulatedLabel;
	/**
	 * These flags are set once, and they decide whether the optional tax fields exist and whether
	 * their keys are read and written.
	 */
	boolean hasIva;
	boolean hasIeps;
	boolean hasIsh;

	/**
	 * Month block. These fields are package-private, so code in this package, including
	 * SimplificadoMoralPanel, can reach them directly.
	 */
	BigDecimalTextField ingresosCobrados;
	BigDecimalTextField ingresosPorDisminuir;
	BigDecimalTextField ingresosAdicionales;
	BigDecimalTextField totalIngresos;
	BigDecimalTextField egresos;
	BigDecimalTextField ingresosDevoluciones;
	BigDecimalTextField egresosNoDeducibles;
	BigDecimalTextField egresosAdicionales;
	/**
	 * These three may be null; check hasIva, hasIeps or hasIsh before using them.
	 */
	BigDecimalTextField egresosIvaPagado;
	BigDecimalTextField egresosIepsPagado;
	BigDecimalTextField egresosIshPagado;
	BigDecimalTextField egresosOtrosImpuestosPagado;
	BigDecimalTextField gastosNomina;
	BigDecimalTextField subtotalEgresos;
	BigDecimalTextField facturasEgresos;
	BigDecimalTextField totalEgresos;
	BigDecimalTextField inversiones;
	BigDecimalTextField inversionesManual;
	BigDecimalTextField estimulosPorDisminuir;
	BigDecimalTextField totalDeduccionesAutorizadas;
	BigDecimalTextField ptu;
	BigDecimalTextField perdidasFiscales;
	BigDecimalTextField utilidadFiscal;
	/**
	 * The only field not made through createField; its text is red.
	 */
	BigDecimalTextField perdidaFiscal;
	BigDecimalTextField tasaAplicable;
	BigDecimalTextField causado;
	BigDecimalTextField dividendos;
	BigDecimalTextField pagosProvisionales;
	BigDecimalTextField retenido;
	BigDecimalTextField aCargo;
	BigDecimalTextField subsidioIsr;
	BigDecimalTextField compensaciones;
	BigDecimalTextField estimulos;
	BigDecimalTextField porPagar;
	/**
	 * Accumulated block, parallel to the month block above except for the five month-only fields.
	 */
	BigDecimalTextField ingresosCobradosAcum;
	BigDecimalTextField ingresosPorDisminuirAcum;
	BigDecimalTextField ingresosAdicionalesAcum;
	BigDecimalTextField totalIngresosAcum;
	BigDecimalTextField egresosAcum;
	BigDecimalTextField ingresosDevolucionesAcum;
	BigDecimalTextField egresosNoDeduciblesAcum;
	BigDecimalTextField egresosAdicionalesAcum;
	/**
	 * Null under the same conditions as their month counterparts.
	 */
	BigDecimalTextField egresosIvaPagadoAcum;
	BigDecimalTextField egresosIepsPagadoAcum;
	BigDecimalTextField egresosIshPagadoAcum;
	BigDecimalTextField egresosOtrosImpuestosPagadoAcum;
	BigDecimalTextField gastosNominaAcum;
	BigDecimalTextField subtotalEgresosAcum;
	BigDecimalTextField facturasEgresosAcum;
	BigDecimalTextField totalEgresosAcum;
	BigDecimalTextField inversionesAcum;
	BigDecimalTextField inversionesManualAcum;
	BigDecimalTextField estimulosPorDisminuirAcum;
	BigDecimalTextField totalDeduccionesAutorizadasAcum;
	BigDecimalTextField ptuAcum;
	BigDecimalTextField perdidasFiscalesAcum;
	BigDecimalTextField utilidadFiscalAcum;
	BigDecimalTextField dividendosAcum;
	BigDecimalTextField pagosProvisionalesAcum;
	BigDecimalTextField retenidoAcum;
	/**
	 * Distinct from subsidioEmpleoAcum below; each reads and writes its own JSON key.
	 */
	BigDecimalTextField subsidioIsrAcum;
	BigDecimalTextField compensacionesAcum;
	BigDecimalTextField estimulosAcum;


	/**
	 * Payroll block; these fields carry two decimals.
	 */
	BigDecimalTextField queRetuve;
	BigDecimalTextField sueldos;
	BigDecimalTextField reintegrado;
	BigDecimalTextField compensado;
	BigDecimalTextField sueldosNeto;
	BigDecimalTextField subsidioEmpleo;
	BigDecimalTextField imss;
	BigDecimalTextField infonavit;
	BigDecimalTextField fonacot;
	BigDecimalTextField perExentasTrabajador;
	BigDecimalTextField perExentasTrabajadorDedAl47;
	BigDecimalTextField perExentasTrabajadorDedAl53;
	/**
	 * Pressing Enter while this field has focus runs actionPerformed.
	 */
	BigDecimalTextField impuestoPagado;
	BigDecimalTextField queRetuveAcum;
	BigDecimalTextField sueldosAcum;
	BigDecimalTextField reintegradoAcum;
	BigDecimalTextField compensadoAcum;
	BigDecimalTextField sueldosNetoAcum;
	/**
	 * Holds the "subsidioEmpleoAcum" key, not "isrSubsidioEmpleoAcum", which belongs to
	 * subsidioIsrAcum.
	 */
	BigDecimalTextField subsidioEmpleoAcum;
	BigDecimalTextField imssAcum;
	BigDecimalTextField infonavitAcum;
	BigDecimalTextField fonacotAcum;
	BigDecimalTextField perExentasTrabajadorAcum;
	BigDecimalTextField perExentasTrabajadorDedAl47Acum;
	BigDecimalTextField perExentasTrabajadorDedAl53Acum;
	BigDecimalTextField impuestoPagadoAcum;

}
