/*
 * Checked exception for the Twitter client that carries an optional extra text beside its message.
 * Nested subclasses, each built from a message only, let callers catch distinct failure kinds
 * separately while still catching the base type.
 */
package com.dalvato.socialnetwork.client.twitter;

public class TwitterException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Starts empty, so getAdditionalInfo returns an empty string rather than null unless null is
     * set explicitly.
     */
    private String additionalInfo = "";

    /**
     * Only code in this package can wrap another exception; the assert, active only when
     * assertions are enabled, rejects wrapping a TwitterException inside another.
     */
    TwitterException(Exception e) {
        super(e);
        assert !(e instanceof TwitterException) : e;
    }

    public TwitterException(String string) {
        super(string);
    }

    /**
     * Builds through the message-only constructor first, then stores the extra text.
     */
    public TwitterException(String string, String additionalInfo) {
        this(string);
        setAdditionalInfo(additionalInfo);
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public static class E401 extends TwitterException {
        private static final long serialVersionUID = 1L;

        public E401(String string) {
            super(string);
        }
    }

    public static class E404 extends TwitterException {
        private static final long serialVersionUID = 1L;

        public E404(String string) {
            super(string);
        }
    }

    public static class E403 extends TwitterException {
        private static final long serialVersionUID = 1L;

        public E403(String string) {
            super(string);
        }
    }

    public static class E50X extends TwitterException {
        private static final long serialVersionUID = 1L;

        public E50X(String string) {
            super(string);
        }
    }

    public static class RateLimit extends TwitterException {
        private static final long serialVersionUID = 1L;

        public RateLimit(String string) {
            super(string);
        }
    }
}
