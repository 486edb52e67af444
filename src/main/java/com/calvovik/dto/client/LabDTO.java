/*
 * Plain holder for a title, a description and a riqex string.
 */
package com.calvovik.dto.client;

public class LabDTO extends AbstractDTO {
    private String description;
    private String riqex;
    private String title;
}
