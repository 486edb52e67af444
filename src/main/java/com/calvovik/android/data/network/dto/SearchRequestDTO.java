package com.calvovik.android.data.network.dto;

/**
 * Declares no fields.
 */
public class SearchRequestDTO {

}
