package ru.obretec.ebs.sdk.adapter;

/**
 * Marker interface of the verification result contract.
 */
public interface ResultContract {
}
