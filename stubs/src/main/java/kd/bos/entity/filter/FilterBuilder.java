// Stand-in for the Kingdee Cosmic platform (kd.bos): turns a filter condition into a QFilter and into expression
// text (the QFilter's, for kd.bos.standin.Expr); an empty condition gives no QFilter and the script "1 = 1".
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
	private final FilterCondition condition;
	private QFilter filter;

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		this.condition = condition;
	}

	public void setUserService(UserService userService) {
	}

	public void buildFilter(boolean ignoreEmpty) {
		filter = null;
		for (FilterCondition.Row row : condition == null ? new FilterCondition().getRows() : condition.getRows()) {
			QFilter f = new QFilter(row.getField(), row.getCp(), row.getValue());
			if (filter == null) {
				filter = f;
			} else if ("or".equalsIgnoreCase(row.getLogic())) {
				filter.or(f);
			} else {
				filter.and(f);
			}
		}
	}

	public QFilter getQFilter() {
		return filter;
	}

	public String[] buildFilterScript() {
		buildFilter(false);
		return new String[] { filter == null ? "1 = 1" : filter.toString() };
	}
}
