package de.melratix.androidapp.model.db;

import de.melratix.androidapp.model.domain.User;

/**
 * Part of the DB handling basic user information
 * 
 */
public interface UserDb {
    public User getUser(String userHash) throws DbException;

    /**
     * Unlike the two lookups, this declares no DbException.
     */
    public void createUser(User user);

    public long getUserId(User user) throws DbException;
}
