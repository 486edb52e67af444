/*
 * Deprecated channel namespaces used by UserMessageDTO: user, organization and list.
 */
package com.calvovik.dto.client.umq;

@Deprecated
public enum ChannelNamespaceDTO {
    USER,
    ORGANIZATION,
    LIST
}
