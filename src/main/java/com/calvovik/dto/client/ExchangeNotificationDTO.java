/*
 * Carries one EWS notification: the subscription id, watermark, a more-events flag, a status flag,
 * the account and the subscription events, which the class iterates over. Nested enums map event
 * and id kinds to their EWS element names through toString. EWSNamespaces holds the s, t and m
 * prefixes with their SOAP namespaces, and NamespaceContextImpl exposes that table so XPath
 * queries can resolve those prefixes in EWS responses.
 */
package com.calvovik.dto.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;

public class ExchangeNotificationDTO implements Iterable<ExchangeSubscriptionEventDTO> {
    private String subscriptionID;
    private String watermark;
    private boolean moreEvents;

    private boolean status = false;
    private String account;
    private List<ExchangeSubscriptionEventDTO> events=new ArrayList<ExchangeSubscriptionEventDTO>();


    public ExchangeNotificationDTO() {
    }

    @Override
    public Iterator<ExchangeSubscriptionEventDTO> iterator() {
        // Returns the live list's iterator, so a for-each loop walks events in insertion order and
        // a call to Iterator.remove changes this notification.
        return events.iterator();
    }

    public static enum EventType {
        CREATED("CreatedEvent"),
        DELETED("DeletedEvent"),
        MODIFIED("ModifiedEvent"),
        STATUS("StatusEvent"),
        NEW_EMAIL("NewMailEvent"),
        FREE_BUSY("FreeBusyChangedEvent"),
        MOVED("MovedEvent");

        private final String type;

        private EventType(final String type) {
            this.type = type;
        }

        /**
         * Returns the EWS element name rather than the constant name; for example, MODIFIED prints
         * ModifiedEvent, while name() still gives MODIFIED.
         */
        public String toString() {
            return this.type;
        }
    }


    public static enum IDType {
        FOLDER("FolderId"),
        PARENT_FOLDER("ParentFolderId"),
        ITEM("ItemId");

        private final String type;

        private IDType(final String type) {
            this.type = type;
        }

        public String toString() {
            return this.type;
        }
    }

    /**
     * Pairs an id with its change key and an IDType that says which kind of id it is.
     */
    public static class IDHolder {
        private String id;
        private String changeKey;
        private IDType idType;

    }

    private static final List<String> eventList = new ArrayList<String>();


    /**
     * Enumeration of EWS NameSpaces for ease of use
     */
    public static enum EWSNamespaces {
        SOAP("s", "http://schemas.xmlsoap.org/soap/envelope/"),
        TYPES("t", "http://schemas.microsoft.com/exchange/services/2006/types"),
        MESSAGES("m", "http://schemas.microsoft.com/exchange/services/2006/messages");

        public final String PREFIX;
        public final String NAMESPACE;

        private EWSNamespaces(final String prefix, final String namespace) {
            this.PREFIX = prefix;
            this.NAMESPACE = namespace;
        }

        /**
         * Searches the three constants in order; the types namespace returns "t", and an unmatched
         * or null namespace returns null.
         */
        public static String getPrefix(final String namespace) {
            for (EWSNamespaces ns: EWSNamespaces.values()) {
                if (ns.NAMESPACE.equals(namespace)) {
                    return ns.PREFIX;
                }
            }
            return null;
        }

        /**
         * The reverse lookup: getNamespace("m") returns the messages namespace, and an unknown
         * prefix returns null.
         */
        public static String getNamespace(final String prefix) {
            for (EWSNamespaces ns: EWSNamespaces.values()) {
                if (ns.PREFIX.equals(prefix)) {
                    return ns.NAMESPACE;
                }
            }
            return null;
        }
    }

    /**
     *  A class to provide a namespace context for XPath processing
     *
     */
    public static class NamespaceContextImpl implements NamespaceContext {
        /**
         * The constructor is package-private, so only code in com.calvovik.dto.client can create
         * instances.
         */
        NamespaceContextImpl() {
        }

        @Override
        public String getNamespaceURI(final String prefix) {
            return EWSNamespaces.getNamespace(prefix);
        }

        @Override
        public String getPrefix(final String namespace) {
            return EWSNamespaces.getPrefix(namespace);
        }

        @Override
        public Iterator getPrefixes(final String namespace) {
            // The list always holds exactly one element, so an unmatched namespace gives an
            // iterator that yields a single null rather than an empty one.
            final List<String> prefixes = new ArrayList<String>();
            prefixes.add(EWSNamespaces.getPrefix(namespace));
            return prefixes.iterator();
        }
    }
}
