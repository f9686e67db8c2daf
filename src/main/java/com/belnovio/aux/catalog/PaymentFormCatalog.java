/*
 * Defines the payment-form catalog as one constant per code, registers every constant in a shared
 * DescriptionCatalog at class load, and validates ordering and beneficiary account numbers against
 * each form. Every check funnels into the NamedDescription overloads; the String overloads first
 * resolve a code through the catalog. isBankedForm decides whether an account may appear at all.
 * The two validators then accept blank values, throw for a non-blank account on a non-banked form,
 * and otherwise match the whole value against a digit or character pattern chosen by form.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

// Catalog of payment forms, with the account validation rules for each form
public class PaymentFormCatalog {

  /**
   * Each form pairs a two-digit code with its Spanish description. The codes skip values such as
   * 07, 09 to 11 and 16, so an entry's position in the catalog is not its code.
   */
  public static final NamedDescription cash =
      new NamedDescription("01", "Efectivo");

  public static final NamedDescription nominativeCheck =
      new NamedDescription("02", "Cheque nominativo");

  public static final NamedDescription electronicFundsTransfer =
      new NamedDescription("03", "Transferencia electrónica de fondos");

  public static final NamedDescription creditCard =
      new NamedDescription("04", "Tarjeta de crédito");

  public static final NamedDescription electronicWallet =
      new NamedDescription("05", "Monedero electrónico");

  public static final NamedDescription electronicMoney =
      new NamedDescription("06", "Dinero electrónico");

  public static final NamedDescription mealVoucher =
      new NamedDescription("08", "Vales de despensa");

  public static final NamedDescription dationInPayment =
      new NamedDescription("12", "Dación en pago");

  public static final NamedDescription subrogationPayment =
      new NamedDescription("13", "Pago por subrogación");

  public static final NamedDescription consignmentPayment =
      new NamedDescription("14", "Pago por consignación");

  public static final NamedDescription condonation =
      new NamedDescription("15", "Condonación");

  public static final NamedDescription compensation =
      new NamedDescription("17", "Compensación");

  public static final NamedDescription novation =
      new NamedDescription("23", "Novación");

  public static final NamedDescription confusion =
      new NamedDescription("24", "Confusión");

  public static final NamedDescription debtRemission =
      new NamedDescription("25", "Remisión de deuda");

  public static final NamedDescription prescription =
      new NamedDescription("26", "Prescripción o caducidad");

  public static final NamedDescription satisfactionByCreditor =
      new NamedDescription("27", "A satisfacción del acreedor");

  /**
   * Codes 28 and 29 are banked while the codes just before them are not, so banked status cannot
   * be read from a code range or from catalog position. Only the equality checks in isBankedForm
   * decide it.
   */
  public static final NamedDescription debitCard =
      new NamedDescription("28", "Tarjeta de débito");

  public static final NamedDescription serviceCard =
      new NamedDescription("29", "Tarjeta de servicio");

  public static final NamedDescription advancePaymentApplication =
      new NamedDescription("30", "Aplicación de anticipos");

  public static final NamedDescription intermediaryPayment =
      new NamedDescription("31", "Intermediario pagos");

  /**
   * The only code outside 01 to 31. Because it is not banked, any non-blank account with it throws
   * in both validators, while a blank account passes.
   */
  public static final NamedDescription toBeDefined =
      new NamedDescription("99", "Por definir");

  /**
   * Filled once by the static block below. The String overloads resolve codes against it through
   * DescriptionCatalog.findEntry.
   */
  public static final DescriptionCatalog catalog = new DescriptionCatalog();

  static {
    // This block must stay below the field declarations it reads, because Java runs static
    // initializers in textual order. Entries are added in the same order that listPaymentForms
    // returns.
    catalog.add(cash);
    catalog.add(nominativeCheck);
    catalog.add(electronicFundsTransfer);
    catalog.add(creditCard);
    catalog.add(electronicWallet);
    catalog.add(electronicMoney);
    catalog.add(mealVoucher);
    catalog.add(dationInPayment);
    catalog.add(subrogationPayment);
    catalog.add(consignmentPayment);
    catalog.add(condonation);
    catalog.add(compensation);
    catalog.add(novation);
    catalog.add(confusion);
    catalog.add(debtRemission);
    catalog.add(prescription);
    catalog.add(satisfactionByCreditor);
    catalog.add(debitCard);
    catalog.add(serviceCard);
    catalog.add(advancePaymentApplication);
    catalog.add(intermediaryPayment);
    catalog.add(toBeDefined);
  }

  /**
   * Returns a new fixed-size list on each call, in catalog order. set works, but add and remove
   * throw UnsupportedOperationException.
   */
  public static List<NamedDescription> listPaymentForms() {
    // The order of this list must be kept in step with the static block by hand; no code compares
    // them.
    return Arrays.asList(cash,
                         nominativeCheck,
                         electronicFundsTransfer,
                         creditCard,
                         electronicWallet,
                         electronicMoney,
                         mealVoucher,
                         dationInPayment,
                         subrogationPayment,
                         consignmentPayment,
                         condonation,
                         compensation,
                         novation,
                         confusion,
                         debtRemission,
                         prescription,
                         satisfactionByCreditor,
                         debitCard,
                         serviceCard,
                         advancePaymentApplication,
                         intermediaryPayment,
                         toBeDefined);
  }

  /**
   * Holds the same entries in the same order as listPaymentForms.
   */
  public static List<NamedDescription> listPaymentFormsAlt() {
    // A new payment form has to be added here as well, at the same position, for the two lists to
    // stay identical.
    return Arrays.asList(cash,
                         nominativeCheck,
                         electronicFundsTransfer,
                         creditCard,
                         electronicWallet,
                         electronicMoney,
                         mealVoucher,
                         dationInPayment,
                         subrogationPayment,
                         consignmentPayment,
                         condonation,
                         compensation,
                         novation,
                         confusion,
                         debtRemission,
                         prescription,
                         satisfactionByCreditor,
                         debitCard,
                         serviceCard,
                         advancePaymentApplication,
                         intermediaryPayment,
                         toBeDefined);
  }

  /**
   * Looks the code up in catalog and applies the rule of the NamedDescription overload.
   */
  public static boolean isBankedForm(String sat_code) {
    // Static initialization finishes before this method can run, so catalog is already filled when
    // the code is looked up.
    return isBankedForm(DescriptionCatalog.findEntry(sat_code, catalog));
  }

  // Payment forms that go through a bank account
  public static boolean isBankedForm(NamedDescription form) {

    // Exactly seven forms count as banked: 02, 03, 04, 05, 06, 28 and 29. Every other form,
    // including 99, is not banked, and only banked forms may carry an ordering or beneficiary
    // account.
    return nominativeCheck.equals(form) ||
           electronicFundsTransfer.equals(form) ||
           creditCard.equals(form) ||
           electronicWallet.equals(form) ||
           electronicMoney.equals(form) ||
           debitCard.equals(form) ||
           serviceCard.equals(form);
  }

  /**
   * Resolves the code through catalog and leaves every rule to the NamedDescription overload,
   * including the throw for non-banked forms.
   */
  public static boolean validateOrderingAccount(String sat_code, String value) {
    return validateOrderingAccount(DescriptionCatalog.findEntry(sat_code,
                                                                catalog),
                                   value);
  }

  /**
   * A blank value is valid for every form. A non-blank value on a non-banked form throws instead
   * of returning false, so callers must expect the exception. Otherwise the whole value must match
   * its form's pattern. For example, a nominative check accepts "12345678901" (11 digits) but
   * rejects a 12-digit value.
   */
  public static boolean validateOrderingAccount(NamedDescription form,
                                                String value) {

    // This check comes first, so a blank account never throws, even for a non-banked form.
    if (StringUtils.isBlank(value))
      return true;

    // Only a non-blank value reaches here, so the result depends on the form alone. Code 01 with
    // "123" throws, while code 03 with "123" goes on, fails its pattern and returns false.
    if (!isBankedForm(form) && StringUtils.isNotBlank(value)) {
      throw new RuntimeException("La cuenta ordenante no debe existir cuando " +
                                 "la forma de pago no es bancarizada");
    }

    // Only two lengths are accepted, 11 or 18 digits, so any length from 12 to 17 returns false.
    if (nominativeCheck.equals(form)) {
      return Pattern.matches("[0-9]{11}|[0-9]{18}", value);
    }

    // Accepts exactly 10, 16 or 18 digits. "1234567890123456" (16 digits) passes here, although
    // the beneficiary rule for a transfer rejects it.
    if (electronicFundsTransfer.equals(form)) {
      return Pattern.matches("[0-9]{10}|[0-9]{16}|[0-9]{18}", value);
    }

    // Credit and debit share one rule of exactly 16 digits, so spaces or dashes between digit
    // groups make the value fail.
    if (creditCard.equals(form) || debitCard.equals(form)) {
      return Pattern.matches("[0-9]{16}", value);
    }

    if (electronicWallet.equals(form)) {
      // The last alternative accepts any 10 to 50 uppercase letters, digits or underscores. It
      // therefore also covers every all-digit value of that length, while lowercase letters are
      // rejected.
      return Pattern.matches("[0-9]{10,11}|[0-9]{15,16}|[0-9]{18}|[A-Z0-9_]{10,50}",
                             value);
    }

    // Exactly 10 digits, so an 11-digit value returns false.
    if (electronicMoney.equals(form)) {
      return Pattern.matches("[0-9]{10}", value);
    }

    // Only service card (29) reaches this line, since every other banked form returns above. It
    // requires 15 or 16 digits.
    return Pattern.matches("[0-9]{15,16}", value);
  }

  /**
   * Performs the same lookup as the ordering overload, then leaves every check to the
   * NamedDescription overload.
   */
  public static boolean validateBeneficiaryAccount(String sat_code,
                                                   String value) {
    return validateBeneficiaryAccount(DescriptionCatalog.findEntry(sat_code,
                                                                   catalog),
                                      value);
  }

  /**
   * Blank passes and a non-blank value on a non-banked form throws, as in validateOrderingAccount.
   * Only transfer gets its own pattern; every other banked form shares the wide pattern below.
   */
  public static boolean validateBeneficiaryAccount(NamedDescription form,
                                                   String value) {

    // Checked first, so a blank beneficiary account never throws, whatever the form.
    if (StringUtils.isBlank(value))
      return true;

    // Reached only with a non-blank value. For code 01 with "1234567890", this throws instead of
    // returning false.
    if (!isBankedForm(form) && StringUtils.isNotBlank(value)) {
      throw new RuntimeException("La cuenta beneficiaria no debe existir " +
                                 "cuando la forma de pago no es bancarizada");
    }

    if (electronicFundsTransfer.equals(form)) {
      // Unlike the ordering account, a 16-digit value is rejected here for a transfer.
      return Pattern.matches("[0-9]{10}|[0-9]{18}", value);
    }

    // Any 10 to 50 uppercase letters, digits or underscores pass, which already includes the
    // digit-only alternatives of those lengths.
    return Pattern.matches("[0-9]{10,11}|[0-9]{15,16}|[0-9]{18}|[A-Z0-9_]{10,50}",
                           value);
  }

}
