/*
 * A person lookup keyed by one target email address, whose getter strips disallowed characters.
 */
package com.calvovik.dto.client;

/**
 * A DTO that represents an email for a person
 *
 */
public class PersonEmailDTO extends PersonDTO {

    private String targetEmail;

    public PersonEmailDTO(){

    }
    public PersonEmailDTO(String email) {
        targetEmail = email;
    }

    public String getTargetEmail(){
        // Keeps only letters, digits and % @ + - _ . and writes the cleaned value back to the
        // field. After this call, toString returns the cleaned form too.
        targetEmail = targetEmail.replaceAll("[^a-zA-Z0-9%@+\\-_.]+","");
        return targetEmail;
    }

    @Override
    public String toString() {
        return targetEmail;
    }
}
