package com.belnovio.cofac.facade.reports;

import com.belnovio.cofac.util.CodeConstants;

import java.io.StringReader;
import java.util.Map;

import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.json.JSONObject;

/**
 * Obtiene la información de una cotización para generar el PDF.
 */
public class QuoteReport extends PdfTemplateProvider
{

  //Recibe un mapa para generar el PDF
  @Override
  public Object getData(final Map<String, Object> info)
  {
    //bean referencia a la información
    final Integer bean = (Integer) info.get("cotizacionId");
    //dataXml resultado del objeto convertido a un XML
    final String dataXml = toXml(this.getDataService().getDocumentText(bean));

    // "cotizacionId" must hold an Integer; the quote data is turned into XML for the report.
    return this.buildReport(dataXml);
  }//getData

  //Obtiene la información de la plantilla con base a la opción indicada.
  @Override
  public Object getTemplate(final Map<String, Object> info)
  {
    //opcion con la opción
    final String opcion = (String) info.getOrDefault("opcion", null);

    //companyConfig con la configuración de la empresa en forma de JSON
    final JSONObject companyConfig = this.getCfdiService().jsonObjetoPorClave("__270__");
    //defaultConfig con la configuración por defecto en formato JSON
    final JSONObject defaultConfig = this.getCoFacService().findJsonObjectByName("__120__");

    //cfg la configuración
    String cfg = "Cotizacion";
    //nombreArchivo con el nombre del archivo
    String nombreArchivo;

    //Verifica si la configuración de la empresa contiene información
    if (companyConfig.has(cfg) && companyConfig.getJSONObject(cfg).length() > 0)
    {
      // Company templates take priority; the global set is read only when the company has no
      // non-empty "Cotizacion" entry.
      final JSONObject plantillas = companyConfig.getJSONObject(cfg);

      // A given option must exist as a key; with no option the key "1" is required. A missing key
      // fails the Assert.
      if (opcion != null)
      {
        Assert.isTrue(plantillas.has(opcion), "No existe la opción '" + opcion + "' en la configuración de plantillas PDF para la empresa");
      }
      else
      {
        Assert.isTrue(plantillas.has("1"), "No existe la opción '1' en la configuración de plantillas PDF para la empresa");
      }

      // Example: option "2" and {"1":"A","2":"B"} gives "B".
      nombreArchivo = plantillas.getString(opcion != null ? opcion : "1");
    }
    else
    {
      //Verifica si existe una configuración por default
      if (defaultConfig.has(cfg) && defaultConfig.getJSONObject(cfg).length() > 0)
      {
        // Same rules as above, applied to the global configuration.
        final JSONObject plantillas = defaultConfig.getJSONObject(cfg);

        if (opcion != null)
        {
          Assert.isTrue(plantillas.has(opcion), "No existe la opción '" + opcion + "' en la configuración de plantillas PDF de manera global");
        }
        else
        {
          Assert.isTrue(plantillas.has("1"), "No existe la opción '1' en la configuración de plantillas PDF de manera global");
        }

        nombreArchivo = plantillas.getString(opcion != null ? opcion : "1");
      }
      else
      {
        // Neither configuration has entries, so the fixed default name is used.
        nombreArchivo = "Def_Cotización";
      }
    }

    //contenidoPlantilla con el contenido de la plantilla
    final String contenidoPlantilla = this.getCoFacService().findNameToken(CodeConstants.join("__136__", nombreArchivo));
    //Verifica que exista una plantilla
    if (StringUtils.trimToNull(contenidoPlantilla) == null)
    {
      // A missing or whitespace-only template stops generation and names the template in the
      // message.
      throw new RuntimeException("La plantilla para la generación del PDF no existe: '" + nombreArchivo + "'");
    }

    //contenidoPlantillaReader contenido de la plantilla en un lector
    final StringReader contenidoPlantillaReader = new StringReader(contenidoPlantilla);
    return new ReaderInputStream(contenidoPlantillaReader);
  }//getTemplate
}//QuoteReport
