package auth.signin;

import com.google.android.gms.common.api.Scope;

import api.ServiceApi;
import signinclient.SignInClientImpl;

/**
 * Constants used to interact with the SignInService.
 */
public final class SignInConstants{
    /**
     * Client key used to communicate with the service.
     */
    private static final ServiceApi.ClientKey<SignInClientImpl> clientKey;
    /**
     * Each API gets its own ClientKey instance.
     */
    private static final ServiceApi.ClientKey<SignInClientImpl> internalClientKey;
    public static final ServiceApi.ClientBuilder<SignInClientImpl, SignInOptions> clientBuilder;
    private static final ServiceApi.ClientBuilder<SignInClientImpl, Object> internalClientBuilder;

    /**
     * Scope for the profile.
     */
    private static final Scope profileScope;

    /**
     * Scope for the email.
     */
    private static final Scope emailScope;

    /**
     * Client API to connect to Sign in.
     */
    public static final ServiceApi<SignInOptions> API;

    private static final ServiceApi<Object> INTERNAL_API;

    static {
        // Keys and builders are assigned before API and INTERNAL_API, whose constructors take
        // them. Moving the API lines above would pass null, since static finals are unset until
        // assigned.
        clientKey = new ServiceApi.ClientKey<>();
        internalClientKey = new ServiceApi.ClientKey<>();
        clientBuilder = new SignInClientBuilder();
        // Building an INTERNAL_API client always throws NoSuchMethodError.
        internalClientBuilder = new UnsupportedClientBuilder();
        // "profile" and "email" are the standard OpenID Connect scope names.
        profileScope = new Scope("profile");
        emailScope = new Scope("email");
        API = new ServiceApi<SignInOptions>("SignIn.API", clientBuilder, clientKey);
        INTERNAL_API = new ServiceApi<Object>("SignIn.INTERNAL_API", internalClientBuilder, internalClientKey);
    }

}
