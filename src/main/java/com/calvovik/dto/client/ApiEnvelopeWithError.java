package com.calvovik.dto.client;

/**
 * Envelope that also contains an ApiErrorDTO for error reporting
 */
public class ApiEnvelopeWithError<T> extends APIEnvelope<T>{
    /**
     * Holds error details in addition to the inherited result.
     */
    private ApiErrorDTO apiErrorDTO;

    public ApiErrorDTO getApiErrorDTO() {
        return apiErrorDTO;
    }
}
