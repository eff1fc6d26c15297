// Stand-in for the Play-services sign-in response (n1.k_2 in the project's files; the served one is obfuscated
// and not public in this shape). It carries nothing the project's files read.
package n1;

public class k_2 {
}
