// Stand-in for the Kingdee Cosmic platform (kd.bos): which app parameters to read (app, org function, org, book);
// the stand-in keeps one set per app and org.
package kd.bos.entity.param;

public class AppParam {
	private String appId;
	private String viewType;
	private Long orgId;
	private Long actBookId;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setActBookId(Long actBookId) {
		this.actBookId = actBookId;
	}
}
