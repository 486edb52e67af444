/*
 * A comment on a call: its body text, the remote number, and the profiles and teams it mentions or
 * whether it mentions everyone.
 */
package com.calvovik.dto.client;

import java.util.Set;

public class CallCommentDTO {

    private String bodyText;
    private String remotenumber;
    private Set<String> mentionedProfileIds;
    private Set<String> mentionedTeamIds;
    private boolean mentionedAll;
    
    /** Empty Constructor */
    public CallCommentDTO() {}
}
