// Stand-in for Firebase realtime database's DatabaseError: the database server can't be had on
// this host; the in-process store never fails, so nothing here makes one.
package com.google.firebase.database;

public final class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
