/*
 * Known payment-method ids with their display labels; IDS also fixes the order of the radio
 * buttons in PagamentoActivity.
 */
package com.daltarix.utils;

public class PaymentFormat {
    /**
     * Object ids of fixed rows in the Parse class "FormaPagamento".
     */
    public static String cashId = "Hq3mDinh01";
    public static String cardId = "Kc7tCart02";

    public static final String DEFAULT_PAYMENT = cashId;

    public static final String[] IDS = {cashId, cardId};

    /**
     * Any other id, or null, yields an empty label.
     */
    public static String format(String paymentId) {
        if (cashId.equals(paymentId))
            return "Dinheiro";
        if (cardId.equals(paymentId))
            return "Cartão";
        return "";
    }
}
