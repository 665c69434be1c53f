// Stand-in for the Kingdee Cosmic platform (kd.bos): multilingual texts. The stand-in gives the text as written.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resourceId, String project, Object... args) {
		return args == null || args.length == 0 ? text : String.format(text, args);
	}
}
