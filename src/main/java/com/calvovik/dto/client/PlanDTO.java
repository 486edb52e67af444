/*
 * Holds an organization's subscription plan: its template, limits, start, end and grace dates,
 * tryout window, billing ids, status and expiry or cancellation flags. Feature names are kept both
 * as a set and as a key-value map. Expiring-notice behavior is chosen by ExpiringNotificationType.
 */
package com.calvovik.dto.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlanDTO extends AbstractDTO implements HasFeaturesDTO {

    /**
     * A duration of 0 is the marker for a plan that never ends. UNLIMITED_MAX_NUM_USERS plays the
     * same role for the user limit.
     */
    public static final int UNLIMITED_DURATION = 0;
    public static final int UNLIMITED_MAX_NUM_USERS = -1;

    public static enum ExpiringNotificationType {
        NOTICE_WITH_INVOICE,
        NOTICE_ONLY
    }

    @Deprecated
    public static enum PlanOriginDTO {
        WEB,
        INVOICE,
        ORG62
    }

    public static enum Status {
        ACTIVE,
        DELETED,
        FUTURE
    }

    /**
     * The default length for a trial plan, in whatever unit the duration is measured.
     */
    public static final int DEFAULT_TRIAL_DURATION = 30;

    private Set<String> _features = new HashSet<String>();

    private Map<String, String> _featuresMap = new HashMap<String, String>();

    private String _orgId;
    private PlanTemplateDTO _planTemplate;
    private String _recurlySubscriptionId;
    private int _duration;
    private int _maxNumUsers;  // -1 = unlimited
    private int _maxIntegrations;
    private String _planTemplateId;
    private Long _startDate;
    private Long _endDate;
    private Long _graceEndDate;
    private Long _planTryoutStartDate;
    private Long _planTryoutEndDate;
    private String _planTryoutTemplateId;

    private PlanOriginDTO _planOrigin;

    //zuora fields
    private String _zuoraSubscriptionId;
    private String _zuoraRatePlanId;
    private List<String> paymentMethodIds;
    private String defaultPaymentMethodId;


    private Status _status;
    private AuditTrailDTO _auditTrail;

    /**
     * Holds the day counts for which no expiring notice is sent.
     */
    private Set<Integer> _daysExpiringNoteBlacklist;
    private Integer _freeSeats;
    private Integer _pricePerUnitInCents;
    private boolean _expired;
    private boolean _cancelled;
    private ExpiringNotificationType _expiringNotificationType;

    public boolean isExpired() {
        return _expired;
    }

    public boolean isCancelled() {
        return _cancelled;
    }
}
