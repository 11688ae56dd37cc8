// Stand-in for the back end's content constants.
package com.torneno.suiteapi.content;

public final class ContentConstants {
    /** The version id of the current version of a content object. */
    public static final Integer VERSION_CURRENT = -1;
    /** Sorts content by its id. */
    public static final Integer COLUMN_ID = 1;

    private ContentConstants() {
    }
}
