package ru.obretec.ebs.sdk.adapter;

/**
 * State of a verification result; EbsSdkHelper.toVerificationState maps the response codes 0 to 3
 * onto it in this order.
 */
public enum VerificationState {
    SUCCESS,
    FAILURE,
    CANCEL,
    REPEAT
}
