/*
 * Describes a reusable plan: its status, plan type, features as a set and a map, pretty
 * description, external plan code, integration limit, cycle length and unit price.
 */
package com.calvovik.dto.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 Just a place to store plan information.
 */
public class PlanTemplateDTO extends AbstractDTO implements HasFeaturesDTO {

    public static enum Status {
        ACTIVE,
        INACTIVE
    }

    public static enum PlanType {
        TRIAL("Trial"),
        BUSINESS("Business"),
        TEST("Test"),
        MONTHLY_BUSINESS("Monthly Business"),
        SALESFORCE("Salesforce"),
        STARTER("Starter"),
        MONTHLY_STARTER("Monthly Starter"),
        GROWTH("Growth"),
        MONTHLY_GROWTH("Monthly Growth");

        private String _prettyName;

        private PlanType(String prettyName) {
            _prettyName = prettyName;
        }

        /**
         * Returns the display name rather than the constant name. For example, MONTHLY_BUSINESS
         * prints as "Monthly Business", so valueOf cannot parse toString's output.
         */
        @Override
        public String toString() {
            return _prettyName;
        }
    }

    private Status status;
    private Set<String> features = new HashSet<String>();
    private Map<String, String> featuresMap = new HashMap<String, String>();
    private PlanType planType;
    private String prettyDescription;
    private String _externalPlanCode;
    /**
     * maxIntegrations and pricePerUnitInCents are primitives that default to 0, while
     * totalMonthsPerCycle may be null.
     */
    private int maxIntegrations;
    private Integer totalMonthsPerCycle;
    private int pricePerUnitInCents;
}
