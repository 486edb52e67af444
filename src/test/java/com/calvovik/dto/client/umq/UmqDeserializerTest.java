/*
 * Checks how Jackson reads UmqPayload. The type field picks the class the value is bound to, and a
 * missing removal field reads as false. Payloads holding deletion stubs compare and hash equal
 * even when only one stub carries an eventKey.
 */
package com.calvovik.dto.client.umq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.calvovik.dto.client.EventDeletionStubDTO;
import com.calvovik.dto.client.TaskDTO;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import java.util.Collections;

/** A UMQ payload's value is read as the class its type names; removal defaults to false. */
public class UmqDeserializerTest {

    /**
     * A plain mapper, so the tests rely on no mapper configuration.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void valueIsBoundToTheClassOfItsType() throws Exception {
        TaskDTO task = new TaskDTO();
        task.setId("t1");
        EventDeletionStubDTO stub = new EventDeletionStubDTO();
        stub.setTime(5L);
        stub.setType("email");
        stub.setKeyIds(Collections.singletonList("k1"));

        // The extra message field in the JSON does not stop equality with a task that has only its
        // id set.
        assertEquals(new UmqPayload(UmqType.TASK, false, task),
                mapper.readValue("{\"type\":\"TASK\",\"value\":{\"id\":\"t1\",\"message\":\"call\"}}", UmqPayload.class));
        assertEquals(new UmqPayload(UmqType.EVENT_DELETION_STUB, true, stub),
                mapper.readValue("{\"type\":\"EVENT_DELETION_STUB\",\"removal\":true,"
                        + "\"value\":{\"time\":5,\"type\":\"email\",\"keyIds\":[\"k1\"]}}", UmqPayload.class));
        // Differs only in removal (true against the false read from JSON), so removal takes part
        // in equality.
        assertNotEquals(new UmqPayload(UmqType.TASK, true, task),
                mapper.readValue("{\"type\":\"TASK\",\"value\":{\"id\":\"t1\"}}", UmqPayload.class));
    }

    @Test
    public void equalDeletionStubsHashAlikeWhenOnlyOneHasAnEventKey() throws Exception {
        EventDeletionStubDTO stub = new EventDeletionStubDTO();
        stub.setTime(5L);
        stub.setType("email");
        stub.setKeyIds(Collections.singletonList("k1"));
        // The JSON adds an eventKey of e1 that the expected stub never sets.
        UmqPayload read = mapper.readValue("{\"type\":\"EVENT_DELETION_STUB\","
                + "\"value\":{\"time\":5,\"type\":\"email\",\"keyIds\":[\"k1\"],\"eventKey\":\"e1\"}}", UmqPayload.class);

        assertEquals(new UmqPayload(UmqType.EVENT_DELETION_STUB, false, stub), read);
        // Equal objects must hash alike, so the hash also has to leave out the eventKey.
        assertEquals(new UmqPayload(UmqType.EVENT_DELETION_STUB, false, stub).hashCode(), read.hashCode());
    }
}
