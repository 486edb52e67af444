/*
 * T is the type of the data object, and a key missing from the response leaves its field null.
 */
package com.calvovik.android.data.model.graphql;

import java.util.List;

/**
 * The body of a GraphQL response: the result under "data", or the errors under "errors".
 */
public class GraphQLData<T> {
    public T data;
    public List<GraphQLError> errors;
}
