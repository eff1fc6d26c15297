/*
 * Checks that the sign-in client builder uses SignInOptions.DEFAULT when given null options and
 * fails with ClassCastException when given options of another type.
 */
package auth.signin;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.ServiceApi;
import signinclient.SignInClientImpl;

@RunWith(RobolectricTestRunner.class)
public class SignInClientBuilderTest {
    @Test
    public void builderGivesDefaultOptionsForNullAndRefusesOtherOptions() {
        Context context = RuntimeEnvironment.getApplication();
        Looper looper = Looper.getMainLooper();

        SignInClientImpl client = SignInConstants.clientBuilder.buildClient(context, looper, null, null, null, null);
        assertSame(SignInOptions.DEFAULT, client.getSignInOptions());

        // Through the raw ServiceApi.ClientBuilder type a String compiles where sign-in options
        // are expected, so the mismatch only shows up at run time as a failed cast.
        ServiceApi.ClientBuilder untyped = SignInConstants.clientBuilder;
        assertThrows(ClassCastException.class,
                () -> untyped.buildClient(context, looper, null, "not sign-in options", null, null));
    }
}
