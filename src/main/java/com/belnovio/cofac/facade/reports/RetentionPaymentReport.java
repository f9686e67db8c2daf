package com.belnovio.cofac.facade.reports;

import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.util.CodeConstants;

import java.io.StringReader;
import java.util.Map;

import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Obtiene la información de una retención por pagos para generar el PDF.
 */
public class RetentionPaymentReport extends ReportDataSource
{

  //configService del Acceso a datos
  @Autowired
  private DataAccess configService;

  //dataService con el acceso a datos
  @Autowired
  private CatalogoDao dataService;

  //Obtiene la información de la plantilla con base a la opción indicada.
  @Override
  public Object getTemplate(final Map<String, Object> info)
  {
    //opcion con la opción de plantilla
    final String opcion = (String) info.getOrDefault("opcion", null);

    //companyConfig con la configuración de la empresa en tipo Json
    final JSONObject companyConfig = dataService.jsonObjetoPorClave("__270__");
    //defaultConfig Valores por default de la configuración
    final JSONObject defaultConfig = configService.findJsonObjectByName("__120__");

    //cfg Configuración
    String cfg = "Retenciones";
    //nombreArchivo con el nombre del archivo
    String nombreArchivo;

    //Verifica si la configuración no esta vacia
    if (companyConfig.has(cfg) && companyConfig.getJSONObject(cfg).length() > 0)
    {
      // Company templates take priority; the global set is read only when the company has no
      // non-empty "Retenciones" entry.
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

      // Example: no option and {"1":"MiPlantilla"} gives "MiPlantilla".
      nombreArchivo = plantillas.getString(opcion != null ? opcion : "1");
    }
    else
    {
      // Same rules as above, applied to the global configuration.
      if (defaultConfig.has(cfg) && defaultConfig.getJSONObject(cfg).length() > 0)
      {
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
        nombreArchivo = "Def_Retenciones";
      }
    }

    //contenidoPlantilla contenido de la plantilla
    final String contenidoPlantilla = configService.findNameToken(CodeConstants.join("__136__", nombreArchivo));
    //Verifica el contenido de la plantilla
    if (StringUtils.trimToNull(contenidoPlantilla) == null)
    {
      // A missing or whitespace-only template stops generation and names the template in the
      // message.
      throw new RuntimeException("La plantilla para la generación del PDF no existe: '" + nombreArchivo + "'");
    }

    //contenidoPlantillaReader contenido leido de la plantilla
    final StringReader contenidoPlantillaReader = new StringReader(contenidoPlantilla);
    return new ReaderInputStream(contenidoPlantillaReader);
  }//getTemplate

  //Recibe un mapa para generar el PDF
  @Override
  public Object getData(final Map<String, Object> info)
  {
    //bean con la información para generar el PDF
    final Object bean = info.get("dto");
    //dataXml con información en formato XML
    String dataXml = null;

    //Verifica el tipo de bean
    if (bean instanceof RetencionPagoEmitidoDto)
    {
      // Any bean that is not an emitido is cast as recibido; a different type throws
      // ClassCastException.
      dataXml = toXml(this.getDataService().getRetencionEmitidaXml((RetencionPagoEmitidoDto) bean));
    }
    else
    {
      dataXml = toXml(this.getDataService().getRetencionRecibidaXml((RetencionPagoRecibidoDto) bean));
    }

    return this.buildReport(dataXml);
  }//getData
}//RetentionPaymentReport
