/*
 * Holds the request parameters that EbsSdkHelper.buildRequestIntent copies into intent extras
 * under the request prefix, one extra per getter. A request is made either directly or through the
 * nested Builder, whose build() passes its fields to the constructor, so both paths run the same
 * null checks. Five fields are required and only title may be null.
 */
package ru.obretec.ebs.sdk.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class VerificationRequest implements RequestContract {

    /**
     * Fields are public and final, so they can be read directly, always equal the getters' results
     * and cannot change after construction.
     */
    public final String infoSystem;

    public final String adapterUri;

    public final String sid;

    public final String dboKoUri;

    public final String dboKoPublicUri;

    public final String title;

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    public VerificationRequest(@NonNull String infoSystem,
                               @NonNull String adapterUri,
                               @NonNull String sid,
                               @NonNull String dboKoUri,
                               @NonNull String dboKoPublicUri,
                               @Nullable String title) {
        // Each check throws IllegalArgumentException naming the parameter, e.g. a null sid gives
        // "A non-null sid must be provided."; title is not checked because it is optional.
        EbsSdkHelper.requireNonNull("infoSystem", infoSystem);
        EbsSdkHelper.requireNonNull("adapterUri", adapterUri);
        EbsSdkHelper.requireNonNull("sid", sid);
        EbsSdkHelper.requireNonNull("dboKoUri", dboKoUri);
        EbsSdkHelper.requireNonNull("dboKoPublicUri", dboKoPublicUri);

        this.infoSystem = infoSystem;
        this.adapterUri = adapterUri;
        this.sid = sid;
        this.dboKoUri = dboKoUri;
        this.dboKoPublicUri = dboKoPublicUri;
        this.title = title;
    }

    @NonNull
    public String getInfoSystem() {
        return infoSystem;
    }

    @NonNull
    public String getAdapterUri() {
        return adapterUri;
    }

    @NonNull
    public String getSid() {
        return sid;
    }

    @NonNull
    public String getDboKoUri() {
        return dboKoUri;
    }

    @NonNull
    public String getDboKoPublicUri() {
        return dboKoPublicUri;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @SuppressWarnings("unused")
    public static class Builder implements RequestBuilderContract {

        /**
         * Builder fields start as null and nothing checks them until build(), so a builder that
         * never set, say, sid fails only at build() with IllegalArgumentException from the
         * constructor.
         */
        @NonNull
        public String infoSystem = null;

        @NonNull
        public String adapterUri = null;

        @NonNull
        public String sid = null;

        @NonNull
        public String dboKoUri = null;

        @NonNull
        public String dboKoPublicUri = null;

        @Nullable
        public String title = null;

        public Builder() {
        }

        /**
         * Each setter stores its argument and returns this builder for chaining; calling it again
         * replaces the earlier value.
         */
        @NonNull
        public Builder infoSystem(@NonNull String infoSystem) {
            this.infoSystem = infoSystem;
            return this;
        }

        @NonNull
        public Builder adapterUri(@NonNull String adapterUri) {
            this.adapterUri = adapterUri;
            return this;
        }

        @NonNull
        public Builder sid(@NonNull String sid) {
            this.sid = sid;
            return this;
        }

        @NonNull
        public Builder dboKoUri(@NonNull String dboKoUri) {
            this.dboKoUri = dboKoUri;
            return this;
        }

        @NonNull
        public Builder dboKoPublicUri(@NonNull String dboKoPublicUri) {
            this.dboKoPublicUri = dboKoPublicUri;
            return this;
        }

        @NonNull
        public Builder title(@Nullable String title) {
            this.title = title;
            return this;
        }

        /**
         * Each call makes a new request from the current field values, so one builder can produce
         * several requests.
         */
        @NonNull
        public VerificationRequest build() {
            return new VerificationRequest(infoSystem, adapterUri, sid, dboKoUri, dboKoPublicUri, title);
        }
    }
}
