/*
 * A template saved per user and data source, with a subject and a body; shortcuts is a set, so
 * each shortcut is held only once.
 */
package com.calvovik.dto.client;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A text template the user inserts while composing, found by its shortcuts.
 */
@Getter
@Setter
public class EmailTemplateDTO {
    private String templateId;
    private String userId;
    private String datasourceId;
    private Set<String> shortcuts;
    private String subject;
    private String body;
}
