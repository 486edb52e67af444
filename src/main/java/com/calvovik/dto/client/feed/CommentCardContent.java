package com.calvovik.dto.client.feed;

import com.calvovik.dto.client.SocialActionDTO;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class CommentCardContent extends CommentableCardContent {
    /**
     * Empty lists by default, so equals and hashCode can call likes and extraURNs without null
     * checks unless a null is set later.
     */
    private List<SocialActionDTO> likes = Collections.emptyList();
    // We want to lazily load the text info on the comments, to avoid increasing the size of
    // every feeds request drastically. Initially, we can return the totalCommentCount, along
    // with the URNs needed to retrieve said comments. Then, if the user chooses to view
    // the comments of a card, they can use said URNs to retrieve the comments.
    private List<String> extraURNs = Collections.emptyList();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Also compares eventKey and mainText through CardContent.equals.
        if (!super.equals(o)) return false;

        CommentCardContent that = (CommentCardContent) o;

        if (commentCount != that.commentCount) return false;
        if (!likes.equals(that.likes)) return false;
        // Compared null-safely, because the inherited comments field has no
        // default.
        if (!Objects.equals(comments, that.comments)) return false;
        if (!extraURNs.equals(that.extraURNs)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + likes.hashCode();
        result = 31 * result + Objects.hashCode(comments);
        // Folds the 64-bit count into an int the same way Long.hashCode does, for example 2^32 + 1
        // gives 1 ^ 1 = 0.
        result = 31 * result + (int) (commentCount ^ commentCount >>> 32);
        result = 31 * result + extraURNs.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "CommentCardContent{" +
               "likes=" + likes +
               ", comments=" + comments +
               ", commentCount=" + commentCount +
               ", extraURNs=" + extraURNs +
               '}';
    }
}
