/*
 * Lists the six play modes and derives the next one for either of two triggers, chosen by
 * isShuffleTrigger.
 */
package com.renridor.playbacklib;

public enum PlayShuffle {
    NORMAL,
    REPEAT_ALL,
    REPEAT_ONE,
    SHUFFLE,
    SHUFFLE_ALL,
    SHUFFLE_ONE;

    static public PlayShuffle getDefault() {
        return NORMAL;
    }

    static public PlayShuffle getNext(PlayShuffle current, boolean isShuffleTrigger) {
        PlayShuffle next;

        // Without the shuffle trigger, modes cycle NORMAL, REPEAT_ALL, REPEAT_ONE and back to
        // NORMAL, and SHUFFLE, SHUFFLE_ALL, SHUFFLE_ONE cycle likewise. With the trigger, each
        // mode flips to its partner, for example REPEAT_ALL to SHUFFLE_ALL and back. A null
        // current throws NullPointerException at the switch.
        switch(current) {
            case SHUFFLE:
                next = isShuffleTrigger ? NORMAL : SHUFFLE_ALL;
                break;
            case SHUFFLE_ALL:
                next = isShuffleTrigger ? REPEAT_ALL : SHUFFLE_ONE;
                break;
            case SHUFFLE_ONE:
                next = isShuffleTrigger ? REPEAT_ONE : SHUFFLE;
                break;
            case REPEAT_ALL:
                next = isShuffleTrigger ? SHUFFLE_ALL : REPEAT_ONE;
                break;
            case REPEAT_ONE:
                next = isShuffleTrigger ? SHUFFLE_ONE : NORMAL;
                break;
            case NORMAL:
                next = isShuffleTrigger ? SHUFFLE : REPEAT_ALL;
                break;
            default:
                next = getDefault();
                break;
        }

        return next;
    }
}
