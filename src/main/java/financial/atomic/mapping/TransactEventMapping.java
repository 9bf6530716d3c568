/*
 * Builds a table once, at class load, that maps each Transact.Event ordinal to a fixed branch
 * number from 1 to 8.
 */
package financial.atomic.mapping;

import financial.atomic.transact.Transact;

/** Maps {@link Transact.Event} constants to the branch indices used when switching over them. */
public abstract class TransactEventMapping {
    public static final int[] BRANCH_BY_ORDINAL;

    static {
        // The table is sized from the runtime enum, so every ordinal is a valid index. Events not
        // listed below keep the default 0.
        int[] mapping = new int[Transact.Event.values().length];
        try {
            // Each lookup is guarded on its own. If a constant is absent at runtime,
            // NoSuchFieldError skips only that entry and the others still map.
            mapping[Transact.Event.CLOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Transact.Event.INTERACTION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Transact.Event.OPEN_URL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Transact.Event.DATA_REQUEST.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Transact.Event.FINISH.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Transact.Event.LAUNCH.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Transact.Event.TASK_STATUS_UPDATE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Transact.Event.AUTH_STATUS_UPDATE.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        BRANCH_BY_ORDINAL = mapping;
    }
}
