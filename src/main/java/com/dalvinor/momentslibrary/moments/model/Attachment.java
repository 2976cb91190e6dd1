/*
 * Base type for items attached to a moment. Each subclass serializes itself to a JSON string, and
 * AttachmentType maps the integer codes on the wire to kinds.
 */
package com.dalvinor.momentslibrary.moments.model;

public abstract class Attachment {

    public enum AttachmentType {
        NONE(0),
        IMAGE(1),
        VIDEO(2),
        MUSIC(3),
        LINK(4),
        TRANSFER(5);
        
        private int value = 0;

        private AttachmentType(int i) {
            this.value = i;
        }

        public final int value() {
            return this.value;
        }

        /**
         * Integer lookup used during parsing. Any unknown code falls back to NONE instead of
         * throwing.
         */
        public static AttachmentType valueOf(int i) {
            switch (i) {
                case 0:
                    return NONE;
                case 1:
                    return IMAGE;
                case 2:
                    return VIDEO;
                case 3:
                    return MUSIC;
                case 4:
                    return LINK;
                case 5:
                    return TRANSFER;
                default:
                    return NONE;
            }
        }
    }

    public abstract String toJson();
}
