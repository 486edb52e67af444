package com.calvovik.dto.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups person changes under a list and a member, starting with an empty, non-null persons list.
 */
public class SharingAttentionDTO {
    private String listId;
    private String memberId;
    private String name;
    private List<SharingAttentionPersonChangeDTO> persons = new ArrayList<SharingAttentionPersonChangeDTO>();
}
