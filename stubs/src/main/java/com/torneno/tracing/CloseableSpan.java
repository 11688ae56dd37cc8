// Stand-in for the back end's tracing span: it logs its name, duration and tags when closed.
package com.torneno.tracing;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CloseableSpan implements AutoCloseable {
    private static final Logger LOG = Logger.getLogger(CloseableSpan.class);

    private final String name;
    private final long startMillis = System.currentTimeMillis();
    private final Map<String, Object> tags = new LinkedHashMap<>();

    CloseableSpan(String name) {
        this.name = name;
    }

    void setTag(String key, Object value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        TracingHelper.endSpan(this);
        LOG.debug("Span " + name + " took " + (System.currentTimeMillis() - startMillis) + " ms, tags " + tags);
    }
}
