// Stand-in for the back end's content query filter.
package com.torneno.suiteapi.content;

/**
 * Selects content by subtype and by attribute values.
 */
public class ContentFilter {
    /** The filter for rule content: expression rules, interfaces and the like. */
    public static final ContentFilter RULES = new ContentFilter();

    private Integer subtype;
    private KeyValue[] attribute = new KeyValue[0];

    public ContentFilter() {
    }

    /**
     * A filter that starts with the given one's subtype and attributes; setting it leaves that one
     * as it is.
     */
    public ContentFilter(ContentFilter filter) {
        this.subtype = filter.subtype;
        this.attribute = filter.attribute;
    }

    public Integer getSubtype() {
        return subtype;
    }

    public void setSubtype(int subtype) {
        this.subtype = subtype;
    }

    public KeyValue[] getAttribute() {
        return attribute;
    }

    public void setAttribute(KeyValue[] attribute) {
        this.attribute = attribute;
    }

    /**
     * An attribute that selected content must have, with its value.
     */
    public static class KeyValue {
        private final String key;
        private final Object value;

        public KeyValue(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }
    }
}
