// Stand-in for the Play-services account resolution response (e1.j_2 in the project's files; the served one is
// obfuscated and not public in this shape). It carries nothing the project's files read.
package e1;

public class j_2 {
}
