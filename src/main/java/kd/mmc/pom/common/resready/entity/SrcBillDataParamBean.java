/*
 * Mutable parameter bean for fetching resource data. It carries a config key, source and target
 * bill names, a model number and two configuration objects. Some fields have only setters, others
 * have both a getter and a setter.
 */
package kd.mmc.pom.common.resready.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 资源数据配置的取数参数：配置、源单、目标单、资源模型编号和字段取值设置
 */
public class SrcBillDataParamBean {
	private long resDataConfigPK;
	private String srcBill;
	private String destBill;
	private Long cgnumber;
	private DynamicObject sourceData;
	private DynamicObject billFieldTransfer;

	public void setResDataConfigPK(long resDataConfigPK) {
		this.resDataConfigPK = resDataConfigPK;
	}

	public String getSrcBill() {
		return srcBill;
	}

	public void setSrcBill(String srcBill) {
		this.srcBill = srcBill;
	}

	public void setDestBill(String destBill) {
		this.destBill = destBill;
	}

	public Long getCgnumber() {
		return cgnumber;
	}

	/**
	 * The setter takes a primitive long but the getter returns Long, so cgnumber reads as null
	 * until it is set.
	 */
	public void setCgnumber(long cgnumber) {
		this.cgnumber = cgnumber;
	}

	public DynamicObject getSourceData() {
		return sourceData;
	}

	public void setSourceData(DynamicObject sourceData) {
		this.sourceData = sourceData;
	}

	public DynamicObject getBillFieldTransfer() {
		return billFieldTransfer;
	}

	public void setBillFieldTransfer(DynamicObject billFieldTransfer) {
		this.billFieldTransfer = billFieldTransfer;
	}
}
