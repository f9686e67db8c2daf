/*
 * Exports stored CFDIs for each selected company to an output folder on a background thread,
 * updating per-company Swing labels through the owner's setLabelText and setLabelColor helpers.
 * For each company it opens an isolated call on the app context and chooses folder and file-name
 * patterns. It then queries the ingresos, the egresos or both, limited to those issued between
 * fromDate and toDate that have an XML. Each row is exported in turn through CfdiReportUtils. The
 * owner's timer runs for the whole batch.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;

import java.awt.Color;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

class DownloadTask2 implements Runnable {
  final MassExportPanel owner;
  final Map labelsByCompany;
  final Color doneColor;
  final String cfdiFolderPattern;
  final String cfdiNamePattern;
  final boolean includeIngresos;
  final Map ingresoLabels;
  final Date fromDate;
  final Date toDate;
  final boolean includeEgresos;
  final Map egresoLabels;
  final File outputFolder;
  final Color doneLabelColor;

  DownloadTask2(
      MassExportPanel owner,
      Map labelsByCompany,
      Color doneColor,
      String cfdiFolderPattern,
      String cfdiNamePattern,
      boolean includeIngresos,
      Map ingresoLabels,
      Date fromDate,
      Date toDate,
      boolean includeEgresos,
      Map egresoLabels,
      File outputFolder,
      Color doneLabelColor) {
    this.owner = owner;
    this.labelsByCompany = labelsByCompany;
    this.doneColor = doneColor;
    this.cfdiFolderPattern = cfdiFolderPattern;
    this.cfdiNamePattern = cfdiNamePattern;
    this.includeIngresos = includeIngresos;
    this.ingresoLabels = ingresoLabels;
    this.fromDate = fromDate;
    this.toDate = toDate;
    this.includeEgresos = includeEgresos;
    this.egresoLabels = egresoLabels;
    this.outputFolder = outputFolder;
    this.doneLabelColor = doneLabelColor;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void run() {
    try {
      // A short pause before starting; if it is interrupted the trace is printed and the export
      // carries on anyway.
      Thread.sleep(500);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    // startTime is reset and the elapsed label set to 00:00.0 just before the timer starts.
    owner.startTime = System.currentTimeMillis();
    owner.setLabelText(owner.elapsedLabel, "00:00.0");
    owner.timer.start();
    for (EmpresaDto company : owner.selectedCompanies) {
      String error = null;
      // labelsByCompany, ingresoLabels and egresoLabels are all keyed by company id; the status
      // label is painted doneColor as work on the company begins.
      JLabel statusLabel = (JLabel) labelsByCompany.get(company.getId());
      owner.setLabelColor(statusLabel, doneColor);
      try {
        // Each startIsolatedCall is paired with the endIsolatedCall in finally, so the context is
        // released even if this company fails, including when this call itself throws.
        owner.getAppContext().startIsolatedCall(company.getId());
        String cfdiFolderNamePattern = cfdiFolderPattern;
        String cfdiNamePattern = this.cfdiNamePattern;
        // When the company's catalog has key __065__, its own folder and name patterns replace the
        // global ones passed in; a blank folder pattern becomes an empty string, but a blank name
        // pattern becomes null and aborts this company.
        if (owner.getCatalogoDao().existePorClave("__065__")) {
          cfdiFolderNamePattern =
              StringUtils.trimToEmpty(
                  owner.getCatalogoDao().nombrePorClave("__066__"));
          cfdiNamePattern =
              StringUtils.trimToNull(
                  owner.getCatalogoDao().nombrePorClave("__067__"));
          if (cfdiNamePattern == null)
            throw new RuntimeException(
                "La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
        }
        owner.setLabelText(statusLabel, "Consultando información actual en el sistema ...");
        List ingresos = null;
        if (includeIngresos) {
          StatusLabelPair labels = (StatusLabelPair) ingresoLabels.get(company.getId());
          // Both queries use the same filters: fechaExpedicion between fromDate and toDate and
          // e.xml_id not null, ordered ascending by fechaExpedicion; labelOne then shows how many
          // rows came back.
          ingresos =
              owner
                  .getCatalogoDao()
                  .findIngresos(
                      CollectionUtils.toList(
                          FilterFactory.bw("e.fechaExpedicion", fromDate, toDate),
                          FilterFactory.notNull("e.xml_id")),
                      CollectionUtils.toList(Order.asc("e.fechaExpedicion")),
                      -1,
                      -1);
          owner.setLabelText(labels.labelOne, Integer.toString(ingresos.size()));
        }
        List egresos = null;
        if (includeEgresos) {
          StatusLabelPair labels = (StatusLabelPair) egresoLabels.get(company.getId());
          egresos =
              owner
                  .getCatalogoDao()
                  .findEgresos(
                      CollectionUtils.toList(
                          FilterFactory.bw("e.fechaExpedicion", fromDate, toDate),
                          FilterFactory.notNull("e.xml_id")),
                      CollectionUtils.toList(Order.asc("e.fechaExpedicion")),
                      -1,
                      -1);
          owner.setLabelText(labels.labelOne, Integer.toString(egresos.size()));
        }
        IngresoDto ingreso;
        EgresoDto egreso;

        // ingresos
        if (includeIngresos) {
          // This block runs under the same flag as the query above, so ingresos is always set
          // here.
          StatusLabelPair labels = (StatusLabelPair) ingresoLabels.get(company.getId());
          owner.setLabelText(statusLabel, "Procesando ...");
          // Progress reads current/total: with 3 ingresos, labelTwo shows 0/3, then 1/3, 2/3 and
          // 3/3 as each export starts.
          String transform = "/" + Integer.toString(ingresos.size());
          owner.setLabelText(labels.labelTwo, "0" + transform);
          for (int i = 0; i < ingresos.size(); i++) {
            ingreso = (IngresoDto) ingresos.get(i);
            owner.setLabelText(labels.labelTwo, Integer.toString(i + 1) + transform);
            CfdiReportUtils.exportIngreso(
                company,
                ingreso,
                owner.getAppContext(),
                owner.getCatalogoDao(),
                outputFolder,
                cfdiFolderNamePattern,
                cfdiNamePattern,
                false);
          }
        }

        // egresos
        if (includeEgresos) {
          StatusLabelPair labels = (StatusLabelPair) egresoLabels.get(company.getId());
          owner.setLabelText(statusLabel, "Procesando ...");
          String transform = "/" + Integer.toString(egresos.size());
          owner.setLabelText(labels.labelTwo, "0" + transform);
          for (int i = 0; i < egresos.size(); i++) {
            egreso = (EgresoDto) egresos.get(i);
            owner.setLabelText(labels.labelTwo, Integer.toString(i + 1) + transform);
            CfdiReportUtils.exportEgreso(
                company,
                egreso,
                owner.getAppContext(),
                owner.getCatalogoDao(),
                outputFolder,
                cfdiFolderNamePattern,
                cfdiNamePattern,
                false);
          }
        }
      } catch (Exception e) {
        // Any failure stops the remaining exports of this company only; its message is kept for
        // the status label and the loop moves on to the next company.
        e.printStackTrace();
        error = CatalogConstants.errorMessage(e);
      } finally {
        owner.getAppContext().endIsolatedCall();
        // On success the label turns doneLabelColor and reads Terminado; on error it keeps
        // doneColor and shows the message instead.
        if (error == null) {
          owner.setLabelColor(statusLabel, doneLabelColor);
          owner.setLabelText(statusLabel, "Terminado");
        } else {
          owner.setLabelText(statusLabel, error);
        }
        // The running flag is cleared while holding the timer's monitor, once after each company.
        synchronized (owner.timer) {
          owner.running = false;
        }
      }
    }
    // The timer stops only after every company has been processed, whether or not it succeeded.
    owner.timer.stop();
  }
}
