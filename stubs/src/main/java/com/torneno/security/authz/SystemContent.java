// Stand-in for the back end's system content objects.
package com.torneno.security.authz;

public enum SystemContent {
    RULES_ROOT_FOLDER(1L);

    private final Long contentId;

    SystemContent(Long contentId) {
        this.contentId = contentId;
    }

    public Long getContentId() {
        return contentId;
    }
}
