package com.belnovio.cofac.facade.reports;

import java.util.Map;

/**
 * Obtiene la información de una orden para generar el reporte.
 */
public class OrderReport extends ReportDataSource
{

  //Este reporte no requiere plantilla
  @Override
  public Object getTemplate(Map<String, Object> info)
  {
    throw new RuntimeException("Not required");
  }//getTemplate

  //Obtiene los datos de la orden indicada en el mapa
  @Override
  public Object getData(Map<String, Object> info)
  {
    //bean con el id de la orden
    final Integer bean = (Integer) info.get("ordenId");
    // "ordenId" must hold an Integer; another type throws ClassCastException.
    return this.getDataService().printPorId(bean);
  }//getData
}//OrderReport
