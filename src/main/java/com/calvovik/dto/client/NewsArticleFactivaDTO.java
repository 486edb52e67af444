/*
 * News article record with public source, logo, title, date, author and link fields, and a private
 * paragraph list and language code.
 */
package com.calvovik.dto.client;

import java.util.List;

public class NewsArticleFactivaDTO
{
  public String source;   // aka "publication"
  public String sourceLogoUrl;
  public String title;
  public String publicationDate;
  public String author;
  public String eLink;

  private List<String> paragraphs;
  private String languageCode;
}
