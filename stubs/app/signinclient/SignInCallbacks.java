// Stand-in for the Play-services sign-in callbacks that a sign-in client reports to; no sign-in service runs
// here, so no call reaches them.
package signinclient;

public interface SignInCallbacks {
}
