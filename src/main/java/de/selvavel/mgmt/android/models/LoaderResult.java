/*
 * Pairs a loaded value with the Exception that stopped the load, so one object can carry either
 * success or failure; both fields start as null.
 */
package de.selvavel.mgmt.android.models;

public class LoaderResult<D> {
    private D data;
    private Exception exception;

    public D getData() {
        return data;
    }

    public Exception getException() {
        return exception;
    }

    public void setData(D data) {
        this.data = data;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
