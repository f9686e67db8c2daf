package com.belnovio.cofac.facade.reports;

import java.util.Map;

/**
 * Clase abstracta que retira temporalmente el "linkListener" del mapa mientras se obtienen los datos.
 */
public abstract class AbstractReport extends ReportDataSource
{
  //Este reporte no requiere plantilla
  @Override
  public Object getTemplate(Map<String, Object> info)
  {
    throw new RuntimeException("Not required");
  }//getTemplate

  //Retira el linkListener del mapa, delega al método abstracto y lo vuelve a colocar
  @Override
  public Object getData(Map<String, Object> info)
  {
    //linkListener retirado temporalmente del mapa
    Object linkListener = null;

    // A key mapped to null is removed and not put back.
    if (info.containsKey("linkListener"))
    {
      linkListener = info.remove("linkListener");
    }

    // If buildData throws, the removed listener is not put back into the map.
    Object result = this.buildData(info);

    if (linkListener != null)
    {
      info.put("linkListener", linkListener);
    }

    return result;
  }//getData

  //Método abstracto que genera los datos del reporte
  protected abstract Object buildData(final Map<String, Object> info);
}//AbstractReport
