/*
 * Groups search hits into persons, lists, list members and companies; each list stays null until
 * assigned.
 */
package com.calvovik.dto.client;

import java.util.List;

public class SearchResultsDTO {

    private List<PersonDTO> persons;

    private List<EntityListDTO> lists;

    private List<EntityListMemberDTO> members;

    private List<CompanyContactDTO> companies;
}
