package net.talveren.asdk.core.auth;

/**
 * The platform sign-in, as the SDK's screens ask it.
 */
public interface IAuthorizer {

    /**
     * True while the signed-in user holds an OAuth access token.
     */
    boolean hasOAuthAccessToken();
}
