/*
 * Enumerates twenty customs-document entries, codes 01 to 20, each a NamedDescription with a code,
 * a Spanish description of the document and false. All twenty are added in code order to two
 * catalogs, listOne and listTwo, so the two have identical contents. The class has no methods, and
 * the static block sets up its state once.
 */
package com.belnovio.catalog;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

public class CustomsDocumentTypes {
   /**
    * Codes are two-digit strings with a leading zero, so they compare as text: "01" does not equal
    * "1".
    */
   public static final NamedDescription Pedimento = new NamedDescription("01", "Pedimento", false);
   public static final NamedDescription TemporaryImportAuthorization = new NamedDescription("02", "Autorización de importación temporal", false);
   public static final NamedDescription TemporaryVesselImportAuthorization = new NamedDescription("03", "Autorización de importación temporal de embarcaciones", false);
   /**
    * Descriptions range from a single word to full sentences, and entries 04, 05, 07 and 08 are
    * the longest. Code that shows or stores descriptions cannot assume a short field.
    */
   public static final NamedDescription TemporaryImportForRepair = new NamedDescription("04", "Autorización de importación temporal de mercancías, destinadas al mantenimiento y reparación de las mercancías importadas temporalmente", false);
   public static final NamedDescription SpecialVehicleImportAuthorization = new NamedDescription("05", "Autorización para la importación de vehículos especialmente construidos o transformados, equipados con dispositivos o aparatos diversos para cumplir con contrato derivado de licitación pública", false);
   public static final NamedDescription TemporaryExportNotice = new NamedDescription("06", "Aviso de exportación temporal", false);
   public static final NamedDescription ImmexTransferNotice = new NamedDescription("07", "Aviso de traslado de mercancías de empresas con Programa IMMEX, RFE u Operador Económico Autorizado", false);
   public static final NamedDescription AutopartsNotice = new NamedDescription("08", "Aviso para el traslado de autopartes ubicadas en la franja o región fronteriza a la industria terminal automotriz o manufacturera de vehículos de autotransporte en el resto del territorio nacional", false);
   public static final NamedDescription ContainerImportCertificate = new NamedDescription("09", "Constancia de importación temporal, retorno o transferencia de contenedores", false);
   public static final NamedDescription TransferCertificate = new NamedDescription("10", "Constancia de transferencia de mercancías", false);
   public static final NamedDescription DonationAuthorization = new NamedDescription("11", "Autorización de donación de mercancías al Fisco Federal que se encuentren en el extranjero", false);
   public static final NamedDescription AtaCarnet = new NamedDescription("12", "Cuaderno ATA", false);
   public static final NamedDescription ExchangeLists = new NamedDescription("13", "Listas de intercambio", false);
   public static final NamedDescription TemporaryImportPermit = new NamedDescription("14", "Permiso de Importación Temporal", false);
   public static final NamedDescription MotorhomeImportPermit = new NamedDescription("15", "Permiso de importación temporal de casa rodante", false);
   public static final NamedDescription VesselImportPermit = new NamedDescription("16", "Permiso de importación temporal de\u00a0embarcaciones", false);
   public static final NamedDescription EmergencyDonationRequest = new NamedDescription("17", "Solicitud de donación de mercancías en casos de emergencias o desastres naturales", false);
   public static final NamedDescription ConsolidationNotice = new NamedDescription("18", "Aviso de consolidado", false);
   public static final NamedDescription CrossingNotice = new NamedDescription("19", "Aviso de cruce de mercancias", false);
   /**
    * Code 20 is the last code, and codes run from 01 to 20 with no gaps.
    */
   public static final NamedDescription Other = new NamedDescription("20", "Otro", false);
   /**
    * listOne and listTwo are final, which fixes the references. The static block below fills their
    * contents.
    */
   public static final DescriptionCatalog listOne = new DescriptionCatalog();
   public static final DescriptionCatalog listTwo = new DescriptionCatalog();

   static {
      // Runs once when the class initializes, after every field initializer above, so each
      // constant is already built when it is added. Each constant goes to listOne first and then
      // to listTwo, which keeps both catalogs in code order from 01 to 20.
      listOne.add(Pedimento);
      listTwo.add(Pedimento);
      listOne.add(TemporaryImportAuthorization);
      listTwo.add(TemporaryImportAuthorization);
      listOne.add(TemporaryVesselImportAuthorization);
      listTwo.add(TemporaryVesselImportAuthorization);
      listOne.add(TemporaryImportForRepair);
      listTwo.add(TemporaryImportForRepair);
      listOne.add(SpecialVehicleImportAuthorization);
      listTwo.add(SpecialVehicleImportAuthorization);
      listOne.add(TemporaryExportNotice);
      listTwo.add(TemporaryExportNotice);
      listOne.add(ImmexTransferNotice);
      listTwo.add(ImmexTransferNotice);
      listOne.add(AutopartsNotice);
      listTwo.add(AutopartsNotice);
      listOne.add(ContainerImportCertificate);
      listTwo.add(ContainerImportCertificate);
      listOne.add(TransferCertificate);
      listTwo.add(TransferCertificate);
      listOne.add(DonationAuthorization);
      listTwo.add(DonationAuthorization);
      listOne.add(AtaCarnet);
      listTwo.add(AtaCarnet);
      listOne.add(ExchangeLists);
      listTwo.add(ExchangeLists);
      listOne.add(TemporaryImportPermit);
      listTwo.add(TemporaryImportPermit);
      listOne.add(MotorhomeImportPermit);
      listTwo.add(MotorhomeImportPermit);
      listOne.add(VesselImportPermit);
      listTwo.add(VesselImportPermit);
      listOne.add(EmergencyDonationRequest);
      listTwo.add(EmergencyDonationRequest);
      listOne.add(ConsolidationNotice);
      listTwo.add(ConsolidationNotice);
      listOne.add(CrossingNotice);
      listTwo.add(CrossingNotice);
      // Other is added last to both catalogs, matching its highest code.
      listOne.add(Other);
      listTwo.add(Other);
   }
}
