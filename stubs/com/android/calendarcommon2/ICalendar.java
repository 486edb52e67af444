// Stand-in for AOSP calendarcommon2 (ICalendar): reads iCalendar (RFC 5545) text into nested
// components (BEGIN/END blocks) with their properties.
package com.android.calendarcommon2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ICalendar {

    public static class FormatException extends Exception {
        public FormatException(String msg) {
            super(msg);
        }
    }

    public static class Component {
        private final String mName;
        private final Component mParent;
        private List<Component> mChildren;
        private final Map<String, List<String>> mProperties = new LinkedHashMap<>();

        public Component(String name, Component parent) {
            mName = name;
            mParent = parent;
        }

        public String getName() {
            return mName;
        }

        public Component getParent() {
            return mParent;
        }

        /** The nested components, or null when there are none. */
        public List<Component> getComponents() {
            return mChildren;
        }

        public void addChild(Component child) {
            if (mChildren == null) {
                mChildren = new ArrayList<>();
            }
            mChildren.add(child);
        }

        public void addProperty(String name, String value) {
            List<String> values = mProperties.get(name);
            if (values == null) {
                values = new ArrayList<>();
                mProperties.put(name, values);
            }
            values.add(value);
        }

        /** The value of the first property of that name, or null. */
        public String getFirstPropertyValue(String name) {
            List<String> values = mProperties.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    /** Parses text holding one VCALENDAR and returns it. */
    public static Component parseCalendar(String text) throws FormatException {
        Component root = parseComponent(text);
        if (root == null || !"VCALENDAR".equals(root.getName())) {
            throw new FormatException("Expected VCALENDAR");
        }
        return root;
    }

    private static Component parseComponent(String text) throws FormatException {
        if (text == null) {
            throw new FormatException("No text");
        }
        // unfold: a line starting with a space or tab continues the previous one
        String unfolded = text.replace("\r\n", "\n").replace("\r", "\n").replaceAll("\n[ \t]", "");
        Component root = null;
        Component current = null;
        for (String line : unfolded.split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            int colon = findValueColon(line);
            if (colon < 0) {
                throw new FormatException("Expected ':' in " + line);
            }
            String head = line.substring(0, colon);
            String value = line.substring(colon + 1);
            int semi = head.indexOf(';');
            // Property parameters (what follows ';' before the colon) are dropped here and only
            // the name and value kept, unlike calendarcommon2's ICalendar, whose properties keep
            // their parameters.
            String name = (semi < 0 ? head : head.substring(0, semi)).toUpperCase();
            if ("BEGIN".equals(name)) {
                Component child = new Component(value.trim().toUpperCase(), current);
                if (current == null) {
                    if (root != null) {
                        throw new FormatException("More than one top-level component");
                    }
                    root = child;
                } else {
                    current.addChild(child);
                }
                current = child;
            } else if ("END".equals(name)) {
                if (current == null || !current.getName().equals(value.trim().toUpperCase())) {
                    throw new FormatException("Unexpected END:" + value);
                }
                current = current.getParent();
            } else {
                if (current == null) {
                    throw new FormatException("Property outside of a component: " + line);
                }
                current.addProperty(name, value);
            }
        }
        if (current != null) {
            throw new FormatException("Missing END:" + current.getName());
        }
        return root;
    }

    /** The ':' that starts the value, skipping ':' inside quoted parameter values. */
    private static int findValueColon(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ':' && !quoted) {
                return i;
            }
        }
        return -1;
    }
}
