/*
 * Serves tax calculation reports: getData reads the aplicaPara entry of the map and forwards to
 * exactly one print method of the data service, and getTemplate is not supported. Most branches
 * pass the YearMonth stored under mes. Two of them also check persona or tipo to choose between
 * two methods. The last two pass the Integer anio and the JSONObject valores instead.
 */
package com.belnovio.cofac.facade.reports;

import java.time.YearMonth;
import java.util.Map;

import org.json.JSONObject;

/**
 * Obtiene la información del cálculo del impuestos y lo presenta en forma de reporte
 */
public class MonthlyTaxReport extends ReportDataSource
{

  /**
   * No template is used, and every call throws.
   */
  @Override
  public Object getTemplate(final Map<String, Object> info)
  {
    throw new RuntimeException("Not required");
  }//getTemplate

  //Obtiene el cálculo correspondiente al valor de "aplicaPara"
  @Override
  public Object getData(final Map<String, Object> info)
  {
    // aplicaPara must be present, or toString throws NullPointerException. Its text must match a
    // label exactly, case included, because equals is used.
    final String aplicaPara = info.get("aplicaPara").toString();

    //Se verifica la aplicación del impuesto
    if ("Actividad Empresarial".equals(aplicaPara))
    {
      // In the month branches, mes must hold a YearMonth, or the cast throws ClassCastException.
      return this.getDataService().printMes((YearMonth) info.get("mes"));
    }
    else
    {
      if ("Servicios Profesionales".equals(aplicaPara))
      {
        return this.getDataService().printMesResumen((YearMonth) info.get("mes"));
      }
      else
      {
        if ("Arrendamiento".equals(aplicaPara))
        {
          return this.getDataService().printMesDetalle((YearMonth) info.get("mes"));
        }
        else
        {
          if ("Incorporación Fiscal".equals(aplicaPara))
          {
            return this.getDataService().printMesTotales((YearMonth) info.get("mes"));
          }
          else
          {
            if ("Simplificado de Confianza".equals(aplicaPara))
            {
              // Only the exact value fisica selects printMesAcumulado; any other persona,
              // including none, goes to printMesCompleto.
              if ("fisica".equals(info.get("persona")))
              {
                return this.getDataService().printMesAcumulado((YearMonth) info.get("mes"));
              }
              else
              {
                return this.getDataService().printMesCompleto((YearMonth) info.get("mes"));
              }
            }
            else
            {
              if ("Personas Morales".equals(aplicaPara))
              {
                // Likewise, only tipo coeficiente selects printMesComparativo; for example,
                // Personas Morales with no tipo ends in printMesExtendido.
                if ("coeficiente".equals(info.get("tipo")))
                {
                  return this.getDataService().printMesComparativo((YearMonth) info.get("mes"));
                }
                else
                {
                  return this.getDataService().printMesExtendido((YearMonth) info.get("mes"));
                }
              }
              else
              {
                if ("IVA".equals(aplicaPara))
                {
                  return this.getDataService().printMesContable((YearMonth) info.get("mes"));
                }
                else
                {
                  if ("IEPS".equals(aplicaPara))
                  {
                    return this.getDataService().printMesFiscal((YearMonth) info.get("mes"));
                  }
                  else
                  {
                    if ("ISH".equals(aplicaPara))
                    {
                      return this.getDataService().printMesOperativo((YearMonth) info.get("mes"));
                    }
                    else
                    {
                      if ("A".equals(aplicaPara))
                      {
                        // These two branches ignore mes; they need anio as an Integer and valores
                        // as a JSONObject.
                        return this.getDataService().printJson((Integer) info.get("anio"), (JSONObject) info.get("valores"));
                      }
                      else
                      {
                        if ("ARESICO".equals(aplicaPara))
                        {
                          return this.getDataService().printJsonResumen((Integer) info.get("anio"), (JSONObject) info.get("valores"));
                        }
                        else
                        {
                          // Any label not matched above ends here, with the label shown in the
                          // message.
                          throw new RuntimeException("El cálculo no se reconoce: " + aplicaPara);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }//getData
}//MonthlyTaxReport
