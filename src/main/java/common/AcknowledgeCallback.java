/*
 * Two-way result callback: success carries a T value, failure carries an E reason.
 */
package common;

/**
 * Result of a server task: onSuccess with its answer, onError with the reason it failed.
 */
public interface AcknowledgeCallback<T, E> {
    void onSuccess(T result);

    void onError(E error);
}
