/*
 * An order for a plan: payment method, plan template, user and org ids, address, card, seat
 * counts, tax rates and amounts in cents, with status, type and subtype enums. Boxed fields may be
 * null, while the int amount and seat count default to 0.
 */
package com.calvovik.dto.client;

public class OrderDTO extends AbstractDTO
{
  private String _paymentMethodId;
  private Double _taxCheckoutRate;
  private String _userId;
  private String _planTemplateId;
  private PlanTemplateDTO _planTemplate;
  private int _totalAmountInCents;
  private int _numUsers;
  private String _orgId;
  private AddressDTO _address;
  private Status _status;
  private boolean _applyChangeNow;
  private Type _type;
  private OrderSubType _orderSubType;
  private Integer _pricePerUnitInCents;
  private Boolean _preview;
  private Integer _creditTaxInCents;
  private Integer _creditTotalInCents;
  private CreditCardDTO _creditCard;
  private Integer _previewTotalPerUnitInCents;
  private Double _taxEstimateRate;
  private Integer _freeSeats;

  public enum Status
  {
    DRAFT,
    SUBMITTED,
    PROCESSED,
    PROCESS_FAILED,
    CANCELLED
  }

  public enum Type
  {
    NEW_PLAN,
    RIQ_CREATED
  }

  public enum OrderSubType
  {
    REGULAR,
    ADD_ON,
    UPGRADE
  }
}
