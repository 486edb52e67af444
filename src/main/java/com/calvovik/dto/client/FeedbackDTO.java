/*
 * Feedback record whose constants are its three label texts: important, not important, and robot /
 * spam.
 */
package com.calvovik.dto.client;

import java.io.Serializable;

public class FeedbackDTO extends AbstractDTO implements Serializable {
    public final static String FEEDBACK_IMPORTANT = "important";
    public final static String FEEDBACK_REGULAR = "not important";
    public final static String FEEDBACK_ROBOT = "robot / spam";
}
