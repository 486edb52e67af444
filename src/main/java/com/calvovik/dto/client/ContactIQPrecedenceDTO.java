package com.calvovik.dto.client;

import java.util.Date;
import java.util.List;

/**
 * Records one action on a contact property: the user and email involved, which property, its
 * sources and when.
 */
public class ContactIQPrecedenceDTO
{

    private String action;

    private String email;

    private String propertyName;

    private List<String> sources;

    private Date timestamp;

    private String userId;

}
