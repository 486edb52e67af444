/*
 * Fixed set of CRM type constants, each holding its type name string, plus a table from name to
 * constant that is filled when the class loads.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public enum CrmDataTypeEnum {
    ACCOUNT("Account"),
    CONTACT("Contact"),
    EMAIL("Email"),
    LEAD("Lead"),
    OPPORTUNITY("Opportunity"),
    OPPORTUNITY_STAGE("OpportunityStage"),
    OPPORTUNITY_CONTACT_ROLE("OpportunityContactRole"),
    ORGANIZATION("Organization"),
    TASK("Task"),
    TASK_RELATION("TaskRelation"),
    RECORD_TYPE("RecordType"),
    USER_EMAIL_PREFERRED_PERSON("UserEmailPreferredPerson");

    /**
     * Filled once by the static block below; every name is distinct, so no entry overwrites
     * another.
     */
    private static final Map<String, CrmDataTypeEnum> typeByName = new HashMap<String, CrmDataTypeEnum>();

    static {
        // The static block runs after all constants are constructed, so getName already returns a
        // value for each one.
        for (CrmDataTypeEnum cdte : EnumSet.allOf(CrmDataTypeEnum.class)) {
            typeByName.put(cdte.getName(), cdte);
        }
    }

    private final String name;

    private CrmDataTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
