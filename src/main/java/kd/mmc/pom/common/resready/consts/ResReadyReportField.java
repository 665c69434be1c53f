/*
 * Holds the fixed list of custom column names for the readiness report and hands out copies of it.
 */
package kd.mmc.pom.common.resready.consts;

/**
 * 资源就绪明细表的自定义字段：源单数据和资源模型数据都带上这些列（源单没有的补空列）
 */
public class ResReadyReportField {

	private static final String[] CUSTOM_FIELD = new String[] {
			"checkebill", "checkebillid", "restype", "projecttask", "projecttaskid",
			"billtype", "billnumber", "billentryseq", "billdate", "material", "materialname", "demandqty", "baseunit",
			"resourcenumber", "resourcename", "estimatereadydate", "actualreadydate",
			"readystatusmaterial", "readystatusrestype", "readystatusmroorder", "readystatusprotask",
			"remark", "area", "functionlocation", "atachapterno", "materielmtc", "execondition", "majorflag",
			"progroup", "mulbasedatafield", "materialcontrolgroup",
			"datauniqueflag", "billuniqueflag"
	};

	public static String[] getCustomField() {
		// clone gives a new array on each call, so callers cannot change the shared list.
		return CUSTOM_FIELD.clone();
	}
}
