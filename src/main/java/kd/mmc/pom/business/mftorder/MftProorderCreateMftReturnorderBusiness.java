/*
 * Turns a production requisition bill (im_mdc_mftproorder), found by its bill number, into
 * production return bills (im_mdc_mftreturnorder) through the given conversion rule. The caller
 * can name the rows and quantities to return, or name none and push the whole bill. Input problems
 * found before the push come back as a result map with a false flag and a pom.1000xx code.
 * Failures in the push, in the generated bills or in the save are thrown as KDBizException. Caller
 * rows are read in three passes. The first validates each row and checks for duplicates, the
 * second maps each row to exactly one source entry, and the third runs after the push to find each
 * row's generated entry and trim its quantities before saving.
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
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class MftProorderCreateMftReturnorderBusiness extends MftCommonBusinessImpl {

	private static final Log logger = LogFactory.getLog(MftProorderCreateMftReturnorderBusiness.class);

	/**
	 * 
	 * @param billno             生产领料单编号
	 * @param materialio_rowdata 退料明细行数据
	 * @param botpID             转换规则编码
	 * @return 返回的结果map
	 */
	public Map<String, Object> createMftReturnOrderBill(String billno,
			List<Map<String, Object>> materialio_rowdata, String botpID) {

		// Each early check returns a failure map instead of throwing, so the caller reads the flag
		// and code; no push or save has happened yet.
		if (StringUtils.isEmpty(billno)) {
			String errorString = ResManager.loadKDString("传入的生产领料单，单据编号不允许为空。",
					"MftProorderCreateMftReturnorderBusiness_01", "mmc-pom-business");
			String errorCode = "pom.100001";
			return genReturnMap(errorString, Boolean.FALSE, errorCode);
		}
		Set<Long> lldIDSet = getMftProOrderID(billno);
		// The bill number must resolve to exactly one ID: none gives pom.100002, two or more give
		// pom.100003.
		if (lldIDSet.isEmpty()) {
			String errorString = String.format(ResManager.loadKDString("传入的生产领料单单据编号（%1$s）无法在系统中找到对应的已审核的单据信息。",
					"MftProorderCreateMftReturnorderBusiness_02", "mmc-pom-business"), billno);
			String errorCode = "pom.100002";
			return genReturnMap(errorString, Boolean.FALSE, errorCode);
		}
		if (lldIDSet.size() > 1) {
			String errorString = String.format(ResManager.loadKDString("传入的生产领料单单据编号（%1$s）在系统中存在多张已审核的单据信息。",
					"MftProorderCreateMftReturnorderBusiness_03", "mmc-pom-business"), billno);
			String errorCode = "pom.100003";
			return genReturnMap(errorString, Boolean.FALSE, errorCode);
		}

		logger.info("生产领料单生成生产退料单:" + billno + "-" + botpID);
		Long lldId = lldIDSet.iterator().next();

		// The second pass looks rows up in this map by the key getMftProOrderObjKeys builds from
		// material ID, operation number, process sequence, configured code ID and order bill
		// number; a null or empty map stops here with pom.100004.
		Map<String, List<Map<String, Object>>> entryDataMap = getMftProOrderEntryData(lldId);
		if (entryDataMap == null || entryDataMap.isEmpty()) {
			String errorString = String.format(ResManager.loadKDString("生产领料单（%1$s）无对应分录信息。",
					"MftProorderCreateMftReturnorderBusiness_04", "mmc-pom-business"), billno);
			String errorCode = "pom.100004";
			return genReturnMap(errorString, Boolean.FALSE, errorCode);
		}

		List<ListSelectedRow> needPushRows = new ArrayList<>(16);
		Map<String, Long> materialMap = new HashMap<>(16);
		// With caller rows, only their matched entries are pushed; without rows, the else branch
		// pushes the whole bill.
		if (materialio_rowdata != null && !materialio_rowdata.isEmpty()) {
			Set<String> materialNumberSet = new HashSet<>(materialio_rowdata.size());
			Set<String> materialNumberSeqSet = new HashSet<>(materialio_rowdata.size());

			for (int i = 0; i < materialio_rowdata.size(); i++) {
				Map<String, Object> listMap = materialio_rowdata.get(i);

				String materialNumber = getMaterialNumber(listMap);
				if ("".equals(materialNumber)) {
					String errorString = String.format(ResManager.loadKDString("传入的物料（%1$s）不允许为空。",
							"MftProorderCreateMftReturnorderBusiness_05", "mmc-pom-business"), materialNumber);
					String errorCode = "pom.100005";
					return genReturnMap(errorString, Boolean.FALSE, errorCode);
				}

				BigDecimal outQty = getOutQty(listMap);// 出库数量
				// Zero or negative return quantities, e.g. 0 or -2, are rejected with pom.100006.
				if (outQty.compareTo(ZERO) <= 0) {
					String errorString = String.format(ResManager.loadKDString("传入物料（%1$s）的退库数量（%2$s）小于等于0。",
							"MftProorderCreateMftReturnorderBusiness_06", "mmc-pom-business"), materialNumber,
							outQty);
					String errorCode = "pom.100006";
					return genReturnMap(errorString, Boolean.FALSE, errorCode);
				}
				String oprNo = getOprNo(listMap);
				String processSeq = getProcessSeq(listMap);

				DynamicObject configuredCode = getConfiguredCode(listMap);
				String orderBillNo = getOrderBillNo(listMap);
				// A missing or blank configured code is allowed and leaves the ID at 0; only a
				// non-empty code that getConfiguredCode could not resolve fails with pom.100007.
				if (configuredCode == null && !(listMap.get("configuredcode") == null
						|| "".equals(listMap.get("configuredcode").toString()))) {
					String errorString = String.format(ResManager.loadKDString("传入的配置号（%1$s）在基础资料中不存在。",
							"MftProorderCreateMftReturnorderBusiness_07", "mmc-pom-business"),
							listMap.get("configuredcode"));
					String errorCode = "pom.100007";
					return genReturnMap(errorString, Boolean.FALSE, errorCode);
				}
				Long configuredCodeID = 0L;
				if (configuredCode != null) {
					configuredCodeID = configuredCode.getLong("id");
				}

				materialNumberSet.add(materialNumber);
				// This key uses the material number because material IDs are not loaded yet; it
				// serves only the duplicate check below.
				materialNumberSeqSet.add(getMftProOrderObjKeys(materialNumber, oprNo, processSeq, configuredCodeID,
						orderBillNo));
			}
			// A set smaller than the row count means two rows share all five key parts; e.g. three
			// rows where two repeat give a set of size 2 and fail with pom.100008.
			if (materialNumberSeqSet.size() != materialio_rowdata.size()) {
				String errorString = ResManager.loadKDString(
						"传入的物料可能存在重复项，请检查：同一物料、生产工单编号、工序序列、工序号、配置号，只允许出现一次。",
						"MftProorderCreateMftReturnorderBusiness_08", "mmc-pom-business");
				String errorCode = "pom.100008";
				return genReturnMap(errorString, Boolean.FALSE, errorCode);
			}
			// All material numbers are resolved in one call; a number missing from the result or
			// mapped to 0 fails with pom.100009.
			materialMap = getMaterialID(materialNumberSet);
			for (int i = 0; i < materialio_rowdata.size(); i++) {
				Map<String, Object> listMap = materialio_rowdata.get(i);
				String materialNumber = getMaterialNumber(listMap);
				String oprNo = getOprNo(listMap);
				String processSeq = getProcessSeq(listMap);
				Long materalID = materialMap.get(materialNumber);
				String orderBillNo = getOrderBillNo(listMap);
				if (materalID == null || materalID.equals(0L)) {
					String errorString = String.format(ResManager.loadKDString("传入的物料编码（%1$s）在系统中不存在。",
							"MftProorderCreateMftReturnorderBusiness_09", "mmc-pom-business"), materialNumber);
					String errorCode = "pom.100009";
					return genReturnMap(errorString, Boolean.FALSE, errorCode);
				}
				Long configuredCodeID = getConfiguredCodeID(listMap);

				// 构造物料明细键值
				String keyString = getMftProOrderObjKeys(materalID, oprNo, processSeq, configuredCodeID, orderBillNo);

				// The key must match exactly one source entry: none gives pom.100010, several give
				// pom.100011.
				List<Map<String, Object>> entryList = entryDataMap.get(keyString);
				if (isEmptyList(entryList)) {
					String configuredCodeNumber = listMap.get("configuredcode") == null ? ""
							: listMap.get("configuredcode").toString();
					String errorString = String.format(
							ResManager.loadKDString(
									"传入的物料明细信息（物料编码：%1$s；生产工单编号：%2$s；工序序列：%4$s；工序号：%3$s；配置号：%5$s）在生产领料单（%6$s）中，找不到对应的物料明细。",
									"MftProorderCreateMftReturnorderBusiness_10", "mmc-pom-business"),
							materialNumber, orderBillNo, oprNo, processSeq, configuredCodeNumber, billno);
					String errorCode = "pom.100010";
					return genReturnMap(errorString, Boolean.FALSE, errorCode);
				}
				if (entryList.size() > 1) {
					String configuredCodeNumber = listMap.get("configuredcode") == null ? ""
							: listMap.get("configuredcode").toString();
					String errorString = String.format(ResManager.loadKDString(
							"生产领料单（%6$s）的物料明细中存在重复数据（物料编码：%1$s；生产工单编号：%2$s；工序序列：%4$s；工序号：%3$s；配置号：%5$s）。",
							"MftProorderCreateMftReturnorderBusiness_11", "mmc-pom-business"), materialNumber,
							orderBillNo, oprNo, processSeq, configuredCodeNumber, billno);
					String errorCode = "pom.100011";
					return genReturnMap(errorString, Boolean.FALSE, errorCode);
				}
				Map<String, Object> entryMap = entryList.get(0);
				Long lldEntryID = Long.parseLong(entryMap.get("entryid").toString());
				// The selected row names the source bill and one entry of its billentry
				// collection, so the conversion takes only that entry.
				ListSelectedRow srcBil = new ListSelectedRow(lldId);
				srcBil.setEntryEntityKey("billentry");
				srcBil.setEntryPrimaryKeyValue(lldEntryID);
				needPushRows.add(srcBil);
			}
		} else {
			// No entry key is set here, so the conversion receives the bill without limiting its
			// entries.
			ListSelectedRow srcBil = new ListSelectedRow(lldId);
			needPushRows.add(srcBil);
		}

		if (needPushRows.isEmpty()) {
			return genReturnMap("no push datas", Boolean.TRUE, "0");
		}

		// 构造下推参数
		PushArgs pushArgs = genPushArgs("im_mdc_mftproorder", "im_mdc_mftreturnorder", botpID);
		// 设置源单
		pushArgs.setSelectedRows(needPushRows);
		// 下推生产退料单
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_mdc_mftreturnorder");
		String targetBillNoStr = "";
		// From here on, failures throw KDBizException instead of returning a map.
		if (!pushResult.isSuccess()) {
			String errMessage = getErrByRes(pushResult);
			logger.info(String
					.format(ResManager.loadKDString("生产领料单生成生产退料单失败:%1$s",
							"MftProorderCreateMftReturnorderBusiness_16", "mmc-pom-business"),
							errMessage));
			throw new KDBizException(new ErrorCode("createMftReturnOrderBill", getErrByRes(pushResult)));
		}

		// 获取单据数据
		List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
				targetMainType);
		// 判断生产原料退库单是否生成
		if (targetBillObjs.isEmpty()) {
			// A successful push that yields no target bills is still treated as an error.
			String errorString = ResManager.loadKDString("生产退料单未生成，请检查生产领料单生成生产退料单的转换规则。",
					"MftProorderCreateMftReturnorderBusiness_12", "mmc-pom-business");
			throw new KDBizException(new ErrorCode("createMftReturnOrderBill", errorString));
		}
		// In the third pass, each caller row must reappear in the generated bills, and its
		// quantity there can only be lowered to the requested amount, never raised.
		if (materialio_rowdata != null && !materialio_rowdata.isEmpty()) {
			for (int i = 0; i < materialio_rowdata.size(); i++) {
				Map<String, Object> listMap = materialio_rowdata.get(i);
				String materialNumber = getMaterialNumber(listMap);
				Long materalID = materialMap.get(materialNumber);
				String orderBillNo = getOrderBillNo(listMap);
				String oprNo = getOprNo(listMap);
				String processSeq = getProcessSeq(listMap);
				Long configuredCodeID = getConfiguredCodeID(listMap);
				DynamicObject returnOrderEntryDy = getMftReturnOrderEntry(targetBillObjs, materalID, orderBillNo, oprNo,
						processSeq, configuredCodeID);
				if (returnOrderEntryDy == null) {
					String errorString = String.format(
							ResManager.loadKDString(
									"生成的领料退库单不存在物料（%1$s）、生产工单号（%2$s）、工序号（%3$s）、顺序号（%4$s）、配置号（%5$s）。",
									"MftProorderCreateMftReturnorderBusiness_13", "mmc-pom-business"),
							materialNumber, orderBillNo, oprNo, processSeq, configuredCodeID);
					throw new KDBizException(new ErrorCode("createMftReturnOrderBill", errorString));
				}
				BigDecimal outQtyNew = getOutQty(listMap);
				BigDecimal outQty = returnOrderEntryDy.getBigDecimal("baseqty");
				// The generated baseqty is the most this row can return; asking for more, e.g. 12
				// against 10, throws.
				if (outQty.compareTo(outQtyNew) < 0) {
					String errorString = String.format(ResManager.loadKDString(
							"生成生产退料单（物料：%1$s；生产工单编号：%2$s）的可退库数量（%3$s）小于本次待退库数量（%4$s）。",
							"MftProorderCreateMftReturnorderBusiness_14", "mmc-pom-business"),
							materialNumber, orderBillNo, outQty, outQtyNew);
					throw new KDBizException(new ErrorCode("createMftReturnOrderBill", errorString));
				}
				// When less is requested, e.g. 4 against a generated 10, baseqty becomes 4 after
				// processPrecision on the base unit. qty and qtyunit2nd are then derived from that
				// base amount through getQtyByUnit using the material's masterid. Equal quantities
				// leave the entry untouched.
				if (outQty.compareTo(outQtyNew) > 0) {
					DynamicObject masterid = returnOrderEntryDy.getDynamicObject("material").getDynamicObject("masterid");
					// 获取计量单位
					DynamicObject unit = returnOrderEntryDy.getDynamicObject("unit");
					// 获取基本单位
					DynamicObject baseunit = returnOrderEntryDy.getDynamicObject("baseunit");
					// 获取辅助单位
					DynamicObject unit2nd = returnOrderEntryDy.getDynamicObject("unit2nd");

					returnOrderEntryDy.set("qty", getQtyByUnit(masterid, baseunit, unit, outQtyNew));
					returnOrderEntryDy.set("baseqty", processPrecision(outQtyNew, baseunit));
					returnOrderEntryDy.set("qtyunit2nd", getQtyByUnit(masterid, baseunit, unit2nd, outQtyNew));
				}
			}
		}

		// 更新数据
		OperateOption create = OperateOption.create();
		// These options let the save go on past warnings and interactive confirmations instead of
		// stopping on them.
		create.setVariableValue("ignorewarn", "true");
		create.setVariableValue("ignoreinteraction", "true");
		OperationResult saveOperate = SaveServiceHelper.saveOperate("im_mdc_mftreturnorder",
				targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]), create);
		// A failed save throws with the detail text from getErrDetail.
		if (!saveOperate.isSuccess()) {
			throw new KDBizException(new ErrorCode("createMftReturnOrderBill",
					String.format(
							ResManager.loadKDString("操作失败，保存生产退料单出现异常：%1$s",
									"MftProorderCreateMftReturnorderBusiness_15", "mmc-pom-business"),
							getErrDetail(saveOperate))));
		}
		// 返回生成的领料退库单的单据编号
		targetBillNoStr = getTargetBillNoString(targetBillObjs);

		// On success, the message slot carries the generated bill numbers and the code is "0".
		return genReturnMap(targetBillNoStr, Boolean.TRUE, "0");
	}

	private DynamicObject getMftReturnOrderEntry(List<DynamicObject> targetBillObjs, Long materalID,
			String orderBillNo, String oprNo, String processSeq, Long configuredcodeid) {
		// Scans every entry of every generated bill in order; the first entry matching all five
		// parts is returned, and null means no entry matched.
		for (DynamicObject targetBillObj : targetBillObjs) {
			DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
			for (int i = 0; i < coll.size(); i++) {
				DynamicObject dy = coll.get(i);
				// Material is compared by the master ID of the entry's material. An entry without
				// a configured code counts as 0, the same default the validation pass gives caller
				// rows without one.
				Long entryMaterialID = dy.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
				if (isLongEquals(materalID, entryMaterialID)
						&& isStrEquals(orderBillNo, dy.getString("manubill"))
						&& isStrEquals(oprNo, dy.getString("oprno"))
						&& isStrEquals(processSeq, dy.getString("processseq"))
						&& isLongEquals(configuredcodeid,
								dy.getDynamicObject("configuredcode") == null ? 0L
										: dy.getDynamicObject("configuredcode").getLong("id"))) {
					return dy;
				}
			}
		}
		return null;
	}

}
