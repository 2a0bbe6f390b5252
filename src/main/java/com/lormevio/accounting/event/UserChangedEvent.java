/*
 * Immutable: pairs a user with a flag saying whether screens that show that user's data should
 * reload.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * Posted when the current user or the user's data changed; changed says whether screens showing
 * the user's data should reload.
 */
public class UserChangedEvent {
    public final User user;
    public final boolean changed;

    /**
     * The flag defaults to true, so posting with this constructor asks every screen to reload.
     */
    public UserChangedEvent(User user) {
        this(user, true);
    }

    public UserChangedEvent(User user, boolean changed) {
        this.user = user;
        this.changed = changed;
    }
}
