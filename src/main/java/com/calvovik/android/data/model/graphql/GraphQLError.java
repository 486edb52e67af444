/*
 * Both fields are filled by name from the keys of one error object.
 */
package com.calvovik.android.data.model.graphql;

/**
 * One entry of a GraphQL response's "errors".
 */
public class GraphQLError {
    public String errorType;
    public String message;
}
