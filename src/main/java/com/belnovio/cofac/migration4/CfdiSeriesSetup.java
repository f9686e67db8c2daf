package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util.CodeConstants;
import com.belnovio.common.util.NumericUtils;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

/**
 * Agrega las series predeterminadas por tipo de CFDI.
 */
public class CfdiSeriesSetup extends DatabaseUpdate {

	public CfdiSeriesSetup(final ApplicationContext context) {
		super(NumericUtils.newBg(4.0), context);
	}

	@Override
	protected void applyGlobalChanges() {
		// Each delete removes at most the named rows. A key that is already absent is a no-op.
		executeSql("delete from public.configuracion where nombre = '__119__'");
		executeSql("delete from public.configuracion where nombre = '__120__'");
		executeSql("delete from public.configuracion where nombre = '__121__'");
		executeSql("delete from public.configuracion where nombre = '__122__'");
		executeSql("delete from public.configuracion where nombre = '__123__'");
		executeSql("delete from public.configuracion where nombre = '__124__'");
		executeSql("delete from public.configuracion where nombre = '__125__'");
		executeSql("delete from public.configuracion where nombre = '__126__'");
		executeSql("delete from public.configuracion where nombre = '__127__'");
		executeSql("delete from public.configuracion where nombre = '__128__'");
		addQuotationTemplate();
		addCfdiTemplate();
		addPayrollTemplate();
		// The result is {"Nómina": {"1": "Def_Nómina"}}. It is saved after the deletes above,
		// which also remove "__120__".
		final JSONObject jsonObject = new JSONObject().put("Nómina",
				new JSONObject().put("1", "Def_Nómina"));
		getSystemService().setJsonObject("__120__", jsonObject);
	}

	@Override
	protected void applyCompanyChanges(final EmpresaDto empresa, final String schema) {
		final JSONObject configuracion = new JSONObject();
		// Each call may add one tag to configuracion. It always deletes both of its keys from the
		// company configuracion table.
		addSeriesEntry(configuracion, "Cotizacion", empresa, schema, "__269__", "__259__");
		addSeriesEntry(configuracion, "Factura", empresa, schema, "__270__", "__260__");
		addSeriesEntry(configuracion, "Honorarios", empresa, schema, "__271__", "__261__");
		addSeriesEntry(configuracion, "Arrendamiento", empresa, schema, "__272__", "__262__");
		addSeriesEntry(configuracion, "Nota de Crédito", empresa, schema, "__273__", "__263__");
		addSeriesEntry(configuracion, "Donativo", empresa, schema, "__274__", "__264__");
		addSeriesEntry(configuracion, "Escuelas", empresa, schema, "__275__", "__265__");
		addSeriesEntry(configuracion, "Carta Porte", empresa, schema, "__276__", "__266__");
		addSeriesEntry(configuracion, "Nómina", empresa, schema, "__370__", "__267__");
		addSeriesEntry(configuracion, "Pago", empresa, schema, "__371__", "__268__");
		// Solo actualizo los parámetros se hay agregado al menos una serie
		if (configuracion.length() > 0) {
			// This must stay after the calls above, because the Factura call deletes "__270__" as
			// its legacy key.
			getUpdateService().setConfiguracionObjeto("__270__", configuracion);
		}
	}

	/**
	 * Agrega la series del tipo padre con el número del tipo de CFDI correspondiente y el número de la empresa, ejemplo: Factura-23 
	 * @param configuracion 
	 * Configuración JSON donde se registran las series agregadas.
	 * @param tag 
	 * Tipo de CDFI: Factura, Pago, etc.
	 * @param empresa 
	 * Empresa a la que se les están agregando las series
	 * @param schema 
	 * Esquema de la empresa.
	 * @param legacyKey 
	 * Llave de la configuración original.
	 * @param configKey 
	 * Llave de la configuración booleana que indica si se migra la serie.
	 */
	private void addSeriesEntry(final JSONObject configuracion, final String tag, final EmpresaDto empresa, final String schema, final String legacyKey, final String configKey) {
		if (getTableService().existePorClave(configKey)) {
			final String legacySerie = getTableService().nombrePorClave(legacyKey);
			// For example, tag "Factura" and company id 23 give "Factura-23".
			final String tagIndexed = tag + "-" + Integer.toString(empresa.getId());
			final String nombre = CodeConstants.join("__136__", tagIndexed);
			getSystemService().setText(nombre, legacySerie);
			// The entry has the form {"Factura": {"1": "Factura-23"}}. Each tag is passed only
			// once, so no entry is overwritten.
			configuracion.put(tag, new JSONObject().put("1", tagIndexed));
		}
		// This runs even when the flag is false, so the old keys are dropped whether or not the
		// serie was migrated.
		executeSql("delete from " + schema + ".configuracion where nombre in ('" + configKey + "', '" + legacyKey + "')");
	}

}
