/*
 * Carries the outcome that EbsSdkHelper.parseResult reads from the verifier's result intent: a
 * state, an optional secret and optional error codes. parseResult fills the nested Builder and
 * calls build(); the constructor stores the values as given, with no checks, and the getters
 * return the same references.
 */
package ru.obretec.ebs.sdk.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;

@SuppressWarnings("unused")
public final class VerificationResult implements ResultContract {

    @NonNull
    public final VerificationState state;

    @Nullable
    public final String secret;

    @Nullable
    public final String[] errors;

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    public VerificationResult(@NonNull VerificationState state,
                              @Nullable String secret,
                              @Nullable String[] errors) {
        this.state = state;
        this.secret = secret;
        this.errors = errors;
    }

    @NonNull
    public VerificationState getState() {
        return state;
    }

    @Nullable
    public String getSecret() {
        return secret;
    }

    @Nullable
    public String[] getErrors() {
        return errors;
    }

    /**
     * True only for SUCCESS with a non-empty secret; parseResult already turns a secretless
     * SUCCESS into FAILURE, so for its results this matches state == SUCCESS.
     */
    public boolean isValid() {
        return state == VerificationState.SUCCESS
                && secret != null && !secret.isEmpty();
    }

    @NonNull
    @Override
    public String toString() {
        // Yields JSON-like text, e.g. {"state": "FAILURE","secret": "","errors":
        // "[EBS-SDK-0000]"}; a null secret and a null or empty errors array both print as empty
        // strings.
        return new StringBuilder()
                .append("{")
                .append("\"state\": \"").append(state).append("\",")
                .append("\"secret\": \"").append(secret != null ? secret : "").append("\",")
                .append("\"errors\": \"").append((errors != null && errors.length > 0) ? Arrays.toString(errors) : "").append("\"")
                .append("}")
                .toString();
    }

    @SuppressWarnings("unused")
    public static class Builder implements ResultBuilderContract {

        /**
         * Defaults to FAILURE, so a builder whose state() is never called yields a failed result.
         */
        @NonNull
        public VerificationState state = VerificationState.FAILURE;

        @Nullable
        public String secret = null;

        @Nullable
        public String[] errors = null;

        public Builder() {
        }

        @NonNull
        public Builder state(@NonNull VerificationState state) {
            this.state = state;
            return this;
        }

        @NonNull
        public Builder secret(@Nullable String secret) {
            this.secret = secret;
            return this;
        }

        @NonNull
        public Builder errors(@Nullable String[] errors) {
            this.errors = errors;
            return this;
        }

        @NonNull
        public VerificationResult build() {
            return new VerificationResult(state, secret, errors);
        }
    }
}
