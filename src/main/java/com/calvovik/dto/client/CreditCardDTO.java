package com.calvovik.dto.client;

/**
 * This class is for carrying sensitive credit card data in Java.
 */
public class CreditCardDTO
{
    /**
     * Card fields start null or 0; no toString is defined here.
     */
    private String _firstName;
    private String _lastName;
    private String _fullName;
    private String _ccNumber;
    private String _cvv;
    private int _expirationMonth;
    private int _expirationYear;

}
