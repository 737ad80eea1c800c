package ru.obretec.ebs.sdk.adapter;

/**
 * Marker interface of the verification result builder contract.
 */
public interface ResultBuilderContract {
}
