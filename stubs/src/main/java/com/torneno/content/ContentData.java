// Stand-in for the back end's loaded content of a design object.
package com.torneno.content;

public class ContentData {
    private final Object content;

    public ContentData(Object content) {
        this.content = content;
    }

    public Object getContent() {
        return content;
    }
}
