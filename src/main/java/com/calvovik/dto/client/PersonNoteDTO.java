package com.calvovik.dto.client;

/**
 * A NoteDTO with extra information about which person was notated
 */
public class PersonNoteDTO extends NoteBaseDTO {

    private String personId;

}
