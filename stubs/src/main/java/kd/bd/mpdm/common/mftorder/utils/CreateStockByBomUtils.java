// Stand-in for the master-data app (kd.bd.mpdm): dates of stock bill (pom_mftstock) rows.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class CreateStockByBomUtils {

	/** The row's demand date: the plan begin plus the row's lead time in days, kept within plan begin and end. */
	public static Date getDemandDate(DynamicObject org, Date planBegin, DynamicObject stockEntry, Date planEnd) {
		if (planBegin == null) {
			return planEnd;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(planBegin);
		c.add(Calendar.DAY_OF_MONTH, stockEntry.getInt("leadtime"));
		Date date = c.getTime().before(planBegin) ? planBegin : c.getTime();
		return planEnd != null && date.after(planEnd) ? planEnd : date;
	}
}
