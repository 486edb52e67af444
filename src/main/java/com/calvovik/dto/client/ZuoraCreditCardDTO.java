/*
 * Carries card, billing address and contact details together with a payment method id and a
 * default flag. Expiration month and year are Integer, so either can be null.
 */
package com.calvovik.dto.client;

public class ZuoraCreditCardDTO {
    private String cardHolderName;
    private String cardNumber;
    private String cardType;
    private Integer expirationMonth;
    private Integer expirationYear;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String country;
    private String email;
    private String phone;
    private String securityCode;
    private String zipCode;
    private String state;
    private String paymentMethodId;
    private Boolean defaultPaymentMethod;

    /**
     * The constructor is private, so only code inside ZuoraCreditCardDTO can create a builder.
     */
    public static class ZuoraCreditCardDTOBuilder {
        /**
         * The outer class has no field named id; its closest field is paymentMethodId, and the
         * builder has no field of that name.
         */
        private String id;
        private String cardHolderName;
        private String cardNumber;
        private String cardType;
        private Integer expirationMonth;
        private Integer expirationYear;
        private String addressLine1;
        private String addressLine2;
        private String city;
        private String country;
        private String email;
        private String phone;
        private String securityCode;
        private String zipCode;
        private String state;
        private Boolean defaultPaymentMethod;

        private ZuoraCreditCardDTOBuilder() {}
    }
}
