// Stand-in for the Kingdee Cosmic platform (kd.bos): the entry point of AlgoX jobs, here worked in memory.
package kd.bos.algox;

public class AlgoX {

	public static JobSession createSession(String name, String description) {
		return new JobSession();
	}
}
