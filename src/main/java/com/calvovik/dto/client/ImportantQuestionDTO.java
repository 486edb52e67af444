/*
 * Serializable holder for a question's subject and the contact it concerns; toString prints the
 * contact's pretty description, or an empty string when no contact is set.
 */
package com.calvovik.dto.client;

import java.io.Serializable;

public class ImportantQuestionDTO implements Serializable
{
  private PersonDTO contact;
  private String subject;
  
  public ImportantQuestionDTO()
  {
  }

  public String toString()
  {
    return "ImportantQuestionDTO{" +
           "contact=" + (contact != null ? contact.getPrettyDescription() : "") +
           ", subject=" + subject +
           '}';
  }
}
