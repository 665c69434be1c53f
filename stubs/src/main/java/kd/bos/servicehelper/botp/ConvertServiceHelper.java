// Stand-in for the Kingdee Cosmic platform (kd.bos): conversion (BOTP) of source bills into target bills by a rule
// (kd.bos.standin.Rules).
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.standin.Rules;

public class ConvertServiceHelper {

	public static ConvertOperationResult push(PushArgs args) {
		return Rules.push(args);
	}
}
