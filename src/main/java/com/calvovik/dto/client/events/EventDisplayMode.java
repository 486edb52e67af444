package com.calvovik.dto.client.events;

/**
 * Constant names are mixed case, so any value stored or sent by name must match that case exactly.
 */
public enum EventDisplayMode {
     Mini,   // small summary
     Summary, // event summary
     Full, // expand inplace with events (opened up time section on EntityViewer)
     CollapsedDetail, // EventFullView in full entity viewer that is initially expanded, NOT hidden in overflow
    ;
}
