/*
 * A FieldDTO that describes a metric, with category, example text and three flags that default to
 * false.
 */
package com.calvovik.dto.client;

public class MetricTypeDTO extends FieldDTO
{
  private String metricId;
  private String metricCategory;
  private String description;
  private String example;

  private boolean editable = false;
  private boolean used = false;
  private boolean collision = false;

  /**
   * Returns this class's own metricId instead of FieldDTO's accessor.
   */
  @Override
  public String getMetricId()
  {
    return metricId;
  }
}
