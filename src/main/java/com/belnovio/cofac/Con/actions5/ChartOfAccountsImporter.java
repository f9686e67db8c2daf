/*
 * Copies another company's chart of accounts into the session's current company while a
 * ProgressDialog shows progress. The source accounts and a grouping-key value are read inside an
 * isolated session call. A tree is then rebuilt from each account's parent code, flattened with
 * level numbers, and each account is saved through the RecordService. Parent ids come from the ids
 * returned by earlier saves, keyed by account code. The outer finally hides the dialog whether the
 * copy succeeds or throws.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.CuentaContableExcel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class ChartOfAccountsImporter
      implements Runnable {

   ChartOfAccountsImporter(AccountCatalogPanel owner, ProgressDialog progressDialog, EmpresaDto company) {
      this.owner = owner;
      this.progressDialog = progressDialog;
      this.company = company;
   }

   @Override
   public void run() {
      // Pauses half a second before the spin on the dialog's visibility; an interruption only ends
      // the pause early.
      try {
         Thread.sleep(500L);
      } catch(InterruptedException e) {}
      // waits until the progress dialog is shown
      while(!progressDialog.isVisible()) {
      }
      try {
         owner.getSessionContext().startIsolatedCall(company.getId());
         progressDialog.setSubtitle("Obteniendo cuentas contables de la empresa seleccionada...");
         List<CuentaContableDto> cuentas = null;
         String codigoAgrupadorAnterior = null;
         // reads from the source company while its id is set in the session
         try {
            cuentas = owner.getCatalogoDao().findCuentasContables(null, null, -1, -1);
            codigoAgrupadorAnterior = StringUtils.trimToEmpty(owner.getCatalogoDao().nombrePorClave("__030__"));
         } finally {
            owner.getSessionContext().clearCompanyId();
         }
         // An empty source aborts with an exception; the outer finally still hides the dialog, and
         // refresh() is not reached.
         if(cuentas.size() == 0)
            throw new RuntimeException("No se encontraron cuentas para importar");
         // Read again after clearCompanyId, so this value belongs to the current company and is
         // compared with the source's value further down.
         String codigoAgrupadorActual = StringUtils.trimToEmpty(owner.getCatalogoDao().nombrePorClave("__030__"));
         Collections.sort(cuentas, new AccountCodeConverter(this));
         Map<String, CuentaContableTreeDto> cuentasNivelacion = new HashMap();
         // First pass makes one node per account code, turning blank parent and grouping codes
         // into null so later null checks treat them as absent; a repeated code keeps the last
         // node.
         for(CuentaContableDto cuentaActual : cuentas) {
            CuentaContableTreeDto cuenta = CuentaContableTreeDto.toNormal(cuentaActual);
            cuenta.setSubcuentaDeCuenta(StringUtils.trimToNull(cuenta.getSubcuentaDeCuenta()));
            cuenta.setCodigoAgrupador(StringUtils.trimToNull(cuenta.getCodigoAgrupador()));
            cuentasNivelacion.put(cuentaActual.getCuenta(), cuenta);
         }

         List<CuentaContableTreeDto> cuentasArbol = new ArrayList();
         for(CuentaContableDto cuentaActual : cuentas) {
            CuentaContableTreeDto cuenta = cuentasNivelacion.get(cuentaActual.getCuenta());
            // In sorted order, accounts with a parent code are attached under that parent's node,
            // and the rest become roots.
            if(cuentaActual.getSubcuentaDeCuenta() != null) {
               CuentaContableTreeDto padre = cuentasNivelacion.get(cuentaActual.getSubcuentaDeCuenta());
               padre.agregarHijo(cuenta);
            } else {
               cuentasArbol.add(cuenta);
            }
         }
         List<CuentaContableTreeDto> listaCuentas = new ArrayList();
         // Each root is flattened into listaCuentas starting at level 1; the level on each node is
         // later saved as nivel.
         for(CuentaContableTreeDto cuenta : cuentasArbol) {
            CuentaContableExcel.flatten(listaCuentas, cuenta, 1);
         }

         RecordService recordService = owner.getRecordService();
         // Clears the current company's accounts before any copied account is saved.
         recordService.clearCuentasContables();
         if(!codigoAgrupadorActual.equals(codigoAgrupadorAnterior)) {
            recordService.findCuentaContableByCodigo(codigoAgrupadorAnterior);
         }
         progressDialog.setSubtitle((new StringBuilder()).append("Cargando cuentas 0/").append(listaCuentas.size()).toString());
         // The bar counts saved accounts: with 40 accounts the maximum is 40, and the first pass
         // shows 1/40.
         progressDialog.setProgressIndeterminate(false);
         progressDialog.setProgressMaximum(listaCuentas.size());
         Map<String, Integer> ids = new HashMap();
         for(CuentaContableTreeDto cuenta : listaCuentas) {
            progressDialog.setSubtitle((new StringBuilder()).append("Cargando cuentas ").append(ids.size() + 1).append("/").append(listaCuentas.size()).toString());
            progressDialog.setProgress(ids.size() + 1);
            CuentaContableDto dto = new CuentaContableDto();
            dto.setId(0);
            dto.setCuenta(cuenta.getCuenta());
            dto.setNombre(cuenta.getNombre());
            dto.setRegistro(cuenta.getRegistro());
            dto.setInactiva(cuenta.isInactiva());
            dto.setNaturaleza(cuenta.getNaturaleza());
            dto.setTipo(cuenta.getTipo());
            dto.setMayor(cuenta.isMayor());
            // The parent's id must already be in ids, so a parent has to come before its children
            // in listaCuentas; roots get 0.
            dto.setSubcuentaDeId(cuenta.getSubcuentaDeCuenta() != null ? ids.get(cuenta.getSubcuentaDeCuenta()).intValue() : 0);
            dto.setCodigoAgrupador(cuenta.getCodigoAgrupador() != null ? cuenta.getCodigoAgrupador() : "");
            // A missing grouping code is stored with an empty code and name; a present one has its
            // name looked up in the panel's SAT code map.
            dto.setCodigoAgrupadorNombre(cuenta.getCodigoAgrupador() != null ? owner.getSatCodes().get(cuenta.getCodigoAgrupador()).getNombre() : "");
            dto.setNivel(cuenta.getNivel());
            int id = recordService.saveCuentaContable(dto);
            ids.put(dto.getCuenta(), Integer.valueOf(id));
            progressDialog.setSubtitle((new StringBuilder()).append("Cargando cuentas ").append(ids.size() + 1).append("/").append(listaCuentas.size()).toString());
         }

         // Runs only if every account was saved; an exception skips it and propagates after the
         // dialog is hidden.
         owner.refresh();
      } finally {
         progressDialog.hideProgress();
      }
   }

   final ProgressDialog progressDialog;
   final EmpresaDto company;
   final AccountCatalogPanel owner;
}
