package com.calvovik.dto.client;

import com.calvovik.dto.client.events.EventDisplayMode;
import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;
import com.calvovik.dto.client.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main event payload: a type, a time and a string property map whose keys are the PROP_ constants.
 */
public class EventStubDTO extends AbstractEventStubDTO implements Comparable<EventStubDTO>, UserMessagePayload, UmqValue {


	/**
	 * Always the unique ID of the email.
	 * Can be used to perform additional GMailSourceController calls
	 */
	public static final String PROP_ASSET_VIEW_ID="avid";

	/**
	 * AssetDTO info (list of DispositionAssetDTOS)
	 */
	public final static String PROP_ATTACHMENT_LIST="attachments";

    /**
     * Any attachments from the email
     */
	public final static String PROP_HAS_ATTACHMENTS="has_attachments";


	/**
	 * For EventType.FIELD events mean who changed it.
	 */
	public final static String PROP_CONTRIBUTING_USER_ID="uid";

    /**
     * For EventType.CALL events, this is the external phone number
     */
	public final static String PROP_FROM="from";

    /**
     * Comma-separated kids of the recipients, read by getToKids.
     */
    public final static String PROP_TO="to";


	public final static String PROP_SUBJECT = "SUBJECT";

	public final static String PROP_BODYSUMMARY="BODYSUMMARY";


	/**
	 * Holds the name of a FieldChangeOperation.
	 */
	public final static String PROP_FIELD_OPERATION = "oper";
	public final static String PROP_FIELD_VALUE = "fv";

	public final static String PROP_FIELD_FILE_NAME="ffn";


	public final static String PROP_FIELD_SERIALIZED_DISPLAY_STRINGS = "fsds";
	/**
	 * Display name of the contributor field.
	 */
	public final static String PROP_FIELD_NAME="fn";
	public final static String PROP_FIELD_DATA_TYPE = "ft";
	public final static String PROP_FIELD_TYPE = "fy";


	public static final String PROP_BODY = "body";
	public static final String PROP_BCC = "bcc";
	public static final String PROP_CC = "cc";


	public final static String PROP_INTEGRATION_APP_INSTANCE_ID = "iaiid";

	public final static String PROP_HEADER_EMAIL_LIST = "hml";
	public final static String PROP_HEADER_SENDER = "hsndr";

	public final static String PROP_IS_MANUAL = "man";

    public final static String PROP_EVENT_ROW_KEY = "rk";

    /**
     * cmm - Comment, as json. See {@link SocialActionDTO}
     */
    public final static String PROP_COMMENT_MODEL = "cmm";


    /**
     * Used on collapsed events: the type of the events folded in, and how many there are.
     */
    public final static String PROP_COLLAPSED_TYPE = "clpet";
    public final static String PROP_COLLAPSED_COUNT = "clpec";

	private static final long serialVersionUID = 3483351993053626L;

    /**
     * Used by ios to display the first view
     * to display (per iOS team "social part" of UX)
     */
    private EventDisplayMode displayMode = EventDisplayMode.Mini;

	/**
	 * Body locator info (see BlobStoreController)
	 */
	private String bodyResourceId;


	/**
	 * Returns the key/values that make up the event.
	 *
	 * Modifiable.
	 */
	Map<String,String> props = new HashMap<String,String>();

    /**
     * Determines if an email, meeting or phone call has
     * been read yet
     */
    private boolean unread = false;

    /**
     * Determines if an event can be shared. Based on the 3
     * sharing types (private, shared, grand-fathered)
     */
    private boolean contentSharable = false;

    /**
     * Determine if an event has been shared.
     */
    private boolean shared = false;

    @Deprecated
    private Map<String,Set<String>> collapsedEventKeysToUserUUIDsMap = new HashMap<>();

    private List<String> collapsedEventKeys = new ArrayList<>();

    private List<SocialActionDTO> socialActions = new ArrayList<>();

    private List<EventStubDTO> threadedEvents = new ArrayList<>();

    private String authorKeyId;

    private boolean maybeMine;
    private boolean mine;
    private boolean future;

    private EventContributionViewDTO.ContributionType contributionType;

    public Map<String, String> getProps() {
		return props;
	}

    private long totalNumberOfChildren = 0;
    private boolean moreChildrenToFetch = false;


	/**
	 * Sorts newest first, like EventDeletionStubDTO. Equal times compare as 0.
	 */
	@Override
	public int compareTo(EventStubDTO o) {
		if(o.time < time) { return -1; }
		if(o.time == time) { return 0; }
		return 1;
	}

	public EventContributionViewDTO.ContributionType getContributionType() {
        return contributionType;
    }

    public boolean isMine() {
        return mine;
	}

    public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("EventStubDTO [time=");
		builder.append(time);
		builder.append(", ");
		if (type != null) {
			builder.append("type=");
			builder.append(type);
			builder.append(", ");
		}
		if (props != null) {
			builder.append("props=");
			builder.append(props);
		}
		builder.append("]");
		return builder.toString();
	}

	public String getBodyResourceId() {
		return bodyResourceId;
	}

	/**
	 * Returns null when there is no from property.
	 */
	public String getFromKid() {return getProps().get(PROP_FROM); }

	/** Returns a set of kids read from the to prop's kids */
	public Set<String> getToKids() {
		return kidsFromCSV(PROP_TO);
	}

	/**
	 * Always returns a new mutable set, empty when the property is missing or empty. Duplicates
	 * collapse. Spaces are kept, so "a, b" gives "a" and " b". Empty pieces inside the list, as in
	 * "a,,b", come back as "".
	 */
	public Set<String> kidsFromCSV(String key) {
		String value = getProps().get(key);
		if (StringUtil.isNullOrEmpty(value)) return new HashSet<String>();
		return new HashSet<String>(Arrays.asList(value.split(",")));
	}

    public List<SocialActionDTO> getSocialActions() {
        return socialActions;
    }

    public void setSocialActions(final List<SocialActionDTO> socialActions) {
        this.socialActions = socialActions;
    }

    /**
     * Host app {RIQ,SI} may choose how to define their threading logic
     * This will be populated by a threading aggregator.
     */
    public List<EventStubDTO> getThreadedEvents() {
        // Returns the live list, so callers can append to it.
        return threadedEvents;
    }


    public String getAuthorKeyId() {
        return authorKeyId;
    }

    public void setAuthorKeyId(String authorKeyId) {
        this.authorKeyId = authorKeyId;
    }

    public long getTotalNumberOfChildren() {
        return totalNumberOfChildren;
    }

}
