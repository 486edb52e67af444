/*
 * A comment with text, HTML, mention ranges, mentioned profiles and teams, a flag for mentioning
 * everyone, the author's member id and a time. Equality and hashing compare the id, member id,
 * mentioned profile and team ids, and text, leaving out HTML, ranges, the everyone flag and time.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.utils.LangUtil;

import java.util.HashSet;
import java.util.Set;

public class CommentModelDTO extends AbstractDTO{

    public String text;
    public String html;
    /**
     * Starts null, unlike the two mention sets below it, which start empty.
     */
    public Set<AtReferenceRangeDTO> atReferenceRanges;
    public Set<String> mentionedProfileIds = new HashSet<String>();
    public Set<String> mentionedTeamIds = new HashSet<String>();
    public String memberId;
    public boolean mentionedAll = false; // Default to false
    public long time;
    
	public CommentModelDTO() {
    }

	//////////////
	/// SETTERS///
	//////////////
	public void setText(String text) {
		this.text = text;
	}
	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
	public void setMentionedProfileIds(Set<String> mentionedProfileIds) {
		// Stores the caller's set itself, so later changes to that set show through here, and a
		// null argument replaces the empty default.
		this.mentionedProfileIds = mentionedProfileIds;
	}

	public void setMentionedAll(boolean mentionedAll) {
		this.mentionedAll = mentionedAll;
	}
	
	//////////////
    /// GETTERS///
    //////////////
	public String getMemberId() {
		return memberId;
	}
	public Set<String> getMentionedProfileIds() {
		return mentionedProfileIds;
	}
	
	public Set<String> getMentionedTeamIds() {
		return mentionedTeamIds;
	}
	public String getText() {
		return text;
	}

	@Override
    public int hashCode() {
    	// Starts from AbstractDTO's hash, which is the id's hash or the identity hash when there
    	// is no id, then folds in the id again and each compared field, using 31 as the multiplier
    	// and 0 for null.
    	int result = super.hashCode();
		result = 31 * result + ((getId() == null) ?  0 : getId().hashCode());
		result = 31 * result + ((memberId == null) ? 0 : memberId.hashCode());
		result = 31 * result + ((mentionedProfileIds == null) ? 0 : mentionedProfileIds.hashCode());
		result = 31 * result + ((mentionedTeamIds == null ? 0 : mentionedTeamIds.hashCode()));
		result = 31 * result + ((text == null) ? 0 : text.hashCode());
		return result;
    }

    @Override
    public boolean equals(Object o) {
        // Any other type, including null, fails the instanceof test before any field is read.
        return (o instanceof CommentModelDTO &&
                LangUtil.safeEqual(getId(), ((CommentModelDTO) o).getId()) &&
                LangUtil.safeEqual(getMemberId(), ((CommentModelDTO) o).getMemberId()) &&
                LangUtil.safeEqual(getMentionedProfileIds(), ((CommentModelDTO) o).getMentionedProfileIds()) &&
                LangUtil.safeEqual(getMentionedTeamIds(), ((CommentModelDTO) o).getMentionedTeamIds()) &&
                LangUtil.safeEqual(getText(), ((CommentModelDTO) o).getText()));
    }
}
