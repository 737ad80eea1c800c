package ru.obretec.ebs.sdk.adapter;

/**
 * Marker interface of the verification request contract.
 */
public interface RequestContract {
}
