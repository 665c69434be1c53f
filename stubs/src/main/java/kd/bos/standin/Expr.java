// Stand-in support (kd.bos.standin): the one expression language of the stand-ins (DataSet filter, select,
// updateField and the like). Literals ('text', numbers, true/false/null), identifiers with dots, arithmetic,
// comparisons, and/or/not, is [not] null, [not] in (...), like, case when ... then ... [else ...] end,
// cast(x as Type), the function now() and the functions defined by the formula engine stand-in.
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;

/**
 * Parses text by recursive descent into a tree of closures, then evaluates the tree against a
 * resolver that gives each identifier's value. Precedence runs from loosest: or, and, prefix not,
 * one comparison (is [not] null, [not] in, [not] like, or =, <>, !=, <, <=, >, >=), + and -, then
 * *, / and %, unary minus, then primary terms; keywords match in any case. The =, <>, !=, <, <=, >
 * and >= tests give false when either side is null. Arithmetic runs in BigDecimal and yields a
 * Long only when both operands are Long or Integer and the operator is not /, so 7/2 gives 3.5 and
 * 7%2 gives 1; division keeps ten places, then drops trailing zeros. Apart from now(), functions
 * come from one static registry filled by defineFunction.
 */
public abstract class Expr {
	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w.]*)|(<>|!=|>=|<=|[-+*/%(),=<>]))");

	/** The value of the expression, identifiers read through the resolver. */
	public abstract Object eval(Function<String, Object> vars);

	public static Expr parse(String text) {
		Parser p = new Parser(text);
		Expr e = p.or();
		if (p.peek() != null) {
			throw new IllegalArgumentException("unexpected '" + p.peek() + "' in expression: " + text);
		}
		return e;
	}

	private interface Node {
		Object eval(Function<String, Object> vars);
	}

	private static Expr of(Node node) {
		return new Expr() {
			@Override
			public Object eval(Function<String, Object> vars) {
				return node.eval(vars);
			}
		};
	}

	private static final class Parser {
		private final List<String> tokens = new ArrayList<>();
		private final String text;
		private int pos;

		Parser(String text) {
			this.text = text;
			Matcher m = TOKEN.matcher(text);
			int at = 0;
			while (!text.substring(at).trim().isEmpty()) {
				if (!m.find(at) || m.start() != at) {
					throw new IllegalArgumentException("cannot read expression: " + text);
				}
				tokens.add(m.group().trim());
				at = m.end();
			}
		}

		String peek() {
			return pos < tokens.size() ? tokens.get(pos) : null;
		}

		boolean accept(String word) {
			if (word.equalsIgnoreCase(peek())) {
				pos++;
				return true;
			}
			return false;
		}

		void expect(String word) {
			if (!accept(word)) {
				throw new IllegalArgumentException("expected " + word + " in expression: " + text);
			}
		}

		Expr or() {
			Expr left = and();
			while (accept("or")) {
				Expr l = left;
				Expr r = and();
				left = of(v -> Values.toBool(l.eval(v)) || Values.toBool(r.eval(v)));
			}
			return left;
		}

		Expr and() {
			Expr left = not();
			while (accept("and")) {
				Expr l = left;
				Expr r = not();
				left = of(v -> Values.toBool(l.eval(v)) && Values.toBool(r.eval(v)));
			}
			return left;
		}

		Expr not() {
			if (accept("not")) {
				Expr e = not();
				return of(v -> !Values.toBool(e.eval(v)));
			}
			return comparison();
		}

		Expr comparison() {
			Expr left = sum();
			if (accept("is")) {
				boolean negate = accept("not");
				expect("null");
				return of(v -> (left.eval(v) == null) != negate);
			}
			boolean negate = accept("not");
			if (accept("in")) {
				expect("(");
				List<Expr> items = new ArrayList<>();
				do {
					items.add(sum());
				} while (accept(","));
				expect(")");
				return of(v -> {
					Object x = left.eval(v);
					return items.stream().anyMatch(i -> Values.equal(x, i.eval(v))) != negate;
				});
			}
			if (accept("like")) {
				Expr pattern = sum();
				return of(v -> Filters.compare(left.eval(v), "like", pattern.eval(v)) != negate);
			}
			String op = peek();
			if (op != null && op.matches("=|<>|!=|>|>=|<|<=")) {
				pos++;
				Expr right = sum();
				return of(v -> {
					Object a = left.eval(v);
					Object b = right.eval(v);
					return a != null && b != null && Filters.compare(a, op, b);
				});
			}
			return left;
		}

		Expr sum() {
			Expr left = product();
			while ("+".equals(peek()) || "-".equals(peek())) {
				String op = tokens.get(pos++);
				Expr l = left;
				Expr r = product();
				left = of(v -> arithmetic(op, l.eval(v), r.eval(v)));
			}
			return left;
		}

		Expr product() {
			Expr left = unary();
			while ("*".equals(peek()) || "/".equals(peek()) || "%".equals(peek())) {
				String op = tokens.get(pos++);
				Expr l = left;
				Expr r = unary();
				left = of(v -> arithmetic(op, l.eval(v), r.eval(v)));
			}
			return left;
		}

		Expr unary() {
			if (accept("-")) {
				Expr e = unary();
				return of(v -> arithmetic("-", 0L, e.eval(v)));
			}
			return primary();
		}

		Expr primary() {
			String t = peek();
			if (t == null) {
				throw new IllegalArgumentException("expression ends early: " + text);
			}
			pos++;
			if (t.equals("(")) {
				Expr e = or();
				expect(")");
				return e;
			}
			if (t.startsWith("'")) {
				String s = t.substring(1, t.length() - 1).replace("''", "'");
				return of(v -> s);
			}
			if (Character.isDigit(t.charAt(0))) {
				Object n = t.contains(".") ? new BigDecimal(t) : (Object) Long.valueOf(t);
				return of(v -> n);
			}
			String word = t.toLowerCase();
			if (word.equals("null")) {
				return of(v -> null);
			}
			if (word.equals("true") || word.equals("false")) {
				Boolean b = Boolean.valueOf(word);
				return of(v -> b);
			}
			if (word.equals("case")) {
				return caseWhen();
			}
			if (word.equals("cast")) {
				expect("(");
				Expr e = or();
				expect("as");
				DataType type = typeNamed(tokens.get(pos++));
				expect(")");
				return of(v -> DataType.convertValue(type, e.eval(v)));
			}
			if ("(".equals(peek())) {
				pos++;
				List<Expr> args = new ArrayList<>();
				if (!accept(")")) {
					do {
						args.add(or());
					} while (accept(","));
					expect(")");
				}
				return function(word, args);
			}
			return of(v -> v.apply(t));
		}

		Expr caseWhen() {
			List<Expr[]> branches = new ArrayList<>();
			while (accept("when")) {
				Expr cond = or();
				expect("then");
				branches.add(new Expr[] { cond, or() });
			}
			Expr otherwise = accept("else") ? or() : null;
			expect("end");
			return of(v -> {
				for (Expr[] b : branches) {
					if (Values.toBool(b[0].eval(v))) {
						return b[1].eval(v);
					}
				}
				return otherwise == null ? null : otherwise.eval(v);
			});
		}

		Expr function(String name, List<Expr> args) {
			switch (name) {
			case "now":
				return of(v -> new Date());
			default:
				Function<Object[], Object> f = FUNCTIONS.get(name);
				if (f == null) {
					throw new IllegalArgumentException("function not known to the stand-in: " + name);
				}
				return of(v -> f.apply(args.stream().map(a -> a.eval(v)).toArray()));
			}
		}
	}

	public static DataType typeNamed(String name) {
		switch (name.toLowerCase()) {
		case "long":
		case "bigint":
			return DataType.LongType;
		case "integer":
		case "int":
			return DataType.IntegerType;
		case "bigdecimal":
		case "decimal":
			return DataType.BigDecimalType;
		case "boolean":
			return DataType.BooleanType;
		case "date":
			return DataType.DateType;
		case "timestamp":
			return DataType.TimestampType;
		default:
			return DataType.StringType;
		}
	}

	static Object arithmetic(String op, Object a, Object b) {
		BigDecimal x = Values.toDecimal(a);
		BigDecimal y = Values.toDecimal(b);
		if (x == null || y == null) {
			return null;
		}
		BigDecimal r;
		switch (op) {
		case "+":
			r = x.add(y);
			break;
		case "-":
			r = x.subtract(y);
			break;
		case "*":
			r = x.multiply(y);
			break;
		case "/":
			r = x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
			break;
		default:
			r = x.remainder(y);
		}
		boolean integral = (a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer) && !op.equals("/");
		return integral ? (Object) r.longValue() : r;
	}

	// Functions defined by the formula engine stand-in, and the names that an expression reads.
	private static final Map<String, Function<Object[], Object>> FUNCTIONS = new ConcurrentHashMap<>();
	private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "is", "null", "in", "like",
			"case", "when", "then", "else", "end", "cast", "as", "true", "false");

	/** Makes a function known to every expression: its name in any case, given the values of the arguments. */
	public static void defineFunction(String name, Function<Object[], Object> function) {
		FUNCTIONS.put(name.toLowerCase(), function);
	}

	/** The identifiers that the expression reads, once each in order (not functions, keywords or cast types). */
	public static List<String> names(String text) {
		List<String> tokens = new Parser(text).tokens;
		List<String> names = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			String t = tokens.get(i);
			boolean name = t.matches("[A-Za-z_][\\w.]*") && !KEYWORDS.contains(t.toLowerCase());
			if (name && !(i + 1 < tokens.size() && tokens.get(i + 1).equals("(")) && !(i > 0 && tokens.get(i - 1).equalsIgnoreCase("as"))
					&& !names.contains(t)) {
				names.add(t);
			}
		}
		return names;
	}
}
