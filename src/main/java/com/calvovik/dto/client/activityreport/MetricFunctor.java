package com.calvovik.dto.client.activityreport;

/**
 * Metrics toolbar:
 *       Number of messages sent = count
 *       Number of messages sent to males = count.strmatch.gender.male
 *
 *       Number of people e-blasted = sum.people
 *       Number of emails opened = sum.opened
 *       Number of campaigns = uniquecount.campaign
 *       Open-rate = (count.actual) / (sum.e-blasted)     note this requires e-blast/send to be an actual deliverable
 *       Click-through-rate = (count.clicked) / (sum.opened)
 *
 *       # people to whom messages were sent = count.distinct.people
 *       Avg # messages sent = (count) / (count.distinct.people)
 *       Avg # rep is secondary user = (count) / (count.distinct.user.secondary user)
 *
 *       Number of messages where gender of all people male = forall.strmatch.gender.male
 *       Number of messages that were responded to = count.people.responded
 *       Response-rate = count.people.responded / count.distinct.people
 *       Conversion rate = count.people.customers / count.people
 *
 *       Size of the network = count.distinct.introducers-introducees
 *       Highest level of status connection = max.highest status.level
 */
public enum MetricFunctor {
    /**
     * The name of each constant appears in ActivityMetricDTO.toString, so renaming a constant
     * changes that output. Adding or reordering constants changes their ordinal values, which
     * matters wherever ordinals are stored.
     */
    SUM, MIN, MAX, LIST, COUNT, UNIQUE, LATEST, STRMATCH, CONVERSION;
}
