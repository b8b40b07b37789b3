package com.welnemex.error;

/**
 * Receives the error that ended an operation.
 *
 * @param <T> The kind of error
 */
public interface OnErrorListener<T extends VariableException> {
    /**
     * T narrows the error to the kinds the operation can raise.
     */
    void onError(T error);
}
