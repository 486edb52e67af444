/*
 * Holds a message being composed: the user's own address, a sender, three recipient lists, a
 * subject and a body.
 */
package com.calvovik.dto.client;

import java.util.ArrayList;
import java.util.List;

public class ComposeModelDTO
{

    String myEmail;

    PersonEmailDTO from;

    /**
     * The recipient lists start empty rather than null, so they can be added to without a null
     * check.
     */
    List<PersonEmailDTO> to = new ArrayList<PersonEmailDTO>();

    List<PersonEmailDTO> cc = new ArrayList<PersonEmailDTO>();

    List<PersonEmailDTO> bcc = new ArrayList<PersonEmailDTO>();

    String subject;

    String body;

}
