package com.weldemex.cloud.core.entity;

/**
 * An error reported by the server or the player. It is unchecked so it can travel through rx
 * onError. Built by hand, never deserialized with Gson.
 */
public class ResourceError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * An HTTP status, a server code, or -1 for local failures. traceId is null unless the server
     * sent one.
     */
    public final int code;
    public final String traceId;

    public ResourceError(int code, String message, String traceId) {
        super(message);
        this.code = code;
        this.traceId = traceId;
    }

    public int getCode() {
        return code;
    }
}
