/*
 * Declares an empty class with no fields or methods, so an instance carries no data.
 */
package com.calvovik.android.data.model;

public class SignalInsightFeedbackRequestBodyDTO {
}
