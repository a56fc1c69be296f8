/*
 * Stand-in for com.google.android.gms.common.api.Result: what a PendingResult gives, with its
 * Status.
 */
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
