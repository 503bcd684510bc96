/*
 * Holds one cached ad's id and detail JSON; parseDetail copies the two report links out of that
 * JSON, and because optString gives "" for a missing key, an absent link stays empty either way.
 */
package cn.torralor.exitpage.params;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地缓存的一条广告
 * 
 */
public final class AdRecord {
	// 广告Id
	public String adId = "";
	// 广告详情JSON
	public String detailJson = "";
	// report_url 上报链接
	public String reportUrl = "";
	// boot_screen_report_url 开屏上报链接
	public String bootScreenReportUrl = "";

	/**
	 * 从detailJson读取上报链接。detailJson不是JSON时链接保持为空。
	 */
	public void parseDetail() {
		try {
			JSONObject detail = new JSONObject(detailJson);
			reportUrl = detail.optString("report_url");
			bootScreenReportUrl = detail.optString("boot_screen_report_url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
