package auth.signin;

import api.ServiceApi;

/**
 * Options for the sign-in API.
 */
public final class SignInOptions implements ServiceApi.Options {
    /**
     * Built once in the static block. SignInClientBuilder falls back to it when no options object
     * is given. All of its flags are false and all of its values null.
     */
    public static final SignInOptions DEFAULT;
    private final boolean forceRefresh;
    private final boolean requestIdToken;
    private final String accountName;
    private final boolean offline;
    private final boolean requestEmail;
    private final String serverClientId;
    /**
     * Boxed Long so that null can mean not set, as the getters state.
     */
    private final Long expiration;
    private final Long timestamp;

    /**
     * Builder for sign-in options.
     */
    public static final class Builder {
        /**
         * Has no setters, so options are obtained through DEFAULT.
         */
        public Builder() { }

    }

    private SignInOptions(boolean forceRefresh, boolean requestIdToken,
                          String accountName, boolean offline,
                          String serverClientId, boolean requestEmail,
                          Long expiration, Long timestamp) {
        this.forceRefresh = false;
        this.requestIdToken = false;
        this.accountName = null;
        this.offline = false;
        this.requestEmail = false;
        this.serverClientId = null;
        this.expiration = null;
        this.timestamp = null;
    }

    /**
     * Get the expiration. Will return null if no expiration has been set.
     * @return - Expiration.
     */
    public final Long getExpiration() {
        return this.expiration;
    }

    /**
     * Get the server client ID. Will return null if server client ID has not been set.
     * @return - Server client ID string.
     */
    public final String getServerClientId() {
        return this.serverClientId;
    }

    /**
     * Get the timestamp. Will return null if not set.
     * @return - Timestamp.
     */
    public final Long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Get the Account Name to use when authenticating. Will return null if not set.
     * @return - Account Name
     */
    public final String getAccountName() {
        return this.accountName;
    }

    /**
     * @return - Whether offline access is requested.
     */
    public final boolean isOffline() {
        return this.offline;
    }

    /**
     * @return - Whether an ID token is requested.
     */
    public final boolean isRequestIdToken() {
        return this.requestIdToken;
    }

    /**
     * @return - Whether a refresh is forced.
     */
    public final boolean isForceRefresh() {
        return this.forceRefresh;
    }

    /**
     * @return - Whether the email is requested.
     */
    public final boolean isRequestEmail() {
        return this.requestEmail;
    }

    static {
        new Builder();
        DEFAULT = new SignInOptions(false, false, null, false, null, false, null, null);
    }
}
