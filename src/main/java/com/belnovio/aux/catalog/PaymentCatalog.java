/*
 * Defines fixed code/description pairs for payment forms and payment methods as shared static
 * constants. Every one of them is registered in a single DescriptionCatalog when the class
 * initialises. Hand-picked subsets are exposed as lists that hold the same instances as the
 * registry. A new constant reaches the registry only through its own add call, and appears in a
 * list only if that method names it.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

import java.util.Arrays;
import java.util.List;

public class PaymentCatalog {
    public static final NamedDescription CASH = new NamedDescription("01", "Efectivo");
    public static final NamedDescription CHECK = new NamedDescription("02", "Cheque");
    public static final NamedDescription TRANSFER = new NamedDescription("03", "Transferencia");
    public static final NamedDescription CREDIT_CARD = new NamedDescription("04", "Tarjetas de crédito");
    public static final NamedDescription E_WALLET = new NamedDescription("05", "Monederos electrónicos");
    public static final NamedDescription E_MONEY = new NamedDescription("06", "Dinero electrónico");
    public static final NamedDescription DIGITAL_CARD = new NamedDescription("07", "Tarjetas digitales");
    public static final NamedDescription FOOD_VOUCHER = new NamedDescription("08", "Vales de despensa");
    public static final NamedDescription GOODS = new NamedDescription("09", "Bienes");
    public static final NamedDescription SERVICE = new NamedDescription("10", "Servicio");
    public static final NamedDescription THIRD_PARTY_ACCOUNT = new NamedDescription("11", "Por cuenta de tercero");
    public static final NamedDescription PAYMENT_IN_KIND = new NamedDescription("12", "Dación en pago");
    public static final NamedDescription SUBROGATION = new NamedDescription("13", "Pago por subrogación");
    public static final NamedDescription CONSIGNMENT = new NamedDescription("14", "Pago por consignación");
    public static final NamedDescription FORGIVENESS = new NamedDescription("15", "Condonación");
    public static final NamedDescription CANCELLATION = new NamedDescription("16", "Cancelación");
    public static final NamedDescription COMPENSATION = new NamedDescription("17", "Compensación");
    /**
     * The codes jump from "17" to "28" here. DEBIT_CARD and SERVICE_CARD are missing from
     * getPaymentForms and appear only in getLimitedPaymentForms.
     */
    public static final NamedDescription DEBIT_CARD = new NamedDescription("28", "Tarjeta de débito");
    public static final NamedDescription SERVICE_CARD = new NamedDescription("29", "Tarjeta de servicio");
    /**
     * Its description is the text "NA", which is also the code of NOT_APPLICABLE. Code "98" and
     * code "NA" are therefore two separate entries that read alike.
     */
    public static final NamedDescription UNSPECIFIED_98 = new NamedDescription("98", "NA");
    public static final NamedDescription OTHER = new NamedDescription("99", "Otros");

    public static final NamedDescription NOT_APPLICABLE = new NamedDescription("NA", "No Aplica");

    public static final NamedDescription SINGLE_PAYMENT = new NamedDescription("PUE", "Pago en una sola exhibición");
    public static final NamedDescription DEFERRED_PAYMENT = new NamedDescription("PPD", "Pago en parcialidades o diferido");


    /**
     * The static block below must follow this field and every constant. Static initialisers run
     * top to bottom, so the constants have to exist before add receives them.
     */
    public static final DescriptionCatalog REGISTRY = new DescriptionCatalog();

    static {
        REGISTRY.add(CASH);
        REGISTRY.add(CHECK);
        REGISTRY.add(TRANSFER);
        REGISTRY.add(CREDIT_CARD);
        REGISTRY.add(E_WALLET);
        REGISTRY.add(E_MONEY);
        REGISTRY.add(DIGITAL_CARD);
        REGISTRY.add(FOOD_VOUCHER);
        REGISTRY.add(GOODS);
        REGISTRY.add(SERVICE);
        REGISTRY.add(THIRD_PARTY_ACCOUNT);
        REGISTRY.add(PAYMENT_IN_KIND);
        REGISTRY.add(SUBROGATION);
        REGISTRY.add(CONSIGNMENT);
        REGISTRY.add(FORGIVENESS);
        REGISTRY.add(CANCELLATION);
        REGISTRY.add(COMPENSATION);
        REGISTRY.add(DEBIT_CARD);
        REGISTRY.add(SERVICE_CARD);
        REGISTRY.add(UNSPECIFIED_98);
        REGISTRY.add(OTHER);
        REGISTRY.add(NOT_APPLICABLE);

        // The payment methods share REGISTRY with the payment forms above. Only the list methods
        // below keep the two groups apart.
        REGISTRY.add(SINGLE_PAYMENT);
        REGISTRY.add(DEFERRED_PAYMENT);
    }

    /**
     * Each call builds a new fixed-size list through Arrays.asList, holding 19 entries in code
     * order. DEBIT_CARD, SERVICE_CARD and NOT_APPLICABLE are left out. Calling set on the list
     * replaces an element, but add or remove throws UnsupportedOperationException.
     */
    public static List<NamedDescription> getPaymentForms() {
        return Arrays.asList(CASH, CHECK, TRANSFER, CREDIT_CARD, E_WALLET, E_MONEY, DIGITAL_CARD, FOOD_VOUCHER, GOODS, SERVICE, THIRD_PARTY_ACCOUNT, PAYMENT_IN_KIND, SUBROGATION, CONSIGNMENT, FORGIVENESS, CANCELLATION, COMPENSATION, UNSPECIFIED_98, OTHER);
    }

    /**
     * Holds 11 entries. It drops "07", "09" through "17" and "98", and adds "28", "29" and "NA",
     * with NOT_APPLICABLE placed last after OTHER.
     */
    public static List<NamedDescription> getLimitedPaymentForms() {
        return Arrays.asList(CASH, CHECK, TRANSFER, CREDIT_CARD, E_WALLET, E_MONEY, FOOD_VOUCHER, DEBIT_CARD, SERVICE_CARD, OTHER, NOT_APPLICABLE);
    }

    public static List<NamedDescription> getPaymentMethods() {
        return Arrays.asList(SINGLE_PAYMENT, DEFERRED_PAYMENT);
    }

    /**
     * Returns the same two entries, in the same order, as getPaymentMethods, but in a separate
     * list on each call.
     */
    public static List<NamedDescription> getPaymentMethodsAlt() {
        return Arrays.asList(SINGLE_PAYMENT, DEFERRED_PAYMENT);
    }
}
