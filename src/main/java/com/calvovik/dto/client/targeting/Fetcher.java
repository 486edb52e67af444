package com.calvovik.dto.client.targeting;

public interface Fetcher<I, O> {
}
