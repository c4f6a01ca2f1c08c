package com.app.android.notification;

/**
 * What a PullJob asks for: the notice name and category, and the sequence already seen.
 */
public class PullOptions {
    String name;
    String category;
    /**
     * Always sent with the request, as 0 when never set.
     */
    long sequence;

    public PullOptions() {
    }

    /**
     * Copies all three fields, so either object can be changed without touching the other.
     */
    public PullOptions(PullOptions options) {
        this();
        this.name = options.name;
        this.category = options.category;
        this.sequence = options.sequence;
    }

    public PullOptions setName(String name) {
        this.name = name;
        return this;
    }

    public PullOptions setCategory(String category) {
        this.category = category;
        return this;
    }

    public PullOptions setSequence(long sequence) {
        this.sequence = sequence;
        return this;
    }
}
