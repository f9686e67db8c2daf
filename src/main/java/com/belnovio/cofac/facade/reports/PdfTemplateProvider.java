/*
 * Chooses the PDF template for a comprobante and returns its source text as a stream. getTemplate
 * maps the dto to a category, looks that category up in two JSON configurations in turn, picks the
 * numbered option and loads the template source by name through DataAccess. Subclasses reach the
 * same two injected services through the protected getters.
 */
package com.belnovio.cofac.facade.reports;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.util.CodeConstants;

import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for report sources whose template depends on the document's category. It returns the
 * template text as an InputStream.
 */
abstract public class PdfTemplateProvider extends ReportDataSource {

	/**
	 * Supplies the second configuration and the template source text itself.
	 */
	@Autowired
	private DataAccess coFacService;
	/**
	 * Supplies the first configuration that is consulted.
	 */
	@Autowired
	private CatalogoDao cfdiService;

	@Override
	public Object getTemplate(Map<String, Object> params) {
		// "dto" must be an IngresoDto or an EgresoDto. Any other type fails the cast below, and a
		// null dto fails on getTipoComprobante().
		Object tipo = params.get("dto");
		// getOrDefault with a null default acts as get; a non-String opcion fails this cast with
		// ClassCastException.
		String cual = (String) params.getOrDefault("opcion", null);
		String tipoComprobante;
		// Para determinar la categoria
		if (tipo instanceof IngresoDto) {
			// For an IngresoDto the stored category is used as is, with no mapping; a category
			// found in neither configuration ends at Def_CFDI.
			tipoComprobante = ((IngresoDto) tipo).getCategoria();
		} else {
			EgresoDto eg = (EgresoDto) tipo;
			// Ingreso and traslado share the Factura template. Any type not listed here falls
			// through to Pago.
			if ("ingreso".equals(eg.getTipoComprobante()) || "traslado".equals(eg.getTipoComprobante())) {
				tipoComprobante = "Factura";
			} else if ("egreso".equals(eg.getTipoComprobante())) {
				tipoComprobante = "Nota de Crédito";
			} else if ("nomina".equals(eg.getTipoComprobante())) {
				tipoComprobante = "Nómina";
			} else {
				tipoComprobante = "Pago";
			}
		}
		// Obtener la configuración de la plantilla
		JSONObject jsonplantilla;
		// Lookup order is the catalog key, then the data-access key, then the built-in "Def_CFDI".
		// An empty object for the category counts as absent. When the category exists but the
		// option does not, the assertion fails instead of falling through.
		JSONObject config = cfdiService.jsonObjetoPorClave("__270__");
		// Both configurations are fetched up front, so both lookups must return an object even
		// when the first one decides.
		JSONObject config2 = coFacService.findJsonObjectByName("__120__");
		String plantilla;
		// Example: with {"Factura":{"1":"FacA","2":"FacB"}} in the first configuration, opcion "2"
		// gives FacB and no opcion gives FacA.
		if (config.has(tipoComprobante) && config.getJSONObject(tipoComprobante).length() > 0) {
			jsonplantilla = config.getJSONObject(tipoComprobante);
			// Eclipse's Assert.isTrue throws an unchecked AssertionFailedException that carries
			// this message.
			if (cual != null)
				Assert.isTrue(jsonplantilla.has(cual), "No existe la opción '" + cual + "' en la configuración de plantillas PDF para la empresa");
			else
				Assert.isTrue(jsonplantilla.has("1"), "No existe la opción '1' en la configuración de plantillas PDF para la empresa");
			// With no "opcion" the template defaults to option "1".
			plantilla = jsonplantilla.getString(cual != null ? cual : "1");
		} else if (config2.has(tipoComprobante) && config2.getJSONObject(tipoComprobante).length() > 0) {
			// Same rules as the first branch, with the global wording; for example,
			// {"Pago":{"1":"PagoBase"}} here with no opcion yields PagoBase.
			jsonplantilla = config2.getJSONObject(tipoComprobante);
			if (cual != null)
				Assert.isTrue(jsonplantilla.has(cual), "No existe la opción '" + cual + "' en la configuración de plantillas PDF de manera global");
			else
				Assert.isTrue(jsonplantilla.has("1"), "No existe la opción '1' en la configuración de plantillas PDF de manera global");
			// getString needs a string value, so a number or nested object under the option throws
			// JSONException.
			plantilla = jsonplantilla.getString(cual != null ? cual: "1");
		} else {
			plantilla = "Def_CFDI";
		}
		// The source is fetched by a key built from "__136__" and the chosen name, for example
		// Def_CFDI when neither configuration has the category.
		String source = coFacService.findNameToken(CodeConstants.join("__136__", plantilla));
		// A blank or whitespace-only template source is treated as missing.
		if (StringUtils.trimToNull(source) == null)
			throw new RuntimeException("La plantilla para la generación del PDF no existe: '" + plantilla + "'");
		// This ReaderInputStream encodes the characters as they are read, in the platform default
		// charset.
		final Reader reader = new StringReader(source);
		return new ReaderInputStream(reader);
	}

	/**
	 * Lets subclasses use the same injected DataAccess instance.
	 */
	protected DataAccess getCoFacService() {
		return coFacService;
	}

	/**
	 * Lets subclasses use the same injected CatalogoDao instance.
	 */
	protected CatalogoDao getCfdiService() {
		return cfdiService;
	}
}
