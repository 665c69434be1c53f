/*
 * Turns one production order report, looked up by its bill number, into finished-goods inbound
 * bills through a conversion push with the given rule id. Input is checked first, and any check
 * that fails returns a failure map with a pom error code. With no material list the whole report
 * is pushed. With a list, only the report's summary entries for those materials are pushed. Each
 * generated entry is then cut to the requested quantity and given any requested warehouse or
 * location. The bills are saved, and failures after the push throw KDBizException instead of
 * returning a map.
 */
package kd.mmc.pom.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftcommon.impl.MftCommonBusinessImpl;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Uses inherited helpers for lookups, reading parameters, building push arguments and building the
 * result map.
 */
public class OrderReportCreateManuInBusiness extends MftCommonBusinessImpl {

	private static final Log logger = LogFactory.getLog(OrderReportCreateManuInBusiness.class);

	/**
	 * 生成完工入库单
	 */
	public Map<String, Object> createManuInBill(String reportNumber, List<Map<String, Object>> paramList, String botpID) {

		// Both values are set only on the failure paths, each just before a failure map is built.
		String errorString;
		String errorCode;
		if (StringUtils.isEmpty(reportNumber)) {
			errorString = ResManager.loadKDString("传入的工序汇报单，单据编号为空。", "OrderReportCreateManuInBusiness_01",
					"mmc-pom-business", new Object[0]);
			errorCode = "pom.100001";
			return genReturnMap(errorString, Boolean.FALSE, errorCode);
		}
		// 根据工单汇报单编号，获取工单汇报单ID
		Set<Long> reportIDSet = getOrderReportID(reportNumber);
		// The number must match exactly one report, so zero matches and several matches each get
		// their own error code.
		if(reportIDSet.isEmpty()) {
			errorString = String.format(ResManager.loadKDString("传入的工单汇报单（编号：%1$s）在系统中无法找到对应的单据。",
					"OrderReportCreateManuInBusiness_02", "mmc-pom-business", new Object[0]),reportNumber);
			errorCode = "pom.100002";
			return genReturnMap(errorString, Boolean.FALSE, errorCode);
		}
		if (reportIDSet.size() > 1) {
			errorString = String.format(ResManager.loadKDString("传入的工单汇报单（编号：%1$s）在系统中存在多张单据。",
					"OrderReportCreateManuInBusiness_03", "mmc-pom-business", new Object[0]),reportNumber);
			errorCode = "pom.100003";
			return genReturnMap(errorString, Boolean.FALSE, errorCode);
		}
		logger.info("工单汇报单生成完工入库单:" + reportNumber + "-" + botpID);
		Long reportID = reportIDSet.iterator().next();

		// These rows name what is pushed: either the whole report or its chosen summary entries.
		List<ListSelectedRow> needPushRows = new ArrayList<ListSelectedRow>(16);
		Map<String, Long> materialMap = new HashMap<>(16);

		// An empty or absent parameter list means the whole report is pushed with no quantity or
		// warehouse changes.
		if (!isEmptyList(paramList)) {
			// 获取工单汇报单明细数据
			Map<Long,Map<String, Object>> reportEntryMap = getOrderReportEntryData(reportID);
			Set<String> materialNumberSet = new HashSet<>(paramList.size());
			// Each item needs a material number and a quantity above zero; the first bad item ends
			// the call.
			for (int i = 0; i < paramList.size(); i++) {
				Map<String, Object> listMap = paramList.get(i);
				String materialNumber = this.getMaterialNumber(listMap);
				if ("".equals(materialNumber)) {
					errorString = String.format(ResManager.loadKDString("传入的物料（%1$s）为空。",
							"OrderReportCreateManuInBusiness_04", "mmc-pom-business", new Object[0]), materialNumber);
					errorCode = "pom.100004";
					return genReturnMap(errorString, Boolean.FALSE, errorCode);
				}
				BigDecimal compQty = this.getInQty(listMap);
				if (compQty.compareTo(ZERO) <= 0) {
					errorString = String.format(ResManager.loadKDString("传入物料（%1$s）的完工入库数量（%2$s）小于等于0。",
							"OrderReportCreateManuInBusiness_05", "mmc-pom-business", new Object[0]), materialNumber,
							compQty);
					errorCode = "pom.100005";
					return genReturnMap(errorString, Boolean.FALSE, errorCode);
				}
				materialNumberSet.add(materialNumber);
			}
			//判断传入的物料是否有重复项
			if(materialNumberSet.size() != paramList.size()) {
				errorString = ResManager.loadKDString("传入的物料可能存在重复项，请检查。",
						"OrderReportCreateManuInBusiness_06", "mmc-pom-business", new Object[0]);
				errorCode = "pom.100006";
				return genReturnMap(errorString, Boolean.FALSE, errorCode);
			}

			// Material numbers are mapped to ids, and a null or zero id counts as not found.
			materialMap = getMaterialID(materialNumberSet);
			for (String materialNumber : materialNumberSet) {
				Long materalID = materialMap.get(materialNumber);
				if (materalID == null || materalID.equals(0L)) {
					errorString = String.format(ResManager.loadKDString("传入的物料编码（%1$s）在系统中不存在。",
							"OrderReportCreateManuInBusiness_07", "mmc-pom-business", new Object[0]), materialNumber);
					errorCode = "pom.100007";
					return genReturnMap(errorString, Boolean.FALSE, errorCode);
				}
				// The report entry data is looked up by material id, so each material must appear
				// on this report.
				Map<String, Object> orderdataMap = reportEntryMap.get(materalID);
				if (orderdataMap == null) {
					errorString = String.format(ResManager.loadKDString("传入的物料编码（%1$s）在工单汇报单（%2$s）中不存在。",
							"OrderReportCreateManuInBusiness_08", "mmc-pom-business", new Object[0]), materialNumber,reportNumber);
					errorCode = "pom.100008";
					return genReturnMap(errorString, Boolean.FALSE, errorCode);
				} else {
					// The entry id from the report data picks the summary entry row to push.
					Long entryID = Long.parseLong(orderdataMap.get("entryid").toString());
					ListSelectedRow srcBil = new ListSelectedRow(reportID);
					srcBil.setEntryEntityKey("sumentry");
					srcBil.setEntryPrimaryKeyValue(entryID);
					needPushRows.add(srcBil);
				}
			}
		} else {
			ListSelectedRow srcBil = new ListSelectedRow(reportID);
			needPushRows.add(srcBil);
		}
		if (needPushRows.isEmpty()) {
			return genReturnMap("no push datas", Boolean.TRUE, "0");
		}
		// The rule id is passed through unchecked, so a bad rule shows up as a failed push or as
		// an empty result.
		PushArgs pushArgs = genPushArgs("pom_mftorderreport", "im_mdc_mftmanuinbill", botpID);
		pushArgs.setSelectedRows(needPushRows);
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_mdc_mftmanuinbill");
		String targetBillNoStr = "";
		// Data for the target bills is loaded only when the push succeeds.
		if (pushResult.isSuccess()) {
			List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
					targetMainType);
			// A push can succeed and still produce no bill, for example when the rule filters out
			// every row, so this case is reported with the rule id.
			if(targetBillObjs.isEmpty()) {
				errorString = String.format(ResManager.loadKDString("完工入库单未生成，请检查工单汇报单生成完工入库单的转换规则（%1$s）。",
						"OrderReportCreateManuInBusiness_13", "mmc-pom-business", new Object[0]), botpID);
				throw new KDBizException(new ErrorCode("createManuInBill", errorString));
			}
			if (!isEmptyList(paramList)) {
				for(int i=0; i< paramList.size(); i++) {
					Map<String, Object> listMap = paramList.get(i);
					String materialNumber = this.getMaterialNumber(listMap);
					Long materalID = materialMap.get(materialNumber);
					// Each requested material must appear on a generated bill entry, matched by
					// the material's master id.
					DynamicObject manuInEntryDy = getManuInEntry(targetBillObjs, materalID);
					if(manuInEntryDy == null) {
						errorString = String.format(ResManager.loadKDString("生成的完工入库单，物料（%1$s）不存在。",
								"OrderReportCreateManuInBusiness_10", "mmc-pom-business", new Object[0]), materialNumber);
						throw new KDBizException(new ErrorCode("createManuInBill", errorString));
					}
					BigDecimal compQty = this.getInQty(listMap);
					BigDecimal inQty = manuInEntryDy.getBigDecimal("qty");
					// The generated quantity caps the request. For example, 10 generated with 4
					// requested trims the entry to 4, while 3 generated with 4 requested throws.
					if(inQty.compareTo(compQty) <0) {
						errorString = String.format(ResManager.loadKDString("生成完工入库单（物料：%1$s）的可入库数量（%2$s）小于本次待入库数量（%3$s）。",
								"OrderReportCreateManuInBusiness_11", "mmc-pom-business", new Object[0]), materialNumber,inQty,compQty);
						throw new KDBizException(new ErrorCode("createManuInBill", errorString));
					}
					// When trimming, baseqty and receivalqty are first set to the requested
					// quantity, which holds when the units already match.
					if(inQty.compareTo(compQty)>0) {
						manuInEntryDy.set("qty", compQty);
						manuInEntryDy.set("baseqty", compQty);
						manuInEntryDy.set("receivalqty", compQty);
						//处理单位不一致的情况
						DynamicObject baseunit = manuInEntryDy.getDynamicObject("baseunit");
						DynamicObject material = manuInEntryDy.getDynamicObject("material");
						DynamicObject unit = manuInEntryDy.getDynamicObject("unit");
						// Units are converted only when the entry unit, the base unit and the
						// material are all present. Otherwise the plain requested quantity stays.
						if(unit!= null && baseunit!= null && material!=null) {
							DynamicObject masterid = material.getDynamicObject("masterid");
							StringBuilder errMsg = new StringBuilder();
							// The new base quantity is worked out from the requested quantity, the
							// two unit ids and the material master id. Any text written to errMsg
							// stops the whole call.
							BigDecimal baseqty = UnitConvertHelper.calculateNewQty(compQty,  (Long)baseunit.getPkValue(), (Long)unit.getPkValue(), (Long)masterid.getPkValue(), errMsg);
							if (errMsg.length() > 0) {
								throw new KDBizException(new ErrorCode("createManuInBill", errMsg.toString()));
							}
							manuInEntryDy.set("baseqty", baseqty);
							manuInEntryDy.set("receivalqty", baseqty);
						}
					}
					// Changing the warehouse clears the location, so a location from the old
					// warehouse is not kept.
					DynamicObject warehouse = this.getWarehouse(listMap);
					if(warehouse!= null) {
						manuInEntryDy.set("warehouse", warehouse);
						manuInEntryDy.set("location", null);
					}
					// The location is applied after the warehouse step, so a requested location is
					// kept even when the warehouse also changed.
					DynamicObject location = this.getLocation(listMap);
					if(location!= null )
						manuInEntryDy.set("location", location);
				}
			}
			// These two options skip warnings and interactive prompts, so the save can run without
			// a user.
			OperateOption create = OperateOption.create();
			create.setVariableValue("ignorewarn", "true");
			create.setVariableValue("ignoreinteraction", "true");
			// All generated bills are saved in one call, and any save failure is reported with its
			// details.
			OperationResult saveOperate = SaveServiceHelper.saveOperate("im_mdc_mftmanuinbill",
					targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]), create);
			if(!saveOperate.isSuccess()) {
				throw new KDBizException(new ErrorCode("createManuInBill", String.format(ResManager.loadKDString("操作失败，保存完工入库单出现异常：%1$s",
						"OrderReportCreateManuInBusiness_12", "mmc-pom-business", new Object[0]),getErrDetail(saveOperate))));
			}
			// On success the result map carries the saved bill numbers in place of an error text.
			targetBillNoStr = this.getTargetBillNoString(targetBillObjs);
			return genReturnMap(targetBillNoStr, Boolean.TRUE, "0");
		} else {
			// The push errors are logged and then thrown, so callers see failed conversions as
			// exceptions.
			logger.info("工单汇报单生成完工入库单失败:" + getErrByRes(pushResult));
			throw new KDBizException(new ErrorCode("createManuInBill", getErrByRes(pushResult)));
		}
	}

	// 按物料查找生成的完工入库单分录
	private DynamicObject getManuInEntry(List<DynamicObject> targetBillObjs, Long materalID) {
		// Finds the first entry, across all generated bills, whose material master id equals the
		// given id.
		for(DynamicObject targetBillObj: targetBillObjs) {
			DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
			for(int i=0; i< coll.size(); i++) {
				DynamicObject dy = coll.get(i);
				// This assumes every entry has a material with a master record, and the id
				// compared is the master id.
				Long entryMaterialID = dy.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
				if(entryMaterialID.equals(materalID))
					return dy;
			}
		}
		// A null result means no generated entry has this material; the caller turns that into an
		// exception.
		return null;
	}

}
