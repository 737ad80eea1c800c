package ru.obretec.ebs.sdk.adapter;

/**
 * Build information of this library artifact.
 */
@SuppressWarnings("WeakerAccess")
public final class BuildInfo {

    /**
     * Whether the artifact is a debug build
     */
    public static final boolean DEBUG = false;

    /**
     * Application to which this artifact's module belongs
     */
    public static final String APPLICATION_ID = "ru.obretec.ebs.sdk.adapter";

    /**
     * Package name of this library module.
     * @see #APPLICATION_ID
     */
    @Deprecated
    public static final String LIBRARY_PACKAGE_NAME = "ru.obretec.ebs.sdk.adapter";

    /**
     * Build type
     */
    public static final String BUILD_TYPE = "release";

    /**
     * Product flavor
     */
    public static final String FLAVOR = "support";

    /**
     * Artifact version unique number (version code).
     */
    public static final int VERSION_CODE = 11;

    /**
     * Artifact version literal name (version name).
     */
    public static final String VERSION_NAME = "1.1.1";
}
