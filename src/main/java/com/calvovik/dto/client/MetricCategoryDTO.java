/*
 * A metric category with its own id, name and description.
 */
package com.calvovik.dto.client;

public class MetricCategoryDTO extends AbstractDTO
{
  private String categoryId;
  private String name;
  private String description;
}
