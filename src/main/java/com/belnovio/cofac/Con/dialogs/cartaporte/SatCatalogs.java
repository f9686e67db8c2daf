/*
 * Keeps one cached result per catalog query, plus two maps indexed by clave that are built from
 * the cached lists. Queries that go through DataAccess sort by e.clave. Queries that go through
 * CatalogoDao sort by e.nombre, except the tax list, which is fetched by key. The two clear
 * methods reset only the CatalogoDao-backed lists. The DataAccess lists and both maps therefore
 * stay cached for the life of the object.
 */
package com.belnovio.cofac.Con.dialogs.cartaporte;

import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.GrupoAtributoProductoDto;
import com.belnovio.cofac.dto.global.cfdi.FraccionArancelariaSatDto;
import com.belnovio.cofac.dto.global.cfdi.MaterialPeligrosoSatDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioCartaPorteSatDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadPesoSatDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

// Catalogs are loaded lazily on first access and kept until cleared.
public class SatCatalogs {

  /**
   * Source of every query whose getter sorts by e.clave.
   */
  DataAccess service;
  /**
   * Source of the category, attribute group, supplier and invoice tax queries.
   */
  CatalogoDao queryService;

  List<ProductoServicioSatDto> productServices;
  List<UnidadMedidaSatDto> unitMeasures;

  /**
   * Neither clear method resets these maps, which stays consistent because the lists they are
   * built from are never reset either.
   */
  Map<String, ProductoServicioSatDto> productServicesByKey;
  Map<String, UnidadMedidaSatDto> unitMeasuresByKey;

  List<ProductoServicioCartaPorteSatDto> cartaPorteProductServices;
  List<UnidadPesoSatDto> weightUnits;
  List<MaterialPeligrosoSatDto> hazardousMaterials;
  List<FraccionArancelariaSatDto> tariffFractions;
  List<CategoriaProductoDto> productCategories;
  List<GrupoAtributoProductoDto> attributeGroups;
  List<PersonaDto> suppliers;
  List<ImpuestoDto> invoiceTaxes;

  public SatCatalogs(DataAccess dataAccess, CatalogoDao catalogo) {
    this.service = dataAccess;
    this.queryService = catalogo;
  }

  public DataAccess getService() {
    return this.service;
  }

  public CatalogoDao getQueryService() {
    return this.queryService;
  }

  /**
   * The category, group and supplier lists and the tax list go back to null and are queried again
   * on the next access.
   */
  public void clearCache() {
    this.clearCategoriesAndSuppliers();
    this.invoiceTaxes = null;
  }

  public void clearCategoriesAndSuppliers() {
    this.productCategories = null;
    this.attributeGroups = null;
    this.suppliers = null;
  }

  /**
   * A null result is not cached, so the query runs again on the next call. An empty list is cached
   * like any other result. Later calls return the same list object.
   */
  public List<ProductoServicioSatDto> getProductServices() {
    if (this.productServices == null) {
      this.productServices =
          this.service.findProductosServicio(
              null, CollectionUtils.toList(Order.asc("e.clave")), -1, -1);
    }
    return productServices;
  }

  public List<UnidadMedidaSatDto> getUnitMeasures() {
    if (this.unitMeasures == null) {
      this.unitMeasures =
          this.service.findUnidadesMedida(
              null, CollectionUtils.toList(Order.asc("e.clave")), -1, -1);
    }
    return unitMeasures;
  }

  /**
   * Collectors.toMap throws IllegalStateException when two entries share a clave, and getClave
   * throws NullPointerException on a null element. Either way the field stays null while the list
   * stays cached, so every later call fails the same way.
   */
  public Map<String, ProductoServicioSatDto> getProductServicesByKey() {
    if (this.productServicesByKey == null) {
      this.productServicesByKey =
          this.getProductServices().stream()
              .collect(
                  Collectors.toMap(ProductoServicioSatDto::getClave, productService -> productService));
    }
    return this.productServicesByKey;
  }

  /**
   * Same duplicate-key and null-element rules as getProductServicesByKey.
   */
  public Map<String, UnidadMedidaSatDto> getUnitMeasuresByKey() {
    if (this.unitMeasuresByKey == null) {
      this.unitMeasuresByKey =
          this.getUnitMeasures().stream()
              .collect(Collectors.toMap(UnidadMedidaSatDto::getClave, unitMeasure -> unitMeasure));
    }
    return this.unitMeasuresByKey;
  }

  public List<ProductoServicioCartaPorteSatDto> getCartaPorteProductServices() {
    if (cartaPorteProductServices == null) {
      this.cartaPorteProductServices =
          this.service.findProductosServicioCartaPorte(
              null, CollectionUtils.toList(Order.asc("e.clave")), -1, -1);
    }
    return this.cartaPorteProductServices;
  }

  public List<UnidadPesoSatDto> getWeightUnits() {
    if (weightUnits == null) {
      this.weightUnits =
          this.service.findUnidadesPeso(null, CollectionUtils.toList(Order.asc("e.clave")), -1, -1);
    }
    return this.weightUnits;
  }

  public List<MaterialPeligrosoSatDto> getHazardousMaterials() {

    if (this.hazardousMaterials == null) {
      this.hazardousMaterials =
          this.service.findMaterialesPeligrosos(
              null, CollectionUtils.toList(Order.asc("e.clave")), -1, -1);
    }
    return this.hazardousMaterials;
  }

  public List<FraccionArancelariaSatDto> getTariffFractions() {
    if (tariffFractions == null) {
      this.tariffFractions =
          this.service.findFraccionesArancelarias(
              null, CollectionUtils.toList(Order.asc("e.clave")), -1, -1);
    }
    return tariffFractions;
  }

  /**
   * Ordered by e.nombre rather than e.clave, and reset by clearCategoriesAndSuppliers.
   */
  public List<CategoriaProductoDto> getProductCategories() {
    if (this.productCategories == null) {
      this.productCategories =
          this.queryService.findCategoriasProducto(
              null, CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
    }
    return productCategories;
  }

  public List<GrupoAtributoProductoDto> getAttributeGroups() {
    if (this.attributeGroups == null) {
      this.attributeGroups =
          this.queryService.findGruposAtributoProducto(
              null, CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
    }
    return this.attributeGroups;
  }

  /**
   * Loads only persons whose proveedor flag is true. A supplier added later appears only after one
   * of the clear methods resets this list.
   */
  public List<PersonaDto> getSuppliers() {
    if (this.suppliers == null) {
      this.suppliers =
          this.queryService.findPersonas(
              FilterBuilders.eq("e.proveedor", Boolean.TRUE),
              CollectionUtils.toList(Order.asc("e.nombre")),
              -1,
              -1);
    }
    return this.suppliers;
  }

  /**
   * Uses the same "Factura" key that InvoiceConfigPage returns as its catalog key. Only clearCache
   * resets this list; clearCategoriesAndSuppliers does not.
   */
  public List<ImpuestoDto> getInvoiceTaxes() {
    if (this.invoiceTaxes == null) {
      this.invoiceTaxes = this.queryService.listImpuestosPorClave("Factura");
    }
    return this.invoiceTaxes;
  }
}
