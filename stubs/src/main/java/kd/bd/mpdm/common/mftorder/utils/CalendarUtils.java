// Stand-in for the master-data app (kd.bd.mpdm): work dates by an org's production calendar, stored base data
// mpdm_calendar {org, begindate, enddate (the dates it covers), restdays: days of the week off, e.g. "6,7" (1 Monday)}.
package kd.bd.mpdm.common.mftorder.utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class CalendarUtils {

	/** The first work date on or after the date by the org's calendar; null without a calendar covering the date. */
	public static Date getRecentleWorkDateNew(DynamicObject org, Date date, Map<String, Date> cache) {
		if (org == null || date == null) {
			return null;
		}
		String key = org.getPkValue() + "|" + day(date);
		if (cache.containsKey(key)) {
			return cache.get(key);
		}
		Date work = null;
		for (DynamicObject calendar : Store.all("mpdm_calendar")) {
			Date end = calendar.getDate("enddate");
			if (!Values.equal(calendar.get("org"), org) || day(date).compareTo(day(calendar.getDate("begindate"))) < 0) {
				continue;
			}
			List<String> rest = Arrays.asList(String.valueOf(calendar.getString("restdays")).split("\\s*,\\s*"));
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			while (work == null && day(c.getTime()).compareTo(day(end)) <= 0) {
				if (!rest.contains(String.valueOf((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1))) {
					work = c.getTime();
				}
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		cache.put(key, work);
		return work;
	}

	/** Whether the two dates are the same day. */
	public static boolean compateDateAccurateDay(Date a, Date b) {
		return day(a).equals(day(b));
	}

	private static String day(Date date) {
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
