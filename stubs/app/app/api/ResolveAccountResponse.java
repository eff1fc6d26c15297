// Stand-in for the Play-services account resolution response (the served one is not public in this shape).
// It carries nothing the project's files read.
package app.api;

public class ResolveAccountResponse {
}
