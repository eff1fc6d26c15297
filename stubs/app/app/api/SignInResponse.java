// Stand-in for the Play-services sign-in response (the served one is not public in this shape). It carries
// nothing the project's files read.
package app.api;

public class SignInResponse {
}
