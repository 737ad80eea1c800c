package ru.obretec.ebs.sdk.adapter;

/**
 * Marker interface of the verification request builder contract.
 */
public interface RequestBuilderContract {
}
