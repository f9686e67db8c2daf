/*
 * Builds HTML error text that explains the account-number format a payment form expects, on the
 * payer (ordenante) side and on the beneficiary side. Both builders collect plain lines and pass
 * them to toHtml, which escapes each line and joins them with line breaks. The rule shown is
 * chosen by comparing the first two characters of formaPago with PaymentFormCatalog names.
 */
package com.belnovio.cofac.util2;

import com.belnovio.aux.catalog.PaymentFormCatalog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class HtmlMessages {

    /**
     * Builds the HTML error message, one escaped line per entry.
     *
     * @param errorLines the error list
     */
    public static String toHtml(List<String> errorLines) {
        final StringBuilder errores = new StringBuilder();
        errores.append("<html><body>");
        // A break goes only between lines; an empty list yields just "<html><body></body></html>".
        for (int i = 0; i < errorLines.size(); i++) {
            if (i > 0) {
                errores.append("<br>");
            }
            // Escaping keeps characters such as "<" or "&" in the text from being read as markup.
            errores.append(StringEscapeUtils.escapeHtml4(errorLines.get(i)));
        }
        errores.append("</body></html>");
        return errores.toString();
    }

    public static String buildPayerFormatMessage(String formaPago, String nombreOrdenante) {
        final List<String> errores = new ArrayList<>();
        errores.add(String.format("La %s (ordenante) no cumple con el formato especificado en el catálogo c_FormaPago del SAT.",
                nombreOrdenante));
        errores.add(String.format("Este formato para '%s' debe ser: ", formaPago));
        // StringUtils.substring accepts null: a null formaPago gives a null key, which matches no
        // name and falls through to the final else.
        final String clave = StringUtils.substring(formaPago, 0, 2);
        if (PaymentFormCatalog.nominativeCheck.getName().equals(clave)) {
            errores.add("11 o 18 números");
        } else if (PaymentFormCatalog.electronicFundsTransfer.getName().equals(clave)) {
            errores.add("10, 16 o 18 números");
        } else if (PaymentFormCatalog.creditCard.getName().equals(clave) || PaymentFormCatalog.debitCard.getName().equals(clave)) {
            errores.add("16 números");
        } else if (PaymentFormCatalog.electronicWallet.getName().equals(clave)) {
            errores.add("10, 11, 15, 16 o 18 números");
            errores.add("Entre 10 y 50 carácteres combinando números y letras mayúsculas");
        } else if (PaymentFormCatalog.electronicMoney.getName().equals(clave)) {
            errores.add("10 números");
        } else {
            // The fallback adds a full sentence that repeats formaPago, unlike the bare format
            // lines in the other branches.
            errores.add(String.format("El formato para %s debe ser: 15 o 16 números", formaPago));
        }
        return toHtml(errores);
    }

    public static String buildBeneficiaryFormatMessage(String formaPago, String nombreOrdenante) {
        final List<String> errores = new ArrayList<>();
        errores.add(String.format("La %s (beneficiario) no cumple con el formato especificado en el catálogo c_FormaPago del SAT.",
                nombreOrdenante));
        errores.add(String.format("Este formato para '%s' debe ser: ", formaPago));
        final String clave = StringUtils.substring(formaPago, 0, 2);
        // Only electronic funds transfer has its own rule here; every other payment form gets the
        // two alternative formats below.
        if (PaymentFormCatalog.electronicFundsTransfer.getName().equals(clave)) {
            errores.add("10 o 18 números");
        } else {
            errores.add("10, 11, 15, 16 o 18 números");
            errores.add("Entre 10 y 50 carácteres combinando números y letras mayúsculas");
        }
        return toHtml(errores);
    }

}
