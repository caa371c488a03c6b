package net.seldabex.libby;

/**
 * Properties related to Libby.
 */
public class LibbyProperties {
    /**
     * The User-Agent below is built from this value at class load.
     */
    public static final String VERSION = "1.3.1";

    /**
     * The User-Agent to use when downloading libraries.
     */
    public static final String HTTP_USER_AGENT = "libby/" + VERSION;
}
