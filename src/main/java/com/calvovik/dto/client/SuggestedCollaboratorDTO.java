/*
 * A suggested collaborator: the person, an email address, a numeric score and related persons.
 */
package com.calvovik.dto.client;

import java.util.List;

public class SuggestedCollaboratorDTO {
	
    private PersonDTO suggestion;
    private String emailAddress;
    
    private double score;
    
    private List<PersonDTO> relatedPersons;

}
